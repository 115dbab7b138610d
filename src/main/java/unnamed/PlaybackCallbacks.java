package unnamed;

/** Marks the playback components; they take nothing from it. */
public interface PlaybackCallbacks {
}
