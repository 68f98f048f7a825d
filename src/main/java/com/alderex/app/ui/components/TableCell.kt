/*
 * Holds one table cell's text plus a flag marking it bad.
 */
package com.alderex.app.ui.components

data class TableCell(val text: String, val bad: Boolean = false)
