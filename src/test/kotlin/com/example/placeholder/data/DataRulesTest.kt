/*
 * Checks data-layer rules with plain JUnit and in-memory objects, so neither an Android runtime
 * nor a server is involved. Each test builds its own outbox, syncer, token or JSON input and
 * asserts on what the real classes return, so tests share no state. Only the sync test runs
 * coroutines, through runBlocking. It steers its fake repository by reassigning a captured
 * variable between calls, which walks one queued record from backing off to failed.
 */
package com.example.placeholder.data

import com.example.placeholder.data.auth.AuthSession
import com.example.placeholder.data.auth.JwtClaims
import com.example.placeholder.data.models.ManualEventOutboxStatus
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.OfflineEventsBatchRequest
import com.example.placeholder.data.models.OfflineEventsBatchResponse
import com.example.placeholder.data.models.RunLocationPing
import com.example.placeholder.data.models.decodeGoogleEncodedPolyline
import com.example.placeholder.data.network.ApiErrorParser
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.ParsedApiError
import com.example.placeholder.data.network.SecureSessionStorageException
import com.example.placeholder.data.network.SessionVaultCodec
import com.example.placeholder.data.repository.LocationEventsOutbox
import com.example.placeholder.data.repository.ManualEventOutboxSyncer
import com.example.placeholder.data.repository.ManualEventsOutbox
import com.example.placeholder.data.repository.OfflineEventsRepositoryContract
import com.example.placeholder.validator.AuthValidator
import java.util.Base64
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Data-layer rules that need no backend. */
class DataRulesTest {
    /**
     * Builds a Boarded outbox record whose other fields are fixed, so tests vary only the client
     * event id and the student id.
     */
    private fun record(id: String, student: String) = ManualStudentEventOutboxRecord(
        id, "u", "t", "r", student, eventType = ManualStudentEventType.Boarded,
        occurredAtUtc = "2025-01-01T00:00:00Z", createdAtUtc = "2025-01-01T00:00:00Z",
    )

    /**
     * The second enqueue reuses the id e1 with a different student; listing s-1 alone shows it was
     * ignored rather than replacing or joining the first.
     */
    @Test fun manualOutboxKeepsTheFirstOfEqualClientEventIds() {
        val outbox = ManualEventsOutbox()
        outbox.enqueue(record("e1", "s-1"))
        outbox.enqueue(record("e1", "s-2"))
        assertEquals(listOf("s-1"), outbox.all().map { it.studentId })
    }

    @Test fun outboxSyncBacksOffOnServerErrorAndFailsOnRejection() = runBlocking {
        val outbox = ManualEventsOutbox().apply { enqueue(record("e1", "s-1")) }
        // A var captured by the anonymous repository below, so assigning it later changes what
        // every following submit fails with.
        var error = ApiException(503)
        val repository = object : OfflineEventsRepositoryContract {
            override suspend fun submit(request: OfflineEventsBatchRequest) = Result.failure<OfflineEventsBatchResponse>(error)
        }
        // The clock always returns the same instant, so the computed next attempt is exact and
        // never falls due on its own.
        val syncer = ManualEventOutboxSyncer(outbox, repository) { Instant.parse("2025-01-01T00:00:00Z") }
        // A 503 counts as temporary, so the record stays queued instead of being rejected.
        assertTrue(syncer.sync("u", "t", {}).hasTemporaryFailure)
        val pending = outbox.all().single()
        // One failed attempt gives retryCount 1 and a next attempt ten seconds after the fixed
        // clock instant.
        assertEquals(1 to "2025-01-01T00:00:10Z", pending.retryCount to pending.nextAttemptAtUtc)
        // Because the clock never moves, the record is still before its next attempt and is not
        // sent, so nothing can be rejected.
        assertEquals(0, syncer.sync("u", "t", {}).rejectedCount) // still waiting
        error = ApiException(422, errorCode = "invalid_payload")
        // Clearing the next attempt time makes the record due again without moving the clock.
        outbox.update("e1") { it.copy(nextAttemptAtUtc = null) }
        // A 422 with an error code counts as a rejection: it is counted and the record is marked
        // Failed, not rescheduled.
        assertEquals(1, syncer.sync("u", "t", {}).rejectedCount)
        assertEquals(ManualEventOutboxStatus.Failed, outbox.all().single().status)
    }

