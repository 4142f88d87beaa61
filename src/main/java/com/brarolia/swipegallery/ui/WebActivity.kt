/*
 * Shows a single web page, whose URL arrives as the KEY_WEB_URL extra, in a WebView. When there is
 * no connection, it shows a dialog instead of loading, and the dialog's OK button closes the
 * activity. Setting a plain WebViewClient keeps link navigation inside this WebView rather than
 * handing it to a browser.
 */
package com.brarolia.swipegallery.ui

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.brarolia.swipegallery.R
import com.brarolia.swipegallery.utils.KEY_WEB_URL
import com.brarolia.swipegallery.utils.NetworkUtils

class WebActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var webUrl: String
    private lateinit var lytProgress: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        webView = findViewById(R.id.webview)
        lytProgress = findViewById(R.id.lyt_progress)

        webView.webViewClient = WebViewClient()

        val extras = intent.extras
        // With no extras, nothing loads. With extras, the URL key is required, and the !! throws
        // if it is missing.
        if (extras != null) {
            webUrl = extras.getString(KEY_WEB_URL)!!
            if (!NetworkUtils.isNetworkConnected(applicationContext)) {
                showCheckInternetDialog()
            } else {
                webView.loadUrl(webUrl)
            }
        }
    }

    private fun showCheckInternetDialog() {
        val title = resources.getString(R.string.app_name)
        val message = resources.getString(R.string.message_check_internet)
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setMessage(message)
        // OK both dismisses the dialog and finishes the activity, returning to the caller.
        alertDialog.setPositiveButton("OK") { dialog, _ ->
            dialog.cancel()
            finish()
        }
        alertDialog.show()
    }
}
