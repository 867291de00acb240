package com.torrarex.wearables.connect

import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Whether the wearables server answers. */
class ServerProbe {
    // Short time-outs: a server that answers slowly counts as not reachable.
    private val http = serverHttp.newBuilder().connectTimeout(3, SECONDS).readTimeout(3, SECONDS)
        .callTimeout(5, SECONDS).build()

    suspend fun isReachable(host: String): Boolean = withContext(Dispatchers.IO) {
        try {
            http.newCall(Request.Builder().url("${serverBase(host)}/api/v1/health").build()).execute()
                .use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }
}
