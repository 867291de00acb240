package com.torrarex.wearables.connect

/**
 * Normalised failure surface for the invitation-code bootstrap.
 */
sealed interface InvitationError {
    /** The invitation-code service rejected the code as invalid or expired. */
    data object InvalidOrExpired : InvitationError {
        /**
         * Prints just the bare name, so logs show "InvalidOrExpired". [Other] instead prints its
         * detail through the data-class toString.
         */
        override fun toString() = "InvalidOrExpired"
    }

    /** The invitation-code service host isn't reachable. */
    data object UnreachableHost : InvitationError {
        override fun toString() = "UnreachableHost"
    }

    /** Any other failure, with a detail message for debugging. */
    data class Other(val detail: String) : InvitationError

    /**
     * The entered invitation code has the wrong shape — after stripping whitespace/separators it
     * isn't the expected 8-character code.
     */
    data object InvalidFormat : InvitationError {
        /**
         * Shape failures print as "InvalidFormat" and are caught locally, so they stay apart from
         * server-side rejection.
         */
        override fun toString() = "InvalidFormat"
    }
}