    /**
     * b is dropped for being both under 10 s and under 25 m from a. c is kept although just as
     * soon, because it is about 111 m away. d is kept at c's spot because 10 s have passed, so
     * exactly 10 s no longer counts as within. The last ping is refused only for reusing the id d.
     */
    @Test fun locationOutboxDropsPingsWithinTenSecondsAndTwentyFiveMeters() {
        val outbox = LocationEventsOutbox()
        // Longitude is fixed at 36.0 and time is whole epoch seconds in ISO form, so only latitude
        // and time separate the pings; 0.0001 degree of latitude is about 11 m.
        fun ping(id: String, seconds: Long, latitude: Double) =
            RunLocationPing(id, "r", Instant.fromEpochSeconds(seconds).toString(), latitude, 36.0)
        assertTrue(outbox.add(ping("a", 0, 33.0)))
        assertFalse(outbox.add(ping("b", 5, 33.0001))) // 11 m, 5 s
        assertTrue(outbox.add(ping("c", 5, 33.001))) // 111 m
        assertTrue(outbox.add(ping("d", 15, 33.001))) // 10 s later
        assertFalse(outbox.add(ping("d", 60, 34.0))) // same id
    }

    @Test fun vaultCodecReadsTheOldAndTheNewLayout() {
        val session = AuthSession("a", refreshToken = "r", tenantId = "t", userAccountId = "u")
        // A plain serialized AuthSession, not a vault, is accepted and becomes the resulting
        // vault's active session.
        val vault = SessionVaultCodec.decode(Json.encodeToString(AuthSession.serializer(), session))
        assertEquals(session, vault.activeSession())
        // Encoding the vault and decoding it again must give an equal vault.
        assertEquals(vault, SessionVaultCodec.decode(SessionVaultCodec.encode(vault)))
        // A JSON array matches neither layout and is refused with SecureSessionStorageException.
        assertThrows(SecureSessionStorageException::class.java) { SessionVaultCodec.decode("[1]") }
    }

    @Test fun jwtClaimsReadAnUnpaddedToken() {
        val payload = """{"role":["Transport_Supervisor","x"],"name":" Huda "}""".toByteArray()
        // Only the middle segment carries claims; the outer ones are single letters. The URL-safe
        // encoder drops trailing '=' padding, so the claim reader must accept unpadded input.
        val token = "h.${Base64.getUrlEncoder().withoutPadding().encodeToString(payload)}.s"
        // Roles come back lowercased and as a set, and the display name comes back without its
        // surrounding spaces.
        assertEquals(setOf("transport_supervisor", "x"), JwtClaims.roles(token))
        assertEquals("Huda", JwtClaims.displayName(token))
    }

    @Test fun googlePolylineDecodesWholeInputOnly() {
        // Three points come from the full string, each as a latitude and longitude pair.
        val points = decodeGoogleEncodedPolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertEquals(listOf(38.5 to -120.2, 40.7 to -120.95, 43.252 to -126.453), points.map { it.latitude to it.longitude })
        // A string cut off partway gives an empty list, not the points that could be read before
        // the cut.
        assertTrue(decodeGoogleEncodedPolyline("_p~iF~ps|U_").isEmpty())
    }

    @Test fun authValidatorWantsFourToFifteenDigitsAndAPassword() {
        assertTrue(AuthValidator.isValidPhone("944000002"))
        // Rejected are a plus sign, three digits, sixteen digits and an inner space; the accepted
        // case above has nine digits.
        assertFalse(listOf("+963944", "123", "1234567890123456", "944 00").any(AuthValidator::isValidPhone))
        // A password made only of spaces counts as missing.
        assertFalse(AuthValidator.isValidPassword("  "))
    }

    @Test fun apiErrorParserReadsNestedRootAndValidationErrors() {
        // Code and message are read from the nested result object, while traceId comes from the
        // root.
        val nested = ApiErrorParser.parse("""{"result":{"code":"X.Y","message":"m"},"traceId":"t"}""")
        assertEquals(listOf("X.Y", "m", "t"), listOf(nested.code, nested.message, nested.traceId))
        // At the root, title fills the message and status is read as a number.
        val root = ApiErrorParser.parse("""{"title":"Bad","status":400,"errors":{"phone":["required"],"pin":"short"}}""")
        assertEquals("Bad" to 400, root.message to root.status)
        // Each entry in errors may be an array or a single string, and both come back as lists.
        assertEquals(mapOf("phone" to listOf("required"), "pin" to listOf("short")), root.validationErrors)
        // Input that is not JSON yields an all-default ParsedApiError instead of throwing.
        assertEquals(ParsedApiError(), ApiErrorParser.parse("<html>"))
    }
}
