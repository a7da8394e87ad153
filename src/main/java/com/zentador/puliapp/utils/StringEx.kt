package com.zentador.puliapp.utils

import com.zentador.puliapp.core.BASES_DOMAIN
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.regex.Pattern

/**
 * Accepts only 11 digits that start with 13 through 19. For example, "13812345678" passes and
 * "12812345678" fails.
 */
fun String?.isValidPhone(): Boolean {
    if (this?.length != 11) {
        return false
    }

    return Pattern.compile("(^(13|14|15|16|17|18|19)[0-9]{9}\$)").matcher(this).matches()
}

/**
 * True only for exactly six ASCII digits, for example "012345".
 */
fun String?.isVerificationCode(): Boolean {
    if (this?.length != 6){
        return false
    }
    return Pattern.compile("(^[0-9]{6}\$)").matcher(this).matches()
}

/**
 * 根据日期输出星期
 */
fun getWeekOfDate(dt: Date): Int {
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Minus 1 this gives an index 0..6, so
    // Sunday maps to 7 and Monday maps to 1.
    val weekDays = arrayOf(7,1,2,3,4,5,6)
    val cal = Calendar.getInstance()
    cal.time = dt
    var w = cal.get(Calendar.DAY_OF_WEEK) - 1
    if (w < 0)
        w = 0
    return weekDays[w]
}



@Throws(ParseException::class)
fun String.toDate(): Date {
    // Input must be yyyy-MM-dd; any other text throws ParseException.
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    return simpleDateFormat.parse(this)
}

fun String.toWeek(): String {
    val date = this.toDate()
    return date.toWeek()
}

/**
 * 获取月
 */
fun String.getMonth(): String{
    val arr = this.split("-")
    return arr[1]
}
/**
 * 获取日
 */
fun String.getDay(): String {
    val arr = this.split("-")
    return arr[2]
}

/**
 * Drops the first five characters of a yyyy-MM-dd string, leaving MM-dd.
 */
fun String.toMonthDay() = substring(5)

fun String.toLunar(): String{
    val array = this.split("-")
    return LunarCalendarUtil.getLunarMonthDay(array[0],array[1],array[2])
}

fun Date.toWeek(): String{
    val weekDays = arrayOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    val cal = Calendar.getInstance()
    cal.time = this
    var w = cal.get(Calendar.DAY_OF_WEEK) - 1
    if (w < 0)
        w = 0
    return weekDays[w]
}

fun String.toPushAlias() = "pl_$this"

/**
 * True for a page of the app's own server (BASES_DOMAIN), the only pages that the bridge hands the token or a
 * signature to.
 */
fun String?.isAppPage() = this?.startsWith("$BASES_DOMAIN/") == true

/**
 * Compares versions such as "v1.0.10" and "1.0.2" number by number, a missing number counting as 0: negative when
 * this one is older. A part that is not a number throws NumberFormatException.
 */
fun String.compareVersion(other: String): Int {
    val mine = replace("v", "").split(".").map { it.trim().toInt() }
    val theirs = other.replace("v", "").split(".").map { it.trim().toInt() }
    for (i in 0 until maxOf(mine.size, theirs.size)) {
        val diff = mine.getOrElse(i) { 0 } - theirs.getOrElse(i) { 0 }
        if (diff != 0) return diff
    }
    return 0
}


fun String.fixAuthor(): String{
    return this
}
