package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.MementoStyle;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;
import io.github.jallatec.memento.net.MementoMessages;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The operation history: a list grouped under calendar-day headings,
 * followed by the memories under their own heading. Clicking an
 * operation opens the operation screen.
 */
public class HistoryScreen extends MementoScreen {

    /**
     * Rows are 22 pixels tall, and the draw offsets in Row and rowCentreY are set to match that
     * height.
     */
    private static final int TITLE_Y = 14;
    private static final int LIST_TOP = 32;
    private static final int LIST_BOTTOM_MARGIN = 44;
    private static final int ROW_HEIGHT = 22;

    private HistoryList list;
    /** The payload currently rendered — a change means a fresh
     * reply has landed. */
    private HistoryPayload shown;

    public HistoryScreen() {
        super(Component.translatable("memento.screen.history"));
    }

    /** Ask the server for the history and show this screen. */
    public static void open(Minecraft client) {
        // The request goes out before the screen exists, so the reply is picked up by polling in
        // init and onTick, not by a callback.
        ClientOutcome.ask(MementoAction.LIST_HISTORY);
        client.gui.setScreen(new HistoryScreen());
    }

    @Override
    protected void init() {
        list = new HistoryList(
                minecraft,
                width,
                height - LIST_TOP - LIST_BOTTOM_MARGIN,
                LIST_TOP,
                ROW_HEIGHT);
        addRenderableWidget(list);
        addRenderableWidget(Button.builder(
                        Component.translatable("memento.button.memories"),
                        b -> CheckpointScreen.open(minecraft, this))
                .bounds(8, height - 28, 90, 20)
                .build());
        // A history reply may already be waiting from the click
        // that opened this screen.
        shown = null;
        // Resetting shown matters on every init, not just the first. Init builds a fresh, empty
        // list, so the current reply has to be laid into it again even though the reply itself has
        // not changed.
        refreshIfChanged();
    }

    @Override
    protected void onTick() {
        refreshIfChanged();
    }

    /** Rebuild the rows when a new reply has landed. */
    private void refreshIfChanged() {
        Optional<HistoryPayload> latest = ClientOutcome.get().lastHistory();
        // This compares identity, not equality. A new payload object counts as fresh even if its
        // contents match, and the same object never triggers a rebuild.
        if (latest.isEmpty() || latest.get() == shown) {
            return;
        }
        shown = latest.get();
        list.show(build(shown));
    }

    /**
     * Lays the payload out as rows, in the order the server sent them,
     * with a heading whenever the day changes.
     */
    private static List<HistoryRow> build(HistoryPayload payload) {
        List<HistoryRow> rows = new ArrayList<>();
        // The zone is read once per build, so every heading and row time in one layout uses the
        // same zone.
        ZoneId zone = ZoneId.systemDefault();

        // Starting from null means the first entry always gets a heading, because day.equals(null)
        // is false.
        LocalDate heading = null;
        for (HistoryPayload.Entry entry : payload.entries()) {
            LocalDate day = HistoryRow.dayOf(entry.endedAt(), zone);
            // A heading is added only when the day differs from the previous entry's day. If the
            // entries arrive with days A, B, A, three headings appear and day A is shown twice.
            if (!day.equals(heading)) {
                rows.add(new HistoryRow.Heading(HistoryRow.headingFor(day, zone)));
                heading = day;
            }
            rows.add(HistoryRow.of(entry, zone));
        }

        // The memories are listed last, under their own heading.
        if (!payload.marks().isEmpty()) {
            rows.add(new HistoryRow.Heading(
                    Component.translatable("memento.screen.memories")));
            for (HistoryPayload.Mark mark : payload.marks()) {
                rows.add(HistoryRow.of(mark));
            }
        }

        // This placeholder appears only when there are no entries and no marks.
        if (rows.isEmpty()) {
            rows.add(new HistoryRow.Empty(
                    Component.translatable("memento.label.nothing_recorded")));
        }
        return rows;
    }

    @Override
    protected void drawBehind(GuiGraphicsExtractor g) {
        // Rendering can happen before init has built the list.
        if (list != null) {
            // drawBehind runs before the widgets draw, so the rows see this frame's fade level.
            list.opacity = opacity();
        }
    }

    @Override
    protected void drawOver(GuiGraphicsExtractor g) {
        g.centeredText(font, getTitle(), width / 2, TITLE_Y, faded(MementoStyle.TEXT));

        Component summary;
        if (shown == null) {
            summary = Component.translatable("memento.label.waiting");
        } else {
            summary = Component.translatable("memento.label.summary",
                    MementoMessages.count("operation", shown.entries().size()),
                    MementoMessages.count("memory", shown.marks().size()));
        }
        g.centeredText(font, summary, width / 2, height - 24, faded(MementoStyle.FAINT));
        g.centeredText(font,
                Component.translatable("memento.label.hint_history"),
                width / 2,
                height - 13,
                faded(MementoStyle.FAINT));
    }

    /** Rows painted since this client started. */
    public long rowsDrawn() {
        return HistoryList.Row.drawn();
    }

    /** How many rows the list holds. */
    public int rowCount() {
        // This is zero before init, when there is no list yet.
        return list == null ? 0 : list.children().size();
    }

    /** The reply currently on screen, if any. */
    public Optional<HistoryPayload> shown() {
        return Optional.ofNullable(shown);
    }

    /** Forget when the first row was painted. */
    public static void forgetDrawTiming() {
        HistoryList.Row.forgetDrawTiming();
    }

    /** When the first row was painted, in {@code System.nanoTime()}
     * nanoseconds; zero until a row draws. */
    public static long firstDrawAt() {
        return HistoryList.Row.firstDrawAt();
    }

