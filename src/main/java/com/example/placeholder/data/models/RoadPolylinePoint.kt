package com.example.placeholder.data.models

/** One decoded point of a road polyline, in degrees. */
data class RoadPolylinePoint(
    val latitude: Double,
    val longitude: Double,
)
