package com.jalterio.internal

/**
 * Location filter state. The accuracy and speed limits, distance filter and policy are fixed
 * for a session; the rest may change as samples arrive. Both axis filters start with the given
 * q and r scales.
 */
class TrackingSession(
    val maxAccuracy: Double,
    val maxSpeed: Double,
    val distanceFilter: Double,
    val policy: TrackingPolicy,
    qScale: Double,
    rScale: Double,
) {
    var seeded: Boolean = false
    var lastSample: GpsSample? = null

    var originLatitude: Double = 0.0
    var originLongitude: Double = 0.0
    /**
     * Separate east and north filters keep independent state, though both start from the same q
     * and r scales.
     */
    val eastFilter: AdaptiveFilter = AdaptiveFilter().also {
        it.qScale = qScale
        it.rScale = rScale
    }
    val northFilter: AdaptiveFilter = AdaptiveFilter().also {
        it.qScale = qScale
        it.rScale = rScale
    }
}
