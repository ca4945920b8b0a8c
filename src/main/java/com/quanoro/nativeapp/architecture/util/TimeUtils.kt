/*
 * Formats epoch-millisecond timestamps as short labels in the device's default time zone, measured
 * against the current calendar day.
 */
package com.quanoro.nativeapp.architecture.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object TimeUtils {
    private val clock = DateTimeFormatter.ofPattern("HH:mm")
    private val shortDate = DateTimeFormatter.ofPattern("d MMM")

    fun chatTime(timestampMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val zone = ZoneId.systemDefault()
        val value = Instant.ofEpochMilli(timestampMs).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val date = value.toLocalDate()
        // This compares calendar days, not elapsed time. A timestamp at 23:50 yesterday, checked
        // at 00:10, gives "Yesterday" although only 20 minutes apart. Future days fall through to
        // the short date.
        return when (date) {
            today -> value.format(clock)
            today.minusDays(1) -> "Yesterday"
            else -> value.format(shortDate)
        }
    }

    fun separator(timestampMs: Long): Pair<String, String> {
        val date = Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault()).toLocalDate()
        // LocalDate.now reads the system clock, so unlike chatTime this cannot be given a fixed
        // current time.
        val today = LocalDate.now()
        val label = when (date) { today -> "Today"; today.minusDays(1) -> "Yesterday"; else -> date.format(DateTimeFormatter.ofPattern("d MMMM yyyy")) }
        // The first value is the ISO date, such as 2000-01-31, which works as a per-day key.
        return date.toString() to label
    }
}
