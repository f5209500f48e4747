/*
 * Shows the start screen until three conditions hold, then opens MainActivity and finishes.
 * flag_wait is set after a one-second delay, flag_loading when the country list loads, and
 * flag_login after sign-in; skip() sets them all at once. Every path ends in openMain, which does
 * nothing while the activity is in the background, so onResume retries it. On a first launch the
 * delayed step shows the login layout instead of skipping.
 */
package android.com.atlascopco.activity

import android.Manifest
import android.com.atlascopco.AtlasApp
import android.com.atlascopco.R
import android.com.atlascopco.Util.ApiHelper
import android.com.atlascopco.Util.MsalListener
import android.com.atlascopco.model.MsalUser
import android.com.atlascopco.model.Regions
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.util.Calendar

class SplashActivity : BaseActivity() {
    /**
     * Set to true only, never cleared; openMain needs flag_wait, flag_loading and flag_login all
     * true.
     */
    var flag_loading = false
    var flag_wait = false
    var flag_login = false
    /**
     * Keeps the timer and the country request to one run per instance, although onStart runs on
     * every start.
     */
    var flag_isInit = false
    /**
     * True between onPause and onResume; it stops openMain from starting MainActivity while the
     * screen is not in front.
     */
    var flag_background = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Both the login button and the skip link call skip, so either opens MainActivity without
        // waiting for the timer or the country list.
        val bLogin = findViewById<Button>(R.id.bLogin)
        bLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                skip()
            }
        })

        findViewById<TextView>(R.id.bSkip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                skip();
            }
        })

        var tGreeting = findViewById<TextView>(R.id.tGreeting)
        // From 12:00 on, the greeting switches to the afternoon text; before that it keeps the
        // layout's default.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12) {
            tGreeting.setText(getString(R.string.afternoon))
        }
    }

    /**
     * Added to the application's list in onStart and removed in onStop, so sign-in results reach
     * it only while the activity is started.
     */
    val msalListener = object : MsalListener {
        override fun onSuccess(msalUser: MsalUser) {
            flag_login = true
            Toast.makeText(
                this@SplashActivity,
                "Success Login: " + msalUser.username,
                Toast.LENGTH_LONG
            ).show()
            skip()
        }

        override fun onError(msg: String) {
            if (msg != "")
                Toast.makeText(this@SplashActivity, msg, Toast.LENGTH_LONG).show()
            // On failure the login container is shown again so the user can retry or skip.
            findViewById<RelativeLayout>(R.id.loginContainer).visibility = View.VISIBLE
        }

    }

    override fun onStart() {
        super.onStart()

        atlasApp.msalListeners.add(msalListener)
        // init runs before the permission request; flag_isInit keeps its work from starting twice.
        init()



        handlePermission()
    }

    override fun onResume() {
        super.onResume()
        flag_background = false
        // Retries openMain in case the flags became true while the activity was paused.
        openMain()
    }

    override fun onPause() {
        super.onPause()
        flag_background = true
    }

    private fun init() {
        if (!flag_isInit) {
            flag_isInit = true
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    // After one second (1 * 1000 ms), the wait flag is set and logoutMsal is
                    // called before the first-launch check.
                    flag_wait = true
                    atlasApp.logoutMsal()

                    // The first-launch mark is written in MainActivity.onCreate, so the login
                    // layout appears until MainActivity has opened once.
                    if (AtlasApp.prefs.isNotFirstTLaunch()) {
                        skip()
                    } else {
                        findViewById<TextView>(R.id.bSkip).visibility = View.GONE
                        findViewById<Button>(R.id.bLogin).text = "Get Started!"
                        findViewById<RelativeLayout>(R.id.fullCoverImage).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.layoutLogin).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.loginContainer).visibility = View.VISIBLE

                    }
                }
            }, (1 * 1000).toLong())
            // Success sets only flag_loading. An error sets nothing, leaving skip as the way
            // forward.
            ApiHelper.getCountries(atlasApp, object : ApiHelper.ApiListener<MutableList<Regions>> {
                override fun onSuccess(result: MutableList<Regions>) {
                    flag_loading = true
                    openMain()
                }

                override fun onError(msg: String) {

                }

            })
        }
    }


    override fun onStop() {
        super.onStop()
        atlasApp.msalListeners.remove(msalListener)
    }

    /**
     * Also sets flag_isInit, so a later onStart does not start init again, then tries to open
     * MainActivity.
     */
    fun skip() {
        flag_loading = true
        flag_login = true
        flag_wait = true
        flag_isInit = true
        openMain()
    }

    private fun openMain() {
        if (flag_background) return
        // Example: after the timer (flag_wait) and a loaded list (flag_loading) but no sign-in,
        // flag_login is false and the screen stays; a skip then sets the last flag and opens
        // MainActivity.
        if (flag_wait && (flag_loading) && flag_login) {
            var intent = Intent(this, MainActivity::class.java)
            startActivity(intent)

            // finish takes the splash off the task, so Back from MainActivity does not return
            // here.
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry an intent reach the MSAL client; the rest are dropped.
        data?.apply {
            atlasApp.sampleApp?.handleInteractiveRequestRedirect(requestCode, resultCode, data)
        }

    }

    private fun handlePermission(): Boolean {
        // Asks for camera and microphone together when either is missing, under
        // PERMISSIONS_REQUEST_CAMERA; the returned flag is true only when both were already
        // granted.
        val flag = (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED)
        if (!flag)
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                PERMISSIONS_REQUEST_CAMERA
            )
        return flag
    }


}
