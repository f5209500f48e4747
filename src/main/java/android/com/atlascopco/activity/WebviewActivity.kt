/*
 * Hosts a full-screen WebView that shows either a URL or an HTML string taken from the intent
 * extras, and answers the page's file inputs with a camera photo or a picked file. The chooser
 * lambda stores the WebView's callback in fileChooserCallback. It then starts either the camera or
 * a content picker, and onActivityResult delivers the result back and clears the stored state. If
 * the storage permission result arrives instead, capture is retried or the input is cancelled. The
 * page history is written to the instance-state bundle and restored from it when the activity is
 * recreated.
 */
package android.com.atlascopco.activity

import android.app.Activity
import android.com.atlascopco.Util.REQUEST_FILE
import android.com.atlascopco.Util.REQUEST_READ_STORAGE_PERMISSION
import android.com.atlascopco.Util.checkPermission
import android.com.atlascopco.Util.init
import android.com.atlascopco.Util.initWithHtml
import android.com.atlascopco.Util.initWithURL
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File
import java.io.IOException
import java.util.Date

class WebviewActivity : BaseActivity() {

    /**
     * Intent extra keys: EXT_URL takes precedence over EXT_HTML, so EXT_HTML must be present
     * whenever EXT_URL is absent.
     */
    companion object{
        val EXT_URL = "url"
        val EXT_HTML = "html"
        val EXT_TITLE = "title"
    }

    private lateinit var speWebView: WebView

    /**
     * Set only on the camera path, so onActivityResult can tell a photo result from a picker
     * result.
     */
    var imageUri:Uri? = null
    /**
     * The WebView callback waiting for an answer; it stays set until onActivityResult or a
     * permission denial answers it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showLoading()


        speWebView = WebView(this)

        // Returning true tells the WebView the chooser is handled here, which makes this activity
        // responsible for calling filePathCallback exactly once.
        val chooser = { filePathCallback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams ->
                        fileChooserCallback = filePathCallback
                        if (params.isCaptureEnabled) {
                            // When this is false nothing is started here; the capture is started
                            // by onRequestPermissionsResult once REQUEST_READ_STORAGE_PERMISSION
                            // is granted.
                            if (checkPermission(this)) {
                                imageCapture()
                            }
                        } else {
                            val i = Intent(Intent.ACTION_GET_CONTENT)
                            i.type = "*/*"
                            startActivityForResult(i, REQUEST_FILE)
                        }
                        true
                    }
        val url = intent.getStringExtra(EXT_URL)
        // A restored instance sets the same clients up, then rebuilds the page and its back
        // history from the bundle written in onSaveInstanceState; a fresh start loads the intent
        // extras instead.
        if(savedInstanceState != null) {
            // The chooser is passed only when a URL extra exists, so restored HTML pages get no
            // file-input handling.
            init(speWebView, this, chooserCallback = if (url != null) chooser else null)
            speWebView.restoreState(savedInstanceState)
        }
        else {
                if (url != null)
                    speWebView.initWithURL(url, this, chooser)
                else {
                    val html = intent.getStringExtra(EXT_HTML)
                    // The !! throws if the intent carries neither extra.
                    speWebView.initWithHtml(html!!, this)
                }
            }
        setContentView(speWebView)
        title = intent.getStringExtra(EXT_TITLE)
    }

    private fun imageCapture() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app resolves or no storage directory is obtained, nothing is launched.
        if (takePictureIntent.resolveActivity(packageManager) != null) {

            var storageDir: File? = null
            try {
                storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            if (storageDir != null) {
                // The millisecond timestamp gives each capture its own file name; the camera
                // writes the photo to this URI rather than returning it in the result intent.
                imageUri = Uri.fromFile(File(storageDir, "power_" + Date().time + ".jpg"))
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                startActivityForResult(takePictureIntent, REQUEST_FILE)
            }
        }
    }

    override fun onBackPressed() {

        // Back steps through the page history first and leaves the activity only when there is
        // nothing left to go back to.
        if(speWebView.canGoBack()){
            speWebView.goBack()
        }
        else
            super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView's history into the same bundle that restoreState reads in onCreate.
        speWebView.saveState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if( requestCode == REQUEST_FILE){
            fileChooserCallback?.run {
                if(resultCode == Activity.RESULT_OK) {
                    if (imageUri != null) {
                        // The camera returns no data URI, so the file URI chosen in imageCapture
                        // is delivered instead.
                        this.onReceiveValue(arrayOf(imageUri!!))
                    } else {
                        this.onReceiveValue(
                                WebChromeClient.FileChooserParams.parseResult(
                                        resultCode,
                                        data
                                )
                        )
                    }
                }
                else {
                    // A null value tells the WebView the chooser was cancelled, which leaves the
                    // input ready for another attempt.
                    this.onReceiveValue(null)
                }
            }

            // Both fields are reset so that a later picker result is not answered with a stale
            // camera URI.
            fileChooserCallback = null
            imageUri = null
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if( requestCode == REQUEST_READ_STORAGE_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                imageCapture()
            } else {
                // Denied: the page's pending file input is answered as cancelled.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = null
            }
        }
    }
}
