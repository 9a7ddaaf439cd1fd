package com.tencent.midas.oversea.comm;

import android.content.Context;

public class APCommMethod {

    /** The app's localized string resource of that name, or "" when there is none. */
    public static String getStringId(Context context, String resName) {
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
