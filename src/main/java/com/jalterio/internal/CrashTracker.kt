package com.jalterio.internal

import kotlin.collections.ArrayDeque

/**
 * Crash detection state. [buildDecision] reports the current phase and
 * impact figures as a [CrashDecision].
 */
class CrashTracker(val tuning: ImpactTuning) {
    var phase: CrashPhase = CrashPhase.IDLE
    val candidateBuffer: ArrayDeque<AccelSample> = ArrayDeque()
    var impactStartT: Double = 0.0
    var impactEndT: Double = 0.0
    var peakG: Double = 0.0
    var impactDurationMs: Double = 0.0
    var preImpactSpeedMps: Double = 0.0
    var lastSampleT: Double = -1.0
    var lastSpeedT: Double = -1.0
    var reason: String = "idle"

    /**
     * Copies the current phase and figures. The reason argument is used, not the stored reason
     * field.
     */
    fun buildDecision(reason: String): CrashDecision {
        return CrashDecision(phase, peakG, impactDurationMs, preImpactSpeedMps, reason)
    }
}
