package com.example.placeholder.viewmodel

import kotlin.random.Random
import kotlin.time.TimeSource

/** Duration of the emergency press-hold, in milliseconds. */
const val EMERGENCY_HOLD_MILLIS = 3000L

/** Returns a clock giving the milliseconds elapsed since this call, on a monotonic time source. */
internal fun monotonicClock(): () -> Long {
    // The mark is taken once, so every call of the returned lambda measures from this same start,
    // unaffected by wall-clock changes.
    val mark = TimeSource.Monotonic.markNow()
    return { mark.elapsedNow().inWholeMilliseconds }
}

/** Random version-4 UUID string in lowercase hex. */
internal fun emergencyUuid(): String {
    val hexDigits = "0123456789abcdef"
    return buildString {
        repeat(36) { index ->
            append(
                when (index) {
                    // Dashes at 8, 13, 18 and 23 give the 8-4-4-4-12 layout; 14 holds the version
                    // digit, 19 the variant digit (8, 9, a or b).
                    8, 13, 18, 23 -> '-'
                    14 -> '4'
                    19 -> "89ab"[Random.nextInt(4)]
                    else -> hexDigits[Random.nextInt(16)]
                }
            )
        }
    }
}

/**
 * Arabic failure message for an emergency error code; unknown codes get the
 * invalid-request message.
 */
fun emergencyFailureMessage(code: String): String = when (code) {
    "Emergency.ActiveRunRequired" ->
        "لم يصل البلاغ — انتهت الرحلة قبل قبول الطلب. تواصلي مع المدرسة مباشرة."
    "Emergency.AccessDenied", "Emergency.NotFound" ->
        "لم يصل البلاغ — لا تتوفر صلاحية أو لم تعد الرحلة متاحة. تواصلي مع المدرسة مباشرة."
    "Emergency.ClientEventConflict" ->
        "لم يصل البلاغ بعد — تعارض في الطلب المحفوظ. تواصلي مع المدرسة مباشرة."
    else ->
        "لم يصل البلاغ — بيانات الطلب غير صحيحة. تواصلي مع المدرسة مباشرة."
}

/** Emergency error codes treated as terminal. */
internal val terminalCodes: Set<String> = setOf(
    "Emergency.ClientEventConflict",
    "Emergency.ActiveRunRequired",
    "Emergency.AccessDenied",
    "Emergency.NotFound",
    "Emergency.InvalidRequest"
)
