/*
 * Encodes a byte array as standard Base64 text by packing each group of three input bytes into a
 * 24-bit integer, writing up to four 6-bit alphabet characters, then appending "=" padding for a
 * short final group.
 */
package tech.cytetro.api.utils

import java.io.ByteArrayOutputStream

class Utils {

    companion object {
        private const val BASE64_SET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        private val RX_BASE64_CLEANR = "[^=$BASE64_SET" + "]".toRegex()

        fun encodeBase64(value: ByteArray) : String {
            // Index 0..63 maps to A-Z, a-z, 0-9, "+", "/".
            val base64Chars = ('A'..'Z')
                .plus('a'..'z').plus('0'..'9').plus('+').plus('/').toCharArray()
            val baos = ByteArrayOutputStream()
            // pad can only become nonzero on the last group, because earlier groups always have
            // three bytes.
            var pad = 0
            var i = 0
            while (i < value.size) {
                var b = ((value[i].toInt() and 0xFF) shl 16) and 0xFFFFFF
                if (i + 1 < value.size) {
                    b = b or ((value[i + 1].toInt() and 0xFF) shl 8)
                } else {
                    pad++
                }
                if (i + 2 < value.size) {
                    b = b or (value[i + 2].toInt() and 0xFF)
                } else {
                    pad++
                }
                // Example: one trailing byte gives pad 2, so two characters are written, then
                // "==".
                for (j in 0 until (4 - pad)) {
                    // Takes the top six bits of the 24-bit group, and the shift below moves the
                    // next six bits into place.
                    val c = (b and 0xFC0000) shr 18
                    baos.write(base64Chars[c].toInt())
                    b = b shl 6
                }
                i += 3
            }
            for (j in 0 until pad) {
                baos.write('='.toInt())
            }
            return baos.toString()
        }
    }

}
