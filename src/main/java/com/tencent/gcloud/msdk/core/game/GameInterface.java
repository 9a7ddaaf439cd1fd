package com.tencent.gcloud.msdk.core.game;

/**
 * A game-service plug-in, created by the core with no argument.
 */
public interface GameInterface {
    void setup(String seqID, String extra);

    void showLeaderBoard(String board, String seqID, String extra);

    void setScore(String board, int score, String seqID, String extra);

    void showAchievement(String seqID, String extra);

    void unlockAchieve(String achieve, double count, String seqID, String extra);
}
