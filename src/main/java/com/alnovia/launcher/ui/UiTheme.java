/*
 * Shared colour constants and font factories for the launcher's custom-painted components. Each
 * font method builds a new Font on every call, and the button and card paint methods call them
 * inside paintComponent.
 */
package com.alnovia.launcher.ui;

import java.awt.Color;
import java.awt.Font;

public final class UiTheme {
    public static final Color GREEN = new Color(0x2E, 0xCC, 0x40);
    public static final Color GREEN_BRIGHT = new Color(0x5D, 0xFF, 0x2E);
    public static final Color GREEN_DARK = new Color(0x14, 0x38, 0x14);
    public static final Color TEXT = new Color(0xF5, 0xF0, 0xE6);
    public static final Color TEXT_MUTED = new Color(0xB4, 0xAC, 0x9B);
    public static final Color GLASS = new Color(8, 12, 8, 185);
    public static final Color GLASS_LIGHT = new Color(18, 28, 18, 210);
    /**
     * Uses the same RGB as GREEN, but with alpha 90 so outlines let the background show through.
     */
    public static final Color BORDER = new Color(46, 204, 64, 90);
    /**
     * These are the end colours of the dark gradients over the background image; the bottom one,
     * at alpha 210, is the heavier of the two.
     */
    public static final Color OVERLAY_TOP = new Color(0, 0, 0, 120);
    public static final Color OVERLAY_BOTTOM = new Color(0, 0, 0, 210);

    private UiTheme() {
    }

    public static Font titleFont() {
        return new Font("Segoe UI", Font.BOLD, 54);
    }

    public static Font subtitleFont() {
        return new Font("Segoe UI", Font.PLAIN, 18);
    }

    public static Font sectionFont() {
        return new Font("Segoe UI Semibold", Font.BOLD, 13);
    }

    public static Font bodyFont() {
        return new Font("Segoe UI", Font.PLAIN, 13);
    }

    public static Font buttonFont() {
        return new Font("Segoe UI", Font.BOLD, 14);
    }

    public static Font launchFont() {
        return new Font("Segoe UI", Font.BOLD, 22);
    }

    public static Font smallFont() {
        return new Font("Segoe UI", Font.PLAIN, 11);
    }
}
