/*
 * Orders health records newest first by their recorded time.
 */
package com.alderex.app.data

/**
 * 按记录时间从新到旧排序。
 */
class RecordedAtDescComparator : Comparator<HealthRecord> {
    override fun compare(o1: HealthRecord, o2: HealthRecord): Int {
        // Passing o2 before o1 reverses the ascending order.
        return compareValues(Clock.sortKey(o2.recordedAt), Clock.sortKey(o1.recordedAt))
    }
}
