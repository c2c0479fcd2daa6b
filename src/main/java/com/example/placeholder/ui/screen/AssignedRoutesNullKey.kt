package com.example.placeholder.ui.screen

// Default content type for list items: always null
internal val AssignedRoutesNullKey = { _: Any? -> null }
