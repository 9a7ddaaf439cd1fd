/*
 * Declares native entry points for login, connect, bind, logout and guest-reset flows, plus
 * setters for the login and connect observers. Most methods return void, so their outcomes have to
 * arrive by another route. getLoginRet and getConnectRet return a result object directly, and
 * switchUser returns a boolean.
 */
package com.tencent.gcloud.msdk.api.login;

/**
 * Holds only static native declarations with no Java bodies, so the behaviour of every call lives
 * in native code.
 */
public class MSDKLogin {
    /**
     * API设置登录回调
     */
    public static native void setLoginObserver(MSDKLoginObserver handler);
    /**
     * API拉起MSDK登录UI
     */
    public static native void loginUI(String callbackCookie);
    /**
     * API调用 MSDK 登录
     */
    public static native void login(String  openidStr, String  openkeyStr, String  mPlatformStr, String  reserve);
    /**
     * API查询用户信息
     */
    public static native void queryUserInfo();
    /**
     * API查询登录态
     */
    public static native MSDKLoginRet getLoginRet();
    /**
     * API自动登录
     */
    public static native void autoLogin();
    /**
     * API登出
     */
    public static native void logout(String reserv, String platform, boolean isKickOff);
    /**
     * API 绑定授权
     */
    public static native void bind(String accessToken, String openIdStr, String platformStr, String openid);
    /**
     * API 设置 connect 回调
     */
    public static native void setConnectObserver(MSDKConnectObserver handler);
    /**
     * API连接平台
     */
    public static native void connect(String accesstoken, String openidStr, String  mPlatformStr, String reserve);
    /**
     * API账号类型切换
     */
    public static native boolean switchUser(boolean b, String accountType);
    /**
     * API验证码登录
     */
    public static native void loginWithConfirmCode(int nDefaultConfirmFunc, String strCallKey, String reserve);
    /**
     * API拉起平台绑定
     */
    public static native void bindUI(String reserv);
    /**
     * API获取连接信息
     */
    public static native MSDKLoginRet getConnectRet();
    /**
     * API解除连接
     */
    public static native void unConnect(String  platform);
    /**
     * API访客账号重置
     */
    public static native void resetGuest();

}
