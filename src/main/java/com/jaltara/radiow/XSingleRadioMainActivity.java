/*
 * Shows the first station of stations.json. Each tap on the button makes that station the only
 * entry of PlayerManager's list and sends the toggle command, so one button both starts and pauses
 * it.
 */
package com.jaltara.radiow;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.jaltara.radiow.stream.service.YPYIntentReceiver;

import java.util.Collections;

import unnamed.PlayerManager;
import unnamed.Station;

/** The single-station screen: the first station's name and a play/pause button. */
public class XSingleRadioMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_radio);
        // get(0) throws when the file lists no stations.
        Station station = XMultiRadioMainActivity.loadStations(this).get(0);
        ((TextView) findViewById(R.id.tv_radio_name)).setText(station.getName());
        findViewById(R.id.btn_play).setOnClickListener(view -> {
            PlayerManager.getInstance().setStations(Collections.singletonList(station), 0);
            YPYIntentReceiver.startServiceAction(this, ".action.ACTION_TOGGLE_PLAYBACK");
        });
    }
}
