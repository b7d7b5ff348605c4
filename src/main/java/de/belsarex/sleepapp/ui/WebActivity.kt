/*
 * Shows a web page in a WebView and routes each link the page follows. The start URL comes from
 * the INTENT_URL extra. onCreate configures the settings and installs a client that shares a link,
 * passes it to App.openUrl, closes with RESULT_OK, or loads it in place, then loads the start URL.
 * The loading dialog is started on each page start and stopped on each page finish, and the
 * WebView follows the activity's pause, resume, back and destroy calls.
 */
package de.belsarex.sleepapp.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import de.belsarex.sleepapp.App
import de.belsarex.sleepapp.R
import de.belsarex.sleepapp.databinding.ActivityWebBinding
import de.belsarex.sleepapp.utils.getAlertDialogInstance
import de.belsarex.sleepapp.utils.start
import de.belsarex.sleepapp.utils.stop
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class WebActivity : AppCompatActivity() {

    companion object {
        const val INTENT_URL = "INTENT_URL"

        const val USER_AGENT = "Appview Mozilla/5.0 (Linux; Android 5.0; SM-G900P Build/LRX21T) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/64.0.3282.186 Mobile Safari/537.36"
    }

    val binding: ActivityWebBinding by lazy { ActivityWebBinding.inflate(layoutInflater) }
    private lateinit var startUrl: String
    private lateinit var loadingAlert: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        loadingAlert = getAlertDialogInstance()

        // Without this extra, onCreate stops here: the WebView keeps its default settings, gets no
        // client and loads nothing, so the screen stays blank.
        startUrl = intent.getStringExtra(INTENT_URL) ?: return

        with(binding.webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            userAgentString = USER_AGENT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            allowUniversalAccessFromFileURLs = false
            allowFileAccessFromFileURLs = false
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                App.log("should override url: $url")

                // Branches are tested in order and the first match wins, so a cdn URL that also
                // contains APP-SHARE is shared, not opened. appclose:1, matched ignoring case,
                // closes the screen only if no earlier branch matched.
                when {
                    url.contains("APP-SHARE") -> shareLink(url)
                    url.startsWith("http://cdn") or url.startsWith("https://cdn") -> App.openUrl(this@WebActivity, url)
                    // Infix or binds tighter than ||, but since every part is an OR, the test is
                    // true when the URL ends in any one of the listed extensions.
                    url.endsWith(".jpg") or url.endsWith(".png")
                            || url.endsWith(".wmv") or url.endsWith(".txt")
                            || url.endsWith(".zip") or url.endsWith(".pptx")
                            || url.endsWith(".mp4") or url.endsWith(".pdf")
                            || url.endsWith(".ppt") -> App.openUrl(this@WebActivity, url)
                    url.contains("appclose:1", true) -> {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    else -> view?.loadUrl(url)
                }
                // Returning true for every URL means the WebView never navigates on its own; the
                // else branch loads the URL into the same view itself.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                loadingAlert.start()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                loadingAlert.stop()
            }
        }

        binding.webView.loadUrl(startUrl)
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }

    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only once there is none.
        if (binding.webView.canGoBack()) binding.webView.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        binding.webView.stopLoading()
        super.onDestroy()
    }

    private fun shareLink(url: String) {
        // Limit 2 keeps everything after the first marker intact. For example, a URL ending in
        // APP-SHARE/Hello%20World splits into two parts, and the second decodes to "Hello World".
        // A URL with APP-SHARE but no following slash yields one part and shares nothing.
        val urlSplit = url.split("APP-SHARE/", limit = 2)
        if(urlSplit.size > 1) {
            val intent = Intent().apply {
                action = Intent.ACTION_SEND
                try {
                    putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(urlSplit[1], "UTF-8"))
                    type = "text/plain"
                    // Inside apply, this is the Intent being built, so the chooser wraps it once
                    // the text and type are set.
                    startActivity(Intent.createChooser(this, getString(R.string.share)))
                } catch (e: UnsupportedEncodingException) {
                    App.toast(getString(R.string.error_share))
                } catch (e: IllegalArgumentException) {
                    // A "%" that starts no escape, such as "100%", can't be decoded.
                    App.toast(getString(R.string.error_share))
                }
            }
        }
    }
}
