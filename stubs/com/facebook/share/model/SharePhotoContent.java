/* Stand-in for the Facebook SDK (no registry here serves it): only what FBSDKManager calls. */
package com.facebook.share.model;

import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos = new ArrayList<>();

    @Override
    public void putInto(Intent intent) {
        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        for (SharePhoto photo : photos) {
            // Only a bitmap counts here; the SDK also accepts a photo given an image URI.
            if (photo.bitmap == null) {
                throw new FacebookException("Cannot share a photo without an image.");
            }
            bitmaps.add(photo.bitmap);
            captions.add(photo.caption);
        }
        intent.putParcelableArrayListExtra("photos", bitmaps).putStringArrayListExtra("captions", captions);
    }

    public static class Builder {
        private final SharePhotoContent content = new SharePhotoContent();

        public Builder addPhoto(SharePhoto photo) {
            content.photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return content;
        }
    }
}
