/*
 * Exercises AudioPlayer directly by writing short tones into temporary files, loading them, and
 * driving play, pause, seek, stop and close while checking the reported state. The listener pushes
 * state names, an "END" marker or error messages into a blocking queue, so expectEnd can block
 * until the end notification arrives. The static tone and wav helpers also create the audio files
 * used by the window tests.
 */
package audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AudioPlayerTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private final AudioPlayer player = new AudioPlayer();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Écrit une tonalité de la durée et du format donnés. */
    public static File tone(File file, double seconds, AudioFormat format, AudioFileFormat.Type type) throws IOException {
        // The frame count is truncated to an int before being multiplied by the frame size, so the
        // array always holds whole frames: 2 seconds at 8000 frames per second with 2-byte frames
        // gives 16000 frames, or 32000 bytes.
        byte[] data = new byte[(int) (seconds * format.getFrameRate()) * format.getFrameSize()];
        // Each byte, not each sample, follows a sine of amplitude 40 with a period of about 25
        // bytes, whatever the sample width or encoding.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (40 * Math.sin(i / 4.0));
        // The length in frames is data.length divided by the frame size, which is exact because of
        // how the array was sized.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()), type, file);
        return file;
    }

    /** Le WAV d'essai ordinaire : PCM 16 bits mono à 8 kHz. */
    public static File wav(File file, double seconds) throws IOException {
        // The format is signed and little-endian.
        return tone(file, seconds, new AudioFormat(8000f, 16, 1, true, false), AudioFileFormat.Type.WAVE);
    }

    /**
     * Records events in arrival order: the state name for a state change, "END" for the end of
     * media, and the message for an error.
     */
    private void listen() {
        player.setListener(new AudioPlayer.Listener() {
            @Override public void onStateChanged(AudioPlayer.State state) { events.add(state.name()); }
            @Override public void onEndOfMedia() { events.add("END"); }
            @Override public void onError(String message, Exception error) { events.add(message); }
        });
    }

    private void expectEnd() throws InterruptedException {
        // Polls for up to 20 seconds per event and skips any event other than "END"; a null poll
        // fails the assertion, so the test fails if no END arrives within 20 seconds of the
        // previous event.
        for (String e; !"END".equals(e = events.poll(20, TimeUnit.SECONDS)); ) assertTrue("pas de fin de média", e != null);
    }

    /**
     * Runs after every test, including one that already closed the player, so close is called a
     * second time there.
     */
    @After public void close() { player.close(); }

    @Test public void statesFollowLoadPlayPauseStopAndClose() throws Exception {
        // Play before any load leaves the player EMPTY, and a later pause on a stopped player
        // leaves it STOPPED.
        player.play();
        assertEquals(AudioPlayer.State.EMPTY, player.getState());
        player.load(wav(dir.newFile(), 2));
        assertEquals(AudioPlayer.State.STOPPED, player.getState());
        player.pause();
        assertEquals(AudioPlayer.State.STOPPED, player.getState());
        player.play();
        assertEquals(AudioPlayer.State.PLAYING, player.getState());
        player.pause();
        assertEquals(AudioPlayer.State.PAUSED, player.getState());
        player.play();
        player.stop();
        assertEquals(AudioPlayer.State.STOPPED, player.getState());
        player.close();
        assertEquals(AudioPlayer.State.EMPTY, player.getState());
        assertEquals(0L, player.getDuration());
    }

    @Test public void onlyANaturalEndFiresEndOfMedia() throws Exception {
        listen();
        player.load(wav(dir.newFile(), 3));
        // The 200 ms sleep after each step lets its event reach the queue before the next step;
        // the seek is in microseconds, so it targets 1 second, and the asserted list shows it adds
        // no state event.
        for (Runnable step : new Runnable[] {player::play, player::pause, player::play, () -> player.seek(1_000_000L), player::stop, player::play}) {
            step.run();
            Thread.sleep(200);
        }
        assertEquals("[EMPTY, STOPPED, PLAYING, PAUSED, PLAYING, STOPPED, PLAYING]", events.toString());
        events.clear();
        // Only the natural end of the last play is left to arrive, since the earlier stop added no
        // END to the recorded list.
        expectEnd();
        assertEquals(AudioPlayer.State.STOPPED, player.getState());
        // After a natural end the player is STOPPED again and back at position 0.
        assertEquals(0L, player.getPosition());
    }

    @Test public void playsMp3ConvertedToPcmToItsEnd() throws Exception {
        listen();
        player.load(new File(getClass().getResource("/tone.mp3").toURI()));
        // The duration is in microseconds: 16 × 576 = 9216 samples at 16000 per second is 0.576 s.
        assertEquals(576_000L, player.getDuration()); // 16 trames de 576 échantillons à 16 kHz
        player.play();
        expectEnd();
    }
}
