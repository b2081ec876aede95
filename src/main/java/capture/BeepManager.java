/*
 * Plays the scan-success beep through a ToneGenerator that is created on first use and released by
 * close. After close, the next playBeep creates a new one.
 */
package capture;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays a short beep when a code was read; the volume keys of the scan screen set its volume.
 */
public class BeepManager {

    private static final int BEEP_MS = 150;

    private ToneGenerator tone;

    public BeepManager(Activity activity) {
        // Binds the screen's volume keys to the music stream, which is the stream the tone plays
        // on.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void playBeep() {
        if (tone == null) {
            // Half of the maximum volume.
            tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
        }
        // startTone returns at once, and the tone stops by itself after BEEP_MS.
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
    }

    public synchronized void close() {
        if (tone != null) {
            tone.release();
            tone = null;
        }
    }
}
