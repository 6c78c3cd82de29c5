package com.jalterio.internal

/**
 * Phase of a [CrashTracker]: an impact makes a CANDIDATE, which the speed side confirms or
 * discards.
 */
enum class CrashPhase { IDLE, COLLECTING, CANDIDATE, CONFIRMED, DISCARDED }
