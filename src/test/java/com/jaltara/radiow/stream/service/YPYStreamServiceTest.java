/*
 * Runs YPYStreamService under Robolectric against a RadioStub server shared by all tests, and
 * observes it from outside. Every player broadcast is collected as a short action name plus value,
 * every ShadowMediaPlayer created is kept, and the foreground notification is inflated to read its
 * texts and button image. Tests set PlayerManager's list, send action commands through the service
 * controller, then run the main looper until an expected broadcast arrives after the last command.
 * Stations are registered under their resolved stream path, so a playlist URL and its stream share
 * one media entry.
 */
package com.jaltara.radiow.stream.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import com.jaltara.radiow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.LongStream;

import stubs.RadioStub;
import unnamed.AppSettings;
import unnamed.CoverArtLoader;
import unnamed.PlayerManager;
import unnamed.PrefUtils;
import unnamed.Station;

@RunWith(RobolectricTestRunner.class)
public class YPYStreamServiceTest {

    /**
     * Static so the server outlives each test instance; the null check in startStub starts it only
     * once.
     */
    private static RadioStub stub;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<YPYStreamService> controller;
    /** How many broadcasts came before the last command. */
    private int sent;

    @BeforeClass
    public static void startStub() throws Exception {
        if (stub == null) {
            // Port 0 lets the server pick a free port, which stub.url then uses in every address.
            stub = RadioStub.start(0);
        }
        // CoverArtLoader then queries this server instead of its default address.
        System.setProperty(CoverArtLoader.URL_PROPERTY, stub.url("/2.0/"));
    }

