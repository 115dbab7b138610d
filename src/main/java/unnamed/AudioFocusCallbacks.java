/*
 * Lets AudioFocusHelper tell its owner about a transient loss (with or without ducking), a regain
 * and a permanent loss.
 */
package unnamed;

/** What AudioFocusHelper reports to the service. */
public interface AudioFocusCallbacks {

    /** Focus is lost for a while; canDuck tells whether playback may go on at low volume. */
    void onAudioFocusChanged(boolean canDuck);

    void onFocusRegainedCallback();

    /** Focus is lost for good. */
    void releaseResources();
}
