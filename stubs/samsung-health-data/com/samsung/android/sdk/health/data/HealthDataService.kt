// Stand-in of Samsung's Health Data SDK (the real one can't be had here).
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.permission.Permission

object HealthDataService {
    @JvmStatic
    fun getStore(context: Context): HealthDataStore = TODO("issue 6: Samsung stand-in")
}

class HealthDataStore {
    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> =
        TODO("issue 6: Samsung stand-in")
}
