/*
 * Connects the app's accounts to the platform AccountManager. The companion helpers work on a
 * shared AccountManager and each throws when it is still null. They store an account with its
 * password and a "full" token, request a token off the main thread, or invalidate one. The
 * authenticator instance answers framework calls: getAuthToken returns a cached token or an Intent
 * for AuthActivity, and addAccount always returns an Intent for AuthActivity. Both Intents carry
 * the AccountAuthenticatorResponse so AuthActivity can complete the framework's pending request.
 */
package android.com.atlascopco.Util

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.com.atlascopco.Config
import android.com.atlascopco.activity.AuthActivity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class AccountAuthenticator(ctx:Context): AbstractAccountAuthenticator(ctx), Config {

    companion object {

        // shared AccountManager, must be set before the helpers below are used
        var accountManager: AccountManager? = null

        /**
         * Stores the account with no user data, then its token under the "full" type, the same
         * type name getAuthInteractiveCallback uses.
         */
        fun saveAccount(account: Account, pw: String, token: String){
            if(accountManager == null) {
                throw Exception("accountManager in AccountAuthenticator is null.")
            }

            // The account is added first so the token set on the next line has an account to
            // attach to.
            accountManager!!.addAccountExplicitly(account, pw, null)
            accountManager!!.setAuthToken(account, "full", token)
        }

        fun getExistingAccountAuthToken(account: Account, authTokenType: String) {
            if(accountManager == null) {
                throw Exception("accountManager in AccountAuthenticator is null.")
            }
            // With no activity and notifyAuthFailure false, an authenticator that answers with an
            // Intent instead of a token puts that Intent in the future's bundle, with no
            // KEY_AUTHTOKEN.
            val future = accountManager!!.getAuthToken(account,  authTokenType, null, false, null, null)


            // Reading future.result blocks until the authenticator answers, so it runs on a new
            // thread; any failure, such as a cancelled operation or an authenticator error, is
            // only printed.
            val run = Runnable {
                try {
                    val result = future.result
                    result.getString(AccountManager.KEY_AUTHTOKEN)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Thread(run).start()
        }


        fun invalidateToken(token: String){

            if(accountManager == null) {
                throw Exception("accountManager in AccountAuthenticator is null.")
            }
            // Must equal the account type used when accounts are built in
            // getAuthInteractiveCallback, or no cached token of those accounts matches.
            val accountType = "Atlas Copco"

            accountManager!!.invalidateAuthToken(accountType, token)
        }

    }


    /**
     * Used for the AccountManager lookup in getAuthToken and as the source Context of the
     * AuthActivity Intents.
     */
    private var context: Context? = null

    init {
        context = ctx
    }
    override fun getAuthTokenLabel(authTokenType: String?): String? {
        TODO("not implemented")
    }

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ): Bundle? {
        TODO("not implemented")
    }

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {
        TODO("not implemented")
    }

    /**
     * A non-empty cached token is returned directly. Otherwise the reply carries an Intent for
     * AuthActivity under KEY_INTENT, with the response attached so the request can be completed later.
     */
    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ): Bundle? {


        val am = AccountManager.get(context)
        // peekAuthToken only reads the cache and does not call back into this authenticator.
        var authToken = am.peekAuthToken(account, authTokenType)

        // An empty cached token becomes null when a password is stored; with no password it stays
        // an empty string, so the "full" extra below carries either null or "".
        if (authToken.isNullOrEmpty() && am.getPassword(account) != null) {
            authToken = null
        }

        if (authToken != null && authToken.isNotEmpty()) {
            val result = Bundle()
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account?.name)
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account?.type)
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken)
            return result
        }

        val intent = Intent(context, AuthActivity::class.java)
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account?.name)
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account?.type)
        // The extra key matches the token type used in saveAccount; on this path it never holds a
        // usable token.
        intent.putExtra("full", authToken)

        val bundle = Bundle()
        bundle.putParcelable(AccountManager.KEY_INTENT, intent)

        return bundle
    }


    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<out String>?
    ): Bundle? {
        TODO("not implemented")
    }

    override fun editProperties(
        response: AccountAuthenticatorResponse?,
        accountType: String?
    ): Bundle? {
        return Bundle()
    }
    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<out String>?,
        options: Bundle?
    ): Bundle? {

        // open the sign-in screen to add an Atlas Copco account
        val intent = Intent(context, AuthActivity::class.java)
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
        // getAuthToken's Intent has no "addAccount" extra, so this flag tells AuthActivity which
        // of the two calls launched it.
        intent.putExtra("addAccount", true)
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)

        Log.d("MSAL+Custom", "Add Atlas Copco account selected")

        val bundle = Bundle()
        bundle.putParcelable(AccountManager.KEY_INTENT, intent)

        return bundle


    }


}
