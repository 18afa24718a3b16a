/*
 * Stateless helpers that screens call directly. They parse and format API and calendar dates,
 * money, phone numbers and countdowns, style text, and check the device. They also build, share
 * and copy referral and fundraiser links. Every date helper creates a new SimpleDateFormat per
 * call, because that class is not thread-safe, and uses DateTimeConstants.enUSPosixLocale so month
 * names and digits do not follow the device language. Text that fails to parse comes back as null,
 * an empty string or the input itself, depending on the helper; none of them lets ParseException
 * escape.
 */
package net.fenvidor.c4p.common.util

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

import net.fenvidor.c4p.R
import net.fenvidor.c4p.common.DateTimeConstants
import net.fenvidor.c4p.ui.activity.webview.WebViewShareTwitterActivity

object Utils {

    /**
     * Parses an API timestamp (DateTimeConstants.apiDateTimeFormat); null when it does not parse.
     */
    fun dateFromApiString(value: String): Date? = try {
        // parse reads from the start of the text and ignores anything after a full match. The
        // format is lenient, so an out-of-range day or month rolls over instead of failing.
        SimpleDateFormat(DateTimeConstants.apiDateTimeFormat, DateTimeConstants.enUSPosixLocale).parse(value)
    } catch (e: ParseException) {
        null
    }

    fun apiStringFromDate(date: Date): String =
        SimpleDateFormat(DateTimeConstants.apiDateTimeFormat, DateTimeConstants.enUSPosixLocale).format(date)

    /** Money in dollars: 1234.5 gives "$1,234.50", 25.0 gives "$25" (whole amounts drop the cents). */
    fun formatNumber(value: Number, decimals: Int = 2): String {
        val amount = value.toDouble()
        // A fixed locale keeps the symbol and digit grouping independent of the device language.
        val format = NumberFormat.getCurrencyInstance(DateTimeConstants.enUSPosixLocale)
        format.maximumFractionDigits = decimals
        // Cents appear only when the amount has a fraction. 1234.5 % 1.0 is 0.5, so the minimum
        // stays at decimals; 25.0 % 1.0 is 0.0, so the minimum drops to 0.
        format.minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else decimals
        return format.format(amount)
    }

    /** A distance or ratio with at most two decimals: 1234.567 gives "1,234.57". */
    fun formatNumber2(value: Double): String = DecimalFormat("#,##0.##").format(value)

    /** A US phone number as far as its digits go: "(123) 456-7890", "(123) 45", "12". */
    fun formatPhoneNumber(value: String): String {
        // Only the last 10 digits count, so a leading country code drops. "+1 123 456 7890" gives
        // "11234567890", which is kept as "1234567890" and then shown as "(123) 456-7890".
        val digits = value.filter { it.isDigit() }.let { if (it.length > 10) it.takeLast(10) else it }
        return when {
            // Up to three digits stay bare; with no digits at all, the result is empty.
            digits.length <= 3 -> digits
            digits.length <= 6 -> "(${digits.take(3)}) ${digits.drop(3)}"
            else -> "(${digits.take(3)}) ${digits.substring(3, 6)}-${digits.drop(6)}"
        }
    }

    /**
     * Null input, or text that dateFromApiString rejects, falls through to the empty string.
     */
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
        // Minutes are the smallest unit shown. The phrase comes from the platform in the device
        // language, and a time in the future reads as "in ...".
        android.text.format.DateUtils.getRelativeTimeSpanString(it.time, System.currentTimeMillis(),
            android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
    } ?: ""

    /** Time left as "05:04:03", with days ahead of it when there are any: "2d 05:04:03". */
    fun getCountDownTime(ms: Long): String {
        // Milliseconds are dropped, so anything under a second counts as 0.
        val seconds = ms / 1000
        // Trace for 190,443,000 ms: 190,443 s. Hours are 190,443 / 3,600 = 52, and 52 % 24 = 4.
        // Minutes are 3,174 % 60 = 54, seconds are 3, and days are 190,443 / 86,400 = 2. The
        // result is "2d 04:54:03". Hours wrap at 24 because whole days are shown in front.
        val clock = String.format(DateTimeConstants.enUSPosixLocale, "%02d:%02d:%02d", seconds / 3600 % 24, seconds / 60 % 60, seconds % 60)
        return if (seconds >= 86400) "${seconds / 86400}d $clock" else clock
    }

