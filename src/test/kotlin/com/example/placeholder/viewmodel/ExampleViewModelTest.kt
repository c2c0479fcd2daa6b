/*
 * Loads the example view model's items from the stub, narrows them with a search, then saves an id
 * set in the Android local store and reads it back. The model is disposed in finally, so a
 * timed-out wait still stops it.
 */
package com.example.placeholder.viewmodel

import androidx.test.core.app.ApplicationProvider
import com.example.placeholder.TestBackend
import com.example.placeholder.data.local.AndroidExampleLocalStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The template's items against the stub's v1/example/items, and its saved ids. */
@RunWith(RobolectricTestRunner::class)
class ExampleViewModelTest {
    @Test
    fun loadsSearchesAndSavesItems() {
        TestBackend.reset()
        val model = ExampleViewModel()
        try {
            model.load()
            await(what = "items", read = { model.items.value }) { it.size == 5 }
            model.search("nfc")
            // The stub matches the query case-insensitively against title and subtitle, so "nfc"
            // leaves one of the five items.
            val found = await(what = "search", read = { model.items.value }) { it.size == 1 }
            assertEquals("NFC card guide", found.single().title)
        } finally {
            model.dispose()
        }
        val store = AndroidExampleLocalStore(ApplicationProvider.getApplicationContext())
        runBlocking {
            store.save(setOf("2"))
            assertEquals(setOf("2"), store.savedIds.first())
        }
    }
}
