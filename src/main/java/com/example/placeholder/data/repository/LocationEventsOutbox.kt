/*
 * Queues location pings for transport runs. The pings are stored as a JSON list in PrefManager
 * when one is given, or otherwise in a field of this instance. add() refuses a ping whose
 * clientEventId is already queued, and also one that nearly repeats the last queued ping of the
 * same run. forRun() returns one run's pings ordered by their timestamp text. Pings leave the
 * queue by event id, by server result, by run, or all at once. Every call decodes and re-encodes
 * the full list.
 */
package com.example.placeholder.data.repository

import com.example.placeholder.data.models.RecordRunLocationResult
import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.settings.PrefManager
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class LocationEventsOutbox(
    private val preferences: PrefManager? = null,
) {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private var inMemoryEvents: List<RunLocationPing> = emptyList()

    fun all(): List<RunLocationPing> {
        val store = preferences ?: return inMemoryEvents

        // If the stored JSON cannot be decoded, this returns an empty list, and the next save
        // overwrites the stored value.
        return runCatching {
            store.locationEventsOutbox?.let {
                json.decodeFromString(
                    ListSerializer(RunLocationPing.serializer()),
                    it,
                )
            }
        }.getOrNull().orEmpty()
    }

    fun add(event: RunLocationPing): Boolean {
        val current = all()

        if (current.any { it.clientEventId == event.clientEventId }) {
            return false
        }

        // The last ping is taken in queue order, not by timestamp, so the comparison is with the
        // most recently added ping of this run.
        val last = current.lastOrNull { it.transportRunId == event.transportRunId }
        if (last != null && isDuplicateOf(last, event)) {
            return false
        }

        save(current + event)
        return true
    }

    fun forRun(transportRunId: String): List<RunLocationPing> =
        all()
            .filter { it.transportRunId == transportRunId }
            .sortedBy { it.occurredAtUtc }

    fun remove(clientEventId: String) {
        save(all().filterNot { it.clientEventId == clientEventId })
    }

    /**
     * Removes the pings the server answered for, matched by clientEventId.
     */
    fun removeBatch(results: List<RecordRunLocationResult>) {
        // Only pings named in the server results are removed; queued pings missing from the
        // results stay for a later upload.
        val uploaded = results.map { it.clientEventId }.toSet()
        save(all().filterNot { it.clientEventId in uploaded })
    }

    fun removeForRun(transportRunId: String) {
        save(all().filterNot { it.transportRunId == transportRunId })
    }

    /**
     * Unlike save(), clearing writes without reading the stored list first.
     */
    fun clear() {
        val store = preferences
        if (store != null) {
            store.locationEventsOutbox = null
        } else {
            inMemoryEvents = emptyList()
        }
    }

    private fun save(events: List<RunLocationPing>) {
        val store = preferences
        if (store != null) {
            store.locationEventsOutbox = (
                if (events.isEmpty()) {
                    null
                } else {
                    json.encodeToString(
                        ListSerializer(RunLocationPing.serializer()),
                        events,
                    )
                }
            )
        } else {
            inMemoryEvents = events
        }
    }

    private fun isDuplicateOf(
        previous: RunLocationPing,
        next: RunLocationPing,
    ): Boolean {
        // If either timestamp fails to parse, the gap becomes Long.MAX_VALUE, so the pair is never
        // treated as a duplicate.
        val secondsApart = runCatching {
            abs(
                Instant.parse(previous.occurredAtUtc).epochSeconds -
                    Instant.parse(next.occurredAtUtc).epochSeconds,
            )
        }.getOrDefault(Long.MAX_VALUE)

        val meters = distanceMeters(
            fromLat = previous.latitude,
            fromLng = previous.longitude,
            toLat = next.latitude,
            toLng = next.longitude,
        )

        // Example: pings 4 s and 12 m apart count as a duplicate, while pings 4 s and 30 m apart,
        // or 10 s and 5 m apart, do not.
        return secondsApart < 10 && meters < 25.0
    }

    private fun distanceMeters(
        fromLat: Double,
        fromLng: Double,
        toLat: Double,
        toLng: Double,
    ): Double {
        // Great-circle (haversine) distance using a mean Earth radius in meters.
        val earthRadius = 6_371_000.0
        val deltaLat = (toLat - fromLat).toRadians()
        val deltaLng = (toLng - fromLng).toRadians()

        // Example: a 0.001 degree change in latitude at the same longitude gives about 1.745e-5
        // rad, which is about 111 m.
        val a = sin(deltaLat / 2).pow(2) +
            cos(fromLat.toRadians()) *
            cos(toLat.toRadians()) *
            sin(deltaLng / 2).pow(2)

        // c is the central angle in radians, and multiplying it by the radius gives the arc
        // length.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))

        return earthRadius * c
    }

    private fun Double.toRadians(): Double =
        this * PI / 180.0
}
