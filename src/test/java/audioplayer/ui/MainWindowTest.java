/*
 * Drives the real window that Main starts through its own Swing components: labels, sliders and
 * the list are located by their position in the component tree, buttons by their French text, and
 * clicks, key bindings, mouse events, drops and file choosers are fed in on the Swing thread.
 * Playback, titles and dialogs change asynchronously, so every check goes through await, which
 * reruns a condition on the event thread every 20 ms for up to 20 seconds. Actions that open modal
 * dialogs are queued with invokeLater, which keeps the test thread free to find and close them.
 * One test relaunches this class in a child JVM to check that closing the window ends the process.
 */
package audioplayer.ui;

import static audioplayer.player.AudioPlayerTest.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import audioplayer.Main;
import audioplayer.player.AudioPlayerTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Chaque travail de la fenêtre telle que audioplayer.Main la crée, conduit par ses propres composants. */
public class MainWindowTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * These are found again before each test by their index in a depth-first walk of the window,
     * so the indices depend on the order in which the window adds its components.
     */
    private MainWindow window;
    private JLabel title, time;
    private JSlider progress, volume;
    private JList<?> playlist;
    private JButton playPause;

    @Before public void start() throws Exception {
        window = startMain();
        // Label 0 is the heading, 1 the current title and 2 the elapsed and total time.
        title = all(window, JLabel.class).get(1);
        time = all(window, JLabel.class).get(2);
        progress = all(window, JSlider.class).get(0);
        volume = all(window, JSlider.class).get(1);
        playlist = all(window, JList.class).get(0);
        // The play/pause button is found by the text it shows when nothing plays; the reference
        // stays valid when its text turns to "Pause".
        playPause = button("Lecture");
    }

    @After public void end() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Hides any dialog a test left open before emptying the playlist through "Retirer" and
            // disposing of the window, all in one task on the event thread.
            for (Window w : Window.getWindows()) if (w instanceof JDialog) w.setVisible(false);
            // "Retirer" removes the selected entry, so index 0 is selected again before each click
            // until the model is empty.
            while (playlist.getModel().getSize() > 0) { playlist.setSelectedIndex(0); button("Retirer").doClick(); }
            window.dispose();
        });
    }

    private static MainWindow startMain() throws Exception {
        // Main.main only queues the window's creation, so the frames are polled until a showing
        // MainWindow already holds its JList.
        Main.main(new String[0]);
        return await(() -> showing(Frame.getFrames(), MainWindow.class, JList.class));
    }

    private static <T extends Window> T showing(Window[] windows, Class<T> type, Class<?> content) {
        // Requiring a component of the content class picks a window whose contents are in place,
        // and among dialogs it tells a file chooser from a message box.
        for (Window w : windows) if (type.isInstance(w) && w.isShowing() && !all(w, content).isEmpty()) return type.cast(w);
        return null;
    }

    /** Interroge la condition sur le fil Swing jusqu'à ce qu'elle donne une valeur autre que null ou false. */
    private static <T> T await(Callable<T> condition) throws Exception {
        // The deadline is checked only after a failed attempt, so a condition that holds at once
        // never times out; attempts are 20 ms apart.
        for (long end = System.currentTimeMillis() + 20_000L; ; Thread.sleep(20)) {
            // A new FutureTask is needed for each attempt because one runs only once; get rethrows
            // any exception from the condition wrapped in an ExecutionException.
            FutureTask<T> task = new FutureTask<>(condition);
            SwingUtilities.invokeAndWait(task);
            T value = task.get();
            // Treating Boolean.FALSE like null lets the same helper serve boolean conditions and
            // lookups that return null until they succeed.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            assertTrue("délai dépassé", System.currentTimeMillis() < end);
        }
    }

    /**
     * Walks in pre-order, with a parent before its children and the children in getComponents
     * order, which gives the stable indices used in start.
     */
    private static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
        return found;
    }

    private JButton button(String text) {
        // Returns the first match in tree order and throws NoSuchElementException if no button has
        // that text.
        return all(window, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /**
     * Waits for the click's listeners to return on the event thread; this is only right for
     * actions that open no modal dialog.
     */
    private void click(String text) throws Exception { SwingUtilities.invokeAndWait(button(text)::doClick); }

    private static void awaitText(Callable<String> text, String expected) throws Exception {
        await(() -> expected.equals(text.call()));
    }

    /** Lance l'action plus tard sur le fil Swing et attend la boîte modale qu'elle ouvre. */
    private static JDialog dialog(Runnable action, Class<?> content) throws Exception {
        // A modal dialog's setVisible blocks the action until the dialog closes, so waiting for
        // the action here would never return.
        SwingUtilities.invokeLater(action);
        return await(() -> showing(Window.getWindows(), JDialog.class, content));
    }

    private JFileChooser chooser(String button) throws Exception {
        return all(dialog(button(button)::doClick, JFileChooser.class), JFileChooser.class).get(0);
    }

    private void choose(JFileChooser chooser, File... files) throws Exception {
        // Selecting and approving in one task closes the chooser with exactly these files as its
        // selection.
        SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFiles(files); chooser.approveSelection(); });
    }

    private void add(File... files) throws Exception {
        choose(chooser("Ajouter..."), files);
        // Waits for as many entries as files given, so this helper only fits when every file is
        // accepted.
        await(() -> playlist.getModel().getSize() == files.length);
    }

    private String error(Runnable action) throws Exception {
        JDialog d = dialog(action, JOptionPane.class);
        // Hiding the dialog lets the blocked action return; only the first line of the message is
        // kept, e.g. "Lecture impossible : disparu.wav" without any detail on later lines.
        assertEquals("Erreur", d.getTitle());
        String message = String.valueOf(all(d, JOptionPane.class).get(0).getMessage());
        SwingUtilities.invokeAndWait(() -> d.setVisible(false));
        return message.split("\n")[0];
    }

    /**
     * The entries are compared with File objects, so the model holds the files themselves.
     */
    private List<Object> entries() { return Arrays.asList(((DefaultListModel<?>) playlist.getModel()).toArray()); }

    private File wav(String name, double seconds) throws Exception {
        return AudioPlayerTest.wav(dir.newFile(name), seconds);
    }

    private void doubleClick(int index) {
        Point p = playlist.indexToLocation(index);
        // Sends press, release and click with a click count of 2 at 2 pixels inside the cell's
        // corner, so the list's mouse handling sees a double click on that index.
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED})
            playlist.dispatchEvent(new MouseEvent(playlist, id, 0L, 0, p.x + 2, p.y + 2, 2, false, MouseEvent.BUTTON1));
    }

    @Test public void startShowsAnEmptyPlayer() throws Exception {
        assertEquals("Lecteur Audio Java 8", window.getTitle());
        assertEquals("LECTEUR AUDIO", all(window, JLabel.class).get(0).getText());
        assertEquals("Aucun fichier sélectionné", title.getText());
        assertEquals("00:00 / 00:00", time.getText());
        assertEquals(0, playlist.getModel().getSize());
        // Only buttons with non-empty text are counted.
        assertEquals(6, all(window, JButton.class).stream().filter(b -> !b.getText().isEmpty()).count());
        assertEquals(80, volume.getValue());
    }

    @Test public void addKeepsOnlyAudioFiles() throws Exception {
        File song = wav("chanson.WAV", 0.5);
        JFileChooser chooser = chooser("Ajouter...");
        assertTrue(chooser.isMultiSelectionEnabled());
        // The filter accepts by extension, and the song's upper-case ".WAV" name shows that case
        // is ignored.
        for (String n : new String[] {"a.mp3", "a.wav", "a.aiff", "a.aif", "a.au", "a.snd"}) assertTrue(n, chooser.getFileFilter().accept(new File(n)));
        assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
        // The text file and the folder with a ".wav" name are both given but must be left out.
        choose(chooser, song, dir.newFile("notes.txt"), dir.newFolder("dossier.wav"));
        // Waits for any entry, then checks the exact contents, so an extra entry still fails the
        // test.
        await(() -> playlist.getModel().getSize() > 0);
        assertEquals(Arrays.asList(song), entries());
    }

    @Test public void dropAddsAudioFilesAndReportsAFailedDrop() throws Exception {
        List<File> files = Arrays.asList(wav("chanson.wav", 0.5), dir.newFile("notes.txt"));
        DropTarget target = playlist.getDropTarget();
        // Calls drop directly with a built event whose file list holds one WAV and one text file;
        // only the WAV may be added.
        SwingUtilities.invokeAndWait(() -> target.drop(drop(target, new Transferable() {
            @Override public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            @Override public Object getTransferData(DataFlavor flavor) { return files; }
        })));
        assertEquals(files.subList(0, 1), entries());
        // A plain string offers no file-list flavor, so the drop fails, shows the error dialog and
        // leaves the playlist unchanged.
        assertEquals("Impossible d'ajouter les fichiers.", error(() -> target.drop(drop(target, new StringSelection("texte")))));
        assertEquals(files.subList(0, 1), entries());
    }

    private static DropTargetDropEvent drop(DropTarget target, Transferable data) {
        // Overriding getTransferable makes the event carry the given data instead of reading it
        // from the drop context.
        return new DropTargetDropEvent(target.getDropTargetContext(), new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override public Transferable getTransferable() { return data; }
        };
    }

    @Test public void playPauseOpensTheChooserOnAnEmptyPlaylistThenTogglesWithTheSpaceBar() throws Exception {
        // With an empty playlist, "Lecture" opens a chooser, and choosing two files starts the
        // first of them.
        choose(chooser("Lecture"), wav("premier.wav", 4), wav("second.wav", 4));
        awaitText(title::getText, "premier.wav");
        awaitText(playPause::getText, "Pause");
        // The space press goes through the key bindings from the time label rather than from the
        // play button.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.processKeyBindings(new KeyEvent(time, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_SPACE, ' ')));
        awaitText(playPause::getText, "Lecture");
        click("Lecture");
        awaitText(playPause::getText, "Pause");
    }

    @Test public void doubleClickPlaysThatEntry() throws Exception {
        add(wav("un.wav", 4), wav("deux.wav", 4));
        SwingUtilities.invokeAndWait(() -> doubleClick(1));
        awaitText(title::getText, "deux.wav");
        awaitText(playPause::getText, "Pause");
    }

    @Test public void stopGoesBackToTheStart() throws Exception {
        add(wav("long.wav", 10));
        click("Lecture");
        // Waits for playback to move the slider, so that the stop has something to reset.
        await(() -> progress.getValue() > 0);
        click("Arrêt");
        // For the 10-second file, a stop shows zero elapsed time against the full length.
        awaitText(time::getText, "00:00 / 00:10");
        assertEquals("Lecture", playPause.getText());
        await(() -> progress.getValue() == 0);
    }

    @Test public void previousAndNextWrapAround() throws Exception {
        add(wav("un.wav", 4), wav("deux.wav", 4), wav("trois.wav", 4));
        SwingUtilities.invokeAndWait(() -> playlist.setSelectedIndex(0));
        // From the first entry "Précédent" wraps to the last one, index 2.
        click("Précédent");
        awaitText(title::getText, "trois.wav");
        assertEquals(2, playlist.getSelectedIndex());
        awaitText(playPause::getText, "Pause");
        // From the last entry "Suivant" wraps back to index 0.
        click("Suivant");
        awaitText(title::getText, "un.wav");
        assertEquals(0, playlist.getSelectedIndex());
    }

    @Test public void removingTheLastEntryEmptiesThePlayer() throws Exception {
        File deux = wav("deux.wav", 4);
        add(wav("un.wav", 4), deux);
        SwingUtilities.invokeAndWait(() -> doubleClick(0));
        awaitText(playPause::getText, "Pause");
        click("Retirer");
        // Removing the playing first entry leaves the second one, now at index 0, selected.
        assertEquals(Arrays.asList(deux), entries());
        assertEquals(0, playlist.getSelectedIndex());
        click("Retirer");
        // Removing the only entry resets the title, the time and the slider.
        assertEquals(0, entries().size());
        awaitText(title::getText, "Aucun fichier sélectionné");
        awaitText(time::getText, "00:00 / 00:00");
        assertEquals(0, progress.getValue());
    }

    @Test public void seekGoesOnFromTheChosenPlace() throws Exception {
        add(wav("long.wav", 6));
        click("Lecture");
        SwingUtilities.invokeAndWait(() -> {
            // The value is set between a press and a release on the slider, and 500 stands for the
            // middle, so the 6-second file must be at 3 seconds or later as soon as the release
            // has been handled.
            progress.dispatchEvent(new MouseEvent(progress, MouseEvent.MOUSE_PRESSED, 0L, 0, 1, 1, 1, false));
            progress.setValue(500);
            progress.dispatchEvent(new MouseEvent(progress, MouseEvent.MOUSE_RELEASED, 0L, 0, 1, 1, 1, false));
        });
        assertTrue(openClip().getMicrosecondPosition() >= 3_000_000L);
        awaitText(time::getText, "00:05 / 00:06");
        assertEquals("Pause", playPause.getText());
    }

    @Test public void volumeSetsTheGainFromSilenceToFull() throws Exception {
        add(wav("long.wav", 4));
        click("Lecture");
        awaitText(playPause::getText, "Pause");
        // The gain is read from the clip the player opened.
        FloatControl gain = (FloatControl) openClip().getControl(FloatControl.Type.MASTER_GAIN);
        SwingUtilities.invokeAndWait(() -> volume.setValue(0));
        // Volume 0 maps to the control's minimum and 100 to a gain of 0.
        assertEquals(gain.getMinimum(), gain.getValue(), 0.01f);
        SwingUtilities.invokeAndWait(() -> volume.setValue(100));
        assertEquals(0f, gain.getValue(), 0.01f);
    }

    /** Le Clip que le lecteur a ouvert, tel que JavaSound le montre. */
    private static Clip openClip() {
        // Returns the first Clip among the source lines of every mixer, so it relies on the
        // player's clip being the only one open.
        for (Mixer.Info info : AudioSystem.getMixerInfo())
            for (Line line : AudioSystem.getMixer(info).getSourceLines()) if (line instanceof Clip) return (Clip) line;
        throw new AssertionError("aucun Clip ouvert");
    }

    @Test public void progressFollowsPlayback() throws Exception {
        add(wav("long.wav", 4));
        click("Lecture");
        // Halfway through the 4-second file the slider must have reached at least 500.
        awaitText(time::getText, "00:02 / 00:04");
        assertTrue(progress.getValue() >= 500);
    }

    @Test public void theEndOfAFilePlaysTheNextEntryWrappingAround() throws Exception {
        // The second entry lasts only 0.5 s, so its natural end soon starts entry 0 and selects
        // it.
        add(wav("un.wav", 4), wav("deux.wav", 0.5));
        SwingUtilities.invokeAndWait(() -> doubleClick(1));
        awaitText(title::getText, "deux.wav");
        awaitText(title::getText, "un.wav");
        assertEquals(0, playlist.getSelectedIndex());
        awaitText(playPause::getText, "Pause");
    }

    @Test public void playsEachFormat() throws Exception {
        // Covers big-endian 16-bit stereo AIFF, unsigned 8-bit WAV, µ-law AU and 24-bit stereo
        // WAV, each 0.5 s long, then a 4-second WAV on which the chain stops.
        add(tone(dir.newFile("aiff.aiff"), 0.5, new AudioFormat(22050f, 16, 2, true, true), AudioFileFormat.Type.AIFF),
            tone(dir.newFile("u8.wav"), 0.5, new AudioFormat(11025f, 8, 1, false, false), AudioFileFormat.Type.WAVE),
            tone(dir.newFile("ulaw.au"), 0.5, new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, true), AudioFileFormat.Type.AU),
            tone(dir.newFile("s24.wav"), 0.5, new AudioFormat(44100f, 24, 2, true, false), AudioFileFormat.Type.WAVE),
            wav("fin.wav", 4));
        List<String> titles = new ArrayList<>();
        // Records every new title text in order, which shows that each file played in turn and not
        // merely that the last one was reached.
        title.addPropertyChangeListener("text", e -> titles.add((String) e.getNewValue()));
        click("Lecture");
        await(() -> titles.contains("fin.wav"));
        assertEquals(Arrays.asList("aiff.aiff", "u8.wav", "ulaw.au", "s24.wav", "fin.wav"), titles);
    }

    @Test public void errorsNameTheFile() throws Exception {
        File good = wav("bon.wav", 4), bad = dir.newFile("bruit.wav"), gone = wav("disparu.wav", 1);
        // The bad file holds text instead of audio, and the gone file is deleted after it has been
        // added; each error message names its file.
        Files.write(bad.toPath(), "pas de l'audio".getBytes("UTF-8"));
        add(good, bad, gone);
        assertTrue(gone.delete());
        SwingUtilities.invokeAndWait(() -> doubleClick(0));
        awaitText(playPause::getText, "Pause");
        assertEquals("Format audio non pris en charge : bruit.wav", error(() -> doubleClick(1)));
        assertEquals("Lecture impossible : disparu.wav", error(() -> doubleClick(2)));
        // Après l'échec, « Lecture » reprend le fichier choisi au lieu de rester bloqué.
        SwingUtilities.invokeAndWait(() -> playlist.setSelectedIndex(0));
        click("Lecture");
        awaitText(playPause::getText, "Pause");
    }

    @Test public void closingTheWindowEndsTheProgram() throws Exception {
        // Runs this class's main in a child JVM with the same class path and requires it to end
        // within 60 seconds with exit code 0; the forced destroy keeps a hung child from outliving
        // the test.
        Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), MainWindowTest.class.getName()).inheritIO().start();
        boolean ended = child.waitFor(60, TimeUnit.SECONDS);
        child.destroyForcibly();
        assertTrue("le programme ne s'est pas terminé", ended);
        assertEquals(0, child.exitValue());
    }

    /** Dans un processus à part : démarre le programme puis ferme sa fenêtre, ce qui doit le terminer. */
    public static void main(String[] args) throws Exception {
        // Sends WINDOW_CLOSING on the event thread and returns, so the process can end only
        // through the window's own close handling.
        MainWindow window = startMain();
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }
}
