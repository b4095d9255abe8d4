/*
 * Formats one byte as two lowercase hex digits, using US locale digits.
 */
package com.lansato.travelmoodpro

import java.util.Locale

object ShaByteHexFormatter : (Byte) -> CharSequence {
    /**
     * The 0xff mask makes byte -1 print ff rather than a sign-extended value.
     */
    override fun invoke(b: Byte): CharSequence = String.format(Locale.US, "%02x", b.toInt() and 0xff)
}
