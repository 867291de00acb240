package com.torrarex.wearables.connect

/** Stage of the connect wizard. */
enum class WizardStep { CONNECT, REDEEMING, PROVIDER, PERMISSIONS, SYNCING, DONE, SETTINGS }
