/*
 * Hashes a string with SHA-512, SHA-256 or SHA-1 through MessageDigest and returns the digest as
 * uppercase hexadecimal; the three public methods differ only in the algorithm name they pass to
 * hashString.
 */
package io.userwise.userwise_sdk.internal.utils

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object HashUtils {
    @Throws(NoSuchAlgorithmException::class)
    internal fun sha512(input: String): String {
        return hashString("SHA-512", input)
    }

    @Throws(NoSuchAlgorithmException::class)
    internal fun sha256(input: String): String {
        return hashString("SHA-256", input)
    }

    @Throws(NoSuchAlgorithmException::class)
    internal fun sha1(input: String): String {
        return hashString("SHA-1", input)
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun hashString(type: String, input: String): String {
        val messageDigest = MessageDigest.getInstance(type)
        // Kotlin's toByteArray encodes the input as UTF-8 by default.
        val bytes = messageDigest.digest(input.toByteArray())
        val hexString = StringBuilder(2 * bytes.size)
        for (i in bytes.indices) {
            // Each byte becomes two digits, high nibble first, so 0xA7 gives A then 7; masking
            // with 0x0f drops the sign-extension bits of negative bytes.
            hexString.append("0123456789ABCDEF"[bytes[i].toInt() shr 4 and 0x0f])
            hexString.append("0123456789ABCDEF"[bytes[i].toInt() and 0x0f])
        }
        return hexString.toString()
    }
}
