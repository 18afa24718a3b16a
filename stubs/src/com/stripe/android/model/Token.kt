// Stand-in for the Stripe Android SDK's token (see com/stripe/android/Stripe.kt).
package com.stripe.android.model

class Token(val id: String)
