/*
 * Receives the sign-in result: the Graph user profile or an error message.
 */
package android.com.atlascopco.Util

import android.com.atlascopco.model.MsalUser

interface MsalListener {
    fun onSuccess(msalUser: MsalUser)
    fun onError(msg : String)
}
