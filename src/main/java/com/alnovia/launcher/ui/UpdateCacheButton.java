/*
 * Custom-painted "UPDATE CACHE" button, a shorter red version of the launch button built the same
 * way. A mouse listener keeps the hovered and pressed flags and repaints. paintComponent turns
 * those flags and the enabled state into gradient colours, and the Runnable from setAction runs
 * only on a completed click.
 */
package com.alnovia.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

public final class UpdateCacheButton extends JComponent {
    private boolean hovered;
    private boolean pressed;
    private Runnable action;

    public UpdateCacheButton() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setPreferredSize(new Dimension(320, 36));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) { hovered = true; repaint(); }
            @Override
            public void mouseExited(final MouseEvent e) { hovered = false; pressed = false; repaint(); }
            @Override
            public void mousePressed(final MouseEvent e) {
                if (isEnabled()) { pressed = true; repaint(); }
            }
            @Override
            public void mouseReleased(final MouseEvent e) {
                // Four conditions must all hold: the press started here, the button is still
                // enabled, the release is inside its bounds and the action is not null.
                if (pressed && isEnabled() && contains(e.getPoint()) && action != null) action.run();
                pressed = false; repaint();
            }
        });
    }

    public void setAction(final Runnable action) { this.action = action; }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Switches to the default cursor when disabled, so the pointer stops marking the button as
        // clickable.
        setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final int w = getWidth(), h = getHeight();
        final RoundRectangle2D shape = new RoundRectangle2D.Float(1, 1, w - 2, h - 2, 12, 12);

        Color top = isEnabled() ? new Color(220, 60, 60) : new Color(80, 30, 30);
        Color bottom = isEnabled() ? new Color(180, 30, 30) : new Color(50, 20, 20);
        if (hovered && isEnabled()) { top = top.brighter(); bottom = bottom.brighter(); }
        // Press darkening comes after hover brightening, so both take effect while the button is
        // held down under the pointer.
        if (pressed && isEnabled()) { top = top.darker(); bottom = bottom.darker(); }

        g2.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
        g2.fill(shape);
        g2.setColor(new Color(255, 200, 200, isEnabled() ? 150 : 60));
        g2.setStroke(new BasicStroke(1.2f));
        g2.draw(shape);

        g2.setFont(new Font("Segoe UI", Font.BOLD, 12));
        g2.setColor(new Color(40, 10, 6));
        final FontMetrics fm = g2.getFontMetrics();
        final String text = "UPDATE CACHE";
        // The baseline centres the font's line box vertically; e.g. with h 36, line height 16 and
        // ascent 13, the text baseline is at 10 + 13 = 23.
        g2.drawString(text, (w - fm.stringWidth(text)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        g2.dispose();
    }
}
