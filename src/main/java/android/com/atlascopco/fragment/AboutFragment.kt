/*
 * Shows the About screen by reading a bundled JSON asset into an AppConfig, filling the message
 * text and the app and OS version labels, and wiring a terms button. initUI runs from
 * onCreateView, so the asset read and the version lookup repeat each time the view is inflated.
 * Tapping the terms button opens the config's terms HTML through the activity's web view helper
 * and logs a click event. onResume logs a screen view after BaseFragment has notified the
 * activity.
 */
package android.com.atlascopco.fragment

import android.annotation.SuppressLint
import android.com.atlascopco.R
import android.com.atlascopco.activity.FRAGMENTS
import android.com.atlascopco.model.AppConfig
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class AboutFragment : BaseFragment() {
    lateinit var tMessage: TextView
    lateinit var tAppVersion: TextView
    lateinit var tOsVersion: TextView
    lateinit var btTerms: TextView

    override fun getFragmentType() = FRAGMENTS.ABOUT
    override fun getTitle() = resources.getString(R.string.About)

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_about, container, false)
        initUI(v)
        return v
    }

    @SuppressLint("SetTextI18n")
    protected fun initUI(v: View) {
        var appConfig: AppConfig? = null

        // The asset is read and parsed synchronously, so an IOException from the asset or a
        // JSONException from bad JSON escapes here and no view is returned.
        mainActivity.assets.open("TandC.txt")
                .bufferedReader().use { reader ->
                    appConfig = AppConfig(JSONObject(reader.readText()))
                }

        //Check the App Version
        var appV: String
        var osV: String


        osV = "OS Version: ${android.os.Build.VERSION.RELEASE}"
        // The version comes from the app's own package info; if the lookup fails, the label shows
        // dashes instead of crashing.
        try {
            appV = "App Version: ${mainActivity.packageManager.getPackageInfo(mainActivity.packageName, 0).versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            appV = "App Version: ---"
        }

        // Sets the header's title and image and hides the search row, which this screen does not
        // use.
        v.findViewById<TextView>(R.id.tTop).text = getString(R.string.About)
        v.findViewById<ImageView>(R.id.iTop).setImageResource(R.drawable.about_top)
        v.findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE

        btTerms = v.findViewById(R.id.bTermOfUse)
        tMessage = v.findViewById(R.id.tMessage)
        tAppVersion = v.findViewById(R.id.tAppVersion)
        tOsVersion = v.findViewById(R.id.tOsVersion)

        btTerms.setOnClickListener {
            // appConfig is assigned inside the use block before any click is possible, so the
            // non-null assertion holds once initUI has finished.
            mainActivity.openWebviewHtml(appConfig!!.termOfUse, getString(R.string.terms_of_use))
            logFirebaseAnalyticsClickEvent("Terms of use")
        }
        tAppVersion.text = appV
        tOsVersion.text = osV
        tMessage.text = appConfig!!.message
    }

    override fun onResume() {
        super.onResume()
        logFirebaseAnalyticsScreenView("About")
    }

    companion object {
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}
