/*
 * Provides shared helpers for the transport-run view models: permission keys, start-retry timing,
 * ordering of today's runs, and the conversion of failures into TransportRunError values. A
 * Throwable first goes through toTransportRunError, which sets the kind, server message and code.
 * forStartOperation, completionError and delayNoticeError then attach a display message for the
 * operation in progress. Other helpers for manual boarding and exit events decide whether an event
 * may be recorded from the student's state, whether the server already shows a queued event as
 * done, and which message a rejection shows. newUuid returns random identifiers in UUID text form.
 */
package com.example.placeholder.viewmodel

import com.example.placeholder.data.models.ActiveTransportRunDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentDetails
import com.example.placeholder.data.models.ActiveTransportRunStudentState
import com.example.placeholder.data.models.ManualStudentEventOutboxRecord
import com.example.placeholder.data.models.ManualStudentEventType
import com.example.placeholder.data.models.StudentRunTapException
import com.example.placeholder.data.models.TransportRunStatus
import com.example.placeholder.data.models.TransportRunSummary
import com.example.placeholder.data.network.ApiException
import com.example.placeholder.data.network.SessionExpiredException
import com.example.placeholder.data.repository.ActiveRunTrackingStatus
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import kotlin.random.Random

const val VIEW_TRANSPORT_RUNS_PERMISSION = "transport.runs.view"
const val OPERATE_TRANSPORT_RUNS_PERMISSION = "transport.runs.operate"

internal const val ACTIVE_RUN_START_GRACE_DELAY_MS = 400L
internal const val ACTIVE_RUN_START_GRACE_RETRIES = 4

/**
 * Each tracking status that has a counterpart maps to the location status of the same name. The
 * else branch sends any other value to Inactive.
 */
internal fun ActiveRunTrackingStatus.toRunLocationStatus(): RunLocationStatus = when (this) {
    ActiveRunTrackingStatus.Live -> RunLocationStatus.Live
    ActiveRunTrackingStatus.Stale -> RunLocationStatus.Stale
    ActiveRunTrackingStatus.PendingSync -> RunLocationStatus.PendingSync
    ActiveRunTrackingStatus.SendFailed -> RunLocationStatus.SendFailed
    ActiveRunTrackingStatus.PermissionRequired -> RunLocationStatus.PermissionRequired
    ActiveRunTrackingStatus.ProviderUnavailable -> RunLocationStatus.ProviderUnavailable
    else -> RunLocationStatus.Inactive
}

/**
 * Sorts first by status rank (Active, Scheduled, Completed, Cancelled) and then by
 * effectiveStartAtUtc ascending within a status, returning a new list; sortedWith is stable, so
 * equal keys keep their input order. Example: a completed 07:00 run and a scheduled 09:00 run come
 * out with the scheduled one first, because rank 1 sorts before rank 2.
 */
fun orderTodayRuns(runs: List<TransportRunSummary>): List<TransportRunSummary> {
    // This when has no else branch, so a new TransportRunStatus value will not compile until it is
    // given a rank here.
    fun TransportRunStatus.rank(): Int = when (this) {
        TransportRunStatus.Active -> 0
        TransportRunStatus.Scheduled -> 1
        TransportRunStatus.Completed -> 2
        TransportRunStatus.Cancelled -> 3
    }
    return runs.sortedWith(
        compareBy<TransportRunSummary> { it.status.rank() }
            .thenBy { it.effectiveStartAtUtc },
    )
}

/**
 * Maps a run start failure to a start-specific message. Known server codes replace it;
 * otherwise an existing display message is kept, or one is chosen by the error kind.
 */
internal fun TransportRunError.forStartOperation(): TransportRunError {
    // An exact match on a known server code takes priority over everything else and replaces any
    // existing displayMessage.
    val message = when (errorCode) {
        "TransportRun.SupervisorAlreadyHasActiveRun" ->
            "لديك رحلة نشطة بالفعل. تابعي الرحلة الحالية قبل بدء رحلة أخرى."
        "TransportRun.StartExceptionReasonRequired" ->
            "يلزم توضيح سبب بدء الرحلة خارج النافذة المحددة."
        "TransportRun.SupervisorAccessDenied" ->
            "لا تملكين صلاحية تشغيل هذه الرحلة. تم تحديث قائمة رحلات اليوم."
        "TransportRun.NotFound" ->
            "لم تعد هذه الرحلة متاحة. تم تحديث قائمة رحلات اليوم."
        else -> null
    }
    if (message != null) return copy(displayMessage = message)
    // An existing displayMessage is kept ahead of any kind-based text. For Conflict and
    // BadRequest, the server's own message is preferred over the built-in text. Other kinds, such
    // as Network, keep displayMessage as it was, which may be null. Example: kind Conflict with no
    // displayMessage and a null serverMessage gives the built-in conflict text.
    val generic = displayMessage ?: when (kind) {
        TransportRunErrorKind.Forbidden -> "لا تملكين صلاحية بدء هذه الرحلة."
        TransportRunErrorKind.Conflict -> {
            serverMessage ?: "تغيّرت حالة الرحلة. راجعي الحالة المحدثة ثم حاولي مجددًا."
        }
        TransportRunErrorKind.BadRequest ->
            serverMessage ?: "تعذّر بدء الرحلة. راجعي البيانات المطلوبة ثم حاولي مجددًا."
        TransportRunErrorKind.NotFound -> "لم تعد هذه الرحلة متاحة."
        else -> displayMessage
    }
    return copy(displayMessage = generic)
}

