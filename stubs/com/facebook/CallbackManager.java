/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Routes the result of a Facebook screen (login, share), by its request code, to the callback
 * registered for it: RESULT_CANCELED is a cancel, an "error" extra an error, anything else a success.
 */
public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

    /** success turns the screen's result into the callback's result, or throws FacebookException. */
    public <R> void registerCallback(int requestCode, final FacebookCallback<R> callback,
            final Function<Intent, R> success) {
        handlers.put(requestCode, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else {
                try {
                    callback.onSuccess(success.apply(data));
                } catch (FacebookException e) {
                    callback.onError(e);
                }
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
        if (handler != null) {
            handler.accept(resultCode, data);
        }
        return handler != null;
    }
}
