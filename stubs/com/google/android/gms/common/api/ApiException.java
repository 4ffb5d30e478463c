/* Stand-in for Google Sign-In and Tasks (no registry here serves them): only what GPLoginManager calls. */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
