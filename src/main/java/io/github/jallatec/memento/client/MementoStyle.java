package io.github.jallatec.memento.client;

/**
 * Colours the client's own screens and overlays share.
 *
 * Alpha is applied through {@link #fade}, so a colour referenced here is
 * faded on request for an opacity rather than carried around pre-multiplied.
 */
public final class MementoStyle {
    /** Text on a dark panel. */
    public static final int TEXT = 0xFFFFFFFF;
    /** Weak text. */
    public static final int MUTED = 0xFFA0A0A0;
    /** Fainter still. */
    public static final int FAINT = 0xFF808080;
    /** Attention worth a glance but not alarming. */
    public static final int WARNING = 0xFFFFAA00;
    /** Failure and destruction. */
    public static final int DANGER = 0xFFFF5555;
    /** Success and addition. */
    public static final int GOOD = 0xFF55FF55;
    /** Unusual enough to highlight. */
    public static final int ATTENTION = 0xFFFFFF55;
    /** Something ready to act on. */
    public static final int READY = 0xFF55FFFF;

    /** The dimmed game behind an open panel. */
    public static final int BACKDROP = 0x60000000;
    /** A panel's fill, legible without hiding the world it belongs to. */
    public static final int PANEL = 0xC0000000;

    /** How long an element takes to fade in, in ticks. */
    private static final float PANEL_FADE_TICKS = 3f;

    private MementoStyle() {
    }

    /** {@code argb} at the given opacity: 1 full, 0 invisible. */
    public static int fade(final int argb, final float opacity) {
        // The unsigned shift and mask give the alpha as 0..255 whatever the sign of argb.
        final int alpha = (argb >>> 24) & 0xFF;
        // Opacity is clamped to [0, 1] first. For example, fade(PANEL, 0.5f) gives alpha round(192
        // × 0.5) = 96, which is 0x60000000, the same value as BACKDROP.
        final int faded = Math.round(alpha * Math.max(0f, Math.min(1f, opacity)));
        return (faded << 24) | (argb & 0xFFFFFF);
    }

    /**
     * Opacity of something that has come in this many ticks ago — so every
     * transient element eases in by the same amount.
     */
    public static float opacityOf(final float ticksOpen) {
        // Linear over three ticks: 1.5 ticks gives 0.5, three or more give 1, and a negative value
        // gives 0.
        return Math.max(0f, Math.min(1f, ticksOpen / PANEL_FADE_TICKS));
    }
}
