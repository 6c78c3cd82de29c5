/*
 * Holds an accepted flag, a reason string, and a latitude and longitude.
 */
package com.jalterio.internal

data class FilterResult(
    val accepted: Boolean,
    val reason: String,
    val latitude: Double,
    val longitude: Double,
)
