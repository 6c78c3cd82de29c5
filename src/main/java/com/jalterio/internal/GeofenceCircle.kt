/*
 * Holds an id string paired with a latitude and longitude.
 */
package com.jalterio.internal

data class GeofenceCircle(
    val id: String,
    val latitude: Double,
    val longitude: Double,
)
