/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.share.model;

import android.content.Intent;
import android.net.Uri;

/**
 * Build hands back one shared instance, so later setters alter content already built; the SDK
 * builds anew.
 */
public class ShareLinkContent extends ShareContent {
    private Uri contentUrl;
    private String quote;

    @Override
    public void putInto(Intent intent) {
        intent.putExtra("url", String.valueOf(contentUrl)).putExtra("quote", quote);
    }

    public static class Builder {
        private final ShareLinkContent content = new ShareLinkContent();

        public Builder setContentUrl(Uri contentUrl) {
            content.contentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            content.quote = quote;
            return this;
        }

        public ShareLinkContent build() {
            return content;
        }
    }
}
