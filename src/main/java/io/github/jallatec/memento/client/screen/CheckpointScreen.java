/*
 * Shows the memories from the latest history payload in a selectable list, with a fixed grid of
 * action buttons for the chosen one. Opening the screen asks the server for the history. After
 * that, each tick calls refreshIfChanged, which polls ClientOutcome, rebuilds the list when a new
 * payload object arrives, takes the newest restore result as the status note, copies the list's
 * selection and re-evaluates the buttons. The selection is held as a checkpoint UUID, so it
 * survives list rebuilds, and mark() resolves it against the shown payload. The footer's position
 * is worked out upward from the button row. Public accessors expose the drawn footer, button
 * states and disable reasons for reading from outside.
 */
package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.checkpoint.CheckpointAvailability;
import io.github.jallatec.memento.checkpoint.CheckpointWording;
import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoMessages;
import io.github.jallatec.memento.net.RestoreResultPayload;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Lists the saved memories and offers the actions on the chosen one. */
public class CheckpointScreen extends MementoScreen {

    /**
     * Formats the right-hand timestamp of each row, using the system default zone.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMM HH:mm");

    /** Where the area the memories are listed on begins — below the title. */
    private static final int LIST_TOP = 32;

    /** How wide the hint reads before it wraps to another line. */
    private static final int PANEL_WIDTH = 300;
    /** The most footer lines drawn. */
    private static final int FOOTER_LINES = 3;
    /** Space kept between the panel's edge and the message. */
    private static final int FOOTER_MARGIN = 8;
    /** One line of text. */
    private static final int LINE_HEIGHT = 9;
    /** Room between the message, the status line and the buttons. */
    private static final int FOOTER_GAP = 4;

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;
    /**
     * Keyed by action name ("RESTORE", "PREVIEW" and so on) and refilled on every init; lookups by
     * a name not in the map are skipped by enable, disable, isEnabled and label.
     */
    private final Map<String, Button> buttons = new HashMap<>();
    /**
     * The tooltip text of each disabled button, kept in step with the tooltip so that reasonFor
     * can read it back; enable removes the entry.
     */
    private final Map<String, Component> reasons = new HashMap<>();
    private MemoryList list;
    /**
     * Compared by identity in refreshIfChanged, so every new payload object rebuilds the list even
     * when its contents are equal.
     */
    private HistoryPayload shown;
    /**
     * Compared by identity, like shown, so each new result replaces the note exactly once.
     */
    private RestoreResultPayload lastOutcome;
    /**
     * May name a checkpoint that is absent from the shown payload; mark() is then empty and the
     * buttons act as if nothing is chosen.
     */
    private UUID selected;
    /**
     * The status line above the buttons; drawOver skips it while its text is empty.
     */
    private Component note = Component.empty();
    private List<String> drawnFooter = List.of();

    public CheckpointScreen(Screen parent) {
        super(Component.translatable("memento.screen.memories"));
        this.parent = parent;
    }

    /**
     * Until ClientOutcome holds a history payload, the list stays empty and only CREATE and Back
     * are active.
     */
    public static void open(Minecraft client, Screen parent) {
        ClientOutcome.ask(MementoAction.LIST_HISTORY);
        client.gui.setScreen(new CheckpointScreen(parent));
    }

    /**
     * The id is stored before init runs, so the first refresh passes it to list.show and the row
     * is pre-selected once a payload containing it is shown.
     */
    public static void open(Minecraft client, Screen parent, UUID checkpointId) {
        ClientOutcome.ask(MementoAction.LIST_HISTORY);
        CheckpointScreen screen = new CheckpointScreen(parent);
        screen.selected = checkpointId;
        client.gui.setScreen(screen);
    }

