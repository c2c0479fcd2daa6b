package com.example.placeholder.data.repository

import com.example.placeholder.data.api.ExampleApi
import com.example.placeholder.data.models.ApiResult
import com.example.placeholder.data.models.Item
import com.example.placeholder.data.models.ItemsRequest
import java.util.concurrent.CancellationException

/**
 * Example repository showing:
 * - Error handling with Result type
 * - Handling the API's response wrapper format (result with code and data)
 * - Proper exception handling
 * - Safe data access with fallbacks
 */
class ExampleRepository(
    private val api: ExampleApi
) {
    private companion object {
        // Success code from the API (code: 1 means success)
        const val SUCCESS_CODE = 1
    }

    /**
     * Fetches a list of items from the API.
     * 
     * @param request Request parameters for pagination and search
     * @return Result containing list of items or error
     */
    suspend fun getItems(request: ItemsRequest): Result<List<Item>> {
        return try {
            val response: ApiResult<List<Item>> = api.getItems(request)
            // A code other than 1 or null data both give "load_failed"; code 1 with an empty list
            // succeeds with an empty list.
            val data = response.result?.data
            
            // Check if response is successful (code: 1 means success)
            if (response.result?.code == SUCCESS_CODE && data != null) {
                // Drop items without an id and duplicate ids
                val items = data
                    .filter { item -> item.id?.isNotBlank() == true }
                    .distinctBy { item -> item.id }
                
                // Items with a null or blank id are dropped; for a repeated id, the first item is
                // kept.
                Result.success(items)
            } else {
                // Handle API error response
                Result.failure(Exception("load_failed"))
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a failure result.
            throw e
        } catch (e: Exception) {
            // Handle network errors or exceptions
            Result.failure(e)
        }
    }
}
