/*
 * Reads a license string from the app's manifest meta-data and passes it, with the stored key
 * hashes, to parseLicense. The returned claims are then checked against the package name, the
 * signing-certificate SHA-256 hashes, the license type and an expiry bound. Every failure goes
 * through makeResult, so the debuggable flag alone decides between an evaluation pass and an
 * Invalid result carrying one of the code constants. check keeps no state between calls.
 */
package com.jalterio

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.jalterio.internal.matchesPattern
import com.jalterio.internal.parseLicense
import java.security.MessageDigest

/**
 * Verifies the BGeo license compiled into the app via the `com.jalterio.license` meta-data
 * entry.
 *
 * ## Evaluation mode
 * A debuggable build (`FLAG_DEBUGGABLE` set) with a missing or invalid license
 * downgrades every failure to [Result.Valid] `evaluation=true` and logs
 * `license.evaluation`. Release builds always enforce.
 */
internal object BGGeoLicenseManager {

    /**
     * Each entry is 32 bytes, built from two hex digits per byte with the high digit shifted left
     * by 4; the whole list goes to parseLicense.
     */
    private val knownHashes: List<ByteArray> = listOf(
        // Decoded from hex.
        "3419211b1a8911633439d2f8d621c4261f72bb1782c8f5060acc419336c2f2e1".let { hex ->
            ByteArray(32) { i ->
                ((Character.digit(hex[i * 2], 16) shl 4) + Character.digit(hex[i * 2 + 1], 16)).toByte()
            }
        },
    )

    /**
     * A license whose exp claim is below this value fails with CODE_EXPIRED.
     */
    private val expiryTime: Long = 1788445804

    const val CODE_MISSING = "LICENSE_MISSING"
    const val CODE_INVALID = "LICENSE_INVALID"
    const val CODE_EXPIRED = "LICENSE_EXPIRED"
    const val CODE_APP_MISMATCH = "LICENSE_APP_MISMATCH"

    /** Sum type for license-verification outcomes. */
    sealed class Result {
        /** @param evaluation True when a failure was suppressed in a debuggable build. */
        data class Valid(val evaluation: Boolean) : Result()
        data class Invalid(val code: String, val message: String) : Result()
    }

    /**
     * Verifies the compiled-in license against the compiled-in keys and the
     * current package context.
     */
    fun check(context: Context): Result {
        // Read from the app's own flags rather than the meta-data lookup below, so evaluation mode
        // still applies when that lookup throws.
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val raw = try {
            val ai = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // A non-string meta-data value falls back to its toString form; a thrown exception or
            // an empty string both end as null and so as CODE_MISSING.
            ai.metaData?.getString("com.jalterio.license")
                ?: ai.metaData?.get("com.jalterio.license")?.toString()
        } catch (e: Throwable) {
            null
        }?.takeIf { it.isNotEmpty() }

        if (raw == null) {
            return makeResult(debuggable, CODE_MISSING, "No license key configured for a release build")
        }

        val claims = parseLicense(raw, knownHashes)
            ?: return makeResult(debuggable, CODE_INVALID, "License signature/format is invalid")

        // A missing androidAppId counts as a mismatch, while an empty androidCerts list skips the
        // certificate check entirely.
        val appIdHit = claims.androidAppId?.let {
            matchesPattern(it, context.packageName)
        } ?: false
        val certHit = if (claims.androidCerts.isNotEmpty()) {
            val actual = getSigningCertHashes(context)
            claims.androidCerts.any { it in actual }
        } else true

        // Branch order sets precedence: a license for another app reports CODE_APP_MISMATCH even
        // if it is also non-prod or past expiry.
        val error: String? = when {
            !appIdHit || !certHit -> CODE_APP_MISMATCH
            claims.type != "prod" -> CODE_INVALID // trial tokens never pass in a release build
            claims.exp < expiryTime -> CODE_EXPIRED
            else -> null
        }

        return if (error == null) {
            Result.Valid(evaluation = false)
        } else {
            makeResult(debuggable, error, "License check failed: $error")
        }
    }

    private fun makeResult(debuggable: Boolean, code: String, message: String): Result {
        return if (debuggable) {
            BGGeoLogger.warn("license.evaluation", "BGeo \u2014 unlicensed evaluation (debuggable build, $code)", "BGGeoLicense")
            Result.Valid(evaluation = true)
        } else {
            Result.Invalid(code, message)
        }
    }

    /**
     * Two uppercase hex digits per byte, for example byte -1 gives "FF".
     */
    private fun Byte.toHex(): CharSequence = "%02X".format(this)

    @Suppress("DEPRECATION")
    fun getSigningCertHashes(context: Context): List<String> {
        return try {
            val pm = context.packageManager
            // On P and later, the current signers are used when there are several; otherwise the
            // rotation history is used, so any certificate in that history can match a claimed
            // hash.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val si = info.signingInfo
                when {
                    si == null -> arrayOf()
                    si.hasMultipleSigners() -> si.apkContentsSigners
                    else -> si.signingCertificateHistory
                }
            } else {
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures ?: arrayOf()
            }
            val md = MessageDigest.getInstance("SHA-256")
            signatures.map { md.digest(it.toByteArray()).joinToString("") { b -> b.toHex() }.uppercase().replace(":", "").replace(" ", "").trim() }
        } catch (e: Throwable) {
            emptyList()
        }
    }
}
