/*
 * Keeps app-wide state: at startup it restores cached QR history and user settings from Prefs, and
 * it holds the region list, from which it picks a default region and language based on the device
 * locale. Sign-in results come from two sources, an interactive MSAL token request or a token
 * stored in the system AccountManager, and both reach appMsalListener. That listener updates the
 * shared msalUser and then passes the outcome to every registered MsalListener. loginMsal only
 * prompts once initMsal has created the MSAL client; before that, it creates the client and checks
 * for a stored login instead.
 */
package android.com.atlascopco

import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.AccountManagerCallback
import android.app.Application
import android.com.atlascopco.Util.MsalListener
import android.com.atlascopco.Util.Prefs
import android.com.atlascopco.Util.QrHistoryManager
import android.com.atlascopco.Util.SCOPES
import android.com.atlascopco.Util.getAuthInteractiveCallback
import android.com.atlascopco.Util.makeRequest
import android.com.atlascopco.activity.BaseActivity
import android.com.atlascopco.model.MsalUser
import android.com.atlascopco.model.Regions
import android.com.atlascopco.model.UserSettings
import android.content.Context
import android.os.Bundle
import android.os.StrictMode

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.microsoft.identity.client.PublicClientApplication

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray

/**
 * Reads the companion's lateinit field on first use, so the first access must come after onCreate
 * has assigned it, or it throws.
 */
val prefs: Prefs by lazy {
    AtlasApp.prefs
}

class AtlasApp: Application() {

    val TAG = "AtlasApp"

    companion object {
        lateinit var prefs: Prefs
    }

    lateinit var accountManager: AccountManager
    val CACHE_QRHISTORY: String = "qrHistory"
    val CACHE_USERSETTING: String = "userSetting"
    val CACHE_REGIONS: String = "regions"
    lateinit var qrHistoryManager: QrHistoryManager
    lateinit var mUserSettings: UserSettings
    // MSAL
    var sampleApp: PublicClientApplication? = null

