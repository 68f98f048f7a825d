/*
 * Function object that returns a null key for any item, ignoring its input.
 */
package com.alderex.app.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
