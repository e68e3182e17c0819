/*
 * Paints a classpath image scaled to cover the whole panel, then darkens it with two vertical
 * black gradients and a rounded translucent layer. The image is loaded once in the constructor and
 * reused on every repaint. If loading fails, a one-pixel image takes its place, so painting never
 * has to handle a null background.
 */
package com.alnovia.launcher.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public final class BackgroundPanel extends JPanel {
    private final BufferedImage background;
    private final int cornerRadius;

    public BackgroundPanel(final String resourcePath, final int cornerRadius) {
        this.cornerRadius = cornerRadius;
        setOpaque(false);
        BufferedImage loaded;
        // A path without a leading slash is resolved relative to this class's package by
        // Class.getResourceAsStream.
        try (InputStream in = BackgroundPanel.class.getResourceAsStream(resourcePath)) {
            // Turning a null stream into an IOException sends the missing-resource case down the
            // same fallback path as a read error.
            if (in == null) {
                throw new IOException("Missing background resource: " + resourcePath);
            }
            loaded = ImageIO.read(in);
        } catch (IOException ex) {
            // Fall back to a single dark pixel that gets stretched over the panel
            loaded = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
            loaded.setRGB(0, 0, 0x101010);
        }
        background = loaded;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        final Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Scale the image to cover the whole panel, centred
        final int width = getWidth();
        final int height = getHeight();
        // Taking the larger ratio makes the image cover both dimensions and crops the other; e.g.
        // an 800x600 panel and a 400x200 image give scale max(2.0, 3.0) = 3.0, a 1200x600 draw and
        // x = -200, y = 0.
        final double scale = Math.max(width / (double) background.getWidth(), height / (double) background.getHeight());
        final int drawWidth = (int) (background.getWidth() * scale);
        final int drawHeight = (int) (background.getHeight() * scale);
        final int x = (width - drawWidth) / 2;
        final int y = (height - drawHeight) / 2;

        g2.drawImage(background, x, y, drawWidth, drawHeight, null);

        final GradientPaint topFade = new GradientPaint(
                0, 0, UiTheme.OVERLAY_TOP,
                0, height * 0.45f, new Color(0, 0, 0, 40)
        );
        g2.setPaint(topFade);
        // A non-cyclic GradientPaint keeps its end colour past the end point, so everything below
        // 45% of the height gets the faint tint.
        g2.fillRect(0, 0, width, height);

        final GradientPaint bottomFade = new GradientPaint(
                0, height * 0.35f, new Color(0, 0, 0, 20),
                0, height, UiTheme.OVERLAY_BOTTOM
        );
        g2.setPaint(bottomFade);
        g2.fillRect(0, 0, width, height);

        g2.setColor(new Color(0, 0, 0, 80));
        g2.fill(new RoundRectangle2D.Float(0, 0, width, height, cornerRadius, cornerRadius));
        g2.dispose();
    }
}
