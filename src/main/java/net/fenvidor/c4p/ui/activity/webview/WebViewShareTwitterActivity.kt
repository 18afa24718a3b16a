package net.fenvidor.c4p.ui.activity.webview

import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageView
import net.fenvidor.c4p.R
import net.fenvidor.c4p.base.activity.BaseActivity
import net.fenvidor.c4p.common.extension.back

/**
 * Opens the tweet-compose page in an in-app WebView, pre-filled with the link passed as the "link"
 * extra.
 */
class WebViewShareTwitterActivity : BaseActivity() {

    var link: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_share)
        link = intent.getStringExtra("link")
    }

    /**
     * Runs on every return to the foreground; the compose page is loaded only the first time, so
     * an edited draft is kept.
     */
    override fun onStart() {
        super.onStart()
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { back() }
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        val uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon()
        // appendQueryParameter percent-encodes the link, so any '&' or '#' in it stays inside the
        // tweet text.
        uri.appendQueryParameter("text", link)
        if (findViewById<WebView>(R.id.webView).url == null) {
            findViewById<WebView>(R.id.webView).loadUrl(uri.build().toString())
        }
    }
}
