// Replacement for the OtpTextView library (in.aabhasjindal:otptextview), which no registry here serves.
package `in`.aabhasjindal.otptextview

interface OTPListener {
    fun onInteractionListener()

    fun onOTPComplete(otp: String)
}
