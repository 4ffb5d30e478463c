/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
