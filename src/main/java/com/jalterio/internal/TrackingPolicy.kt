package com.jalterio.internal

/**
 * How the location filter treats accepted fixes: passed through, smoothed with implausible jumps
 * capped, or smoothed with implausible jumps rejected.
 */
enum class TrackingPolicy { PASS_THROUGH, ADJUST, CONSERVATIVE }
