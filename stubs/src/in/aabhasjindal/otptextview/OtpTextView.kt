// Replacement for the OtpTextView library (in.aabhasjindal:otptextview), which no registry here serves:
// one numeric field of six digits (the length of the backend's SMS codes); every edit tells the listener,
// and a full code calls onOTPComplete with it.
package `in`.aabhasjindal.otptextview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout

/**
 * attrs only reach FrameLayout; the real view reads its own attributes, such as box styling, from
 * them.
 */
class OtpTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val input = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        gravity = Gravity.CENTER
        letterSpacing = 0.5f
        textSize = 24f
        hint = "0".repeat(LENGTH)
    }
    private var listener: OTPListener? = null

    val otp: String
        get() = input.text.toString()

    init {
        addView(input, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                listener?.onInteractionListener()
                if (s.length == LENGTH) listener?.onOTPComplete(s.toString())
            }
        })
    }

    fun setOtpListener(otpListener: OTPListener) {
        listener = otpListener
    }

    private companion object {
        const val LENGTH = 6
    }
}
