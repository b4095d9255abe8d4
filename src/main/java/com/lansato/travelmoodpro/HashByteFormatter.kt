/*
 * Formats one byte as two lowercase hex digits, masking it to 0..255 first, so -1 becomes "ff".
 */
package com.lansato.travelmoodpro

private class HashByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte.toInt() and 0xff)
}
