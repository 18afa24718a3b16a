/*
 * Runs the Stripe Connect OAuth authorization page in a WebView and returns the authorization code
 * to the caller as an activity result. Callers build the launch intent with createIntent and read
 * the result with extractAuthorizationCode. onCreate wipes web storage and cookies, shows the
 * spinner, then loads the authorize URL built from the StripeKey and the stored profile. The
 * WebViewClient hides the spinner after each page and finishes with RESULT_OK once a loaded URL
 * carries the matching state and a code.
 */
package net.fenvidor.c4p.ui.createfundraiser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.data.local.GlobalStorage
import net.fenvidor.c4p.data.remote.model.response.Profile
import net.fenvidor.c4p.model.StripeKey
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.security.SecureRandom

class StripeConnectActivity : BaseActivity() {

    private val viewModel by lazy {
        getViewModel<StripeConnectViewModel>()
    }

    /**
     * A random 32-byte value, encoded URL-safe without padding or wrapping, created once per
     * activity instance on first use and sent as the OAuth state. The redirect is accepted only if
     * it echoes this value.
     */
    private val oauthState: String by lazy {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {

        private val EXTRA_AUTHORIZATION_CODE = StripeConnectActivity::class.java.name + ".authorization_code"
        private val EXTRA_STRIPE_KEY = StripeConnectActivity::class.java.name + ".stripe_key"

        /**
         * Throws if the intent lacks the code extra, so call it only with the RESULT_OK data.
         */
        fun extractAuthorizationCode(intent: Intent): String = intent.getStringExtra(EXTRA_AUTHORIZATION_CODE)!!

        fun createIntent(context: Context, stripeKey: StripeKey): Intent = Intent(context, StripeConnectActivity::class.java).apply {
            putExtra(EXTRA_STRIPE_KEY, stripeKey)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.stripe_connect_activity)
        bindData()
        setUpEvents()

        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)

        // bindData has already subscribed, so this posted true shows the progress bar.
        viewModel.startLoading()

        // Without a StripeKey extra the WebView is never loaded, and the spinner stays visible
        // until the user closes the screen.
        val stripeKey = intent.getParcelableExtra<StripeKey>(EXTRA_STRIPE_KEY)
        if (stripeKey != null) {
            val webView = findViewById<WebView>(R.id.webView)
            webView.webViewClient = webClient
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webView.clearCache(true)
            webView.clearHistory()
            webView.clearFormData()
            val webSettings1 = webView.settings
            webSettings1.javaScriptCanOpenWindowsAutomatically = true

            webView.loadUrl(buildStripeConnectUrl(stripeKey, GlobalStorage.profile))
        }
    }

    private fun bindData() {
        viewModel.loading.observe(this, Observer {
            findViewById<ProgressBar>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
        })
    }

    private fun setUpEvents() {
        findViewById<ImageButton>(R.id.closeButton).setOnClickListener {
            finish()
        }
    }

    /**
     * For example, a profile with an email but null names appends only stripe_user[email] after
     * the fixed country, and a null profile appends nothing.
     */
    private fun buildStripeConnectUrl(stripeKey: StripeKey, profile: Profile?): String {
        var url = "https://connect.stripe.com/oauth/authorize" +
                "?response_type=code" +
                "&client_id=${stripeKey.clientId}" +
                "&scope=read_write" +
                "&state=${Uri.encode(oauthState)}" +
                "&stripe_user[country]=US"

        profile?.email?.let { url += "&stripe_user[email]=${Uri.encode(it)}" }
        profile?.firstName?.let { url += "&stripe_user[first_name]=${Uri.encode(it)}" }
        profile?.lastName?.let { url += "&stripe_user[last_name]=${Uri.encode(it)}" }

        return url
    }

    private val webClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            viewModel.stopLoading()

            // A null URL ends handling here, after the spinner has already been hidden.
            val uri = Uri.parse(url ?: return)

            // The OAuth redirect carries the authorization code and the state we sent as query parameters
            if (uri.getQueryParameter("state") != oauthState) return
            val authorizationCode = uri.getQueryParameter("code") ?: return
            setResult(authorizationCode)
            finish()
        }
    }

    private fun setResult(authorizationCode: String) {
        val data = Intent()
        data.putExtra(EXTRA_AUTHORIZATION_CODE, authorizationCode)
        setResult(Activity.RESULT_OK, data)
    }
}
