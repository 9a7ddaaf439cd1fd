/*
 * Feeds scene events and FPS samples into DataDealer2 and inspects the events logged through
 * UserAction.EVENTS. The setup resets the reporters and the report manager and empties the shared
 * event list, so counts start at zero. The test shows that FPS records are held back until scene
 * "4" ends a match, and that "4" outside a match flushes nothing.
 */
package com.tencent.kgvmp.report;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() {
        DataReporter.initReporters();
        ReportManager.initReport();
        // Clearing the list last drops any events that the two init calls may have logged.
        UserAction.EVENTS.clear();
    }

    /**
     * Returns the events with this name in logged order, iterating over a copy of the shared list.
     */
    private static List<UserAction.Event> events(String name) {
        List<UserAction.Event> found = new ArrayList<UserAction.Event>();
        for (UserAction.Event e : new ArrayList<UserAction.Event>(UserAction.EVENTS)) {
            if (e.name.equals(name)) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void dataDealer2HoldsRecordsUntilTheMatchEnds() {
        DataDealer2 dealer = new DataDealer2();
        ReportConfig.setCurrentScene("1");
        // Scene "7" is sent while the current scene is "1", which starts the period whose frames
        // are buffered.
        dealer.onEvent(CommandField.SCENE.getId(), "7");
        // Twice FRAMES_PER_RECORD samples fill two records, and neither is reported yet.
        for (int i = 0; i < 2 * Constants.FRAMES_PER_RECORD; i++) {
            dealer.onData(CommandField.FPS.getId(), new float[]{60f});
        }
        assertTrue(events("tgpa_fps").isEmpty());

        dealer.onEvent(CommandField.SCENE.getId(), "4");
        // Scene "4" flushes both held records. The second scene event carries scene "4" with
        // last_scene "7".
        assertEquals(2, events("tgpa_fps").size());
        List<UserAction.Event> scenes = events("tgpa_scene");
        assertEquals("4", scenes.get(1).params.get("scene"));
        assertEquals("7", scenes.get(1).params.get("last_scene"));

        // "4" outside a match flushes nothing
        for (int i = 0; i < Constants.FRAMES_PER_RECORD; i++) {
            dealer.onData(CommandField.FPS.getId(), new float[]{60f});
        }
        dealer.onEvent(CommandField.SCENE.getId(), "4");
        // After "4", a full record of frames and another "4" leave the FPS event count at 2.
        assertEquals(2, events("tgpa_fps").size());
    }
}
