/*
 * Shows a web page whose address and desktop-mode flag come from Intent extras. onCreate hides the
 * WebView behind a progress bar and installs a client before loadWeb applies settings and loads
 * the address. The client reveals the page only after a single reload and hands mailto links to a
 * chooser.
 */
package net.fenvidor.c4p.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_web.*
import net.fenvidor.c4p.R

/**
 * A simple view to show web.
 */
class WebActivity : AppCompatActivity() {

    private var url: String = ""
    private var desktopMode: Boolean = false
    /**
     * Counts onPageFinished calls for this activity's lifetime and is never reset.
     */
    private var skip: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        ivBack.setOnClickListener {
            finish()
        }

        url = intent.getStringExtra(URL_PARAM)
        desktopMode = intent.getBooleanExtra(DESKTOP_MODE_PARAM, false)

        webView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The reload's own finish raises skip to 2, so the branch below runs only once and
                // cannot loop.
                skip++
                // The first finished load triggers a reload before the page is shown
                if (skip == 1) {
                    webView.reload()
                    webView.visibility = View.VISIBLE
                }
                progressBar.visibility = View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url.toString().startsWith("mailto")) {
                    val sendIntent = Intent(Intent.ACTION_SENDTO).apply {
                        data = Uri.parse(url.toString())
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    startActivity(Intent.createChooser(sendIntent, "Choose an action"))
                }
                // Returning true for every URL means the WebView follows no link itself, so links
                // other than mailto are not opened.
                return true
            }
        }

        loadWeb()
    }

    private fun loadWeb(){
        // Desktop mode adds zoom and overview settings, and the shared settings below apply in
        // both modes.
        if (desktopMode) {
            webView.settings.apply {
                loadWithOverviewMode = true
                useWideViewPort = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
            }
            webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            webView.isScrollbarFadingEnabled = false
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.settings.apply {
            domStorageEnabled = true
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        // The load starts after all settings are applied, so the first load already uses them.
        webView.loadUrl(url)
    }

    companion object {
        const val URL_PARAM = "URL"
        const val DESKTOP_MODE_PARAM = "DESKTOP_MODE"
    }
}
