/* Stand-in for Google Sign-In and Tasks (no registry here serves them): only what GPLoginManager calls. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
