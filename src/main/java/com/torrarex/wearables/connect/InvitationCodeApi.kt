package com.torrarex.wearables.connect

/** Redeems an invitation code on the wearables server. */
class InvitationCodeApi {
    suspend fun redeem(host: String, code: String): RedeemOutcome = TODO("issue 3: server clients")
}
