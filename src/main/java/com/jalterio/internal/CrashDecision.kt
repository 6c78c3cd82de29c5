/*
 * Carries one CrashTracker result: phase, peak g, impact duration, pre-impact speed and reason.
 */
package com.jalterio.internal

data class CrashDecision(
    val phase: CrashPhase,
    val peakG: Double,
    val impactDurationMs: Double,
    val preImpactSpeedMps: Double,
    val reason: String,
)
