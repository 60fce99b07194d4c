/*
 * Turns Unix timestamps given in seconds into display text and day comparisons, using the device's
 * default time zone and locale. Each helper multiplies the seconds by 1000 before setting a
 * Calendar, which works in milliseconds. The relative-time formatter picks one unit bucket and
 * fills a plural string resource from the given Context; the other two helpers need no Context.
 */
package ch.penta.securebox.util

import android.content.Context

import ch.penta.securebox.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class TimeFormatter {

    companion object Helper {

        /**
         * Gives weekday, month name and two-digit day with no year, so dates a year apart read the
         * same.
         */
        fun formatDayDate(timeInSeconds: Long): String {
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            calendar.timeInMillis = timeInSeconds * 1000
            val format = SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault())
            return format.format(calendar.time)
        }

        /**
         * Picks the first unit whose limit the elapsed time is under, with truncating division;
         * e.g. a difference of 7200 s is not under 86400, so the hours branch gives 2. A future
         * timestamp gives a negative difference and falls into the "now" branch.
         */
        @JvmStatic
        fun formatRelativeTime(context: Context, timeInSeconds: Long): String {
            val calendar = Calendar.getInstance(TimeZone.getDefault())
            val timeInSecondsNow: Long = calendar.timeInMillis / 1000
            val timeInSecondsDiff = timeInSecondsNow - timeInSeconds
            val minutes = 60L
            val hours = minutes * 60
            val days = hours * 24
            // Average month length: 365.25 days / 12
            val months = 2629800L
            // 12 average months is 31,557,600 s, which is 365.25 days.
            val years = months * 12

            return when {
                timeInSecondsDiff < minutes -> context.getString(R.string.last_updated_now)

                // The count goes in twice: once to choose the plural form and once as the format
                // argument.
                timeInSecondsDiff < hours -> context.resources.getQuantityString(
                    R.plurals.last_updated_minute,
                    (timeInSecondsDiff / minutes).toInt(),
                    timeInSecondsDiff / minutes
                )

                timeInSecondsDiff < days -> context.resources.getQuantityString(
                    R.plurals.last_updated_hour,
                    (timeInSecondsDiff / hours).toInt(),
                    timeInSecondsDiff / hours
                )

                timeInSecondsDiff < months -> context.resources.getQuantityString(
                    R.plurals.last_updated_day,
                    (timeInSecondsDiff / days).toInt(),
                    timeInSecondsDiff / days
                )

                timeInSecondsDiff < years -> context.resources.getQuantityString(
                    R.plurals.last_updated_month,
                    (timeInSecondsDiff / months).toInt(),
                    timeInSecondsDiff / months
                )

                else -> context.resources.getQuantityString(
                    R.plurals.last_updated_year,
                    (timeInSecondsDiff / years).toInt(),
                    timeInSecondsDiff / years
                )
            }
        }

        /**
         * Compares local calendar days, not instants, so two times on the same day give false in
         * either order.
         */
        fun isBeforeDay(time1InSeconds: Long, time2InSeconds: Long): Boolean {
            val cal1: Calendar = Calendar.getInstance(TimeZone.getDefault()).also {
                it.timeInMillis = time1InSeconds * 1000
            }
            val year1 = cal1.get(Calendar.YEAR)
            val dayOfYear1 = cal1.get(Calendar.DAY_OF_YEAR)

            val cal2: Calendar = Calendar.getInstance(TimeZone.getDefault()).also {
                it.timeInMillis = time2InSeconds * 1000
            }
            val year2 = cal2.get(Calendar.YEAR)
            val dayOfYear2 = cal2.get(Calendar.DAY_OF_YEAR)

            // The year is checked first because DAY_OF_YEAR restarts at 1 each January.
            return (year1 < year2) || (year1 == year2 && dayOfYear1 < dayOfYear2)
        }

    }
}
