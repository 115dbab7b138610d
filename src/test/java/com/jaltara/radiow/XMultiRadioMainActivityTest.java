/*
 * Checks both launch screens under Robolectric, reading stations.json. The list shows three
 * stations, and a tap records the play command and the tapped station in PlayerManager. The single
 * screen shows the first station, and its button sends the toggle command. Only the recorded
 * intents are inspected; the service never runs.
 */
package com.jaltara.radiow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltara.radiow.stream.service.YPYStreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PlayerManager;

@RunWith(RobolectricTestRunner.class)
public class XMultiRadioMainActivityTest {

    @Test
    public void listsTheStationsAndPlaysTheTappedOne() {
        XMultiRadioMainActivity activity = Robolectric.setupActivity(XMultiRadioMainActivity.class);
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        // getChildAt works because populateItems created the rows; index 1 is the second station.
        assertEquals("Stub Jazz", ((TextView) list.getChildAt(1)).getText().toString());

        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(activity).getNextStartedService();
        // The component shows that startServiceAction targets YPYStreamService, and the action
        // carries the package-name prefix.
        assertEquals(YPYStreamService.class.getName(), started.getComponent().getClassName());
        assertEquals(activity.getPackageName() + ".action.ACTION_PLAY", started.getAction());
        assertEquals("Stub Jazz", PlayerManager.getInstance().getSelectedStation().getName());
    }

    @Test
    public void singleScreenTogglesTheFirstStation() {
        XSingleRadioMainActivity activity = Robolectric.setupActivity(XSingleRadioMainActivity.class);
        TextView name = activity.findViewById(R.id.tv_radio_name);
        assertEquals("Stub FM", name.getText().toString());

        activity.findViewById(R.id.btn_play).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(activity.getPackageName() + ".action.ACTION_TOGGLE_PLAYBACK", started.getAction());
        // PlayerManager is a process-wide singleton, so this relies on the click replacing
        // whatever an earlier test left there.
        assertEquals("Stub FM", PlayerManager.getInstance().getSelectedStation().getName());
    }
}
