package com.torrarex.wearables.connect

import kotlinx.serialization.Serializable

/**
 * Request body for the invitation-code redeem call; only the code itself goes on the wire.
 */
@Serializable
data class InvitationCodeRedeemRequest(
    val code: String,
)
