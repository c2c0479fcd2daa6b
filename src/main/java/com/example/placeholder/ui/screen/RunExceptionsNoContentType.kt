package com.example.placeholder.ui.screen

internal object RunExceptionsNoContentType : (Any?) -> Nothing? {
    /**
     * Always null, so every item shares one content type.
     */
    override fun invoke(item: Any?) = null
}
