package com.torrarex.wearables.ui

import android.app.Activity
import android.view.ViewGroup
import com.torrarex.wearables.connect.WizardState

/** Draws the wizard's current step into the container and hands the taps back. */
class WizardView(private val activity: Activity, private val callbacks: Callbacks) {

    interface Callbacks {
        fun onConnect(host: String, code: String)
        fun onSelectProvider(providerId: String)
        fun onGrant()
        fun onSyncNow()
        fun onOpenSettings()
        fun onCloseSettings()
        fun onSwitchProvider(providerId: String)
        fun onDisconnect()
        fun onOpenSamsungGuide()
        fun onUseHealthConnect()
        fun onToggleSamsungDirect(enabled: Boolean)
        fun onContinuePartial()
        fun onBack()
        fun onDone()
    }

    fun render(container: ViewGroup, state: WizardState, busy: Boolean): Unit = TODO("issue 7: wizard screens")
}
