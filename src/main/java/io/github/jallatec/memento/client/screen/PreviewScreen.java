/*
 * Shows a server-computed preview of undoing one operation and lets the player confirm or back
 * out. `open` sends the preview request and shows the screen at once, so it starts in a waiting
 * state. Each tick compares the operation id of the `ClientPreview` snapshot with the one the
 * screen was last built from, and on any change rebuilds both the status lines and the button row.
 * `confirm` sends an undo and closes all screens, while `cancel` tells the server to drop the
 * preview and returns to the parent screen. `drawBehind` sizes its panel from however many status
 * lines the last rebuild produced.
 */
package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.client.preview.ClientPreview;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoMessages;
import io.github.jallatec.memento.preview.PreviewBlock;
import io.github.jallatec.memento.preview.PreviewKind;
import io.github.jallatec.memento.preview.PreviewSnapshot;
import io.github.jallatec.memento.preview.PreviewSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The dry-run dialog for an undo.
 *
 * <p>The client never decides what would happen — it asks the server for a preview and paints the
 * answer, offering the buttons that the summary allows.
 */
public class PreviewScreen extends MementoScreen {
    /**
     * `drawBehind` fills from `left - 6` to `left + PANEL_WIDTH`, so with the margin of 10 the
     * panel spans x = 4 to x = 350.
     */
    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_MARGIN = 10;

    /** Height of the row of buttons along the bottom edge. */
    private static final int BUTTON_HEIGHT = 20;

    /** Pixels between successive status lines. */
    private static final int LINE_GAP = 11;

    /**
     * Only `cancel` returns here; `confirm` closes to no screen at all.
     */
    private final Screen parent;
    /**
     * Null until a snapshot has been seen; `onTick` compares against it and `confirm` sends
     * nothing while it is null.
     */
    private UUID operationId;
    private List<Component> lines = List.of();

    public PreviewScreen(Screen parent) {
        super(Component.translatable("memento.screen.preview"));
        this.parent = parent;
    }

    /** Ask for a preview of {@code operationId} and present it. The answer arrives asynchronously. */
    public static void open(Minecraft client, UUID operationId, Screen parent) {
        // The request goes out before the screen is shown, and the answer lands later in
        // `ClientPreview`.
        ClientOutcome.ask(MementoAction.PREVIEW_OPERATION, operationId);
        client.gui.setScreen(new PreviewScreen(parent));
    }

    /**
     * Left empty so the default background is not drawn; `drawBehind` paints the panel instead.
     */
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {}

    @Override
    protected void init() {
        // Button positions depend on `height`, so the layout is built here and not in the
        // constructor.
        rebuild();
    }

    @Override
    protected void onTick() {
        // The buttons depend on whether there are choices, so rebuild once the answer lands.
        final var arrived = ClientPreview.get().snapshot().map(PreviewSnapshot::operationId);
        // While waiting, both sides are empty and nothing happens; when a snapshot for id X lands,
        // `Optional.of(X)` differs from empty, the rebuild stores X, and later ticks match again.
        if (!arrived.equals(Optional.ofNullable(operationId))) {
            rebuild();
        }
    }

