// Stand-in for the sign-in service's com.adobe.creativesdk.foundation.auth.AdobeAuthException (the
// sign-in SDK is not served): the error a failed sign-in or sign-out reports.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {

    public AdobeAuthException(String message) {
        super(message);
    }

    public AdobeAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
