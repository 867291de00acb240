/*
 * Runs one upload pass over the tracked types and handles token refresh. run() holds a mutex so
 * passes never overlap. It creates or resumes the SyncSession in sdk.state and walks session.types
 * from nextType. For each type, syncType reads records since that type's anchor, uploads them in
 * sorted chunks and advances the anchor after each chunk is sent. The session, counters and
 * anchors are written after every step, so a pass that fails or dies can resume where it stopped.
 * handle401, refreshTokens and applyAuth together refresh the stored tokens and send a chunk again
 * with the new access token.
 */
package com.zenratix.health.sdk

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One sync run: for each tracked type, from where an interrupted run stopped, reads the records
 * since the type's anchor from the current provider and uploads them in chunks of at most
 * [SyncDefaults.CHUNK_SIZE], advancing the anchor after each accepted chunk.
 */
internal class SyncManager(private val sdk: ZenraTixHealthSDK, val logger: (String) -> Unit) {
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Runs never overlap: a run armed while one is going waits for it. */
    private val runLock = Mutex()

    data class SendResult(val success: Boolean, val statusCode: Int?, val payloadSizeKb: Int)

    fun applyAuth(request: Request.Builder) {
        // With no stored access token, the request goes out with no Authorization header.
        sdk.credential(KEY_ACCESS_TOKEN)?.let { request.header("Authorization", "Bearer $it") }
    }

    /** Keeps the batch id of an accepted chunk with the run. */
    fun recordBatchId(responseBody: String) {
        // A body that isn't JSON, or whose batch_id isn't a string, adds nothing.
        val id = parseBatchIdFromBody(responseBody) ?: return
        // The id is kept only while a session exists; with no session the id is dropped.
        sdk.state.update { s -> s.copy(session = s.session?.let { it.copy(batchIds = it.batchIds + id) }) }
    }

    /** Refreshes the access token, then sends the chunk once more. */
    suspend fun handle401(endpoint: String, body: RequestBody): Boolean {
        // If the refresh fails, the chunk is not sent again and false is returned.
        if (!refreshTokens()) return false
        val request = Request.Builder().url(endpoint).post(body).header("Content-Type", "application/json")
        applyAuth(request)
        return withThrowableBoundary(false, logger) {
            httpClient.newCall(request.build()).execute().use { response ->
                if (response.isSuccessful) recordBatchId(response.body?.string().orEmpty())
                response.isSuccessful
            }
        }
    }

    private suspend fun refreshTokens(): Boolean {
        val host = sdk.credential(KEY_HOST) ?: return false
        // An empty stored refresh token counts as none, so no refresh is tried.
        val refresh = sdk.credential(KEY_REFRESH_TOKEN)?.takeIf { it.isNotEmpty() } ?: return false
        val body = buildJsonObject { put("refresh_token", refresh) }.toString().toRequestBody(JSON)
        val request = Request.Builder().url("$host/api/v1/auth/refresh").post(body).build()
        return withThrowableBoundary(false, logger) {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                // getValue throws when the answer has no access_token. A missing or null
                // refresh_token keeps the old one.
                val answer = Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
                sdk.storeTokens(
                    answer.getValue("access_token").jsonPrimitive.content,
                    answer["refresh_token"]?.jsonPrimitive?.contentOrNull ?: refresh,
                )
                true
            }
        }
    }

    /** One run; false when it couldn't start or an upload failed (the run then stays resumable). */
    suspend fun run(): Boolean = runLock.withLock {
        val host = sdk.credential(KEY_HOST)
        val userId = sdk.credential(KEY_USER_ID)
        // isSessionValid also requires an access token, so all three credentials must be stored.
        if (host == null || userId == null || !sdk.isSessionValid) return false
        val provider = sdk.currentProvider()
        // A new run counts from zero; an interrupted one goes on where it stopped.
        val session = sdk.state.update {
            if (it.session != null) it.copy(isSyncing = true)
            else it.copy(sentCount = 0, completedTypes = 0, isSyncing = true, session = SyncSession(provider, sdk.syncTypes(provider)))
        }.session!!
        try {
            val endpoint = "$host/api/v1/users/$userId/sync/${session.provider}"
            // Example: with types [steps, weight] and nextType 1, only weight is synced.
            for (i in session.nextType until session.types.size) {
                if (!syncType(session.provider, session.types[i], endpoint)) return false
                // nextType moves on only after all of a type's chunks were sent. After a failure
                // the next pass restarts at that type, and its anchor skips the chunks already
                // sent.
                sdk.state.update { s -> s.copy(completedTypes = i + 1, session = s.session?.copy(nextType = i + 1)) }
            }
            // The finished pass's batch ids move to lastBatchIds and the session is dropped, so
            // the next pass starts fresh from zero counts.
            sdk.state.update { s ->
                s.copy(initialExportDone = true, session = null, lastBatchIds = s.session?.batchIds ?: emptyList())
            }
            return true
        } finally {
            // The early return above comes before the try, so it never sets isSyncing and isn't
            // covered here.
            sdk.state.update { it.copy(isSyncing = false) }
        }
    }

    private suspend fun syncType(provider: String, type: String, endpoint: String): Boolean {
        // A type with no stored anchor gets 0, so its first pass reads from the beginning.
        val anchor = sdk.anchor(provider, type)
        val read = when (provider) {
            "samsung" -> sdk.samsung.readRawData(type, anchor)
            else -> sdk.healthConnect.readRecords(type, anchor)
        } ?: return true // not readable here (e.g. not granted): nothing to send
        // In the order of their ends, so that each accepted chunk can advance the anchor.
        for (chunk in read.data.records.sortedBy { it.end }.chunked(SyncDefaults.CHUNK_SIZE)) {
            val sent = withContext(sdk.dispatchers.io) { sendWithBodyAttempt(endpoint, body(type, chunk)) }
            if (!sent.success) {
                logger("Upload of $type failed (${sent.statusCode})")
                return false
            }
            // The chunk is sorted by end, so its last record has the greatest end. Example: ends
            // 60000 and 120000 set the anchor to 120000.
            sdk.setAnchor(provider, type, chunk.last().end)
            sdk.state.update { it.copy(sentCount = it.sentCount + chunk.size) }
        }
        return true
    }

    private fun body(type: String, records: List<HealthRecord>): RequestBody = buildJsonObject {
        put("type", type)
        putJsonArray("records") {
            for (r in records) addJsonObject {
                put("start", r.start)
                put("end", r.end)
                put("value", r.value)
                put("unit", r.unit)
                // The extra values go in as fields beside value, e.g. "diastolic".
                r.extra.forEach { (name, value) -> put(name, value) }
                putJsonObject("source") {
                    put("app_id", r.source.appId)
                    put("device_id", r.source.deviceId)
                }
            }
        }
    }.toString().toRequestBody(JSON)

    companion object {
        private val JSON = "application/json".toMediaType()
        // These are the preference keys read through sdk.credential; configure, signIn and
        // storeTokens write them.
        const val KEY_HOST = "host"
        const val KEY_USER_ID = "user_id"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
    }
}

/**
 * Only a string value counts: {"batch_id":"b1"} gives "b1", while {"batch_id":7} or an unparseable
 * body gives null.
 */
internal fun parseBatchIdFromBody(responseBody: String): String? {
    return try {
        val json = Json.parseToJsonElement(responseBody).jsonObject
        (json["batch_id"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    } catch (e: Exception) {
        null
    }
}