    private void rebuild() {
        // Without clearing, every rebuild would stack a second set of buttons on the first.
        clearWidgets();
        final Optional<PreviewSnapshot> snapshot = ClientPreview.get().snapshot();
        operationId = snapshot.map(PreviewSnapshot::operationId).orElse(null);
        lines = describe(snapshot);

        final int left = PANEL_MARGIN;
        // For a screen 240 high the row sits at 240 - 10 - 20 = 210.
        final int row = this.height - PANEL_MARGIN - BUTTON_HEIGHT;
        if (snapshot.isEmpty()) {
            addRenderableWidget(Button.builder(Component.translatable("memento.button.close"), button -> cancel())
                    .bounds(left, row, 82, BUTTON_HEIGHT).build());
            return;
        }
        final boolean hasOwnLaterWork = snapshot.get().summary().hasChoices();
        if (hasOwnLaterWork) {
            final var keep = Button.builder(Component.translatable("memento.button.keep_current"), button -> keepCurrent())
                    .bounds(left, row, 132, BUTTON_HEIGHT).build();
            addRenderableWidget(keep);
            // Focus starts on the button that leaves later work in place, not on the reverting
            // one.
            setInitialFocus(keep);
            addRenderableWidget(Button.builder(Component.translatable("memento.button.revert_later"), button -> confirm(true))
                    .bounds(left + 136, row, 196, BUTTON_HEIGHT).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("memento.button.undo"), button -> confirm(false))
                    .bounds(left, row, 82, BUTTON_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.translatable("memento.button.cancel"), button -> cancel())
                    .bounds(left + 86, row, 82, BUTTON_HEIGHT).build());
        }
    }

    private static List<Component> describe(final Optional<PreviewSnapshot> snapshot) {
        if (snapshot.isEmpty()) {
            return List.of(Component.translatable("memento.label.waiting"));
        }
        final PreviewSummary summary = snapshot.get().summary();
        final List<Component> lines = new ArrayList<>(5);
        // This line is always first, so it is always drawn in the first-line colour.
        lines.add(Component.translatable("memento.preview.would_change", MementoMessages.count("block", summary.safe())));
        // Blocks the undo would leave alone are reported separately from those it would change.
        final int untouched = summary.conflicts();
        // When there are no conflicts this line is skipped, and the second slot, which gets the
        // amber colour, goes to whatever line follows.
        if (untouched > 0) {
            lines.add(Component.translatable("memento.preview.would_remain",
                    MementoMessages.count("block", untouched)));
        }
        // One line per conflict reason rather than one per block.
        ConflictWording.tally(snapshot.get().blocks().stream()
                .filter(block -> block.kind() != PreviewKind.SAFE)
                .map(PreviewBlock::conflictState)
                .toList())
                .forEach((state, count) -> lines.add(ConflictWording.describe(state, count)));
        // The merge offer is added last, after the per-reason lines.
        if (summary.hasChoices()) {
            lines.add(ConflictWording.mergeOffer());
        }
        return lines;
    }

    private void confirm(final boolean revertLaterOwnChanges) {
        // Only reachable from buttons that exist when a snapshot is present, but the guard keeps a
        // null id from being sent.
        if (operationId == null) {
            return;
        }
        // True only from the revert-later button; the undo and keep-current buttons pass false.
        if (revertLaterOwnChanges) {
            ClientOutcome.undoRevertingLaterOwnChanges(operationId);
        } else {
            ClientOutcome.ask(MementoAction.UNDO_OPERATION, operationId);
        }
        minecraft.gui.setScreen(null);
    }

    private void keepCurrent() {
        // Keeping current work is the plain undo request, the same one the undo button sends.
        confirm(false);
    }

    private void cancel() {
        ClientOutcome.ask(MementoAction.CANCEL_PREVIEW);
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Closing with Escape goes through `cancel`, so the server is told the preview is dropped.
        cancel();
    }

    @Override
    protected void drawBehind(final GuiGraphicsExtractor graphics) {
        final int left = PANEL_MARGIN;
        final int bottom = this.height - PANEL_MARGIN - BUTTON_HEIGHT - 8;
        // The panel holds the title, a gap, and every status line, ending just above the buttons.
        final int top = bottom - LINE_GAP * lines.size() - 18;
        // The fill reaches 6 px above and left of the title and 4 px below the last line's
        // baseline.
        graphics.fill(left - 6, top - 6, left + PANEL_WIDTH, bottom + 4, faded(MementoStyle.PANEL));
        graphics.text(this.font, getTitle(), left, top, faded(MementoStyle.TEXT));
        int line = top + 16;
        for (int index = 0; index < lines.size(); index++) {
            // First line white, second amber, the rest grey.
            final int colour = switch (index) {
                case 0 -> MementoStyle.TEXT;
                case 1 -> MementoStyle.WARNING;
                default -> MementoStyle.MUTED;
            };
            graphics.text(this.font, lines.get(index), left, line, faded(colour));
            line += LINE_GAP;
        }
    }

    /** The status lines on screen, for tests. */
    public List<String> lines() {
        return lines.stream().map(Component::getString).toList();
    }

    /** The buttons currently present, for tests. */
    public List<String> buttonLabels() {
        // Only `Button` children are counted, so other widgets never appear here.
        return children().stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .map(button -> button.getMessage().getString())
                .toList();
    }
}
