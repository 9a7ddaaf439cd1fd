/*
 * Finds the host game engine's application Context and sends messages to Unity, all through
 * reflection, so no engine class is referenced at compile time. getApplicationContext tries
 * Unity's UnityPlayer.currentActivity first, then the Unreal Engine 4 GameActivity, and returns
 * null when neither yields a Context. sendToUnity caches the UnityPlayer class and its
 * UnitySendMessage method in static fields for later calls.
 */
package com.tencent.kgvmp.util;

import android.content.Context;
import android.util.Log;

import com.tencent.kgvmp.common.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class GameContextUtil {
    private static final String tag = Constants.tag;
    private static Class unityPlayerClass = null;
    private static Method unitySendMessageMethod = null;

    public static Context getApplicationContext() {
        Context ctx = getUnityContext();
        if (ctx == null) {
            ctx = getUe4Context();
            if (ctx == null) {
                Log.e(tag, "get application context by reflect failed. not unity or ue4.");
            }
        }
        return ctx;
    }

    public static void sendToUnity(String message){
        if(unityPlayerClass == null || unitySendMessageMethod == null) {
            try{
                // The two fields are set one after the other. A lookup that finds the class but
                // not the method leaves unitySendMessageMethod null, so the next call repeats the
                // whole lookup.
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                unitySendMessageMethod = unityPlayerClass.getMethod("UnitySendMessage",String.class,String.class,String.class);
                // UnitySendMessage is static, so the receiver argument is ignored. The message
                // goes to the GameObject "TGPAGameObject", method "notifySystemInfo".
                unitySendMessageMethod.invoke(unityPlayerClass,"TGPAGameObject","notifySystemInfo",message);
            }catch (Throwable e){
                LogUtil.error(tag,"Callback: getUnityPlayerClass exception.");
            }
        }else{
            try{
                unitySendMessageMethod.invoke(unityPlayerClass, "TGPAGameObject", "notifySystemInfo", message);
            }catch (Throwable e){
                LogUtil.error(tag,"Callback: invoke unity send message failed.");
            }
        }
    }

    public static Context getUe4Context() {
        try {
            Class clazz  = Class.forName("com.epicgames.ue4.GameActivity");
            Method getInst  = clazz.getMethod("Get");
            // Get is invoked as a static method. If it returns null, getClass throws below, and
            // the catch makes the method return null.
            Object instObj = getInst.invoke(clazz);
            Class instClazz = instObj.getClass();
            Method getAppContext = instClazz.getMethod("getApplicationContext");
            return (Context) getAppContext.invoke(instObj);
        } catch(Throwable e){
            Log.e(tag, "get ue4 application context exception. ");
            e.printStackTrace();
        }
        return null;
    }

    public static Context getUnityContext() {
        try {
            Class clazz  = Class.forName("com.unity3d.player.UnityPlayer");
            Field instField  = clazz.getField("currentActivity");
            // Reads the static currentActivity field. While it is still null, getClass throws, and
            // the catch returns null.
            Object instObj = instField.get(clazz);
            Class instClazz = instObj.getClass();
            Method getAppContext = instClazz.getMethod("getApplicationContext");
            return (Context) getAppContext.invoke(instObj);
        } catch(Throwable e){
            LogUtil.error(tag, "get unity application context exception.");
            e.printStackTrace();
        }
        return null;
    }


}
