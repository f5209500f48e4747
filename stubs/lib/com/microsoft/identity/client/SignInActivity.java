/*
 * Stand-in for the sign-in client's interactive screen (the sign-in service can't be had here).
 * It signs in the account that the run names with -Dsignin.account=<user name>, with a token made
 * for this sign-in that names its account before the dot (base64url of the user name), as the
 * Graph stand-in reads it, and returns it under AccountManager's keys with the account type it was
 * asked for. -Dsignin.answer=cancel or =error makes it answer as a cancelled or failed sign-in, and
 * so does a run that names no account (cancel). It always finishes with a result intent.
 */
package com.microsoft.identity.client;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.util.UUID;

public class SignInActivity extends Activity {
    static final int RESULT_ERROR = RESULT_FIRST_USER;
    static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String username = System.getProperty("signin.account");
        String answer = System.getProperty("signin.answer", "");
        Intent result = new Intent();
        if (answer.equals("error")) {
            setResult(RESULT_ERROR, result.putExtra(EXTRA_ERROR, "Sign-in failed"));
        } else if (answer.equals("cancel") || username == null || username.isEmpty()) {
            setResult(RESULT_CANCELED, result);
        } else {
            String name = Base64.encodeToString(username.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, username)
                    .putExtra(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_TYPE))
                    .putExtra(AccountManager.KEY_AUTHTOKEN, name + "." + UUID.randomUUID());
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
