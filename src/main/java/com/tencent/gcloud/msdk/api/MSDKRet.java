/*
 * Holds a result's codes and messages and converts it to and from JSON by reflection. The numeric
 * constructors all funnel into the five-argument one, filling retMsg from IT.getRetMsg when it is
 * not given. The JSON constructors instead start from the field defaults and overwrite only the
 * fields whose keys are present.
 */
package com.tencent.gcloud.msdk.api;

import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * The result of an msdk call, as the plug-ins hand it to the core. Its JSON form holds every
 * public field under its own name, the subclasses' fields included.
 */
public class MSDKRet {
    public int methodNameID;
    public int retCode;
    public String retMsg = "";
    public int thirdCode;
    public String thirdMsg = "";
    public String extraJson = "";

    public MSDKRet() {
    }

    public MSDKRet(int methodNameID, int retCode) {
        // retMsg comes from IT.getRetMsg for the code. thirdCode becomes 0 and thirdMsg becomes
        // empty through the three-argument form.
        this(methodNameID, retCode, IT.getRetMsg(retCode));
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg) {
        this(methodNameID, retCode, retMsg, 0, "");
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode, IT.getRetMsg(retCode), thirdCode, thirdMsg);
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
        this.retMsg = retMsg;
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    public MSDKRet(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        this(new JSONObject(json));
    }

    /** Takes each public field from the key of its name; a missing key leaves the field as it is. */
    protected MSDKRet(JSONObject json) throws JSONException {
        // Only int and String fields are read; fields of any other type keep their defaults even
        // when their key is present.
        for (Field field : fields()) {
            if (!json.has(field.getName())) {
                continue;
            }
            Class<?> type = field.getType();
            try {
                if (type == int.class) {
                    // getInt throws JSONException when the value cannot be read as a number, for
                    // example "abc". The whole construction then fails with that exception.
                    field.setInt(this, json.getInt(field.getName()));
                } else if (type == String.class) {
                    // A JSON null gives a Java null. Any other value, a number such as 5 included,
                    // is stored as its text, "5".
                    field.set(this, json.isNull(field.getName()) ? null : json.get(field.getName()).toString());
                }
            } catch (IllegalAccessException e) {
                throw new JSONException(e.getMessage());
            }
        }
    }

    private Field[] fields() {
        ArrayList<Field> list = new ArrayList<Field>();
        // getFields returns the public fields of the runtime class and its superclasses. A
        // subclass such as MSDKAccountRet therefore adds isRegister and isReceiveEmail to both
        // directions. Static fields are dropped here.
        for (Field field : getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                list.add(field);
            }
        }
        return list.toArray(new Field[0]);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Field field : fields()) {
            try {
                Object value = field.get(this);
                // A null field becomes JSON null, so its key is still present. A field that fails
                // is logged and left out, and the remaining fields are still written.
                json.put(field.getName(), value == null ? JSONObject.NULL : value);
            } catch (IllegalAccessException | JSONException e) {
                MSDKLog.e("MSDKRet toJSON " + field.getName() + " : " + e.getMessage());
            }
        }
        return json;
    }

    public String toJSONString() {
        return toJSON().toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
