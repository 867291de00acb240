/*
 * Checks how InvitationCode cleans up typed codes and which ones it refuses.
 */
package com.torrarex.wearables.connect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InvitationCodeTest {
    @Test
    fun normalizeStripsSeparatorsAndUpperCases() {
        // Spaces and the dash are removed and the letters upper-cased, which leaves eight
        // characters.
        assertEquals("AB2CD3EF", InvitationCode.normalize(" ab2c-d3ef "))
        assertTrue(InvitationCode.isValid("WXYZ 9876"))
    }

    @Test
    fun ambiguousCharactersAndWrongLengthsAreRejected() {
        assertTrue(InvitationCode.isExpectedLength("ABCD-EFG1"))
        // ABCD-EFG1 passes the length check yet normalizes to null, as do the codes with O or ß
        // and those of seven or nine characters.
        assertNull(InvitationCode.normalize("ABCD-EFG1"))
        assertNull(InvitationCode.normalize("ABCDEFGO"))
        assertNull(InvitationCode.normalize("ABCD234"))
        assertNull(InvitationCode.normalize("ABCD23456"))
        assertNull(InvitationCode.normalize("ABCDEFGß"))
        assertFalse(InvitationCode.isExpectedLength("ABC"))
    }
}
