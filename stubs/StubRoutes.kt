// Stand-in for the app's backend, written from the app's own callers: data/api/PlannedRoutesApi.kt,
// StudentServicePointsApi.kt, their repositories and the view models that read their answers.
// Planned routes (list, details, prepare, move a stop, approve) and students' service points.
package stubs

import java.util.Locale
import kotlinx.serialization.json.JsonObject

private const val PREPARE = "transport.routes.prepare"
private const val MANAGE_POINTS = "student-points.manage"

private fun Request.ownRoute(id: String?, permission: String? = null): PlannedRoute {
    val route = st.routes[id]?.takeIf { st.tenantOf(it) == me.tenantId && it.supervisorId == me.user.id }
        ?: fail(404, "PlannedRoute.NotFound", "No such planned route.")
    permission?.let { me.require(it, "PlannedRoute.AccessDenied") }
    return route
}

private fun Request.summaryJson(route: PlannedRoute): JsonObject {
    val plan = st.plans.getValue(route.planId)
    return obj(
        "plannedRouteId" to route.id, "transportationPlanId" to plan.id, "transportationPlanName" to plan.name,
        "transportationPlanStatus" to plan.status, "effectiveFrom" to plan.effectiveFrom, "effectiveTo" to plan.effectiveTo,
        "routeName" to route.name, "direction" to route.direction, "status" to route.status, "vehicleId" to route.vehicleId,
        "vehicleDisplayName" to st.vehicles[route.vehicleId]?.displayName, "scheduleCount" to route.schedules.size,
        "stopCount" to route.stops.size, "hasStopsNeedingOrdering" to route.stops.any { it.needsOrdering },
        "stopsAreStale" to route.stopsAreStale, "stopsStaleReason" to if (route.stopsAreStale) "StudentServicePointChanged" else null,
    )
}

private fun Request.unplaced(route: PlannedRoute) = route.students.filter { id -> route.stops.none { id in it.students } }.map {
    obj("code" to "StudentServicePointMissing", "message" to "The student has no confirmed service point for this route.",
        "studentId" to it, "studentDisplayName" to st.students[it]?.displayName)
}

/** GET api/planned-routes/my-assigned: status, direction, Search, SortBy, SortDirection and paging. */
internal fun Request.assignedRoutes(): Any {
    var routes = st.routes.values.filter { st.tenantOf(it) == me.tenantId && it.supervisorId == me.user.id }
    query("status")?.let { s -> if (s !in setOf("Draft", "Approved")) invalid("status", "Unknown status."); routes = routes.filter { it.status == s } }
    query("direction")?.let { d -> if (d !in setOf("Outbound", "Return")) invalid("direction", "Unknown direction."); routes = routes.filter { it.direction == d } }
    query("Search")?.trim()?.takeIf(String::isNotEmpty)?.let { q ->
        routes = routes.filter { r -> listOfNotNull(r.name, st.plans[r.planId]?.name, st.vehicles[r.vehicleId]?.displayName).any { it.contains(q, ignoreCase = true) } }
    }
    val key: (PlannedRoute) -> String = when (query("SortBy")?.lowercase()) {
        null, "routename", "name" -> { r -> r.name }
        "status" -> { r -> r.status }
        "direction" -> { r -> r.direction }
        "effectivefrom" -> { r -> st.plans.getValue(r.planId).effectiveFrom }
        else -> invalid("SortBy", "SortBy is routeName, status, direction or effectiveFrom.")
    }
    routes = routes.sortedBy(key).let { if (query("SortDirection") == "Desc") it.reversed() else it }
    return paged(routes, page()) { summaryJson(it) }
}

/** GET api/planned-routes/my-assigned/{id} */
internal fun Request.assignedRoute(): Any {
    val route = ownRoute(path("id"))
    val absenceScope = if (route.direction == "Outbound") "ToSchool" else "FromSchool"
    fun resource(id: String?, name: String?) = id?.let { obj("id" to it, "displayName" to name) }
    return summaryJson(route).with(
        "vehicle" to resource(route.vehicleId, st.vehicles[route.vehicleId]?.displayName),
        "driver" to resource(route.driverId, st.drivers[route.driverId]?.displayName),
        "supervisor" to resource(route.supervisorId, st.accounts.find { it.id == route.supervisorId }?.displayName),
        "approvedAtUtc" to route.approvedAtUtc, "approvedBySupervisorId" to route.approvedBySupervisorId, "schedules" to route.schedules,
        "stops" to route.stops.mapIndexed { i, stop ->
            obj("plannedStopId" to stop.id, "kind" to stop.kind, "sequence" to i + 1, "latitude" to stop.latitude,
                "longitude" to stop.longitude, "label" to stop.label, "needsOrdering" to stop.needsOrdering,
                "students" to stop.students.map { obj("studentId" to it, "displayName" to st.students[it]?.displayName,
                    "transportAbsence" to st.absence(it, st.today, absenceScope)?.json()) })
        },
        "studentWarnings" to unplaced(route), "roadGeometry" to roadGeometry(route.stops, route.stopRevision, st.now),
    )
}

