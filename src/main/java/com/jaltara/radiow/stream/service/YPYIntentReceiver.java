/*
 * Forwards playback broadcasts to the stream service, but only after checking them against the
 * player's current state. The broadcasts come from the system and from the notification buttons.
 * onReceive compares the incoming action with package-prefixed action strings and asks the
 * PlayerManager singleton whether the command applies. It then calls startServiceAction, which
 * sends an explicit intent to YPYStreamService, using a foreground start on Oreo and later.
 */
package com.jaltara.radiow.stream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import unnamed.PlaybackCallbacks;
import unnamed.PlayerManager;
import unnamed.VersionUtils;

public class YPYIntentReceiver extends BroadcastReceiver implements PlaybackCallbacks {

    // Helper method to start service actions
    public static void startServiceAction(Context context, String action) {
        try {
            Intent serviceIntent = new Intent(context, YPYStreamService.class);
            // The suffix gets the package name prepended because onStartCommand compares actions
            // in that prefixed form, so ".action.ACTION_STOP" is sent as the package name followed
            // by ".action.ACTION_STOP".
            serviceIntent.setAction(context.getPackageName() + action);
            if (VersionUtils.isOreoOrLater()) {
                // From Oreo on, the service is started with startForegroundService, and it reaches
                // startForeground through its updateNotification method.
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Validate intent and action
            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }
            String action = intent.getAction();
            String packageName = context.getPackageName();

            // Handle different playback actions
            if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                // When audio output is about to become noisy, a toggle is sent only while
                // something is playing. Sent while paused, the same toggle would resume playback
                // instead.
                if (PlayerManager.getInstance().isPlaying()) {
                    startServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                }
            } else if (action.equals(packageName + ".action.ACTION_NEXT")) {
                // Next is dropped on the last station, so the service is never asked to advance
                // past the end of the list.
                if (!PlayerManager.getInstance().isLastStation()) {
                    startServiceAction(context, ".action.ACTION_NEXT");
                }
            } else if (action.equals(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
                if (PlayerManager.getInstance().isPauseAllowed()) {
                    startServiceAction(context, ".action.ACTION_TOGGLE_PLAYBACK");
                }
            } else if (action.equals(packageName + ".action.ACTION_STOP")) {
                // Stop needs no player check and is always forwarded.
                startServiceAction(context, ".action.ACTION_STOP");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
