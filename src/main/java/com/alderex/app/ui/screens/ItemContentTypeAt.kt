/*
 * Turns a per-item content-type function into an index lookup over the given list.
 */
package com.alderex.app.ui.screens

class ItemContentTypeAt<T>(val contentType: (T) -> Any?, val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
