package com.torrarex.wearables.connect

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Redeems an invitation code on the wearables server. */
class InvitationCodeApi {
    suspend fun redeem(host: String, code: String): RedeemOutcome {
        // A malformed code fails here and nothing is sent.
        val normalized = InvitationCode.normalize(code)
            ?: return RedeemOutcome.Failure(InvitationError.InvalidFormat)
        val base = serverBase(host)
        return withContext(Dispatchers.IO) {
            try {
                val body = serverJson.encodeToString(InvitationCodeRedeemRequest(normalized))
                    .toRequestBody("application/json".toMediaType())
                val request = Request.Builder().url("$base/api/v1/invitation-codes/redeem").post(body).build()
                serverHttp.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> serverJson.decodeFromString<InvitationCodeRedeemResponse>(text).let {
                            RedeemOutcome.Success(OwSession(base, it.userId, it.accessToken, it.refreshToken ?: ""))
                        }
                        // Unknown, already redeemed or expired.
                        400, 404, 410 -> RedeemOutcome.Failure(InvitationError.InvalidOrExpired)
                        else -> RedeemOutcome.Failure(InvitationError.Other("HTTP ${response.code} $text"))
                    }
                }
            } catch (e: Exception) {
                // No connection, an unknown host or a time-out: the server can't be reached. Anything
                // else (a bad URL, TLS, an answer that doesn't parse) keeps its own detail.
                RedeemOutcome.Failure(
                    when (e) {
                        is SocketException, is UnknownHostException, is InterruptedIOException -> InvitationError.UnreachableHost
                        else -> InvitationError.Other("${e.javaClass.simpleName}: ${e.message}")
                    }
                )
            }
        }
    }
}
