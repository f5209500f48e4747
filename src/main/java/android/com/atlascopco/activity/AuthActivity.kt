/*
 * Runs an interactive MSAL sign-in as the screen of an account authenticator and reports the
 * outcome to the account framework. onCreate builds the MSAL client from the raw auth_config
 * resource and starts acquireToken at once. The browser round trip comes back through
 * onActivityResult. That method hands the result to the same client, then sets the account result
 * and finishes.
 */
package android.com.atlascopco.activity

import android.accounts.AccountAuthenticatorActivity
import android.com.atlascopco.R
import android.com.atlascopco.Util.MsalListener
import android.com.atlascopco.Util.SCOPES
import android.com.atlascopco.Util.getAuthInteractiveCallback
import android.com.atlascopco.model.MsalUser
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.microsoft.identity.client.PublicClientApplication

class AuthActivity : AccountAuthenticatorActivity() {
    /**
     * Set in onCreate and read in onActivityResult, so a result can only be handled after onCreate
     * has run.
     */
    lateinit var sampleApp: PublicClientApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_auth)

        val context: Context = this

        sampleApp = PublicClientApplication(context, R.raw.auth_config)
        Log.d("MSAL+Custom", "Initialized MSAL")

        sampleApp.acquireToken(
            this,
            SCOPES,
            getAuthInteractiveCallback(context, object : MsalListener {
                override fun onSuccess(newMsalUser: MsalUser) {
                }

                override fun onError(msg: String) {
                }
            })
        )
        Log.d("MSAL+Custom", "Acquiring token through interactive login")

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d("MSAL+Custom", "Received data from browser")

        // Hands the redirect to the client created in onCreate, which completes the acquireToken
        // call started there.
        sampleApp.handleInteractiveRequestRedirect(requestCode, resultCode, data)

        // The account counts as added only when the returned intent carries "authtoken"; otherwise
        // (also when the sign-in screen was left with no result) the caller gets RESULT_CANCELED.
        // Both paths finish the activity.
        if (data != null && data.hasExtra("authtoken")) {
            Log.d("MSAL+Custom", "Atlas Copco account added")
            // Gives the extras to the account framework's response, which is delivered when the
            // activity finishes; setResult alone reaches only a caller that started this activity
            // for a result.
            setAccountAuthenticatorResult(data.extras)
            setResult(RESULT_OK, data)
        } else {
            Log.d("MSAL+Custom", "Failed to add account!")
            setResult(RESULT_CANCELED, data)
        }
        finish()
    }
}
