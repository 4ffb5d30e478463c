/*
 * Robolectric tests for the "facebook" manager, reached through XAMain's JS entry: login, logout,
 * the share types and event uploads. Most flows send a call, answer the Activity request it
 * started with a result code and an Intent, then read the single JSON reply. Login replies "0" on
 * success and "1" on error; shares reply "0", "1" or "2" for success, error and cancel. Uploads
 * are checked through the messages logged under the "AppEvents" tag.
 */
package com.prireza.main;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class FacebookJobsTest extends Harness {
    /**
     * Checks that login started its request under LoginManager's request code, then answers it;
     * the Intent's extras shape the reply.
     */
    private void login(Intent answer) {
        call("facebook", "login", "{}");
        assertEquals(LoginManager.REQUEST_CODE, started().requestCode);
        answer(LoginManager.REQUEST_CODE, Activity.RESULT_OK, answer);
    }

    private JSONObject share(String params, int resultCode, Intent answer) {
        // Clears earlier replies, so onlyReply returns this share's reply alone.
        replies.clear();
        call("facebook", "share", params);
        assertEquals(ShareDialog.REQUEST_CODE, started().requestCode);
        answer(ShareDialog.REQUEST_CODE, resultCode, answer);
        return onlyReply();
    }

    @Test
    public void loginRepliesWithUserIdAndToken() throws Exception {
        initAll();
        login(new Intent().putExtra("userId", "42").putExtra("token", "t-42"));
        JSONObject reply = onlyReply();
        assertEquals("login", reply.getString("callbackType"));
        assertEquals("0", reply.getString("code"));
        assertEquals("42", reply.getString("userId"));
        assertEquals("t-42", reply.getString("token"));
    }

    @Test
    public void loginErrorCancelAndBeforeInit() throws Exception {
        call("facebook", "login", "{}");
        // Before initAll, a login starts no request.
        assertNull(started());
        initAll();
        call("facebook", "login", "{}");
        answer(started().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled login gives no reply at all, unlike a cancelled share, which replies "2".
        assertTrue(replies.isEmpty());
        login(new Intent().putExtra("error", "no network"));
        assertEquals("1", onlyReply().getString("code"));
        assertEquals("no network", onlyReply().getString("error"));
    }

    @Test
    public void logoutClearsTheSession() {
        initAll();
        login(new Intent().putExtra("userId", "42").putExtra("token", "t-42"));
        // The answered login leaves a current access token, and logout clears it.
        assertNotNull(AccessToken.getCurrentAccessToken());
        call("facebook", "logout", "{}");
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void shareLinkRepliesSuccessErrorAndCancel() throws Exception {
        initAll();
        String link = "{\"shareType\":\"shareLink\",\"url\":\"https://a.example/x\",\"title\":\"T\"}";
        assertEquals("0", share(link, Activity.RESULT_OK, null).getString("code"));
        // The same link share replies "0" with no Intent, "1" when the Intent carries "error", and
        // "2" when the result is RESULT_CANCELED.
        assertEquals("1", share(link, Activity.RESULT_OK, new Intent().putExtra("error", "e")).getString("code"));
        assertEquals("2", share(link, Activity.RESULT_CANCELED, null).getString("code"));
    }

    @Test
    public void sharePictureShowsThePhoto() throws Exception {
        initAll();
        call("facebook", "share", "{\"shareType\":\"sharePic\",\"imagePath\":\"/tmp/p.png\",\"title\":\"Me\"}");
        ShadowActivity.IntentForResult screen = started();
        // The picture share starts a screen whose "captions" list holds the title first.
        assertEquals("Me", screen.intent.getStringArrayListExtra("captions").get(0));
        answer(screen.requestCode, Activity.RESULT_OK, null);
        assertEquals("0", onlyReply().getString("code"));
    }

    @Test
    public void weeklyShareMarksOnlyItsOwnSuccess() throws Exception {
        initAll();
        JSONObject weekly = share("{\"shareType\":\"shareWeekly\",\"url\":\"https://a.example/w\",\"title\":\"W\","
                + "\"imageUrl\":\"https://a.example/w.png\"}", Activity.RESULT_OK, null);
        assertEquals("1", weekly.getString("isActivityShare"));
        JSONObject next = share("{\"shareType\":\"shareLink\",\"url\":\"https://a.example/x\",\"title\":\"T\"}",
                Activity.RESULT_OK, null);
        // isActivityShare "1" marks only the weekly share's reply; the link share that follows has
        // no such key.
        assertFalse(next.has("isActivityShare"));
    }

    @Test
    public void eachRewardedVideoRepliesOnce() throws Exception {
        initAll();
        call("facebook", "share", "{\"shareType\":\"shareVideo\"}");
        call("facebook", "share", "{\"shareType\":\"shareVideo\"}");
        // Each rewarded-video share replies at once, with no started request to answer, so two
        // calls give two replies.
        assertEquals(2, replies.size());
        assertEquals("shareVideo", replies.get(1).getString("callbackType"));
        assertEquals("0", replies.get(1).getString("resultCode"));
    }

    private List<String> appEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppEvents")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void uploadLogsEachEventTypeToAppEvents() {
        initAll();
        call("facebook", "upload", "{\"eventType\":\"complete_registration\",\"method\":\"fb\"}");
        call("facebook", "upload", "{\"eventType\":\"guide_completed\",\"tid\":\"7\",\"content\":\"intro\"}");
        call("facebook", "upload", "{\"eventType\":\"setLevel\",\"level\":3}");
        call("facebook", "upload", "{\"eventType\":\"onChargeSuccess\",\"amount\":\"4.99\",\"currencyType\":\"EUR\"}");
        call("facebook", "upload", "{\"eventType\":\"boss_killed\"}");
        // The asserted indexes show two entries for each upload before boss_killed: registration
        // at 0, the guide at 2, setLevel at 4 and 5, where 5 is the raw name with its params, and
        // the charge at 6.
        List<String> events = appEvents();
        assertEquals("fb_mobile_complete_registration fb_registration_method=fb", events.get(0));
        assertEquals("fb_mobile_tutorial_completion fb_content=intro fb_content_id=7 fb_success=true", events.get(2));
        assertEquals("fb_mobile_level_achieved fb_level=3", events.get(4));
        assertEquals("setLevel eventType=setLevel level=3", events.get(5));
        // The name and orderId params, absent from the call, appear with empty values.
        assertEquals("fb_mobile_purchase _valueToSum=4.99 fb_currency=EUR name= orderId=", events.get(6));
        assertEquals("boss_killed eventType=boss_killed", events.get(8));
    }

    @Test
    public void uploadWithoutEventTypeSendsNothing() {
        initAll();
        call("facebook", "upload", "{\"level\":3}");
        assertTrue(appEvents().isEmpty());
        // Without eventType nothing reaches AppEvents, and an error is logged under the XALog tag
        // instead.
        assertTrue(ShadowLog.getLogsForTag("XALog").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("eventType cant be null")));
    }
}
