/*
 * Groups a location request's accuracy, interval in milliseconds and distance filter in metres.
 */
package com.jalterio.internal

data class LocationRequestParams(
    val accuracy: LocationAccuracy,
    val intervalMs: Long,
    val distanceFilterM: Double,
)
