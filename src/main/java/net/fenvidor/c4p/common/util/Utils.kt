package net.fenvidor.c4p.common.util

import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import net.fenvidor.c4p.R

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

    /** Whether the device has a connected network. */
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    /** Today in DateTimeConstants.defaultDateTimeFormat (dd/MM/yyyy). */
    fun getCurrentDay(): String =
        SimpleDateFormat(DateTimeConstants.defaultDateTimeFormat, DateTimeConstants.enUSPosixLocale).format(Date())

    /** A dd/MM/yyyy day as the export popup shows it (MM/dd/yyyy); text that does not parse stays as it is. */
    fun parseFormatDateExport(value: String): String = try {
        val locale = DateTimeConstants.enUSPosixLocale
        SimpleDateFormat("MM/dd/yyyy", locale).format(SimpleDateFormat(DateTimeConstants.defaultDateTimeFormat, locale).parse(value)!!)
    } catch (e: ParseException) {
        value
    }

    /** Shows full in tv with bold, from start on, in bold and colour; start -1 (not found) leaves it plain. */
    fun makeTextBoldAndColor2(context: Context, bold: String, full: String, start: Int, tv: TextView) {
        val text = SpannableString(full)
        if (start >= 0 && start + bold.length <= full.length) {
            val end = start + bold.length
            text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.dialog_text)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = text
    }
}
