package com.jalterio.internal

/**
 * Per-circle GPS tracking state. Lat/lon/radius/policy are fixed for a
 * session; the rest may change as samples arrive. Both filters start
 * with the given q and r scales.
 */
class TrackingSession(
    val lat: Double,
    val lon: Double,
    val radiusM: Double,
    val policy: TrackingPolicy,
    qScale: Double,
    rScale: Double,
) {
    var inside: Boolean = false
    var zone: GpsSample? = null

    var enterT: Double = 0.0
    var exitT: Double = 0.0
    /**
     * Separate enter and exit filters keep independent state, though both start from the same q
     * and r scales.
     */
    val enterAccum: AdaptiveFilter = AdaptiveFilter().also {
        it.qScale = qScale
        it.rScale = rScale
    }
    val exitAccum: AdaptiveFilter = AdaptiveFilter().also {
        it.qScale = qScale
        it.rScale = rScale
    }
}
