/*
 * Stand-in for the sign-in client: the sign-in service can't be had here. acquireToken starts the
 * stand-in's sign-in screen (SignInActivity) for a result on the activity it is given, with the
 * account type that activity was asked to add; handleInteractiveRequestRedirect, which that
 * activity calls from onActivityResult, answers the callback from the screen's result: the account
 * signed in with its token, a cancel or an error.
 */
package com.microsoft.identity.client;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.microsoft.identity.client.exception.MsalClientException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PublicClientApplication {
    private final List<IAccount> accounts = new ArrayList<>();
    private static final int REQUEST_CODE = 1001;
    private AuthenticationCallback callback;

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
        this.callback = callback;
        Intent signIn = new Intent(activity, SignInActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, activity.getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        activity.startActivityForResult(signIn, REQUEST_CODE);
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
        AuthenticationCallback answer = callback;
        if (requestCode != REQUEST_CODE || answer == null) return;
        callback = null;
        if (resultCode == Activity.RESULT_OK) {
            String username = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            String id = UUID.nameUUIDFromBytes(username.getBytes()).toString();
            IAccount account = new IAccount() {
                public String getId() { return id; }
                public String getUsername() { return username; }
            };
            accounts.add(account);
            answer.onSuccess(new AuthenticationResult(data.getStringExtra(AccountManager.KEY_AUTHTOKEN), account));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            answer.onCancel();
        } else {
            answer.onError(new MsalClientException(data.getStringExtra(SignInActivity.EXTRA_ERROR)));
        }
    }
}
