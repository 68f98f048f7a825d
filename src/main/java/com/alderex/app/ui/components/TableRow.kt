/*
 * Holds one table row's cells plus a highlighted flag.
 */
package com.alderex.app.ui.components

data class TableRow(val cells: List<TableCell>, val highlighted: Boolean = false)
