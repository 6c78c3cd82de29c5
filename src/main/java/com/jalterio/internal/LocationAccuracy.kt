package com.jalterio.internal

/**
 * Requested location accuracy, mapped to a provider priority.
 */
enum class LocationAccuracy { HIGH, BALANCED, LOW }
