/*
 * Builds the launcher's main window and runs its two long tasks. The constructor lays a top brand
 * bar, a center holding an info panel and an action panel, and a bottom status bar onto a
 * background panel. It then attaches actions to the launch button, the cache button and the four
 * link cards. Launching and cache refresh each run in a SwingWorker whose callbacks publish
 * percents and text. Process hands these back on the event thread to setStatus, which drives the
 * shared status label and progress bar. The buttons and cards are disabled when a task starts and
 * re-enabled in done on every path.
 */
package com.alnovia.launcher;

import com.alnovia.launcher.ui.BackgroundPanel;
import com.alnovia.launcher.ui.GlassPanel;
import com.alnovia.launcher.ui.LaunchButton;
import com.alnovia.launcher.ui.NavCard;
import com.alnovia.launcher.ui.NavIcon;
import com.alnovia.launcher.ui.UiTheme;
import com.alnovia.launcher.ui.UpdateCacheButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public final class LauncherFrame extends JFrame {
    /**
     * Initial window size in pixels; the user may resize down to the 1024 by 640 minimum set in
     * the constructor.
     */
    private static final int WIDTH = 1180;
    private static final int HEIGHT = 720;

    private final LauncherConfig config;
    /**
     * Shared by every status update: setStatus rewrites its text for link errors and for both
     * workers' progress and results.
     */
    private final JLabel statusLabel = new JLabel("Ready to play Alnovia614.");
    /**
     * The range of 0 to 100 makes published values act as percents. The bar stays hidden until
     * setStatus gets a non-negative progress with showProgress set.
     */
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final LaunchButton launchButton = new LaunchButton();
    private final UpdateCacheButton updateCacheButton = new UpdateCacheButton();
    /**
     * Filled by addNavCard while buildActionPanel runs, then read by wireNavCards and
     * setControlsEnabled.
     */
    private final List<NavCard> navCards = new ArrayList<>();
    public LauncherFrame(LauncherConfig config) {
        super("Alnovia614 Launcher");
        this.config = config;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(WIDTH, HEIGHT);
        setMinimumSize(new Dimension(1024, 640));
        setLocationRelativeTo(null);
        setResizable(true);

        applyWindowIcon();

        BackgroundPanel background = new BackgroundPanel("/launcher-bg.png", 0);
        background.setLayout(new BorderLayout());
        // Leaves a 28 pixel margin at top and bottom and a 34 pixel margin at the sides around all
        // three bars.
        background.setBorder(new EmptyBorder(28, 34, 28, 34));

        background.add(buildTopBar(), BorderLayout.NORTH);
        background.add(buildCenter(), BorderLayout.CENTER);
        background.add(buildBottomBar(), BorderLayout.SOUTH);

        setContentPane(background);

        // Actions are attached only after the build calls, because the cards are created inside
        // buildCenter; wiring them earlier would find navCards empty and leave every card without
        // an action.
        launchButton.setAction(this::onLaunch);
        updateCacheButton.setAction(this::onUpdateCache);
        wireNavCards();
    }

    /**
     * A missing icon resource returns early and a read failure is swallowed, so in both cases the
     * window keeps the platform's default icon.
     */
    private void applyWindowIcon() {
        try {
            URL icon = LauncherFrame.class.getResource("/alnovia-icon.png");
            if (icon == null) {
                return;
            }
            setIconImage(ImageIO.read(icon));
        } catch (Exception ignored) {
        }
    }

    /**
     * Title and subtitle stack vertically on the west side, while the live indicator and its text
     * sit right-aligned on the east side.
     */
    private JPanel buildTopBar() {
        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);
        top.setBorder(new EmptyBorder(0, 0, 18, 0));

        JPanel brand = new JPanel();
        brand.setOpaque(false);
        brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));

        JLabel title = new JLabel("Spawnscape614");
        title.setFont(UiTheme.titleFont());
        title.setForeground(UiTheme.GREEN_BRIGHT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel subtitle = new JLabel("THE PREMIER 614 SPAWN PK");
        subtitle.setFont(UiTheme.subtitleFont());
        subtitle.setForeground(UiTheme.TEXT_MUTED);
        subtitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        subtitle.setBorder(new EmptyBorder(4, 4, 0, 0));

        brand.add(title);
        brand.add(subtitle);

        // A right-aligned flow with 8 pixel gaps puts the green dot just before its label.
        JPanel liveStatus = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 6));
        liveStatus.setOpaque(false);
        liveStatus.add(new LiveDot());
        JLabel liveText = new JLabel("Server is live");
        liveText.setFont(UiTheme.bodyFont());
        liveText.setForeground(UiTheme.TEXT);
        liveStatus.add(liveText);

        top.add(brand, BorderLayout.WEST);
        top.add(liveStatus, BorderLayout.EAST);
        return top;
    }

    /**
     * BorderLayout gives the info panel its preferred width in the west slot and hands all
     * remaining width to the action panel, with a 24 pixel gap between them.
     */
    private JPanel buildCenter() {
        JPanel center = new JPanel(new BorderLayout(24, 0));
        center.setOpaque(false);

        JComponent infoPanel = buildInfoPanel();
        center.add(infoPanel, BorderLayout.WEST);

        JComponent actionPanel = buildActionPanel();
        center.add(actionPanel, BorderLayout.CENTER);
        return center;
    }

    private JComponent buildInfoPanel() {
        GlassPanel panel = new GlassPanel(new BorderLayout(0, 16), 22, UiTheme.GLASS, true);
        // Only the 360 pixel width is kept by the west slot of buildCenter; the height is
        // stretched to fill the center area.
        panel.setPreferredSize(new Dimension(360, 420));
        panel.setBorder(new EmptyBorder(24, 24, 24, 24));

        JPanel header = new JPanel(new BorderLayout());
        header.setOpaque(false);

        JLabel heading = new JLabel("Welcome to Alnovia614");
        heading.setFont(new Font("Segoe UI", Font.BOLD, 22));
        heading.setForeground(UiTheme.TEXT);

        JLabel tag = new JLabel("Brand New - 11/08/2026");
        tag.setFont(UiTheme.smallFont());
        tag.setForeground(UiTheme.GREEN);
        tag.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UiTheme.BORDER),
                new EmptyBorder(4, 10, 4, 10)));

        header.add(heading, BorderLayout.NORTH);
        header.add(tag, BorderLayout.SOUTH);

        // A non-editable, non-focusable text area lets the paragraphs wrap at word boundaries to
        // the panel width, which a plain JLabel does not do.
        JTextArea body = new JTextArea(
                "Alnovia614 is a brand new game that officially launched on 11/08/2026. "
                        + "Step into a fresh world built for players who want something different.\n\n"
                        + "Our developers are working every day to keep up with player suggestions, fix bugs, and release new content. "
                        + "Your feedback helps shape the future of the game.\n\n"
                        + "Click Play Now to download the latest client and start your adventure.");
        // Not opaque, so the glass panel behind it shows through.
        body.setOpaque(false);
        body.setEditable(false);
        body.setFocusable(false);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        body.setFont(UiTheme.bodyFont());
        body.setForeground(UiTheme.TEXT_MUTED);

        JPanel footer = new JPanel(new GridLayout(2, 1, 0, 8));
        footer.setOpaque(false);
        footer.add(infoRow("Website", "game-portal.example"));
        // The expanded install path is turned into label text once, when the panel is built.
        footer.add(infoRow("Install Path", config.expandedInstallDir()));

        panel.add(header, BorderLayout.NORTH);
        panel.add(body, BorderLayout.CENTER);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Builds a row with the muted label pinned west and the value pinned east, so long values grow
     * leftward toward the label.
     */
    private JPanel infoRow(String label, String value) {
        JPanel row = new JPanel(new BorderLayout());
        row.setOpaque(false);
        JLabel left = new JLabel(label);
        left.setFont(UiTheme.smallFont());
        left.setForeground(UiTheme.TEXT_MUTED);
        JLabel right = new JLabel(value);
        right.setFont(UiTheme.smallFont());
        right.setForeground(UiTheme.TEXT);
        row.add(left, BorderLayout.WEST);
        row.add(right, BorderLayout.EAST);
        return row;
    }

    private JComponent buildActionPanel() {
        GlassPanel panel = new GlassPanel(new BorderLayout(0, 16), 18, UiTheme.GLASS_LIGHT, true);
        panel.setBorder(new EmptyBorder(20, 24, 20, 24));

        JLabel section = new JLabel("Quick Links");
        section.setFont(UiTheme.sectionFont());
        section.setForeground(UiTheme.GREEN);
        section.setBorder(new EmptyBorder(0, 0, 8, 0));

        // The two by two grid fills row by row, so Website and Store land on top and Vote and
        // Discord beneath, with 12 pixel gaps.
        JPanel cards = new JPanel(new GridLayout(2, 2, 12, 12));
        cards.setOpaque(false);

        // The fourth argument is the key that openLink switches on; it is stored apart from the
        // displayed title.
        addNavCard(cards, "Website", "News and updates", "Website", NavIcon.WEBSITE, NavCard.Style.STANDARD);
        addNavCard(cards, "Store", "Support Alnovia614", "Store", NavIcon.STORE, NavCard.Style.ACCENT);
        addNavCard(cards, "Vote", "Earn free rewards", "Vote", NavIcon.VOTE, NavCard.Style.STANDARD);
        addNavCard(cards, "Discord", "Talk with the team", "Discord", NavIcon.DISCORD, NavCard.Style.ACCENT);

        JPanel launchWrap = new JPanel(new BorderLayout());
        launchWrap.setOpaque(false);
        launchWrap.setBorder(new EmptyBorder(8, 0, 0, 0));

        JLabel launchHint = new JLabel("Double-click AlnoviaLauncher.jar to open. "
                + "Downloads client and cache on first Play.", SwingConstants.CENTER);
        launchHint.setFont(UiTheme.smallFont());
        launchHint.setForeground(UiTheme.TEXT_MUTED);
        launchHint.setBorder(new EmptyBorder(0, 0, 14, 0));

        // Each button sits in its own centered FlowLayout so it keeps its preferred size instead
        // of being stretched by the vertical BoxLayout.
        JPanel launchCenter = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        launchCenter.setOpaque(false);
        launchCenter.add(launchButton);

        JPanel updateCenter = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        updateCenter.setOpaque(false);
        updateCenter.add(updateCacheButton);

        launchWrap.add(launchHint, BorderLayout.NORTH);
        JPanel buttons = new JPanel();
        buttons.setOpaque(false);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        // The cache update button goes above the launch button, with an 8 pixel strut between
        // them.
        buttons.add(updateCenter);
        buttons.add(Box.createVerticalStrut(8));
        buttons.add(launchCenter);
        launchWrap.add(buttons, BorderLayout.CENTER);

        panel.add(section, BorderLayout.NORTH);
        panel.add(cards, BorderLayout.CENTER);
        panel.add(launchWrap, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Stores the key as the navLabel client property, which wireNavCards reads back to pick each
     * card's link. It also registers the card in navCards so the card is enabled and disabled with
     * the other controls.
     */
    private void addNavCard(JPanel grid, String title, String subtitle, String key, NavIcon icon, NavCard.Style style) {
        NavCard card = new NavCard(title, subtitle, icon, style);
        card.putClientProperty("navLabel", key);
        navCards.add(card);
        grid.add(card);
    }

    private JPanel buildBottomBar() {
        // A near-black fill at alpha 210 of 255 leaves the background faintly visible behind the
        // status bar.
        GlassPanel bar = new GlassPanel(new BorderLayout(12, 0), 18, new Color(8, 8, 8, 210), true);
        bar.setBorder(new EmptyBorder(14, 18, 14, 18));
        // In the south slot, BorderLayout ignores the 10 pixel width and stretches the bar across,
        // keeping only the 72 pixel height.
        bar.setPreferredSize(new Dimension(10, 72));

        // The status label and progress bar are fields, so styling them here sets up the shared
        // controls that setStatus later updates.
        statusLabel.setFont(UiTheme.bodyFont());
        statusLabel.setForeground(UiTheme.TEXT);
        // Starts hidden; setStatus shows it once a task reports a non-negative progress.
        progressBar.setVisible(false);
        progressBar.setForeground(UiTheme.GREEN);
        progressBar.setBackground(new Color(30, 28, 24));
        progressBar.setBorderPainted(false);
        // In the south slot of statusWrap only the 8 pixel height counts, so the bar spans the
        // full status width as a thin strip.
        progressBar.setPreferredSize(new Dimension(10, 8));

        JPanel statusWrap = new JPanel(new BorderLayout(0, 8));
        statusWrap.setOpaque(false);
        statusWrap.add(statusLabel, BorderLayout.NORTH);
        statusWrap.add(progressBar, BorderLayout.SOUTH);

        JLabel version = new JLabel("Alnovia614 Launcher v1.0  \u2022  " + OsUtil.osLabel());
        version.setFont(UiTheme.smallFont());
        version.setForeground(UiTheme.TEXT_MUTED);

        bar.add(statusWrap, BorderLayout.CENTER);
        bar.add(version, BorderLayout.EAST);
        return bar;
    }

    /**
     * Must run after navCards is filled. String.valueOf turns a missing navLabel into the text
     * null, which openLink handles as an unknown key. Each lambda captures its own local label, so
     * every card opens its own link.
     */
    private void wireNavCards() {
        for (NavCard card : navCards) {
            String label = String.valueOf(card.getClientProperty("navLabel"));
            card.setAction(() -> openLink(label));
        }
    }

    /**
     * Maps a card key to its configured URL. An unknown key or a blank URL only updates the status
     * line. A URL the browser cannot take, a platform without browse support or an IOException
     * from the browser is reported in the status line instead of being thrown.
     */
    private void openLink(String label) {
        String url;
        // Matching is case sensitive against the keys given to addNavCard; for example a key of
        // website would reach default and report Link not configured: website.
        switch (label) {
            case "Website":
                url = config.links.website;
                break;
            case "Store":
                url = config.links.store;
                break;
            case "Vote":
                url = config.links.vote;
                break;
            case "Discord":
                url = config.links.discord;
                break;
            default:
                url = null;
                break;
        }
        if (Jdk.isBlank(url)) {
            setStatus("Link not configured: " + label, false, -1);
            return;
        }
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (IOException | RuntimeException ex) {
            setStatus("Could not open link: " + ex.getMessage(), false, -1);
        }
    }

    /**
     * Runs JRE setup, cache setup, client download and game start in that order on a worker
     * thread. The start step needs the JRE path returned by the first step and the client target
     * resolved in the third.
     */
    private void onLaunch() {
        setControlsEnabled(false);
        // A progress of 0 with showProgress true shows the bar empty at once, before the worker
        // publishes anything.
        setStatus("Preparing...", true, 0);

        new SwingWorker<Boolean, Integer>() {
            // Volatile because callbacks write it on the worker thread while process and done read
            // it on the event thread; it carries the text paired with each published percent.
            private volatile String message = "Ready.";

            @Override
            protected Boolean doInBackground() {
                try {
                    // Each callback stores its text before publishing the percent, so process,
                    // which runs later on the event thread, reads a message at least as new as the
                    // percent it shows.
                    String jrePath = JreDownloader.ensureJreReady(config, (pct, msg) -> {
                        message = msg;
                        publish(pct);
                    });

                    CacheInstaller.ensureCacheReady(config, (pct, msg) -> {
                        message = msg;
                        publish(pct);
                    });

                    // Resets the bar to 0 with a fixed message before the client target is
                    // resolved, so the status does not keep the cache step's last percent during
                    // that call.
                    message = "Downloading client...";
                    publish(0);
                    ClientDownloader.ClientTarget target = ClientDownloader.resolveTarget(config);
                    ClientDownloader.ensureClientReady(target, (pct, msg) -> {
                        message = msg;
                        publish(pct);
                    });

                    GameLauncher.start(config, target, jrePath);
                    return true;
                } catch (Exception ex) {
                    message = "Error: " + ex.getMessage();
                    return false;
                }
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Several publish calls can arrive as one chunk list, so only the last percent is
                // shown; for example chunks 10, 35, 60 set the bar to 60.
                if (!chunks.isEmpty()) {
                    setStatus(message, true, chunks.get(chunks.size() - 1));
                } else {
                    setStatus(message, message.toLowerCase().contains("download") || message.toLowerCase().contains("extract"), -1);
                }
            }

            @Override
            protected void done() {
                try {
                    // A true result means every step finished; controls come back at once so Play
                    // can be clicked again.
                    if (Boolean.TRUE.equals(get())) {
                        setStatus("Launched! Click again for another.", false, -1);
                        setControlsEnabled(true);
                        return;
                    }
                } catch (Exception ignored) {
                }
                // Reached on a false result or when get throws, for example after cancellation or
                // interruption. Either way the last message goes to the status line and an error
                // dialog, and controls are re-enabled.
                setStatus(message, false, -1);
                JOptionPane.showMessageDialog(LauncherFrame.this, message, "Launch Failed", JOptionPane.ERROR_MESSAGE);
                setControlsEnabled(true);
            }
        }.execute();
    }

    /**
     * Deletes the cache and then downloads it again on a worker thread; the two steps run in that
     * order, and a failure in either skips what remains.
     */
    private void onUpdateCache() {
        setControlsEnabled(false);
        setStatus("Deleting old cache...", true, 0);

        new SwingWorker<Boolean, Integer>() {
            // Plays the same cross-thread role as in onLaunch: the download callback and the catch
            // block write it, and process and done read it.
            private volatile String message = "Done.";

            @Override
            protected Boolean doInBackground() {
                try {
                    CacheInstaller.deleteCache(config);
                    CacheInstaller.downloadCache(config, (pct, msg) -> {
                        message = msg;
                        publish(pct);
                    });
                    return true;
                } catch (Exception ex) {
                    message = "Error: " + ex.getMessage();
                    return false;
                }
            }

            @Override
            protected void process(List<Integer> chunks) {
                if (!chunks.isEmpty()) {
                    setStatus(message, true, chunks.get(chunks.size() - 1));
                } else {
                    setStatus(message, true, -1);
                }
            }

            @Override
            protected void done() {
                try {
                    // On success the last progress text is replaced with a final status.
                    if (Boolean.TRUE.equals(get())) {
                        setStatus("Cache updated!", false, -1);
                    }
                } catch (Exception ignored) {
                }
                // The dialog depends on the message text, which the catch block in doInBackground
                // sets to begin with Error.
                if (message.startsWith("Error")) {
                    JOptionPane.showMessageDialog(LauncherFrame.this, message, "Update Failed", JOptionPane.ERROR_MESSAGE);
                }
                // Runs on every path, including when get throws, so the controls never stay
                // disabled after the worker ends.
                setControlsEnabled(true);
            }
        }.execute();
    }

    /**
     * The text always changes, but the bar is shown and set only when showProgress is true and
     * progress is not negative. For example, setStatus(msg, true, 40) shows the bar at 40, while
     * setStatus(msg, true, -1) or any call with showProgress false hides it and resets it to 0.
     */
    private void setStatus(String text, boolean showProgress, int progress) {
        statusLabel.setText(text);
        if (showProgress && progress >= 0) {
            progressBar.setVisible(true);
            progressBar.setValue(progress);
        } else {
            progressBar.setVisible(false);
            progressBar.setValue(0);
        }
    }

    /**
     * Switches the launch and cache buttons and every link card together; both workers disable
     * them before starting and enable them again in done.
     */
    private void setControlsEnabled(boolean enabled) {
        launchButton.setEnabled(enabled);
        updateCacheButton.setEnabled(enabled);
        for (NavCard card : navCards) {
            card.setEnabled(enabled);
        }
    }

    /**
     * A static green circle: it holds no state and paints the same every time.
     */
    private static final class LiveDot extends JComponent {
        LiveDot() {
            setPreferredSize(new Dimension(12, 12));
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics so the antialiasing hint and color do not leak to
            // the caller, and disposes of the copy afterwards.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new Color(46, 204, 64));
            // A 10 pixel circle offset by 1 pixel sits centered inside the 12 by 12 preferred
            // size.
            g2.fill(new Ellipse2D.Float(1, 1, 10, 10));
            g2.dispose();
        }
    }
}
