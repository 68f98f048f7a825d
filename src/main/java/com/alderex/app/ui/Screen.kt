/*
 * Lists every navigation destination as a sealed set, so a `when` over Screen can be checked for
 * completeness; objects stand for screens without arguments, and data classes carry one value
 * each, compared by value.
 */
package com.alderex.app.ui

sealed interface Screen {
    data object Home : Screen
    data class CategoryDetail(val category: String) : Screen
    /**
     * Template ids are strings, while records, diseases and medications use Long ids.
     */
    data class TemplateForm(val id: String) : Screen
    data class RecordDetail(val id: Long) : Screen
    data class RecordEdit(val id: Long) : Screen
    data object Disease : Screen
    data class DiseaseEdit(val id: Long) : Screen
    data object Medication : Screen
    data class MedicationEdit(val id: Long) : Screen
    data object Doctor : Screen
    data object Search : Screen
    data class Trend(val metricName: String) : Screen
    data object Data : Screen
    data object About : Screen
    data class PinSetup(val requireOld: Boolean) : Screen
    data class Import(val source: String) : Screen
    data object Text : Screen
    data object Voice : Screen
    data class Attachment(val path: String) : Screen
    data object Templates : Screen  // 自定义模板管理列表
    data class MetricHub(val key: String) : Screen  // 跨记录时序聚合页
}
