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
    var lastSpeedMps: Double = -1.0
    var lastSpeedT: Double = -1.0
    var reason: String = "idle"

    /**
     * Copies the current phase and figures. The reason argument is used, not the stored reason
     * field.
     */
    fun buildDecision(reason: String): CrashDecision {
        return CrashDecision(phase, peakG, impactDurationMs, preImpactSpeedMps, reason)
    }

    /**
     * Impact side of detection, one accelerometer sample (in g) at a time. A burst at or above
     * 2.0 g is collected for up to 0.5 s; it becomes a CANDIDATE when its peak reaches
     * [ImpactTuning.impactThresholdG], it lasted at least 60 ms, one axis reached 1.5 g, and the
     * last speed (held in [lastSpeedMps], taken at [lastSpeedT]) is at most 15 s old and at or above
     * [ImpactTuning.minSpeedMps]. A candidate that no speed settles within 20 s is discarded.
     */
    fun evaluateSample(sample: AccelSample): CrashDecision {
        val g = Math.sqrt(sample.accelX * sample.accelX + sample.accelY * sample.accelY + sample.accelZ * sample.accelZ)
        val t = sample.timestamp
        when (phase) {
            CrashPhase.IDLE -> if (g >= 2.0) {
                phase = CrashPhase.COLLECTING
                candidateBuffer.clear()
                candidateBuffer.addLast(sample)
                impactStartT = t
                impactEndT = t
                peakG = g
            }
            CrashPhase.COLLECTING -> {
                candidateBuffer.addLast(sample)
                if (g >= 2.0 && t - impactStartT <= 0.5) {
                    impactEndT = t
                    peakG = maxOf(peakG, g)
                    return buildDecision("collecting")
                }
                impactDurationMs = (impactEndT - impactStartT) * 1000.0
                val axisPeak = candidateBuffer.maxOf {
                    maxOf(Math.abs(it.accelX), Math.abs(it.accelY), Math.abs(it.accelZ))
                }
                val speedFresh = lastSpeedT >= 0.0 && t - lastSpeedT <= 15.0
                if (peakG >= tuning.impactThresholdG && impactDurationMs >= 60.0 && axisPeak >= 1.5 &&
                    speedFresh && lastSpeedMps >= tuning.minSpeedMps
                ) {
                    phase = CrashPhase.CANDIDATE
                    preImpactSpeedMps = lastSpeedMps
                    return buildDecision("impact")
                }
                phase = CrashPhase.IDLE
                candidateBuffer.clear()
                return buildDecision("below-threshold")
            }
            CrashPhase.CANDIDATE -> if (t - impactEndT > 20.0) {
                phase = CrashPhase.DISCARDED
                reason = "no-speed"
                return buildDecision("no-speed")
            }
            else -> {}
        }
        return buildDecision(if (phase == CrashPhase.CANDIDATE) "impact" else "idle")
    }
}
