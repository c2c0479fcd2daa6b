/*
 * Display states of a route map point; RouteMapPoint defaults to Ready.
 */
package com.example.placeholder.ui.components.map

enum class RouteMapPointState {
    Ready,
    Warning,
    Upcoming,
    Arrived,
    Completed,
    Exception
}
