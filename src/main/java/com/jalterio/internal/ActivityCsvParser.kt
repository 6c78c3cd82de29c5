package com.jalterio.internal

/**
 * Parses a comma-separated activity filter string into a set of valid activity names,
 * silently dropping any tokens that are not in [ActivityTrigger.KNOWN_ACTIVITIES].
 *
 * The parse trims and lowercases all components before validation so `"IN_VEHICLE,WALKING"` is
 * accepted the same as `"in_vehicle,walking"`.
 */
fun parseActivityCsv(csv: String): Set<String> {
    // Example: " Walking, ,foo,WALKING" gives {"walking"}; an empty string gives an empty set, and
    // duplicates collapse.
    return csv
        .split(",")
        .map { it.trim().lowercase() }
        .filter { it in ActivityTrigger.KNOWN_ACTIVITIES }
        .toSet()
}
