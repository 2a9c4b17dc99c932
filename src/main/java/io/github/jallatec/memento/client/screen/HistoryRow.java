/*
 * Turns history entries and saved memories into display-ready rows, as four record variants of one
 * sealed type. The two of() factories build titles, subtitles, times and statuses from payload
 * data, using describe for an entry's size text. dayOf and headingFor group rows by day in a given
 * zone. narration gives the spoken text for each variant through an exhaustive switch.
 */
package io.github.jallatec.memento.client.screen;

import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoMessages;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/** A row as the screens show it: an operation, a heading, a memory, or the empty screen. */
public sealed interface HistoryRow
        permits HistoryRow.Heading, HistoryRow.Operation, HistoryRow.Mark, HistoryRow.Empty {

    record Heading(Component text) implements HistoryRow {
        public Heading {
            Objects.requireNonNull(text, "text");
        }
    }

    /** A change already made. */
    record Operation(HistoryPayload.Entry entry, Component title, Component subtitle, String time,
                     RowStatus status) implements HistoryRow {
        public Operation {
            Objects.requireNonNull(entry, "entry");
        }
    }

    /** A saved memory. */
    record Mark(HistoryPayload.Mark mark, Component title, Component subtitle, RowStatus status)
            implements HistoryRow {
        public Mark {
            Objects.requireNonNull(mark, "mark");
        }
    }

    record Empty(Component text) implements HistoryRow {
    }

    /**
     * Interface fields are implicitly public, static and final, so these constants are shared with
     * every implementation and caller.
     */
    DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d MMMM");
    String PROTECTED_MARK = " ⚿";

    /**
     * The clock time comes from endedAt, converted in the given zone.
     */
    static HistoryRow of(HistoryPayload.Entry entry, ZoneId zone) {
        Instant when = Instant.ofEpochMilli(entry.endedAt());
        return new Operation(
                entry,
                Component.literal(entry.label()),
                describe(entry),
                LocalTime.ofInstant(when, zone).format(CLOCK),
                RowStatus.of(entry.status()));
    }

    /**
     * Builds the label with the same protected suffix that CheckpointScreen draws on its rows.
     */
    static HistoryRow of(HistoryPayload.Mark mark) {
        return new Mark(mark,
                Component.literal(mark.label() + (mark.protectedFromDeletion() ? PROTECTED_MARK : "")),
                RowStatus.describeMark(mark.availability()),
                RowStatus.ofMark(mark.availability()));
    }

    static Component describe(HistoryPayload.Entry entry) {
        // MODIFY entries count "change" units and every other type counts blocks. For example, a
        // MODIFY entry with 5 changes and 2 conflicts gives summary(count("change", 5),
        // left_alone(2)), while 0 conflicts gives the count alone.
        Component size = MementoMessages.count("MODIFY".equals(entry.type()) ? "change" : "block", entry.changes());
        return entry.conflicts() == 0
                ? size
                : Component.translatable("memento.label.summary", size,
                        Component.translatable("memento.label.left_alone", entry.conflicts()));
    }

    /** "Today", "yesterday", or the date itself. */
    static Component headingFor(LocalDate day, ZoneId zone) {
        // day must be a date in the same zone, as dayOf returns, or the comparisons with today can
        // be off by one day.
        LocalDate today = LocalDate.now(zone);
        if (day.equals(today)) {
            return Component.translatable("memento.label.today");
        }
        if (day.equals(today.minusDays(1))) {
            return Component.translatable("memento.label.yesterday");
        }
        return Component.literal(day.format(DAY));
    }

    static LocalDate dayOf(long epochMillis, ZoneId zone) {
        return Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate();
    }

    /**
     * Operation rows read their title, subtitle and status joined by commas, while Mark rows read
     * only the title.
     */
    default Optional<Component> narration() {
        return switch (this) {
            case Heading heading -> Optional.of(heading.text());
            case Operation operation -> Optional.of(Component.empty()
                    .append(operation.title())
                    .append(", ").append(operation.subtitle())
                    .append(", ").append(operation.status().label()));
            case Mark mark -> Optional.of(Component.empty().append(mark.title()));
            case Empty empty -> Optional.of(empty.text());
        };
    }
}
