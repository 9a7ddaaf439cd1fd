/*
 * Carries one friend share or send request as public fields, with type 0 and every string empty by
 * default, and renders all of them on one line for logs.
 */
package com.tencent.gcloud.msdk.api.friend;

/**
 * A share or send request: its type (10000 text, 10001 link, 10002 image, ...) and content.
 */
public class MSDKFriendReqInfo {
    public int type;
    public String user = "";
    public String title = "";
    public String desc = "";
    public String link = "";
    public String thumbPath = "";
    public String imagePath = "";
    public String mediaPath = "";
    public String extraJson = "";

    @Override
    public String toString() {
        return "type : " + type + ", user : " + user + ", title : " + title + ", desc : " + desc + ", link : " + link
                + ", thumbPath : " + thumbPath + ", imagePath : " + imagePath + ", mediaPath : " + mediaPath
                + ", extraJson : " + extraJson;
    }
}
