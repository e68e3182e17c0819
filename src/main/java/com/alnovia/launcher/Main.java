/*
 * Starts the launcher. A bootstrap step runs first and ends startup when it returns false. The
 * window is then built on the Swing event thread. Look-and-feel setup is best effort, and a
 * failure there keeps the default look. Any exception from reading the config file or building the
 * frame is shown in an error dialog.
 */
package com.alnovia.launcher;

import java.awt.Color;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class Main {
    public static void main(String[] args) {
        if (!LauncherBootstrap.prepare(args)) {
            return;
        }
        // Swing components are created on the event thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                UIManager.put("ProgressBar.selectionBackground", Color.BLACK);
                UIManager.put("ProgressBar.selectionForeground", Color.BLACK);
            } catch (Exception ignored) {
            }

            try {
                Path configPath = AppPaths.configFile();
                LauncherConfig config = LauncherConfig.load(configPath);
                LauncherFrame frame = new LauncherFrame(config);
                frame.setVisible(true);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(
                        null,
                        "Failed to start Alnovia614 Launcher:\n" + ex.getMessage(),
                        "Alnovia614 Launcher",
                        JOptionPane.ERROR_MESSAGE);
            }
        });
    }
}
