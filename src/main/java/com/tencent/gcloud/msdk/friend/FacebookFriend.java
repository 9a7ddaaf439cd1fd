/*
 * Implements the friend interface on top of the Facebook share SDK. share and sendMessage pass
 * link, image and video requests through one content builder, then show a ShareDialog (method ID
 * 211) or a MessageDialog (212); sendMessage with type 10003 opens a GameRequestDialog invite
 * instead. Each dialog registers its FacebookCallback on the one CallbackManager this instance
 * owns, and before each show a handler is queued on FacebookLifeCycleObserver so the later
 * activity result reaches that manager. Game center, add friend and friend queries are answered
 * with code 7 straight away, and no backend or openid conversion is ever requested.
 */
package com.tencent.gcloud.msdk.friend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.tencent.gcloud.msdk.FacebookLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.common.FacebookUtil;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKDeviceInfo;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Android facebook社交关系.
 */
public class FacebookFriend implements IFriend {
	/**
	 * Tag passed with every reportLog call made after a dialog is shown.
	 */
	private final String FACEBOOK_FRIEND_REPORT_TYPE = "FacebookFriend";

	private final String FB_PACKAGE_NAME = "com.facebook.katana";

	/**
	 * Package that must be installed before a MessageDialog (method 212) is built.
	 */
	private final String MESSENGER_PACKAGE_NAME = "com.facebook.orca";

	/**
	 * Application context rather than the activity, used only for the installed-app check.
	 */
	private Context mCurCtx;

	/**
	 * Shared by all dialogs of this instance; registered callbacks fire only when this manager
	 * gets onActivityResult.
	 */
	private CallbackManager mCallbackManager = null;

	/**
	 * Keys read from reqInfo.extraJson for invites, e.g.
	 * {"inviteType":"batch","userList":["id1","id2"]}.
	 */
	private final String FACEBOOK_INVITE_TYPE = "inviteType";
	private final String FACEBOOK_INVITE_BATCH = "batch";
	private final String FACEBOOK_INVITE_USER_LIST = "userList";
	/**
	 * Key of the recipient array placed in the success extraJson of an invite.
	 */
	private final String FACEBOOK_INVITE_RESULT_PEOPLE_JSON_NAME = "RequestRecipients";

	/**
	 * Key of the id array in extraJson whose entries are tagged on a share.
	 */
	private final String FACEBOOK_TAGGABLE_PEOPLE_LIST = "friends";

	/**
	 * 构造函数.
	 */
	public FacebookFriend(String seqID) {
		MSDKLog.d("[ " + seqID + " ] FacebookFriend init");
		// Needs MSDKPlatform to already hold a current activity, or construction fails.
		mCurCtx = MSDKPlatform.getActivityCur().getApplicationContext();
		
		// SDK setup comes before any dialog or CallbackManager is created.
		FacebookUtil.initialize(seqID);
		
		if (null == mCallbackManager) {
			mCallbackManager = CallbackManager.Factory.create();
		}
	}

	@Override
	public void share(MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
		MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

		// All three content types use method ID 211, which later selects ShareDialog; any other
		// type gets code 7 with ID 211.
		switch (reqInfo.type) {
			case 10001:
			case 10002:
			case 10005:
				// 文本、图片、视频
				sendOrShareLinkOrIMG(211, reqInfo, seqID, observerId);
				break;

			default:
				String errorMsg = "no support for facebook share type : " + reqInfo.type;
				MSDKLog.e("[ " + seqID + " ] ," + errorMsg);
				IT.onPluginRetCallback(observerId, new MSDKRet(211, 7), seqID);
		}

	}

	@Override
	public void sendMessage(MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
		MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + " observerId : " + observerId);

