package com.example.placeholder.ui.screen

// Default content type for list items: always null
internal val ApprovedRoutesNullContentType = { _: Any? -> null }
