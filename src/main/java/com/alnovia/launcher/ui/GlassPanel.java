/*
 * Panel that paints a translucent rounded rectangle in a given colour behind its children, with an
 * optional thin outline in the theme border colour.
 */
package com.alnovia.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

public final class GlassPanel extends JPanel {
    private final int radius;
    private final Color fill;
    private final boolean drawBorder;

    public GlassPanel(final LayoutManager layout, final int radius, final Color fill, final boolean drawBorder) {
        super(layout);
        this.radius = radius;
        this.fill = fill;
        this.drawBorder = drawBorder;
        setOpaque(false);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        // Drawing goes through a copy, so the hint, colour and stroke set here do not leak into
        // the super call.
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        final RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), radius, radius);
        g2.setColor(fill);
        g2.fill(shape);
        if (drawBorder) {
            g2.setColor(UiTheme.BORDER);
            g2.setStroke(new BasicStroke(1.2f));
            g2.draw(shape);
        }
        g2.dispose();
        // Called last: the panel is not opaque, so the standard UI delegate does not fill the
        // background over the shape.
        super.paintComponent(g);
    }
}
