/*
 * Decodes encoded polyline strings into latitude/longitude points and returns a RoadGeometry's
 * decoded segments. Malformed or truncated input makes decoding return an empty list, and segments
 * with fewer than two points are dropped.
 */
package com.example.placeholder.data.models

fun decodeGoogleEncodedPolyline(segment: String): List<RoadPolylinePoint> = runCatching {
  var index = 0
  // Reads one 5-bit-chunked, zigzag-encoded value starting at index and advances index past it.
  fun decodeValue(): Int {
    var result = 0
    var shift = 0
    var byteValue: Int
    do {
      if (index >= segment.length) error("Truncated encoded polyline")
      byteValue = segment[index].code - 63
      index += 1
      if (byteValue < 0) error("Invalid encoded polyline")
      result = result or ((byteValue and 0x1f) shl shift)
      shift += 5
      if (shift > 30) error("Invalid encoded polyline")
    } while (byteValue >= 0x20)
    // Undoes zigzag sign encoding: odd result 3 gives (3 shr 1).inv() = -2, and even 4 gives 2.
    return if ((result and 0x01) != 0) (result shr 1).inv() else result shr 1
  }

  var latitude = 0
  var longitude = 0
  val points = mutableListOf<RoadPolylinePoint>()
  while (index < segment.length) {
    // Each value is a delta from the previous point, so the coordinates accumulate; dividing by
    // 100000 turns them into degrees with five decimals.
    latitude += decodeValue()
    longitude += decodeValue()
    points.add(
      RoadPolylinePoint(
        latitude = latitude.toDouble() / 100000.0,
        longitude = longitude.toDouble() / 100000.0,
      )
    )
  }
  points
}.getOrDefault(emptyList())

fun RoadGeometry.decodedPolylineSegments(): List<List<RoadPolylinePoint>> {
  if (!isRenderableRoadPolyline()) return emptyList()
  return polylineSegments.orEmpty()
    .map { segment -> decodeGoogleEncodedPolyline(segment) }
    .filter { it.size > 1 }
}
