package com.jalterio.internal

/**
 * Activity-trigger configuration: the activities that count as a trigger and a threshold.
 */
class ActivityTrigger(
    val triggerActivities: Set<String>,
    val threshold: Int,
) {
    /**
     * The set is lowercase, matching the lowercasing in parseActivityCsv.
     */
    companion object {
        /**
         * Valid activity names.
         * [parseActivityCsv] rejects any token not present in this set.
         */
        val KNOWN_ACTIVITIES: Set<String> = setOf(
            "in_vehicle",
            "on_bicycle",
            "on_foot",
            "running",
            "walking",
        )
    }
}
