package com.alderex.app.data

/**
 * Equality compares every property, including the fields list, not only id.
 */
data class TemplateSpec(
    val id: String,
    val icon: String,
    val name: String,
    val category: String,
    val subCategory: String = "",
    val desc: String,
    val fields: List<TemplateField>,
    val noteHint: String = ""
)
