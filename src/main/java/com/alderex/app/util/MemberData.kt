package com.alderex.app.util

import com.alderex.app.data.AllergyItem
import com.alderex.app.data.DiseaseEpisode
import com.alderex.app.data.HealthRecord
import com.alderex.app.data.Medication
import com.alderex.app.data.Member
import com.alderex.app.data.MetricItem
import com.alderex.app.data.SurgeryItem

/** 备份中的一名成员及其全部健康数据。 */
data class MemberData(
    val member: Member,
    val records: List<HealthRecord>,
    val metrics: List<MetricItem>,
    val diseases: List<DiseaseEpisode>,
    val medications: List<Medication>,
    val allergies: List<AllergyItem>,
    val surgeries: List<SurgeryItem>
)
