/*
 * Declares the friend and share calls of a plug-in. The share, message, game-center and add-friend
 * calls each take a request, the call's seqID, and an observerID, the key by which the core routes
 * a plug-in's result.
 */
package com.tencent.gcloud.msdk.core.friend;

import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;

/**
 * A friend and share plug-in, created by the core with its seqID.
 */
public interface IFriend {
    void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID);

    void queryFriends(String filterType, int arg1, int arg2, boolean flag, String seqID, String extra);

    boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID);

    boolean isBackendSupported(int arg1, int arg2, String seqID);
}
