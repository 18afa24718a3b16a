package net.fenvidor.c4p.common.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import net.fenvidor.c4p.common.DateTimeConstants

object Utils {

    /**
     * Parses an API timestamp (DateTimeConstants.apiDateTimeFormat); null when it does not parse.
     */
    fun dateFromApiString(value: String): Date? = try {
        SimpleDateFormat(DateTimeConstants.apiDateTimeFormat, DateTimeConstants.enUSPosixLocale).parse(value)
    } catch (e: ParseException) {
        null
    }

    fun apiStringFromDate(date: Date): String =
        SimpleDateFormat(DateTimeConstants.apiDateTimeFormat, DateTimeConstants.enUSPosixLocale).format(date)

    /** A date string of the calendar screens (DateTimeConstants.defaultDateTimeFormat); null when it does not parse. */
    fun dateFromString(value: String): Date? = parse(value, DateTimeConstants.defaultDateTimeFormat)

    /** The display form (DateTimeConstants.dateTimeFormatUS) of a date. */
    fun convertStringDateWithPatternUS(date: Date): String =
        SimpleDateFormat(DateTimeConstants.dateTimeFormatUS, DateTimeConstants.enUSPosixLocale).format(date)

    /** A calendar screen's date string in the display form; null when it does not parse. */
    fun showDateFromReturnCalendarActivity(value: String): String? = dateFromString(value)?.let { convertStringDateWithPatternUS(it) }

    /** A displayed date back in the calendar screens' form; "" (or text that is no date) gives "". */
    fun showDateFromReturnBackUp(value: String): String = parse(value, DateTimeConstants.dateTimeFormatUS)?.let {
        SimpleDateFormat(DateTimeConstants.defaultDateTimeFormat, DateTimeConstants.enUSPosixLocale).format(it)
    } ?: ""

    private fun parse(value: String, pattern: String): Date? = try {
        SimpleDateFormat(pattern, DateTimeConstants.enUSPosixLocale).parse(value)
    } catch (e: ParseException) {
        null
    }

    /** A number without a trailing ".0": 100.0 gives "100", 12.5 gives "12.5"; null gives "". */
    fun simpleDouble(value: Double?): String = when {
        value == null -> ""
        value % 1.0 == 0.0 -> value.toLong().toString()
        else -> value.toString()
    }

    /** The video id of a YouTube watch, short, embed or youtu.be link; null for any other text. */
    fun getYoutubeID(url: String): String? =
        Regex("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
}
