/*
 * Formats the current time as a minute-precision stamp or as a plain date, using a separate
 * China-locale formatter per thread; sortKey tries the stamp pattern first and then the date
 * pattern, so both stored forms compare on one timeline.
 */
package com.alderex.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Clock {
    // ThreadLocal：SimpleDateFormat 非线程安全，每线程一份
    private val stamp = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA) }
    private val day = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA) }

    fun nowStamp(): String = stamp.get()!!.format(Date())

    fun today(): String = day.get()!!.format(Date())

    /** 按时间戳或日期解析为可比较的时间值（越大越新）；解析失败返回 0。 */
    fun sortKey(s: String): Long =
        runCatching { stamp.get()!!.parse(s)?.time }.getOrNull()
            ?: runCatching { day.get()!!.parse(s)?.time }.getOrNull()
            ?: 0L
}
