/*
 * Shows the stations read from the raw stations.json resource as a list. A tap hands the whole
 * list and the tapped position to the shared PlayerManager, then sends the play command through
 * YPYIntentReceiver.startServiceAction. When AppSettings reports a single-station build, it opens
 * XSingleRadioMainActivity and finishes before building any list. The single screen also calls
 * loadStations, so both screens read the same file.
 */
package com.jaltara.radiow;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltara.radiow.stream.service.YPYIntentReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import unnamed.AppSettings;
import unnamed.PlayerManager;
import unnamed.Station;

/** The launcher: lists the stations, and a tap plays one through YPYStreamService. */
public class XMultiRadioMainActivity extends ListActivity {

    private List<Station> stations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The redirect returns before stations is set, so in single-station mode this activity
        // never lists or plays anything.
        if (AppSettings.getInstance(this).isSingleStation()) {
            startActivity(new Intent(this, XSingleRadioMainActivity.class));
            finish();
            return;
        }
        stations = loadStations(this);
        List<String> names = new ArrayList<>();
        for (Station station : stations) {
            names.add(station.getName());
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The command carries no station, so the list and the tapped position go into
        // PlayerManager before it is sent.
        PlayerManager.getInstance().setStations(stations, position);
        YPYIntentReceiver.startServiceAction(this, ".action.ACTION_PLAY");
    }

    /** The stations of res/raw/stations.json. */
    static List<Station> loadStations(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.stations)) {
            // The \A delimiter makes next() return the whole resource as one token. Each entry
            // needs name and url, because getString throws when either is absent; a missing info
            // becomes an empty string through optString.
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            List<Station> stations = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                stations.add(new Station(item.getString("name"), item.getString("url"),
                        item.optString("info"), false));
            }
            return stations;
        } catch (IOException | JSONException e) {
            // A read failure and malformed JSON both become an unchecked exception, so the calling
            // screen crashes instead of showing an empty list.
            throw new IllegalStateException("res/raw/stations.json can't be read", e);
        }
    }
}
