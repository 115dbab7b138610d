/*
 * Drives two readers of the same URL. MediaPlayer prepares and plays it and reports ready,
 * completion and errors through the Listener, while a background thread opens its own HTTP
 * connection with ICY metadata requested. That thread passes audio chunks straight to
 * onDataReceived and, every icy-metaint bytes, parses a metadata block; a changed StreamTitle
 * becomes the volatile trackInfo and is posted to the main thread. setListener must come before
 * open, because both paths call the listener. release sets a volatile flag that the read loop and
 * every post check, then frees the player and drops the connection.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays an internet radio stream through MediaPlayer. The same stream is also read here, with ICY
 * metadata requested: its audio bytes go to Listener.onDataReceived (for recording), and each
 * change of StreamTitle becomes a TrackInfo.
 */
public class StreamPlayer {

    public interface Listener {
        void onStreamReady();

        void onStreamError();

        /** On the main thread; null when the stream's title is empty. */
        void onMetadataChanged(TrackInfo info);

        void onComplete();

        /** On the reader thread, with the audio bytes only. */
        void onDataReceived(byte[] buffer, int offset, int length);
    }

    public static class TrackInfo {
        public String title;
        public String artist;
        public String coverArt;
    }

    /**
     * The lazy match stops at the first "';", so in StreamTitle='A - B';StreamUrl='x'; group 1 is
     * A - B.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private Listener listener;
    /**
     * Written by release on the caller's thread and read by the reader thread and by posted tasks,
     * hence volatile.
     */
    private volatile boolean released;
    /**
     * Published by the reader thread so that release, on another thread, can disconnect it and end
     * a blocking read.
     */
    private volatile HttpURLConnection connection;
    private volatile TrackInfo trackInfo;
    /**
     * Touched only by the reader thread. It holds the raw title, empty ones included, so a
     * repeated block is recognised.
     */
    private String lastTitle;

    public StreamPlayer(Context context) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // These MediaPlayer callbacks dereference listener when they fire, so it must be set
        // before open.
        mediaPlayer.setOnPreparedListener(mp -> listener.onStreamReady());
        mediaPlayer.setOnCompletionListener(mp -> listener.onComplete());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            listener.onStreamError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Starts preparing the stream; throws for a missing or malformed URL. */
    public void open(String url) throws IOException {
        // The URL is parsed first, so a malformed one throws before MediaPlayer or the thread is
        // touched.
        URL streamUrl = new URL(url);
        mediaPlayer.setDataSource(url);
        // prepareAsync returns at once; readiness arrives later through onStreamReady.
        mediaPlayer.prepareAsync();
        // The reader starts together with preparation and runs independently over its own
        // connection.
        new Thread(() -> read(streamUrl), "stream-reader").start();
    }

    public void play() {
        mediaPlayer.start();
    }

    public void pause() {
        mediaPlayer.pause();
    }

    public boolean isPlaying() {
        // released is checked first because calling isPlaying on a released MediaPlayer throws
        // IllegalStateException.
        return !released && mediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        mediaPlayer.setVolume(volume, volume);
    }

    /** The latest track, or null. */
    public TrackInfo getTrackInfo() {
        return trackInfo;
    }

    /** Frees the player and ends the reader; the listener hears nothing after this. */
    public void release() {
        released = true;
        mediaPlayer.release();
        // Copied into a local so the null check and the disconnect use the same reference.
        HttpURLConnection current = connection;
        if (current != null) {
            current.disconnect();
        }
    }

    private void read(URL url) {
        try {
            // The Icy-MetaData: 1 header asks the server to interleave metadata blocks into the
            // body and to announce their spacing in icy-metaint.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            // Statuses of 400 and above become an IOException, which the catch turns into
            // onStreamError.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // Without the header, metaInt is 0 and the whole body is treated as audio.
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            DataInputStream in = new DataInputStream(
                    new BufferedInputStream(connection.getInputStream()));
            byte[] buffer = new byte[8192];
            int untilMeta = metaInt;
            while (!released) {
                // With metadata, a read never crosses the next block. For metaInt 16000 and this
                // 8192-byte buffer, the first read asks for up to 8192, leaving untilMeta at 7808;
                // the next asks for at most 7808, so untilMeta reaches exactly 0 at the block.
                int count = in.read(buffer, 0, metaInt > 0 ? Math.min(buffer.length, untilMeta) : buffer.length);
                // End of stream, or a release during the blocking read, ends the thread without
                // any callback.
                if (count < 0 || released) {
                    return;
                }
                // Runs on this thread with audio bytes only, since metadata is read separately.
                // The buffer is reused by the next read, so a listener that keeps the data must
                // copy it.
                listener.onDataReceived(buffer, 0, count);
                untilMeta -= count;
                if (metaInt > 0 && untilMeta == 0) {
                    readMetadata(in);
                    // Reset after each block, so the next audio run again spans exactly metaInt
                    // bytes.
                    untilMeta = metaInt;
                }
            }
        } catch (IOException | RuntimeException e) {
            // A release during connecting can surface as a RuntimeException.
            post(() -> listener.onStreamError());
        }
    }

    /** A length byte (in 16-byte units), then text such as "StreamTitle='Artist - Title';". */
    private void readMetadata(DataInputStream in) throws IOException {
        // A length byte of 2 gives a 32-byte block. A byte of 0 gives an empty block, which finds
        // no match and leaves the current track unchanged.
        byte[] block = new byte[in.readUnsignedByte() * 16];
        in.readFully(block);
        Matcher matcher = STREAM_TITLE.matcher(new String(block, "UTF-8"));
        // A repeated title returns early, so an identical block sent again is not reported twice.
        if (!matcher.find() || matcher.group(1).equals(lastTitle)) {
            return;
        }
        lastTitle = matcher.group(1);
        TrackInfo info = null;
        // A blank title publishes null, as the Listener contract states.
        if (!lastTitle.trim().isEmpty()) {
            info = new TrackInfo();
            int dash = lastTitle.indexOf(" - ");
            // For Artist A - Song B, dash is 8, giving artist Artist A and title Song B (from
            // index 11). With no separator, the artist is null and the whole text is the title.
            info.artist = dash < 0 ? null : lastTitle.substring(0, dash).trim();
            info.title = lastTitle.substring(dash < 0 ? 0 : dash + 3).trim();
        }
        trackInfo = info;
        // info is assigned twice and so can't be captured by the lambda; this final copy can.
        TrackInfo changed = info;
        post(() -> listener.onMetadataChanged(changed));
    }

    private void post(Runnable callback) {
        // The released check runs when the task executes on the main thread, not when it is
        // posted, so a release in between drops the task.
        ThreadUtils.getInstance().uiExecutor().execute(() -> {
            if (!released) {
                callback.run();
            }
        });
    }
}