    /** Shows full in tv with its first bold part in bold and colour. */
    fun makeTextBoldAndColor(context: Context, bold: String?, full: String, tv: TextView) {
        val text = SpannableString(full)
        // indexOf finds only the first occurrence. Null, empty or absent bold leaves start at -1
        // and the text plain.
        val start = if (bold.isNullOrEmpty()) -1 else full.indexOf(bold)
        if (start >= 0) {
            // bold is non-null here, because start >= 0 is reached only when bold is non-empty.
            val end = start + bold!!.length
            text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = text
    }

    /**
     * Density is 1.0 at mdpi and 3.0 at xxhdpi, so 8dp becomes 8px or 24px; the result is not
     * rounded.
     */
    fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    /** Whether the device's location setting is on. */
    fun isLocationModeEnabled(context: Context): Boolean =
        LocationManagerCompat.isLocationEnabled(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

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
        // parse throws on unreadable text rather than returning null, so bad input goes to the
        // catch, which returns it unchanged.
        SimpleDateFormat("MM/dd/yyyy", locale).format(SimpleDateFormat(DateTimeConstants.defaultDateTimeFormat, locale).parse(value)!!)
    } catch (e: ParseException) {
        value
    }

    /** Shows full in tv with bold, from start on, in bold and colour; start -1 (not found) leaves it plain. */
    fun makeTextBoldAndColor2(context: Context, bold: String, full: String, start: Int, tv: TextView) {
        val text = SpannableString(full)
        // The range check keeps setSpan from throwing when bold would run past the end. start is
        // not searched for here; the caller supplies it.
        if (start >= 0 && start + bold.length <= full.length) {
            val end = start + bold.length
            text.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // Colours with dialog_text, where makeTextBoldAndColor uses black.
            text.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.dialog_text)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = text
    }

    /** A date string of the calendar screens (DateTimeConstants.defaultDateTimeFormat); null when it does not parse. */
    fun getDateFromString(value: String): Date? = try {
        SimpleDateFormat(DateTimeConstants.defaultDateTimeFormat, DateTimeConstants.enUSPosixLocale).parse(value)
    } catch (e: ParseException) {
        null
    }

    fun stringFromDate(date: Date): String =
        SimpleDateFormat(DateTimeConstants.defaultDateTimeFormat, DateTimeConstants.enUSPosixLocale).format(date)

    /** A calendar screen's date as the tax-receipt request takes it (yyyy-MM-dd). */
    fun parseFormatDateRequestExport(value: String): String = getDateFromString(value)?.let {
        // Text that does not parse is passed on unchanged.
        SimpleDateFormat("yyyy-MM-dd", DateTimeConstants.enUSPosixLocale).format(it)
    } ?: value

    /**
     * A typed or formatted phone number without its formatting: "(555) 123-4567" gives "5551234567".
     * Other characters stay, so the e-mail-or-phone fields can tell an e-mail ("ann-1@x.org") from digits.
     */
    fun getUnformatedPhoneNumber(value: String): String = value.filterNot { it in "()- " }

    /** As getUnformatedPhoneNumber, but keeps "-", which e-mail addresses may hold. */
    fun getUnformatedPhoneNumber2(value: String): String = value.filterNot { it in "() " }

    /**
     * A null code gives the bare referral link with no ref parameter; otherwise the code is
     * inserted exactly as given.
     */
    private fun refLink(refCode: String?) =
        if (refCode != null) "https://referral.example/?ref=$refCode" else "https://referral.example"

    fun shareLinkRefCodeToFacebook(activity: Activity, refCode: String?) {
        // Uri.encode keeps the link's own ? and = inside the sharer's u parameter instead of
        // splitting its query.
        val url = "https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(refLink(refCode))
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun shareLinkRefCodeToTwitter(activity: Activity, refCode: String?) {
        // The link goes to the in-app web view screen under the "link" extra, the same extra the
        // fundraiser share uses.
        activity.startActivity(Intent(activity, WebViewShareTwitterActivity::class.java).putExtra("link", refLink(refCode)))
    }

    fun shareLinkRefCodeToEmail(activity: Activity, refCode: String?, points: String) {
        // SENDTO with a bare mailto: lists only mail apps, and the chooser shows them under the
        // share subject.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_ref_subject))
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_ref_message, points, refLink(refCode)))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_ref_subject)))
    }

    fun shareLinkRefCodeToSMS(activity: Activity, refCode: String?, points: String) {
        // SMS apps read the body from the "sms_body" extra; with smsto: and no number, the user
        // picks the recipient.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
            .putExtra("sms_body", activity.getString(R.string.share_ref_message, points, refLink(refCode)))
        activity.startActivity(intent)
    }

    /**
     * Copies the same link the share helpers send and shows the link_copied toast.
     */
    fun copyLinkRefCode(activity: Activity, refCode: String?) = copyText(activity, refLink(refCode))

    fun copyTextToClipboard(activity: Activity, text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The text serves as both the clip's label and its content. Unlike copyText, no toast is
        // shown.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /** An API timestamp as "01/05/2026"; "" when it does not parse. */
    fun parseFormatDateParticipantDetail(value: String?): String = formatApiDate(value, "MM/dd/yyyy")

    /** How long ago a donor last gave, as getDayAgoFromTime shows it. */
    fun getDayAgoFromTimeDonor(value: String): String = getDayAgoFromTime(value)

    /** Days left until an API timestamp: "5 days left", "1 day left", "Ends today"; "Ended" once past. */
    fun getExpireDateAgo(value: String?): String {
        // Null or unparsable input gives "".
        val end = value?.let { dateFromApiString(it) } ?: return ""
        // toDays truncates toward zero. With 36 hours left it gives 1, "1 day left"; with 20 hours
        // left it gives 0, "Ends today".
        val days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(end.time - System.currentTimeMillis())
        return when {
            // This is checked before days, so a past end always reads "Ended", even when its
            // truncated day count is 0.
            end.time < System.currentTimeMillis() -> "Ended"
            days == 0L -> "Ends today"
            days == 1L -> "1 day left"
            else -> "$days days left"
        }
    }

    /** What a card donation of amount dollars charges: the amount plus 2.9% and 30 cents. */
    fun calculateTotalByCard(amount: Long): Double = amount + amount * 0.029 + 0.30

    /** What a bank (ACH) donation of amount dollars charges: the amount plus 0.8%, at most 5 dollars. */
    fun calculateTotalByBank(amount: Long): Double = amount + minOf(amount * 0.008, 5.0)

    /** The fundraiser's page, with the sharer's referral code when there is one. */
    private fun fundraiserLink(fundraiserId: String, refCode: String?): String =
        "https://www.donation-portal.example/fundraisers/$fundraiserId" + if (refCode != null) "/?ref=$refCode" else ""

    /**
     * The fundraiser link is encoded the same way as the referral link, for the same reason.
     */
    fun shareLinkToFacebook(activity: Activity, fundraiserId: String, refCode: String?) = activity.startActivity(Intent(Intent.ACTION_VIEW,
        Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(fundraiserLink(fundraiserId, refCode)))))

    /**
     * Takes a ready-made link, unlike shareLinkRefCodeToTwitter, which builds the link from the
     * code.
     */
    fun shareLinkToTwitter(activity: Activity, url: String) =
        activity.startActivity(Intent(activity, WebViewShareTwitterActivity::class.java).putExtra("link", url))

    /**
     * There is no chooser here, so the system picks the mail app or asks for one.
     */
    fun shareLinkToEmail(activity: Activity, subject: String, message: String) = activity.startActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, message))

    fun shareLinkToSMS(activity: Activity, message: String) =
        activity.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", message))

    /**
     * Copies the fundraiser link, with the ref suffix when refCode is set.
     */
    fun copyLink(activity: Activity, fundraiserId: String, refCode: String?) = copyText(activity, fundraiserLink(fundraiserId, refCode))

    /**
     * A null code copies empty text and still shows the toast.
     */
    fun copyRefCode(activity: Activity, refCode: String?) = copyText(activity, refCode ?: "")

    private fun copyText(activity: Activity, text: String) {
        // Every copy shows the same link_copied toast, including the plain code.
        copyTextToClipboard(activity, text)
        Toast.makeText(activity, R.string.link_copied, Toast.LENGTH_SHORT).show()
    }

    /** A date string of the calendar screens; null when it does not parse (as getDateFromString). */
    fun dateFromString(value: String): Date? = getDateFromString(value)

    /** The display form (DateTimeConstants.dateTimeFormatUS) of a date. */
    fun convertStringDateWithPatternUS(date: Date): String =
        SimpleDateFormat(DateTimeConstants.dateTimeFormatUS, DateTimeConstants.enUSPosixLocale).format(date)

    /** A calendar screen's date string in the display form; null when it does not parse. */
    fun showDateFromReturnCalendarActivity(value: String): String? = dateFromString(value)?.let { convertStringDateWithPatternUS(it) }

    /** A displayed date back in the calendar screens' form; "" (or text that is no date) gives "". */
    fun showDateFromReturnBackUp(value: String): String = try {
        // parse throws rather than returning null, so "" and other non-dates reach the catch. This
        // reverses showDateFromReturnCalendarActivity.
        SimpleDateFormat(DateTimeConstants.dateTimeFormatUS, DateTimeConstants.enUSPosixLocale).parse(value)?.let { stringFromDate(it) } ?: ""
    } catch (e: ParseException) {
        ""
    }

    /** A number without a trailing ".0": 100.0 gives "100", 12.5 gives "12.5"; null gives "". */
    fun simpleDouble(value: Double?): String = when {
        value == null -> ""
        // Whole values print through Long, so 100.0 loses its ".0"; other values keep Double's own
        // form, such as 0.1 as "0.1".
        value % 1.0 == 0.0 -> value.toLong().toString()
        else -> value.toString()
    }

    /** The video id of a YouTube watch, short, embed or youtu.be link; null for any other text. */
    fun getYoutubeID(url: String): String? =
        Regex("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
}
