/*
 * Tests the licence path: the release check with no metadata or malformed metadata, the evaluation
 * result for debuggable hosts, the raw Ed25519 verifier on known vectors and tampered input, the
 * token parser, and the application-id matcher. The parser checks a signature over the prefix and
 * payload against a list of keys. Tokens are signed here with the JDK's Ed25519 signer, so both
 * valid and forged input can be built.
 */
package com.jalterio

import android.content.pm.ApplicationInfo
import android.os.Bundle
import com.jalterio.internal.Ed25519Curve
import com.jalterio.internal.matchesPattern
import com.jalterio.internal.parseLicense
import com.jalterio.internal.verifyRaw
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    @get:Rule val engine = EngineRule()

    /**
     * Each pair of hex digits becomes one byte, so "af82" gives two bytes.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    /**
     * The JDK's X.509 encoding of an Ed25519 public key ends with the 32 raw key bytes, which is
     * the form parseLicense and verifyRaw take.
     */
    private fun raw(k: KeyPair) = k.public.encoded.takeLast(32).toByteArray()
    private fun sign(k: KeyPair, msg: String) =
        Signature.getInstance("Ed25519").run { initSign(k.private); update(msg.toByteArray()); b64.encodeToString(sign()) }

    @Test
    fun checkRefusesMissingAndGarbageLicencesInARelease() {
        // No metadata gives LICENSE_MISSING and a non-token string gives LICENSE_INVALID, so the
        // two cases are told apart.
        assertEquals("LICENSE_MISSING", (BGGeoLicenseManager.check(engine.app) as BGGeoLicenseManager.Result.Invalid).code)
        shadowOf(engine.app.packageManager).getInternalMutablePackageInfo(engine.app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putString("com.jalterio.license", "garbage") }
        assertEquals("LICENSE_INVALID", (BGGeoLicenseManager.check(engine.app) as BGGeoLicenseManager.Result.Invalid).code)
    }

    @Test
    fun debuggableHostGetsEvaluationMode() {
        // The debuggable flag alone, with no licence at all, yields a valid evaluation result.
        engine.app.applicationInfo.flags = engine.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(BGGeoLicenseManager.Result.Valid(evaluation = true), BGGeoLicenseManager.check(engine.app))
    }

    @Test
    fun verifyRawPassesRfc8032VectorsAndRejectsTampering() {
        val vectors = listOf(
            Triple("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", "",
                "e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"),
            Triple("3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c", "72",
                "92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00"),
            Triple("fc51cd8e6218a1a38da47ed00230f0580816ed13ba3303ac5deb911548908025", "af82",
                "6291d657deec24024827e69c3abe01a30ce548a284743a445e3680d7db5ac3ac18ff9b538d16f290ae67f760984dc6594a7c15e9716ed28dc027beceea1ec40a"),
        )
        for ((key, msg, sig) in vectors) assertTrue(verifyRaw(hex(sig), hex(msg), hex(key)))
        val (key, msg, sig) = vectors[2].let { Triple(hex(it.first), hex(it.second), hex(it.third)) }
        // Rejected in turn: one flipped message bit, one flipped bit inside R, a 63-byte signature
        // and a 31-byte key.
        assertFalse(verifyRaw(sig, byteArrayOf(msg[0], (msg[1].toInt() xor 1).toByte()), key))
        assertFalse(verifyRaw(sig.copyOf().also { it[5] = (it[5].toInt() xor 0x10).toByte() }, msg, key))
        assertFalse(verifyRaw(sig.copyOf(63), msg, key))
        assertFalse(verifyRaw(sig, msg, key.copyOf(31)))
        // S + L describes the same point [S]B but is not canonical.
        val s = Ed25519Curve.littleEndianToBigInteger(sig.copyOfRange(32, 64)).add(Ed25519Curve.order)
        // toByteArray is big-endian and may carry a sign byte; reversing makes it little-endian
        // and copyOf(32) keeps the low 32 bytes. Only S changes, and R stays as signed.
        val sPlusL = s.toByteArray().reversedArray().copyOf(32)
        assertFalse(verifyRaw(sig.copyOf(32) + sPlusL, msg, key))
    }

    @Test
    fun parseLicenseReadsSignedClaimsAndRejectsBadTokens() {
        val gen = KeyPairGenerator.getInstance("Ed25519")
        val (ours, other) = gen.generateKeyPair() to gen.generateKeyPair()
        val payload = b64.encodeToString(JSONObject().put("type", "prod").put("exp", 1900000000L)
            .put("android", JSONObject().put("applicationId", "com.jalterio.*").put("certSha256", JSONArray().put("ab:cd ef")))
            .toString().toByteArray())
        val token = "BGEO1.$payload.${sign(ours, "BGEO1.$payload")}"
        // The matching key is second in the list, so the parser must try every key rather than
        // only the first.
        val claims = parseLicense(token, listOf(raw(other), raw(ours)))!!
        assertEquals(1900000000L, claims.exp)
        assertEquals("com.jalterio.*", claims.androidAppId)
        // The certificate digest comes back upper-cased with the colon and the space stripped.
        assertEquals(listOf("ABCDEF"), claims.androidCerts)
        // Rejected in turn: an unknown prefix, a fourth segment, a non-Base64 signature, a
        // non-Base64 payload even when correctly signed, a signature from a key not in the list,
        // and an empty key list.
        assertNull(parseLicense("BGEO2." + token.substringAfter('.'), listOf(raw(ours))))
        assertNull(parseLicense("$token.x", listOf(raw(ours))))
        assertNull(parseLicense("BGEO1.$payload.%%%", listOf(raw(ours))))
        assertNull(parseLicense("BGEO1.%%.${sign(ours, "BGEO1.%%")}", listOf(raw(ours))))
        assertNull(parseLicense("BGEO1.$payload.${sign(other, "BGEO1.$payload")}", listOf(raw(ours))))
        assertNull(parseLicense(token, emptyList()))
    }

    @Test
    fun appIdPatterns() {
        // A trailing .* matches the bare prefix and deeper ids, but only at a dot boundary. A star
        // in the middle acts as no wildcard, and a null or empty pattern never matches.
        assertTrue(matchesPattern("com.company.app", "com.company.app"))
        assertTrue(matchesPattern("com.company.*", "com.company.app"))
        assertTrue(matchesPattern("com.company.*", "com.company"))
        assertFalse(matchesPattern("com.company.*", "com.companyfoo.app"))
        assertFalse(matchesPattern("com.*.app", "com.company.app"))
        assertFalse(matchesPattern("com.company.app", "com.company.app2"))
        assertFalse(matchesPattern(null, "com.company.app"))
        assertFalse(matchesPattern("", ""))
    }
}
