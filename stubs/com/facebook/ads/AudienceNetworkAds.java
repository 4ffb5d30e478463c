/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.ads;

import android.content.Context;

/** Audience Network start-up: there is no ad server here, so it reports itself ready. */
public final class AudienceNetworkAds {
    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public static final class InitResult {
        private final String message;

        InitResult(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public static final class InitSettingsBuilder {
        private InitListener listener;

        public InitSettingsBuilder withInitListener(InitListener listener) {
            this.listener = listener;
            return this;
        }

        public void initialize() {
            if (listener != null) {
                listener.onInitialized(new InitResult("Audience Network initialized"));
            }
        }
    }
}
