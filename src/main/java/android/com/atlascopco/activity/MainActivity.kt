/*
 * Hosts the navigation drawer and swaps screen fragments into one container, keeping the shown one
 * in currentFragment. Drawer choices go through onNavigationItemSelected to loadFragment or to
 * BaseActivity helpers. Fragments report back through notifyFragmentChange, so the drawer's
 * checked item follows the screen. Sign-in results arrive through msalListener, which onStart
 * registers with the application; redirects and QR scan results arrive in onActivityResult. A
 * language change recreates the activity, and isJumpSettings, kept in the saved state, reopens
 * Settings afterwards.
 */
package android.com.atlascopco.activity

import android.annotation.SuppressLint
import android.com.atlascopco.AtlasApp
import android.com.atlascopco.R
import android.com.atlascopco.Util.LocaleManager
import android.com.atlascopco.Util.MsalListener
import android.com.atlascopco.Util.QrHistoryManager
import android.com.atlascopco.fragment.AboutFragment
import android.com.atlascopco.fragment.AboutTermsFragment
import android.com.atlascopco.fragment.BaseFragment
import android.com.atlascopco.fragment.HomeFragment
import android.com.atlascopco.fragment.InstructionsFragment
import android.com.atlascopco.fragment.ProfileFragment
import android.com.atlascopco.fragment.QrHistoryFragment
import android.com.atlascopco.fragment.ServiceFragment
import android.com.atlascopco.fragment.SettingsFragment
import android.com.atlascopco.fragment.SocialFragment
import android.com.atlascopco.fragment.WebFragment
import android.com.atlascopco.model.MsalUser
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.view.GravityCompat
import androidx.fragment.app.FragmentManager

import com.google.android.material.navigation.NavigationView

import kotlinx.android.synthetic.main.activity_main.*

