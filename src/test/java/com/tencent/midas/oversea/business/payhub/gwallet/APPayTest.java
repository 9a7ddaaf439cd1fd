/*
 * Runs payments through APMidasPayNewAPI with a Play billing binder and a local payment server.
 * Setup points midas.server at the server, binds the billing intent to a PlayStoreBilling object,
 * calls init with an id, session and environment, and adds one in-app product and one
 * subscription. pay sends a request and waits until the game's callback supplies a code or the
 * store holds a pending purchase. closePurchaseScreen then returns the store's result through
 * handleActivityResult. The store's payNext, failNext and own calls decide whether each purchase
 * succeeds, fails with a given code or is already owned.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBilling;
import com.tencent.midas.oversea.comm.APDataReportManager;
import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game pays through APMidasPayNewAPI; the Play store and the payment server are stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class APPayTest {
    private Activity game;
    private PlayStoreBilling store;
    /**
     * Stays null until the pay callback runs, which is how await tells that the flow has finished.
     */
    private Integer code;
    private String msg;

    @Before
    public void setUp() throws Exception {
        System.setProperty("midas.server", GameServer.start());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Binding PlayStoreBilling.BIND_INTENT returns this store object as the billing service.
        store = new PlayStoreBilling(game);
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(PlayStoreBilling.BIND_INTENT,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        APMidasPayNewAPI.singleton().init("player1", "session1", "release");
        store.addProduct("inapp", "gem", "$0.99", 990000, "USD", 0, 0);
        // The arguments are type, sku, shown price, price in micros, currency, intro price and
        // intro count. The vip payload below reports the last two as introductor_amt=490000 and
        // introductor_times=1.
        store.addProduct("subs", "vip", "$4.99", 4990000, "USD", 490000, 1);
    }

    /** The game asks to pay and the flow runs until the game has its result or the purchase screen shows. */
    private void pay(String sku, boolean subs) throws Exception {
        // The callback result is reset so that await waits for this payment and not the previous
        // one.
        code = null;
        APMidasPayNewAPI.singleton().pay(game, new BillingFlowParams(sku, subs ? "sub" : "item", subs), (c, m) -> {
            code = c;
            msg = m;
        });
        await();
    }

    /** The purchase screen closes; the game's onActivityResult forwards the result. */
    private void closePurchaseScreen() throws Exception {
        Intent data = new Intent();
        int rc = store.finishPurchase(data);
        // Request code 10001 is the one the flow starts the purchase screen with. A true return
        // means a live flow took the result.
        assertTrue(APMidasPayNewAPI.singleton().handleActivityResult(10001, rc, data));
        await();
    }

    private void await() throws InterruptedException {
        // This waits at most 500 rounds of 10 ms, idling the main looper each time. It stops once
        // a code arrives or the purchase screen is pending.
        for (int i = 0; i < 500 && code == null && store.pendingPayload() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void inAppPurchaseIsDeliveredAndConsumed() throws Exception {
        // The next purchase succeeds. Without this call, the same flow ends with -2001, as
        // failuresGiveUnifiedCodes shows.
        store.payNext();
        pay("gem", false);
        assertEquals(10001, shadowOf(game).getLastIntentSenderRequest().requestCode);
        // The billno carries a numeric suffix. The payload also carries the player's id, the
        // session, the environment and producttype 0 for an in-app item.
        assertTrue(store.pendingPayload().matches(
                "billno=midas_\\d+&openid=player1&session_id=session1&version=4.3.10&env=release&producttype=0"));
        closePurchaseScreen();
        assertEquals(Integer.valueOf(0), code);
        assertTrue(new JSONObject(msg).getString("gwalletOrderId").startsWith("GPA."));
        // The item is consumed after delivery, so the store no longer lists it as owned.
        assertFalse(store.isOwned("gem"));
    }

    @Test
    public void subscriptionCarriesIntroPriceAndIsNotConsumed() throws Exception {
        store.payNext();
        pay("vip", true);
        // Subscriptions use producttype 2 and add intro and normal prices taken from the product
        // added in setUp.
        assertTrue(store.pendingPayload().endsWith("&producttype=2&introductor_amt=490000&introductor_currency=USD"
                + "&introductor_times=1&normal_amt=4990000&normal_currency=USD"));
        closePurchaseScreen();
        assertEquals(Integer.valueOf(0), code);
        // subInfo is Base64-encoded JSON whose productId names the subscription.
        String subInfo = new String(Base64.decode(new JSONObject(msg).getString("subInfo"), Base64.DEFAULT));
        assertEquals("vip", new JSONObject(subInfo).getString("productId"));
        assertTrue(store.isOwned("vip"));
    }

    @Test
    public void disposeEndsTheHelperWhenThePaymentEnds() throws Exception {
        pay("gem", false);
        closePurchaseScreen();
        // When the payment ends, the billing connection is unbound once. A later activity result
        // is no longer handled.
        assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
        assertFalse(APMidasPayNewAPI.singleton().handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void ownedSubscriptionBlocksANewOne() throws Exception {
        store.own("subs", "vip", "billno=midas_0&openid=player1&producttype=2");
        pay("vip", true);
        // The subscription is already owned with this player's openid, so the flow ends with -2012
        // and an empty message.
        assertEquals(Integer.valueOf(-2012), code);
        assertEquals("", msg);

        APMidasPayNewAPI.singleton().init("player2", "session2", "release");
        pay("vip", true);
        // The same owned subscription, checked by another player, yields -2013.
        assertEquals(Integer.valueOf(-2013), code);
        assertEquals(game.getString(com.tencent.gcloud.msdk.core.R.string.unipay_error_sub_owned_diffuser), msg);
    }

    @Test
    public void failuresGiveUnifiedCodes() throws Exception {
        pay("gem", false);
        closePurchaseScreen();
        assertEquals(Integer.valueOf(-2001), code);

        // An sku that was never added yields -2014.
        pay("sword", false);
        assertEquals(Integer.valueOf(-2014), code);
        assertEquals(game.getString(com.tencent.gcloud.msdk.core.R.string.unipay_pay_no_goods), msg);

        // A purchase failure with store code 6 becomes -2007.
        store.failNext("purchase", 6);
        pay("gem", false);
        closePurchaseScreen();
        assertEquals(Integer.valueOf(-2007), code);

        // An in-app item that is still owned yields -2008.
        store.own("inapp", "gem", "billno=midas_0&openid=player1&producttype=0");
        pay("gem", false);
        assertEquals(Integer.valueOf(-2008), code);
        assertTrue(msg.endsWith(game.getString(com.tencent.gcloud.msdk.core.R.string.unipay_gw_pay_error_item_owned)));

        // With no billing service to bind, the flow fails with -2003 and the device error text.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(PlayStoreBilling.BIND_INTENT, null, null);
        pay("gem", false);
        assertEquals(Integer.valueOf(-2003), code);
        assertTrue(msg.endsWith(game.getString(com.tencent.gcloud.msdk.core.R.string.unipay_gw_pay_error_device)));
    }

    @Test
    public void failedPriceQueryIsTimedAsPrepayError() throws Exception {
        // The price query fails, but the purchase screen still opens. Only the prepay error timing
        // is logged, never the success one.
        store.failNext("getSkuDetails", 6);
        pay("gem", false);
        assertTrue(store.pendingPayload() != null);
        boolean err = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(APDataReportManager.TAG)) {
            assertFalse(item.msg.startsWith("sdk.oversea.gw.time|name=prepaysucc"));
            err |= item.msg.startsWith("sdk.oversea.gw.time|name=prepayerr");
        }
        assertTrue(err);
    }
}
