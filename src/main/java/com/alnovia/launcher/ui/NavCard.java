/*
 * Clickable card that shows an icon tile, a title and a subtitle, with a fill that depends on its
 * Style and on the hover, press and enabled states. It follows the same pattern as the launch
 * buttons: a mouse listener keeps the hovered and pressed flags, paintComponent reads them, and
 * the action runs only on a completed click. The icon itself is drawn by NavIcon inside a fixed
 * 44-pixel box.
 */
package com.alnovia.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

public final class NavCard extends JComponent {
    /**
     * ACCENT gives a warmer, more opaque fill than STANDARD; nothing else on the card changes with
     * the style.
     */
    public enum Style { STANDARD, ACCENT }

    private final String title;
    private final String subtitle;
    private final NavIcon icon;
    private final Style style;
    private boolean hovered;
    private boolean pressed;
    private Runnable action;

    public NavCard(final String title, final String subtitle, final NavIcon icon, final Style style) {
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.style = style;
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setPreferredSize(new Dimension(200, 96));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                // Clearing pressed on exit cancels a click that is dragged off the card.
                hovered = false;
                pressed = false;
                repaint();
            }

            @Override
            public void mousePressed(final MouseEvent e) {
                if (isEnabled()) {
                    pressed = true;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                // The action runs only if the press began on the enabled card and the release
                // lands inside it; with a null action the click does nothing.
                if (pressed && isEnabled() && contains(e.getPoint()) && action != null) {
                    action.run();
                }
                pressed = false;
                repaint();
            }
        });
    }

    public void setAction(final Runnable action) {
        this.action = action;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final int w = getWidth();
        final int h = getHeight();
        final RoundRectangle2D card = new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 16, 16);

        Color base = style == Style.ACCENT
                ? new Color(48, 36, 12, 220)
                : new Color(18, 16, 14, 205);
        // Hover swaps in a lighter, more opaque colour instead of brightening the base, and a
        // press then darkens whichever colour was chosen.
        if (hovered && isEnabled()) {
            base = style == Style.ACCENT
                    ? new Color(70, 52, 16, 235)
                    : new Color(32, 28, 22, 230);
        }
        if (pressed && isEnabled()) {
            base = base.darker();
        }

        g2.setColor(base);
        g2.fill(card);
        g2.setColor(isEnabled() ? UiTheme.BORDER : new Color(255, 255, 255, 35));
        g2.setStroke(new BasicStroke(1.3f));
        g2.draw(card);

        final Color iconColor = isEnabled() ? UiTheme.GREEN_BRIGHT : UiTheme.TEXT_MUTED;
        // Positions are fixed whatever the card's size: the icon tile sits at 16,22 and is 44
        // square, and text starts at 72, the tile's right edge at 60 plus a 12-pixel gap.
        final RoundRectangle2D iconBg = new RoundRectangle2D.Float(16, 22, 44, 44, 12, 12);
        g2.setColor(isEnabled() ? new Color(255, 255, 255, 18) : new Color(255, 255, 255, 8));
        g2.fill(iconBg);
        g2.setColor(isEnabled() ? new Color(212, 175, 55, 80) : new Color(255, 255, 255, 25));
        g2.draw(iconBg);
        icon.draw(g2, 16, 22, 44, iconColor);

        final int textX = 72;
        g2.setFont(UiTheme.buttonFont());
        g2.setColor(isEnabled() ? UiTheme.TEXT : UiTheme.TEXT_MUTED);
        // The title and subtitle baselines are fixed at 40 and 62, so the text does not move when
        // the card is resized.
        g2.drawString(title, textX, 40);

        g2.setFont(UiTheme.smallFont());
        g2.setColor(isEnabled() ? UiTheme.TEXT_MUTED : new Color(120, 115, 105));
        g2.drawString(subtitle, textX, 62);
        g2.dispose();
    }
}
