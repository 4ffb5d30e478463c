/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.share.model;

import android.content.Intent;

/** Content for the share screen. */
public abstract class ShareContent {
    /** Puts the content into the share screen's intent; throws FacebookException when it cannot be shared. */
    public abstract void putInto(Intent intent);
}
