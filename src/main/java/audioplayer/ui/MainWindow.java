/*
 * Builds a Swing window around one AudioPlayer and a playlist of File entries fed by a file
 * chooser and drag-and-drop, both filtered by file extension. Buttons and the space key go through
 * action commands to handleAction, and loadSelected puts the selected entry into the player,
 * reapplies the volume and optionally starts it. A 200 ms Swing timer polls position and duration
 * to move the progress slider, scaled to thousandths of the track, and the time label, and it
 * skips the slider while the user holds it. Player callbacks are posted to the event thread, and
 * end of media advances to the next entry, wrapping to the first.
 */
package audioplayer.ui;

import audioplayer.player.AudioPlayer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Interface Swing, glisser-déposer, liste de lecture et contrôle de lecture.
 */
public final class MainWindow extends JFrame implements AudioPlayer.Listener {
    private final AudioPlayer player = new AudioPlayer();
    private final DefaultListModel<File> playlistModel = new DefaultListModel<>();
    private final JList<File> playlist = new JList<>(playlistModel);
    private final JLabel title = new JLabel("Aucun fichier sélectionné", SwingConstants.CENTER);
    private final JLabel time = new JLabel("00:00 / 00:00", SwingConstants.CENTER);
    /**
     * The value is the position in thousandths of the track duration, converted in seekFromSlider
     * and refreshProgress.
     */
    private final JSlider progress = new JSlider(0, 1000, 0);
    /**
     * The value from 0 to 100 is passed straight to AudioPlayer.setVolume as a percentage; it
     * starts at 80.
     */
    private final JSlider volume = new JSlider(0, 100, 80);
    private final JButton playPause = new JButton("Lecture");
    private final Timer timer;
    /**
     * True between mouse press and release on the progress slider, so the timer does not move the
     * knob under the user's drag.
     */
    private boolean userSeeking;

