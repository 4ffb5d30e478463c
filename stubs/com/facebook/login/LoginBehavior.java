/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
