package com.torrarex.wearables.connect

/** Fetches one batch's outcome from the wearables server. */
class OutcomeApi {
    suspend fun fetch(host: String, userId: String, batchId: String, accessToken: String): OutcomeResult =
        TODO("issue 3: server clients")
}
