/*
 * Shows the loading dialog, then builds a WebView in code and hands it, with this activity, to
 * initAzureLogin; the WebView's state is written into the saved-instance bundle.
 */
package android.com.atlascopco.activity

import android.com.atlascopco.Util.initAzureLogin
import android.os.Bundle
import android.webkit.WebView

class AzureWebview : BaseActivity() {
    private lateinit var speWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showLoading()

        speWebView = WebView(this)
        initAzureLogin(speWebView, this)

    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Save the state of the WebView
        speWebView.saveState(outState)
    }
}
