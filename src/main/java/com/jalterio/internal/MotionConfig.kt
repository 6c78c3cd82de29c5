package com.jalterio.internal

/**
 * Motion state detection config.
 */
class MotionConfig(
    val stationaryRadius: Double,
    val distanceFilter: Double,
    val motionDetectionEnabled: Boolean,
    val stationaryDelayMs: Long,
    val motionDelayMs: Long,
    /** GPS accuracy while moving. */
    val movingAccuracy: LocationAccuracy,
    /** GPS accuracy while stationary. */
    val stationaryAccuracy: LocationAccuracy,
)
