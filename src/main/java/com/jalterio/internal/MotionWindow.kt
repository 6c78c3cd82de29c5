package com.jalterio.internal

/**
 * Smoothing state of the compass heading filter.
 */
class MotionWindow(val tuning: SmoothingTuning) {
    var seeded: Boolean = false
    var lastEmittedHeadingDeg: Double = 0.0
    var smoothedSin: Double = 0.0
    /**
     * lastSampleMs and lastEmitMs are Long milliseconds, not Double timestamps.
     */
    var lastSampleMs: Long = 0L
    var lastEmitMs: Long = 0L
    var smoothedCos: Double = 0.0
}
