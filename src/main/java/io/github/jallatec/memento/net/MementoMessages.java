package io.github.jallatec.memento.net;

import io.github.jallatec.memento.checkpoint.CheckpointRefusal;
import io.github.jallatec.memento.checkpoint.CheckpointWording;
import io.github.jallatec.memento.restore.ConflictState;
import io.github.jallatec.memento.restore.SafetyIssueType;
import io.github.jallatec.memento.server.ActionRefusal;
import io.github.jallatec.memento.server.DenialReason;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Translated wording for protocol enums and refusals.
 */
public final class MementoMessages {

    private MementoMessages() {
    }

    /**
     * A count with its grammatical form chosen from the amount; the amount is the
     * first translation argument, followed by {@code extra}.
     */
    public static Component plural(String key, int count, Object... extra) {
        Objects.requireNonNull(key, "key");
        Object[] arguments = new Object[extra.length + 1];
        arguments[0] = count;
        System.arraycopy(extra, 0, arguments, 1, extra.length);
        return Component.translatable(key + "." + form(count), arguments);
    }

    /** A counted noun in the amount's plural form. */
    public static Component count(String key, int count) {
        return plural("memento.count." + key, count);
    }

    /**
     * Picks the plural form from the last digits: exactly one is "one", amounts
     * ending in 2-4 (but not 12-14) are "few", everything else is "other".
     */
    public static String form(int count) {
        if (count == 1) {
            return "one";
        }
        int ones = Math.abs(count) % 10;
        int tens = Math.abs(count) % 100;
        return ones >= 2 && ones <= 4 && (tens < 12 || tens > 14) ? "few" : "other";
    }

    public static Component status(String status) {
        return Component.translatable("memento.status." + lower(status));
    }

    public static Component availability(String availability) {
        return Component.translatable(CheckpointWording.key(availability));
    }

    /** Short wording for an availability. */
    public static Component availabilityShort(String availability) {
        return Component.translatable(CheckpointWording.shortKey(availability));
    }

    /** The operation type, or the unknown type when no translation exists for it. */
    public static Component operationType(String type) {
        String key = "memento.type." + lower(type);
        return Language.getInstance().has(key) ? Component.translatable(key)
                : Component.translatable("memento.type.unknown");
    }

    /** A count with the conflict state it describes. */
    public static Component conflict(ConflictState state, int count) {
        return plural("memento.conflict." + lower(state.name()), count);
    }

    /** Offer wording for merging conflicting values. */
    public static Component mergeOffer() {
        return Component.translatable("memento.conflict.merge_offer");
    }

    /** The refusal, naming the subject for the reasons that depend on it. */
    public static Component reason(ActionRefusal refusal, String feature) {
        return switch (refusal) {
            case NONE -> Component.empty();
            case PERMISSION, GAME_MODE -> Component.translatable(
                    "memento.reason." + lower(refusal.name()), feature);
            default -> Component.translatable("memento.reason." + lower(refusal.name()));
        };
    }

    /** The wording for one refused safety issue. */
    public static Component refused(SafetyIssueType type) {
        return Component.translatable("memento.refused." + lower(type.name()));
    }

    /** The wording for a denial reason. */
    public static Component denied(DenialReason reason) {
        return Component.translatable("memento.denied." + lower(reason.name()));
    }

    /** The wording for a refused checkpoint action. */
    public static Component memoryRefused(CheckpointRefusal refusal) {
        return Component.translatable(CheckpointWording.refusalKey(refusal));
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
