/*
 * Android binds to this service and gets the binder of an AccountAuthenticator created anew on
 * each bind.
 */
package android.com.atlascopco.service

import android.app.Service
import android.com.atlascopco.Util.AccountAuthenticator
import android.content.Intent
import android.os.IBinder

class AccountAuthenticatorService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return AccountAuthenticator(this).iBinder
    }
}
