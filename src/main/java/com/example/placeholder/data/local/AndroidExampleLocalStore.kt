/*
 * Stores a set of saved item IDs in a Preferences DataStore and exposes it as a Flow. Calling save
 * replaces the whole stored set, and collectors of savedIds then receive the new value.
 */
package com.example.placeholder.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AndroidExampleLocalStore(private val context: Context) {
    private val idsKey = stringSetPreferencesKey("saved_item_ids")

    /**
     * Emits an empty set until an ID set has been saved.
     */
    val savedIds: Flow<Set<String>> = context.exampleDataStore.data.map { preferences ->
        preferences[idsKey].orEmpty()
    }

    suspend fun save(ids: Set<String>) {
        context.exampleDataStore.edit { preferences ->
            preferences[idsKey] = ids
        }
    }
}

/**
 * Keep this at top level so each process has only one DataStore instance for this file name.
 */
internal val Context.exampleDataStore by preferencesDataStore(name = "example_local")
