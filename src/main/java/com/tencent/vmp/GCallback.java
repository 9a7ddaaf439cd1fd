package com.tencent.vmp;

/**
 * Implemented by the game: gets the special effects level (0 high, 1 middle, 2 low).
 */
public interface GCallback {
    void changeSpecialEffects(int level);
}