    /** The horizontal centre of the rows, in screen coordinates. */
    public int rowCentreX() {
        // The list is not null-checked here, so this is only valid after init.
        return list.getRowLeft() + list.getRowWidth() / 2;
    }

    /** The vertical centre of a row, in screen coordinates. */
    public int rowCentreY(int index) {
        // Eleven pixels below a row's top is the middle of a 22-pixel row.
        return list.getRowTop(index) + 11;
    }

    /** The scrolling list of history rows. */
    static final class HistoryList extends ObjectSelectionList<HistoryList.Row> {

        /** Fade level copied down from the screen before each frame. */
        private float opacity = 1f;

        HistoryList(Minecraft client, int width, int height, int top, int rowHeight) {
            super(client, width, height, top, rowHeight);
        }

        void show(List<HistoryRow> rows) {
            // Old rows are dropped first, so each call shows exactly the rows given.
            clearEntries();
            rows.forEach(row -> addEntry(new Row(row, minecraft, this)));
        }

        @Override
        public int getRowWidth() {
            // The width is capped at 320 and otherwise leaves a 40-pixel margin. For example, a
            // 300-wide list gives 260-wide rows.
            return Math.min(320, width - 40);
        }

        /** One row: a heading, an empty note, an operation or a memory. */
        static final class Row extends ObjectSelectionList.Entry<Row> {

            /** Rows painted since this client started.
             * <p>Incremented only by {@link #extractContent}. */
            private static final AtomicLong DRAWN = new AtomicLong();

            /** When the first row was painted, in {@code System.nanoTime()}
             * nanoseconds. Zero until a row draws. */
            private static final AtomicLong FIRST_DRAW_AT = new AtomicLong();

            /** Where the status glyph sits, measured in from the row's
             * left content edge. */
            private static final int GLYPH_X = 4;

            /** Where the row's words start — past the glyph. */
            private static final int TEXT_X = 18;

            private final HistoryRow row;
            private final Minecraft client;
            private final HistoryList list;

            static long drawn() {
                return DRAWN.get();
            }

            static long firstDrawAt() {
                return FIRST_DRAW_AT.get();
            }

            static void forgetDrawTiming() {
                FIRST_DRAW_AT.set(0L);
            }

            Row(HistoryRow row, Minecraft client, HistoryList list) {
                this.row = row;
                this.client = client;
                this.list = list;
            }

            @Override
            public void extractContent(
                    GuiGraphicsExtractor g, int mouseX, int mouseY, boolean hovered, float delta) {
                // This counts each paint of each row on every frame, not distinct rows.
                DRAWN.incrementAndGet();
                // Only the first paint after a reset is recorded, because later calls find the
                // value already non-zero.
                FIRST_DRAW_AT.compareAndSet(0L, System.nanoTime());
                int left = getContentX();
                int top = getContentY();
                int right = getContentRight();

                // The switch has no default, so it compiles only while these four cases cover
                // every HistoryRow. A new kind of row needs its own case here.
                switch (row) {
                    case HistoryRow.Heading h ->
                        g.text(client.font, h.text(), left, top + 6, fade(MementoStyle.FAINT));
                    case HistoryRow.Empty e ->
                        g.text(client.font, e.text(), left, top + 6, fade(MementoStyle.MUTED));
                    case HistoryRow.Operation op -> {
                        RowStatus status = op.status();
                        // The status is a glyph and a colour and a
                        // word, never the colour alone.
                        g.text(client.font, Component.literal(status.glyph()),
                                left + GLYPH_X, top + 6, fade(status.colour()));
                        g.text(client.font, op.title(), left + TEXT_X, top + 1, fade(MementoStyle.TEXT));
                        g.text(client.font,
                                Component.translatable("memento.label.summary",
                                        op.subtitle(),
                                        status.label()),
                                left + TEXT_X, top + 12, fade(MementoStyle.MUTED));
                        String time = op.time();
                        // The time is right-aligned, ending 4 pixels in from the row's right
                        // content edge.
                        g.text(client.font, Component.literal(time),
                                right - client.font.width(time) - 4, top + 6, fade(MementoStyle.FAINT));
                    }
                    case HistoryRow.Mark m -> {
                        RowStatus status = m.status();
                        g.text(client.font, Component.literal(status.glyph()),
                                left + GLYPH_X, top + 6, fade(status.colour()));
                        g.text(client.font, m.title(), left + TEXT_X, top + 1, fade(MementoStyle.TEXT));
                        g.text(client.font, m.subtitle(), left + TEXT_X, top + 12, fade(MementoStyle.MUTED));
                    }
                }
            }

            /** The list fades with the screen; rows take the level the
             * list carries this frame. */
            private int fade(int colour) {
                return MementoStyle.fade(colour, list.opacity);
            }

            @Override
            public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
                if (row instanceof HistoryRow.Operation op) {
                    // The screen showing now is passed as the parent, so leaving the details
                    // screen returns here.
                    OperationDetailsScreen.open(
                            client, op.entry().operationId(), client.gui.screen());
                    return true;
                }
                if (row instanceof HistoryRow.Mark m) {
                    // Open the memories screen at this memory's checkpoint.
                    CheckpointScreen.open(client, client.gui.screen(), m.mark().checkpointId());
                    return true;
                }
                // Headings and the empty note fall through to the list's ordinary selection
                // handling.
                return super.mouseClicked(event, doubleClick);
            }

            @Override
            public Component getNarration() {
                // A row without narration is read as an empty component.
                return row.narration().orElse(Component.empty());
            }

            HistoryRow row() {
                return row;
            }
        }
    }
}
