/*
 * Lists three planned-route mutation kinds; no behaviour is attached here.
 */
package com.example.placeholder.viewmodel

enum class PlannedRouteMutation {
    Prepare,
    MoveStop,
    Approve
}
