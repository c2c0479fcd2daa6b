package com.example.placeholder.ui.screen

// Default per-item content type: every item maps to null.
private object NullItemContentType : (Any?) -> Any? {
    /**
     * Because every item shares the same null type, the lazy list may reuse any item's slot for
     * any other item.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
