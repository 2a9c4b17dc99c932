// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder = text -> { };

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    /** Text past the maximum length is cut off; the responder hears every change. */
    public void setValue(String value) {
        String kept = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (!kept.equals(this.value)) {
            this.value = kept;
            responder.accept(kept);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    /** Typed text goes in at the end while the field has focus. */
    @Override
    public boolean charTyped(String text) {
        // Minecraft's field inserts at the cursor and replaces any selection; this one has
        // neither.
        if (!active || !isFocused()) {
            return false;
        }
        setValue(value + text);
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        // Only backspace is handled; Minecraft's field also takes delete, the arrow keys and copy
        // and paste keys.
        if (!active || !isFocused() || key != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (!value.isEmpty()) {
            setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        }
        return true;
    }
}
