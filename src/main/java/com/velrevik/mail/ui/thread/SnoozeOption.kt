/*
 * Maps each snooze choice to a label string resource and computes its wake-up time from the
 * current clock in the system zone.
 */
package com.velrevik.mail.ui.thread

import com.velrevik.mail.R
import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

enum class SnoozeOption(val labelRes: Int) {
    LaterToday(R.string.snooze_later_today),
    Tomorrow(R.string.snooze_tomorrow),
    NextWeek(R.string.snooze_next_week);

    fun until(): ZonedDateTime {
        val now = ZonedDateTime.now()
        return when (this) {
            LaterToday -> now.plusHours(4)
            // Seconds and nanoseconds are kept, so snoozing at 14:37:22 wakes at 08:00:22 the next
            // day.
            Tomorrow -> now.plusDays(1).withHour(8).withMinute(0)
            // next() always moves forward, so on a Monday this lands on the following Monday,
            // seven days later.
            NextWeek -> now.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
                .withHour(8).withMinute(0)
        }
    }
}
