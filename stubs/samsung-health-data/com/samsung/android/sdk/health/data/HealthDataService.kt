// Stand-in of Samsung's Health Data SDK (the real one can't be had here): the store, the app's side
// of the SDK. Its calls are served by SamsungHealthApp (the stand-in of the app on the phone).
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.error.InvalidRequestException
import com.samsung.android.sdk.health.data.error.PlatformInternalException
import com.samsung.android.sdk.health.data.internal.ContinuationResumer
import com.samsung.android.sdk.health.data.internal.ErrorStatus
import com.samsung.android.sdk.health.data.internal.Payload
import com.samsung.android.sdk.health.data.internal.SingleCallback
import com.samsung.android.sdk.health.data.internal.SingleCallbackProxy
import com.samsung.android.sdk.health.data.internal.SingleCallbackStub
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.ReadDataRequest
import com.samsung.android.sdk.health.data.request.ReadDataResponse
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

object HealthDataService {
    /** Throws while Samsung Health isn't installed, as on a phone without it. */
    @JvmStatic
    fun getStore(context: Context): HealthDataStore {
        if (!SamsungHealthApp.installed) throw PlatformInternalException(null, "Samsung Health is not installed")
        return HealthDataStore()
    }
}

class HealthDataStore internal constructor() {
    /** The permissions granted out of [permissions]. */
    @Suppress("UNCHECKED_CAST")
    suspend fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> =
        call { SamsungHealthApp.requestPermissions(permissions, it) } as Set<Permission>

    suspend fun readData(request: ReadDataRequest): ReadDataResponse =
        call { SamsungHealthApp.readData(request, it) } as ReadDataResponse

    /**
     * Hands the app a callback and waits for its answer. Across processes the app would hold a
     * proxy of this side's binder; here it gets one straight away, so the answer still crosses as
     * a parcel in a binder transaction.
     */
    private suspend fun call(send: (SingleCallback) -> Unit): Any? {
        val answer = Answer()
        suspendCancellableCoroutine { waiting ->
            answer.waiting = waiting
            send(SingleCallbackProxy(answer))
        }
        val error = answer.error ?: return answer.value
        val message = error.message ?: "error ${error.code}"
        throw if (error.code < 9000) InvalidRequestException(error.code, message) else PlatformInternalException(error.code, message)
    }

    /** The receiving end of one call: keeps the answer, then resumes the waiting coroutine. */
    private class Answer : SingleCallbackStub() {
        lateinit var waiting: CancellableContinuation<Unit>
        @Volatile var value: Any? = null
        @Volatile var error: ErrorStatus? = null

        override fun onResult(id: Long, payload: Payload?) {
            value = payload?.value
            ContinuationResumer(waiting).run()
        }

        override fun onError(id: Long, errorStatus: ErrorStatus?) {
            error = errorStatus ?: ErrorStatus(9000, null)
            ContinuationResumer(waiting).run()
        }
    }
}
