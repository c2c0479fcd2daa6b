/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.placeholder.ui.screen

object ManualStudentNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
