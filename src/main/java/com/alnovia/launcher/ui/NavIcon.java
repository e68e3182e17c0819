/*
 * Vector icons for the quick-link cards. Each constant paints one small figure in a single colour,
 * centred in the square box that NavCard gives it.
 */
package com.alnovia.launcher.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

public enum NavIcon {
    /** A globe: outline, one meridian and the equator. */
    WEBSITE {
        @Override
        void paint(final Graphics2D g2, final float x, final float y, final float s) {
            g2.draw(new Ellipse2D.Float(x, y, s, s));
            g2.draw(new Ellipse2D.Float(x + s * 0.3f, y, s * 0.4f, s));
            g2.draw(new Line2D.Float(x, y + s / 2, x + s, y + s / 2));
        }
    },
    /** A shopping bag with its handle. */
    STORE {
        @Override
        void paint(final Graphics2D g2, final float x, final float y, final float s) {
            g2.draw(new RoundRectangle2D.Float(x + s * 0.1f, y + s * 0.3f, s * 0.8f, s * 0.7f, 4, 4));
            g2.draw(new Ellipse2D.Float(x + s * 0.3f, y, s * 0.4f, s * 0.6f));
        }
    },
    /** A tick inside a box. */
    VOTE {
        @Override
        void paint(final Graphics2D g2, final float x, final float y, final float s) {
            g2.draw(new RoundRectangle2D.Float(x, y, s, s, 6, 6));
            final Path2D.Float tick = new Path2D.Float();
            tick.moveTo(x + s * 0.22f, y + s * 0.52f);
            tick.lineTo(x + s * 0.42f, y + s * 0.72f);
            tick.lineTo(x + s * 0.78f, y + s * 0.3f);
            g2.draw(tick);
        }
    },
    /** A speech bubble with two eyes. */
    DISCORD {
        @Override
        void paint(final Graphics2D g2, final float x, final float y, final float s) {
            g2.draw(new RoundRectangle2D.Float(x, y + s * 0.1f, s, s * 0.7f, s * 0.4f, s * 0.4f));
            final Path2D.Float tail = new Path2D.Float();
            tail.moveTo(x + s * 0.3f, y + s * 0.8f);
            tail.lineTo(x + s * 0.25f, y + s);
            tail.lineTo(x + s * 0.5f, y + s * 0.8f);
            g2.draw(tail);
            g2.fill(new Ellipse2D.Float(x + s * 0.28f, y + s * 0.38f, s * 0.14f, s * 0.14f));
            g2.fill(new Ellipse2D.Float(x + s * 0.58f, y + s * 0.38f, s * 0.14f, s * 0.14f));
        }
    };

    /**
     * Paints the icon in the box at x,y of the given size, leaving a quarter of the box as margin
     * on each side. Works on a copy, so the colour and stroke do not leak to the caller.
     */
    public void draw(final Graphics2D g, final int x, final int y, final int size, final Color color) {
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(color);
        g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        final float margin = size / 4f;
        paint(g2, x + margin, y + margin, size - 2 * margin);
        g2.dispose();
    }

    abstract void paint(Graphics2D g2, float x, float y, float s);
}