		// Type 10001 uses ID 212, so the link goes through MessageDialog; 10003 is an invite;
		// images and videos are refused here with code 7 even though the content builder handles
		// them.
		switch (reqInfo.type) {
			case 10001:
				// 发送文本，是facebook分享链接
				sendOrShareLinkOrIMG(212, reqInfo, seqID, observerId);
				break;

			case 10003:
				invite(reqInfo, seqID, observerId);
				break;

			default:
				String errorMsg = "no support for facebook share type : " + reqInfo.type;
				MSDKLog.e("[ " + seqID + " ] " + errorMsg);
				IT.onPluginRetCallback(observerId, new MSDKRet(212, 7), seqID);
		}

	}

	@Override
	public void sendToGameCenter(MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
		MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

		IT.onPluginRetCallback(observerId, new MSDKRet(215, 7), seqID);
		
	}

	@Override
	public void addFriend(MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
		MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

		IT.onPluginRetCallback(observerId, new MSDKRet(214, 7), seqID);
		
	}

	@Override
	public void queryFriends(String typeString, int type, int observerId, boolean isQueryInviter, String seqID, String cookieString) {
		// Builds an MSDKFriendRet from an empty JSON object and fills code 7 with method ID 213
		// instead of querying anything.
		MSDKLog.e("[ " + seqID + " ] queryFriends is backend interface, it should not execute here");
		MSDKFriendRet friendResp = null;
		try {
			friendResp = new MSDKFriendRet(new JSONObject());
			friendResp.retCode = 7;
			friendResp.retMsg = IT.getRetMsg(friendResp.retCode);
			friendResp.methodNameID = 213;
		} catch (JSONException exception) {
			MSDKLog.e("[ " + seqID + " ] queryFriends json exception, message : " + exception.getMessage());
		}
		IT.onPluginRetCallback(202, friendResp, seqID);
	}

	@Override
	public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID) {
		return false;
	}

	@Override
	public boolean isBackendSupported(int type, int methodNameId, String seqID) {
		return false;
	}

	/**
	 * Shows a game request dialog; title and desc are both required, and a JSON error in the batch
	 * user list ends the call before any dialog is made.
	 */
	private void invite(final MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
		if (IT.isEmpty(reqInfo.title) || IT.isEmpty(reqInfo.desc)) {
			MSDKLog.e("[ " + seqID + " ] title or desc in reqInfo is empty");
			IT.onPluginRetCallback(observerId, new MSDKRet(212, 11,
					11, " title or desc in reqInfo is empty"), seqID);
			return;
		}
		// Bound to MSDKPlatform.getActivity(), while share and send dialogs use getActivityCur().
		final GameRequestDialog requestInvite = new GameRequestDialog(MSDKPlatform.getActivity());
		GameRequestContent.Builder builder = new GameRequestContent.Builder();
		builder.setTitle(reqInfo.title);
		builder.setMessage(reqInfo.desc);
		// Explicit recipients are set only when the type string equals "batch"; every other case,
		// including empty extraJson, limits the picker to APP_NON_USERS.
		if (IT.isNonEmpty(reqInfo.extraJson)) {
			String type = IT.getJsonString(reqInfo.extraJson, FACEBOOK_INVITE_TYPE);
			if (FACEBOOK_INVITE_BATCH.equals(type)) {
				// A missing userList or a non-array value throws here and is reported as code 11
				// rather than falling back to the filter.
				try {
					JSONObject jsonObject = new JSONObject(reqInfo.extraJson);
					JSONArray jsonArray = jsonObject.getJSONArray(FACEBOOK_INVITE_USER_LIST);
					List<String> userList = new ArrayList<>();
					for (int i = 0; i < jsonArray.length(); i++) {
						userList.add(jsonArray.getString(i));
					}
					builder.setRecipients(userList);
				} catch (JSONException exception) {
					MSDKLog.e("[ " + seqID + " ] invite userList json parse error, message : " + exception.getMessage());
					IT.onPluginRetCallback(observerId, new MSDKRet(212, 11, 
							11, " invite userList json parse error, message : " + exception.getMessage()), seqID);
					return;
				}
			} else {
				builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
			}
		} else {
			builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
		}

		final GameRequestContent content = builder.build();

		// When canShow is false no callback or queue handler is added and code 9999 is returned.
		if (requestInvite.canShow(content)) {
			requestInvite.registerCallback(mCallbackManager,
					new FacebookCallback<GameRequestDialog.Result>() {

						@Override
						public void onSuccess(GameRequestDialog.Result result) {
							MSDKLog.d("[ " + seqID + " ] invite dialog success called.");

							MSDKRet retInfo = new MSDKRet(212, 0,
									0, "show invite dialog success");
							// A success with no recipients still reports code 0, just without
							// extraJson.
							if (result == null || result.getRequestRecipients() == null ||
									result.getRequestRecipients().size() <= 0) {
								MSDKLog.d("[ " + seqID + " ] " + "GameRequestDialog.Result is null");
							} else {
								// Recipients ["a","b"] give extraJson
								// {"RequestRecipients":["a","b"]}; if put fails the log records it
								// and the possibly empty object is still sent.
								JSONObject json = new JSONObject();
								try {
									JSONArray jsonArray = new JSONArray();
									for (String oneUserId : result.getRequestRecipients()) {
										jsonArray.put(oneUserId);
									}
									json.put(FACEBOOK_INVITE_RESULT_PEOPLE_JSON_NAME, jsonArray);
								} catch (JSONException exception) {
									MSDKLog.e("[ " + seqID + " ] invite request recipients json parse error, message : " 
											+ exception.getMessage());
								}
								retInfo.extraJson = json.toString();
							}
							IT.onPluginRetCallback(observerId, retInfo, seqID);
						}

						@Override
						public void onCancel() {
							MSDKLog.d("[ " + seqID + " ] invite dialog cancelled.");
							IT.onPluginRetCallback(observerId, new MSDKRet(212, 2), seqID);
						}

						@Override
						public void onError(FacebookException error) {
							MSDKLog.e("[ " + seqID + " ] invite dialog error : " + error.getMessage());
							IT.onPluginRetCallback(observerId, new MSDKRet(212,
									-2, -1, "invite dialog error : " + error.getMessage()), seqID);
						}
					});
			
			// Queued before show so the activity result that closes the dialog is forwarded to
			// mCallbackManager and reaches the callback above.
			addFBFriendCallBackToMessageQueue(seqID);

			requestInvite.show(content);
			IT.reportLog(FACEBOOK_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"GameRequestDialog.show\"}");
		} else {
			MSDKLog.e("[ " + seqID + " ] facebook invite dialog can not show now");
			IT.onPluginRetCallback(observerId, new MSDKRet(212,
					9999, 9999, "invite dialog can not show now"), seqID);
		}

	}

	/**
	 * Builds the content first and only inside the content callback picks the dialog, checks
	 * prerequisites, registers the result callback and shows; every failure on the way returns one
	 * MSDKRet tagged with methodID.
	 */
	private void sendOrShareLinkOrIMG(final int methodID, final MSDKFriendReqInfo reqInfo, final String seqID, final int observerId) {
		MSDKLog.d("[ " + seqID + " ] with args methodID : " + methodID + ", reqInfo : " + reqInfo);

		// 创建分享或者分享的内容
		createFacebookLinkOrImageContent(methodID, reqInfo, seqID, new MSDKInnerCallback<ShareContent>() {
			@Override
			public void onNotify(final ShareContent shareContent) {

				// The builder does not pass null, but the guard returns code 3 rather than letting
				// a dialog receive null.
				if (shareContent == null) {
					MSDKLog.e("[ " + seqID + " ] the shareContent is null, please check !");
					IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 3,
							3, "the shareContent is null, please check !"), seqID);
					return;
				}

				/****************************************** 发送消息 ******************************************/
				final FacebookDialogBase<ShareContent, Sharer.Result> dialog;
				// 212 means a MessageDialog and 211 a ShareDialog; any other ID stops with code 7
				// before callbacks are registered.
				if (methodID == 212) {
					dialog = new MessageDialog(MSDKPlatform.getActivityCur());
				} else if (methodID == 211) {
					dialog = new ShareDialog(MSDKPlatform.getActivityCur());
				} else {
					MSDKLog.e("[ " + seqID + " ] sendOrShareLinkOrIMG not support methodID : " + methodID);
					IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 7, 
							7, "sendOrShareLinkOrIMG not support methodID: " + methodID), seqID);
					return;
				}

				// 如果是send消息的话
				if (methodID == 212) {
					// Checked after the dialog object is built but before its callback is
					// registered, so a missing app leaves nothing pending.
					if (!MSDKDeviceInfo.isAppInstalled(mCurCtx, MESSENGER_PACKAGE_NAME)) {
						MSDKLog.e("[ " + seqID + " ] need Messenger installed or login!");
						IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 
								15, -1, "need Messenger installed or login!"), seqID);
						return;

					}
				}

				// 观察者
				dialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {

					@Override
					public void onSuccess(Sharer.Result result) {
						MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onSuccess called, result :  " + result.toString());
						IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 0,
								0, methodID == 212 ? "show Messenger dialog success"
										: "show facebook share success"), seqID);
					}

					@Override
					public void onCancel() {
						MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onCancel called");
						IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 2), seqID);
					}

					@Override
					public void onError(FacebookException error) {
						MSDKLog.d("[ " + seqID + " ] sendOrShareLinkOrIMG methodID : " + methodID + " , onError called, error : " + error.toString());
						IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 9999,
								-1, error.getMessage()), seqID);
					}
				});

				// The queue handler and report happen only when the dialog will actually show;
				// otherwise code 9999 is returned.
				if (dialog.canShow(shareContent)) {
					addFBFriendCallBackToMessageQueue(seqID);
					dialog.show(shareContent);
					JSONObject json = new JSONObject();
					String jsonReport = null;
					try {
						json.put("method", "messageDeliverDialog.show");
						json.put("methodID", methodID);
						jsonReport = json.toString();
					} catch (JSONException e) {
						MSDKLog.d("reportLog json parse error, message : " + e.getMessage());
					}
					IT.reportLog(FACEBOOK_FRIEND_REPORT_TYPE, seqID, jsonReport);
				} else {
					MSDKLog.e("[ " + seqID + " ] facebook share or send dialog can not show now");
					IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 9999,
							9999, "share or send dialog can not show now"), seqID);
				}

			}

			@Override
			public void onResult(MSDKRet retInfo) {
				MSDKLog.e("[ " + seqID + " ] MSDKInnerCallback onResult : " + retInfo);
				IT.onPluginRetCallback(observerId, retInfo, seqID);
			}
		});
	}

	/**
	 * 分享或发送，创建分享的链接或者图片或者视频等.
	 */
	private void createFacebookLinkOrImageContent(final int methodID, final MSDKFriendReqInfo reqInfo, final String seqID,
			final MSDKInnerCallback<ShareContent> innerCallback) {
		
		MSDKLog.d("[ " + seqID + " ] with args methodID : " + methodID + ", reqInfo : " + reqInfo);
		
		// Each branch ends in exactly one call to innerCallback: onNotify with built content or
		// onResult with an error code.
		if (reqInfo.type == 10001) {
			// 文本
			if (IT.isNonEmpty(reqInfo.link)) {
				ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
				builder.setContentUrl(Uri.parse(reqInfo.link));
				// Tagging friends applies only to shares (211); messages never carry people ids.
				if (methodID == 211) {
					setShareTaggablePeople(builder, reqInfo, seqID);
				}
				
				innerCallback.onNotify(builder.build());
			} else {
				MSDKLog.e("[ " + seqID + " ] the link is null when share/send link, please check!");
				innerCallback.onResult(new MSDKRet(methodID, 11,
						11, "the link is null when share/send link, please check!"));
			}
		} else if (reqInfo.type == 10002) {
			// 图片
			if (IT.isNonEmpty(reqInfo.imagePath)) {
				final SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
				final SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
				// The photo content is only produced inside this callback, once the bitmap for
				// imagePath has been delivered.
				IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
					public void onNotify(HashMap<String, Bitmap> hashMap) {
						// An empty map, a missing entry for imagePath, or a recycled bitmap all
						// give code 3 before any photo is added.
						if (IT.isEmpty(hashMap) || hashMap.get(reqInfo.imagePath) == null || hashMap.get(reqInfo.imagePath).isRecycled()) {
							MSDKLog.e("[ " + seqID + " ] query bitmap onNotify: can't find imagePath: " + reqInfo.imagePath);
							innerCallback.onResult(new MSDKRet(methodID, 3,
									-1, "query bitmap onNotify, can't find imagePath : " + reqInfo.imagePath));
							return;
						}

						photoBuilder.setBitmap(hashMap.get(reqInfo.imagePath));
						photoBuilder.setUserGenerated(true);
						builder.addPhoto(photoBuilder.build());
						
						// Tags are added after the photo so the built content holds both.
						if (methodID == 211) {
							setShareTaggablePeople(builder, reqInfo, seqID);
						}
						
						innerCallback.onNotify(builder.build());
					}

					public void onResult(MSDKRet retInfo) {
						MSDKLog.e("[ " + seqID + " ] query bitmap onResult, imagePath : " + reqInfo.imagePath + ", message : " + retInfo.thirdMsg);
						// The error keeps its codes but gets methodID so the caller can tell share
						// from send.
						retInfo.methodNameID = methodID;
						innerCallback.onResult(retInfo);
					}
				}, reqInfo.imagePath);

			} else {
				MSDKLog.e("[ " + seqID + " ] the imagePath is null when share/send image, please check!");
				innerCallback.onResult(new MSDKRet(methodID, 11,
						11, "the imagePath is null when share/send image, please check!"));
			}

		} else if (reqInfo.type == 10005) {
			// 视频
			if (IT.isNonEmpty(reqInfo.mediaPath)) {
				// The video is referenced by a file Uri built from mediaPath; the file's existence
				// is not checked here.
				File videoFileToUpload = new File(reqInfo.mediaPath);
				ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(videoFileToUpload)).build();
				ShareVideoContent.Builder builder = new ShareVideoContent.Builder().setVideo(video);
				if (methodID == 211) {
					setShareTaggablePeople(builder, reqInfo, seqID);
				}
				
				innerCallback.onNotify(builder.build());
			} else {
				MSDKLog.e("[ " + seqID + " ] the mediaPath is null when share/send video, please check!");
				innerCallback.onResult(new MSDKRet(methodID, 11,
						11, "the mediaPath is null when share/send video, please check!"));
			}
		} else {
			// Unknown types get code 7 without touching the builder.
			MSDKLog.e("[ " + seqID + " ] not support type : " + reqInfo.type);
			innerCallback.onResult(new MSDKRet(methodID, 7,
					7, "not support type : " + reqInfo.type));
		}
		
	}
	
	/**
	 * 分享时，设置标记好友（@某些好友）.
	 */
	private void setShareTaggablePeople(final ShareContent.Builder builder, final MSDKFriendReqInfo reqInfo, final String seqID) {
		// Empty extraJson is parsed as "{}", so no tags are set; {"friends":["a","b"]} sets people
		// ids ["a","b"]. A JSON error is only logged and the share goes ahead untagged.
		try {
			// 分享时设置被@的好友
			JSONObject taggableObject = new JSONObject(IT.isEmpty(reqInfo.extraJson) ? "{}" : reqInfo.extraJson);
			if (taggableObject.has(FACEBOOK_TAGGABLE_PEOPLE_LIST)) {
				JSONArray jsonArray = taggableObject.getJSONArray(FACEBOOK_TAGGABLE_PEOPLE_LIST);
				List<String> idList = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					idList.add(jsonArray.getString(i));
				}
				builder.setPeopleIds(idList);
			} else {
				MSDKLog.d("[ " + seqID + " ] friends is null, not set taggable people");
			}
		} catch (JSONException exception) {
			MSDKLog.e("[ " + seqID + " ] set share taggable people error for json exception, message : " + exception.getMessage());
		}
	}
	
	/**
	 * Registers, under key 2, a one-shot handler that removes itself on the first activity result
	 * or on destroy.
	 */
	private void addFBFriendCallBackToMessageQueue(final String seqID) {
		FacebookLifeCycleObserver.mActivityMessageQueue.put(2,
		new IActivityEventHandler() {

			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data) {
				MSDKLog.d("[ " + seqID + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
				// Forwarding here is what makes the FacebookCallback registered before show run.
				mCallbackManager.onActivityResult(requestCode,
						resultCode, data);
				FacebookLifeCycleObserver.mActivityMessageQueue
				.delete(2);
			}

			@Override
			public void onDestroy() {
				// Removes the handler without forwarding anything, so a pending dialog's callback
				// does not fire.
				MSDKLog.d("[ " + seqID + " ] onDestroy");
				FacebookLifeCycleObserver.mActivityMessageQueue
				.delete(2);
			}
		});
	}
	
}
