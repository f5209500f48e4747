/*
 * Handles sign-in through the MSAL library and the follow-up profile lookup on Microsoft Graph.
 * When the interactive callback gets a token, it registers an account with AccountManager under
 * the "full" token type and then calls makeRequest. makeRequest fetches /me with that token and
 * reports either an MsalUser or an error message through MsalListener. Each path of the
 * interactive flow ends in exactly one MsalListener call. The silent callback only logs.
 */
package android.com.atlascopco.Util

import android.accounts.Account
import android.accounts.AccountManager
import android.com.atlascopco.model.MsalUser
import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.AuthenticationResult
import com.microsoft.identity.client.exception.MsalClientException
import com.microsoft.identity.client.exception.MsalException
import com.microsoft.identity.client.exception.MsalServiceException
import com.microsoft.identity.client.exception.MsalUiRequiredException

val MSGRAPH_URL = "https://graph.microsoft.com/v1.0/me"
/**
 * Asks MSAL for the User.Read permission, which the /me call in makeRequest needs.
 */
val SCOPES = arrayOf("https://graph.microsoft.com/User.Read")

fun getAuthInteractiveCallback(context: Context, myCallback: MsalListener): AuthenticationCallback {
    return object : AuthenticationCallback {

        override fun onSuccess(authenticationResult: AuthenticationResult) {
            /* Successfully got a token, use it to call a protected resource - MSGraph */

            Log.d("", "Successfully authenticated")
            Log.d("", "ID Token received")

            val token = authenticationResult.accessToken
            if(token == null){
                myCallback.onError("unknow error")
            }else{
                val am = AccountManager.get(context)
                // The account is named after the MSAL user name and given the same type string
                // that invalidateToken uses in AccountAuthenticator.
                val acc = Account(authenticationResult.account.username, "Atlas Copco")
                // The MSAL uniqueId is stored as the account password; if the account already
                // exists, addAccountExplicitly returns false and keeps the old entry, while
                // setAuthToken still replaces the token.
                am.addAccountExplicitly(acc, authenticationResult.uniqueId, null)
                am.setAuthToken(acc, "full", authenticationResult.accessToken)
                // The profile lookup starts only after the token is stored, so AccountManager
                // already holds it when MsalListener hears back.
                makeRequest(context, myCallback, authenticationResult.accessToken)
            }
        }

        override fun onError(exception: MsalException) {
            /* Failed to acquireToken */
            Log.d("", "Authentication failed: $exception")
            // A null message is replaced with fixed text, so onError never receives null.
            val error = exception.message
            if (error != null){
                myCallback.onError(error)
            }else{
                myCallback.onError("failed to login - Unknown")
            }
        }

        override fun onCancel() {
            /* User canceled the authentication */
            myCallback.onError("User cancelled login.")
            Log.d("", "User cancelled login.")
        }
    }
}


/**
 * Outcomes of this callback are only logged; none of them reaches a listener.
 */
fun getAuthSilentCallback(): AuthenticationCallback {
    return object : AuthenticationCallback {

        override fun onSuccess(authenticationResult: AuthenticationResult) {
            /* Successfully got a token */
            Log.d("", "Successfully authenticated")


        }

        override fun onError(exception: MsalException) {
            /* Failed to acquireToken */
            Log.d("", "Authentication failed: $exception")

            if (exception is MsalClientException) {
                /* Exception inside MSAL */
            } else if (exception is MsalServiceException) {
                /* Exception when communicating with the STS */
            } else if (exception is MsalUiRequiredException) {
            }
        }

        override fun onCancel() {
            /* User canceled the authentication */
            Log.d("", "User cancelled login.")
        }
    }
}


/**
 * GET to MS Graph /me with the bearer token. Uses a new queue per call, stopped once the answer is in.
 */
fun makeRequest(context: Context, myCallback: MsalListener, token: String) {
    val queue = Volley.newRequestQueue(context)
    // Request the signed-in user's profile from MS Graph.
    val jsonObjectRequest = object : JsonObjectRequest(
        Request.Method.GET, MSGRAPH_URL, null,
        Response.Listener { response ->
            queue.stop()
            // Pass the user to the caller if the response has an id.
            if (response == null || response.optString("id", "") == "") {
                myCallback.onError("Null Response")
            } else {
                val me = MsalUser(response)
                myCallback.onSuccess(me)
            }
        },
        Response.ErrorListener { e ->
            queue.stop()
            Log.d("", "Error: $e")
            myCallback.onError(e.toString())

        }) {
        // The bearer header is built for each request from the captured token, and this map is the
        // only set of headers sent.
        override fun getHeaders(): MutableMap<String, String> {
            val params = HashMap<String, String>()
            params["Authorization"] = "Bearer $token"
            return params
        }
    }
    Log.d("", "Adding HTTP GET to Queue, Request: $jsonObjectRequest")
    // 3000 ms timeout, then one retry at 6000 ms (3000 + 3000 × 1), so about 9 s pass before the
    // error listener runs.
    jsonObjectRequest.retryPolicy = DefaultRetryPolicy(3000, 1, 1f)
    queue.add(jsonObjectRequest)

}
