package com.torrarex.wearables.connect

/** Session credentials used to sign in to the ZenraTix SDK. */
data class OwSession(val host: String, val userId: String, val accessToken: String, val refreshToken: String)
