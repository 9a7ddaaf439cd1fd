/*
 * Bridges event reporting and device id lookups to a native library that is loaded once per
 * process, behind a lazily created singleton. If the library fails to load, getUUID returns null,
 * isAvailable returns false and no native method is called. isAvailable must return true before
 * either reportDataToTDM overload does anything, because only it sets mIsTDMAvailable; until then
 * reports are dropped silently. Both overloads flatten the parameter map into two parallel arrays
 * for the native side.
 */
package com.tencent.kgvmp.onesdk;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

public class TGPAPlugin{

    private static boolean tgpaLibLoadSuccess = false;
    static {
	// An UnsatisfiedLinkError is caught and logged, so class loading still succeeds and
	// tgpaLibLoadSuccess stays false.
	try{
            System.loadLibrary("TGPALib");
            tgpaLibLoadSuccess = true;
	}
        catch(UnsatisfiedLinkError e){
            Log.d("TGPA", "load onesdk tgpalib exception.");
        }

    };

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TGPAPlugin mInstance = null;
    public static TGPAPlugin getInstance() {
        if (mInstance == null) {
            synchronized (TGPAPlugin.class) {
                if (mInstance == null) {
                    mInstance = new TGPAPlugin();
                }
            }
        }

        return mInstance;
    }

    private boolean mIsTDMAvailable = false;
	private native void reportToGCloudTDM(String eventName, int eventSubType, String eventInfo, String[] keyStrList, String[] valueStrList);
	private native void reportArrayToGCloudTDM(String eventName, String[] keyStrList, String[] valueStrList);
    private native boolean isTDMAvailable();
    private native String getTDMUUID();

    public String getUUID(){
        if(tgpaLibLoadSuccess)
        return getTDMUUID();

        return null;
    }

    public boolean isAvailable(){
        if(tgpaLibLoadSuccess)
            return mIsTDMAvailable = isTDMAvailable();

        return false;
    }

	public void reportDataToTDM(String eventName, int eventSubType, String eventInfo, Map<String, String> eventParams){
		if(!mIsTDMAvailable){
			return ;
		}

		String [] keyStrList;
		String [] valueStrList;

		int index = 0;
		if(eventParams == null || eventParams.size() == 0){
			keyStrList = new String[0];
			valueStrList = new String[0];
		}else{
			keyStrList = new String[eventParams.size()];
			valueStrList = new String[eventParams.size()];

			// Keys and values share one index, so valueStrList[i] is always the value for
			// keyStrList[i]; a null or empty map sends two zero-length arrays.
			Iterator<String> itr = eventParams.keySet().iterator();
			while (itr.hasNext()){
				keyStrList[index] = itr.next();
				valueStrList[index] = eventParams.get(keyStrList[index]);
				index++;
			}
		}

		reportToGCloudTDM(eventName, eventSubType, eventInfo, keyStrList, valueStrList);
	}

	public void reportDataToTDM(String eventName, Map<String, String> eventParams){
		if(!mIsTDMAvailable){
			return ;
		}

		String [] keyStrList;
		String [] valueStrList;

		int index = 0;
		if(eventParams == null || eventParams.size() == 0){
			keyStrList = new String[0];
			valueStrList = new String[0];
		}else{
			keyStrList = new String[eventParams.size()];
			valueStrList = new String[eventParams.size()];

			Iterator<String> itr = eventParams.keySet().iterator();
			while (itr.hasNext()){
				keyStrList[index] = itr.next();
				valueStrList[index] = eventParams.get(keyStrList[index]);
				index++;
			}
		}

		reportArrayToGCloudTDM(eventName, keyStrList, valueStrList);
	}
}
