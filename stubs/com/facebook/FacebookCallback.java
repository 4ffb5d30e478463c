/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
