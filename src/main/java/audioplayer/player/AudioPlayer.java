/*
 * Wraps one Clip and exposes it as a small state machine: EMPTY until a file loads, then STOPPED,
 * PLAYING or PAUSED. load closes any previous clip, converts non-PCM-signed audio to 16-bit signed
 * PCM, reads the whole stream into a new clip and moves to STOPPED. Each state change is pushed to
 * the registered Listener, and a STOP line event counts as end of media only while the state is
 * PLAYING and the position is within 10 ms of the end. All public methods synchronize on the
 * player, so line events and caller actions take turns.
 */
package audioplayer.player;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Lecteur fondé sur javax.sound.sampled.Clip.
 *
 * Swing appelant, les écouteurs de ligne ne modifient que l'état privé et
 * notifient l'interface lorsque cela est possible.
 */
public final class AudioPlayer {
    public interface Listener {
        void onStateChanged(State state);
        void onEndOfMedia();
        void onError(String message, Exception error);
    }

    public enum State {
        EMPTY, STOPPED, PLAYING, PAUSED
    }

    private Clip clip;
    private State state = State.EMPTY;
    private Listener listener;
    private boolean manualChange;

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized State getState() { return state; }

    /**
     * Charge un fichier. Les formats autres que PCM signé sont convertis en PCM 16 bits afin d'être joués par JavaSound.
     */
    public synchronized void load(File file) throws UnsupportedAudioFileException, IOException, LineUnavailableException {
        // close() leaves the state EMPTY and this fire reports it; if any later step throws, the
        // player stays EMPTY.
        close();
        fireState();
        AudioInputStream source = AudioSystem.getAudioInputStream(file);
        AudioInputStream playable = source;
        AudioFormat format = source.getFormat();
        try {
            // The target keeps the source rate and channel count with 2 bytes per sample, so a
            // stereo file gets 4-byte frames; the final false selects little-endian byte order.
            if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                AudioFormat pcm = new AudioFormat(
                        AudioFormat.Encoding.PCM_SIGNED,
                        format.getSampleRate(),
                        16,
                        format.getChannels(),
                        format.getChannels() * 2,
                        format.getSampleRate(),
                        false);
                // If no installed converter supports this conversion, AudioSystem throws an
                // unchecked IllegalArgumentException that propagates to the caller.
                playable = AudioSystem.getAudioInputStream(pcm, source);
            }

            clip = AudioSystem.getClip();
            // The local copy lets the line listener recognise its own clip: once a later load
            // replaces the field, events from the old clip are dropped in handleStopEvent.
            Clip current = clip;
            clip.addLineListener(new LineListener() {
                @Override public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) handleStopEvent(current);
                }
            });
            // open reads all audio data into the clip's buffer, which is why both streams can be
            // closed in the finally block right after.
            clip.open(playable);
            state = State.STOPPED;
            fireState();
        } finally {
            try { playable.close(); } catch (IOException ignored) {}
            // The source is closed separately only when conversion wrapped it in a second stream.
            if (playable != source) try { source.close(); } catch (IOException ignored) {}
        }
    }

    private synchronized void handleStopEvent(Clip source) {
        // Runs on the line-event thread but waits for the lock, so a STOP caused by pause or stop
        // is handled only after that method has set the state away from PLAYING, and it is dropped
        // here.
        if (source != clip || manualChange || state != State.PLAYING) return;
        // Seul un arrêt naturel en fin de média déclenche le passage du média suivant.
        // Les pause/stop provoqués par l'interface sont ignorés.
        if (clip.getMicrosecondPosition() >= clip.getMicrosecondLength() - 10_000L) {
            state = State.STOPPED;
            // Rewinding lets a later play() restart from zero; listeners see STOPPED before
            // onEndOfMedia.
            clip.setMicrosecondPosition(0L);
            fireState();
            if (listener != null) listener.onEndOfMedia();
        }
    }

    public synchronized void play() {
        if (clip == null) return;
        // A clip started at its end would stop at once, so play rewinds it and the track replays
        // from zero.
        if (clip.getMicrosecondPosition() >= clip.getMicrosecondLength()) clip.setMicrosecondPosition(0L);
        state = State.PLAYING;
        clip.start();
        fireState();
    }

    public synchronized void pause() {
        if (clip == null || state != State.PLAYING) return;
        // pause keeps the current position, so the next play resumes there; stop below also
        // rewinds.
        manualChange = true;
        clip.stop();
        manualChange = false;
        state = State.PAUSED;
        fireState();
    }

    public synchronized void stop() {
        if (clip == null) return;
        manualChange = true;
        clip.stop();
        clip.setMicrosecondPosition(0L);
        manualChange = false;
        state = State.STOPPED;
        fireState();
    }

    public synchronized void seek(long microseconds) {
        if (clip == null) return;
        boolean wasPlaying = state == State.PLAYING;
        manualChange = true;
        if (wasPlaying) clip.stop();
        // The target is clamped to the range from 0 to the clip length: -5 becomes 0 and anything
        // past the end becomes the length. The state is not changed, so a paused clip stays paused
        // at the new position.
        clip.setMicrosecondPosition(Math.max(0L, Math.min(microseconds, clip.getMicrosecondLength())));
        if (wasPlaying) clip.start();
        manualChange = false;
    }

    public synchronized void setVolume(int percent) {
        if (clip == null || !clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) return;
        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        // Percent maps to decibels as 20·log10(p/100): 100 gives 0 dB, 50 about -6.02 dB, 10 gives
        // -20 dB; 0 or less takes the control minimum, and values above 100 are clamped to the
        // control maximum.
        float value = percent <= 0 ? gain.getMinimum() : (float) (20.0 * Math.log10(percent / 100.0));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), value)));
    }

    /**
     * Both values are in microseconds and are 0 while no clip is loaded.
     */
    public synchronized long getPosition() { return clip == null ? 0L : clip.getMicrosecondPosition(); }
    public synchronized long getDuration() { return clip == null ? 0L : clip.getMicrosecondLength(); }

    /**
     * No state event is fired here; load fires EMPTY itself after calling this.
     */
    public synchronized void close() {
        closeClip();
        state = State.EMPTY;
    }

    /**
     * Not synchronized itself; its only caller, close, already holds the lock.
     */
    private void closeClip() {
        if (clip != null) {
            manualChange = true;
            clip.stop();
            clip.close();
            clip = null;
            manualChange = false;
        }
    }

    /**
     * Runs on the calling thread while the player lock is held, so a listener that touches Swing
     * must hand the work to the event thread itself.
     */
    private void fireState() {
        if (listener != null) listener.onStateChanged(state);
    }
}
