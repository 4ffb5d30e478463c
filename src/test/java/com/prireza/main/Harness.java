/*
 * Base for Robolectric tests of XAMain. Before each test it nulls the manager singletons, signs
 * out of Google, binds PlayStoreBilling to the billing bind intent, starts XAMain and collects
 * every JSON reply in replies. Tests send calls through call or initAll, and each of these runs
 * settle so queued work on all loopers finishes before any assertion. started and answer read and
 * complete the screens that XAMain started for result.
 */
package com.prireza.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBilling;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.prireza.sdks.facebook.FBSDKManager;
import com.prireza.sdks.googleplay.GPLoginManager;
import com.prireza.sdks.googleplay.GPWorkManager;
import com.prireza.sdks.googleplay.util.IabHelper;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Starts XAMain as Android would, with the billing stand-in bound and each JS reply kept. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * Built once per class load and shared by all tests. initAll passes its public half as
     * gpBase64EncodedPublicKey, so a test can sign purchases with the private half through
     * PlayStoreBilling.addOwned.
     */
    static final KeyPair KEYS = newKeys();
    protected final List<JSONObject> replies = new ArrayList<>();
    protected ActivityController<XAMain> controller;
    protected XAMain main;
    protected PlayStoreBilling store;

    static KeyPair newKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // A missing RSA provider fails the static initialisation of KEYS, so it breaks every
            // test rather than one.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void startXAMain() throws Exception {
        // The managers are singletons, and Robolectric keeps static state between tests.
        for (Class<?> manager : new Class<?>[] {FBSDKManager.class, GPLoginManager.class, GPWorkManager.class}) {
            for (Field field : manager.getDeclaredFields()) {
                // Only static fields whose type is the manager class itself are cleared; other
                // static state in those classes is kept.
                if (field.getType() == manager) {
                    field.setAccessible(true);
                    // The target is null because these fields are static; for an instance field of
                    // that type, Field.set would throw.
                    field.set(null, null);
                }
            }
        }
        // A signed-in account makes a first login skip the sign-in screen (see
        // loginShowsSignInThenRemembersTheAccount), so each test starts signed out.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        // The store is registered before the activity is built, so any bind XAMain makes for the
        // billing intent reaches it.
        store = bindStore(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(XAMain.class).setup();
        main = controller.get();
        // The listener is static on XAMain, so each test replaces the previous test's listener. A
        // reply that is not JSON fails the test with its raw text.
        XAMain.setJSListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new AssertionError(json, e);
            }
        });
    }

    /** The billing stand-in answers the billing service's bind intent. */
    static PlayStoreBilling bindStore(Application app) {
        PlayStoreBilling store = new PlayStoreBilling(app);
        // Robolectric answers bindService for an intent matching this action and package with
        // store as the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IabHelper.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBilling"), store);
        return store;
    }

    /** Lets the main looper and any background work (the billing helper's thread) finish. */
    static void settle() {
        // Several passes let work that one looper posts to another run as well. Work that hops
        // more than four times would still be pending afterwards.
        for (int round = 0; round < 4; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    void call(String sdk, String func, String params) {
        // params is spliced in raw, so it must already be JSON text such as "{}"; sdk and func are
        // not escaped either.
        XAMain.dybCall("{\"sdk\":\"" + sdk + "\",\"func\":\"" + func + "\",\"params\":" + params + "}");
        settle();
    }

    void initAll() {
        XAMain.dybCall("{\"func\":\"init\",\"params\":{\"gpClientId\":\"client.apps.googleusercontent.com\","
                + "\"gpBase64EncodedPublicKey\":\"" + Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\",\"gpProductCode\":\"com.game.\"}}");
        replies.clear(); // the init replies; billing set-up goes on in settle()
        settle();
    }

    /** The screen last started for result, or null. */
    ShadowActivity.IntentForResult started() {
        // The entry is removed from the queue: a second call returns the next started screen, or
        // null.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** The user answers the screen started for requestCode. */
    void answer(int requestCode, int resultCode, Intent data) {
        // The result goes straight to XAMain's onActivityResult, with no check that a screen was
        // started with requestCode.
        shadowOf(main).callOnActivityResult(requestCode, resultCode, data);
        settle();
    }

    JSONObject onlyReply() {
        // The failure message lists every reply, so it shows what arrived instead.
        assertEquals(replies.toString(), 1, replies.size());
        return replies.get(0);
    }
}
