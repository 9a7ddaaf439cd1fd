package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** Starts the example: builds the game's activity under Robolectric and prints what the SDK parts returned. */
@RunWith(RobolectricTestRunner.class)
public class GameRun {
    @Test
    public void run() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        for (String line : game.out) {
            System.out.println("[game] " + line);
        }
        assertFalse(game.out.isEmpty());
    }
}
