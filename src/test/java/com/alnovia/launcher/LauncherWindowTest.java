/*
 * Drives the launcher's Swing window under a real display. The first test starts the program
 * through Main.main and finds the window by its title "Alnovia614 Launcher" among all frames. It
 * then reads the install path shown, and counts the nav cards, launch buttons and cache buttons.
 * The second test loads a config.json with blank, null and missing keys and compares each field
 * with a fresh LauncherConfig. The third builds a LauncherFrame whose Store link is empty, clicks
 * that card, and expects the status line to name the missing link.
 */
package com.alnovia.launcher;

import com.alnovia.launcher.ui.LaunchButton;
import com.alnovia.launcher.ui.NavCard;
import com.alnovia.launcher.ui.UpdateCacheButton;

import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start job and the quick-link job, in the real window under a display. */
class LauncherWindowTest {
    @TempDir
    Path tmp;

    @Test
    void mainOpensTheWindowFromTheShippedConfig() throws Exception {
        FrameDriver.loadMouseEvents();
        Main.main(new String[0]);
        // The title must match exactly and the frame must be showing; hidden or other frames are
        // skipped.
        Predicate<Frame> launcher = frame -> frame.isShowing() && frame.getTitle().equals("Alnovia614 Launcher");
        assertTrue(TestSupport.waitUntil(() -> Arrays.stream(Frame.getFrames()).anyMatch(launcher)));
        JFrame window = (JFrame) Arrays.stream(Frame.getFrames()).filter(launcher).findFirst().orElseThrow();
        try (FrameDriver ui = new FrameDriver(window)) {
            JLabel installLabel = ui.all(JLabel.class).stream()
                    .filter(label -> "Install Path".equals(label.getText())).findFirst().orElseThrow();
            // The value label is taken as the second child of the label's parent, so it breaks if
            // that row's layout changes.
            JLabel installValue = (JLabel) installLabel.getParent().getComponent(1);
            // The shipped config.json leaves installDir blank, so the per-OS default shows.
            assertEquals(OsUtil.defaultInstallDir(), installValue.getText());
            assertEquals(4, ui.all(NavCard.class).size());
            assertEquals(1, ui.all(LaunchButton.class).size());
            assertEquals(1, ui.all(UpdateCacheButton.class).size());
        }
    }

    @Test
    void blankOrMissingConfigKeysGetTheDefaults() throws Exception {
        Path file = tmp.resolve("config.json");
        Jdk.writeString(file, "{\"name\": \" \", \"clientUrl\": \"\", \"installDir\": \"\", \"javaArgs\": \"\","
                + " \"javaPath\": null, \"links\": {\"store\": null}}");
        LauncherConfig config = LauncherConfig.load(file);
        // A fresh LauncherConfig holds the built-in defaults that blank entries should fall back
        // to.
        LauncherConfig defaults = new LauncherConfig();

        // A name of only a space counts as blank and takes the default "Spawnscape614".
        assertEquals("Spawnscape614", config.name);
        assertEquals(defaults.clientUrl, config.clientUrl);
        assertEquals(defaults.cacheUrl, config.cacheUrl);
        assertEquals(defaults.javaArgs, config.javaArgs);
        // A null javaPath ends as an empty string rather than null.
        assertEquals("", config.javaPath);
        assertEquals(OsUtil.defaultInstallDir(), config.expandedInstallDir());
        // Inside links, a null store keeps its default, and the absent website key keeps its
        // default too.
        assertEquals(defaults.links.store, config.links.store);
        assertEquals(defaults.links.website, config.links.website);
    }

    @Test
    void quickLinkWithoutUrlSaysSoInTheStatusLine() throws Exception {
        LauncherConfig config = new LauncherConfig();
        config.installDir = tmp.toString();
        config.links.store = "";
        try (FrameDriver ui = new FrameDriver(new LauncherFrame(config))) {
            NavCard store = ui.all(NavCard.class).stream()
                    .filter(card -> "Store".equals(card.getClientProperty("navLabel"))).findFirst().orElseThrow();
            ui.click(store);
            assertEquals("Link not configured: Store", ui.status.getText());
        }
    }
}
