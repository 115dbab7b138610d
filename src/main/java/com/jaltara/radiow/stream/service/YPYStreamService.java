/*
 * Runs a started service that plays one radio stream at a time, keeps a custom media notification
 * in the foreground, follows audio focus, counts down a sleep timer and can record a live stream
 * to a temporary file. Commands arrive as package-prefixed actions in onStartCommand. A play
 * request goes through loadCurrentStation, startStream and resolveAndPlay; the last resolves the
 * URL on an IO executor and then opens a new StreamPlayer on the UI executor. Player listener
 * callbacks move playbackState along. Changes are reported to other components as
 * ACTION_BROADCAST_PLAYER broadcasts carrying a KEY_ACTION extra. The start, resolve and
 * recording-write methods synchronize on the service instance.
 */
package com.jaltara.radiow.stream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.jaltara.radiow.R;
import com.jaltara.radiow.XMultiRadioMainActivity;
import com.jaltara.radiow.XSingleRadioMainActivity;

import java.io.File;
import java.util.Locale;

import okio.BufferedSink;
import okio.Okio;

import unnamed.AppSettings;
import unnamed.AudioFocusCallbacks;
import unnamed.AudioFocusHelper;
import unnamed.CoverArtLoader;
import unnamed.Logger;
import unnamed.NetworkUtils;
import unnamed.PlaybackCallbacks;
import unnamed.PlayerManager;
import unnamed.PrefUtils;
import unnamed.Station;
import unnamed.StreamPlayer;
import unnamed.ThreadUtils;
import unnamed.VersionUtils;