/**
 * Whether a run read failed for a temporary reason: a timeout, an I/O error, throttling
 * or a server error.
 */
internal fun Throwable.isTemporaryRunReadFailure(): Boolean =
    when (this) {
        is HttpRequestTimeoutException, is IOException -> true
        is ApiException -> statusCode == 429 || statusCode >= 500
        else -> false
    }

/**
 * Whether the server's current state of the student already satisfies this queued event.
 */
internal fun ActiveTransportRunDetails.matchesDesiredState(
    event: ManualStudentEventOutboxRecord,
): Boolean {
    // A null students list, or a student missing from it, yields false. An event for a student the
    // server does not list is therefore never treated as already applied.
    val state = students.orEmpty()
        .find { it.studentId == event.studentId }?.state ?: return false
    // Boarded counts as satisfied when the student is OnBoard or already DroppedOff, since a
    // student who has been dropped off has already boarded. Exited counts as satisfied only when
    // the student is DroppedOff.
    return when (event.eventType) {
        ManualStudentEventType.Boarded ->
            state == ActiveTransportRunStudentState.OnBoard ||
                state == ActiveTransportRunStudentState.DroppedOff
        ManualStudentEventType.Exited -> state == ActiveTransportRunStudentState.DroppedOff
    }
}

/**
 * Whether the error code asks for an exception reason.
 */
internal fun String?.isExceptionReasonRequired(): Boolean =
    this?.endsWith("ExceptionReasonRequired", ignoreCase = true) == true

/**
 * User-facing message for a rejected manual student event.
 */
fun manualEventErrorMessage(errorCode: String?): String = when {
    // Codes are matched by suffix and case-insensitively, so any prefix matches, and the first
    // matching branch wins. A null code fails every suffix test and both equals tests, because
    // equals on a null receiver returns false, so it falls through to the generic message.
    errorCode?.endsWith("InvalidTransition", ignoreCase = true) == true ->
        "حالة الطالب تغيّرت على الخادم. تم تحديث الشاشة إلى الحالة الأحدث."
    errorCode?.endsWith("RunNotActive", ignoreCase = true) == true ->
        "لم تعد الرحلة نشطة، لذلك لم تُسجل العملية."
    errorCode.isExceptionReasonRequired() ->
        "هذا الطالب غير متوقع في الرحلة. أدخلي سبب الاستثناء ثم سجلي العملية من جديد."
    errorCode?.endsWith("OutOfOrder", ignoreCase = true) == true ->
        "توجد عملية أحدث لهذا الطالب على الخادم. تم تحديث حالته."
    errorCode?.endsWith("StudentNotFound", ignoreCase = true) == true ->
        "الطالب غير متاح حاليًا ضمن المدرسة."
    errorCode?.endsWith("SupervisorAccessDenied", ignoreCase = true) == true ->
        "لم يعد لديكِ صلاحية تشغيل هذه الرحلة."
    errorCode?.endsWith("ClientEventPayloadMismatch", ignoreCase = true) == true ->
        "تعذر مطابقة العملية المحفوظة. اعتمدي حالة الخادم ثم أعيدي التسجيل."
    errorCode.equals("unsupported_event_type", ignoreCase = true) ||
        errorCode.equals("invalid_payload", ignoreCase = true) ->
        "تعذر إرسال العملية بسبب نسخة غير متوافقة من التطبيق."
    else -> "تعذر تسجيل العملية. اعتمدي حالة الخادم ثم حاولي من جديد."
}

/** Counts students who are unexpected on the run or have a tap exception. */
fun activeRunExceptionCount(students: List<ActiveTransportRunStudentDetails>): Int =
    students.count {
        // A student is counted unless they are expected and have no tap exception, where both null
        // and None mean no exception. Example: an expected student with a tap exception is
        // counted, and an unexpected student is counted even with None.
        !(
            it.isExpected &&
                (it.lastTapException == null || it.lastTapException == StudentRunTapException.None)
            )
    }

fun canRecordManualStudentEvent(
    state: ActiveTransportRunStudentState,
    requestedBoarding: Boolean,
): Boolean = when {
    // Boarding may be recorded only from NotSeen, and exiting only from OnBoard. Any other state,
    // such as DroppedOff, rejects both.
    requestedBoarding -> state == ActiveTransportRunStudentState.NotSeen
    else -> state == ActiveTransportRunStudentState.OnBoard
}

/**
 * Builds 36 characters in the 8-4-4-4-12 layout of a version-4 UUID. Hyphens go at indices 8, 13,
 * 18 and 23, the version digit 4 at index 14, and one of 8, 9, a or b at index 19 for the variant.
 * Every other position gets a random lowercase hex digit.
 */
