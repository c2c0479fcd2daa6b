/*
 * Sends an item query as one JSON POST and returns the decoded reply as an ApiResult of items.
 */
package com.example.placeholder.data.api

import com.example.placeholder.data.models.ApiResult
import com.example.placeholder.data.models.Item
import com.example.placeholder.data.models.ItemsRequest
import com.example.placeholder.data.network.Endpoints
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ExampleApi(private val client: HttpClient) {

    suspend fun getItems(request: ItemsRequest): ApiResult<List<Item>> =
        client.post(Endpoints.GET_ITEMS) {
            // Declaring JSON lets the client's content negotiation pick the serializer for the
            // object set as body.
            contentType(ContentType.Application.Json)
            setBody(request)
        }.body()
}
