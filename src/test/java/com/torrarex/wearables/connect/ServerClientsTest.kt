/*
 * Runs InvitationCodeApi, ServerProbe and OutcomeApi against a local WearablesServer. Tests redeem
 * a fresh code for an OwSession and post a chunk with OkHttp to the user's google sync path. They
 * take the batch_id from the 202 reply and read the outcome with that id and a token. Each server
 * is closed by use when its test ends.
 */
package com.torrarex.wearables.connect

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.WearablesServer

class ServerClientsTest {
    private val outcomes = OutcomeApi()

    /**
     * runBlocking lets plain JUnit tests call the suspending client.
     */
    private fun redeem(host: String, code: String) = runBlocking { InvitationCodeApi().redeem(host, code) }

    /**
     * The cast fails the test unless the redeem succeeded.
     */
    private fun session(server: WearablesServer) = (redeem(server.url, server.newCode()) as RedeemOutcome.Success).session

    /** One chunk, posted as the SDK posts it; gives its batch id. */
    private fun upload(s: OwSession, vararg records: String): String {
        val body = """{"type":"steps","records":[${records.joinToString(",")}]}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${s.host}/api/v1/users/${s.userId}/sync/google")
            .header("Authorization", "Bearer ${s.accessToken}").post(body).build()
        // Any reply but 202 fails here; the batch id is read from the reply's batch_id field.
        OkHttpClient().newCall(request).execute().use {
            assertEquals(202, it.code)
            return Json.parseToJsonElement(it.body!!.string()).jsonObject["batch_id"]!!.jsonPrimitive.content
        }
    }

    private fun fetch(s: OwSession, batchId: String, token: String = s.accessToken) =
        runBlocking { outcomes.fetch(s.host, s.userId, batchId, token) }

    /** Reads the batch until the server has processed it. */
    private fun settled(s: OwSession, batchId: String): OutcomeResult {
        // Up to 50 reads 100 ms apart, about 5 s, before giving up with StillProcessing.
        repeat(50) {
            fetch(s, batchId).let { if (it != OutcomeResult.StillProcessing) return it }
            Thread.sleep(100)
        }
        return OutcomeResult.StillProcessing
    }

    private fun record(start: Long, end: Long) =
        """{"start":$start,"end":$end,"value":1.0,"unit":"count","source":{"app_id":"fit","device_id":"d"}}"""

    @Test
    fun connectRedeemsACodeOnce() {
        WearablesServer().start().use { server ->
            val code = server.newCode()
            // Typed in lower case with a separator and a trailing slash.
            val first = redeem(server.url + "/", code.lowercase().chunked(4).joinToString("-"))
            val session = (first as RedeemOutcome.Success).session
            // The trailing slash and the lower-case dashed code still redeem, and the stored host
            // has no slash.
            assertEquals(server.url, session.host)
            assertTrue(session.userId.isNotEmpty() && session.accessToken.isNotEmpty() && session.refreshToken.isNotEmpty())
            // A second redeem of the same code is refused as invalid or expired.
            assertEquals(RedeemOutcome.Failure(InvitationError.InvalidOrExpired), redeem(server.url, code))
            assertTrue(runBlocking { ServerProbe().isReachable(server.url) })

            server.stop()
            // Nothing listens now: a malformed code still fails on its format, as nothing is sent.
            assertEquals(RedeemOutcome.Failure(InvitationError.InvalidFormat), redeem(server.url, "ABCD-EFG1"))
            // A well-formed code with nothing listening reports UnreachableHost, and the probe
            // returns false.
            assertEquals(RedeemOutcome.Failure(InvitationError.UnreachableHost), redeem(server.url, server.newCode()))
            assertFalse(runBlocking { ServerProbe().isReachable(server.url) })
        }
    }

    @Test
    fun quotaAndWrongTokenFail() {
        WearablesServer(quota = 2, processDelayMs = 0).start().use { server ->
            val s = session(server)
            // Three records against a quota of 2 settle as QuotaLimited.
            val batchId = upload(s, record(1, 2), record(3, 4), record(5, 6))
            assertEquals(OutcomeResult.QuotaLimited, settled(s, batchId))
            // A wrong bearer token on the outcome read gives AuthFailed.
            assertEquals(OutcomeResult.AuthFailed, fetch(s, batchId, token = "wrong"))
        }
    }
}
