/*
 * Custom-painted "PLAY NOW" button with a green vertical gradient whose shade follows the hover,
 * press and enabled states. A mouse listener sets the hovered and pressed flags and repaints.
 * paintComponent reads those flags to choose its colours, and the Runnable from setAction runs
 * only on a completed click.
 */
package com.alnovia.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

public final class LaunchButton extends JComponent {
    private boolean hovered;
    private boolean pressed;
    private Runnable action;

    public LaunchButton() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setPreferredSize(new Dimension(320, 68));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                hovered = false;
                // Clearing pressed here means a press dragged off the button is cancelled, even if
                // the pointer comes back before release.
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
                // The action runs only if the press began on this enabled button and the release
                // lands inside its bounds; with a null action the click does nothing.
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
        // Keeps the hand cursor in step with the enabled state, and repaints because every colour
        // depends on it.
        setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        final int w = getWidth();
        final int h = getHeight();
        final RoundRectangle2D shape = new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 18, 18);

        Color top = isEnabled() ? UiTheme.GREEN_BRIGHT : new Color(40, 80, 40);
        Color bottom = isEnabled() ? UiTheme.GREEN : UiTheme.GREEN_DARK;
        if (hovered && isEnabled()) {
            top = top.brighter();
            bottom = bottom.brighter();
        }
        // When the button is both hovered and pressed, the darkening is applied to the already
        // brightened colours.
        if (pressed && isEnabled()) {
            top = top.darker();
            bottom = bottom.darker();
        }

        final GradientPaint gradient = new GradientPaint(0, 0, top, 0, h, bottom);
        g2.setPaint(gradient);
        g2.fill(shape);

        g2.setColor(new Color(220, 255, 220, isEnabled() ? 180 : 80));
        g2.setStroke(new BasicStroke(1.5f));
        g2.draw(shape);

        g2.setFont(UiTheme.launchFont());
        g2.setColor(new Color(20, 14, 6));
        final FontMetrics fm = g2.getFontMetrics();
        final String text = "PLAY NOW";
        final int textX = (w - fm.stringWidth(text)) / 2;
        // The line box is centred vertically and then moved down by the ascent to get the
        // baseline; e.g. with h 68, line height 30 and ascent 24, the baseline is (68 - 30) / 2 +
        // 24 = 43.
        final int textY = (h - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(text, textX, textY);
        g2.dispose();
    }
}
