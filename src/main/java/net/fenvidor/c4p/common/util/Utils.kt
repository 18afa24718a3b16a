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
}
