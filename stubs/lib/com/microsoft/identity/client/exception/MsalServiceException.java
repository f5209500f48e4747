/* Stand-in for the sign-in client's exceptions (the sign-in service can't be had here). */
package com.microsoft.identity.client.exception;

public class MsalServiceException extends MsalException {
    public MsalServiceException(String message) {
        super(message);
    }
}
