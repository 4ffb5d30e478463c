/* Stand-in for Google Sign-In and Tasks (no registry here serves them): only what GPLoginManager calls. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** The signed-in account is remembered until signOut. */
public final class GoogleSignIn {
    static GoogleSignInAccount signedIn;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** The sign-in screen's result: its "idToken" extra signs the account in; none is a failure. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String idToken = data == null ? null : data.getStringExtra("idToken");
        if (idToken == null) {
            return Task.forException(new ApiException("Sign-in was cancelled or failed."));
        }
        signedIn = new GoogleSignInAccount(idToken);
        return Task.forResult(signedIn);
    }
}
