/*
 * Starts the program by creating and showing a MainWindow on the Swing event thread.
 */
package audioplayer;

import audioplayer.ui.MainWindow;

import javax.swing.SwingUtilities;

public final class Main {
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new MainWindow().setVisible(true));
    }
}
