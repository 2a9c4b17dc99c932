package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.checkpoint.CheckpointAvailability;
import io.github.jallatec.memento.checkpoint.CheckpointWording;
import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.CheckpointPreviewPayload;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Shows the preview of a memory, and optionally asks to restore it.
 *
 * <p>One screen, two doors. {@link #look} only shows the preview's numbers.
 * {@link #confirm} adds a restore button that arms only once
 * {@link ClientOutcome#checkpointPreview} has come back, and stays disarmed
 * for a checkpoint from a foreign epoch.
 */
public class CheckpointRestoreScreen extends MementoScreen {

    private static final int PANEL_WIDTH = 300;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;

    /** The restore panel's heading; the look panel uses {@link #LOOK_HEADING}. */
    public static final String CONFIRM_HEADING = "memento.preview.restore_heading";

    private static final String LOOK_HEADING = "memento.preview.look_heading";

    private final Screen parent;
    private final UUID checkpointId;
    private final String fallbackLabel;
    private final boolean asking;

    private CheckpointPreviewPayload preview;
    private Button restore;

    /**
     * asking picks the title and decides whether the restore button exists at all.
     */
    private CheckpointRestoreScreen(Screen parent, UUID checkpointId, String fallbackLabel, boolean asking) {
        super(Component.translatable(asking
                ? "memento.screen.memory_restore" : "memento.screen.memory_preview"));
        this.parent = parent;
        this.checkpointId = checkpointId;
        this.fallbackLabel = fallbackLabel;
        this.asking = asking;
    }

    /** Open the preview of a memory while the reply travels back. */
    public static void look(Minecraft client, Screen parent, Optional<HistoryPayload.Mark> memory) {
        open(client, parent, memory, false);
    }

    /** As {@link #look}, with the restore button held back until the reply lands. */
    public static void confirm(Minecraft client, Screen parent, Optional<HistoryPayload.Mark> memory) {
        open(client, parent, memory, true);
    }

    private static void open(Minecraft client, Screen parent, Optional<HistoryPayload.Mark> memory, boolean asking) {
        // With an empty memory nothing is asked and no screen opens.
        if (memory.isEmpty()) {
            // nothing to open
            return;
        }
        HistoryPayload.Mark mark = memory.get();
        // asked before the screen opens, so the reply can arrive early.
        ClientOutcome.ask(MementoAction.PREVIEW_CHECKPOINT, mark.checkpointId());
        client.gui.setScreen(new CheckpointRestoreScreen(parent, mark.checkpointId(), mark.label(), asking));
    }

    @Override
    protected void init() {
        // This is the left edge of the centred panel; for example, a width of 400 gives 50.
        int left = this.width / 2 - PANEL_WIDTH / 2;
        int buttonY = this.height - 60;

        if (asking) {
            this.restore = Button.builder(Component.translatable("memento.button.restore"), button -> send())
                    .bounds(left, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build();
            // The button starts disarmed with the waiting tooltip until refresh sees a reply.
            this.restore.active = false;
            this.restore.setTooltip(Tooltip.create(Component.translatable("memento.label.waiting")));
            addRenderableWidget(this.restore);
            addRenderableWidget(Button.builder(Component.translatable("memento.button.cancel"), button -> onClose())
                    .bounds(left + PANEL_WIDTH - BUTTON_WIDTH, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        } else {
            addRenderableWidget(Button.builder(Component.translatable("memento.button.close"), button -> onClose())
                    .bounds(this.width / 2 - BUTTON_WIDTH / 2, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        // The reply may already be there, since it was asked for before the screen opened, or
        // applied to the button an earlier init built; it is applied again to this one.
        preview = null;
        refresh();
    }

    @Override
    protected void onTick() {
        // the reply, when it lands; until then the panel reads "Waiting"
        refresh();
    }

    private void refresh() {
        Optional<CheckpointPreviewPayload> reply = ClientOutcome.get().checkpointPreview(checkpointId);
        // This compares identity: the same reply object is applied only once, and any new object
        // is applied again.
        if (reply.isEmpty() || reply.get() == preview) {
            return;
        }
        preview = reply.get();
        if (this.restore == null) {
            return; // look mode: the numbers arriving is all there is to do
        }
        // The payload carries availability as a string, so it is compared by the enum's name.
        if (CheckpointAvailability.FOREIGN_EPOCH.name().equals(preview.availability())) {
            // a foreign epoch never arms the button; the tooltip says why.
            this.restore.active = false;
            this.restore.setTooltip(Tooltip.create(
                    MementoMessages.availability(preview.availability())));
        } else {
            // Any other availability arms the button, including ones that add a warning line.
            this.restore.active = true;
            this.restore.setTooltip(null);
        }
    }

    private void send() {
        // The restore is asked for once and the screen closes without waiting for a reply.
        ClientOutcome.ask(MementoAction.RESTORE_CHECKPOINT, checkpointId);
        onClose();
    }

    @Override
    protected void drawOver(GuiGraphicsExtractor extractor) {
        int left = this.width / 2 - PANEL_WIDTH / 2;
        int line = 40;
        List<Component> lines = panel();
        for (int index = 0; index < lines.size(); index++) {
            Component text = lines.get(index);
            String plain = text.getString();
            // A line starting with the warning sign is amber, the last line (the plan-only note or
            // "waiting") is grey, and all others are white.
            int colour = plain.startsWith("\u26a0") ? MementoStyle.WARNING
                    : index == lines.size() - 1 ? MementoStyle.FAINT : MementoStyle.TEXT;
            extractor.text(this.font, text, left, line, faded(colour));
            // Empty lines serve as 6 px spacers; text lines advance by 14 px.
            line += plain.isEmpty() ? 6 : 14;
        }
    }

    private List<Component> panel() {
        // The capacity fits heading, label, three counts, spacer and note. A warning adds two
        // lines and the list grows.
        List<Component> lines = new ArrayList<>(7);
        lines.add(Component.translatable(asking ? CONFIRM_HEADING : LOOK_HEADING));
        if (preview == null) {
            // until the reply arrives, only the memory's label is known
            lines.add(Component.literal(fallbackLabel));
            lines.add(Component.translatable("memento.label.waiting"));
            return lines;
        }
        lines.add(Component.literal(preview.label()));
        lines.add(MementoMessages.count("operation", preview.operations()));
        lines.add(MementoMessages.count("block", preview.blocks()));
        lines.add(MementoMessages.count("conflict", preview.conflicts()));
        if (CheckpointWording.warns(preview.availability())) {
            lines.add(Component.empty());
            lines.add(Component.literal("\u26a0 ").append(MementoMessages.availability(preview.availability())));
        }
        lines.add(Component.empty());
        lines.add(Component.translatable("memento.preview.plan_only"));
        return lines;
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    /** The panel's lines as plain text. */
    public List<String> lines() {
        return panel().stream().map(Component::getString).toList();
    }

    /** The reply the panel is drawing from, if it has arrived. */
    public Optional<CheckpointPreviewPayload> shown() {
        return Optional.ofNullable(preview);
    }

    /** Whether the restore button is armed. */
    public boolean canRestore() {
        return this.restore != null && this.restore.active;
    }

    /** Whether this screen was opened to confirm a restore. */
    public boolean isAsking() {
        return asking;
    }
}
