package com.torrarex.wearables.connect

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The redeem response: the access token plus the resolved user id. [refreshToken]/[expiresIn]
 * may be absent; [tokenType] defaults to "bearer".
 */
@Serializable
data class InvitationCodeRedeemResponse(
    @SerialName("access_token") val accessToken: String,
    @SerialName("token_type") val tokenType: String = "bearer",
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("user_id") val userId: String,
)
