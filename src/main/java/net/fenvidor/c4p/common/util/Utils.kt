package net.fenvidor.c4p.common.util

import android.content.Context
import android.graphics.Typeface
import android.location.LocationManager
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.text.DecimalFormat
import java.text.NumberFormat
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

    /** Money in dollars: 1234.5 gives "$1,234.50", 25.0 gives "$25" (whole amounts drop the cents). */
    fun formatNumber(value: Number, decimals: Int = 2): String {
        val amount = value.toDouble()
        val format = NumberFormat.getCurrencyInstance(DateTimeConstants.enUSPosixLocale)
        format.maximumFractionDigits = decimals
        format.minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else decimals
        return format.format(amount)
    }

    /** A distance or ratio with at most two decimals: 1234.567 gives "1,234.57". */
    fun formatNumber2(value: Double): String = DecimalFormat("#,##0.##").format(value)

    /** A US phone number as far as its digits go: "(123) 456-7890", "(123) 45", "12". */
    fun formatPhoneNumber(value: String): String {
        val digits = value.filter { it.isDigit() }.let { if (it.length > 10) it.takeLast(10) else it }
        return when {
            digits.length <= 3 -> digits
            digits.length <= 6 -> "(${digits.take(3)}) ${digits.drop(3)}"
            else -> "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.drop(6)}"
        }
    }

    private fun formatApiDate(value: String?, pattern: String): String =
        value?.let { dateFromApiString(it) }?.let { SimpleDateFormat(pattern, DateTimeConstants.enUSPosixLocale).format(it) } ?: ""

    /** An API timestamp as "Jan 5, 2026"; "" when it does not parse. */
    fun parseFormatDate2(value: String): String = formatApiDate(value, "MMM d, yyyy")

    /** An API timestamp as "01/05/2026"; "" when it does not parse. */
    fun parseFormatDateFromPointDetail(value: String): String = formatApiDate(value, "MM/dd/yyyy")

    /** An API timestamp as "01/05/2026"; "" when it does not parse. */
    fun parseFormatDateClaim(value: String?): String = formatApiDate(value, "MM/dd/yyyy")

    /** An API timestamp with its time, as "01/05/2026 09:30 AM"; "" when it does not parse. */
    fun parseFormatDateClaimBeta(value: String): String = formatApiDate(value, "MM/dd/yyyy hh:mm a")

    /** How long ago an API timestamp was, as "3 days ago"; "" when it does not parse. */
    fun getDayAgoFromTime(value: String?): String = value?.let { dateFromApiString(it) }?.let {
        android.text.format.DateUtils.getRelativeTimeSpanString(it.time, System.currentTimeMillis(),
            android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
    } ?: ""

    /** Time left as "05:04:03", with days ahead of it when there are any: "2d 05:04:03". */
    fun getCountDownTime(ms: Long): String {
        val seconds = ms / 1000
        val clock = String.format(DateTimeConstants.enUSPosixLocale, "%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60)
        return if (seconds >= 86400) "${seconds / 86400}d $clock" else clock
    }

    /** Shows full in tv with its first bold part in bold and colour. */
    fun makeTextBoldAndColor(context: Context, bold: String?, full: String, tv: TextView) {
        val text = SpannableString(full)
        val start = if (bold.isNullOrEmpty()) -1 else full.indexOf(bold)
        if (start >= 0) {
            val end = start + bold!!.length
            text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = text
    }

    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /** Whether the device's location setting is on. */
    fun isLocationModeEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
}
