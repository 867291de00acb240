package com.torrarex.wearables.connect

/**
 * Result of redeeming an invitation.
 */
sealed interface RedeemOutcome {
    /**
     * Exactly one payload per outcome: a session on success, an error on failure.
     */
    data class Success(val session: OwSession) : RedeemOutcome
    data class Failure(val error: InvitationError) : RedeemOutcome
}
