/*
 * Collects a name for a memory and sends it through ClientOutcome as either a create or a rename
 * request, then returns to the parent screen. The create and rename entry points fix the mode,
 * target checkpoint and starting text when the screen is built. init lays out the field and the
 * confirm and cancel buttons, and onTick keeps the confirm button's active state in step with the
 * text each tick. Text is stripped before any check or send, so a name of only spaces counts as
 * blank.
 */
package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoActionPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Names a new memory, or renames an existing one.
 *
 * <p>When creating, the name may be left empty; a rename needs a name.
 */
public class NameMemoryScreen extends MementoScreen {

    private static final int FIELD_WIDTH = 220;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;

    private final Screen parent;
    /** Non-null when renaming; null when creating. */
    private final UUID checkpointId;
    private final String startingText;
    private final boolean renaming;

    private EditBox field;
    private Button confirm;

    /**
     * Private, so the only way in is through create or rename, which always pair a null checkpoint
     * with creating and a real one with renaming.
     */
    private NameMemoryScreen(
            Screen parent, UUID checkpointId, String startingText, boolean renaming) {
        super(Component.translatable(
                renaming ? "memento.screen.memory_rename" : "memento.screen.memory_name"));
        this.parent = parent;
        this.checkpointId = checkpointId;
        this.startingText = startingText;
        this.renaming = renaming;
    }

    /** Ask for a name for a new memory, then send it. */
    public static void create(Minecraft client, Screen parent) {
        // Creating starts from an empty field with no target checkpoint.
        client.gui.setScreen(new NameMemoryScreen(parent, null, "", false));
    }

    /** Rename a memory. */
    public static void rename(Minecraft client, Screen parent, HistoryPayload.Mark memory) {
        client.gui.setScreen(new NameMemoryScreen(parent, memory.checkpointId(), memory.label(), true));
    }

    @Override
    protected void init() {
        int left = width / 2 - FIELD_WIDTH / 2;
        int top = height / 2 - 20;

        field = new EditBox(font, left, top, FIELD_WIDTH, BUTTON_HEIGHT,
                Component.translatable("memento.label.name"));
        // Typing is capped at the payload's MAX_TEXT.
        field.setMaxLength(MementoActionPayload.MAX_TEXT);
        // A rename starts from the memory's current label, so an unchanged name can be confirmed
        // at once.
        field.setValue(startingText);
        field.setHint(Component.translatable(
                renaming ? "memento.label.new_name" : "memento.label.default_memory"));
        addRenderableWidget(field);
        setInitialFocus(field);

        // Kept in a field so onTick can switch it on and off.
        confirm = Button.builder(
                        Component.translatable(
                                renaming ? "memento.button.rename" : "memento.button.create"),
                        b -> send())
                .bounds(left, top + 28, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
        addRenderableWidget(confirm);
        addRenderableWidget(Button.builder(
                        Component.translatable("memento.button.cancel"),
                        b -> onClose())
                .bounds(left + FIELD_WIDTH - BUTTON_WIDTH, top + 28, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
    }

    /**
     * For example, "  " strips to "" and disables confirm while renaming; when creating, confirm
     * stays active whatever is typed.
     */
    @Override
    protected void onTick() {
        // A rename must not be sent blank.
        confirm.active = !renaming || !typed().isBlank();
    }

    private void send() {
        if (renaming) {
            // Checked again here because confirm.active is only updated on tick and can lag the
            // text by one tick.
            if (typed().isBlank()) {
                return;
            }
            ClientOutcome.askNamed(MementoAction.RENAME_CHECKPOINT, checkpointId, typed());
        } else {
            // Creating sends a null checkpoint id, and the stripped text even when it is empty.
            ClientOutcome.askNamed(MementoAction.CREATE_CHECKPOINT, null, typed());
        }
        // Both sends leave the screen, just as cancel does.
        onClose();
    }

    private String typed() {
        // The field does not exist before init, so this reads as blank until then.
        return field == null ? "" : field.getValue().strip();
    }

    @Override
    protected void drawOver(GuiGraphicsExtractor g) {
        g.centeredText(font, getTitle(), width / 2, height / 2 - 46, faded(MementoStyle.TEXT));
        // Only creating shows the note that a name is optional.
        if (!renaming) {
            g.centeredText(font,
                    Component.translatable("memento.label.name_optional"),
                    width / 2, height / 2 - 34, faded(MementoStyle.FAINT));
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    // --- Test surface: behaviour, not pixels ---

    /** The name as it is currently typed, stripped. */
    public String typedName() {
        return typed();
    }

    /** Replaces the text in the name field. */
    public void type(String text) {
        // Needs init to have run first, since the field is built there.
        field.setValue(text);
    }

    /** Whether the confirm button is currently pressable. */
    public boolean canConfirm() {
        // False before init, when no confirm button exists yet.
        return confirm != null && confirm.active;
    }
}
