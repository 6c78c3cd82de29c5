package com.jalterio.internal

/**
 * Distraction episode state machine. Turning the screen off drops a
 * candidate and closes a running episode.
 */
class DistractionTracker(val tuning: EpisodeTuning) {
    var phase: DistractionPhase = DistractionPhase.IDLE
    var screenOn = false
    var lastSampleT: Double = 0.0
    var lastPeakT: Double = 0.0
    var peakG: Double = 0.0
    var preImpactSpeedMps: Double = 0.0
    var dwellStartT: Double = 0.0
    var dwellG: Double = 0.0
    var lastStepT: Double = 0.0
    var lastStepG: Double = 0.0
    var episodeStartT: Double = 0.0
    var episodeEndT: Double = 0.0
    var cooldownUntilT: Double = 0.0
    var cause: String = ""
    var screenState: ScreenState = ScreenState.UNKNOWN

    var firstSample: Boolean = true
    var accumA: Double = -1.0
    var accumB: Double = -1.0

    /**
     * Records the screen state. Only OFF changes the phase: a candidate drops to IDLE, and a
     * running episode is reported as CLOSED, then reset.
     */
    fun evaluateScreenState(nowT: Double, state: ScreenState): DistractionDecision {
        screenState = state
        if (state == ScreenState.OFF) {
            if (phase == DistractionPhase.CANDIDATE) {
                phase = DistractionPhase.IDLE
                episodeStartT = 0.0
                cause = ""
                return buildDecision("screen-gate")
            }
            if (phase == DistractionPhase.EPISODE) {
                // Built before the reset so it keeps the episode start and cause. Example: start
                // 100.0, off at 130.0 gives durationSec 30.0.
                val dec = DistractionDecision(
                    phase = DistractionPhase.CLOSED,
                    episodeStartT = episodeStartT,
                    durationSec = nowT - episodeStartT,
                    cause = cause,
                    reason = "closed-screen",
                )
                phase = DistractionPhase.IDLE
                // Cooldown ends 10 units after the close, e.g. 130.0 gives 140.0.
                cooldownUntilT = nowT + 10.0
                episodeStartT = 0.0
                cause = ""
                return dec
            }
        }
        val reason = when (phase) {
            DistractionPhase.IDLE -> "idle"
            DistractionPhase.CANDIDATE -> "candidate"
            DistractionPhase.EPISODE -> "episode"
            // CLOSED is never stored here, so it reports as idle.
            DistractionPhase.CLOSED -> "idle"
        }
        return buildDecision(reason)
    }

    fun buildDecision(reason: String): DistractionDecision {
        return DistractionDecision(phase, episodeStartT, 0.0, cause, reason)
    }
}
