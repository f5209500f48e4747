/*
 * Gives the app's activities a shared base: a progress dialog created once and reused, typed
 * access to the application object, and helpers that reach other apps through intents. These
 * helpers cover QR scanning, composing email, opening another app or its store page, and Firebase
 * screen logging. Subclasses call them from their own lifecycle and menu code. The result of
 * showQRscanner comes back to the subclass's onActivityResult under
 * HomeFragment.REQUEST_CODE_QR_SCAN.
 */
package android.com.atlascopco.activity

import android.app.ProgressDialog
import android.com.atlascopco.AtlasApp
import android.com.atlascopco.R
import android.com.atlascopco.fragment.HomeFragment
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.blikoon.qrcodescanner.QrCodeActivity

import java.net.URLDecoder

open class BaseActivity : AppCompatActivity() {
    /**
     * Created on the first showLoading and reused afterwards, so repeated calls show the same
     * dialog instead of stacking new ones.
     */
    var prDialog: ProgressDialog? = null

    /**
     * The cast throws ClassCastException if the application object is not an AtlasApp.
     */
    val atlasApp: AtlasApp
        get() = application as AtlasApp

    fun showLoading() {
        // BadTokenException is swallowed, so a call made after the activity's window is gone shows
        // nothing instead of crashing.
        try {
            if (prDialog == null) {
                prDialog = ProgressDialog(this)
            }
            if (prDialog != null) {
                prDialog!!.setCancelable(true)
                prDialog!!.setMessage(getString(R.string.progress_dialog_please_wait))
                prDialog!!.show()
            }
        } catch (ignored: WindowManager.BadTokenException) {
        }

    }

    fun dismissLoading() {
        // Does nothing when no dialog was ever created; errors from dismissing a dialog whose
        // window is gone are ignored.
        try {
            if (prDialog != null) {
                prDialog!!.dismiss()
            }
        } catch (e: WindowManager.BadTokenException) {

        } catch (e: IllegalArgumentException) {

        }

    }

    fun showQRscanner() {
        val i = Intent(this@BaseActivity, QrCodeActivity::class.java)
        startActivityForResult(i, HomeFragment.REQUEST_CODE_QR_SCAN)
    }

    /**
     * Expects a mail link without its "mailto:", such as "info@example.com?subject=Hi%20there&body=See+you",
     * which gives the address "info@example.com", the subject "Hi there" and the body "See you".
     * The address, the subject and the body may each be missing.
     */
    fun sendEmail(email: String) {
        // With no "?" the query part is empty, split gives a single empty item, and subject and
        // body both decode to empty strings.
        val datas = email.substringAfter("?", "").split("&")
        val subject = URLDecoder.decode(datas.firstOrNull { it.startsWith("subject=") }.orEmpty().removePrefix("subject="), "UTF-8")
        val bodyValue = URLDecoder.decode(datas.firstOrNull { it.startsWith("body=") }.orEmpty().removePrefix("body="), "UTF-8")

        // ACTION_SENDTO with a "mailto:" address limits the chooser to email apps.
        val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Uri.decode(email.substringBefore("?")), null))

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyValue)
        startActivity(Intent.createChooser(emailIntent, ""))
    }
    fun sendFeedbackEmail(email: String = getString(R.string.startpage_contact_email)) {
        var versionName: String? = null
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Four blank lines come first so the user writes above the device details; the version
        // line is left out when the package lookup fails.
        var emailBody = "\n\n\n\n"
        if (versionName != null) {
            emailBody += "App Version: $versionName\n"
        }
        emailBody += "OS Version: " + Build.VERSION.RELEASE + "\n"
        emailBody += "Device: " + Build.MODEL
        val i = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null))
        i.putExtra(Intent.EXTRA_TEXT, emailBody)
        startActivity(Intent.createChooser(i, ""))
    }

    fun jumpToLightPower() {
        val packageName = "com.atlascopco.sizing"
        // A launch intent exists only when that package is installed; otherwise a market: URI
        // opens its store page.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            startActivity(intent)
        } else {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        }
    }

    fun logFirebaseAnalyticsScreenView(value: String) {
        val mFirebaseAnalytics = atlasApp.mFirebaseAnalytics
        // setCurrentScreen takes the current activity and the screen name; the class-override
        // argument is left null.
        mFirebaseAnalytics.setCurrentScreen(this, value, null)
    }
}
