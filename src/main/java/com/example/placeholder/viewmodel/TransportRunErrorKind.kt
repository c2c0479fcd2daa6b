/*
 * Lists the categories of failure that a TransportRunError can carry.
 */
package com.example.placeholder.viewmodel

enum class TransportRunErrorKind {
    Offline,
    Conflict,
    BadRequest,
    Forbidden,
    NotFound,
    Network,
    Server,
    SessionExpired,
    Sync,
    Unknown
}
