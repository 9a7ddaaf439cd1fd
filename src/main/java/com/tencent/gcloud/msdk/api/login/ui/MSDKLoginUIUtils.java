package com.tencent.gcloud.msdk.api.login.ui;

import java.util.regex.Pattern;

/**
 * Input checks of the login UI: the account typed in is an email or a mobile number.
 */
public class MSDKLoginUIUtils {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    // digits only, an optional leading +, 7 to 15 digits (the E.164 maximum)
    private static final Pattern MOBILE = Pattern.compile("^\\+?[0-9]{7,15}$");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isValidMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
