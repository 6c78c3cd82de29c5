package com.jalterio.internal

/**
 * Distraction episode state machine. Turning the screen off drops a
 * candidate and closes a running episode.
 */
class DistractionTracker(val tuning: EpisodeTuning) {
    var phase: DistractionPhase = DistractionPhase.IDLE
    var screenOn = false
    var lastSampleT: Double = 0.0
    var lastHandlingT: Double = 0.0
    var peakG: Double = 0.0
    var preImpactSpeedMps: Double = 0.0
    var dwellStartT: Double = 0.0
    var jitterG: Double = 0.0
    var lastStepT: Double = 0.0
    var gravityG: Double = 0.0
    var episodeStartT: Double = 0.0
    var episodeEndT: Double = 0.0
    var cooldownUntilT: Double = 0.0
    var cause: String = ""
    var screenState: ScreenState = ScreenState.UNKNOWN

    var activityMoving: Boolean = true
    var lastSpeedMps: Double = -1.0
    var lastSpeedT: Double = -1.0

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

    /**
     * Handling side of detection, one accelerometer sample (in g) at a time. The magnitude is
     * low-passed with a 0.4 s time constant into [gravityG]; the jitter around it, smoothed over
     * 1 s into [jitterG], counts as handling at 0.03 g or more ([lastHandlingT] is the last such
     * time). Handling with the screen on while the last speed ([lastSpeedMps], taken at
     * [lastSpeedT]) is at most 15 s old and at or above [EpisodeTuning.minSpeedMps] makes a
     * CANDIDATE, which opens an EPISODE after [EpisodeTuning.minEpisodeSec]. 4 s without handling
     * closes it, then a 10 s cooldown follows.
     */
    fun evaluateSample(sample: AccelSample): DistractionDecision {
        val t = sample.timestamp
        val g = Math.sqrt(sample.accelX * sample.accelX + sample.accelY * sample.accelY + sample.accelZ * sample.accelZ)
        val dt = if (lastSampleT > 0.0) (t - lastSampleT).coerceAtLeast(0.0) else 0.0
        if (lastSampleT <= 0.0) gravityG = g
        lastSampleT = t
        gravityG += (g - gravityG) * (1.0 - Math.exp(-dt / 0.4))
        jitterG += (Math.abs(g - gravityG) - jitterG) * (1.0 - Math.exp(-dt / 1.0))
        if (jitterG >= 0.03) lastHandlingT = t
        val moving = lastSpeedT >= 0.0 && t - lastSpeedT <= 15.0 && lastSpeedMps >= tuning.minSpeedMps
        val gated = !moving || screenState != ScreenState.ON
        when (phase) {
            DistractionPhase.IDLE -> if (!gated && lastHandlingT == t && t >= cooldownUntilT) {
                phase = DistractionPhase.CANDIDATE
                dwellStartT = t
                episodeStartT = t
                cause = "h"
                return buildDecision("candidate")
            }
            DistractionPhase.CANDIDATE -> {
                if (gated || t - lastHandlingT >= 4.0) {
                    phase = DistractionPhase.IDLE
                    episodeStartT = 0.0
                    cause = ""
                    return buildDecision(if (gated) "gate" else "quiet")
                }
                if (t - dwellStartT >= tuning.minEpisodeSec) {
                    phase = DistractionPhase.EPISODE
                    return buildDecision("episode")
                }
            }
            DistractionPhase.EPISODE -> if (t - lastHandlingT >= 4.0) {
                val dec = DistractionDecision(DistractionPhase.CLOSED, episodeStartT, t - episodeStartT, cause, "closed-quiet")
                phase = DistractionPhase.IDLE
                episodeEndT = t
                cooldownUntilT = t + 10.0
                episodeStartT = 0.0
                cause = ""
                return dec
            }
            DistractionPhase.CLOSED -> {}
        }
        return buildDecision(phase.name.lowercase())
    }
}
