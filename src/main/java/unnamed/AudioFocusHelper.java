/*
 * Keeps a focused flag that mirrors the last request result or focus change. hasFocus requests
 * music-stream focus lazily and caches a grant, abandon drops it, and the system's change callback
 * updates the flag before forwarding the change to AudioFocusCallbacks. Only a gain leaves the
 * flag true, so after any loss the next hasFocus asks again.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/** Requests the music stream's audio focus and reports its changes to AudioFocusCallbacks. */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusCallbacks callbacks;
    private boolean focused;

    public AudioFocusHelper(Context context, AudioFocusCallbacks callbacks) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callbacks = callbacks;
    }

    /** True when focus is held; requests it when it is not. */
    public boolean hasFocus() {
        if (!focused) {
            // A denied request leaves focused false, so every later call retries the request.
            focused = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return focused;
    }

    public void abandon() {
        focused = false;
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The flag is set before the callbacks run, so a callback that calls hasFocus sees the new
        // state.
        focused = focusChange == AudioManager.AUDIOFOCUS_GAIN;
        // Any other code, such as a transient gain, only clears the flag and reports nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callbacks.onAudioFocusChanged(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callbacks.onAudioFocusChanged(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                callbacks.onFocusRegainedCallback();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                callbacks.releaseResources();
                break;
        }
    }
}
