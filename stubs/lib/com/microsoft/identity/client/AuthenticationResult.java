/* Stand-in for the sign-in client (the sign-in service can't be had here): a granted token. */
package com.microsoft.identity.client;

public class AuthenticationResult {
    private final String accessToken;
    private final IAccount account;

    AuthenticationResult(String accessToken, IAccount account) {
        this.accessToken = accessToken;
        this.account = account;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public IAccount getAccount() {
        return account;
    }

    public String getUniqueId() {
        return account.getId();
    }
}
