/*
 * Drives the gplogin sdk through XAMain's JS entry point and checks its replies. A first login
 * starts a sign-in screen that the test answers, and a later login replies from the remembered
 * account with no screen. A cancelled screen replies code 0, while logout, or an init without a
 * client id, changes whether login starts a screen at all.
 */
package com.prireza.main;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class GoogleLoginJobsTest extends Harness {
    /**
     * signIn answers the screen with this request code, and logoutMakesTheNextLoginShowSignIn
     * expects the next screen to be started with it.
     */
    private static final int RC_SIGN_IN = 9001;

    private void signIn() {
        call("gplogin", "login", "{}");
        ShadowActivity.IntentForResult screen = started();
        assertEquals("client.apps.googleusercontent.com", screen.intent.getStringExtra("serverClientId"));
        answer(RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("idToken", "id-7"));
    }

    @Test
    public void loginShowsSignInThenRemembersTheAccount() throws Exception {
        initAll();
        signIn();
        call("gplogin", "login", "{}");
        assertNull(started());
        // There are two replies: one from the screen answered in signIn, and one from this second
        // login, which started no screen.
        assertEquals(2, replies.size());
        for (JSONObject reply : replies) {
            assertEquals("login", reply.getString("callbackType"));
            assertEquals(1, reply.getInt("code"));
            assertEquals("id-7", reply.getString("token"));
        }
    }

    @Test
    public void cancelledSignInRepliesCode0AndLoginBeforeInitIsIgnored() throws Exception {
        // Before initAll, login starts no screen; the test does not check replies for this call.
        call("gplogin", "login", "{}");
        assertNull(started());
        initAll();
        call("gplogin", "login", "{}");
        // The request code is read from whatever screen was started, so this case does not depend
        // on RC_SIGN_IN.
        answer(started().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(0, onlyReply().getInt("code"));
        assertEquals("", onlyReply().getString("token"));
    }

    @Test
    public void logoutMakesTheNextLoginShowSignIn() {
        initAll();
        signIn();
        call("gplogin", "logout", "{}");
        call("gplogin", "login", "{}");
        assertEquals(RC_SIGN_IN, started().requestCode);
    }

    @Test
    public void configWithoutClientIdLeavesLoginUninited() {
        XAMain.dybCall("{\"func\":\"init\",\"params\":{}}");
        settle();
        // With no gpClientId, exactly one init reply arrives, and the XALog tag carries the
        // message about the missing id.
        assertEquals(1, replies.size());
        assertTrue(ShadowLog.getLogsForTag("XALog").stream().anyMatch(log -> log.msg.equals("gpClientId cant be null")));
        call("gplogin", "login", "{}");
        assertNull(started());
    }
}
