package example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBilling;
import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

import gameserver.GameServer;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's part: its onCreate starts each SDK part the way a game does, and keeps
 * what the parts returned so the runner can print it.
 */
public class GameActivity extends Activity {
    public final List<String> out = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        out.add("app_name: " + getString(0x7f0700bd));
        startMidas();
    }

    /** Midas: buys an item on Google Play; the device's Play store (stand-in) answers unpaid, so it ends cancelled. */
    private void startMidas() {
        try {
            System.setProperty("midas.server", GameServer.start());
            PlayStoreBilling store = new PlayStoreBilling(this);
            store.addProduct("inapp", "gem_60", "$0.99", 990000, "USD", 0, 0);
            Shadows.shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(PlayStoreBilling.BIND_INTENT,
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
            APMidasPayNewAPI.singleton().init("player1", "session1", "test");
            APMidasPayNewAPI.singleton().pay(this, new BillingFlowParams("gem_60", "item", false),
                    (code, msg) -> out.add("midas pay: " + code + " " + msg));
            for (int i = 0; i < 500 && store.pendingPayload() == null; i++) {
                Shadows.shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            out.add("midas purchase screen, payload: " + store.pendingPayload());
            Intent data = new Intent();
            onActivityResult(10001, store.finishPurchase(data), data);
            Shadows.shadowOf(getMainLooper()).idle();
        } catch (Exception e) {
            out.add("midas pay: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        APMidasPayNewAPI.singleton().handleActivityResult(requestCode, resultCode, data);
    }
}