private fun place(latitude: Double, longitude: Double) = "%.6f,%.6f".format(Locale.ROOT, latitude, longitude)
private fun Stop.place() = place(latitude, longitude)

/** Reopens an approved route after a change to it. */
private fun PlannedRoute.reopen() {
    stopRevision++
    if (status == "Approved") { status = "Draft"; approvedAtUtc = null; approvedBySupervisorId = null }
}

/**
 * POST api/planned-routes/{id}/prepare: rebuilds the stops from the students' current service
 * points. Known places keep their stop and order; a new place becomes a stop that needs ordering.
 */
internal fun Request.prepareRoute(): Any {
    val route = ownRoute(path("id"), PREPARE)
    val usage = if (route.direction == "Outbound") "Pickup" else "DropOff"
    val old = route.stops.filter { it.kind != "School" }
    val places = LinkedHashMap<String, Pair<Point, MutableList<String>>>()
    route.students.forEach { id ->
        val point = st.students[id]?.points?.find { it.status == "Confirmed" && (it.usage == usage || it.usage == "Both") } ?: return@forEach
        places.getOrPut(place(point.latitude, point.longitude)) { point to mutableListOf() }.second += id
    }
    val stops = places.map { (place, entry) ->
        val (point, ids) = entry
        val known = old.find { it.place() == place }
        Stop(known?.id ?: newId(), if (point.type == "SharedStop") "SharedStop" else "StudentServicePoint", point.latitude, point.longitude,
            known?.label ?: point.description, ids, known?.needsOrdering ?: true)
    }.sortedBy { s -> old.indexOfFirst { it.id == s.id }.let { if (it < 0) Int.MAX_VALUE else it } }
    val school = route.stops.filter { it.kind == "School" }
    route.stops = (if (route.direction == "Outbound") stops + school else school + stops).toMutableList()
    route.stopsAreStale = false
    route.reopen()
    return obj("plannedRouteId" to route.id, "stopCount" to route.stops.size,
        "studentCount" to stops.sumOf { it.students.size }, "warnings" to unplaced(route))
}

/** PATCH api/planned-routes/{id}/stops/{stopId}/position: the school stop stays at its end. */
internal fun Request.moveStop(): Any {
    val route = ownRoute(path("id"), PREPARE)
    if (route.stopsAreStale) fail(409, "PlannedRoute.StopsStale", "A student's service point changed; prepare the route first.")
    val stop = route.stops.find { it.id == path("stopId") } ?: fail(404, "PlannedStop.NotFound", "No such stop on this route.")
    if (stop.kind == "School") fail(400, "PlannedRoute.SchoolStopFixed", "The school stop keeps its place.")
    val school = route.stops.filter { it.kind == "School" }
    val movable = route.stops.filter { it.kind != "School" }.toMutableList()
    // newPosition is 1-based among the non-school stops, whichever end the school is at.
    val index = (body.long("newPosition")?.toInt() ?: invalid("newPosition", "newPosition is required.")) - 1
    if (index !in movable.indices) invalid("newPosition", "newPosition is outside the route's movable stops.")
    movable.remove(stop); movable.add(index, stop)
    stop.needsOrdering = false
    route.stops = (if (route.direction == "Return") school + movable else movable + school).toMutableList()
    route.reopen()
    return obj("plannedRouteId" to route.id, "stopRevision" to route.stopRevision, "stops" to route.stops.mapIndexed { i, s ->
        obj("plannedStopId" to s.id, "sequence" to i + 1, "kind" to s.kind, "needsOrdering" to s.needsOrdering)
    })
}

/** POST api/planned-routes/{id}/approve: the plan is published once all its routes are approved. */
internal fun Request.approveRoute(): Any {
    val route = ownRoute(path("id"), PREPARE)
    if (route.status == "Approved") fail(409, "PlannedRoute.AlreadyApproved", "The route is already approved.")
    if (route.stopsAreStale) fail(409, "PlannedRoute.StopsStale", "A student's service point changed; prepare the route first.")
    // Approving while stops still need ordering accepts their current order (the app offers that).
    route.stops.forEach { it.needsOrdering = false }
    route.status = "Approved"; route.approvedAtUtc = now.toString(); route.approvedBySupervisorId = me.user.id
    val plan = st.plans.getValue(route.planId)
    val planRoutes = st.routes.values.filter { it.planId == plan.id }
    val approved = planRoutes.count { it.status == "Approved" }
    val publish = plan.status == "Draft" && approved == planRoutes.size
    if (publish) { plan.status = "Published"; plan.publishedAtUtc = now.toString() }
    return obj(
        "plannedRouteId" to route.id, "status" to route.status, "approvedAtUtc" to route.approvedAtUtc,
        "approvedBySupervisorId" to me.user.id, "warnings" to unplaced(route),
        "planPublication" to obj(
            "transportationPlanId" to plan.id, "status" to plan.status, "autoPublished" to publish, "totalRouteCount" to planRoutes.size,
            "approvedRouteCount" to approved, "remainingUnapprovedRouteCount" to planRoutes.size - approved,
            "publishedAtUtc" to plan.publishedAtUtc, "generatedRunCount" to 0, // the stub makes no runs from a plan
            "blockingCode" to if (plan.status == "Draft") "TransportationPlan.UnapprovedRoutesRemain" else null,
        ),
    )
}

