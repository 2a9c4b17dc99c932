package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoActionPayload;
import io.github.jallatec.memento.net.MementoMessages;
import io.github.jallatec.memento.net.OperationDetailsPayload;
import io.github.jallatec.memento.restore.ConflictState;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One operation: what it was and its status, the actions with the
 * enabled states and reasons the server computed, and the breakdown of
 * its changes — standing, restored, untouched and conflicting blocks.
 */
public class OperationDetailsScreen extends MementoScreen {

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    private static final int PANEL_WIDTH = 300;
    private static final int BUTTON_WIDTH = 92;
    private static final int BUTTON_HEIGHT = 20;

    private final UUID operationId;
    private final Screen parent;

    /** The buttons, keyed by action name, so the payload's action list
     * and the button list meet in one place. */
    private final Map<String, Button> buttons = new HashMap<>();

    /** The reasons shown for disabled actions, keyed like the buttons. */
    private final Map<String, Component> reasons = new HashMap<>();

    /** The reply on screen. A change means a fresh one has landed, or the name field changed and cleared it. */
    private OperationDetailsPayload shown;

    /** The name used by rename and by creating a checkpoint at this
     * operation. */
    private EditBox nameField;

    /** A note under the actions: what the last press asked. */
    private Component note = Component.empty();

    public OperationDetailsScreen(UUID operationId, Screen parent) {
        super(Component.translatable("memento.screen.operation"));
        this.operationId = operationId;
        this.parent = parent;
    }

    /** Ask the server about one operation and go look at it. */
    public static void open(Minecraft client, UUID operationId, Screen parent) {
        ClientOutcome.ask(MementoAction.OPERATION_DETAILS, operationId);
        client.gui.setScreen(new OperationDetailsScreen(operationId, parent));
    }

