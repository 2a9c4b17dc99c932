package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.client.MementoStyle;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * What every Memento screen has in common: a fade-in, and hooks to draw
 * things before and after the widgets.
 *
 * <p>Opacity is computed from ticks open rather than counted by hand.</p>
 */
public abstract class MementoScreen extends Screen {

    /** Ticks this screen has been open. Drives the fade. */
    private int ticksOpen;

    /** The level the fade is at this frame. Subclasses read it rather
     * than recomputing it, so that text and the panel behind it agree
     * about how visible the screen is. */
    private float opacity;

    protected MementoScreen(Component title) {
        super(title);
    }

    /** Per tick: advance whatever this screen animates.
     * <p>Overridden by subclasses rather than {@code tick()}, which is final. */
    protected void onTick() {
    }

    /** Drawn before the widgets — for a backdrop. Text belongs in
     * {@link #drawOver}. */
    protected void drawBehind(GuiGraphicsExtractor g) {
    }

    /** Drawn after the widgets — for anything that is text. */
    protected void drawOver(GuiGraphicsExtractor g) {
    }

    /** The clock: counts the tick and calls {@link #onTick()}.
     * <p>Kept final so a screen cannot forget to call super. */
    @Override
    public final void tick() {
        // The count goes up before onTick runs, so subclasses tick against the updated value.
        ticksOpen++;
        onTick();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // `delta` is this frame's part of the next tick, so the fade
        // moves smoothly between ticks.
        opacity = MementoStyle.opacityOf(ticksOpen + delta);
        // Alpha is set every frame, so widgets added at any point in init pick up the fade.
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget) {
                widget.setAlpha(opacity);
            }
        }
        // The order is backdrop, widgets, then text. drawBehind also lets subclasses push this
        // frame's opacity into widgets before they draw.
        drawBehind(g);
        super.extractRenderState(g, mouseX, mouseY, delta);
        drawOver(g);
    }

    /** The level the fade is at this frame. */
    protected final float opacity() {
        return opacity;
    }

    /** An ARGB colour at the fade's current level. */
    protected final int faded(int argb) {
        return MementoStyle.fade(argb, opacity);
    }

    /** Memento screens never pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
