package com.jalterio.internal

/**
 * State of a motion window.
 */
class MotionWindow(val tuning: SmoothingTuning) {
    var active: Boolean = false
    var peakG: Double = 0.0
    var lastG: Double = 0.0
    /**
     * startMs and lastMs are Long milliseconds, not Double timestamps.
     */
    var startMs: Long = 0L
    var lastMs: Long = 0L
    var lastSpeed: Double = 0.0
}
