/*
 * Collects device and user identifiers for reporting. getUniqueId returns the level-two id that
 * UniqueIdProducer holds statically, and produces it first when it is missing and a Context is
 * available. reportUniqueIds copies the caller's global fields into a new map. It adds one
 * brand-specific id under UNIQUE_ID2, picked by the lowercased device brand, optionally adds the
 * producer's ids and two flags, and hands the map to ReportManager. The two private binder helpers
 * share one shape: look up a system service by name through reflection, send one transaction, and
 * return the reply string, a numeric status as text, or "" on any failure.
 */
package com.tencent.kgvmp.config;

import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import com.tencent.gradish.UniqueIdProducer;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.ReportKey;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.AppUtil;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.TextUtil;
import com.xiaomi.boostersdk.GameBoosterManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UniqueIdHelper {

    private final static String logTag = Constants.TAG;

    /** 获取用户唯一ID */
    public static String getUniqueId() {
        // The producer keeps the id statically, so once any call has produced it, later calls skip
        // production and return it directly.
        if (UniqueIdProducer.getCommonUniqueIDL2() == null) {
            // 只尝试一次主动生成
            Context context = AppUtil.getContext();
            if (context != null) {
                // The production attempt repeats on every call that still finds no id, and the
                // value read on the next line can still be null if production did not set it.
                new UniqueIdProducer().produceID(context);
                return UniqueIdProducer.getCommonUniqueIDL2();
            } else {
                // Without a Context from AppUtil nothing can be produced, so null is returned and
                // logged instead.
                Log.e(logTag,"UniqueID get failed, u should init sdk first.");
                return null;
            }
        } else {
            return UniqueIdProducer.getCommonUniqueIDL2();
        }
    }

    // Asks the "tcexternal" system service over binder for the id of the given package.
    private static String queryTcExternalService(final String packageName) {
        IBinder service;
        try {
            Class<?> serviceClass = Class.forName("android.os.ServiceManager");
            Object obj = serviceClass.newInstance();
            Method getServiceMethod = serviceClass.getMethod("getService", String.class);
            // ServiceManager is a hidden platform class, so it is reached by reflection; any
            // failure in the lookup is caught below and reported as "".
            service = (IBinder) getServiceMethod.invoke(obj, "tcexternal");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if (service == null) {
            return "";
        }
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        String id = "";
        try {
            data.writeInterfaceToken("com.os.tencent.TcExternalService");
            data.writeString(packageName);
            // The reply is read as an int status, followed by the id string only when the status
            // is 0.
            service.transact(1, data, reply, 0);
            int status = reply.readInt();
            if (status == 0) {
                id = reply.readString();
            } else {
                // A non-zero status is returned as its decimal text, so status 3 yields "3" and
                // callers cannot tell it apart from an id by type alone.
                id = String.valueOf(status);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Both parcels come from the pool and are recycled here even when transact throws.
            reply.recycle();
            data.recycle();
        }
        if (TextUtil.isEmpty(id)) {
            return "";
        } else {
            return id;
        }
    }

    public static void reportUniqueIds(final Context context, HashMap<String, String> globalMap) {
        // Each key and value passes through String.valueOf, so a null value in globalMap reaches
        // the report as the text "null"; the puts below go into this copy, not into globalMap.
        HashMap<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : globalMap.entrySet()) {
            String k = String.valueOf(entry.getKey());
            String v = String.valueOf(entry.getValue());
            map.put(k,v);
        }
        String brand = DeviceInfo.getBrand().toLowerCase();
        String uniqueID2 = "";
        // Only the listed brand cases add a UNIQUE_ID2 entry; for any other brand the report
        // carries no such key.
        switch (brand) {
            case "realme":
            case "oppo":
                // oppo UniqueID获取方式
                uniqueID2 = queryOppoIface();
                map.put(ReportKey.UNIQUE_ID2.getKey(), String.valueOf(uniqueID2));
                break;
            case "xiaomi":
            case "blackshark":
                // A non-null result is parsed as JSON. A uuid key holding an empty string is
                // replaced by the permission-error result code, while a missing key, a null result
                // or unparsable text leaves the value as "".
                String result = GameBoosterManager.getPlatformShareGameData(1002, null);
                if (result != null) {
                    LogUtil.info(logTag, "uniqueIdresult=" + result);
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.has("uuid")) {
                            uniqueID2 = object.getString("uuid");
                            if (TextUtil.isEmpty(uniqueID2)) {
                                uniqueID2 = ResultCode.GET_DEVICE_ID_PERMISSION_ERROR.getCodeString();
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.error(logTag, "get unique id fail.");
                    }
                }
                map.put(ReportKey.UNIQUE_ID2.getKey(), uniqueID2);
                break;
            case "asus":
                String asusUniqueId = queryTcExternalService(context.getPackageName());
                LogUtil.info(logTag, "asusUniqueId:" + asusUniqueId);
                map.put(ReportKey.UNIQUE_ID2.getKey(), String.valueOf(asusUniqueId));
                break;
            case "vivo":
                String vivoAppSyDid = ReportConfig.getVendorUniqueId();
                // The vendor id is loaded from globalMap only when not already cached, then read
                // again, so it may still be empty or null when put.
                if (TextUtil.isEmpty(vivoAppSyDid)) {
                    ReportConfig.loadVendorUniqueId(globalMap);
                }
                vivoAppSyDid = ReportConfig.getVendorUniqueId();
                map.put(ReportKey.UNIQUE_ID2.getKey(), vivoAppSyDid);
                break;
            default:
                LogUtil.debug(logTag, "In this manufacturer, do not support to get unique id. ");
                break;
        }
        // Add safe unique ids to the report
        if (ReportConfig.isSafeUniqueIdReportFuncOpen()) {
            // produceID returns the producer itself. The flags are read from this instance while
            // both common ids come from static state, and String.valueOf turns a null flag or
            // level-two id into "null", though UNIQUE_ID is put as is.
            UniqueIdProducer uniqueIdProducer = new UniqueIdProducer().produceID(context);
            String uuid = UniqueIdProducer.getCommonUniqueID();
            String flagBit = uniqueIdProducer.getFlag1();
            String appSign = uniqueIdProducer.getFlag2();
            map.put(ReportKey.UNIQUE_ID.getKey(), uuid);
            map.put("flag1", String.valueOf(flagBit));
            map.put("flag2", String.valueOf(appSign));
            String safeUUIDL2 = UniqueIdProducer.getCommonUniqueIDL2();
            map.put(ReportKey.UNIQUE_ID3.getKey(), String.valueOf(safeUUIDL2));
        }
        // The report is sent whether or not any id was added, so an unlisted brand with the switch
        // off still reports the copied global fields.
        ReportManager.reportUniqueIdData(map);
    }

    // Asks the "oiface" system service over binder for the device id.
    private static String queryOppoIface() {
        IBinder service;
        try {
            Class<?> serviceClass = Class.forName("android.os.ServiceManager");
            Object obj = serviceClass.newInstance();
            Method getServiceMethod = serviceClass.getMethod("getService", String.class);
            service = (IBinder) getServiceMethod.invoke(obj, "oiface");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if (service == null) {
            return "";
        }
        Parcel reply = Parcel.obtain();
        Parcel data = Parcel.obtain();
        String id = "";
        try {
            data.writeInterfaceToken("com.oppo.oiface.IOIfaceService");
            // Unlike the other helper, this transaction carries only the interface token and no
            // package name; the reply layout and the "" fallbacks are the same.
            service.transact(501, data, reply, 0);
            int status = reply.readInt();
            if (status == 0) {
                id = reply.readString();
            } else {
                id = String.valueOf(status);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();
        }
        if (TextUtil.isEmpty(id)) {
            return "";
        } else {
            return id;
        }
    }

}
