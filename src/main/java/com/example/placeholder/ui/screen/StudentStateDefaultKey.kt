package com.example.placeholder.ui.screen

internal object StudentStateDefaultKey : (Any?) -> Nothing? {
    /**
     * Always null, so the lazy list keys every item by position.
     */
    override fun invoke(item: Any?) = null
}
