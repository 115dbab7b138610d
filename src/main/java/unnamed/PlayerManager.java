/*
 * Process-wide singleton that the activities fill with a station list and a position, and that
 * other code reads to choose, step through and query stations. It also keeps the current
 * StreamPlayer, the track, and the loading, recording and repeat flags. isPlaying asks the stored
 * player, so it is false once the player is cleared. clearState resets everything except the list,
 * the selection and the repeat flag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The shared playback state: the station list, the selection and the current player. */
public final class PlayerManager {

    private static final PlayerManager INSTANCE = new PlayerManager();

    private List<Station> stations = new ArrayList<>();
    private int selectedIndex;
    private StreamPlayer streamPlayer;
    private StreamPlayer.TrackInfo trackInfo;
    private boolean loading;
    private boolean recording;
    private boolean repeatEnabled;

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    /** Handed in by the main screens before they start the service. */
    public void setStations(List<Station> stations, int selectedIndex) {
        // The list is stored as given, so later changes to the caller's list show up here.
        this.stations = stations;
        this.selectedIndex = selectedIndex;
    }

    public Station getSelectedStation() {
        // Both ends are checked, so an empty list or an out-of-range index yields null instead of
        // throwing.
        return selectedIndex >= 0 && selectedIndex < stations.size()
                ? stations.get(selectedIndex) : null;
    }

    /** Moves the selection on and returns it; null on the last station. */
    public Station getNextStation() {
        // With stations A, B and index 0, the call moves to 1 and returns B. A second call finds
        // index 1 is last, returns null and leaves the index at 1.
        return isLastStation() ? null : stations.get(++selectedIndex);
    }

    /** Moves the selection back and returns it; null on the first station. */
    public Station getPreviousStation() {
        return selectedIndex <= 0 || stations.isEmpty() ? null : stations.get(--selectedIndex);
    }

    public boolean isLastStation() {
        // An empty list gives size - 1 = -1, so any index counts as last and getNextStation never
        // indexes into it.
        return selectedIndex >= stations.size() - 1;
    }

    public boolean isPlaying() {
        return streamPlayer != null && streamPlayer.isPlaying();
    }

    /** A station that is still loading can't be paused. */
    public boolean isPauseAllowed() {
        // Reports the inverse of the flag set through setLoading.
        return !loading;
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public void setRepeatEnabled(boolean repeatEnabled) {
        this.repeatEnabled = repeatEnabled;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setTrackInfo(StreamPlayer.TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    public void setStreamPlayer(StreamPlayer streamPlayer) {
        this.streamPlayer = streamPlayer;
    }

    /**
     * Leaves loading and recording as they are, unlike clearState.
     */
    public void clearPlaybackState() {
        streamPlayer = null;
        trackInfo = null;
    }

    /** Clears the playback state, loading and recording; the stations and selection stay. */
    public void clearState() {
        clearPlaybackState();
        loading = false;
        recording = false;
    }
}
