/*
 * Checks that a bare init call with placeholder config values gives one reply per sdk and binds
 * the billing service once.
 */
package com.prireza.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class XAMainTest extends Harness {
    @Test
    public void initCallGivesEachSdkItsInitReply() throws Exception {
        XAMain.dybCall("{\"func\":\"init\",\"params\":{\"gpClientId\":\"c\",\"gpBase64EncodedPublicKey\":\"k\",\"gpProductCode\":\"p.\"}}");
        settle();
        assertEquals(2, replies.size());
        assertEquals("init", replies.get(0).getString("callbackType"));
        // The test expects this order: first the reply whose resultCode is the string "0", then
        // the one whose int code is 1.
        assertEquals("0", replies.get(0).getString("resultCode"));
        assertEquals("init", replies.get(1).getString("callbackType"));
        assertEquals(1, replies.get(1).getInt("code"));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }
}
