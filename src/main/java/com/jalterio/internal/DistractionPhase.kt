package com.jalterio.internal

/**
 * Phase of a [DistractionTracker]. CLOSED is only reported in the decision that ends an episode.
 */
enum class DistractionPhase { IDLE, CANDIDATE, EPISODE, CLOSED }