internal fun newUuid(): String {
    val hex = "0123456789abcdef"
    return buildString(36) {
        repeat(36) { index ->
            when (index) {
                8, 13, 18, 23 -> append('-')
                14 -> append('4')
                19 -> append("89ab"[Random.nextInt(4)])
                else -> append(hex[Random.nextInt(16)])
            }
        }
    }
}

/**
 * Only an ApiException has its HTTP status mapped: 400, 403, 404 and 409 get specific kinds, any
 * 5xx maps to Server, and all other codes, such as 401 or 429, map to Unknown. Its serverMessage
 * takes detail before the exception message. Session expiry, timeouts and I/O errors carry a kind
 * only, with no message or code.
 */
fun Throwable.toTransportRunError(): TransportRunError = when (this) {
    is ApiException -> TransportRunError(
        kind = when (statusCode) {
            400 -> TransportRunErrorKind.BadRequest
            403 -> TransportRunErrorKind.Forbidden
            404 -> TransportRunErrorKind.NotFound
            409 -> TransportRunErrorKind.Conflict
            in 500..599 -> TransportRunErrorKind.Server
            else -> TransportRunErrorKind.Unknown
        },
        serverMessage = detail ?: message,
        errorCode = errorCode,
    )
    is SessionExpiredException -> TransportRunError(
        kind = TransportRunErrorKind.SessionExpired,
    )
    is HttpRequestTimeoutException, is IOException -> TransportRunError(
        kind = TransportRunErrorKind.Network,
    )
    else -> TransportRunError(
        kind = TransportRunErrorKind.Unknown,
        serverMessage = message,
    )
}

/**
 * Builds the completion error for [errorCode], with a specific message for known completion
 * codes and otherwise the original display message.
 */
internal fun completionError(
    errorCode: String?,
    kind: TransportRunErrorKind,
    original: TransportRunError? = null,
): TransportRunError {
    // When an original error is given, it becomes the base, its kind and serverMessage carry over,
    // and the kind argument is ignored. The errorCode is always overwritten by the copy below.
    val base = original ?: TransportRunError(kind = kind, errorCode = errorCode)
    // For a code not listed here, the message falls back to the original's displayMessage, or to
    // null when there is no original.
    val message = when (errorCode) {
        "TransportRun.RunChanged" ->
            "تغيّرت الرحلة أو الحافلة على الخادم. تم إلغاء محاولة الإنهاء؛ حاولي مجددًا بعد التحديث."
        "VehicleCompletionQr.NotConfigured" ->
            "رمز الحافلة غير مجهز. أبلغي إدارة المدرسة لتجهيزه."
        "TransportRun.VehicleRequiredForQrScan" ->
            "يجب تحديد حافلة للرحلة قبل الإنهاء."
        "TransportRun.VehicleQrScanRequired" ->
            "يلزم مسح رمز الحافلة قبل إنهاء الرحلة. أعيدي المسح."
        "TransportRun.VehicleQrCodeInvalid" ->
            "الرمز لا يطابق حافلة الرحلة. أعيدي المسح."
        else -> original?.displayMessage
    }
    return base.copy(errorCode = errorCode, displayMessage = message)
}

/**
 * Builds the delay notice error for [errorCode] and [kind], falling back to the server
 * message or a generic one.
 */
internal fun delayNoticeError(
    kind: TransportRunErrorKind,
    errorCode: String? = null,
    original: TransportRunError? = null,
): TransportRunError {
    val base = original ?: TransportRunError(kind = kind, errorCode = errorCode)
    val fallback = "تعذر إرسال إشعار التأخير. حاولي مجددًا."
    // Known codes get fixed texts whatever the kind. Any other code uses the original
    // serverMessage, or the generic fallback when that is absent. Example: code "X", kind Server,
    // and an original with a null serverMessage give the fallback.
    val message = when (errorCode) {
        "TransportRunDelay.InvalidDuration" ->
            "أدخلي مدة تأخير صحيحة من دقيقة واحدة إلى 1440 دقيقة."
        "TransportRunDelay.InvalidReason" ->
            "سبب التأخير إلزامي ويجب ألا يتجاوز 500 حرف."
        "TransportRunDelay.ActiveRunRequired" ->
            "لا يمكن إرسال إشعار تأخير إلا لرحلة نشطة."
        "TransportRunDelay.ClientEventConflict" ->
            "تعارضت محاولة الإرسال مع بيانات مختلفة. أغلقي النافذة وأنشئي إشعارًا جديدًا."
        "TransportRun.NotFound" -> "لم تعد هذه الرحلة متاحة."
        "TransportRun.SupervisorAccessDenied" ->
            "لا تملكين صلاحية إرسال إشعار لهذه الرحلة."
        // The kind matters only when there is no code. An Offline or Network failure then shows
        // the retry text even when the original error carries a server message.
        null -> when (kind) {
            TransportRunErrorKind.Offline, TransportRunErrorKind.Network ->
                "تعذر الاتصال. أعيدي المحاولة وسيُستخدم معرّف الإرسال نفسه."
            else -> original?.serverMessage ?: fallback
        }
        else -> original?.serverMessage ?: fallback
    }
    return base.copy(errorCode = errorCode, displayMessage = message)
}
