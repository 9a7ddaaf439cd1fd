package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.tools.IT;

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
        startMSDK();
    }

    /** The msdk core's life-cycle observers, created by class name as the core creates them. */
    public final List<ILifeCycle> msdkObservers = new ArrayList<>();

    /** The game initializes the msdk; the core (played here) creates the observers and reads a QQ launch. */
    private void startMSDK() {
        MSDKPlatform.initialize(this);
        for (String name : new String[]{"QQ", "WeChat", "Facebook", "Google", "Line", "Twitter"}) {
            try {
                msdkObservers.add((ILifeCycle) Class.forName("com.tencent.gcloud.msdk." + name + "LifeCycleObserver").newInstance());
            } catch (ReflectiveOperationException e) {
                out.add("msdk observer " + name + ": " + e);
            }
        }
        out.add("msdk QQ wake-up: " + ((IWakeup) msdkObservers.get(0)).makeLoginWakeupRet(
                "{\"platform\":\"qq_m\",\"openid\":\"OID\",\"atoken\":\"AT\",\"ptoken\":\"PT\",\"gamedata\":\"\"}"));
    }

    /** What the msdk plug-ins handed to the core (IT.onPluginRetCallback) for observerID, the last one. */
    String msdkRet(int observerID) {
        return "msdk observer " + observerID + ": " + IT.getLastRet(observerID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ILifeCycle observer : msdkObservers) {
            observer.onActivityResult(requestCode, resultCode, data);
        }
    }
}
