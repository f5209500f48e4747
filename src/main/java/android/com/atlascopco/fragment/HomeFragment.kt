/*
 * Builds the home screen: a search box that opens a web search, and three rows of two cards each
 * that open web pages, the QR scanner, the scan history or the light-power screen. Every card
 * click and every search logs an analytics click event. onCreateView inflates the layout and
 * passes it to initUI, which sets up every listener and then appends the rows. The scanner is
 * reached only through a runtime permission request, whose answer arrives in
 * onRequestPermissionsResult. onActivityResult shows an alert when a returned intent carries a
 * decoding error, and onResume logs a screen view.
 */
package android.com.atlascopco.fragment

import android.app.Activity
import android.com.atlascopco.R
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.activity.PERMISSIONS_REQUEST_CAMERA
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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

class HomeFragment : BaseFragment() {



    override fun getFragmentType(): FRAGMENTS {
        return FRAGMENTS.HOME
    }
    override fun getTitle(): String {
        return resources.getString(R.string.home)
    }


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_home, container, false)

        initUI(v)

        return v
    }

    protected fun initUI(v: View) {
        // Pressing the keyboard action sends the typed text, encoded, as the "sn" query value. Returning
        // true consumes the action, so no other editor handling follows.
        v.findViewById<EditText>(R.id.eSearch).setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, event ->
            mainActivity.openWebview(
                    "http://constructionequipment.atlascopco.com/atlascopcoportal?sn=" + Uri.encode(textView!!.text.toString()), "Search")
            // The EditText is looked up again from the root view instead of using textView. The
            // logged label is the raw typed text, not the encoded query.
            logFirebaseAnalyticsClickEvent(v.findViewById<EditText>(R.id.eSearch)?.text.toString())

            true
        })
        // vContent is the container that receives the three rows at the end of initUI.
        var parent = v.findViewById<LinearLayout>(R.id.vContent);



        // Each row is a separate inflation of the same item layout, so the ids card1, card2,
        // iFirst and lblFirst repeat across rows. They must be looked up through the row, not
        // through v. With a null root nothing is attached, and the row has no layout params until
        // they are set below.
        var buttonsGroup1 = LayoutInflater.from(context).inflate(R.layout.layout_home_item, null, true);
        var buttonsGroup2 = LayoutInflater.from(context).inflate(R.layout.layout_home_item, null, true);
        var buttonsGroup3 = LayoutInflater.from(context).inflate(R.layout.layout_home_item, null, true);



        // First row: the left card starts the scanner flow and the right card opens the product
        // catalogue.
        run {
            buttonsGroup1.findViewById<ImageView>(R.id.iFirst).setImageResource(R.drawable.qrcode_scan)
            buttonsGroup1.findViewById<TextView>(R.id.lblFirst).text = getString(R.string.home_scan)
            buttonsGroup1.findViewById<ImageView>(R.id.iSecond).setImageResource(R.drawable.home_web)
            buttonsGroup1.findViewById<TextView>(R.id.lblSecond).text = getString(R.string.home_discover)
            buttonsGroup1.findViewById<CardView>(R.id.card1).setOnClickListener {
                // The click only sets off the permission request here. The analytics event is
                // logged whether or not the scanner later opens.
                if (handlePermission()) mainActivity.showQRscanner()
                logFirebaseAnalyticsClickEvent("Scan your QR code")
            }
            buttonsGroup1.findViewById<CardView>(R.id.card2).setOnClickListener {
                // The URL's "*lang" and "*country" placeholders are replaced by the user's
                // language and region code, so language "en" with code "uk" gives
                // ".../en-uk/construction-equipment/products". The !! operators throw if the
                // language, the region or its code is null.
                val lang = atlasApp.mUserSettings.userSelectedLanguage
                val country = atlasApp.mUserSettings.selectedRegion!!.code!!
                mainActivity.openWebview(
                        "https://www.atlascopco.com/*lang-*country/construction-equipment/products".replace("*lang", lang!!).replace("*country", country),
                        "Search")
                logFirebaseAnalyticsClickEvent("Discover our products")

            }
        }

        // Second row: the in-app scan history, and a fixed quote page whose title reuses the
        // card's label string.
        run {
            buttonsGroup2.findViewById<ImageView>(R.id.iFirst).setImageResource(R.drawable.ic_qr_list)
            buttonsGroup2.findViewById<TextView>(R.id.lblFirst).text = getString(R.string.home_scanned)
            buttonsGroup2.findViewById<ImageView>(R.id.iSecond).setImageResource(R.drawable.ic_chat)
            buttonsGroup2.findViewById<TextView>(R.id.lblSecond).text = getString(R.string.home_ask)
            buttonsGroup2.findViewById<CardView>(R.id.card1).setOnClickListener {
                mainActivity.loadFragment(FRAGMENTS.QR_HISTORY, true)
                logFirebaseAnalyticsClickEvent("My scanned machines")
            }
            buttonsGroup2.findViewById<CardView>(R.id.card2).setOnClickListener {


                mainActivity.openWebview(
                        "https://www.atlascopco.com/en-uk/construction-equipment/power-connect-app-ask-for-a-quote",
                        getString(R.string.home_ask))
                logFirebaseAnalyticsClickEvent("Ask for a quote")
            }
        }

        // Third row: both cards go to the same light-power screen and differ only in their
        // analytics label.
        run {
            buttonsGroup3.findViewById<ImageView>(R.id.iFirst).setImageResource(R.drawable.home_ligh)
            buttonsGroup3.findViewById<TextView>(R.id.lblFirst).text = getString(R.string.home_find_generator)
            buttonsGroup3.findViewById<ImageView>(R.id.iSecond).setImageResource(R.drawable.home_ligh_purple)
            buttonsGroup3.findViewById<TextView>(R.id.lblSecond).text = getString(R.string.home_find_light)
            buttonsGroup3.findViewById<CardView>(R.id.card1).setOnClickListener {
                mainActivity.jumpToLightPower()
                logFirebaseAnalyticsClickEvent("Light the power - generator")
            }
            buttonsGroup3.findViewById<CardView>(R.id.card2).setOnClickListener {
                mainActivity.jumpToLightPower()
                logFirebaseAnalyticsClickEvent("Light the power - light tower")
            }
        }


        // One LayoutParams object is shared by all three rows. It gives full width, wrapped height
        // and weight 1, so the rows get equal shares of any weighted space in vContent.
        var params: LinearLayout.LayoutParams =  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.weight = 1f
        buttonsGroup1.layoutParams = params
        buttonsGroup2.layoutParams = params
        buttonsGroup3.layoutParams = params

        // Rows are added in this order, so group 1 is shown first.
        parent.addView(buttonsGroup1)
        parent.addView(buttonsGroup2)
        parent.addView(buttonsGroup3)

    }

    /**
     * Only non-OK results are handled here; an OK result goes to super and nothing else.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            Log.d("", "COULD NOT GET A GOOD RESULT.")
            if (data == null)
                return
            //Getting the passed result
            val result = data.getStringExtra("com.blikoon.qrcodescanner.error_decoding_image")
            if (result != null) {
                // context!! throws if the fragment is no longer attached when the result arrives.
                val alertDialog = AlertDialog.Builder(context!!).create()
                alertDialog.setTitle("Scan Error")
                alertDialog.setMessage("QR Code could not be scanned")
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialog, which -> dialog.dismiss() }
                alertDialog.show()
            }
        }
    }

    // Always asks for the permissions; the scanner is opened from onRequestPermissionsResult
    private fun handlePermission(): Boolean {
        ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.CAMERA)
        ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE)


        requestPermissions(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE), PERMISSIONS_REQUEST_CAMERA)
        return false
    }
    /**
     * Any request code other than PERMISSIONS_REQUEST_CAMERA is ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int,  permissions: Array<String>,  grantResults: IntArray) {
        when (requestCode) {
            // An empty grant array, as when the request is interrupted, does nothing. Otherwise a
            // single denial shows a toast and returns, so the scanner opens only when both camera
            // and storage were granted.
            PERMISSIONS_REQUEST_CAMERA -> if (grantResults.size > 0) {

                for (result in grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(mainActivity, "Permission Denial.", Toast.LENGTH_SHORT).show()
                        return
                    }

                mainActivity.showQRscanner()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        logFirebaseAnalyticsScreenView("Home")

    }

    companion object {
        val REQUEST_CODE_QR_SCAN = 101

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
