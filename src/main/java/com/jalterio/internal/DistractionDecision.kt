/*
 * Carries one DistractionTracker result; durationSec is set only on CLOSED decisions, otherwise
 * 0.0.
 */
package com.jalterio.internal

data class DistractionDecision(
    val phase: DistractionPhase,
    val episodeStartT: Double,
    val durationSec: Double,
    val cause: String,
    val reason: String,
)
