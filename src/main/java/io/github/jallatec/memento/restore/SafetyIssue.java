package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.BlockPosition;

import java.util.Objects;
import java.util.Optional;

/**
 * Why a restore, or one part of it, cannot safely be applied.
 *
 * <p>An issue may be general or tied to a single position.</p>
 */
public record SafetyIssue(SafetyIssueType type, BlockPosition position, String detail) {

    public SafetyIssue {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(detail, "detail");
    }

    public static SafetyIssue general(SafetyIssueType type, String detail) {
        // A null position marks a general issue. at() rejects null, so only general() produces
        // one.
        return new SafetyIssue(type, null, detail);
    }

    public static SafetyIssue at(SafetyIssueType type, BlockPosition position, String detail) {
        return new SafetyIssue(type, Objects.requireNonNull(position, "position"), detail);
    }

    public Optional<BlockPosition> positionIfAny() {
        return Optional.ofNullable(position);
    }

    @Override
    public String toString() {
        // Prints as "TYPE: detail" for a general issue, or "TYPE at position: detail" for one tied
        // to a position.
        return position == null ? type + ": " + detail : type + " at " + position + ": " + detail;
    }
}