    @Override
    protected void init() {
        // init runs again when the screen is resized, so stale buttons and reasons are dropped
        // before the new widgets are registered.
        buttons.clear();
        reasons.clear();
        // The list spans from LIST_TOP down to 2 px above footerTop(), so rows never overlap the
        // footer; each row is 24 px tall.
        list = new MemoryList(minecraft, width, footerTop() - LIST_TOP - 2, LIST_TOP, 24);
        addRenderableWidget(list);

        // Three 96 px buttons at a 102 px step span 2 × 102 + 96 = 300 px, so starting 150 px left
        // of centre centres the grid.
        int left = width / 2 - 150;
        // Equals buttonsTop(); the second button row sits 24 px lower and the Back button 48 px
        // lower.
        int row = height - 76;
        // add creates every action button inactive, so no action can run before updateButtons has
        // looked at the selection.
        add("RESTORE", "memento.button.restore", left, row, () -> CheckpointRestoreScreen.confirm(minecraft, this, mark()));
        add("PREVIEW", "memento.button.preview", left + BUTTON_STEP, row, () -> CheckpointRestoreScreen.look(minecraft, this, mark()));
        add("RENAME", "memento.button.rename", left + 2 * BUTTON_STEP, row, this::rename);
        add("PROTECT", "memento.button.protect", left, row + 24, this::toggleProtection);
        add("DELETE", "memento.button.delete", left + BUTTON_STEP, row + 24, () -> send(MementoAction.DELETE_CHECKPOINT));
        add("CREATE", "memento.button.create_memory", left + 2 * BUTTON_STEP, row + 24, () -> NameMemoryScreen.create(minecraft, this));
        // Back is not stored in the buttons map, so updateButtons never disables it.
        addRenderableWidget(Button.builder(Component.translatable("memento.button.back"), b -> onClose())
                .bounds(width / 2 - 48, row + 48, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        // Clearing shown makes the following refresh rebuild the freshly created list, even though
        // the payload has not changed.
        shown = null;
        refreshIfChanged();
    }

    private static final int BUTTON_WIDTH = 96;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_STEP = 102;

    private void add(String name, String labelKey, int x, int y, Runnable action) {
        Button button = Button.builder(Component.translatable(labelKey), b -> action.run())
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build();
        button.active = false;
        buttons.put(name, button);
        addRenderableWidget(button);
    }

    @Override
    protected void onTick() {
        refreshIfChanged();
    }

    /**
     * The order matters: the list is rebuilt with the current selection first, then the list's
     * selection is copied back. It is copied only when non-null, so a rebuild that drops the
     * chosen row keeps selected instead of clearing it.
     */
    private void refreshIfChanged() {
        Optional<HistoryPayload> latest = ClientOutcome.get().lastHistory();
        if (latest.isPresent() && latest.get() != shown) {
            shown = latest.get();
            list.show(shown.marks(), selected);
        }
        Optional<RestoreResultPayload> outcome = ClientOutcome.get().lastResult();
        if (outcome.isPresent() && outcome.get() != lastOutcome) {
            lastOutcome = outcome.get();
            note = lastOutcome.detail();
        }
        UUID chosen = list.chosen();
        if (chosen != null) {
            selected = chosen;
        }
        updateButtons();
    }

    /**
     * With nothing chosen, five buttons are disabled with the "choose a memory" reason and PROTECT
     * gets its default label back. With a memory chosen, RESTORE is blocked only for the
     * FOREIGN_EPOCH availability, DELETE only while the memory is protected, and PROTECT's label
     * follows the flag.
     */
    private void updateButtons() {
        Optional<HistoryPayload.Mark> chosen = mark();
        if (chosen.isEmpty()) {
            for (String name : List.of("RESTORE", "PREVIEW", "RENAME", "PROTECT", "DELETE")) {
                disable(name, Component.translatable("memento.label.choose_memory"));
            }
            buttons.get("PROTECT").setMessage(Component.translatable("memento.button.protect"));
            enable("CREATE");
            return;
        }

        HistoryPayload.Mark memory = chosen.get();
        enable("CREATE");
        enable("PREVIEW");
        enable("RENAME");
        enable("PROTECT");
        buttons.get("PROTECT").setMessage(Component.translatable(memory.protectedFromDeletion()
                ? "memento.button.unprotect"
                : "memento.button.protect"));
        // The availability arrives as a string, so it is compared with the enum constant's name.
        if (CheckpointAvailability.FOREIGN_EPOCH.name().equals(memory.availability())) {
            disable("RESTORE", MementoMessages.availability(memory.availability()));
        } else {
            enable("RESTORE");
        }
        if (memory.protectedFromDeletion()) {
            disable("DELETE", Component.translatable("memento.label.protected_memory", memory.label()));
        } else {
            enable("DELETE");
        }
    }

    private void enable(String name) {
        Button button = buttons.get(name);
        if (button != null) {
            button.active = true;
            button.setTooltip(null);
            reasons.remove(name);
        }
    }

    /**
     * Setting the tooltip and recording the reason together keeps reasonFor consistent with what
     * the player sees.
     */
    private void disable(String name, Component reason) {
        Button button = buttons.get(name);
        if (button != null) {
            button.active = false;
            button.setTooltip(Tooltip.create(reason));
            reasons.put(name, reason);
        }
    }

    private void rename() {
        mark().ifPresent(memory -> NameMemoryScreen.rename(minecraft, this, memory));
    }

    /**
     * Sends UNPROTECT when the memory is currently protected and PROTECT otherwise; the label
     * changes only after a later payload reports the new flag.
     */
    private void toggleProtection() {
        mark().ifPresent(memory -> send(memory.protectedFromDeletion()
                ? MementoAction.UNPROTECT_CHECKPOINT
                : MementoAction.PROTECT_CHECKPOINT));
    }

    /**
     * Does nothing when no memory is chosen. Otherwise it sends the action with the checkpoint id
     * and shows the "asked" note until a new restore result replaces it.
     */
    private void send(MementoAction action) {
        mark().ifPresent(memory -> {
            ClientOutcome.ask(action, memory.checkpointId());
            note = Component.translatable("memento.label.asked");
        });
    }

    @Override
    protected void drawBehind(GuiGraphicsExtractor g) {
        // The list is assigned only in init; each frame passes the screen's fade on so that the
        // rows fade with it.
        if (list != null) {
            list.opacity = opacity();
        }
    }

    @Override
    protected void drawOver(GuiGraphicsExtractor g) {
        g.centeredText(font, getTitle(), width / 2, 14, faded(MementoStyle.TEXT));

        // The message is wrapped at footerWidth(), but only the first FOOTER_LINES lines are
        // drawn, matching the height that footerTop() reserves.
        List<FormattedCharSequence> lines = font.split(footerMessage(), footerWidth());
        int top = footerTop();
        List<String> drawn = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size() && i < FOOTER_LINES; i++) {
            g.centeredText(font, lines.get(i), width / 2, top + i * LINE_HEIGHT, faded(footerColour()));
            drawn.add(plain(lines.get(i)));
        }
        // Records the plain text of exactly the lines drawn this frame, for drawnFooterLines.
        drawnFooter = List.copyOf(drawn);
        if (!note.getString().isEmpty()) {
            g.centeredText(font, note, width / 2, noteTop(), faded(MementoStyle.MUTED));
        }
    }

    /** Reads the memory's own warning when there is one. */
    public Component footerMessage() {
        // A chosen memory whose availability warns takes priority, then an empty history, then the
        // general hint; the hint also shows before any payload has arrived.
        Optional<HistoryPayload.Mark> chosen = mark();
        if (chosen.isPresent() && CheckpointWording.warns(chosen.get().availability())) {
            return Component.literal("⚠ ").append(MementoMessages.availability(chosen.get().availability()));
        }
        if (shown != null && shown.marks().isEmpty()) {
            return Component.translatable("memento.label.no_memories");
        }
        return Component.translatable("memento.label.hint_memories");
    }

    /**
     * Uses the same priority as footerMessage, so the colour always matches the message shown.
     */
    private int footerColour() {
        Optional<HistoryPayload.Mark> chosen = mark();
        if (chosen.isPresent() && CheckpointWording.warns(chosen.get().availability())) {
            return MementoStyle.WARNING;
        }
        return shown != null && shown.marks().isEmpty() ? MementoStyle.MUTED : MementoStyle.FAINT;
    }

    /** The width the hint is measured at. */
    public int footerWidth() {
        // For example, a width of 200 gives min(300, max(80, 184)) = 184, a width of 90 gives 80,
        // and wide screens cap at 300.
        return Math.min(PANEL_WIDTH, Math.max(80, width - 2 * FOOTER_MARGIN));
    }

    /** Where the message sits, up far enough that it cannot reach the status line or the buttons. */
    public int footerTop() {
        // With a height of 240: buttonsTop is 164, noteTop is 164 − 4 − 9 = 151, and footerTop is
        // 151 − 4 − 27 = 120. Three lines then end at 147, 4 px above the note.
        return noteTop() - FOOTER_GAP - FOOTER_LINES * LINE_HEIGHT;
    }

    public int noteTop() {
        return buttonsTop() - FOOTER_GAP - LINE_HEIGHT;
    }

    public int buttonsTop() {
        return height - 76;
    }

    /** The footer lines as last drawn; empty before the message was first laid out. */
    public List<String> drawnFooterLines() {
        return drawnFooter;
    }

    /**
     * Collects only the code points, dropping any styling.
     */
    private static String plain(FormattedCharSequence line) {
        StringBuilder text = new StringBuilder();
        line.accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }

    /**
     * Re-wraps the message on demand with the font's splitter and does not cap the count at
     * FOOTER_LINES, so it can hold more lines than drawnFooterLines.
     */
    public List<String> footerLines() {
        return font.getSplitter().splitLines(footerMessage(), footerWidth(), Style.EMPTY).stream()
                .map(FormattedText::getString)
                .toList();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    /**
     * A linear search by id. It is empty when no payload is shown or when selected is null or not
     * in the payload.
     */
    public Optional<HistoryPayload.Mark> mark() {
        if (shown == null) {
            return Optional.empty();
        }
        return shown.marks().stream()
                .filter(memory -> memory.checkpointId().equals(selected))
                .findFirst();
    }

    public List<HistoryPayload.Mark> marks() {
        return shown == null ? List.of() : shown.marks();
    }

    public List<String> names() {
        return marks().stream().map(HistoryPayload.Mark::label).toList();
    }

    public Optional<String> reasonFor(String action) {
        return Optional.ofNullable(reasons.get(action)).map(Component::getString);
    }

    public int rowCount() {
        return list == null ? 0 : list.children().size();
    }

    /**
     * The counter is static in Row, so it totals draw calls across every row and every instance of
     * this screen.
     */
    public long rowsDrawn() {
        return MemoryList.Row.drawn();
    }

    /**
     * Re-evaluates the buttons at once rather than waiting for the next tick.
     */
    public void select(UUID checkpointId) {
        selected = checkpointId;
        updateButtons();
    }

    public boolean isEnabled(String action) {
        Button button = buttons.get(action);
        return button != null && button.active;
    }

    public String label(String action) {
        Button button = buttons.get(action);
        return button == null ? "" : button.getMessage().getString();
    }

    public String note() {
        return note.getString();
    }

    final class MemoryList extends ObjectSelectionList<MemoryList.Row> {

        /**
         * Written by drawBehind every frame and read by each row's fade.
         */
        private float opacity = 1f;

        MemoryList(Minecraft client, int width, int height, int top, int rowHeight) {
            super(client, width, height, top, rowHeight);
        }

        /**
         * Rows follow payload order. Afterwards the first row whose id matches chosen is selected;
         * with no match, or a null chosen, nothing is selected.
         */
        void show(List<HistoryPayload.Mark> marks, UUID chosen) {
            clearEntries();
            List<Row> rows = new ArrayList<>(marks.size());
            for (var mark : marks) {
                Row row = new Row(mark, minecraft);
                rows.add(row);
                addEntry(row);
            }
            rows.stream()
                    .filter(entry -> entry.mark.checkpointId().equals(chosen))
                    .findFirst()
                    .ifPresent(found -> setSelected(found));
        }

        UUID chosen() {
            Row row = getSelected();
            return row == null ? null : row.mark.checkpointId();
        }

        @Override
        public int getRowWidth() {
            // At most 320 px wide, and 20 px narrower than the list on each side of narrow
            // screens.
            return Math.min(320, width - 40);
        }

        final class Row extends ObjectSelectionList.Entry<Row> {

            private static final AtomicLong DRAWN = new AtomicLong();

            private final HistoryPayload.Mark mark;
            private final Minecraft client;

            static long drawn() {
                return DRAWN.get();
            }

            Row(HistoryPayload.Mark mark, Minecraft client) {
                this.mark = mark;
                this.client = client;
            }

            @Override
            public void extractContent(GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float delta) {
                DRAWN.incrementAndGet();
                int left = getContentX();
                int top = getContentY();
                int right = getContentRight();
                RowStatus status = RowStatus.ofMark(mark.availability());
                g.text(client.font, Component.literal(status.glyph()), left + 4, top + 6, fade(status.colour()));
                g.text(client.font, Component.literal(mark.label()
                        + (mark.protectedFromDeletion() ? HistoryRow.PROTECTED_MARK : "")), left + 18, top + 1, fade(MementoStyle.TEXT));
                g.text(client.font, RowStatus.describeMark(mark.availability()), left + 18, top + 12, fade(MementoStyle.MUTED));
                String when = LocalDateTime.ofInstant(Instant.ofEpochMilli(mark.createdAt()), ZoneId.systemDefault())
                        .format(CheckpointScreen.DAY);
                g.text(client.font, Component.literal(when), right - client.font.width(when) - 4, top + 6, fade(MementoStyle.FAINT));
            }

            private int fade(int colour) {
                return MementoStyle.fade(colour, MemoryList.this.opacity);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
                // Updating the screen's selection before the superclass handles the click means
                // the buttons already reflect this row when the click returns.
                CheckpointScreen.this.select(mark.checkpointId());
                return super.mouseClicked(event, doubled);
            }

            @Override
            public Component getNarration() {
                return Component.literal(mark.label() + ", ").append(RowStatus.describeMark(mark.availability()));
            }
        }
    }
}
