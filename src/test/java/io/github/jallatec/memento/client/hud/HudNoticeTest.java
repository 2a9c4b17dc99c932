/*
 * Checks how HudNotice.of turns a server's RestoreResultPayload into a first line, an optional
 * second line and a tone, and how the notice's opacity changes over time. Every case goes through
 * the notice helper, so all of them share the label "Wall" and the same 0 and 100 timing
 * arguments, and the timing test shows that such a notice has expired by 100.
 */
package io.github.jallatec.memento.client.hud;

import io.github.jallatec.memento.net.RestoreResultPayload;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which words and tone the HUD picks for each kind of server reply. */
class HudNoticeTest {

    /**
     * Wraps the detail in a literal Component and fixes the payload's last count at zero, so only
     * the outcome, direction, detail and the two counts vary between cases.
     */
    static HudNotice notice(String outcome, String direction, int restored, int skipped, String detail) {
        return HudNotice.of(new RestoreResultPayload(outcome, direction, "Wall", Component.literal(detail),
                restored, skipped, 0), 0, 100);
    }

    /**
     * Returns the empty string when there is no second line, so a missing line and an empty one
     * compare the same.
     */
    static String second(HudNotice notice) {
        return notice.secondLine().map(Component::getString).orElse("");
    }

    @Test
    void eachOutcomeGetsItsWordsAndTone() {
        // A full redo shows the redo arrow and one block count, with no second line.
        var redone = notice("APPLIED", "REDO", 3, 0, "");
        assertEquals("↷ Wall · 3 blocks", redone.message().getString());
        assertEquals(HudNotice.Tone.GOOD, redone.tone());
        assertTrue(redone.secondLine().isEmpty());

        // A partial undo reports both counts in the message and moves the detail into a warning
        // line.
        var partial = notice("APPLIED_PARTIAL", "UNDO", 2, 0, "someone built here");
        assertEquals("↶ Wall · 2 restored, 0 left alone", partial.message().getString());
        assertEquals("⚠ someone built here", second(partial));
        assertEquals(HudNotice.Tone.MIXED, partial.tone());

        // With blocks skipped, the second line counts them instead of repeating the detail; the
        // next check shows that the detail is used when nothing was skipped.
        var failed = notice("BLOCKED", "", 0, 4, "refused");
        assertEquals("Couldn't restore", failed.message().getString());
        assertEquals("⚠ 4 blocks left untouched", second(failed));
        assertEquals("⚠ refused", second(notice("BLOCKED", "", 0, 0, "refused")));

        // A blocked note puts the warning sign on the main line itself.
        assertEquals("⚠ that name is taken", notice("NOTE_BLOCKED", "", 0, 0, "that name is taken").message().getString());
        assertEquals(HudNotice.Tone.GOOD, notice("NOTE", "", 0, 0, "Memory saved").tone());
    }

    @Test
    void aNoticeFadesInHoldsAndFadesOutWithinItsLifetime() {
        var shown = notice("NOTE", "", 0, 0, "saved");
        // Before the start the notice is invisible, at 1.5 it is halfway in, at 50 fully shown, at
        // 96 halfway out, and at 100 it counts as expired.
        assertEquals(0f, shown.opacity(-1));
        assertEquals(0.5f, shown.opacity(1.5f));
        assertEquals(1f, shown.opacity(50));
        assertEquals(0.5f, shown.opacity(96));
        assertTrue(shown.hasExpired(100));
    }
}
