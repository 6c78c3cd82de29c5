package com.jalterio.internal

/**
 * Last screen state seen by a [DistractionTracker]; UNKNOWN until the first report.
 */
enum class ScreenState { UNKNOWN, ON, OFF }
