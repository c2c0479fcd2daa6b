package com.example.placeholder.utils

import java.util.Locale

/** Reads the device's primary language as a BCP-47 tag (e.g. `"en-US"`, `"ar-SA"`). */
fun systemLanguageTag(): String = Locale.getDefault().toLanguageTag()
