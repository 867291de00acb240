package com.zenratix.health.sdk

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/** Uploads the records of one sync run to the server. */
internal class SyncManager(val logger: (String) -> Unit) {
    val httpClient: OkHttpClient = OkHttpClient()

    data class SendResult(val success: Boolean, val statusCode: Int?, val payloadSizeKb: Int)

    fun applyAuth(request: Request.Builder): Unit = TODO("issue 5: health SDK")
    fun recordBatchId(responseBody: String): Unit = TODO("issue 5: health SDK")
    suspend fun handle401(endpoint: String, body: RequestBody): Boolean = TODO("issue 5: health SDK")
}
