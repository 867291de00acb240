/*
 * Fetches one batch's outcome through the activity's outcome API, passing the session's host, user
 * id and access token with the batch id.
 */
package com.torrarex.wearables

import com.torrarex.wearables.connect.OutcomeResult
import com.torrarex.wearables.connect.OwSession

class PollOutcomeFetch(
    private val activity: MainActivity,
    private val session: OwSession,
    private val batchId: String,
) {
    suspend fun execute(): OutcomeResult = activity.outcomeApi.fetch(
        session.host, session.userId, batchId, session.accessToken
    )
}