    val mFirebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this@AtlasApp).apply {
            setAnalyticsCollectionEnabled(true)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Prefs is created first because loadLocalCache and the top-level prefs both read it.
        prefs = Prefs(applicationContext)
        FirebaseApp.initializeApp(this)
        // Installs a VM policy built with no detections enabled.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        accountManager = AccountManager.get(applicationContext)
        loadLocalCache()
    }

    private fun loadLocalCache(){
        // checkSnModel runs only on a history restored from cache. Both branches assign the
        // lateinit fields, so they are always set once onCreate returns.
        val cachedQrHistory = prefs.loadCache(QrHistoryManager::class.java, CACHE_QRHISTORY)
        if (cachedQrHistory != null) {
            qrHistoryManager = cachedQrHistory
            qrHistoryManager.checkSnModel()
        } else {
            qrHistoryManager = QrHistoryManager()
        }
        mUserSettings = prefs.loadCache(UserSettings::class.java, CACHE_USERSETTING)
                ?: UserSettings()
    }

    //region Cache
    var mRegions = mutableListOf<Regions>()

    /**
     * Saves the raw JSON, then parses it with Gson and replaces the list contents in place, so
     * existing references to mRegions see the new entries. Choosing a default region runs only
     * after the list is filled.
     */
    fun updateRegions(jsonArray: JSONArray) {
        prefs.saveRegions(jsonArray)
        //-- Gson ---
        val type = object : TypeToken<List<Regions?>?>() {}.type
        val newList: List<Regions> = Gson().fromJson(jsonArray.toString(), type)
        mRegions.clear()
        mRegions.addAll(newList)
        initAppRegions()
    }

    /**
     * The new entry goes in at index 0, so the history is kept newest first. Passing null only
     * saves the current history again.
     */
    fun updateQrHistory(history: QrHistoryManager.History? = null) {
        if (history != null) qrHistoryManager.histories.add(0, history)
        prefs.saveCache(qrHistoryManager, CACHE_QRHISTORY)
    }

    fun saveUserSettings() {
        prefs.saveCache(mUserSettings, CACHE_USERSETTING)
    }

    //end region

    //region MSAL
    var msalUser = MsalUser()

    var msalListeners  = mutableListOf<MsalListener>()
    /**
     * The MSAL client is built once from the raw auth_config resource. Every call still starts a
     * fresh check for a stored system account.
     */
    fun initMsal() {
        if (sampleApp == null) {
           sampleApp = PublicClientApplication(applicationContext, R.raw.auth_config)
        }
        getExistingLogin(this)
    }

    /**
     * Removes every MSAL account and clears msalUser, but removes only the first system account of
     * type "Atlas Copco".
     */
    fun logoutMsal() {
        sampleApp?.let {
            val accountList = it.accounts
            for (acc in accountList) {
                it.removeAccount(acc)
            }
        }
        msalUser.logout()
        val allacc = accountManager.getAccountsByType("Atlas Copco")
        if (allacc != null && allacc.isNotEmpty()) {
            accountManager.removeAccountExplicitly(allacc[0])
        }
    }

    /**
     * Without a client, no prompt is shown; this call only initializes and looks for an existing
     * login.
     */
    fun loginMsal(act: BaseActivity) {
        if (sampleApp != null) {
            sampleApp!!
                .acquireToken(
                    act,
                    SCOPES,
                    getAuthInteractiveCallback(this, appMsalListener)
                )
        } else {
            initMsal()
        }
    }
    //endregion

    //region Interface ref
    private val appMsalListener = object: MsalListener {
        // msalUser is updated in place, so every listener receives the same shared instance.
        override fun onSuccess(newMsalUser: MsalUser) {
            msalUser.update(newMsalUser)
            for (i in msalListeners) {
                i.onSuccess(msalUser)
            }
        }

        // Logs out before notifying, so listeners see the signed-out state when onError reaches
        // them.
        override fun onError(msg: String) {
            logoutMsal()
            for (i in msalListeners) {
                i.onError(msg)
            }

        }
    }
    //endregion

    var firstRun = true

    //region Regions
    // Picks a region and language from the device locale when none is selected yet. The getter of
    // selectedRegion never gives null: unselected, it gives an empty Regions, which has no languages.
    private fun initAppRegions() : Unit {
        // Example: device country "DE" and language "fr", with region "de" offering languages [de,
        // en]. Region "de" is chosen and, since "fr" isn't offered, the language falls back to the
        // first entry, "de". If no region code matches the country, the "us" region with "en" is
        // used. That loop has no break, so the last "us" entry wins. Settings are saved even when
        // nothing matched.
        if (mUserSettings.selectedRegion?.language == null) {
            val def_code = Locale.getDefault().country
            var matchesOK = false
            for (zone in mRegions) {
                if (zone.code.equals(def_code, ignoreCase = true)) {
                    val def_lang = Locale.getDefault().language
                    mUserSettings.selectedRegion = zone

                    var hasLangInRegion = false
                    for (code in zone.language!!) {
                        if (code.code.equals(def_lang, ignoreCase = true)) {
                            hasLangInRegion = true
                            mUserSettings.userSelectedLanguage = def_lang
                            break
                        }
                    }
                    if (!hasLangInRegion) {
                        mUserSettings.userSelectedLanguage = zone.language?.get(0)?.code!!
                    }
                    matchesOK = true
                    break
                }
            }

            if (!matchesOK) {
                for (zone in mRegions) {
                    //select US
                    if (zone.code.equals("us", ignoreCase = true)) {
                        mUserSettings.selectedRegion = zone
                        mUserSettings.userSelectedLanguage = "en"
                    }
                }
            }
            saveUserSettings()
        }
    }
    //endregion

    //region Login MSAL

    fun getExistingAuthToken(account: Account, callback: AccountManagerCallback<Bundle>) {

    }

    /**
     * Runs on the main dispatcher and uses only the first "Atlas Copco" account. The token is
     * requested with notifyAuthFailure false, and the bearer is passed to makeRequest, which
     * reports through appMsalListener. When there is no account or an exception occurs,
     * onError("") is reported, which also logs out. When the token is null, nothing is reported.
     */
    fun getExistingLogin (ctx: Context) = GlobalScope.launch(Dispatchers.Main) {
        val accountList = accountManager.getAccountsByType("Atlas Copco")
        if (accountList != null && accountList.isNotEmpty()) {
            val acc = accountList[0]

            accountManager.getAuthToken(acc, "full", null, false, { future ->
                try {
                    val bnd = future.result
                    val bearer = bnd.getString(AccountManager.KEY_AUTHTOKEN)
                    if (bearer != null) makeRequest(
                        ctx,
                        appMsalListener,
                        bearer
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    appMsalListener.onError("")
                }
            }, null)
        }
        else {
            appMsalListener.onError("")
        }
    }
    //endregion
}
