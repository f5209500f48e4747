/* Stand-in for the sign-in client's exceptions (the sign-in service can't be had here). */
package com.microsoft.identity.client.exception;

public class MsalClientException extends MsalException {
    public MsalClientException(String message) {
        super(message);
    }
}