public class YPYStreamService extends Service implements PlaybackCallbacks,
        AudioFocusCallbacks {

    /** Audio focus state for managing playback behavior. */
    private enum AudioFocus {
        /**
         * applyFocusAndPlay maps these states to behaviour: NO_FOCUS_CAN_DUCK keeps playing at
         * reduced volume, NO_FOCUS_NO_DUCK pauses, and FOCUSED plays at full volume.
         */
        NO_FOCUS_NO_DUCK, NO_FOCUS_CAN_DUCK, FOCUSED
    }

    /** Playback state values. */
    private static final class PlaybackState {
        static final int PREPARING = 1;
        static final int PLAYING = 2;
        static final int PAUSED = 3;
        static final int IDLE = 4;
        static final int ERROR = 5;
        static final int COMPLETED = 6;
        static final int CONNECTION_LOST = 7;
    }

    /**
     * A toggle reads this state: PAUSED or IDLE resumes or starts, while COMPLETED or
     * CONNECTION_LOST restarts from scratch with a fresh sleep timer.
     */
    private int playbackState = PlaybackState.IDLE;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service. The sleep-timer ticks run here, and removeCallbacksAndMessages(null)
     * drops all of them at once.
     */
    private Handler handler = new Handler();
    private Station currentStation;
    private NotificationManager notificationManager;
    /**
     * Set by startStream and cleared once the resolved URL has been opened. While it is set,
     * further startStream calls return early. Clearing it from finishPlayback or stopPlayer makes
     * a pending URL resolution discard its result.
     */
    private boolean isStarting;
    private StreamPlayer streamPlayer;
    /**
     * True only when the last toggle paused a PLAYING stream, so that regaining audio focus does
     * not resume a stream the listener paused on purpose.
     */
    private boolean pausedByUser;

    private AudioFocusHelper audioFocusHelper;
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;

    /**
     * Remaining sleep time in milliseconds, reduced by 1000 on each tick.
     */
    private int sleepTimerMillis;

    /** Recording-related fields. */
    private boolean isRecording;
    /**
     * Becomes true when the first data chunk after arming a recording opens the sink;
     * stopRecording resets it.
     */
    private boolean recordStarted;
    private BufferedSink recordSink;
    /**
     * Wall-clock milliseconds when the first chunk was written, or 0 when not recording. The
     * 2-second minimum and the 20-minute cap are both measured from it.
     */
    private long recordStartTime;
    /**
     * The "temp_record" file in the record directory. It is deleted when a recording ends after
     * less than 2 seconds.
     */
    private File tempRecordFile;

    // Lifecycle ----------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The helper reports focus loss and regain back through this service's AudioFocusCallbacks
        // methods.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseService stops the player and leaves the foreground first; releaseResources then
        // abandons audio focus.
        releaseService();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or empty action is ignored. As on every path, START_NOT_STICKY tells the
        // system not to recreate the service after killing it.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return START_NOT_STICKY;
        }

        String packageName = getPackageName();

        // The first five actions are matched with equalsIgnoreCase; the later ones use exact
        // equals.
        if (action.equalsIgnoreCase(packageName + ".action.ACTION_TOGGLE_PLAYBACK")) {
            // After a completed stream or a lost connection the player has already been released
            // by stopPlayer. The toggle therefore reloads the station and restarts the sleep timer
            // rather than pausing.
            if (playbackState == PlaybackState.COMPLETED
                    || playbackState == PlaybackState.CONNECTION_LOST) {
                startSleepTimer();
                startPlayback();
            } else {
                // Set before toggling: true only when this toggle will pause a PLAYING stream, and
                // false when it resumes or starts one.
                pausedByUser = playbackState == PlaybackState.PLAYING;
                togglePlayPause();
            }
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PLAY")) {
            // The notification is posted, and the service put in the foreground, before the stream
            // begins loading.
            updateNotification();
            startSleepTimer();
            startPlayback();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_NEXT")) {
            updateNotification();
            skipToNext();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_PREVIOUS")) {
            updateNotification();
            skipToPrevious();
        } else if (action.equalsIgnoreCase(packageName + ".action.ACTION_STOP")) {
            updateNotification();
            finishPlayback();
        } else if (action.equals(packageName + ".action.ACTION_UPDATE_SLEEP_MODE")) {
            // Restarts the countdown from the saved minutes. A setting of zero cancels the pending
            // ticks and broadcasts 0.
            startSleepTimer();
        } else if (action.equals(packageName + ".action.ACTION_UPDATE_NOTIFICATION")) {
            updateNotification();
        } else if (action.equals(packageName + ".action.ACTION_CONNECTION_LOST")) {
            // Connection loss releases the player but keeps the service running. stopPlayer leaves
            // this state in place, so a later toggle takes the restart branch.
            playbackState = PlaybackState.CONNECTION_LOST;
            stopPlayer();
            broadcastAction(".action.ACTION_CONNECTION_LOST");
            checkStopRecord(".action.ACTION_RECORD_FINISH");
        } else if (action.equals(packageName + ".action.ACTION_RECORD_START")) {
            // Recording is only armed for a playing, non-recordable station that is not already
            // recording. stopRecording(null) resets the flags and any old sink without
            // broadcasting. writeRecordData opens the file when the next data chunk arrives.
            if (PlayerManager.getInstance().isPlaying() && currentStation != null
                    && !currentStation.isRecordable() && !isRecording) {
                stopRecording(null);
                isRecording = true;
                PlayerManager.getInstance().setRecording(true);
            }
        } else if (action.equals(packageName + ".action.ACTION_RECORD_STOP")) {
            checkStopRecord(".action.ACTION_RECORD_FINISH");
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts playback of the selected station, forcing a reload.
     */
    private void startPlayback() {
        // Force-loading starts a new stream whether the current state is PAUSED, PLAYING or IDLE.
        pausedByUser = false;
        loadCurrentStation(true);
    }

    /**
     * Skips to the next station in the list.
     */
    private void skipToNext() {
        try {
            pausedByUser = false;
            // PlayerManager chooses the neighbouring station; a null result ends playback with
            // ACTION_ERROR.
            currentStation = PlayerManager.getInstance().getNextStation();
            if (currentStation != null) {
                startStream();
            } else {
                playbackState = PlaybackState.ERROR;
                finishPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips to the previous station in the list.
     */
    private void skipToPrevious() {
        try {
            pausedByUser = false;
            // Mirrors skipToNext, but asks PlayerManager for the previous station.
            currentStation = PlayerManager.getInstance().getPreviousStation();
            if (currentStation != null) {
                startStream();
            } else {
                playbackState = PlaybackState.ERROR;
                finishPlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes playback. Releases the service and broadcasts stop/error action.
     */
    private void finishPlayback() {
        // isStarting is cleared first, so a URL resolution still in flight is dropped when it
        // returns to the UI executor.
        isStarting = false;
        pausedByUser = false;
        // Captured before releaseService runs, because releaseStreamPlayer(true) inside it resets
        // playbackState to IDLE.
        boolean isError = playbackState == PlaybackState.ERROR;
        try {
            releaseService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isError) {
            broadcastAction(".action.ACTION_ERROR");
        } else {
            broadcastAction(".action.ACTION_STOP");
        }
    }

    /**
     * Toggles between play and pause based on current playback state.
     */
    private void togglePlayPause() {
        try {
            // PAUSED resumes the existing player and IDLE starts a fresh stream, both through
            // loadCurrentStation(false). Every other state goes to pausePlayback, which acts only
            // on PLAYING when a station and a player exist.
            if (playbackState == PlaybackState.PAUSED || playbackState == PlaybackState.IDLE) {
                loadCurrentStation(false);
            } else {
                pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses stream playback. Only pauses if currently playing.
     */
    private void pausePlayback() {
        if (currentStation != null && streamPlayer != null) {
            try {
                if (playbackState == PlaybackState.PLAYING) {
                    playbackState = PlaybackState.PAUSED;
                    streamPlayer.pause();
                    // Pausing ends any active recording. It is reported as finished, or discarded
                    // as too short if it lasted under 2 seconds.
                    checkStopRecord(".action.ACTION_RECORD_FINISH");
                    updateNotification();
                    broadcastAction(".action.ACTION_PAUSE");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If pausing throws, the service falls back to advancing to the next station.
                skipToNext();
            }
        } else {
            // No active station/player; finish playback and clean up service
            playbackState = PlaybackState.ERROR;
            // Because the state is ERROR, finishPlayback broadcasts ACTION_ERROR rather than
            // ACTION_STOP.
            finishPlayback();
        }
    }

    /**
     * Releases the service and all its resources.
     */
    private void releaseService() {
        // Clear any pending messages (like sleep timer)
        handler.removeCallbacksAndMessages(null);

        // Release the stream player and reset the state
        releaseStreamPlayer(true);
        try {
            // stopForeground(true) also removes the notification. stopSelf leads to onDestroy,
            // which runs releaseService once more before releaseResources.
            stopForeground(true);
            stopSelf();
            PlayerManager.getInstance().clearState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases audio-related resources.
     */
    @Override
    public void releaseResources() {
        try {
            // Release audio focus so other apps can take over
            if (audioFocusHelper != null) {
                audioFocusHelper.abandon();
            }
            audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
            // If still playing when resources are released, pause as a safe fallback
            if (streamPlayer != null && streamPlayer.isPlaying()) {
                // togglePlayPause decides by playbackState; from PLAYING it leads to
                // pausePlayback.
                togglePlayPause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole notification on each call and posts it again with startForeground under
     * id 1000. Repeated calls therefore replace the same notification and keep the service in the
     * foreground.
     */
    private void updateNotification() {
        try {
            boolean singleStation = AppSettings.getInstance(getApplicationContext()).isSingleStation();
            String packageName = getPackageName();
            PendingIntent pendingIntent;
            // The two branches differ only in the target activity, chosen by the single-station
            // setting. Request code 1000 with FLAG_CANCEL_CURRENT replaces the previous launch
            // intent on each call.
            if (singleStation) {
                Intent launchIntent = new Intent(getApplicationContext(), XSingleRadioMainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        1000,
                        launchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent launchIntent = new Intent(getApplicationContext(), XMultiRadioMainActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        1000,
                        launchIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
            }
            String channelId = getPackageName() + ".N2";
            String channelName = getPackageName() + "XRadioChannel";
            boolean isDarkMode = PrefUtils.isDarkMode(this);

            // Notification channels exist only from Oreo. Creating a channel whose id already
            // exists is accepted by NotificationManager, so this can run on every update.
            if (VersionUtils.isOreoOrLater()) {
                try {
                    NotificationChannel notificationChannel = new NotificationChannel(
                            channelId,
                            channelName,
                            NotificationManager.IMPORTANCE_LOW
                    );
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.RED);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_24dp);
            notificationBuilder.setColor(getResources().getColor(
                    isDarkMode ? R.color.dark_mode_card_bg : R.color.color_noti_background));
            notificationBuilder.setShowWhen(false);

            Intent nextIntent = new Intent(this, YPYIntentReceiver.class);
            nextIntent.setAction(packageName + ".action.ACTION_NEXT");
            // All three button intents share request code 100 but have different actions, so they
            // resolve to three separate PendingIntents.
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 100, nextIntent, 0);

            Intent stopIntent = new Intent(this, YPYIntentReceiver.class);
            stopIntent.setAction(packageName + ".action.ACTION_STOP");
            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 100, stopIntent, 0);

            Intent playIntent = new Intent(this, YPYIntentReceiver.class);
            playIntent.setAction(packageName + ".action.ACTION_TOGGLE_PLAYBACK");
            PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 100, playIntent, 0);

            // One of four layouts is chosen from dark mode and the single-station setting.
            int layoutResId;
            if (isDarkMode) {
                layoutResId = singleStation
                        ? R.layout.item_single_notification_music_dark
                        : R.layout.item_multi_notification_music_dark;
            } else {
                layoutResId = singleStation
                        ? R.layout.item_single_notification_music
                        : R.layout.item_multi_notification_music;
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), layoutResId);

            remoteViews.setOnClickPendingIntent(R.id.btn_stop, stopPendingIntent);
            // Single-station layouts get no next-button listener.
            if (!singleStation) {
                remoteViews.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);
            }
            remoteViews.setOnClickPendingIntent(R.id.btn_play, playPendingIntent);

            String mediaTitle = currentStation != null ? currentStation.getName() : getString(R.string.app_name);
            remoteViews.setTextViewText(R.id.tv_radio_name, mediaTitle);
            // In right-to-left locales the next button shows the skip-previous drawable, but a
            // click still sends ACTION_NEXT.
            if (!singleStation && isRtlLayout()) {
                remoteViews.setImageViewResource(R.id.btn_next, R.drawable.ic_skip_previous_white_36dp);
            }

            // The info line shows the stream info by default and switches to the track title once
            // an artist is known. An empty result falls back to title_unknown.
            String streamInfo = currentStation != null ? currentStation.getStreamInfo() : getString(R.string.title_unknown);
            if (currentStation != null && !TextUtils.isEmpty(currentStation.getArtist())) {
                streamInfo = currentStation.getTrackTitle();
            }
            remoteViews.setTextViewText(R.id.tv_info, TextUtils.isEmpty(streamInfo) ? getString(R.string.title_unknown) : streamInfo);

            // The play/pause icon follows PlayerManager's isPlaying, not this service's
            // playbackState.
            if (PlayerManager.getInstance().isPlaying()) {
                remoteViews.setImageViewResource(R.id.btn_play, R.drawable.ic_pause_white_36dp);
            } else {
                remoteViews.setImageViewResource(R.id.btn_play, R.drawable.ic_play_arrow_white_36dp);
            }

            notificationBuilder.setCustomContentView(remoteViews);
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            Notification notification = notificationBuilder.build();
            notification.contentIntent = pendingIntent;
            // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(1000, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tick is one runnable posted 1 second ahead. It subtracts 1000, broadcasts the
     * remainder, and either finishes playback at zero or schedules the next tick. For example, 15
     * minutes is 900000 ms, so finishPlayback runs on the 900th tick.
     */
    private void scheduleSleepTick() {
        try {
            // Only schedule a new tick if a positive sleep duration is configured
            if (sleepTimerMillis > 0) {
                handler.postDelayed(() -> {
                    sleepTimerMillis -= 1000;
                    broadcastActionWithLong(".action.ACTION_UPDATE_SLEEP_MODE", sleepTimerMillis);
                    if (sleepTimerMillis <= 0) {
                        // finishPlayback reaches releaseService, which removes any ticks still
                        // queued on the handler.
                        finishPlayback();
                    } else {
                        scheduleSleepTick();
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Audio focus is refreshed before the isStarting check, so even an ignored duplicate call
     * updates it.
     */
    private synchronized void startStream() {
        updateAudioFocus();
        if (isStarting) {
            return;
        }
        // The state is reset before the null check; with no station it becomes ERROR and playback
        // finishes.
        playbackState = PlaybackState.IDLE;
        isStarting = true;
        if (currentStation == null) {
            playbackState = PlaybackState.ERROR;
            finishPlayback();
            return;
        }
        if (streamPlayer != null) {
            // The previous player is released, and the state reset to IDLE, before the new one is
            // resolved.
            releaseStreamPlayer(true);
        }
        resolveAndPlay();
    }

    private void startSleepTimer() {
        try {
            int minutes = PrefUtils.getSleepMinutes(this);
            // Always clear any previously scheduled ticks
            handler.removeCallbacksAndMessages(null);

            if (minutes > 0) {
                // int arithmetic: 30 minutes gives 30 * 60 * 1000 = 1800000 ms. The product stays
                // within int range up to 35791 minutes.
                sleepTimerMillis = minutes * 60 * 1000;
                scheduleSleepTick();
            } else {
                broadcastActionWithLong(".action.ACTION_UPDATE_SLEEP_MODE", 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void resolveAndPlay() {
        if (currentStation == null) {
            return;
        }
        // Prepare player and state before network calls
        releaseStreamPlayer(true);

        // Listeners and the notification show loading before the possibly slow URL resolution
        // starts.
        broadcastAction(".action.ACTION_LOADING");
        updateNotification();
        PlayerManager.getInstance().setLoading(true);

        // Resolve the stream URL off the main thread
        ThreadUtils.getInstance().ioExecutor().execute(() -> {
            // The URL is handed back to the UI executor, where the player is created and opened.
            String uriStream = currentStation.resolveStreamUrl(YPYStreamService.this);
            Log.e("DCM", "========>uriStream=" + uriStream);
            ThreadUtils.getInstance().uiExecutor().execute(() -> {
                // A stop during resolution (finishPlayback or stopPlayer) cleared isStarting.
                if (!isStarting) {
                    return;
                }
                // Proceed to open and prepare the resolved stream
                playStreamUrl(uriStream);
                // Cleared only after open, so startStream calls made during resolution are
                // ignored.
                isStarting = false;
            });
        });
    }

    private void updateAudioFocus() {
        try {
            // This only upgrades the state to FOCUSED when the helper reports focus;
            // onAudioFocusChanged is what lowers it.
            if (audioFocus != null && audioFocus != AudioFocus.FOCUSED
                    && audioFocusHelper != null && audioFocusHelper.hasFocus()) {
                audioFocus = AudioFocus.FOCUSED;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Audio Focus Management ---------------------------------------------------------------------
    @Override
    public void onAudioFocusChanged(boolean canDuck) {
        try {
            // On loss, canDuck true keeps the stream at 10% volume, while false pauses it through
            // applyFocusAndPlay.
            audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;

            // If playing, apply the new focus state
            if (streamPlayer != null && streamPlayer.isPlaying()) {
                applyFocusAndPlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from {@link AudioFocusHelper} when focus is regained.
     */
    @Override
    public void onFocusRegainedCallback() {
        try {
            updateAudioFocus();
            // Resumes only a stream that was paused by focus loss, not one the listener paused.
            if (playbackState == PlaybackState.PAUSED && !pausedByUser) {
                applyFocusAndPlay();
                updateNotification();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the current audio focus state to the media player.
     */
    private void applyFocusAndPlay() {
        try {
            if (streamPlayer == null)
                return;

            // Only PLAYING or PAUSED streams are touched; a PREPARING stream is handled by
            // onStreamReady.
            if (playbackState == PlaybackState.PLAYING
                    || playbackState == PlaybackState.PAUSED) {
                if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
                    if (streamPlayer.isPlaying()) {
                        // From PLAYING this reaches pausePlayback, which sets PAUSED, so a later
                        // focus regain can resume.
                        togglePlayPause();
                    }
                    return;
                }

                if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                    // 0.1f is a tenth of full volume.
                    streamPlayer.setVolume(0.1f); // lower the volume, keep playing
                } else {
                    streamPlayer.setVolume(1.0f); // normal playback volume
                }
                if (!streamPlayer.isPlaying()) {
                    streamPlayer.play();
                }
                // ACTION_PLAY is broadcast even when the player was already playing, for example
                // after a volume change only.
                broadcastAction(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new player, marks it PREPARING and opens the URL; onStreamReady later moves the
     * state to PLAYING. Returns false when no player could be created.
     */
    private boolean playStreamUrl(String uriStream) {
        createStreamPlayer();
        try {
            if (streamPlayer != null) {
                playbackState = PlaybackState.PREPARING;
                streamPlayer.open(uriStream);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            playbackState = PlaybackState.ERROR;
            finishPlayback();
        }
        return false;
    }

    private void createStreamPlayer() {
        try {
            streamPlayer = new StreamPlayer(this);
            streamPlayer.setListener(new StreamPlayer.Listener() {
                @Override
                public void onStreamReady() {
                    broadcastAction(".action.ACTION_DIMINISH_LOADING");
                    // PLAYING is set before applyFocusAndPlay because that method acts only in
                    // PLAYING or PAUSED.
                    playbackState = PlaybackState.PLAYING;
                    PlayerManager.getInstance().setLoading(false);
                    applyFocusAndPlay();
                    updateNotification();
                    // Fetch the current track info off the main thread
                    ThreadUtils.getInstance().ioExecutor().execute(() -> {
                        try {
                            if (streamPlayer != null) {
                                StreamPlayer.TrackInfo trackInfo = streamPlayer.getTrackInfo();
                                if (trackInfo != null) {
                                    ThreadUtils.getInstance().uiExecutor().execute(
                                            () -> onMetadataChanged(trackInfo));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onStreamError() {
                    try {
                        PlayerManager.getInstance().setLoading(false);
                        broadcastAction(".action.ACTION_DIMINISH_LOADING");
                        playbackState = PlaybackState.ERROR;
                        // With the state set to ERROR, finishPlayback broadcasts ACTION_ERROR and
                        // stops the service.
                        finishPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onMetadataChanged(StreamPlayer.TrackInfo info) {
                    PlayerManager.getInstance().setTrackInfo(info);
                    if (info != null) {
                        String trackTitle = info.title;
                        String artist = info.artist;
                        if (currentStation != null) {
                            // The station's name is overwritten with the track title, so the
                            // notification title shows the track. Null info clears both fields.
                            currentStation.setName(trackTitle);
                            currentStation.setArtist(artist);
                        }
                        broadcastAction(".action.ACTION_UPDATE_INFO");
                        updateNotification();
                        // The cover-art lookup runs only when online and when the title or artist
                        // is non-empty.
                        fetchCoverArt(trackTitle, artist, info);
                    } else {
                        if (currentStation != null) {
                            currentStation.setName(null);
                            currentStation.setArtist(null);
                        }
                        updateNotification();
                        broadcastAction(".action.ACTION_RESET_INFO");
                    }
                }

                @Override
                public void onComplete() {
                    // A recordable station that ends starts again when repeat is on and moves to
                    // the next station otherwise. Other streams end as COMPLETED with the player
                    // released, so a toggle restarts them.
                    boolean isRecordable = currentStation != null && currentStation.isRecordable();
                    if (isRecordable) {
                        playbackState = PlaybackState.IDLE;
                        if (PlayerManager.getInstance().isRepeatEnabled()) {
                            startStream();
                        } else {
                            skipToNext();
                            broadcastAction(".action.ACTION_NEXT");
                        }
                    } else {
                        playbackState = PlaybackState.COMPLETED;
                        // COMPLETED is set before stopPlayer; releaseStreamPlayer(false) keeps it,
                        // so a toggle restarts the stream.
                        stopPlayer();
                        broadcastAction(".action.ACTION_COMPLETE");
                    }
                }

                @Override
                public void onDataReceived(byte[] buffer, int offset, int length) {
                    // Every chunk passes through here; writeRecordData returns at once unless a
                    // recording is armed.
                    writeRecordData(buffer, offset, length);
                    long current = System.currentTimeMillis();
                    // 20 * 60 * 1000 = 1200000 ms caps a recording at 20 minutes. While not
                    // recording, checkStopRecord does nothing.
                    if (current - recordStartTime >= 20 * 60 * 1000) {
                        checkStopRecord(".action.ACTION_RECORD_MAXIMUM");
                    }
                }

            });
            // The new player is registered with PlayerManager, which the receiver and others query
            // for playing state.
            PlayerManager.getInstance().setStreamPlayer(streamPlayer);
        } catch (Exception e) {
            e.printStackTrace();
            playbackState = PlaybackState.ERROR;
            finishPlayback();
        }
    }

    private boolean isRtlLayout() {
        try {
            return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void stopPlayer() {
        isStarting = false;
        try {
            if (streamPlayer != null) {
                releaseStreamPlayer(false);
            }
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the selected station and starts streaming it, or resumes playback when paused
     * and not forced.
     */
    private void loadCurrentStation(boolean isForceLoad) {
        currentStation = PlayerManager.getInstance().getSelectedStation();
        if (currentStation == null) {
            // Stop and clean up when no station is available
            playbackState = PlaybackState.ERROR;
            finishPlayback();
            return;
        }
        if (playbackState == PlaybackState.IDLE
                || playbackState == PlaybackState.PLAYING
                || isForceLoad) {
            // Start playback with the selected station
            startStream();
            // Notify listeners that the station changed
            broadcastAction(".action.ACTION_NEXT");
        } else if (playbackState == PlaybackState.PAUSED) {
            // Do not start a new playback; instead, resume and apply focus
            playbackState = PlaybackState.PLAYING;
            updateAudioFocus();
            applyFocusAndPlay();
            updateNotification();
        }
    }

    // UI Utilities and Helpers -------------------------------------------------------------------

    /**
     * Broadcasts an action to notify other components.
     * @param action The action to broadcast.
     */
    private void broadcastAction(String action) {
        // -1 means no value, and broadcastActionWithLong then leaves out the extra. Sleep
        // countdowns stop at 0, so they never send -1.
        broadcastActionWithLong(action, -1);
    }

    private void broadcastActionWithLong(String action, long value) {
        try {
            // All player events share this one action; receivers tell them apart by KEY_ACTION and
            // the optional "value" extra.
            Intent broadcastIntent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            broadcastIntent.putExtra("KEY_ACTION", action);
            if (value != -1) {
                broadcastIntent.putExtra("value", value);
            }
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcastActionWithString(String action, String value) {
        try {
            Intent broadcastIntent = new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
            broadcastIntent.putExtra("KEY_ACTION", action);
            broadcastIntent.putExtra("value", value);
            sendBroadcast(broadcastIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the stream player: finishes any recording, frees the player,
     * and resets state if requested.
     */
    private void releaseStreamPlayer(boolean resetState) {
        try {
            // A recording is closed before the player goes. In ERROR state it is reported as
            // ACTION_RECORD_ERROR_SD, otherwise as ACTION_RECORD_FINISH.
            checkStopRecord(playbackState == PlaybackState.ERROR ? ".action.ACTION_RECORD_ERROR_SD" : ".action.ACTION_RECORD_FINISH");
            if (streamPlayer != null) {
                streamPlayer.release();
                PlayerManager.getInstance().clearPlaybackState();
                streamPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With resetState false, as from stopPlayer, COMPLETED or CONNECTION_LOST stays in place.
        if (resetState) {
            playbackState = PlaybackState.IDLE;
        }
    }

    /**
     * Asynchronously fetches cover art and notifies via broadcast.
     * Runs on background thread to avoid blocking.
     */
    private void fetchCoverArt(String trackTitle, String artist, StreamPlayer.TrackInfo trackInfo) {
        // Offline, no lookup is made and nothing is broadcast.
        if (!NetworkUtils.isConnected(this)) {
            return;
        }
        if (trackInfo == null || (TextUtils.isEmpty(trackTitle) && TextUtils.isEmpty(artist))) {
            return;
        }
        ThreadUtils.getInstance().ioExecutor().execute(() -> {
            final String apiKey = AppSettings.getInstance(getApplicationContext()).getApiKey();
            final String coverArt = CoverArtLoader.fetch(
                    trackTitle,
                    artist,
                    apiKey
            );
            if (!TextUtils.isEmpty(coverArt)) {
                // The result is stored on the track info and also broadcast as the string "value"
                // extra.
                trackInfo.coverArt = coverArt;
                broadcastActionWithString(".action.ACTION_UPDATE_COVER_ART", coverArt);
            }
        });
    }

    private synchronized void stopRecording(String action) {
        // The flags and PlayerManager's recording state are always cleared, even on the early
        // return below.
        PlayerManager.getInstance().setRecording(false);
        isRecording = false;
        recordStarted = false;
        recordStartTime = 0;
        // For recordable stations with no open sink only the flags are reset: nothing is
        // broadcast. An open sink is from a live station skipped away from, and is closed.
        if (recordSink == null && currentStation != null && currentStation.isRecordable()) {
            return;
        }
        try {
            if (recordSink != null) {
                recordSink.close();
                recordSink = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            recordSink = null;
        }
        Logger.d("DCM", "========>stopRecord action=" + action);
        // A null or empty action closes the recording without any broadcast.
        if (!TextUtils.isEmpty(action)) {
            broadcastAction(action);
        }
    }

    private void checkStopRecord(String action) {
        // Does nothing unless recording. A recording armed before any chunk arrived still has
        // recordStartTime 0, so time is the full current epoch value and the given action is used.
        if (isRecording) {
            long time = System.currentTimeMillis() - recordStartTime;
            Log.e("DCM", "====>checkStopRecord=" + time);
            if (time < 2000) {
                // Under 2000 ms the passed action is replaced by ACTION_RECORD_ERROR_SHORT_TIME.
                // For example, a stop after 1500 ms reports that and deletes the file.
                stopRecording(".action.ACTION_RECORD_ERROR_SHORT_TIME");
                // Delete the temporary file when the recording time is too short
                try {
                    // stopRecording has already closed the sink, so the file is no longer being
                    // written.
                    if (tempRecordFile != null && tempRecordFile.isFile()) {
                        tempRecordFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                stopRecording(action);
            }
        }
    }

    private synchronized void writeRecordData(byte[] buffer, int offset, int length) {
        // A length of -1 is skipped along with a null buffer.
        if (!isRecording || buffer == null || length == -1) {
            return;
        }
        try {
            // The first chunk opens the sink: any old "temp_record" file in the record directory
            // is deleted and a new one started.
            if (!recordStarted) {
                recordStarted = true;
                File recordDir = AppSettings.getInstance(this).getRecordDir();
                if (recordDir != null) {
                    File recordFile = new File(recordDir, "temp_record");
                    if (recordFile.exists() && recordFile.isFile()) {
                        recordFile.delete();
                    }
                    tempRecordFile = new File(recordDir, "temp_record");
                    Logger.d("DCM", "====>startCheckRecord mTempRecordFile=" + recordFile.getAbsolutePath());
                    // Okio.sink(File) writes the file from the start rather than appending.
                    recordSink = Okio.buffer(Okio.sink(recordFile));
                    // Write the first chunk that triggered record start
                    recordSink.write(buffer, offset, length);
                    // Taken after the first write, so the 2-second and 20-minute limits count from
                    // the first recorded chunk.
                    recordStartTime = System.currentTimeMillis();
                    broadcastAction(".action.ACTION_RECORD_START");
                } else {
                    // With no record directory the recording ends and ACTION_RECORD_ERROR_SD is
                    // broadcast.
                    stopRecording(".action.ACTION_RECORD_ERROR_SD");
                }
            } else if (recordSink != null) {
                recordSink.write(buffer, offset, length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any write failure ends the recording and is reported as ACTION_RECORD_ERROR_UNKNOWN.
            stopRecording(".action.ACTION_RECORD_ERROR_UNKNOWN");
        }
    }

}