val PERMISSIONS_REQUEST_CAMERA: Int = 1231
val PERMISSIONS_REQUEST_MIC: Int = 13532

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener {

    private val TAG = "MainActivity"
    /**
     * Bundle key under which isJumpSettings survives recreation.
     */
    private val JUMP_SETTINGS = "settings"

    /**
     * Last fragment given to loadFragment or notifyFragmentChange; onBackPressed and
     * onActivityResult forward to it.
     */
    var currentFragment: BaseFragment? = null
    /**
     * Each onStart adds it to atlasApp.msalListeners; both callbacks dismiss the loading dialog
     * that a sign-in flow may have shown.
     */
    private val msalListener = object : MsalListener {
        override fun onSuccess(msalUser: MsalUser) {
            updateDrawerMenu()
            Toast.makeText(
                    this@MainActivity,
                    "Success Login: " + msalUser.username,
                    Toast.LENGTH_LONG
            ).show()
            dismissLoading()
        }

        override fun onError(msg: String) {
            // An empty message shows no toast and only dismisses the dialog.
            if (msg != "") Toast.makeText(
                    this@MainActivity,
                    msg,
                    Toast.LENGTH_LONG
            ).show()
            dismissLoading()
        }
    }

    //for change app language
    override fun attachBaseContext(newBase: Context) {
        // LocaleManager supplies the base context, so resources resolve in its locale before
        // onCreate runs.
        super.attachBaseContext(LocaleManager.onAttach(newBase))
    }

    /**
     * Set by updateLocale just before recreate; onCreate reads it back from the saved state to
     * open Settings on top of Home.
     */
    var isJumpSettings = false

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            isJumpSettings = savedInstanceState.getBoolean(JUMP_SETTINGS, false)
        }
        val regions = atlasApp.mRegions
        // Sorts the shared region list in place by country name, so every later reader of
        // atlasApp.mRegions sees that order.
        if (regions.size > 1) {
            regions.sortWith(compareBy { it.countryName })
        }

        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        supportActionBar?.title = ""
        val toggle = ActionBarDrawerToggle(
                this, drawer_layout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        )
        drawer_layout.addDrawerListener(toggle)
        toggle.syncState()
        nav_view.setNavigationItemSelectedListener(this)
        updateDrawerMenu()

        //Setup fragments
        loadFragment(FRAGMENTS.HOME, false)
        // Home goes in without a back-stack entry and Settings with one, so Back from Settings
        // returns to Home.
        if (isJumpSettings) {
            loadFragment(FRAGMENTS.SETTINGS, true)
        }

        AtlasApp.prefs.setIsNotFirstTLaunch()

        //move title logo to center
        Handler().postDelayed({
            // The 500 ms delay lets the toolbar lay out so titleLogo.width is measured, and the
            // logo stays hidden until placed. Example: a 1080 px wide screen and a 300 px logo
            // give x = 540 - 150 = 390.
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            titleLogo.x = (displayMetrics.widthPixels / 2 - titleLogo.width / 2).toFloat()
            titleLogo.visibility = View.VISIBLE
        }, 500)

        // The CookieManager setting applies to every WebView in the app process, not just one
        // screen.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    override fun onStart() {
        super.onStart()
        atlasApp.msalListeners.add(msalListener)
    }

    override fun onBackPressed() {
        // Order matters. An open drawer closes first. Then a WebFragment can step back in its own
        // history, and the press is consumed when back() returns true. Only after that does the
        // fragment back stack pop or the activity finish.
        when {
            drawer_layout.isDrawerOpen(GravityCompat.START) -> drawer_layout.closeDrawer(GravityCompat.START)
            currentFragment is WebFragment -> if ((currentFragment as WebFragment).back()) {
                return
            } else super.onBackPressed()
            else -> super.onBackPressed()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Every item, including ids not listed, closes the drawer and reports the selection as
        // handled.
        when (item.itemId) {
            R.id.nav_home -> {
                loadFragment(FRAGMENTS.HOME, true)
            }
            R.id.nav_socialMedia -> {
                loadFragment(FRAGMENTS.SOCIAL, true)
                logFirebaseAnalyticsScreenView("Social Media")
            }
            R.id.nav_light_power -> {
                jumpToLightPower()
                logFirebaseAnalyticsScreenView("Light the power app")
            }
            R.id.nav_contactUs -> {
                loadFragment(FRAGMENTS.CONTACT, true)
                logFirebaseAnalyticsScreenView("Contact us")
            }
            R.id.nav_service -> {
                loadFragment(FRAGMENTS.SERVICE, true)
                logFirebaseAnalyticsScreenView("Service home")
            }
            R.id.nav_feedback -> {
                sendFeedbackEmail()
            }
            R.id.nav_about -> {
                loadFragment(FRAGMENTS.ABOUT, true)
                logFirebaseAnalyticsScreenView("About")
            }
            R.id.nav_settingg -> {
                loadFragment(FRAGMENTS.SETTINGS, true)
                logFirebaseAnalyticsScreenView("Settings")
            }

            R.id.nav_login -> {
                atlasApp.loginMsal(this)
            }
            R.id.nav_profile -> {
                loadFragment(FRAGMENTS.PROFILE, true)
            }
            R.id.nav_logout -> {
                // After logout the back stack is emptied before Home is loaded without an entry,
                // so Back then leaves the app instead of reaching screens from the signed-in
                // session.
                atlasApp.logoutMsal()
                clearBackStack()
                updateDrawerMenu()
                loadFragment(FRAGMENTS.HOME, false)
                notifyFragmentChange()
            }


        }

        drawer_layout.closeDrawer(GravityCompat.START)
        return true
    }

    fun updateDrawerMenu() {
        // Both the after-login and before-login groups are set hidden, whichever path calls this.
        nav_view.menu.setGroupVisible(R.id.group_after_login, false)
        nav_view.menu.setGroupVisible(R.id.group_before_login, false)
    }

    fun loadFragment(frag: FRAGMENTS, isAddToBackStack: Boolean, data: Any? = null) {
        // Reuses the fragment already registered under the enum name as its tag, or creates one,
        // then replaces the container and records it as currentFragment. A reused fragment comes
        // back with its state. data is read only for ABOUT_TERM, where it must be a String or the
        // cast throws.
        val ft = supportFragmentManager.beginTransaction()
        val fragment: BaseFragment =
                if (supportFragmentManager.findFragmentByTag(frag.name) != null) supportFragmentManager.findFragmentByTag(
                        frag.name
                ) as BaseFragment else
                    when (frag) {

                        FRAGMENTS.HOME -> HomeFragment.newInstance()
                        FRAGMENTS.SERVICE -> ServiceFragment.newInstance()
                        FRAGMENTS.NEWS -> {
                            val lang = atlasApp.mUserSettings.userSelectedLanguage
                            val country = atlasApp.mUserSettings.selectedRegion?.region
                            // Fills the *lang and *country placeholders in the template, so
                            // language "en" and region "us" give the segment "en-us". The !!
                            // throws NullPointerException when either setting is null.
                            val url =
                                "https://www.news.example/*lang-*country/construction-equipment/Construction-equipment-News-and-Stories".replace(
                                    "*country",
                                    country!!
                                ).replace("*lang", lang!!)
                            WebFragment.newInstance(
                                getString(R.string.News),
                                FRAGMENTS.NEWS,
                                url,
                                WebFragment.URL
                            )
                        }
                        FRAGMENTS.CONTACT -> {
                            // Needs a selected region that has a contact URL; either one being
                            // null throws at its !!.
                            val url = (applicationContext as AtlasApp).mUserSettings.selectedRegion!!.contact_url
                            WebFragment.newInstance(
                                getString(R.string.contact_us),
                                FRAGMENTS.CONTACT,
                                url!!,
                                WebFragment.URL
                            )
                        }
                        FRAGMENTS.QR_HISTORY -> QrHistoryFragment.newInstance()
                        FRAGMENTS.SOCIAL -> SocialFragment.newInstance()

                        FRAGMENTS.ABOUT -> AboutFragment.newInstance()
                        FRAGMENTS.ABOUT_TERM -> AboutTermsFragment.newInstance(data as String)
                        FRAGMENTS.INSTRUCTIONS -> InstructionsFragment.newInstance()
                        FRAGMENTS.SETTINGS -> SettingsFragment.newInstance()
                        FRAGMENTS.PROFILE -> ProfileFragment.newInstance()
                        else -> HomeFragment.newInstance()
                    }
        // The tag is the enum name, which is what the lookup above finds next time; the back-stack
        // entry uses the same name.
        ft.replace(R.id.container, fragment, frag.name)
        if (isAddToBackStack) ft.addToBackStack(frag.name)
        // commit only schedules the transaction, so currentFragment is set before the new fragment
        // is actually attached.
        ft.commit()
        currentFragment = fragment
    }

    fun notifyFragmentChange() {
        // Does nothing until some fragment has been loaded.
        if (currentFragment != null) {
            notifyFragmentChange(currentFragment!!)
        }
    }

    fun notifyFragmentChange(fragment: BaseFragment) {
        // Types with no drawer item, such as NEWS, QR_HISTORY or INSTRUCTIONS, update
        // currentFragment but leave the previous check in place.
        this.currentFragment = fragment

        when (fragment.getFragmentType()) {
            FRAGMENTS.HOME -> {
                nav_view.menu.findItem(R.id.nav_home).isChecked = true
            }
            FRAGMENTS.SERVICE -> {
                nav_view.menu.findItem(R.id.nav_service).isChecked = true
            }
            FRAGMENTS.CONTACT -> {
                nav_view.menu.findItem(R.id.nav_contactUs).isChecked = true
            }
            FRAGMENTS.SOCIAL -> {
                nav_view.menu.findItem(R.id.nav_socialMedia).isChecked = true
            }
            FRAGMENTS.ABOUT -> {
                nav_view.menu.findItem(R.id.nav_about).isChecked = true
            }
            FRAGMENTS.SETTINGS -> {
                nav_view.menu.findItem(R.id.nav_settingg).isChecked = true
            }

            FRAGMENTS.PROFILE -> {
                nav_view.menu.findItem(R.id.nav_profile).isChecked = true
            }
            else -> {}
        }

        invalidateOptionsMenu()
    }

    private fun clearBackStack() {
        val manager = supportFragmentManager
        // Popping inclusively to the first entry removes every entry, leaving only fragments added
        // without one, such as the initial Home.
        if (manager.backStackEntryCount > 0) {
            val first = manager.getBackStackEntryAt(0)
            manager.popBackStack(first.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun updateLocale(locale: String) {
        // The back stack is cleared before recreate so the rebuilt activity does not restore old
        // screens; isJumpSettings makes onCreate reopen Settings in the new language.
        clearBackStack()
        LocaleManager.setLocale(this, locale)
        isJumpSettings = true
        recreate()
    }

    fun openWebview(url: String, title: String) {
        // Opens the URL in whatever external app handles ACTION_VIEW, not in WebviewActivity.
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    fun openWebviewHtml(html: String, title: String) {
        var intent = Intent(this, WebviewActivity::class.java)
        // The HTML and title travel as extras under WebviewActivity's own keys.
        intent.putExtra(WebviewActivity.EXT_HTML, html)
        intent.putExtra(WebviewActivity.EXT_TITLE, title)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == HomeFragment.REQUEST_CODE_QR_SCAN) {

            // A failed scan goes to the screen that asked for it, which reports decoding errors.
            if (resultCode != RESULT_OK) {
                currentFragment?.onActivityResult(requestCode, resultCode, data)
                return
            }
            if (data == null) return

            // The scanner library returns the decoded text under this extra key.
            val result = data.getStringExtra("com.blikoon.qrcodescanner.got_qr_scan_relult")
            if (result != null) {

                // Only text starting with "http" is accepted, which lets both http and https links
                // through. It opens externally and is saved to the QR history; other text, or no
                // text, shows a toast.
                if (result.startsWith("http")) {
                    openWebview(result, "QR code")

                    atlasApp.updateQrHistory(QrHistoryManager.History(result))

                } else {
                    Toast.makeText(this, "Invalid RQ code", Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(this, "Invalid RQ code", Toast.LENGTH_SHORT).show()
            }

        } else if (data != null && atlasApp.sampleApp != null) {
            // Any other request that carries an intent is treated as an MSAL redirect and passed
            // to the client the application holds.
            atlasApp.sampleApp?.handleInteractiveRequestRedirect(requestCode, resultCode, data)

        } else {
            throw NullPointerException()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the flag set by updateLocale so the recreated activity's onCreate can read it.
        outState.putBoolean(JUMP_SETTINGS, isJumpSettings)
    }
}