// ---- student service points ---------------------------------------------------------------------

private fun Request.ownStudent(permission: String? = null): Student {
    val student = st.students[path("id")]?.takeIf { it.tenantId == me.tenantId } ?: fail(404, "StudentServicePoint.StudentNotFound", "No such student in this school.")
    permission?.let { me.require(it, "StudentServicePoint.AccessDenied") }
    return student
}

private fun Point.json() = obj(
    "servicePointId" to servicePointId, "type" to type, "usage" to usage, "source" to source, "status" to status,
    "latitude" to latitude, "longitude" to longitude, "description" to description, "locationGroupId" to locationGroupId,
    "createdAtUtc" to createdAtUtc, "isCurrent" to (status == "Confirmed"),
)

private fun overlaps(a: String, b: String) = a == b || a == "Both" || b == "Both"

private fun Request.newPoint(): Point {
    val type = text("type"); val usage = text("usage")
    if (type !in setOf("Home", "SharedStop")) invalid("type", "type is Home or SharedStop.")
    if (usage !in setOf("Pickup", "DropOff", "Both")) invalid("usage", "usage is Pickup, DropOff or Both.")
    val lat = body.num("latitude"); val lon = body.num("longitude")
    if (lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0) invalid("latitude", "latitude and longitude must be valid coordinates.")
    val description = body.str("description")?.trim()?.takeIf(String::isNotEmpty)
    if ((description?.length ?: 0) > 200) invalid("description", "The description is at most 200 characters.")
    return Point(newId(), type, usage, "Supervisor", "Confirmed", lat, lon, description, createdAtUtc = now.toString())
}

/** A point change makes every route of the student stale; approved ones reopen. Returns (affected, reopened). */
private fun Request.pointChanged(student: Student): Pair<Int, Int> {
    student.pointRevision++
    val routes = st.routes.values.filter { student.id in it.students }
    val reopened = routes.count { it.status == "Approved" }
    routes.forEach { it.stopsAreStale = true; it.reopen() }
    return routes.size to reopened
}

/** GET api/students/{id}/transport/service-points?includeHistory */
internal fun Request.servicePoints(): Any {
    val student = ownStudent()
    return obj(
        "studentId" to student.id, "profileId" to "profile-${student.id}", "pointRevision" to student.pointRevision,
        "currentPoints" to student.points.filter { it.status == "Confirmed" }.map { it.json() },
        "history" to if (query("includeHistory") == "true") student.points.filter { it.status != "Confirmed" }.map { it.json() } else null,
    )
}

/** POST api/students/{id}/transport/service-points: a new confirmed point for a use not yet covered. */
internal fun Request.registerPoint(): Any {
    val student = ownStudent(MANAGE_POINTS)
    val point = newPoint()
    if (student.points.any { it.status == "Confirmed" && overlaps(it.usage, point.usage) }) {
        fail(409, "StudentServicePoint.AlreadyRegistered", "A current point already covers this use; replace it instead.")
    }
    student.points += point
    pointChanged(student)
    return obj("studentTransportProfileId" to "profile-${student.id}", "servicePointId" to point.servicePointId, "type" to point.type,
        "usage" to point.usage, "status" to point.status, "latitude" to point.latitude, "longitude" to point.longitude, "createdAtUtc" to point.createdAtUtc)
}

/** PUT api/students/{id}/transport/service-points/{pointId}: supersedes the point at expectedRevision. */
internal fun Request.replacePoint(): Any {
    val student = ownStudent(MANAGE_POINTS)
    val old = student.points.find { it.servicePointId == path("pointId") && it.status == "Confirmed" }
        ?: fail(404, "StudentServicePoint.NotFound", "No such current service point.")
    val expected = body.long("expectedRevision") ?: invalid("expectedRevision", "expectedRevision is required.")
    if (expected != student.pointRevision) fail(409, "StudentServicePoint.RevisionConflict", "The points changed meanwhile; reload them.")
    val point = newPoint()
    if (student.points.any { it !== old && it.status == "Confirmed" && overlaps(it.usage, point.usage) }) {
        fail(409, "StudentServicePoint.AlreadyRegistered", "Another current point already covers this use.")
    }
    old.status = "Superseded"
    student.points += point
    val (affected, reopened) = pointChanged(student)
    return obj("studentId" to student.id, "pointRevision" to student.pointRevision, "supersededServicePointIds" to listOf(old.servicePointId),
        "servicePoint" to point.json(), "affectedRouteCount" to affected, "reopenedApprovedRouteCount" to reopened)
}