    public MainWindow() {
        super("Lecteur Audio Java 8");
        // The listener is registered before any load, so the first state events already reach the
        // window.
        player.setListener(this);
        // Closing does nothing by default here; the windowClosing handler in installActions stops
        // the timer, closes the player and exits.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setMinimumSize(new Dimension(720, 480));
        setSize(850, 560);
        setLocationRelativeTo(null);
        buildUi();
        installActions();
        // A Swing Timer fires on the event thread, so refreshProgress can update components
        // directly; 200 ms gives five refreshes per second.
        timer = new Timer(200, new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { refreshProgress(); }
        });
        timer.start();
    }

    private void buildUi() {
        JPanel root = new JPanel(new BorderLayout(12, 12));
        root.setBorder(new EmptyBorder(16, 16, 16, 16));
        setContentPane(root);

        JLabel heading = new JLabel("LECTEUR AUDIO", SwingConstants.CENTER);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD, 22f));
        title.setFont(title.getFont().deriveFont(Font.BOLD, 17f));
        JPanel now = new JPanel(new GridLayout(0, 1, 4, 4));
        now.add(heading);
        now.add(title);
        now.add(time);
        now.add(progress);
        root.add(now, BorderLayout.NORTH);

        playlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        playlist.setCellRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean selected, boolean focus) {
                // The model holds File objects; the renderer passes only the file name to the
                // default renderer, so paths are not shown.
                File f = (File) value;
                return super.getListCellRendererComponent(list, f.getName(), index, selected, focus);
            }
        });
        JScrollPane scroll = new JScrollPane(playlist);
        scroll.setBorder(BorderFactory.createTitledBorder("Liste de lecture — glissez-déposez vos fichiers ici"));
        root.add(scroll, BorderLayout.CENTER);

        JButton open = new JButton("Ajouter...");
        JButton previous = new JButton("Précédent");
        JButton stop = new JButton("Arrêt");
        JButton next = new JButton("Suivant");
        JButton remove = new JButton("Retirer");
        // These command strings must match the ones tested in handleAction; one shared listener
        // routes every button.
        open.setActionCommand("open"); previous.setActionCommand("previous");
        playPause.setActionCommand("play"); stop.setActionCommand("stop");
        next.setActionCommand("next"); remove.setActionCommand("remove");
        ActionListener actions = new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) { handleAction(e.getActionCommand()); }
        };
        open.addActionListener(actions); previous.addActionListener(actions); playPause.addActionListener(actions);
        stop.addActionListener(actions); next.addActionListener(actions); remove.addActionListener(actions);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
        buttons.add(open); buttons.add(previous); buttons.add(playPause); buttons.add(stop); buttons.add(next); buttons.add(remove);

        JPanel volumePanel = new JPanel(new BorderLayout(8, 0));
        volumePanel.add(new JLabel("Volume"), BorderLayout.WEST);
        volumePanel.add(volume, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout(8, 8));
        south.add(buttons, BorderLayout.NORTH);
        south.add(volumePanel, BorderLayout.SOUTH);
        root.add(south, BorderLayout.SOUTH);
    }

    private void installActions() {
        playlist.addMouseListener(new MouseAdapter() {
            // A double-click loads the selected entry and starts playing it at once.
            @Override public void mouseClicked(MouseEvent e) { if (e.getClickCount() == 2) loadSelected(true); }
        });
        // Applied live; the player ignores it while nothing is loaded, which is why loadSelected
        // reapplies the slider value after each load.
        volume.addChangeListener(e -> player.setVolume(volume.getValue()));
        progress.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { userSeeking = true; }
            // The seek runs once on release rather than on every drag step.
            @Override public void mouseReleased(MouseEvent e) { seekFromSlider(); userSeeking = false; }
        });
        // Arrow keys also move the slider, so a key release triggers the same seek.
        progress.addKeyListener(new KeyAdapter() { @Override public void keyReleased(KeyEvent e) { seekFromSlider(); } });
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) { timer.stop(); player.close(); dispose(); System.exit(0); }
        });
        new DropTarget(playlist, new DropTargetAdapter() {
            @Override public void drop(DropTargetDropEvent event) {
                try {
                    event.acceptDrop(DnDConstants.ACTION_COPY);
                    // javaFileListFlavor yields a list of File objects; files without a known
                    // extension are skipped without notice, and any exception marks the drop
                    // failed and shows an error.
                    List<?> files = (List<?>) event.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    for (Object item : files) addIfAudio((File) item);
                    event.dropComplete(true);
                } catch (Exception ex) { event.dropComplete(false); showError("Impossible d'ajouter les fichiers.", ex); }
            }
        });
        // Bound at window level, so space toggles playback whatever component has focus.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        getRootPane().getActionMap().put("toggle", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { togglePlayback(); }
        });
    }

    private void handleAction(String command) {
        // Commands not listed here are ignored.
        if ("open".equals(command)) chooseFiles();
        else if ("play".equals(command)) togglePlayback();
        else if ("stop".equals(command)) player.stop();
        else if ("previous".equals(command)) move(-1, true);
        else if ("next".equals(command)) move(1, true);
        else if ("remove".equals(command)) removeSelected();
    }

    private void chooseFiles() {
        JFileChooser chooser = new JFileChooser();
        chooser.setMultiSelectionEnabled(true);
        // The filter affects only what the dialog shows; addIfAudio checks the extension again for
        // each selected file.
        chooser.setFileFilter(new FileNameExtensionFilter(
                "Fichiers audio (*.mp3, *.wav, *.aiff, *.au)", "mp3", "wav", "aiff", "aif", "au", "snd"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File f : chooser.getSelectedFiles()) addIfAudio(f);
        }
    }

    private void addIfAudio(File f) {
        // Directories and missing paths are rejected; the same file may be added more than once.
        if (!f.isFile()) return;
        // Lower-casing lets ".MP3" match; only the extension is checked, so a file that cannot be
        // decoded is discovered only when it is loaded.
        String n = f.getName().toLowerCase();
        if (n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".aiff") || n.endsWith(".aif") || n.endsWith(".au") || n.endsWith(".snd"))
            playlistModel.addElement(f);
    }

    private void togglePlayback() {
        // With an empty list, space or the play button opens the chooser and then plays the first
        // entry added.
        if (playlistModel.isEmpty()) {
            chooseFiles();
            if (playlistModel.isEmpty()) return;
            playlist.setSelectedIndex(0);
            loadSelected(true);
            return;
        }
        // PLAYING pauses, PAUSED or STOPPED resumes, and EMPTY, meaning nothing is loaded yet,
        // loads the selection and plays it.
        if (player.getState() == AudioPlayer.State.PLAYING) player.pause();
        else if (player.getState() == AudioPlayer.State.PAUSED || player.getState() == AudioPlayer.State.STOPPED) player.play();
        else loadSelected(true);
    }

    private void loadSelected(boolean autoplay) {
        int i = playlist.getSelectedIndex();
        // With no selection, the first entry is selected and used.
        if (i < 0 && !playlistModel.isEmpty()) { i = 0; playlist.setSelectedIndex(i); }
        if (i < 0) return;
        File file = playlistModel.get(i);
        try {
            player.load(file);
            player.setVolume(volume.getValue());
            title.setText(file.getName());
            if (autoplay) player.play();
        } catch (UnsupportedAudioFileException ex) {
            showError("Format audio non pris en charge : " + file.getName(), ex);
        } catch (Exception ex) { showError("Lecture impossible : " + file.getName(), ex); }
    }

    private void move(int delta, boolean autoplay) {
        if (playlistModel.isEmpty()) return;
        int i = playlist.getSelectedIndex();
        // Adding the size keeps the index non-negative before the modulo: with 5 entries, index 4
        // plus 1 gives 0 and index 0 minus 1 gives 4; with no selection, move starts at 0.
        if (i < 0) i = 0; else i = (i + delta + playlistModel.size()) % playlistModel.size();
        playlist.setSelectedIndex(i);
        playlist.ensureIndexIsVisible(i);
        loadSelected(autoplay);
    }

    private void removeSelected() {
        int i = playlist.getSelectedIndex();
        if (i < 0) return;
        // Stops first because the removed entry may be the loaded one; the new selection is not
        // loaded.
        player.stop();
        playlistModel.remove(i);
        // The selection stays at the same index, or at the last one if the removed entry was last;
        // an emptied list closes the player and resets the labels.
        if (!playlistModel.isEmpty()) playlist.setSelectedIndex(Math.min(i, playlistModel.size() - 1));
        else { player.close(); title.setText("Aucun fichier sélectionné"); time.setText("00:00 / 00:00"); progress.setValue(0); }
    }

    private void seekFromSlider() {
        long duration = player.getDuration();
        // With a 180,000,000 µs track and the slider at 500, the seek goes to 90,000,000 µs;
        // multiplying before dividing keeps the precision.
        if (duration > 0) player.seek(duration * progress.getValue() / 1000L);
    }

    private void refreshProgress() {
        long duration = player.getDuration();
        long position = player.getPosition();
        // A position of 45,000,000 µs in a 180,000,000 µs track gives 250, capped at 1000.
        if (!userSeeking && duration > 0) progress.setValue((int) Math.min(1000L, position * 1000L / duration));
        time.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(long micros) {
        // Whole seconds only: 125,400,000 µs gives 125 s, shown as "02:05"; minutes do not roll
        // into hours, so 3725 s prints "62:05".
        long s = micros / 1_000_000L; return String.format("%02d:%02d", s / 60, s % 60);
    }

    @Override public void onStateChanged(AudioPlayer.State state) {
        // The player can call this from its line-event thread, so the button text is changed on
        // the event thread.
        SwingUtilities.invokeLater(() -> playPause.setText(state == AudioPlayer.State.PLAYING ? "Pause" : "Lecture"));
    }

    @Override public void onEndOfMedia() {
        // move(1) wraps from the last entry to the first, so the playlist loops.
        SwingUtilities.invokeLater(() -> move(1, true));
    }

    @Override public void onError(String message, Exception error) {
        SwingUtilities.invokeLater(() -> showError(message, error));
    }

    private void showError(String message, Exception ex) {
        // The exception message, when present, is appended on a second line.
        JOptionPane.showMessageDialog(this, message + (ex.getMessage() == null ? "" : "\n" + ex.getMessage()),
                "Erreur", JOptionPane.ERROR_MESSAGE);
    }
}
