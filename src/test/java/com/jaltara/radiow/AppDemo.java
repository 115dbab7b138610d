/*
 * Drives the whole app once under Robolectric against a local RadioStub server and prints what it
 * sees: the listed stations, the command a tap sends, the player broadcasts and the final
 * notification lines. The cover-art lookup is pointed at the same server through the system
 * property, and each of the three stream URLs is registered with ShadowMediaPlayer. Robolectric
 * only records startService calls, so the demo builds YPYStreamService itself from the recorded
 * intent and runs it.
 */
package com.jaltara.radiow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltara.radiow.stream.service.YPYStreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioStub;
import unnamed.CoverArtLoader;

/**
 * Starts the app in Robolectric, its host here, against the stand-in on its default port: opens the
 * launcher, taps the first station, runs the service with the intent it was sent, and prints
 * what a user would see. Run it with: mvn -B test -Dtest=AppDemo
 */
@RunWith(RobolectricTestRunner.class)
public class AppDemo {

    @Test
    public void run() throws Exception {
        RadioStub stub = RadioStub.start(RadioStub.DEFAULT_PORT);
        System.setProperty(CoverArtLoader.URL_PROPERTY, stub.url("/2.0/"));
        // ShadowMediaPlayer needs media info for each data source it is given: here a duration of
        // 3,600,000 ms and a preparation delay of 0.
        for (int n = 1; n <= 3; n++) {
            // The host's media player: it decodes nothing here, it only plays for an hour.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub.url("/stream/" + n)),
                    new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        }
        XMultiRadioMainActivity activity = Robolectric.setupActivity(XMultiRadioMainActivity.class);
        // Registered before the tap, so every player broadcast is printed with its KEY_ACTION and
        // value extras as it arrives.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getStringExtra("KEY_ACTION")
                        + " " + intent.getExtras().get("value"));
            }
        }, new IntentFilter(activity.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"));
        ListView list = activity.getListView();
        // Robolectric creates list rows only on request, so populateItems must run before items
        // are read or clicked.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("station: " + list.getItemAtPosition(i));
        }

        shadowOf(list).performItemClick(0);
        // The started service is only recorded, so its intent is read back here and replayed into
        // the service built below.
        Intent command = shadowOf(activity).getNextStartedService();
        System.out.println("tap on the first station starts: " + command.getAction());
        // startCommand(0, 1) passes flags 0 and start id 1.
        ServiceController<YPYStreamService> service =
                Robolectric.buildService(YPYStreamService.class, command).create().startCommand(0, 1);
        // About 600 ms of main-looper idling with short sleeps, so work finishing on background
        // threads can post back and run.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Inflating the RemoteViews into a throwaway FrameLayout makes their TextViews readable.
        View view = notification.contentView.apply(activity, new FrameLayout(activity));
        System.out.println("notification: " + ((TextView) view.findViewById(R.id.tv_radio_name)).getText()
                + " / " + ((TextView) view.findViewById(R.id.tv_info)).getText());
        service.destroy();
        stub.stop();
    }
}
