/* Stand-in for the sign-in client (the sign-in service can't be had here): a signed-in account. */
package com.microsoft.identity.client;

public interface IAccount {
    String getId();

    String getUsername();
}
