/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
