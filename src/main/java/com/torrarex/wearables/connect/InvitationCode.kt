package com.torrarex.wearables.connect

/**
 * Pure format validation/normalisation for an invitation code.
 *
 * Codes are 8 characters drawn from an unambiguous alphabet — no I, O, 0 or 1 — so a handwritten
 * code isn't misread. The server is the authority on whether a well-formed code is actually valid;
 * the only local check is the format shape:
 * 1. [normalize] checks shape only: strip whitespace/separators, upper-case, assert the 8
 *    alphanumeric characters + the unambiguous-alphabet regex.
 * 2. [isExpectedLength] is the plain length check on the stripped input.
 */
object InvitationCode {

    /** Total code length; the format check asserts exactly this many alphanumeric characters. */
    const val LENGTH = 8

    // Unambiguous alphabet: A–Z minus I, O (letters) and 2–9 (digits, no 0 or 1).
    private val VALID_CODE = Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{$LENGTH}$")

    /**
     * After stripping whitespace and separators, a code is expected to be exactly 8 alphanumeric
     * characters. Strip, then test only the length, leaving case and the alphabet to [normalize].
     */
    fun isExpectedLength(raw: String): Boolean =
        raw.filter { it.isLetterOrDigit() }.length == LENGTH

    /**
     * Normalise raw user input to the canonical 8-char, upper-case, separator-free code, or `null`
     * if it isn't a well-formed code. Upper-cases, drops anything that isn't a letter or digit,
     * and asserts exactly [LENGTH] characters AND the unambiguous alphabet.
     *
     * A code that passes [isExpectedLength] can still be rejected here on case-independent
     * alphabet rules.
     */
    fun normalize(raw: String): String? {
        // Upper-case before filtering, so "ab2c-d3ef" becomes "AB2CD3EF". The length below counts
        // the final characters even where upper-casing turns one character into two, as "ß"
        // becomes "SS".
        val code = raw.uppercase().filter { it.isLetterOrDigit() }
        // Eight letters or digits are not enough on their own. "ABCD-EFG1" passes
        // [isExpectedLength] but returns null here, because 1 is outside the alphabet. Non-ASCII
        // letters kept by the filter fail the same way.
        return code.takeIf { it.length == LENGTH && it.matches(VALID_CODE) }
    }

    /** True iff [raw] normalises to a well-formed code. The format-shape check, not an authority
     *  check — the server still decides whether a well-formed code is issued and live. */
    fun isValid(raw: String): Boolean = normalize(raw) != null
}