    @Before
    public void setUp() {
        // The singleton outlives each test, so its flags and repeat setting are reset first; each
        // test sets the station list itself.
        PlayerManager.getInstance().clearState();
        PlayerManager.getInstance().setRepeatEnabled(false);
        // Each MediaPlayer the service creates is captured, so tests can check its data source,
        // state and volume in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removing .action.ACTION_ turns the extra into a short name such as PLAY, the
                // form every assertion uses.
                actions.add(intent.getStringExtra("KEY_ACTION").replace(".action.ACTION_", ""));
                // values stays index-aligned with actions, so values.get(i) is the extra of
                // actions.get(i).
                values.add(intent.getExtras().get("value"));
            }
        }, new IntentFilter(app.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"));
        // Only create runs here; each test sends its own commands.
        controller = Robolectric.buildService(YPYStreamService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** A station of the stand-in whose player reports the given length. */
    private Station station(String path, int durationMs, boolean recordable) {
        // The media info is keyed by the stream a playlist resolves to. /listen/2.pls becomes
        // /stream/2.pls and then /stream/2, so the URL the service resolves must match it exactly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stub.url(path.replace("listen", "stream")
                .replaceAll("\\.(pls|m3u)$", ""))), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Name and info are derived from the path, as in Station /stream/3.
        return new Station("Station " + path, stub.url(path), "info " + path, recordable);
    }

    private Station station(String path) {
        return station(path, 3_600_000, false);
    }

    /** The service command for ACTION_ plus the given name. */
    private Intent command(String action) {
        return new Intent(app, YPYStreamService.class)
                .setAction(app.getPackageName() + ".action.ACTION_" + action);
    }

    private void send(String action) {
        // Recording the size before the command makes await(String) ignore broadcasts from earlier
        // commands.
        sent = actions.size();
        // withIntent replaces the controller's intent. startCommand passes flags 0 and start id 1,
        // and the controller also runs queued main-looper work.
        controller.withIntent(command(action)).startCommand(0, 1);
    }

    private void play(Station... stations) throws InterruptedException {
        // Playback always starts from the first entry; any further stations serve NEXT and
        // completion checks.
        PlayerManager.getInstance().setStations(Arrays.asList(stations), 0);
        send("PLAY");
        await("PLAY");
    }

    /** Runs the main looper, without moving its clock, until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // A ten-second wall-clock limit; the failure message lists every broadcast seen so far.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out after " + actions, System.currentTimeMillis() < end);
            // idle runs tasks that are due without moving Robolectric's clock, and the sleep gives
            // background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the action to be broadcast after the last command. */
    private void await(String action) throws InterruptedException {
        // Only broadcasts after sent count, so an earlier PLAY does not satisfy a wait for the
        // next one.
        await(() -> actions.subList(sent, actions.size()).contains(action));
    }

    private Notification notification() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    private View notificationView() {
        // apply inflates the notification's RemoteViews so their views can be queried like a
        // layout.
        return notification().contentView.apply(app, new FrameLayout(app));
    }

    private int playButtonImage() {
        ImageView button = notificationView().findViewById(R.id.btn_play);
        // getCreatedFromResId tells which drawable resource the button shows.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private String[] notificationLines() {
        View view = notificationView();
        return new String[]{((TextView) view.findViewById(R.id.tv_radio_name)).getText().toString(),
                ((TextView) view.findViewById(R.id.tv_info)).getText().toString()};
    }

    @Test
    public void playResolvesTheStationAndPlays() throws Exception {
        // Set directly instead of through play, so the notification can be read before any
        // waiting.
        PlayerManager.getInstance().setStations(Arrays.asList(station("/stream/3")), 0);
        send("PLAY");
        // The title is the station's until the stream names its first track.
        assertEquals("Station /stream/3", notificationLines()[0]);
        await("PLAY");
        // Other broadcasts are filtered out; these four must arrive in this order.
        assertEquals(Arrays.asList("LOADING", "NEXT", "DIMINISH_LOADING", "PLAY"),
                actions.stream().filter(a -> a.matches("LOADING|NEXT|DIMINISH_LOADING|PLAY")).toList());
        assertTrue(PlayerManager.getInstance().isPlaying());

        for (String playlist : new String[]{"/listen/2.pls", "/listen/3.m3u"}) {
            play(station(playlist));
            // charAt(8) is the digit in /listen/2.pls or /listen/3.m3u. The newest player must
            // have opened /stream/2 or /stream/3, which shows that both playlist kinds resolve.
            assertEquals(DataSource.toDataSource(stub.url("/stream/" + playlist.charAt(8))),
                    players.get(players.size() - 1).getDataSource());
        }
    }

    @Test
    public void toggleLoadsPausesAndResumes() throws Exception {
        PlayerManager.getInstance().setStations(Arrays.asList(station("/stream/3")), 0);
        // A toggle with nothing loaded starts playback; the next two toggles pause and then
        // resume.
        send("TOGGLE_PLAYBACK");
        await("PLAY");
        send("TOGGLE_PLAYBACK");
        await("PAUSE");
        assertFalse(PlayerManager.getInstance().isPlaying());
        send("TOGGLE_PLAYBACK");
        await("PLAY");
        assertTrue(PlayerManager.getInstance().isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheSelection() throws Exception {
        Station first = station("/stream/1");
        Station second = station("/stream/2");
        play(first, second);
        send("NEXT");
        await("PLAY");
        // After NEXT from the first of two stations, PlayerManager points at the second.
        assertEquals(second, PlayerManager.getInstance().getSelectedStation());
        send("PREVIOUS");
        await("PLAY");
        assertEquals(first, PlayerManager.getInstance().getSelectedStation());
        send("NEXT");
        await("PLAY");
        // A NEXT on the last station broadcasts ERROR and leaves the foreground state.
        send("NEXT");
        await("ERROR");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void stopReleasesThePlayer() throws Exception {
        play(station("/stream/3"));
        send("STOP");
        await("STOP");
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertFalse(PlayerManager.getInstance().isPlaying());
        // State END means the MediaPlayer was released.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // A stop while the playlist is still being resolved opens nothing afterwards.
        PlayerManager.getInstance().setStations(Arrays.asList(station("/listen/2.pls")), 0);
        // Sent straight to the service, as the controller would run the main looper in between.
        for (String action : new String[]{"PLAY", "STOP"}) {
            // onStartCommand is called directly, so PLAY and STOP both run before any main-looper
            // work from the playlist fetch.
            controller.get().onStartCommand(command(action), 0, 1);
        }
        // The sleep gives the background playlist fetch time to finish. A single entry in players
        // means no second MediaPlayer was made.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, players.size());
    }

    @Test
    public void sleepTimerCountsDownThenStops() throws Exception {
        // commit writes synchronously, so the one-minute setting is stored before play.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(PrefUtils.KEY_SLEEP_MINUTES, 1).commit();
        play(station("/stream/3"));
        // Advances Robolectric's clock a full minute, firing every scheduled tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        List<Object> ticks = new ArrayList<>();
        for (int i = 0; i < actions.size(); i++) {
            if (actions.get(i).equals("UPDATE_SLEEP_MODE")) {
                ticks.add(values.get(i));
            }
        }
        // One tick per second from 59,000 down to 0 ms gives 60 values for a one-minute timer;
        // STOP must be the last broadcast.
        assertEquals(LongStream.iterate(59_000, t -> t >= 0, t -> t - 1000).boxed().toList(), ticks);
        assertEquals("STOP", actions.get(actions.size() - 1));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(PrefUtils.KEY_SLEEP_MINUTES, 0).commit();
        // With the setting back at 0, UPDATE_SLEEP_MODE must give exactly one broadcast, with
        // value 0, and no ticks in the next five seconds.
        send("UPDATE_SLEEP_MODE");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Arrays.asList("UPDATE_SLEEP_MODE"), actions.subList(sent, actions.size()));
        assertEquals(0L, values.get(sent));
    }

    @Test
    public void notificationFollowsModeAndPlayer() throws Exception {
        send("UPDATE_NOTIFICATION");
        // Before any playback, the notification shows the default title and unknown as info.
        assertArrayEquals(new String[]{"Radio W", "unknown"}, notificationLines());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(PrefUtils.KEY_DARK_MODE, true).commit();
        send("UPDATE_NOTIFICATION");
        // Dark mode selects the dark layout with white icons; the button shows play while idle and
        // pause once playing.
        assertEquals(R.layout.item_multi_notification_music_dark, notification().contentView.getLayoutId());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, playButtonImage());
        play(station("/stream/3"));
        assertEquals(R.drawable.ic_pause_white_36dp, playButtonImage());
    }

    @Test
    public void trackInfoReachesTheNotification() throws Exception {
        play(station("/stream/1"));
        await("UPDATE_INFO");
        // The stream title Artist A - Song B must appear as Song B on the first line and in full
        // on the second; RESET_INFO must follow later.
        await(() -> Arrays.equals(new String[]{"Song B", "Artist A - Song B"}, notificationLines()));
        await("RESET_INFO");
    }

    @Test
    public void coverArtIsLookedUpForAKnownTrack() throws Exception {
        play(station("/stream/1"));
        await("UPDATE_COVER_ART");
        // The value is the large image URL the server returns for the current track, and an
        // unknown track looks up to null.
        assertEquals(stub.url("/art/song-b-large.png"), values.get(actions.indexOf("UPDATE_COVER_ART")));
        assertNull(CoverArtLoader.fetch("Song D", "Artist C", AppSettings.getInstance(app).getApiKey()));
    }

    @Test
    public void recordingKeepsTheAudioBytes() throws Exception {
        // The second station is recordable; the later NEXT moves to it.
        play(station("/stream/1"), station("/stream/3", 3_600_000, true));
        send("RECORD_START");
        await("RECORD_START");
        // About two seconds of audio are recorded, which must exceed one metadata interval so that
        // a block is crossed.
        Thread.sleep(2100);
        send("RECORD_STOP");
        await("RECORD_FINISH");
        File record = new File(AppSettings.getInstance(app).getRecordDir(), "temp_record");
        byte[] bytes = Files.readAllBytes(record.toPath());
        assertTrue(bytes.length > RadioStub.METAINT);
        // The stand-in's audio counts up modulo 251; a metadata block would break the count.
        for (int i = 1; i < bytes.length; i++) {
            // Checked from the second byte on, since the first byte only sets the starting value.
            assertEquals(((bytes[i - 1] & 0xff) + 1) % 251, bytes[i] & 0xff);
        }

        // Moving on to a recordable station ends the live one's recording too.
        send("RECORD_START");
        await("RECORD_START");
        send("NEXT");
        // The recording is too short to keep, so RECORD_ERROR_SHORT_TIME is broadcast and the
        // temporary file must be gone.
        await("RECORD_ERROR_SHORT_TIME");
        assertFalse(record.exists());

        await("PLAY");
        send("RECORD_START");
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // On the recordable station, a RECORD_START command broadcasts no RECORD_START.
        assertFalse(actions.subList(sent, actions.size()).contains("RECORD_START"));
    }

    @Test
    public void audioFocusPausesResumesAndDucks() throws Exception {
        play(station("/stream/3"));
        // The service's own focus listener is taken from its last request, so focus changes can be
        // simulated.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        sent = actions.size();
        // sent is set by hand before each change because focus changes bypass send.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await("PAUSE");
        sent = actions.size();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await("PLAY");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the player to 0.1 while it keeps playing.
        assertEquals(0.1f, players.get(0).getLeftVolume(), 0f);
        assertTrue(PlayerManager.getInstance().isPlaying());
    }

    @Test
    public void endsAndErrors() throws Exception {
        PlayerManager.getInstance().setStations(Arrays.asList(station("/stream/9")), 0);
        send("PLAY");
        // /stream/9 was given no media info; the test expects ERROR and a stop by the service
        // itself.
        await("ERROR");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        play(station("/stream/3", 1000, false));
        // With a 1000 ms duration, two seconds of clock reach the end and COMPLETE is broadcast; a
        // toggle afterwards plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(actions.subList(sent, actions.size()).contains("COMPLETE"));
        send("TOGGLE_PLAYBACK");
        await("PLAY");

        Station second = station("/stream/2", 1000, true);
        play(station("/stream/1", 1000, true), second);
        sent = actions.size();
        // The first recordable station completes after one second, and playback must move on to
        // the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("PLAY");
        assertEquals(second, PlayerManager.getInstance().getSelectedStation());
        PlayerManager.getInstance().setRepeatEnabled(true);
        sent = actions.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With repeat on, completion of the last station must replay it instead of broadcasting
        // STOP.
        await("PLAY");
        assertEquals(second, PlayerManager.getInstance().getSelectedStation());
        assertFalse(actions.subList(sent, actions.size()).contains("STOP"));
    }

    @Test
    public void connectionLostReleasesUntilTheNextToggle() throws Exception {
        play(station("/stream/3"));
        send("CONNECTION_LOST");
        await("CONNECTION_LOST");
        // CONNECTION_LOST must release the player (state END), and a later toggle must start
        // playing again.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        send("TOGGLE_PLAYBACK");
        await("PLAY");
    }
}
