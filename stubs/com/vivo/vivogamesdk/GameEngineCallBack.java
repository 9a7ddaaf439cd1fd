/*
 * Stand-in for the vivo game SDK's engine callback (a phone maker's system SDK, served by no
 * registry): what the phone tells the game.
 */
package com.vivo.vivogamesdk;

public interface GameEngineCallBack {
    void notifySystemTemperature(int level);

    void changeFpsRate(int fps);

    void changeMuteEnabled(boolean mute);

    void changeSpecialEffects(int level);
}
