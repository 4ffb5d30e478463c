/*
 * Robolectric tests that drive the purchase path through XAMain's JS entry and check the JSON
 * replies, the store's owned items and the toasts. Owned purchases signed with KEYS are consumed
 * and reported once set-up finishes, while ones signed with any other key stay owned and
 * unreported. The last test calls IabHelper directly to check that a second operation is refused
 * until the first has settled.
 */
package com.prireza.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.prireza.sdks.googleplay.util.IabHelper;
import com.prireza.sdks.googleplay.util.IabResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BillingJobsTest extends Harness {
    /**
     * A workItem of "gem1" is bought as "com.game.gem1", and workVerify comes back as the reply's
     * developerPayload, per the assertions below.
     */
    private static final String BUY_GEM = "{\"workItem\":\"gem1\",\"workVerify\":\"order-1\"}";
    /**
     * The action for which the receiver is looked up before and after destroy.
     */
    private static final String UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";

    /**
     * A consumed purchase gives exactly one "work" reply with code "1", the full product id and a
     * non-empty signature, and the store no longer owns the item.
     */
    private void assertConsumedReply(String sku) throws Exception {
        JSONObject reply = onlyReply();
        assertEquals("work", reply.getString("callbackType"));
        assertEquals("1", reply.getString("code"));
        assertEquals(sku, reply.getString("productId"));
        assertTrue(reply.getString("signature").length() > 0);
        assertFalse(store.owns(sku));
    }

    @Test
    public void setupConsumesOwnedPurchases() throws Exception {
        store.addOwned("com.game.gem9", "o-9", KEYS.getPrivate());
        initAll();
        assertConsumedReply("com.game.gem9");
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsLeftOut() {
        store.addOwned("com.game.gem9", "o-9", newKeys().getPrivate());
        initAll();
        assertTrue(replies.isEmpty());
        assertTrue(store.owns("com.game.gem9"));
    }

    @Test
    public void withoutBillingServiceSetupFailsAndWorkCannotPay() {
        // With the bind action unbindable, bindService fails, so set-up fails at once and work
        // shows "cant pay!" with no reply.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(IabHelper.BIND_ACTION);
        initAll();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem setting up in-app billing"));
        call("gpwork", "work", BUY_GEM);
        assertEquals("cant pay!", ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void unpaidPurchaseRepliesBuyError() throws Exception {
        initAll();
        call("gpwork", "work", BUY_GEM);
        assertEquals("0", onlyReply().getString("code"));
        // A purchase the store was not told to let through replies with code "0" and an error
        // starting "10004:".
        assertTrue(onlyReply().getString("error").startsWith("10004:"));
    }

    @Test
    public void workWithoutItemOrVerifyStartsNothing() {
        initAll();
        call("gpwork", "work", "{\"workItem\":\"gem1\"}");
        call("gpwork", "work", "{\"workVerify\":\"order-1\"}");
        assertTrue(replies.isEmpty());
        // Both workItem and workVerify are required: with only one of them, no reply comes and no
        // buy screen is launched.
        assertNull(shadowOf(main).getLastIntentSenderRequest());
    }

    @Test
    public void paidPurchaseIsConsumedAndReplied() throws Exception {
        initAll();
        store.letBuysThrough(KEYS.getPrivate());
        call("gpwork", "work", BUY_GEM);
        // Sending the recorded request starts the buy screen, whose Intent is then answered under
        // the same request code.
        shadowOf(main).getLastIntentSenderRequest().send();
        Intent screen = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answer(shadowOf(main).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, screen);
        assertConsumedReply("com.game.gem1");
        assertEquals("order-1", onlyReply().getString("developerPayload"));
    }

    @Test
    public void alreadyOwnedItemIsConsumed() throws Exception {
        initAll();
        store.addOwned("com.game.gem1", "o-1", KEYS.getPrivate());
        // An item already owned is consumed and reported although no buy screen is answered.
        call("gpwork", "work", BUY_GEM);
        assertConsumedReply("com.game.gem1");
    }

    @Test
    public void purchasesUpdatedBroadcastConsumes() throws Exception {
        initAll();
        store.addOwned("com.game.gem2", "o-2", KEYS.getPrivate());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UPDATED));
        settle();
        assertConsumedReply("com.game.gem2");
    }

    @Test
    public void destroyUnregistersReceiverAndUnbindsService() {
        initAll();
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(UPDATED)).isEmpty());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(UPDATED)).isEmpty());
        // Destroy leaves exactly one unbound service connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void helperRunsOneAsyncOperationAtATime() throws Exception {
        IabHelper helper = new IabHelper(main, "");
        IabResult[] setup = new IabResult[1];
        helper.startSetup(result -> setup[0] = result);
        settle();
        assertTrue(setup[0].isSuccess());
        // This first query is still marked when the second starts, so the second throws; after
        // settle a third is accepted.
        helper.queryInventoryAsync((result, inventory) -> { });
        try {
            helper.queryInventoryAsync((result, inventory) -> { });
            throw new AssertionError("a second operation started");
        } catch (IabHelper.IabAsyncInProgressException expected) {
        }
        settle();
        helper.queryInventoryAsync((result, inventory) -> { });
    }
}
