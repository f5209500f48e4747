/*
 * Stand-in for the sign-in client: the sign-in service can't be had here. acquireToken signs in
 * plainly the account that the run names with -Dsignin.account=<user name>, with a token made for
 * this sign-in that names its account before the dot (base64url of the user name), as the Graph
 * stand-in reads it; -Dsignin.answer=cancel or =error makes it answer as a cancelled or failed
 * sign-in, and so does a run that names no account (cancel). The answer comes on the main thread.
 */
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.microsoft.identity.client.exception.MsalClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PublicClientApplication {
    private final List<IAccount> accounts = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public PublicClientApplication(Context context, int configFileResourceId) {
        // The configuration must exist; its values only matter to the real service.
        context.getResources().openRawResource(configFileResourceId);
    }

    public List<IAccount> getAccounts() {
        return new ArrayList<>(accounts);
    }

    public void removeAccount(IAccount account) {
        accounts.remove(account);
    }

    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        String username = System.getProperty("signin.account");
        String answer = System.getProperty("signin.answer", "");
        main.post(() -> {
            if (answer.equals("error")) {
                callback.onError(new MsalClientException("Sign-in failed"));
            } else if (answer.equals("cancel") || username == null || username.isEmpty()) {
                callback.onCancel();
            } else {
                String id = UUID.nameUUIDFromBytes(username.getBytes()).toString();
                IAccount account = new IAccount() {
                    public String getId() { return id; }
                    public String getUsername() { return username; }
                };
                accounts.add(account);
                String name = Base64.encodeToString(username.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                callback.onSuccess(new AuthenticationResult(name + "." + UUID.randomUUID(), account));
            }
        });
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
        // The stand-in answers acquireToken directly; no browser redirect comes back to it.
    }
}
