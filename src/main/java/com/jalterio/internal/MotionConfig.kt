package com.jalterio.internal

/**
 * Motion state detection config.
 */
class MotionConfig(
    val distanceFilter: Double,
    val elasticityMultiplier: Double,
    val disableElasticity: Boolean,
    val motionDelayMs: Long,
    val stationaryDelayMs: Long,
    /** GPS accuracy while moving. */
    val movingAccuracy: LocationAccuracy,
    /** GPS accuracy while stationary. */
    val stationaryAccuracy: LocationAccuracy,
)
