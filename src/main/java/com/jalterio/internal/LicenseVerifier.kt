package com.jalterio.internal

import java.util.Base64
import org.json.JSONObject

/**
 * Ed25519 verify + claims parse for licenses. Returns null on any failure
 * (bad prefix, bad signature, malformed claims).
 *
 * Wire format:
 *   `BGEO1.<base64url(claims-json)>.<base64url(ed25519-signature)>`
 *
 * The signed message is `"BGEO1." + base64url(claims-json)` (US-ASCII bytes).
 */

fun parseLicense(
    token: String?,
    publicKeys: List<ByteArray>,
): LicenseClaims? {
    // A null or empty token, or any other mismatch below, yields null rather than an exception.
    if (token == null || token.isEmpty()) return null

    // 1. Prefix + shape
    val parts = token.split(".")
    // A token with extra dots splits into more than three parts and is rejected.
    if (parts.size != 3) return null
    if (parts[0] != "BGEO1") return null
    val payloadB64 = parts[1]
    val sigRaw = parts[2]

    // 2. Verify signature against the signed message: "BGEO1.<base64url(claims-json)>"
    val signedMessage = "BGEO1.$payloadB64".toByteArray(Charsets.US_ASCII)
    // Invalid base64url throws inside runCatching, which turns it into null.
    val sig =
        runCatching {
            Base64.getUrlDecoder().decode(sigRaw)
        }.getOrNull() ?: return null

    var verified = false
    // Any one key that verifies is enough; an empty key list always yields null.
    for (key in publicKeys) {
        if (verifyRaw(signature = sig, message = signedMessage, publicKey = key)) {
            verified = true
            break
        }
    }
    if (!verified) return null

    // 3. Decode claims JSON
    val claimsJson =
        runCatching {
            val payloadBytes =
                Base64.getUrlDecoder().decode(payloadB64)
            JSONObject(String(payloadBytes, Charsets.UTF_8))
        }.getOrNull() ?: return null

    val android = claimsJson.optJSONObject("android")
    val ios = claimsJson.optJSONObject("ios")

    // 4. Surface claims (fall back to defaults on missing fields)
    val certEntries =
        android
            ?.optJSONArray("certSha256")
            ?.let { arr ->
                val out = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    val raw = arr.optString(i)
                    // Fingerprints are normalized, e.g. "ab:cd ef" becomes "ABCDEF".
                    val uppercased = raw.uppercase()
                    out.add(uppercased.replace(":", "").replace(" ", "").trim())
                }
                out
            } ?: arrayListOf()

    // Missing strings come back from optString as "", so optional fields map "" to null.
    return LicenseClaims(
        v = claimsJson.optInt("v", 0),
        product = claimsJson.optString("product", ""),
        type = claimsJson.optString("type", ""),
        customerId = claimsJson.optString("customerId").takeIf { it.isNotEmpty() },
        iat = claimsJson.optLong("iat", 0L),
        exp = claimsJson.optLong("exp", 0L),
        androidAppId = android?.optString("applicationId")?.takeIf { it.isNotEmpty() },
        androidCerts = certEntries,
        iosTeamId = ios?.optString("teamId")?.takeIf { it.isNotEmpty() },
        iosBundleId = ios?.optString("bundleId")?.takeIf { it.isNotEmpty() },
    )
}

/**
 * Matches a license claim pattern (with optional trailing `.*` wildcard) against [actual].
 *
 * Rules:
 *  - Exact match: `pattern == actual`
 *  - Trailing wildcard: `pattern.endsWith(".*")` AND (`actual == prefix` OR `actual.startsWith("$prefix.")`),
 *    where `prefix = pattern.dropLast(2)`.
 *
 * Rejects:
 *  - `com.company.*` vs `com.companyfoo.app` (prefix-collision guard)
 *  - `com.*.app` vs `com.company.app` (mid-position wildcard unsupported)
 */
fun matchesPattern(
    pattern: String?,
    actual: String,
): Boolean {
    // A null or empty pattern never matches, not even an empty actual.
    if (pattern.isNullOrEmpty()) return false
    if (pattern == actual) return true
    if (pattern.endsWith(".*")) {
        val prefix = pattern.dropLast(2)
        return actual == prefix || actual.startsWith("$prefix.")
    }
    return false
}

/**
 * Ed25519 signature check (RFC 8032, section 5.1.7): false for a signature that is not 64 bytes, a
 * key that is not 32 bytes, a key or R that does not decode to a curve point, S not below the
 * group order, or when [S]B != R + [SHA-512(R || A || message)]A.
 */
fun verifyRaw(
    signature: ByteArray,
    message: ByteArray,
    publicKey: ByteArray,
): Boolean {
    if (signature.size != 64 || publicKey.size != 32) return false
    val a = Ed25519Curve.decodePoint(publicKey) ?: return false
    val rBytes = signature.copyOfRange(0, 32)
    val r = Ed25519Curve.decodePoint(rBytes) ?: return false
    val s = Ed25519Curve.littleEndianToBigInteger(signature.copyOfRange(32, 64))
    if (s >= Ed25519Curve.order) return false
    val digest = java.security.MessageDigest.getInstance("SHA-512").run {
        update(rBytes)
        update(publicKey)
        digest(message)
    }
    val h = Ed25519Curve.littleEndianToBigInteger(digest).mod(Ed25519Curve.order)
    val left = Ed25519Curve.scalarMultiply(Ed25519Curve.basePoint, s)
    val right = Ed25519Curve.addPoints(r, Ed25519Curve.scalarMultiply(a, h))
    // Extended coordinates: equal points have X1*Z2 == X2*Z1 and Y1*Z2 == Y2*Z1.
    val p = Ed25519Curve.prime
    return left[0].multiply(right[2]).subtract(right[0].multiply(left[2])).mod(p).signum() == 0 &&
        left[1].multiply(right[2]).subtract(right[1].multiply(left[2])).mod(p).signum() == 0
}
