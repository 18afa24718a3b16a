/*
 * Holds date pattern strings and the US locale for formatting dates.
 */
package net.fenvidor.c4p.common

import java.util.Locale

object DateTimeConstants {
    val defaultDateTimeFormat = "dd/MM/yyyy"
    val enUSPosixLocale: Locale = Locale.US
    val dateTimeFormatUS = "dd/MM/yyyy"
    val apiDateTimeFormat = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
}
