/*
 * Holds a member's profile and derives age and BMI from its fields.
 */
package com.alderex.app.data

data class Member(
    val id: Long = 1,
    val name: String = "我",
    val gender: String = "男",
    val birthYear: Int = 1990,
    val heightCm: Int = 170,
    val weightKg: Double = 65.0,
    val bloodType: String = "",
    val rhFactor: String = ""
) {
    /**
     * A birth year after 2026 gives 0, not a negative age.
     */
    val age: Int get() = (2026 - birthYear).coerceAtLeast(0)
    /**
     * 170 cm and 65 kg give 65 / 2.89 ≈ 22.5, category 正常; a height of 0 or below yields 0.0.
     */
    val bmi: Double get() = if (heightCm <= 0) 0.0 else weightKg / ((heightCm / 100.0) * (heightCm / 100.0))
    val bmiText: String get() = String.format("%.1f", bmi)
    val bmiCategory: String get() = when {
        bmi < 18.5 -> "偏瘦"
        bmi < 24.0 -> "正常"
        bmi < 28.0 -> "超重"
        else -> "肥胖"
    }
}
