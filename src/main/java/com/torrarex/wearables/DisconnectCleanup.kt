/*
 * Tears down a connection: sign-out runs on the IO dispatcher, then prefs are wiped, wizard state
 * is reduced with Disconnect, busy is cleared and the screen redrawn.
 */
package com.torrarex.wearables

import com.torrarex.wearables.connect.WizardEvent
import com.torrarex.wearables.connect.WizardStateMachine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DisconnectCleanup(private val activity: MainActivity) {
    suspend fun execute() {
        // Sign out on the IO dispatcher, off the main thread
        withContext(Dispatchers.IO) {
            SignOutOnDisconnect(activity).execute()
        }
        activity.prefs.clearAll()
        // Runs only after sign-out returns, because withContext suspends until the IO block
        // finishes.
        activity.state = WizardStateMachine.reduce(activity.state, WizardEvent.Disconnect)
        activity.busy = false
        activity.render()
    }
}
