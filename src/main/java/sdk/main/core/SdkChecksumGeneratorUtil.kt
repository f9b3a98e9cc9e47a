/*
 * Computes a request checksum by hashing the JSON body together with a 23-character salt, then
 * altering nine digits of the hex hash. The salt is built from the date, device id, API key and
 * package name: h0 to h9 XOR-fold chosen characters of one input, salt combines those values with
 * the loop index, and pickSymbol mixes each group of four into one table symbol. checksum calls
 * salt, then toSha256Hash, then shiftHexDigit. The only shared state is the constant symbol table,
 * so the functions can be called in any order.
 */
package sdk.main.core

import java.nio.charset.Charset
import java.security.MessageDigest

class SdkChecksumGeneratorUtil {
    companion object {
        /**
         * Holds 64 symbols; pickSymbol only yields indices 0..63, so every lookup stays inside the
         * table.
         */
        private val substitutionTable = arrayOf(
            'v', 'N', 'p', 'B', '&', 'V', 'T', '^',
            'z', '4', '(', 'j', '0', 'A', 'd', 'f',
            'i', 'c', 'g', 'K', 'u', 'a', '8', 'W',
            '9', '!', 'o', '2', 'q', 'e', 'P', 'r',
            '6', '7', 't', '*', 'L', 's', 'y', 'Z',
            'F', 'R', 'J', 'O', 'm', 'n', '1', 'S',
            'b', 'w', 'x', '%', 'D', 'E', 'h', 'U',
            'M', '5', '@', '$', ')', 'Q', '#', '3',
        )

        // XORs the characters of [text] at the given indices (those within bounds) into [seed].
        fun xorCharsAt(
            text: String,
            seed: Int,
            indices: Array<Int>,
        ): Int {
            // Characters past the end of the text are skipped, so a short text just leaves more of
            // the seed. For example, with text "AB", seed 51 and indices 0, 1, 5: 51 xor 65 = 114,
            // then 114 xor 66 = 48, and index 5 is ignored.
            var result = seed
            for (i in indices) {
                if (i < text.length) {
                    result = result xor text[i].code
                }
            }
            return result
        }

        /**
         * h0 to h9 each fold a fixed index set with their own seed below 256, so each result is
         * non-negative and below 256 whenever the characters read are ASCII.
         */
        fun h0(text: String): Int {
            return xorCharsAt(text, 51, arrayOf(0, 1, 2, 7, 8, 11, 13, 15, 18, 19, 20, 24, 25, 26, 30, 31, 32, 38, 39))
        }

        fun h1(text: String): Int {
            return xorCharsAt(text, 0, arrayOf(0, 1, 3, 5, 6, 10, 11, 15, 17, 32, 40))
        }

        fun h2(text: String): Int {
            return xorCharsAt(text, 198, arrayOf(1, 4, 6, 8, 10, 13, 14, 15, 21, 25, 28, 30))
        }

        fun h3(text: String): Int {
            return xorCharsAt(text, 144, arrayOf(2, 3, 5, 7, 8, 9, 11, 14, 16, 17, 22, 23, 26, 29, 30))
        }

        fun h4(text: String): Int {
            return xorCharsAt(text, 39, arrayOf(0, 1, 2, 3, 4, 9, 12, 16, 19, 22, 23, 24))
        }

        fun h5(text: String): Int {
            return xorCharsAt(text, 35, arrayOf(1, 4, 7, 9, 11, 13, 15, 16, 20, 21, 23, 30, 31, 35, 38))
        }

        fun h6(text: String): Int {
            return xorCharsAt(text, 15, arrayOf(3, 4, 8, 9, 15, 16, 17, 21, 15, 17, 19, 22, 24, 25, 26, 32, 35, 37))
        }

        fun h7(text: String): Int {
            return xorCharsAt(text, 247, arrayOf(0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 13, 16, 18, 19))
        }

        /**
         * Reads every tenth position up to 70, so a text of ten characters or fewer contributes
         * only its first character.
         */
        fun h8(text: String): Int {
            return xorCharsAt(text, 26, arrayOf(0, 10, 20, 30, 40, 50, 60, 70))
        }

        fun h9(text: String): Int {
            return xorCharsAt(text, 75, arrayOf(2, 5, 6, 7, 10, 13, 16, 20, 31, 33, 37))
        }

        fun mix(
            z1In: Int,
            z2In: Int,
            z3In: Int,
            z4In: Int,
        ): Int {
            var z1 = z1In
            var z2 = z2In
            var z3 = z3In
            var z4 = z4In
            // Infix calls bind left to right, so the next line means ((z1 and mask) shl 18) xor (b
            // ushr 13). The other lanes follow the same pattern. Shifts drop high bits, so the
            // result can be any Int, including a negative one. For example, mix(1, 0, 0, 0) gives
            // b = 65 and z1 = 262144, and returns 262144.
            var b = (z1 shl 6) xor z1
            z1 = z1 and 0x19999999 shl 18 xor (b ushr 13)
            b = (z2 shl 2) xor z2
            z2 = z2 and 0x19999998 shl 2 xor (b ushr 27)
            b = (z3 shl 13) xor z3
            z3 = z3 and 0x19999998 shl 7 xor (b ushr 21)
            b = (z4 shl 3) xor z4
            z4 = z4 and 0x1999998c shl 13 xor (b ushr 12)
            return z1 xor z2 xor z3 xor z4
        }

        // Mixes the four values and picks one symbol from the substitution table.
        fun pickSymbol(
            z1: Int,
            z2: Int,
            z3: Int,
            z4: Int,
        ): Char {
            val raw = mix(z1, z2, z3, z4)
            // mod keeps a negative mix in 0..255, as % does for the others, so the index stays in the table.
            val mod256 = raw.mod(256)
            // % binds tighter than ushr, so base is (mod256 % 128) / 2, in 0..63. For mod256 =
            // 201: base = 73 ushr 1 = 36, then 36 xor 37 = 1, and since 201 is odd, 1 xor 59 = 58.
            val base = mod256 % 128 ushr 1
            val index = if (mod256 > 127) base xor 37 else base
            val finalIndex = if (mod256 % 2 == 1) index xor 59 else index
            return substitutionTable[finalIndex]
        }

        /**
         * checksum passes appKey as apiKey and appId as packageName. Int products here may
         * overflow and wrap, which is harmless because pickSymbol reduces every value with mod.
         */
        fun salt(date: String, deviceId: String, apiKey: String, packageName: String): String {
            val saltBuilder = StringBuffer()

            // i runs 0..22, so the salt always has 23 symbols: branch 0 serves eight of them (i =
            // 0, 3, …, 21), branch 1 eight (1, 4, …, 22) and branch 2 seven (2, 5, …, 20).
            for (i in 0..22) {
                when (i % 3) {
                    0 -> {
                        saltBuilder.append(
                            pickSymbol(
                                h1(deviceId) * i + h2(date) + h6(packageName),
                                h8(date) * h4(apiKey) + i,
                                h4(date) + h9(date) + h2(deviceId) + i * i,
                                h0(apiKey) * i * h7(deviceId) + h1(packageName) * 134,
                            ),
                        )
                    }

                    1 -> {
                        saltBuilder.append(
                            pickSymbol(
                                h5(date) + h8(deviceId) + h3(apiKey) + i,
                                h3(packageName) * 2 + h7(packageName) * h4(apiKey) * i,
                                h6(packageName) * h1(deviceId) + h1(deviceId) + i * 83,
                                h0(deviceId) * h1(date) + 8 + i * i,
                            ),
                        )
                    }

                    2 -> {
                        saltBuilder.append(
                            pickSymbol(
                                h5(deviceId) * i * i + h6(apiKey) * h9(packageName),
                                h3(apiKey) * h9(date) * 3 * i,
                                h2(deviceId) * h0(packageName) + h4(apiKey) * i,
                                h9(apiKey) * h2(date) * h3(packageName) + i * i * i,
                            ),
                        )
                    }
                }
            }
            return saltBuilder.toString()
        }

        /**
         * Adds two modulo 16 to a lowercase hex digit, so 'e' becomes "0" and 'f' becomes "1". Any
         * other character becomes "0".
         */
        fun shiftHexDigit(digit: Char): String {
            return when (digit) {
                '0' -> "2"
                '1' -> "3"
                '2' -> "4"
                '3' -> "5"
                '4' -> "6"
                '5' -> "7"
                '6' -> "8"
                '7' -> "9"
                '8' -> "a"
                '9' -> "b"
                'a' -> "c"
                'b' -> "d"
                'c' -> "e"
                'd' -> "f"
                'e' -> "0"
                'f' -> "1"
                else -> "0"
            }
        }

        /**
         * Hashes the UTF-8 bytes and formats each of the 32 digest bytes as two lowercase hex
         * digits. Negative bytes are printed unsigned, so the result is always 64 characters. Any
         * exception yields null.
         */
        fun toSha256Hash(toHash: String): String? {
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                val bytes = toHash.toByteArray(
                    Charset.forName("UTF-8"),
                )
                digest.update(
                    bytes,
                    0,
                    bytes.size,
                )
                digest.digest().joinToString("") { "%02x".format(it) }
            } catch (_: Exception) {
                null
            }
        }

        fun checksum(json: String, date: String, deviceId: String, appKey: String, appId: String): String {
            // The salt is appended after the JSON, so the same body with a different date, device
            // or key hashes differently.
            val sha256Hash = toSha256Hash(json + salt(date, deviceId, appKey, appId))
            return sha256Hash?.let { hash ->
                val builder = StringBuffer(hash)

                // Hex digits at these positions are shifted by two.
                val positions = arrayOf(1, 2, 3, 5, 8, 13, 21, 34, 55)

                // All positions are distinct and below 64, so each named digit is shifted exactly
                // once. For example, a hash starting "a1f0" becomes "a312".
                for (pos in positions) {
                    builder.replace(pos, pos + 1, shiftHexDigit(builder[pos]))
                }
                builder.toString()
            } ?: "checksum_calc_failed"
        }
    }
}
