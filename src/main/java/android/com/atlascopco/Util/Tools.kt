package android.com.atlascopco.Util

import android.Manifest
import android.com.atlascopco.activity.BaseActivity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun WebView.initWithURL(
    url: String,
    act: BaseActivity,
    chooserCallback: ((valueCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams) -> Boolean)? = null
) {
    init(this, act, chooserCallback=chooserCallback)
    loadUrl(url)
}


fun WebView.initWithHtml(html: String, act: BaseActivity) {

    init(this,act)

    loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD>" +
            "<LINK href=\"file:///android_asset/styles.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
            "</HEAD><body>" +
            html +
            "</body></HTML>","text/html","UTF-8",null)
}


fun init(
    webView: WebView,
    act: BaseActivity,
    redirectCallback: ((uri: Uri) -> Unit)? = null,
    chooserCallback: ((valueCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams) -> Boolean)? = null,
) {
    // Lets pages in this WebView set and send cookies for other domains.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView,true)

    val client = object : WebViewClient() {

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            act.showLoading()
        }

        override fun onPageFinished(view: WebView, url: String) {
            act.dismissLoading()
            super.onPageFinished(view, url)
        }

        // Dismissing here as well as in onPageFinished hides the indicator as soon as content
        // becomes visible.
        override fun onPageCommitVisible(view: WebView, url: String) {
            super.onPageCommitVisible(view, url)
            act.dismissLoading()
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            act.dismissLoading()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            act.dismissLoading()
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // The redirect callback sees every navigation, including the whatsapp and mailto links
            // handled below.
            redirectCallback?.invoke(request.url)
            if (request.url != null){
                if (request.url.toString().startsWith("whatsapp://")) {

                    val intent = Intent(Intent.ACTION_VIEW, request.url)
                    // Without the messaging app installed nothing can open the link, and it is ignored.
                    try {
                        view.context.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                    }
                    return true
                }
            }
            if (request.url != null){
                if (request.url.toString().startsWith("mailto:")) {
                    act.sendEmail(request.url.toString().replace("mailto:",""))
                    return true
                }
            }
            // false lets the WebView load every other URL itself.
            return false

        }
    }

    val chromeClient = object :WebChromeClient() {

        override fun onShowFileChooser(
            webView: WebView?,
            valueCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {

            // true only when the chooser callback will answer valueCallback; false lets the WebView
            // cancel the file input itself.
            if (fileChooserParams != null && valueCallback != null && chooserCallback != null){
                return chooserCallback(valueCallback,fileChooserParams)
            }

            return false
        }
    }

    webView.webViewClient = client
    webView.webChromeClient = chromeClient

    webView.settings.javaScriptEnabled = true

    webView.settings.setSupportZoom(true)
    webView.settings.builtInZoomControls = true
    webView.settings.allowFileAccessFromFileURLs = false
    webView.settings.allowUniversalAccessFromFileURLs = false
    webView.settings.allowFileAccess= true;
}

fun initAzureLogin(
    webView: WebView,
    act: BaseActivity,
    redirectCallback: ((uri: Uri) -> Unit)? = null
){
}

/**
 * Sent with the permission request and returned with its result in the activity's
 * onRequestPermissionsResult.
 */
val REQUEST_READ_STORAGE_PERMISSION = 990
val REQUEST_FILE = 9879


/**
 * Returns false whenever the permission is missing, even while the request dialog is showing, so
 * the caller must wait for the permission result rather than retry on false.
 */
fun checkPermission(activity: AppCompatActivity): Boolean {

    var permissionGranted = true;

    if (ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        != PackageManager.PERMISSION_GRANTED
    ) {

        // Permission is not granted; request it
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            REQUEST_READ_STORAGE_PERMISSION
        )

        permissionGranted = false;
    }

    return permissionGranted;
}
