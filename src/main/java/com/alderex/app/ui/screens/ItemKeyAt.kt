/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.alderex.app.ui.screens

class ItemKeyAt<T>(val key: (T) -> Any, val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
