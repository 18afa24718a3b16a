/*
 * Text view that shows long text collapsed to a set number of lines with a colored "read more"
 * suffix, and expands to the full text with "read less" on tap. setText stores the full text and
 * re-registers the global layout listener. On the next layout, onGlobalLayout measures the
 * rendered lines, cuts a trimmed prefix, installs or removes the tap handler and calls
 * setReadMore. setReadMore renders either the full text or the trimmed text plus its suffix. The
 * updated flag limits trimming to once per setText.
 */
package net.fenvidor.c4p.common.views.readmore

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Layout
import android.text.Spanned
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import kotlin.math.max
import kotlin.math.min

import net.fenvidor.c4p.R

class ReadMoreView2(context: Context, attrs: AttributeSet) : TextView(context, attrs),
    ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * True shows the full text; false shows the trimmed text with the read-more suffix.
     */
    private var isReadMore: Boolean = false
    private var onReadMore: ((view: ReadMoreView2) -> Unit)? = null
    /**
     * Set once onGlobalLayout has trimmed; setText clears it so the next layout measures the new
     * text.
     */
    private var updated: Boolean = false
    private val READ_MORE_TEXT = "read more"
    private val READ_LESS_TEXT = "read less"
    private val THREE_DOTS = "\u2026"
    private var mText: String = ""
    private var mTrimmedText: String = ""
    /**
     * Collapsed line count, replaced in setupAttributes by the styled attribute (default 3).
     */
    private var mCollapseLine = 3

    init {
        typeface = ResourcesCompat.getFont(context, R.font.open_sans)
        setupAttributes(attrs)
    }

    fun getFullText(): String {
        return mText
    }

    /**
     * Removing before adding keeps a single registration across repeated calls; until layout runs,
     * the plain text is shown, capped at the current line limit.
     */
    fun setText(value: String) {
        mText = value
        viewTreeObserver.removeOnGlobalLayoutListener(this)
        viewTreeObserver.addOnGlobalLayoutListener(this)
        updated = false
        maxLines = if (isReadMore) Int.MAX_VALUE else mCollapseLine
        super.setText(value)
    }

    fun getTrimmedText(): String {
        return mTrimmedText
    }

    fun setTrimmedText(value: String) {
        mTrimmedText = value
    }

    fun getOnReadMore(): ((view: ReadMoreView2) -> Unit)? {
        return onReadMore
    }

    fun setOnReadMore(value: ((view: ReadMoreView2) -> Unit)?) {
        this.onReadMore = value
    }

    fun isReadMore(): Boolean {
        return isReadMore
    }

    /**
     * Newlines become <br/> because Html.fromHtml treats raw line breaks as spaces; the colored
     * suffix is appended as HTML.
     */
    fun setReadMore(value: Boolean) {
        isReadMore = value
        maxLines = if (value) Int.MAX_VALUE else mCollapseLine
        if (value) {
            val readLessText = "<font color='#D74018'> $READ_LESS_TEXT</font>"
            val text: Spanned =
                Html.fromHtml(mText.replace("\n", "<br/>") + readLessText)
            super.setText(text)
        } else {
            val readMoreText = "...<font color='#D74018'> $READ_MORE_TEXT</font>"
            super.setText(
                Html.fromHtml(
                    mTrimmedText.replace(
                        "\n",
                        "<br/>"
                    ) + readMoreText
                )
            )
        }
    }

    private fun setupAttributes(attrs: AttributeSet) {
        val theme = context.theme
        val obtainStyledAttributes = theme.obtainStyledAttributes(
            attrs,
            R.styleable.read_more_view_style, 0, 0
        )
        // Indices into R.styleable.read_more_view_style: 1 = collapsed line count, 4 = initial text
        mCollapseLine = obtainStyledAttributes.getInt(1, 3)
        val str: String? = obtainStyledAttributes.getString(4)
        setText(str.orEmpty())

        maxLines = if (isReadMore) Int.MAX_VALUE else mCollapseLine
        obtainStyledAttributes.recycle()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }
    }

    /**
     * Each tap flips the state, then reports this view to the onReadMore callback.
     */
    private fun addClickEvent() {
        setOnClickListener {
            setReadMore(!isReadMore())
            onReadMore?.invoke(this)
        }
    }

    private fun removeClickEvent() {
        setOnClickListener(null)
    }

    /**
     * Runs on every layout pass while registered; only the first pass after setText does work.
     */
    override fun onGlobalLayout() {
        if (updated) {
            return
        }
        // Short text needs no toggle: the click handler is cleared, mTrimmedText keeps its old
        // value, and updated stays false, so later layouts check again.
        if (lineCount <= mCollapseLine) {
            removeClickEvent()
            return
        } else {
            addClickEvent()
        }
        val readMoreText = THREE_DOTS + " " + READ_MORE_TEXT
        val mReadLessText = READ_LESS_TEXT
        val tlen = paint.measureText(readMoreText)
        val llen = paint.measureText(mReadLessText)
        // Room is reserved for the wider of the two suffixes.
        val ellipsisWidth = max(llen, tlen)
        // Here lineCount exceeds mCollapseLine, so this always equals mCollapseLine.
        val mLineCount = min(lineCount, mCollapseLine)
        // Character offset at the right edge of the last visible collapsed line
        val end = max(0, getOffsetForPosition(width.toFloat(), mLineCount.toFloat() * lineHeight))
        var str: String
        // end is an offset into the shown text, which setText set to mText, so it lies within
        // mText.
        str = mText.substring(0, end)
        // Leave room for the "read more"/"read less" suffix when the last line is nearly full
        if (layout != null && width - layout.getLineWidth(mLineCount - 1) < ellipsisWidth) {
            if (tlen > llen) {
                // Drops the suffix length plus 5 more characters, clamped at 0; e.g. end = 120
                // with the 11-character "… read more" keeps 120 − 11 − 5 = 104 characters, while
                // the "read less" branch would keep 106.
                val len = Math.max(0, end - readMoreText.length - 5)
                str = str.substring(0, len)
            } else {
                val len = Math.max(0, end - mReadLessText.length - 5)
                str = str.substring(0, len)
            }
        }
        // Renders the current state from the new trim; updated then blocks re-trimming on the
        // layout pass this triggers.
        mTrimmedText = str
        setReadMore(isReadMore)
        updated = true
    }
}
