/*
 * Fetches one batch's outcome with a bearer-token GET on the IO dispatcher and turns every answer
 * into an OutcomeResult. fetch sorts status codes first, and only a successful response reaches
 * read. read parses the body and separates running and quota-limited batches from terminal ones.
 * Network IOExceptions become ServerError.
 */
package com.torrarex.wearables.connect

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Fetches one batch's outcome from the wearables server. */
class OutcomeApi {
    suspend fun fetch(host: String, userId: String, batchId: String, accessToken: String): OutcomeResult =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url("${serverBase(host)}/api/v1/users/$userId/batches/$batchId")
                    .header("Authorization", "Bearer $accessToken").build()
                serverHttp.newCall(request).execute().use { response ->
                    val code = response.code
                    // Order matters: 429, 401/403 and 5xx are checked before isSuccessful. So a
                    // 404 becomes Malformed, while a 503 stays ServerError.
                    when {
                        code == 429 -> OutcomeResult.QuotaLimited
                        code == 401 || code == 403 -> OutcomeResult.AuthFailed
                        code >= 500 -> OutcomeResult.ServerError
                        // Any other answer (an unknown batch) carries no outcome to read.
                        !response.isSuccessful -> OutcomeResult.Malformed
                        else -> read(response.body?.string().orEmpty())
                    }
                }
            } catch (e: IOException) {
                // There is no "unreachable" result: a server that can't be reached counts as its error.
                OutcomeResult.ServerError
            }
        }

    private fun read(body: String): OutcomeResult {
        // kotlinx.serialization's SerializationException is an IllegalArgumentException, so a body
        // that doesn't parse becomes Malformed here.
        val outcome = try {
            serverJson.decodeFromString<BatchOutcome>(body)
        } catch (e: IllegalArgumentException) {
            return OutcomeResult.Malformed
        }
        return when {
            outcome.status == "processing" -> OutcomeResult.StillProcessing
            // A failed batch whose message OutcomeModel.mentionsQuota accepts is treated like an
            // HTTP 429. Any other status, including a failure without that wording, is Terminal.
            outcome.status == "failed" && OutcomeModel.mentionsQuota(outcome.message) -> OutcomeResult.QuotaLimited
            else -> OutcomeResult.Terminal(outcome)
        }
    }
}
