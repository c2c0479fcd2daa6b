/*
 * Content-type function that ignores its argument and returns null for every item.
 */
package com.example.placeholder.ui.screen

internal val AssignedRoutesNullContentType = { _: Any? -> null }
