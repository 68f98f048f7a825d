/*
 * Renders one lazy-list row: takes the record at the given index, looks up its metrics by id, then
 * shows a record card whose callbacks are bound to that id, followed by a 10dp gap.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alderex.app.data.HealthRecord
import com.alderex.app.data.MetricItem

// 列表中的一条记录:记录卡片,其后留 10dp 间距。
@Composable
internal fun LazyItemScope.HomeRecordItem(
    index: Int,
    items: List<HealthRecord>,
    metricsByRecord: Map<Long, List<MetricItem>>,
    onOpenRecord: (Long) -> Unit,
    onEditRecord: (Long) -> Unit,
    onDeleteRecord: (Long) -> Unit,
    onOpenAttachment: (String) -> Unit,
) {
    // The index must be within items, or this throws.
    val record = items[index]
    // A record with no entry in the map gets an empty metric list.
    val metrics = metricsByRecord[record.id] ?: emptyList()
    // Each id-bound lambda is remembered against its callback and record, so it is rebuilt only
    // when either changes.
    RecordCard(
        record,
        metrics,
        remember(onOpenRecord, record) { { onOpenRecord(record.id) } },
        remember(onEditRecord, record) { { onEditRecord(record.id) } },
        remember(onDeleteRecord, record) { { onDeleteRecord(record.id) } },
        onOpenAttachment,
    )
    Spacer(Modifier.height(10.dp))
}
