/*
 * Converts a Gregorian date to its lunar month and day name by counting days since the lunar new
 * year of 1900, then walking whole lunar years and months out of that count. Year, month and leap
 * lengths all come from the bits of LUNAR_INFO, read by the small helpers; epochDay supplies the
 * day numbers. The inputs are decimal strings, and a non-number makes toInt throw.
 */
package com.zentador.puliapp.utils

import java.util.Calendar
import java.util.TimeZone

/**
 * Gregorian to Chinese lunar dates, for the years 1900 to 2100.
 */
object LunarCalendarUtil {

    /**
     * One entry per lunar year from 1900: bits 0-3 hold the leap month (0 for none), bits 15 down
     * to 4 mark months 1 to 12 that have 30 days (else 29), and bit 16 a leap month of 30 days.
     */
    private val LUNAR_INFO = intArrayOf(
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,  // 1900-1909
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977,  // 1910-1919
        0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,  // 1920-1929
        0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,  // 1930-1939
        0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,  // 1940-1949
        0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,  // 1950-1959
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,  // 1960-1969
        0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,  // 1970-1979
        0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570,  // 1980-1989
        0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0,  // 1990-1999
        0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,  // 2000-2009
        0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930,  // 2010-2019
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520,  // 2020-2029
        0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,  // 2030-2039
        0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,  // 2040-2049
        0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,  // 2050-2059
        0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,  // 2060-2069
        0x092d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,  // 2070-2079
        0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,  // 2080-2089
        0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,  // 2090-2099
        0x0d520   // 2100
    )

    private val MONTH_NAMES = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")

    private val DAY_TENS = arrayOf("初", "十", "廿", "三")

    private val DAY_UNITS = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    /** Lunar new year of 1900 (1900-01-31), as days since the epoch. */
    private val BASE_DAY = epochDay(1900, 1, 31)

    /**
     * The lunar month and day of a Gregorian date, in Chinese: 2026-02-17 gives 正月初一, a leap
     * month reads like 闰六月初一.
     */
    fun getLunarMonthDay(year: String, month: String, day: String): String {
        // Zero-based day counted from the lunar new year of 1900: 1900-02-01 gives 1.
        var offset = (epochDay(year.toInt(), month.toInt(), day.toInt()) - BASE_DAY).toInt()
        var lunarYear = 1900
        // Subtracts whole lunar years until the rest fits inside one; for 1900-02-01 the first
        // year already holds it, so lunarYear stays 1900.
        while (offset >= yearDays(lunarYear)) {
            offset -= yearDays(lunarYear)
            lunarYear++
        }
        val leap = leapMonth(lunarYear)
        var lunarMonth = 1
        var isLeap = false
        while (true) {
            val days = if (isLeap) leapDays(lunarYear) else monthDays(lunarYear, lunarMonth)
            // Here offset is the zero-based day within the current month.
            if (offset < days) break
            offset -= days
            // The leap month follows the ordinary month of the same number.
            if (lunarMonth == leap && !isLeap) {
                // Stays on the same number for its leap month; the next pass clears isLeap and
                // moves on to the following month.
                isLeap = true
            } else {
                isLeap = false
                lunarMonth++
            }
        }
        // Plus one for the one-based day: offset 1 in month 1 reads 正月初二.
        return (if (isLeap) "闰" else "") + MONTH_NAMES[lunarMonth - 1] + "月" + dayName(offset + 1)
    }

    /**
     * Whole tens are special-cased because day % 10 - 1 would be -1; other days join a tens prefix
     * and a unit, so 15 is 十五 and 21 is 廿一.
     */
    private fun dayName(day: Int): String = when (day) {
        10 -> "初十"
        20 -> "二十"
        30 -> "三十"
        else -> DAY_TENS[day / 10] + DAY_UNITS[day % 10 - 1]
    }

    private fun leapMonth(year: Int) = LUNAR_INFO[year - 1900] and 0xf

    private fun leapDays(year: Int) =
        if (leapMonth(year) == 0) 0 else if (LUNAR_INFO[year - 1900] and 0x10000 != 0) 30 else 29

    /**
     * Month 1 tests bit 15 (0x10000 shr 1 = 0x8000) and month 12 tests bit 4 (0x10).
     */
    private fun monthDays(year: Int, month: Int) = if (LUNAR_INFO[year - 1900] and (0x10000 shr month) != 0) 30 else 29

    /**
     * Twelve ordinary months plus the leap month, which adds 0 when the year has none.
     */
    private fun yearDays(year: Int) = (1..12).sumOf { monthDays(year, it) } + leapDays(year)

    private fun epochDay(year: Int, month: Int, day: Int): Long {
        // UTC and clear() make each date an exact midnight with no offset or daylight shift, so
        // dividing by a day's milliseconds yields whole days; Calendar months count from 0.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.clear()
        calendar.set(year, month - 1, day)
        return calendar.timeInMillis / (24 * 60 * 60 * 1000L)
    }
}
