/*
 * Tests the lifecycle observers that the core builds by reflection from a class name. Each of the
 * handler tests fills an observer's static handler queue, calls onActivityResult and onDestroy
 * through ILifeCycle, and records which handlers ran. The wakeup tests pass launch JSON to
 * makeLoginWakeupRet of QQLifeCycleObserver and WeChatLifeCycleObserver through IWakeup. They
 * check the login info JSON it builds, or null when the launch is for another platform, lacks a
 * field, or is not JSON.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The observers as the core creates them by class name and forwards the activity's results. */
@RunWith(RobolectricTestRunner.class)
public class LifeCycleObserverTest {
    private static ILifeCycle create(String name) throws Exception {
        // Creation by name fails with an exception if the class has no accessible no-argument
        // constructor, so this also checks that the observers can be built that way.
        return (ILifeCycle) Class.forName("com.tencent.gcloud.msdk." + name).newInstance();
    }

    /** Queues two handlers, the first deleting itself on its result as the plug-ins do. */
    private static List<String> queue(final SparseArray<IActivityEventHandler> queue) {
        final List<String> seen = new ArrayList<>();
        queue.clear();
        queue.put(1, new IActivityEventHandler() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Handler 1 deletes itself during dispatch, which checks that the dispatch loop
                // copes with a removal mid-loop. The Line observer shows this by still reaching
                // handler 2.
                queue.delete(1);
                seen.add("1:" + requestCode + ":" + data.getStringExtra("k"));
            }
        });
        queue.put(2, new IActivityEventHandler() {
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("2:" + requestCode + ":" + resultCode);
            }

            // Only handler 2 records destroy; handler 1 has already deleted itself by then.
            public void onDestroy() {
                seen.add("2:destroy");
            }
        });
        return seen;
    }

    @Test
    public void activityResultAndDestroyReachEveryQueuedHandler() throws Exception {
        List<String> qq = queue(QQLifeCycleObserver.mQQMessageQueue);
        ILifeCycle qqObserver = create("QQLifeCycleObserver");
        qqObserver.onActivityResult(11101, -1, new Intent().putExtra("k", "v"));
        assertEquals("1:11101:v", qq.get(0));
        qqObserver.onDestroy();
        assertEquals("2:destroy", qq.get(qq.size() - 1));

        List<String> line = queue(LineLifeCycleObserver.mActivityMessageQueue);
        ILifeCycle lineObserver = create("LineLifeCycleObserver");
        lineObserver.onActivityResult(14, -1, new Intent().putExtra("k", "v"));
        lineObserver.onDestroy();
        // Handler 1 ran first and removed itself, handler 2 still got the same result, and destroy
        // reached only handler 2.
        assertEquals("[1:14:v, 2:14:-1, 2:destroy]", line.toString());
        // each platform has its own queue
        assertEquals(0, FacebookLifeCycleObserver.mActivityMessageQueue.size());
    }

    @Test
    public void qqWakeupBecomesLoginInfo() throws Exception {
        IWakeup qq = (IWakeup) create("QQLifeCycleObserver");
        String launch = "{\"platform\":\"qq_m\",\"openid\":\"OID\",\"atoken\":\"AT\",\"ptoken\":\"PT\",\"gamedata\":\"GD\"}";
        // The result nests two JSON strings: pluginData holds the tokens as access_token and
        // pay_token, and extraJson holds the whole launch string and its gamedata.
        JSONObject info = new JSONObject(qq.makeLoginWakeupRet(launch));
        assertEquals("QQ", info.getString("channel"));
        assertEquals(2, info.getInt("channelID"));
        assertEquals("OID", info.getString("channelOpenID"));
        JSONObject data = new JSONObject(info.getString("pluginData"));
        assertEquals("AT", data.getString("access_token"));
        assertEquals("PT", data.getString("pay_token"));
        JSONObject extra = new JSONObject(info.getString("extraJson"));
        assertEquals(launch, extra.getString("params"));
        assertEquals("GD", extra.getString("game_data"));

        // A platform other than qq_m, or a launch without ptoken, gives null instead of login
        // info.
        assertNull(qq.makeLoginWakeupRet(launch.replace("qq_m", "wx")));
        assertNull(qq.makeLoginWakeupRet(launch.replace("\"ptoken\"", "\"other\"")));
    }

    @Test
    public void weChatWakeupBecomesLoginInfo() throws Exception {
        IWakeup weChat = (IWakeup) create("WeChatLifeCycleObserver");
        // The game data is taken from _wxobject_message_ext, since this launch has no gamedata
        // key.
        String launch = "{\"platform\":\"WeChat\",\"openid\":\"WX\",\"_wxobject_message_ext\":\"EXT\"}";
        JSONObject info = new JSONObject(weChat.makeLoginWakeupRet(launch));
        assertEquals("WeChat", info.getString("channel"));
        assertEquals(1, info.getInt("channelID"));
        assertEquals("WX", info.getString("channelOpenID"));
        assertEquals("EXT", new JSONObject(info.getString("extraJson")).getString("game_data"));

        // The result is null when the platform is not WeChat, when the ext field is missing, or
        // when the input is not JSON, so a parse error never reaches the caller.
        assertNull(weChat.makeLoginWakeupRet(launch.replace("WeChat", "QQ")));
        assertNull(weChat.makeLoginWakeupRet("{\"platform\":\"WeChat\",\"openid\":\"WX\"}"));
        assertNull(weChat.makeLoginWakeupRet("not json"));
    }
}
