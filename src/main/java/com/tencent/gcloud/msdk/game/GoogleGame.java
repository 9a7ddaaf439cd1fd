/*
 * Connects the game-service interface to Google Play Games through one static GoogleApiClient,
 * which the constructor builds once when an activity is available. setup connects or reconnects
 * that client and records its sequence ID. The inner listener later reports the sign-in outcome
 * with method ID 711 and that ID. The leaderboard, score and achievement methods run only while
 * the client is connected; otherwise they answer at once with code 17 and a message to call setup.
 * The screen-showing calls and connection repair first register a result handler under key 2 of
 * the lifecycle observer's activity queue, then launch an activity, while score and achievement
 * updates report from asynchronous result callbacks.
 */
package com.tencent.gcloud.msdk.game;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.tencent.gcloud.msdk.GoogleLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.core.game.GameInterface;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class GoogleGame implements GameInterface {
    /**
     * Observer ID sent with every plugin callback raised from this class, including the callbacks
     * from the inner listener.
     */
    private final int mObserverID = 701;
    /**
     * Sequence ID of the latest setup call. The connection listener tags its logs and callbacks
     * with it, because connection results arrive after setup has returned. It stays null until
     * setup runs.
     */
    private String mSetupSeqID;
    /**
     * Report type attached to every reportLog call in this class.
     */
    private final String MSDK_GOOGLE_GAME_REPORT_TYPE = "GoogleGame";

    // make sure all request code are separate
    private static final int SETUP_RESOLUTION_REQUEST_CODE = 10000;
    /**
     * The achievement screen's result handler checks for this code, so it can tell its own result
     * from others routed through the same queue slot.
     */
    private static final int SHOW_ACHIEVEMENT_REQUEST_CODE = 10001;
    /**
     * The leaderboard screen's result handler checks for this code in the same way.
     */
    private static final int SHOW_LEADER_BOARD_REQUEST_CODE = 10002;

    /**
     * Static, so every instance shares one client. Only the first constructor run that finds an
     * activity builds it, and later instances reuse it along with the listener of that first
     * instance.
     */
    private static GoogleApiClient mGoogleApiClient = null;

    /**
     * Builds the client against the application context, which outlives any single activity.
     * Without an activity no client is built, and every later call falls into its not-connected
     * branch. The plugin report runs either way.
     */
    public GoogleGame()
    {
        MSDKLog.d("init start");
        if(MSDKPlatform.getActivity() != null){
            // A listener is created on every run, but it is registered only when this run builds
            // the client.
            GoogleGameConnectListener connectListener = new GoogleGameConnectListener();
            if(GoogleGame.mGoogleApiClient == null)
            {
                // addApiIfAvailable lets the build succeed even when Games.API cannot be added,
                // which is why onConnected checks hasConnectedApi before using the client.
                GoogleGame.mGoogleApiClient = new GoogleApiClient.Builder(MSDKPlatform.getActivity().getApplicationContext())
                    .addApiIfAvailable(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .addConnectionCallbacks(connectListener)
                    .addOnConnectionFailedListener(connectListener)
                    .build();
            }
        }else{
            MSDKLog.e("must execute MSDKPlatform.initialize() first!");
        }

        MSDKLog.d("gms version " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        IT.reportPlugin("5.8.000.1255", "Google", String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE), null, null);
    }

    /**
     * <p>functionName: setup <p>
     * <p>description: Setup GoogleApiClient for use GooglePlayGame MS DK </p>
     * <p>methodID: 711 <p>
     * <P>extra: is for other additional information </p>
     */
    @Override
    public void setup( String seqID, String extra) {
        MSDKLog.d("[ "+seqID+"] setup invoked with extra : "+extra);
        // Stored before connecting, so the listener's callbacks for this attempt carry this ID.
        mSetupSeqID = seqID;
        if(GoogleGame.mGoogleApiClient != null)
        {
            // Reconnecting an already connected client makes the listener run again, so each setup
            // call gets a fresh sign-in result.
            if(GoogleGame.mGoogleApiClient.isConnected())
            {
                MSDKLog.d("[ "+seqID+"] isConnected, do reconnect");
                GoogleGame.mGoogleApiClient.reconnect();
                IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"reconnect\"}");
            }else{
                MSDKLog.d("[ "+seqID+"] not connected, do connect");
                GoogleGame.mGoogleApiClient.connect();
                IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"connect\"}");
            }
        }
        else
        {
            MSDKLog.e("[ "+seqID+" ] mGoogleApiClient is null, please init mGoogleApiClient");
            // No client means the constructor ran without an activity. This is reported at once
            // with code 17, the same code the other methods use for a missing connection.
            IT.onPluginRetCallback(mObserverID, new MSDKRet(711, 17), seqID);
        }
    }

    /**
     * <p>functionName: showLeaderBoard <p>
     * <p>description: show Leader Board</p>
     * <p>methodID: 712 <p>
     * <P>extra: is for other additional information </p>
     */
    @Override
    public void showLeaderBoard(final String board, final String seqID, String extra) {
        MSDKLog.d("[ "+seqID+"] showLeaderBoard invoked, board : "+board+", extra : "+extra);
        // This check guards both getLeaderboardIntent and the activity launch. When it fails, the
        // caller gets code 17 and no screen opens.
        if(GoogleGame.mGoogleApiClient != null && GoogleGame.mGoogleApiClient.isConnected())
        {
            // The handler goes into key 2 before the activity starts, so it is in place when the
            // result is routed back. It ignores other request codes and stays registered until its
            // own code arrives.
            GoogleLifeCycleObserver.mActivityMessageQueue.put(2,new IActivityEventHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    MSDKLog.d("[ "+seqID+"] onActivityResult "+" requestCode : "+requestCode+", resultCode : "+resultCode);
                    if(requestCode == SHOW_LEADER_BOARD_REQUEST_CODE) {
                        // Results map to 0 when the screen closes normally and 2 when it is
                        // cancelled. Any other result is reported as 9999 with the raw result
                        // code; for example, result 10002 becomes 9999 with 10002 as the second
                        // code.
                        if (resultCode == Activity.RESULT_OK) {
                            IT.onPluginRetCallback(mObserverID,new MSDKRet(712, 0,0,"show leaderBoard finish"), seqID);
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(712, 2,2,"show leaderBoard canceled"), seqID);
                        } else {
                            // This one result code also disconnects the shared client, so later
                            // calls report code 17 until setup connects again.
                            if(resultCode == 10001)
                            {
                                mGoogleApiClient.disconnect();
                            }
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(712, 9999,resultCode,"show leaderBoard activity result : " + resultCode), seqID);
                        }
                        // Removed only after the matching result, which frees key 2 for the next
                        // screen or resolution flow.
                        GoogleLifeCycleObserver.mActivityMessageQueue.delete(2);
                    }
                }
            });
            // The current activity is used here because startActivityForResult must be called on
            // an activity for the result to come back.
            Activity gameActivity = MSDKPlatform.getActivity();
            gameActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, board), SHOW_LEADER_BOARD_REQUEST_CODE);
            IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"getLeaderboardIntent\"}");
        }
        else
        {
            MSDKLog.e("[ "+seqID+"] mGoogleApiClient is null or not connected, need call setup!");
            IT.onPluginRetCallback(mObserverID, new MSDKRet(712, 17,17,"need call setup!"), seqID);
        }
    }

    /**
     * <p>functionName: setScore <p>
     * <p>description: set score to Leader Board </p>
     * <p>methodID: 713 <p>
     * <P>extra: is for other additional information </p>
     */
    @Override
    public void setScore(final String board, final int score, final String seqID, String extra) {
        MSDKLog.d("[ "+seqID+"] set score invoked, board : "+board+", score : "+score+", extra : "+extra);
        if(GoogleGame.mGoogleApiClient != null && GoogleGame.mGoogleApiClient.isConnected())
        {

            // submitScoreImmediate returns a pending result, and the callback below reports the
            // outcome, so this method returns before that outcome is known.
            PendingResult<Leaderboards.SubmitScoreResult> pendingResult = Games.Leaderboards.submitScoreImmediate(mGoogleApiClient, board, score);
            pendingResult.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
                @Override
                public void onResult(Leaderboards.SubmitScoreResult submitScoreResult) {
                    // Status is checked for success first, then for cancel. Anything else is
                    // reported as 9999 with the status code and message.
                    if(submitScoreResult.getStatus().isSuccess())
                    {
                        MSDKLog.d("[ "+seqID+"] setScore onResult, submit score success");
                        IT.onPluginRetCallback(mObserverID, new MSDKRet(713, 0,0,"submit score success"), seqID);
                    }else if(submitScoreResult.getStatus().isCanceled())
                    {
                        MSDKLog.d("[ "+seqID+"] setScore onResult, submit score canceled");
                        IT.onPluginRetCallback(mObserverID, new MSDKRet(713, 2,2,"submit score canceled"), seqID);
                    }else{
                        MSDKLog.e("[ "+seqID+"] setScore onResult, submit score error, code : "+submitScoreResult.getStatus().getStatusCode()+", message : "+submitScoreResult.getStatus().getStatusMessage());
                        IT.onPluginRetCallback(mObserverID, new MSDKRet(713, 9999,
                                submitScoreResult.getStatus().getStatusCode(),
                                submitScoreResult.getStatus().getStatusMessage()),
                                seqID);
                    }
                }
            });
            // Logged as soon as the request is issued, whatever its later outcome.
            IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"submitScoreImmediate\"}");
        }
        else
        {
            MSDKLog.e("[ "+seqID+"] mGoogleApiClient is null or not connected, need call setup!");
            IT.onPluginRetCallback(mObserverID, new MSDKRet(713, 17,17,"need call setup!"), seqID);
        }
    }

    /**
     * <p>functionName: showAchievement <p>
     * <p>description: show Achievement </p>
     * <p>methodID: 714 <p>
     * <P>extra: is for other additional information </p>
     */
    @Override
    public void showAchievement(final String seqID, String extra) {
        MSDKLog.d("[ "+seqID+"] showAchievement invoked, extra : "+extra);
        if(GoogleGame.mGoogleApiClient != null && GoogleGame.mGoogleApiClient.isConnected())
        {
            // Same flow as the leaderboard screen, matching SHOW_ACHIEVEMENT_REQUEST_CODE. It
            // shares key 2 with that screen and with connection repair.
            GoogleLifeCycleObserver.mActivityMessageQueue.put(2,new IActivityEventHandler() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    MSDKLog.d("[ "+seqID+"] onActivityResult "+"requestCode : "+requestCode+", resultCode : "+resultCode);
                    if(requestCode == SHOW_ACHIEVEMENT_REQUEST_CODE) {
                        if (resultCode == Activity.RESULT_OK) {
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(714, 0,0,"show achievement finish"), seqID);
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(714, 2,2,"show achievement canceled"), seqID);
                        } else {
                            // Same disconnect rule as the leaderboard screen.
                            if(resultCode == 10001)
                            {
                                mGoogleApiClient.disconnect();
                            }
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(714, 9999,resultCode,"show achievement activity result : " + resultCode), seqID);
                        }
                        GoogleLifeCycleObserver.mActivityMessageQueue.delete(2);
                    }
                }
            });
            Activity gameActivity = MSDKPlatform.getActivity();
            gameActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), SHOW_ACHIEVEMENT_REQUEST_CODE);
            IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"getAchievementsIntent\"}");
        }
        else
        {
            MSDKLog.e("[ "+seqID+"] mGoogleApiClient is null or not connected, need call setup!");
            IT.onPluginRetCallback(mObserverID, new MSDKRet(714, 17,17,"need call setup!"), seqID);
        }
    }

    /**
     * <p>functionName: unlockAchieve <p>
     * <p>description: unlock Achievement </p>
     * <p>methodID: 715 <p>
     * <P>count: unlock count, 0 will set 100% complete achievement, other value will increase achievement </p>
     * <P>extra: is for other additional information </p>
     */
    @Override
    public void unlockAchieve(final String achieve, double count, final String seqID, String extra) {
        MSDKLog.d("[ "+seqID+"] unlockAchieve invoked, achieve : "+achieve+", count : "+count+", extra : "+extra);
        if(GoogleGame.mGoogleApiClient != null && GoogleGame.mGoogleApiClient.isConnected())
        {
            // The cast truncates toward zero, and that picks the branch. For example, 0.7 becomes
            // 0 and fully unlocks, 2.9 becomes 2 and increments by 2, and -1.5 becomes -1 and is
            // passed to incrementImmediate unchanged.
            final int intCount = (int)count;
            if(intCount == 0)
            {
                // Unlock path, taken only for counts that truncate to zero.
                PendingResult<Achievements.UpdateAchievementResult> pendingResult = Games.Achievements.unlockImmediate(mGoogleApiClient, achieve);
                pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if(updateAchievementResult.getStatus().isSuccess())
                        {
                            MSDKLog.d("[ "+seqID+"] unlockAchieve onResult, unlock achieve success");
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 0,0,"unlock achieve success"), seqID);
                        }else if(updateAchievementResult.getStatus().isCanceled())
                        {
                            MSDKLog.d("[ "+seqID+"] unlockAchieve onResult, unlock achieve canceled");
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 2,2,"unlock achieve canceled"), seqID);
                        }else{
                            MSDKLog.e("[ "+seqID+"] unlockAchieve onResult, unlock achieve error, code : "+updateAchievementResult.getStatus().getStatusCode()+" , message : "+updateAchievementResult.getStatus().getStatusMessage());
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 9999,
                                    updateAchievementResult.getStatus().getStatusCode(),
                                    updateAchievementResult.getStatus().getStatusMessage()),
                                    seqID);
                        }
                    }
                });
                IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"Games.Achievements.unlockImmediate\"}");
            }else{
                // Increment path. The step sent is the truncated count, not the original double.
                PendingResult<Achievements.UpdateAchievementResult> pendingResult = Games.Achievements.incrementImmediate(mGoogleApiClient, achieve, intCount);
                pendingResult.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if(updateAchievementResult.getStatus().isSuccess())
                        {
                            MSDKLog.d("[ "+seqID+"] unlockAchieve onResult, increase achieve success");
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 0,0,"increase achieve success"), seqID);
                        }else if(updateAchievementResult.getStatus().isCanceled())
                        {
                            MSDKLog.d("[ "+seqID+"] unlockAchieve onResult, increase achieve canceled");
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 2,2,"increase achieve canceled"), seqID);
                        }else{
                            MSDKLog.e("[ "+seqID+"] unlockAchieve onResult, increase achieve error, code : "+updateAchievementResult.getStatus().getStatusCode()+" , message : "+updateAchievementResult.getStatus().getStatusMessage());
                            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 9999,updateAchievementResult.getStatus().getStatusCode(),updateAchievementResult.getStatus().getStatusMessage()), seqID);
                        }
                    }
                });
                IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, seqID, "{\"method\":\"Games.Achievements.incrementImmediate\"}");
            }
        }
        else
        {
            MSDKLog.e("[ "+seqID+"] mGoogleApiClient is null or not connected, need call setup!");
            IT.onPluginRetCallback(mObserverID, new MSDKRet(715, 17,17,"need call setup!"), seqID);
        }
    }

    /**
     * Receives every connection event of the shared client and turns it into a method-711 callback
     * tagged with mSetupSeqID. It also drives the repair dialog when a failure can be resolved.
     */
    class GoogleGameConnectListener implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
        final int methodID = 711;
        /**
         * Set when the player cancelled the repair dialog while Play services was still available
         * and a retry connect was issued. It makes the next failure report as a cancel instead of
         * opening the dialog again. Success or that cancel report clears it.
         */
        private boolean mResolvingConnectionCancel = false;

        @Override
        public void onConnected(Bundle bundle) {
            MSDKLog.d("[ "+mSetupSeqID+"] google game connected!");
            // A connect after the player's cancel has succeeded, so a later failure is resolved
            // normally.
            mResolvingConnectionCancel = false;
            try {
                // Games.API is checked separately because the client may connect without it. A
                // missing client or API is reported as code 3 with -1.
                if (GoogleGame.mGoogleApiClient == null || !GoogleGame.mGoogleApiClient.hasConnectedApi(Games.API)) {
                    MSDKLog.e("[ " + mSetupSeqID + "] mGoogleApiClient is null or mGoogleApiClient not has connected api");
                    IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 3, -1, "mGoogleApiClient is null or mGoogleApiClient not has connected api"), mSetupSeqID);
                    return;
                }
                // Anything thrown from here on is caught below and reported as code 3 with -1 and
                // the exception message.
                Player player = Games.Players.getCurrentPlayer(GoogleGame.mGoogleApiClient);
                MSDKLog.d("[ " + mSetupSeqID + "] onConnected player id : " + player.getPlayerId() + ", player name : " + player.getDisplayName());
                // A successful sign-in carries the player ID in its message.
                IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 0, 0, "sign in player : " + player.getPlayerId()), mSetupSeqID);
            }catch (Exception e)
            {
                MSDKLog.e("[ "+mSetupSeqID+"] onConnected exception, message : "+e.getMessage());
                IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 3, -1, "onConnected exception, message : "+e.getMessage()), mSetupSeqID);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            MSDKLog.d("[ "+mSetupSeqID+"] google game suspended, cause : "+cause);
            // A suspended connection is retried at once, with no callback to the caller. The
            // outcome arrives later through onConnected or onConnectionFailed.
            if(GoogleGame.mGoogleApiClient != null)
            {
                GoogleGame.mGoogleApiClient.connect();
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            // This is the failure of the retry after a cancelled repair. It is reported as a
            // cancel, code 2 with the connection error code, and the flag is cleared so a later
            // setup starts repair normally.
            if(mResolvingConnectionCancel)
            {
                MSDKLog.e("[ "+mSetupSeqID+"] onConnectionFailed player cancel, code : "+connectionResult.getErrorCode()+", message : "+connectionResult.getErrorMessage());
                IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 2, connectionResult.getErrorCode(), "onConnectionFailed player cancel, message : "+connectionResult.getErrorMessage()), mSetupSeqID);
                mResolvingConnectionCancel = false;
                return;
            }

            MSDKLog.d("[ " + mSetupSeqID + "] gms game connect failed : " + connectionResult.getErrorCode() + ", "
                    + connectionResult.getErrorMessage());
            final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // A resolvable failure opens the Play services repair activity. The handler then
            // decides whether to retry, report a cancel or report an error.
            if (connectionResult.hasResolution()) {
                GoogleLifeCycleObserver.mActivityMessageQueue.put(2,new IActivityEventHandler() {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data) {
                        MSDKLog.d("[ " + mSetupSeqID + "] onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
                        if (requestCode == SETUP_RESOLUTION_REQUEST_CODE) {
                            // After a successful repair, only a new connect is issued. The caller
                            // learns the outcome from onConnected or onConnectionFailed.
                            if (resultCode == Activity.RESULT_OK) {
                                MSDKLog.d("[ " + mSetupSeqID + "] onActivityResult google game fix connect success!");
                                GoogleGame.mGoogleApiClient.connect();
                                IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, mSetupSeqID, "{\"method\":\"connect\"}");

                            } else if (resultCode == Activity.RESULT_CANCELED) {
                                // If Play services reports SUCCESS, the cancel gets one more
                                // connect, guarded by the flag so that a repeat failure does not
                                // reopen the dialog. Otherwise the cancel is reported as code 2
                                // with the activity result code.
                                if (googleApiAvailability.isGooglePlayServicesAvailable(MSDKPlatform.getActivity().getApplicationContext()) ==  ConnectionResult.SUCCESS) {
                                    MSDKLog.d("[ " + mSetupSeqID + "] onActivityResult player cancel, but GMS is available, try to connect");

                                    mResolvingConnectionCancel = true;
                                    GoogleGame.mGoogleApiClient.connect();
                                    IT.reportLog(MSDK_GOOGLE_GAME_REPORT_TYPE, mSetupSeqID, "{\"method\":\"connect\"}");
                                } else {
                                    MSDKLog.d("[ " + mSetupSeqID + "] onActivityResult player cancel, and GMS is not available");
                                    IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 2,resultCode, "google auth activity result : " + resultCode), mSetupSeqID);
                                }

                            } else {
                                // Any other result is reported as 9999 with the raw result code,
                                // and after that callback three known codes log a hint; for
                                // example, 10004 logs the configuration hint.
                                MSDKLog.e("[ " + mSetupSeqID + "] onActivityResult error, google auth activity result : " + resultCode);
                                IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 9999,resultCode, "google auth activity result : " + resultCode), mSetupSeqID);
                                // hints for known Play Games activity result codes
                                switch (resultCode) {
                                    case 10002:
                                        MSDKLog.e("check your test permission to this game");
                                        break;
                                    case 10004:
                                        MSDKLog.e("check your google play games configuration");
                                        break;
                                    case 10006:
                                        MSDKLog.e("check your Internet connection to google play games");
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Cleared for every result carrying the repair request code, including
                            // the retry branches, so the next failure can register its handler
                            // afresh.
                            GoogleLifeCycleObserver.mActivityMessageQueue.delete(2);
                        }
                    }
                });
                try {
                    // Launches the repair intent on the current activity with the request code the
                    // handler above waits for. If sending the intent fails, 9999 is reported with
                    // the connection error code.
                    connectionResult.startResolutionForResult(MSDKPlatform.getActivity(), SETUP_RESOLUTION_REQUEST_CODE);
                } catch(IntentSender.SendIntentException e){
                    MSDKLog.d("[ " + mSetupSeqID + "] try fix gms error : " + e.getMessage());
                    IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 9999,connectionResult.getErrorCode(),"try fix gms error : " + e.getMessage()), mSetupSeqID);
                }
            } else {
                MSDKLog.d("[ " + mSetupSeqID + "] onConnectionFailed not has resolution, code : " + connectionResult.getErrorCode() + ", message : "
                        + connectionResult.getErrorMessage());
                // An unresolvable failure ends the setup attempt with 9999 and the connection
                // error code.
                IT.onPluginRetCallback(mObserverID, new MSDKRet(methodID, 9999,connectionResult.getErrorCode() ,"onConnectionFailed not has resolution, message: "+ connectionResult.getErrorMessage()), mSetupSeqID);
            }
        }
    }
}
