/*
 * Builds licence tokens inside the test with a fresh P-256 key pair, then checks LicenseToken.open
 * and License.trustedAt. A token is a base64url payload segment, a dot, and a base64url signature
 * over that segment's ASCII bytes. sign produces the signature with SHA256withECDSA, and raw
 * converts its DER output to the fixed 64-byte form. The tests open good, altered and
 * unknown-status tokens and probe both edges of the trust window.
 */
package com.example.myapplication1.data.license

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseTokenTest {
    private val keys: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }
        .generateKeyPair()
    /**
     * The public key is passed as standard base64 of its X.509 encoding, unlike the token
     * segments, which use unpadded base64url.
     */
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val url = Base64.getUrlEncoder().withoutPadding()

    /**
     * The second host has an empty url and the secondary colour is blank. The opened licence drops
     * that host and reads the colour as null.
     */
    private fun payload(status: String = "ACTIVE") = """
        {"distributorId":"d1","appName":"Mood","status":"$status","subscriptionEnd":"2027-01-01",
         "hosts":[{"name":"Main","url":"http://panel.test","id":7},{"name":"No url","url":""}],
         "colors":{"primary":"#112233","secondary":"","focus":"#445566"},
         "downloads":false,"issuedAt":"2026-12-01T00:00:00Z","goodFor":3600}
    """.trimIndent()

    private fun sign(payload: String): String {
        val segment = url.encodeToString(payload.toByteArray())
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            update(segment.toByteArray(Charsets.US_ASCII))
            sign()
        }
        return "$segment.${url.encodeToString(raw(der))}"
    }

    /** DER (30 len 02 len r 02 len s) to the raw 64-byte r||s form the token carries. */
    private fun raw(der: ByteArray): ByteArray {
        // Drops leading zero bytes and left-pads the integer to 32 bytes, so r and s each fill
        // exactly half of the result.
        fun fixed(value: ByteArray) = ByteArray(32).also { out ->
            val trimmed = value.dropWhile { it == 0.toByte() }.toByteArray()
            trimmed.copyInto(out, 32 - trimmed.size)
        }
        // The offsets assume single-byte DER lengths: byte 3 is r's length and r starts at 4, s's
        // length sits at 5 + rLength and s starts at 6 + rLength. For example, a 33-byte r puts
        // s's length at byte 38.
        val rLength = der[3].toInt()
        val r = der.copyOfRange(4, 4 + rLength)
        val sLength = der[5 + rLength].toInt()
        val s = der.copyOfRange(6 + rLength, 6 + rLength + sLength)
        return fixed(r) + fixed(s)
    }

    @Test
    fun signedTokenOpensToItsLicence() {
        val licence = LicenseToken.open(sign(payload()), publicKey)
        assertNotNull(licence)
        licence!!
        assertEquals("d1", licence.distributorId)
        assertEquals(License.Status.ACTIVE, licence.status)
        assertEquals(listOf(LicensedHost("Main", "http://panel.test", 7)), licence.hosts)
        assertEquals(LicensedColours("#112233", null, "#445566"), licence.colours)
        assertFalse(licence.downloadsAllowed)
        // issuedAt is the payload timestamp in epoch milliseconds, and goodFor's 3600 seconds
        // become 3,600,000 ms.
        assertEquals(1_796_083_200_000L, licence.issuedAt)
        assertEquals(3_600_000L, licence.goodFor)
    }

    @Test
    fun changedPayloadOrSignatureOrKeyOpensToNull() {
        val token = sign(payload())
        val (segment, signature) = token.split('.')
        // The new payload keeps the old signature, which no longer matches it.
        val otherPayload = url.encodeToString(payload("SUSPENDED").toByteArray())
        assertNull(LicenseToken.open("$otherPayload.$signature", publicKey))
        // Replacing the first base64url character changes the signature bytes while keeping its
        // length.
        val flipped = signature.replaceRange(0, 1, if (signature[0] == 'A') "B" else "A")
        assertNull(LicenseToken.open("$segment.$flipped", publicKey))
        // A token with no signature segment, and a good token with a blank key, each open to null.
        assertNull(LicenseToken.open(segment, publicKey))
        assertNull(LicenseToken.open(token, ""))
    }

    @Test
    fun unknownStatusReadsInvalid() {
        assertEquals(License.Status.INVALID, LicenseToken.open(sign(payload("PAUSED")), publicKey)?.status)
    }

    @Test
    fun trustedOnlyWhileActiveInsideItsWindow() {
        val licence = LicenseToken.open(sign(payload()), publicKey)!!
        val start = licence.issuedAt
        // The window includes both ends, from issuedAt to issuedAt + goodFor, so one millisecond
        // either side is refused. A status other than ACTIVE is refused even inside the window.
        assertFalse(licence.trustedAt(start - 1))
        assertTrue(licence.trustedAt(start))
        assertTrue(licence.trustedAt(start + 3_600_000))
        assertFalse(licence.trustedAt(start + 3_600_001))
        assertFalse(licence.copy(status = License.Status.EXPIRED).trustedAt(start))
    }
}
