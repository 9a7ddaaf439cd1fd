package com.tencent.vmp;

/**
 * Implemented by the game: gets the special effects level as "HIGH", "MIDDLE", "LOW" or "DEFAULT".
 */
public interface GCallbackStr {
    void changeSpecialEffects(String level);
}
