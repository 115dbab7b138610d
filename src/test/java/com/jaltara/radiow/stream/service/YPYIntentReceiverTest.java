/*
 * Feeds broadcasts straight into YPYIntentReceiver.onReceive and reads which service command, if
 * any, it started. With a next station present and nothing loading, next, toggle and stop pass
 * through. With one station, next is dropped. Once loading is also set, toggle, a noisy-audio
 * broadcast and a play action start nothing.
 */
package com.jaltara.radiow.stream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import unnamed.PlayerManager;
import unnamed.Station;

@RunWith(RobolectricTestRunner.class)
public class YPYIntentReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String prefix = app.getPackageName() + ".action.ACTION_";

    /** The action of the service command the broadcast starts, or null for none. */
    private String receive(String action) {
        // Each call consumes at most one recorded start, so results stay aligned with the
        // broadcasts that caused them.
        new YPYIntentReceiver().onReceive(app, new Intent(action));
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    @Test
    public void turnsButtonsIntoServiceCommandsWhenAllowed() {
        Station station = new Station("One", "http://127.0.0.1/one", "", false);
        // The singleton keeps state across tests, so its flags are reset before the list is set.
        PlayerManager.getInstance().clearState();
        // Two entries at index 0, so NEXT has a station to move to.
        PlayerManager.getInstance().setStations(Arrays.asList(station, station), 0);
        assertEquals(prefix + "NEXT", receive(prefix + "NEXT"));
        assertEquals(prefix + "TOGGLE_PLAYBACK", receive(prefix + "TOGGLE_PLAYBACK"));
        assertEquals(prefix + "STOP", receive(prefix + "STOP"));

        PlayerManager.getInstance().setStations(Collections.singletonList(station), 0);
        assertNull(receive(prefix + "NEXT"));
        // Loading makes isPauseAllowed false.
        PlayerManager.getInstance().setLoading(true);
        assertNull(receive(prefix + "TOGGLE_PLAYBACK"));
        assertNull(receive("android.media.AUDIO_BECOMING_NOISY"));
        assertNull(receive(prefix + "PLAY"));
    }
}