    @Override
    protected void init() {
        // Init runs again on resize. Clearing the maps keeps them pointing only at the buttons
        // built in this pass.
        buttons.clear();
        reasons.clear();

        int left = width / 2 - PANEL_WIDTH / 2;
        // There are two rows of 92-wide buttons at offsets 0, 104 and 208, which gives 12-pixel
        // gaps and a total of 300, equal to PANEL_WIDTH. The name field sits 26 pixels above the
        // first row.
        int row = height - 70;

        // The name field, shared by rename and create.
        nameField = new EditBox(font, left, row - 26, PANEL_WIDTH, 20,
                Component.translatable("memento.label.name"));
        nameField.setMaxLength(MementoActionPayload.MAX_TEXT);
        nameField.setHint(Component.translatable("memento.label.name_hint"));
        // Typing re-applies the server's reply, so rename and create follow whether a name is there.
        nameField.setResponder(typed -> {
            shown = null;
            refreshIfChanged();
        });
        addRenderableWidget(nameField);

        addAction("PREVIEW", "memento.button.preview", left, row,
                () -> PreviewScreen.open(minecraft, operationId, this));
        addAction("UNDO", "memento.button.undo", left + 104, row,
                () -> send(MementoAction.UNDO_OPERATION, ""));
        addAction("REDO", "memento.button.redo", left + 208, row,
                () -> send(MementoAction.REDO_OPERATION, ""));
        addAction("RENAME", "memento.button.rename", left, row + 24,
                () -> send(MementoAction.RENAME_OPERATION, typedName()));
        addAction("CREATE_CHECKPOINT", "memento.button.create_checkpoint", left + 104, row + 24,
                () -> send(MementoAction.CREATE_CHECKPOINT_AT, typedName()));
        addRenderableWidget(Button.builder(
                        Component.translatable("memento.button.back"),
                        b -> onClose())
                .bounds(left + 208, row + 24, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());

        // Action buttons stay disabled until the server's reply says otherwise.
        shown = null;
        refreshIfChanged();
    }

    private void addAction(String name, String labelKey, int x, int y, Runnable action) {
        Button button = Button.builder(Component.translatable(labelKey), b -> action.run())
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();
        // Every action starts disabled, including preview. Only the server's reply turns buttons
        // on.
        button.active = false;
        buttons.put(name, button);
        addRenderableWidget(button);
    }

    @Override
    protected void onTick() {
        refreshIfChanged();
    }

    /** Enable exactly what the server enabled, with the server's
     * reason. */
    private void refreshIfChanged() {
        Optional<OperationDetailsPayload> latest = ClientOutcome.get().detailsOf(operationId);
        // This compares identity, so a refresh comes from a new payload object from ClientOutcome,
        // or from the name field, which clears shown when the name changes.
        if (latest.isEmpty() || latest.get() == shown) {
            return;
        }
        shown = latest.get();

        // Only the actions listed in the payload are updated. A button the payload leaves out
        // keeps its current state.
        reasons.clear();
        for (OperationDetailsPayload.Action action : shown.actions()) {
            Button button = buttons.get(action.name());
            // Action names with no matching button are ignored.
            if (button == null) {
                continue;
            }
            button.active = action.enabled();
            // Enabling a button clears any earlier tooltip, so a stale reason is not left behind.
            button.setTooltip(action.enabled() ? null : Tooltip.create(action.reason()));
            if (!action.enabled()) {
                reasons.put(action.name(), action.reason());
            }
        }

        // Rename and create need a name.
        if (typedName().isBlank()) {
            disable("RENAME");
            disable("CREATE_CHECKPOINT");
        }
    }

    /** Turn an active button off with the reason, and remember the
     * reason. */
    private void disable(String name) {
        Button button = buttons.get(name);
        // A button that is already off keeps the server's reason instead of the name hint.
        if (button == null || !button.active) {
            return;
        }
        Component why = Component.translatable("memento.reason.type_a_name");
        button.active = false;
        button.setTooltip(Tooltip.create(why));
        reasons.put(name, why);
    }

    private String typedName() {
        return nameField == null ? "" : nameField.getValue().strip();
    }

    private void send(MementoAction action, String text) {
        // Every action from this screen refers to this screen's operation.
        ClientPlayNetworking.send(MementoActionPayload.of(action, operationId, text));
        // The note reflects the press, not a reply, and stays until the screen is rebuilt.
        note = Component.translatable("memento.label.asked");
    }

    @Override
    protected void drawOver(GuiGraphicsExtractor g) {
        int left = width / 2 - PANEL_WIDTH / 2;
        int top = 24;

        if (shown == null) {
            g.text(font, Component.translatable("memento.label.waiting"), left, top, faded(MementoStyle.MUTED));
            return;
        }

        // Status comes from the payload, so it is only read once a reply is shown.
        RowStatus status = RowStatus.of(shown.status());
        g.text(font, Component.literal(shown.label()), left, top, faded(MementoStyle.TEXT));

        int line = top + 18;
        for (Component info : describe(shown)) {
            g.text(font, info, left, line, faded(MementoStyle.MUTED));
            // Info lines are spaced 11 pixels apart.
            line += 11;
        }
        line += 6;
        g.text(font, Component.translatable("memento.label.status"), left, line, faded(MementoStyle.FAINT));
        g.text(font, Component.literal(status.glyph() + " ").append(status.label()),
                left, line + 11, faded(status.colour()));

        // This skips past the status heading and status line, which are 11 pixels apart, plus a
        // gap.
        line += 28;
        for (Component breakdown : breakdown(shown)) {
            g.text(font, breakdown, left, line, faded(MementoStyle.MUTED));
            line += 11;
        }

        if (!note.getString().isEmpty()) {
            g.text(font, note, left, height - 100, faded(MementoStyle.FAINT));
        }
    }

    private List<Component> describe(OperationDetailsPayload details) {
        ZoneId zone = ZoneId.systemDefault();
        // endedAt is read as epoch milliseconds and shown as HH:mm in the system zone, with no
        // date.
        return List.of(
                MementoMessages.operationType(details.operationType()),
                MementoMessages.count("change", details.changes()),
                Component.literal(LocalTime.ofInstant(Instant.ofEpochMilli(details.endedAt()), zone).format(CLOCK)),
                Component.literal(prettyDimension(details.dimension())),
                Component.translatable("memento.label.area",
                        details.sizeX(),
                        details.sizeY(),
                        details.sizeZ()));
    }

    /** Only the parts of the breakdown that have anything to say:
     * zero-count lines are left out. The lines come in one fixed order. */
    private static List<Component> breakdown(OperationDetailsPayload details) {
        List<Component> lines = new ArrayList<>(5);
        // The lines come in a fixed order: standing, restored, untouched, other-modified, then
        // self-modified.
        if (details.present() > 0) {
            lines.add(Component.translatable("memento.label.standing", details.present()));
        }
        if (details.undone() > 0) {
            lines.add(Component.translatable("memento.label.restored", details.undone()));
        }
        if (details.conflicts() > 0) {
            lines.add(Component.translatable("memento.label.untouched", details.conflicts()));
        }
        if (details.conflictsOther() > 0) {
            lines.add(ConflictWording.describe(
                    ConflictState.MODIFIED_OTHER, details.conflictsOther()));
        }
        if (details.conflictsSelf() > 0) {
            lines.add(ConflictWording.describe(
                    ConflictState.MODIFIED_SELF, details.conflictsSelf()));
            // The merge offer appears only alongside self-modified conflicts. In that case the
            // list can reach six lines.
            lines.add(ConflictWording.mergeOffer());
        }
        return lines;
    }

    /** Dimension ids are namespaced; the label drops the namespace
     * and capitalises the rest. */
    private static String prettyDimension(String id) {
        // For example, "minecraft:the_nether" becomes "the_nether", then "the nether", then "The
        // nether".
        String name = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        String spaced = name.replace('_', ' ');
        // If nothing is left after the colon, as in "foo:", the full id is shown instead.
        return spaced.isEmpty() ? id : Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    // --- Test surface: behaviour, not pixels ---

    /** The reply on screen, if any. */
    public Optional<OperationDetailsPayload> shown() {
        return Optional.ofNullable(shown);
    }

    /** Whether an action button is currently pressable. */
    public boolean isEnabled(String action) {
        Button button = buttons.get(action);
        return button != null && button.active;
    }

    /** The reason shown for a disabled action. */
    public Optional<String> reasonFor(String action) {
        // This is empty for an enabled action, or one the screen has not heard about.
        return Optional.ofNullable(reasons.get(action)).map(Component::getString);
    }

    /** Replaces the text in the name field. */
    public void type(String text) {
        // The name field only exists after init.
        nameField.setValue(text);
    }

    /** Turns a constant name into sentence case, for display only. */
    static String readable(String constant) {
        String spaced = constant.replace('_', ' ').toLowerCase(Locale.ROOT);
        // The constant must be non-empty, because charAt(0) throws on an empty string. For
        // example, "MODIFIED_SELF" becomes "Modified self".
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }
}
