/*
 * Chooses which vendor proxy runs device detection, either from a channel list in the cloud report
 * config or, when that list is absent, from the host app's package name and the device
 * manufacturer. initWithContext is the entry point: it stores the context in a shared static field
 * and then takes one of the two paths. The cloud path chains proxies in list order behind an empty
 * root proxy, while the package path runs one fixed manufacturer table. getCurrentProxy maps the
 * static channel field back to a singleton proxy, and a separate data dealer is chosen by package
 * name.
 */
package com.tencent.kgvmp.vendor;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config2.ChannelControl;
import com.tencent.kgvmp.report.BaseDataDealer;
import com.tencent.kgvmp.report.DataDealer;
import com.tencent.kgvmp.report.DataDealer2;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class SdkProxyFactory {
    private static final String TAG = Constants.LOG_TAG;
    /**
     * Shared across the process and read by getCurrentProxy. It starts as UNKOWN, which makes
     * getCurrentProxy return a plain base proxy until the field is set.
     */
    public static ProtocolType channel = ProtocolType.UNKOWN;
    /**
     * Static so other code can reach the context without a factory reference. It stays null until
     * initWithContext runs.
     */
    public static Context context = null;

    private SdkProxyFactory() {
    }

    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance that another thread
     * published.
     */
    private static volatile SdkProxyFactory instance = null;

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static SdkProxyFactory getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SdkProxyFactory.class) {
            if (instance == null) {
                instance = new SdkProxyFactory();
            }
        }

        return instance;
    }

    /**
     * Maps one cloud channel string to its singleton proxy. It returns null for an unknown name,
     * so checkProxyByCloud can skip that entry.
     */
    private BaseVendorProxy getProxyByChannel(String channel) {
        BaseVendorProxy proxy = null;
        try {
            // A switch on a null String throws NullPointerException. The catch below turns a null
            // channel into a logged null result instead of a crash.
            switch (channel) {
                case "vivo":
                    proxy = VivoSdkAdapter.getInstance();
                    break;
                case "oppo":
                    proxy = OppoProxy.getInstance();
                    break;
                case "huawei":
                    proxy = HuaweiProxy.getInstance();
                    break;
                case "koghuawei":
                    proxy = KogHuaweiProxy.getInstance2();
                    break;
                case "socket":
                    proxy = SocketProxy.getInstance();
                    break;
                case "kogsocket":
                    proxy = KogSocketProxy.getInstance();
                    break;
                case "xiaomi":
                    proxy = XiaomiSdkAdapter.getInstance();
                    break;
                case "samsung2":
                    proxy = Samsung2Proxy.getInstance();
                    break;
                case "vivo2":
                    proxy = Vivo2Proxy.getInstance();
                    break;
                case "tgpabinder":
                    proxy = TgpAbinderProxy.getInstance();
                    break;
                default:
                    LogUtil.debug(TAG, "SdkProxyFactory:getSdkProxyByChannel: no proxy is found.");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.debug(TAG, "SdkProxyFactory: convert cloud channel to enum failed. channel: " + channel);
        }
        return proxy;
    }

    // pick a proxy by device manufacturer
    private void runSgameProxy() {
        BaseVendorProxy proxy = null;
        String manufacturer = DeviceInfo.getManufacturer().toLowerCase();
        switch (manufacturer) {
            case "xiaomi":
            case "blackshark":
                proxy = XiaomiSdkAdapter.getInstance();
                // The socket proxy is linked as this adapter's successor before detect runs, so
                // this branch hands detect a two-link chain. The other branches use a single
                // proxy.
                proxy.setSuccessor(SocketProxy.getInstance());
                break;
            case "samsung":
                proxy = Samsung2Proxy.getInstance();
                break;
            case "oppo":
            case "realme":
            case "vivo":
            case "huawei":
                proxy = KogSocketProxy.getInstance();
                break;

            // The explicit case resolves the same way as any unlisted manufacturer.
            case "asus":
            default:
                proxy = SocketProxy.getInstance();
                break;
        }
        if (proxy != null) {
            proxy.detect();
        }
    }

    // pick a proxy by device manufacturer
    private void runCfProxy() {
        BaseVendorProxy proxy = null;
        String manufacturer = DeviceInfo.getManufacturer().toLowerCase();
        switch (manufacturer) {
            case "xiaomi":
            case "blackshark":
                proxy = XiaomiSdkAdapter.getInstance();
                proxy.setSuccessor(SocketProxy.getInstance());
                break;
            case "huawei":
                proxy = HuaweiProxy.getInstance();
                break;
            case "samsung":
                proxy = Samsung2Proxy.getInstance();
                break;
            case "oppo":
            case "realme":
            case "vivo":
                proxy = KogSocketProxy.getInstance();
                break;

            case "asus":
            default:
                proxy = SocketProxy.getInstance();
                break;
        }
        if (proxy != null) {
            proxy.detect();
        }
    }

    // use Socket default
    private void runTestProxy() {
        SocketProxy.getInstance().detect();
    }

    /**
     * This is the fallback table, used for unknown packages and for the two packages listed first.
     * Unlike the other tables, it gives separate proxies to several manufacturers that the game
     * tables send to the kog socket proxy.
     */
    private void runDefaultProxy() {
        String manufacturer = DeviceInfo.getManufacturer().toLowerCase();
        BaseVendorProxy proxy = null;
        switch (manufacturer) {
            case "vivo":
                proxy = Vivo2Proxy.getInstance();
                break;
            case "xiaomi":
            case "blackshark":
                proxy = XiaomiSdkAdapter.getInstance();
                proxy.setSuccessor(SocketProxy.getInstance());
                break;
            case "huawei":
                proxy = HuaweiProxy.getInstance();
                break;
            case "oppo":
            case "realme":
                proxy = OppoProxy.getInstance();
                break;
            case "samsung":
                proxy = Samsung2Proxy.getInstance();
                break;

            case "asus":
            default:
                proxy = SocketProxy.getInstance();
                break;
        }

        if (proxy != null) {
            proxy.detect();
        }
    }

    // store the context and check proxies by cloud channels or by package name
    public void initWithContext(Context context) {
        // The context is stored before either detection path starts, so it is already set when a
        // proxy's detect is called.
        SdkProxyFactory.context = context;
        String packageName = context.getPackageName();

        ArrayList<String> channels = null;
        ChannelControl channelControl = ReportConfig.getChannelControl();
        if (channelControl != null) {
            channels = channelControl.getChannels();
        }

        // Only a null list falls back to package detection. An empty list still takes the cloud
        // path, which then detects with the bare root proxy alone. If ReportConfig has no
        // ChannelControl yet, the package path is always taken.
        if (channels != null) {
            // cloud switch
            checkProxyByCloud(channels);
        } else {
            // default check
            checkProxyByPackage(packageName);
        }
    }

    public void checkProxyByPackage(String packageName) {
        // default check
        LogUtil.debug(TAG, "SdkProxyFactory:check available proxy by default. ");
        // Package names are grouped into four strategies. Any name not listed, like the first two
        // listed, gets runDefaultProxy.
        switch (packageName) {
            case "com.tencent.aft":
            case "com.tencent.af":
                runDefaultProxy();
                break;
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                runSgameProxy();
                break;
            case "com.tencent.tmgp.cf":
            case "com.tencent.tmgp.cfalpha":
            case "com.garena.game.kgid":
            case "com.garena.game.kgsam":
            case "com.garena.game.kgth":
            case "com.garena.game.kgtw":
            case "com.garena.game.kgvn":
            case "com.garena.game.kgvntest":
            case "com.ngame.allstar.eu":
            case "com.ngame.allstar.in":
            case "com.netmarble.penta":
                runCfProxy();
                break;
            case "com.tencent.kgvmptest":
            case "com.tencent.kgvmptest1":
                runTestProxy();
                break;
            default:
                runDefaultProxy();
                break;
        }
    }

    public void checkProxyByCloud(ArrayList<String> channels) {
        // cloud switch
        LogUtil.debug(TAG, "SdkProxyFactory:check available proxy by cloud. ");
        // The root is a fresh base proxy with no vendor behaviour of its own. It exists so the
        // loop can attach the first real proxy the same way as the rest.
        BaseVendorProxy proxyRoot = new BaseVendorProxy();
        Iterator<String> iterator = channels.iterator();
        BaseVendorProxy lastProxy = proxyRoot;
        while (iterator.hasNext()) {
            BaseVendorProxy proxy = getProxyByChannel(iterator.next());
            if (proxy != null) {
                // Skipped entries leave lastProxy unchanged, so the next match links directly
                // after it. Example: ["socket", "bogus", "kogsocket"] builds root → SocketProxy →
                // KogSocketProxy.
                lastProxy.setSuccessor(proxy);
                lastProxy = proxy;
            }
        }
        // Detection starts at the root, so the chain is entered at its head.
        proxyRoot.detect();
    }

    public BaseVendorProxy getCurrentProxy() {
        // Each matched value returns the same singleton that getProxyByChannel hands out for the
        // matching string.
        switch (channel) {
            case VIVO:
                return VivoSdkAdapter.getInstance();
            case VIVO2:
                return Vivo2Proxy.getInstance();
            case OPPO:
                return OppoProxy.getInstance();
            case HUAWEI:
                return HuaweiProxy.getInstance();
            case KOGHUAWEI:
                return KogHuaweiProxy.getInstance2();
            case SOCKET:
                return SocketProxy.getInstance();
            case KOGSOCKET:
                return KogSocketProxy.getInstance();
            case XIAOMI:
                return XiaomiSdkAdapter.getInstance();
            case SAMSUNG2:
                return Samsung2Proxy.getInstance();
            case TGPABINDER:
                return TgpAbinderProxy.getInstance();
            default:
                // The object is new on every call rather than shared, so state set on one result
                // is not seen by the next call.
                return new BaseVendorProxy();
        }

    }

    /**
     * Stays null until setDataDealerByPackage runs, and getDataDealer returns null until then.
     */
    private BaseDataDealer dataDealer = null;

    public BaseDataDealer getDataDealer() {
        return this.dataDealer;
    }

    public void setDataDealerByPackage(String packageName) {
        // default check
        LogUtil.debug(TAG, "SdkProxyFactory:check available data dealer by default. ");
        // Each call replaces the dealer with a new object. The listed game packages get
        // DataDealer2, while the two test packages and every unknown name get DataDealer. A null
        // packageName throws from the string switch.
        switch (packageName) {
            case "com.tencent.aft":
            case "com.tencent.af":
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
            case "com.garena.game.kgid":
            case "com.garena.game.kgsam":
            case "com.garena.game.kgth":
            case "com.garena.game.kgtw":
            case "com.garena.game.kgvn":
            case "com.garena.game.kgvntest":
            case "com.ngame.allstar.eu":
            case "com.ngame.allstar.in":
            case "com.netmarble.penta":
                dataDealer = new DataDealer2();
                break;
            case "com.tencent.kgvmptest":
            case "com.tencent.kgvmptest1":
            default:
                dataDealer = new DataDealer();
                break;
        }
    }
}
