/*
 * Keeps at most one outcome notice and its own tick counter, which advances at the end of every
 * client tick. show stamps a new notice with the current count, so it lives LIFETIME_TICKS ticks
 * and replaces any earlier notice. The tick handler drops the notice once it has expired, and
 * clear drops it at once. The HUD element draws it centred near the bottom, faded by the notice's
 * opacity at the tick plus the partial tick.
 */
package io.github.jallatec.memento.client.hud;

import io.github.jallatec.memento.Memento;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.RestoreResultPayload;

import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Holds and draws the current outcome notice. The notice is set by the
 * receiver, so every restore result received says what happened — not only
 * the keypress that started it.
 */
public final class MementoHud {
    /** How long a notice stays: long enough to read, not to linger. */
    private static final long LIFETIME_TICKS = 100;
    /** Distance of the first line from the bottom edge. */
    private static final int BOTTOM_MARGIN = 62;
    /**
     * Vertical step from one line to the next; the panel's height is derived from it.
     */
    private static final int LINE_GAP = 11;
    private static final int PADDING = 4;

    private static final MementoHud INSTANCE = new MementoHud();

    private HudNotice notice;
    /**
     * Counted here rather than taken from the world, so a notice's start and end use this count:
     * shown at tick 40, it ends at 140.
     */
    private long tick;

    private MementoHud() {
    }

    public static MementoHud get() {
        return INSTANCE;
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> INSTANCE.tick());
        HudElementRegistry.addLast(
                Memento.id("notice"),
                (graphics, deltas) -> INSTANCE.draw(graphics, deltas.getGameTimeDeltaPartialTick(false)));
    }

    public void show(final RestoreResultPayload result) {
        notice = HudNotice.of(result, tick, LIFETIME_TICKS);
    }

    public void clear() {
        notice = null;
    }

    public Optional<HudNotice> current() {
        return Optional.ofNullable(notice);
    }

    private void tick() {
        tick += 1;
        // The check runs after the increment, so a notice ending at 140 is cleared on the tick
        // that reaches 140.
        if (notice != null && notice.hasExpired(tick)) {
            notice = null;
        }
    }

    private void draw(final GuiGraphicsExtractor graphics, final float partialTick) {
        // The field is read once so that every use below sees the same notice.
        final HudNotice showing = notice;
        if (showing == null) {
            return;
        }
        // Hidden while a screen is open.
        final Minecraft client = Minecraft.getInstance();
        if (client.gui.screen() != null || client.font == null) {
            return;
        }
        // The partial tick smooths the fade between ticks: for a notice from 40 to 140, the
        // opacity at 41.5 is 0.5 (1.5 of 3 fade-in ticks), and at 136 it is also 0.5 (4 of 8
        // fade-out ticks).
        final float opacity = showing.opacity(tick + partialTick);
        // Nearly invisible frames are skipped rather than drawn.
        if (opacity <= 0.01f) {
            return;
        }

        final int centre = graphics.guiWidth() / 2;
        final int top = graphics.guiHeight() - BOTTOM_MARGIN;
        final int colour =
                MementoStyle.fade(
                        switch (showing.tone()) {
                            case GOOD -> MementoStyle.TEXT;
                            case MIXED -> MementoStyle.WARNING;
                            case BAD -> MementoStyle.DANGER;
                        },
                        opacity);

        final Component first = showing.message();
        int width = client.font.width(first);
        final int lines = showing.secondLine().isPresent() ? 2 : 1;
        // The panel fits the wider line; the Optional's stream runs this body at most once.
        for (final Component second : showing.secondLine().stream().toList()) {
            width = Math.max(width, client.font.width(second));
        }

        // Worked example with centre 200 and width 100: x runs from 146 to 254, and with two lines
        // y runs from top − 4 to top + 24.
        graphics.fill(
                centre - width / 2 - PADDING,
                top - PADDING,
                centre + width / 2 + PADDING,
                top + lines * LINE_GAP - 2 + PADDING,
                MementoStyle.fade(MementoStyle.PANEL, opacity));
        // The first line takes the tone's colour; a second line is always drawn in WARNING, faded
        // by the same amount.
        graphics.centeredText(client.font, first, centre, top, colour);
        showing
                .secondLine()
                .ifPresent(
                        second ->
                                graphics.centeredText(
                                        client.font,
                                        second,
                                        centre,
                                        top + LINE_GAP,
                                        MementoStyle.fade(MementoStyle.WARNING, opacity)));
    }
}
