// Stand-in for the app's backend, written from the app's own callers: data/auth/AuthApi.kt and
// AuthRepository.kt (sign-in, school sessions, refresh, logout), data/api/MobileAppVersionsApi.kt,
// ExampleApi.kt and PushDevicesApi.kt (used by notifications/SupervisorPushRegistration.kt).
package stubs

internal fun digits(value: String) = value.filter(Char::isDigit)

private fun Request.tenantJson(user: Account, tenantId: String) = obj(
    "tenantId" to tenantId, "schoolName" to st.tenants[tenantId]?.schoolName,
    "roles" to user.memberships[tenantId], "permissions" to st.permissions(user, tenantId),
)

/** POST api/auth/login: one school signs straight in; several ask for a choice unless tenantId is given. */
internal fun Request.login(): Any {
    val country = digits(text("countryCode"))
    val phone = digits(text("phoneNumber")).trimStart('0')
    val password = body.str("password") ?: invalid("password", "password is required.")
    val user = st.accounts.find { digits(it.countryCode) == country && digits(it.phone).trimStart('0') == phone && it.password == password }
        ?: fail(401, "Authentication.InvalidCredentials", "The phone number or password is incorrect.")
    val requested = body.str("tenantId")?.takeIf(String::isNotBlank)
    if (requested != null && requested !in user.memberships) fail(403, "Authentication.TenantAccessDenied", "Not a member of this school.")
    val chosen = requested ?: user.memberships.keys.singleOrNull()
    return obj(
        "userAccountId" to user.id, "requiresTenantSelection" to (chosen == null),
        "tenants" to user.memberships.keys.map { tenantJson(user, it) },
        "tokens" to chosen?.let { stub.issue(st, user, it) }, "accountSessionTokens" to stub.issue(st, user, null),
    )
}

/** POST /api/auth/tenant-session with the account's bearer token. */
internal fun Request.tenantSession(): Any {
    if (account.tenantId.isNotEmpty()) fail(403, "Authentication.AccountSessionRequired", "Use the account session token.")
    val tenantId = text("tenantId")
    if (tenantId !in account.user.memberships) fail(403, "Authentication.TenantAccessDenied", "Not a member of this school.")
    return stub.issue(st, account.user, tenantId)
}

/** POST api/auth/refresh: rotates; a used, revoked, expired or unknown refresh token is refused. */
internal fun Request.refresh(): Any {
    val record = st.refreshTokens[text("refreshToken")] ?: fail(401, "Authentication.RefreshTokenInvalid", "Unknown refresh token.")
    if (record.used || record.sid in st.revokedSids) {
        st.revokedSids += record.sid // a replayed token ends its whole session
        fail(401, "Authentication.RefreshTokenRevoked", "The refresh token was revoked.")
    }
    if (!now.isBefore(record.expiresAt)) fail(401, "Authentication.RefreshTokenExpired", "The refresh token has expired.")
    val user = st.accounts.first { it.id == record.userId }
    if (record.tenantId != null && record.tenantId !in user.memberships) fail(403, "Authentication.TenantAccessDenied")
    record.used = true
    return stub.issue(st, user, record.tenantId, record.sid)
}

/** POST api/auth/logout: ends the session the refresh token belongs to (its access tokens too). */
internal fun Request.logout(): Any? {
    st.refreshTokens[text("refreshToken")]?.let { st.revokedSids += it.sid }
    return null
}

/** POST api/mobile-app-versions/check against the seeded app versions. */
internal fun Request.checkAppVersion(): Any {
    val application = body.str("application") ?: "Supervisor"
    val platform = text("platform")
    val build = body.long("currentBuildNumber")?.toInt() ?: invalid("currentBuildNumber", "currentBuildNumber is required.")
    if (platform !in setOf("Android", "Ios") || build < 1) invalid("platform", "Unknown platform or build number.")
    val config = st.appVersions.find { it.str("application") == application && it.str("platform") == platform }
    val latest = config?.long("latestBuildNumber")?.toInt()
    val minimum = config?.long("minimumSupportedBuildNumber")?.toInt()
    return obj(
        "application" to application, "platform" to platform, "currentBuildNumber" to build,
        "isConfigured" to (config != null), "updateAvailable" to (latest != null && latest > build),
        "updateRequired" to (minimum != null && minimum > build), "latestVersion" to config?.str("latestVersion"),
        "latestBuildNumber" to latest, "minimumSupportedBuildNumber" to minimum,
        "message" to config?.str("message"), "storeUrl" to config?.str("storeUrl"),
    )
}

/** POST v1/example/items: the template API's ApiResult wrapper (code 1 = success), searched and paged. */
internal fun Request.exampleItems(): Any {
    val page = body.long("page")?.toInt() ?: 1
    val limit = body.long("limit")?.toInt() ?: 20
    if (page < 1 || limit !in 1..100) return Raw(obj("result" to obj("code" to 0, "message" to "Invalid paging.")))
    val query = body.str("query")?.trim().orEmpty()
    val found = st.items.filter { item -> listOf("title", "subtitle").any { item.str(it).orEmpty().contains(query, ignoreCase = true) } }
    return Raw(obj("result" to obj("code" to 1, "data" to found.drop((page - 1) * limit).take(limit), "message" to "OK")))
}

/** POST api/notifications/devices: one registration per account, installation and application. */
internal fun Request.registerDevice(): Any {
    val installationId = text("installationId")
    val application = body.str("application") ?: "Supervisor"
    val device = PushDevice(
        id = st.pushDevices.find { it.userAccountId == me.user.id && it.installationId == installationId && it.application == application }?.id ?: newId(),
        userAccountId = me.user.id, tenantId = me.tenantId, installationId = installationId,
        registrationToken = text("registrationToken"), platform = text("platform"),
        application = application, isActive = true, lastSeenAtUtc = now.toString(),
    )
    st.pushDevices.removeAll { it.id == device.id }
    st.pushDevices += device
    return obj("id" to device.id, "installationId" to installationId, "platform" to device.platform,
        "application" to device.application, "isActive" to true, "lastSeenAtUtc" to device.lastSeenAtUtc)
}

/** DELETE api/notifications/devices/{id}: only the owner's own registration. */
internal fun Request.deactivateDevice(): Any? {
    val index = st.pushDevices.indexOfFirst { it.id == path("id") && it.userAccountId == me.user.id }
    if (index < 0) fail(404, "PushDevice.NotFound", "No such device registration.")
    st.pushDevices[index] = st.pushDevices[index].copy(isActive = false, lastSeenAtUtc = now.toString())
    return null
}
