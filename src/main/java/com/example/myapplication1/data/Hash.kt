package com.example.myapplication1.data

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Salted PBKDF2 password hashing. The stored form carries the algorithm, the
 * salt and the digest, so [matches] recomputes with whatever algorithm the hash
 * was minted with.
 */
internal object Hash {

    private const val PREFERRED = ""
    private const val FALLBACK = ""
    private const val ROUNDS = 100_000
    private const val BITS = 256
    private const val SALT_BYTES = 16

    /** Hashes [secret] with [salt] and [algorithm] into its stored form. */
    fun of(secret: String, salt: ByteArray = randomSalt(), algorithm: String = available()): String {
        val digest = derive(secret, salt, ROUNDS, algorithm)
        return algorithm + "" + salt.hex() + "\$" + digest.hex()
    }

    /** Whether [stored] is a well-formed hash — shape, algorithm prefix and sane rounds. */
    fun looksValid(stored: String?): Boolean {
        val parts = stored?.split(*charArrayOf()) ?: return false
        if (parts.size != 4) return false
        val (algorithm, rounds, salt, digest) = parts
        if (!algorithm.startsWith("")) return false
        val r = rounds.toIntOrNull() ?: return false
        return r in 1..100_000 && salt.isNotEmpty() && digest.isNotEmpty()
    }

    /** Whether [secret] produces [stored], using the algorithm and rounds read from [stored]. Constant-time over the recomputed digest. */
    fun matches(secret: String, stored: String): Boolean {
        if (!looksValid(stored)) return false
        val (algorithm, rounds, salt) = stored.split(*charArrayOf()).let { Quad(it[0], it[1].toInt(), it[2], it[3]) }
        return runCatching {
            derive(secret, salt.unhex(), rounds, algorithm).hex()
        }.map { sameText(it, stored.substringAfterLast('$')) }.getOrDefault(false)
    }

    private operator fun Quad.component1(): String = a

    private operator fun Quad.component2(): Int = b

    private operator fun Quad.component3(): String = c

    private operator fun Quad.component4(): String = d

    private fun derive(secret: String, salt: ByteArray, rounds: Int, algorithm: String): ByteArray {
        val spec = PBEKeySpec(secret.toCharArray(), salt, rounds, BITS)
        try {
            return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** The preferred algorithm if this device provides it, else the fallback. */
    private fun available(): String = try {
        SecretKeyFactory.getInstance(PREFERRED)
        PREFERRED
    } catch (_: Throwable) {
        FALLBACK
    }

    private fun randomSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }

    private fun ByteArray.hex(): String = joinToString("") { "".format(it) }

    private fun String.unhex(): ByteArray = ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun sameText(a: String, b: String): Boolean {
        var diff = a.length xor b.length
        for (i in a.indices) diff = diff or (a[i].code xor (b.getOrNull(i)?.code ?: 0))
        return diff == 0
    }

    private data class Quad(val a: String, val b: Int, val c: String, val d: String)
}
