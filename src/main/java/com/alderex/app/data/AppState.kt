/*
 * Bundles one member together with all of that member's health lists into a single immutable
 * snapshot.
 */
package com.alderex.app.data

/**
 * Every list defaults to empty, so AppState() with a default Member is a valid starting state.
 */
data class AppState(
    val member: Member = Member(),
    val records: List<HealthRecord> = emptyList(),
    val metrics: List<MetricItem> = emptyList(),
    val diseases: List<DiseaseEpisode> = emptyList(),
    val medications: List<Medication> = emptyList(),
    val allergies: List<AllergyItem> = emptyList(),
    val surgeries: List<SurgeryItem> = emptyList(),
)
