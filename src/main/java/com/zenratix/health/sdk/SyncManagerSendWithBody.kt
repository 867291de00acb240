/*
 * Posts the body once to the endpoint with auth applied and turns the HTTP outcome into a
 * SendResult. A success records the batch id from the response text, a 401 passes the same body to
 * handle401, and any thrown exception gives a failed result with no status code.
 */
package com.zenratix.health.sdk

import okhttp3.Request
import okhttp3.RequestBody

internal suspend fun SyncManager.sendWithBodyAttempt(
    endpoint: String,
    body: RequestBody,
): SyncManager.SendResult {
    return try {
        val request = Request.Builder()
            .url(endpoint)
            .post(body)
            .header("Content-Type", "application/json")
        applyAuth(request)

        val response = httpClient.newCall(request.build()).execute()
        // This is the uploaded body's length; 1536 bytes gives 1 KB.
        val payloadSizeKb = (body.contentLength() / 1024).toInt()
        val code = response.code
        // The body is read into a string before close, because the response stream is unusable
        // once closed.
        val responseBody = response.body?.string().orEmpty()
        response.close()

        when {
            response.isSuccessful -> {
                recordBatchId(responseBody)
                SyncManager.SendResult(success = true, statusCode = code, payloadSizeKb = payloadSizeKb)
            }
            code == 401 -> {
                logger("Got 401, refreshing token...")
                // The outcome is reported as 200 or 401, whatever code the retry actually
                // returned.
                val retrySuccess = handle401(endpoint, body)
                SyncManager.SendResult(
                    success = retrySuccess,
                    statusCode = if (retrySuccess) 200 else 401,
                    payloadSizeKb = payloadSizeKb,
                )
            }
            else -> SyncManager.SendResult(success = false, statusCode = code, payloadSizeKb = payloadSizeKb)
        }
    } catch (e: Exception) {
        logger("Upload error: ${e.javaClass.simpleName}: ${e.message}")
        // A null status and zero size mark a failure with no HTTP response.
        SyncManager.SendResult(success = false, statusCode = null, payloadSizeKb = 0)
    }
}
