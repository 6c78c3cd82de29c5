package com.jalterio.internal

/**
 * Parsed license claims.
 */
data class LicenseClaims(
    val v: Int,
    val product: String,
    val type: String,
    val customerId: String?,
    val iat: Long,
    val exp: Long,
    val androidAppId: String?,
    val androidCerts: ArrayList<String>,
    val iosTeamId: String?,
    val iosBundleId: String?,
)
