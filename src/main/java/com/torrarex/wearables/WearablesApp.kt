package com.torrarex.wearables

import android.app.Application
import com.zenratix.health.sdk.ZenraTixHealthSDK
import com.torrarex.wearables.connect.AppPrefs

class WearablesApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ZenraTixHealthSDK.initialize(this)
        installCrashMarkerGuard()
    }

    /**
     * Installs a default uncaught-exception handler that records that the
     * last run ended unexpectedly, then hands off to the previously
     * installed handler via [CrashMarkerGuard].
     */
    private fun installCrashMarkerGuard() {
        // Built once from applicationContext and captured by the handler's lambda.
        val prefs = AppPrefs(applicationContext)
        // The getter is evaluated as an argument before the setter runs, so `previous` is the
        // previously installed handler, which may be null.
        Thread.setDefaultUncaughtExceptionHandler(
            CrashMarkerGuard(
                markCrash = { prefs.commitLastRunEndedUnexpectedly() },
                previous = Thread.getDefaultUncaughtExceptionHandler(),
            ),
        )
    }
}
