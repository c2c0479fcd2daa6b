@file:JvmName("AndroidExampleLocalStoreKt")

package com.example.placeholder.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level so the process holds one DataStore for this file name.
 */
internal val Context.exampleDataStore by preferencesDataStore(name = "example_local")
