package io.github.jallatec.memento.checkpoint;

import java.util.Locale;
import java.util.Objects;

/// translation keys for checkpoint availability and refusals
///
/// Two keys per availability: a heading (`key`) and a one-line suffix (`shortKey`).
public final class CheckpointWording {
    public static final String HISTORY_PRUNED = "memento.memory.history_pruned";
    public static final String FOREIGN_EPOCH = "memento.memory.foreign_epoch";
    public static final String UNAVAILABLE = "memento.memory.unavailable";
    public static final String AVAILABLE = "memento.memory.available";
    public static final String UNRECOGNISED = "memento.memory.unrecognised";

    private CheckpointWording() {}

    public static String key(CheckpointAvailability availability) {
        Objects.requireNonNull(availability, "availability");
        // With no default case, the compiler rejects this switch when a new availability constant
        // has no case.
        return switch (availability) {
            case AVAILABLE -> AVAILABLE;
            case HISTORY_PRUNED -> HISTORY_PRUNED;
            case FOREIGN_EPOCH -> FOREIGN_EPOCH;
            case UNAVAILABLE -> UNAVAILABLE;
        };
    }

    /// the translation key for a stored availability name, or the unrecognised key for an unknown one
    public static String key(String availabilityName) {
        // The name must match a constant exactly, case included. A null or unknown name gives
        // UNRECOGNISED, and "HISTORY_PRUNED" yields the HISTORY_PRUNED constant's value.
        return known(availabilityName) ? "memento.memory." + lower(availabilityName) : UNRECOGNISED;
    }

    /// the key for the one-line suffix, or the short unrecognised key for an unknown name
    public static String shortKey(String availabilityName) {
        // The same exact-name rule as key applies, with the short prefix.
        return known(availabilityName) ? "memento.memory.short." + lower(availabilityName)
                : "memento.memory.short.unrecognised";
    }

    /// the translation key for a refusal
    public static String refusalKey(CheckpointRefusal refusal) {
        Objects.requireNonNull(refusal, "refusal");
        return "memento.memory.refused." + lower(refusal.name());
    }

    /// whether the availability is one a player should be warned about
    public static boolean warns(String availabilityName) {
        // Anything other than exactly "AVAILABLE" warns, including null and unrecognised names.
        return !CheckpointAvailability.AVAILABLE.name().equals(availabilityName);
    }

    private static boolean known(String availabilityName) {
        for (CheckpointAvailability candidate : CheckpointAvailability.values())
            if (candidate.name().equals(availabilityName)) return true;
        return false;
    }

    private static String lower(String name) {
        // Locale.ROOT keeps the keys the same whatever the server's default locale is.
        return name.toLowerCase(Locale.ROOT);
    }
}
