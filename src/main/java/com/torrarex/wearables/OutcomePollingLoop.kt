/*
 * Polls the outcome of each pending batch in turn, head of the list first, until none remain or a
 * total time budget passes. Each fetch runs on the IO dispatcher; a terminal outcome is collected,
 * a still-processing batch is retried after a backoff delay, and any other result drops the batch.
 * Afterwards the unresolved ids, the aggregate and the quota flag are saved to prefs.
 */
package com.torrarex.wearables

import com.torrarex.wearables.connect.BatchOutcome
import com.torrarex.wearables.connect.OutcomeModel
import com.torrarex.wearables.connect.OutcomePolling
import com.torrarex.wearables.connect.OutcomeResult
import com.torrarex.wearables.connect.OwSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class OutcomePollingLoop(
    private val pendingInitial: List<String>,
    private val activity: MainActivity,
    private val session: OwSession,
) {
    suspend fun execute() {
        // Checked only after each fetch, so a slow fetch or backoff delay can run past it.
        val deadline = System.currentTimeMillis() + OutcomePolling.MAX_TOTAL_MS
        var pending = pendingInitial.toMutableList()
        val outcomes = mutableListOf<BatchOutcome>()
        // Retry count for the current head batch, used to pick its backoff delay; reset whenever
        // the head changes.
        var attempt = 0
        var quotaHit = false

        while (currentCoroutineContext().isActive && pending.isNotEmpty()) {
            val result = withContext(Dispatchers.IO) {
                PollOutcomeFetch(activity, session, pending.first()).execute()
            }
            when (result) {
                is OutcomeResult.Terminal -> {
                    outcomes.add(result.outcome)
                    pending.removeAt(0)
                    attempt = 0
                }
                OutcomeResult.StillProcessing -> {
                    delay(OutcomePolling.delayFor(attempt))
                    attempt += 1
                }
                // A quota-limited or unrecognised result drops the batch with no outcome, and it
                // is not kept as pending; backoff restarts for the next batch.
                OutcomeResult.QuotaLimited -> {
                    quotaHit = true
                    pending.removeAt(0)
                    attempt = 0
                }
                else -> {
                    pending.removeAt(0)
                    attempt = 0
                }
            }
            if (System.currentTimeMillis() >= deadline) break
        }

        // An empty list is stored when every batch resolved.
        activity.prefs.pendingBatchIds = pending

        val aggregate = OutcomeModel.aggregate(outcomes, System.currentTimeMillis())
        activity.prefs.setLastOutcome(aggregate)
        activity.prefs.outcomeQuotaHit = quotaHit

        // The UI refreshes only if something was accepted, dropped or quota-limited.
        if (aggregate.accepted > 0 || aggregate.dropped > 0 || quotaHit) {
            activity.state = activity.state.copy(lastOutcome = aggregate)
            activity.render()
            activity.refreshHealthAndNotify()
        }
    }
}
