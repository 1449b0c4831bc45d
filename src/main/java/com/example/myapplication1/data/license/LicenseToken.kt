/*
 * Verifies a two-segment token's ECDSA signature against an X.509-encoded EC public key, then
 * decodes its payload JSON into a License. open drives the flow: it splits the token, decodes the
 * signature, verifies the ASCII payload segment, and only then decodes and parses the payload.
 * Signature bytes pass through der and derInteger before reaching the JCA verifier. The key and
 * both segments go through the local base64 decoder. Every failure on this path, parse exceptions
 * included, ends as null.
 */
package com.example.myapplication1.data.license

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Opens a signed licence token of the form `payload.signature`: an ECDSA
 * signature over the exact base64url payload segment, the raw 64-byte r||s
 * form re-encoded to the DER that JCA expects. Any failure yields null.
 */
internal object LicenseToken {
    fun open(token: String, publicKeyBase64: String): License? {
        val parts = token.split('.')
        // A token without a dot gives one part and a token with extra dots gives more, so both are
        // rejected here.
        if (parts.size != 2) return null
        val payloadSegment = parts[0]
        val rawSignature = decodeBase64Url(parts[1]) ?: return null
        // The signature covers the encoded segment text, not the decoded JSON, so verification
        // runs on the segment before anything is decoded.
        if (!verified(payloadSegment.toByteArray(Charsets.US_ASCII), rawSignature, publicKeyBase64)) {
            return null
        }
        val payloadBytes = decodeBase64Url(payloadSegment) ?: return null
        // A missing distributorId makes getString throw, and runCatching turns that, like
        // malformed JSON, into null.
        return runCatching { read(JSONObject(String(payloadBytes, Charsets.UTF_8))) }.getOrNull()
    }

    private fun read(json: JSONObject): License {
        val hosts = json.optJSONArray("hosts")
        return License(
            distributorId = json.getString("distributorId"),
            appName = json.optString("appName"),
            status = runCatching {
                // An unrecognised status name maps to INVALID instead of rejecting the whole
                // token.
                License.Status.valueOf(json.getString("status"))
            }.getOrDefault(License.Status.INVALID),
            subscriptionEnd = json.optString("subscriptionEnd"),
            hosts = (0 until (hosts?.length() ?: 0)).mapNotNull { index ->
                val host = hosts?.optJSONObject(index) ?: return@mapNotNull null
                // Hosts without a non-blank url are dropped, and ids of zero or below become null.
                val endpoint = host.optString("url").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val id = host.optLong("id").takeIf { it > 0 }
                LicensedHost(host.optString("name"), endpoint, id)
            },
            colours = json.optJSONObject("colors")?.let { colors ->
                LicensedColours(
                    primary = colors.optString("primary").ifBlank { null },
                    secondary = colors.optString("secondary").ifBlank { null },
                    focus = colors.optString("focus").ifBlank { null },
                )
            },
            downloadsAllowed = json.optBoolean("downloads", true),
            issuedAt = instant(json.optString("issuedAt")),
            goodFor = json.optLong("goodFor").coerceAtLeast(0) * 1000L,
        )
    }

    private fun verified(signed: ByteArray, rawSignature: ByteArray, publicKeyBase64: String): Boolean =
        runCatching {
            val factory = KeyFactory.getInstance("EC")
            val publicKey = factory.generatePublic(
                X509EncodedKeySpec(decodeBase64(publicKeyBase64) ?: return@runCatching false)
            )
            val signature = Signature.getInstance("SHA256withECDSA")
            signature.initVerify(publicKey)
            signature.update(signed)
            signature.verify(der(rawSignature) ?: return@runCatching false)
        }.getOrElse { false }

    /** Raw r||s (64 bytes) to the ASN.1 DER form JCA's Signature calls for. */
    private fun der(raw: ByteArray): ByteArray? {
        // Only 64 bytes are accepted, split into two 32-byte halves r and s.
        if (raw.size != 64) return null
        val content = derInteger(raw.copyOfRange(0, 32)) + derInteger(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    private fun derInteger(value: ByteArray): ByteArray {
        var index = 0
        // Leading zeros are stripped down to at least one byte, and a zero is re-added when the
        // top bit is set so DER reads the value as positive. For example, a half of 00 9A followed
        // by 30 more bytes becomes 02 20 00 9A and the rest.
        while (index < value.size - 1 && value[index] == ZERO) index++
        var trimmed = value.copyOfRange(index, value.size)
        if (trimmed[0].toInt() and 0x80 != 0) trimmed = byteArrayOf(0) + trimmed
        return byteArrayOf(0x02, trimmed.size.toByte()) + trimmed
    }

    private fun instant(text: String): Long = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(text)!!.time
    }.getOrDefault(0)

    private fun decodeBase64Url(text: String): ByteArray? =
        decodeBase64(text.replace('-', '+').replace('_', '/'))

    /** Lenient: padded or unpadded standard base64 both decode; line breaks are skipped. */
    private fun decodeBase64(text: String): ByteArray? {
        val clean = text.trimEnd('=').filter { it != '\n' && it != '\r' }
        if (clean.any { ALPHABET.indexOf(it) < 0 }) return null
        // Leftover bits below a full byte are dropped, so 86 unpadded characters give 516 bits and
        // therefore 64 bytes.
        val out = ByteArray(clean.length * 6 / 8)
        var buffer = 0
        var bits = 0
        var at = 0
        for (c in clean) {
            buffer = buffer shl 6 or ALPHABET.indexOf(c)
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out[at++] = (buffer shr bits and 0xff).toByte()
            }
        }
        return out
    }

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    private const val ZERO: Byte = 0
}
