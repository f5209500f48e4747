/*
 * Drives the service screen, which has a serial-number search field, a QR scan button and a button
 * for the scan history. Submitting the search opens a portal URL in the main activity's webview. A
 * tap on scan first checks the camera permission. If the permission is missing it is requested,
 * and onRequestPermissionsResult opens the scanner once it is granted. A successful scan arrives
 * in onActivityResult under REQUEST_CODE_QR_SCAN. The decoded text is opened in WebviewActivity
 * and then handed to atlasApp.updateQrHistory as a new History entry.
 */
package android.com.atlascopco.fragment

import android.Manifest
import android.app.Activity
import android.com.atlascopco.R
import android.com.atlascopco.Util.QrHistoryManager
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.activity.WebviewActivity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Fragment for Service
 *
 */
class ServiceFragment : BaseFragment() {


    companion object {
        fun newInstance(): ServiceFragment {
            return ServiceFragment()
        }

        /**
         * onActivityResult acts on a successful result only when it carries this request code.
         */
        val REQUEST_CODE_QR_SCAN = 101
        /**
         * Tags the camera request in handlePermission so onRequestPermissionsResult can recognise
         * its answer.
         */
        private var PERMISSIONS_REQUEST_CAMERA = 1231
    }

    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.SERVICE
    }

    override fun getTitle(): String {
        return resources.getString(R.string.Service)
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_service, container, false)

        initUI(v)

        return v
    }

    /// UI
    protected fun initUI(v: View) {
        // set top logo
        v.findViewById<ImageView>(R.id.iTop)?.setImageResource(R.drawable.service_top)
        v.findViewById<TextView>(R.id.tTop)?.text = getString(R.string.Service)


        val eSearch = v.findViewById<EditText>(R.id.eSearch)
        // Runs for every editor action, since actionId is not checked, and returns true to consume
        // it. The field text is URL-encoded before it is appended, so "AB 12" becomes sn=AB%2012.
        eSearch?.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, _ ->
            mainActivity.openWebview("http://equipment.example/portal?sn=" + Uri.encode(textView!!.text.toString()), "Search")
            logFirebaseAnalyticsClickEvent(v.findViewById<EditText>(R.id.eSearch)?.text.toString())
            true
        })


        val scanButton = v.findViewById<View>(R.id.cScan)
        scanButton?.setOnClickListener {
            // When the permission is not yet granted, the scanner is not shown here; it opens
            // later from onRequestPermissionsResult. The click is logged in both cases.
            if (handlePermission()) {
                mainActivity.showQRscanner()
            }

            logFirebaseAnalyticsClickEvent("Scan your QR code")
        }

        val historyButton = v.findViewById<View>(R.id.cHistory)
        historyButton?.setOnClickListener {
            mainActivity.loadFragment(FRAGMENTS.QR_HISTORY, true)

            logFirebaseAnalyticsClickEvent("My scanned machines")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //check data
        if (resultCode != Activity.RESULT_OK) {
            Log.d("", "COULD NOT GET A GOOD RESULT.")
            if (data == null)
                return
            //Getting the passed result
            val error = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image")
            if (error != null) {
                val alertDialog = AlertDialog.Builder(context!!).create()
                alertDialog.setTitle("Scan Error")
                alertDialog.setMessage("QR Code could not be scanned")
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialog, which -> dialog.dismiss() }
                alertDialog.show()
            }
            return
        }
        // Reached only for RESULT_OK.
        if (requestCode == REQUEST_CODE_QR_SCAN) {
            if (data == null)
                return
            //Getting the passed result
            val result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult")

            val intent = Intent(context!!, WebviewActivity::class.java)
            intent.putExtra(WebviewActivity.EXT_URL, result)
            intent.putExtra(WebviewActivity.EXT_TITLE, "QR code")
            startActivity(intent)

            // have toupdate History now
            atlasApp.updateQrHistory(QrHistoryManager.History(result!!))
        }
    }

    /**
     * Returns true only if the camera permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, so the caller does nothing more for that click.
     */
    private fun handlePermission(): Boolean {
        val permissionCheck = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA)

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(mainActivity, permissions, PERMISSIONS_REQUEST_CAMERA)

            return false
        }

        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // Only one permission was requested, so only the first entry is checked. An empty
            // array, as for a cancelled request, leaves the scanner closed.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mainActivity.showQRscanner()
            }
        }
    }

    /**
     * Runs on every resume, so a return to this screen logs another screen view.
     */
    override fun onResume() {
        super.onResume()

        // save Firebase Analytics
        logFirebaseAnalyticsScreenView("Service")
    }

}
