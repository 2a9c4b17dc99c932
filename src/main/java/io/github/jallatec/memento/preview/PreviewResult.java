package io.github.jallatec.memento.preview;

import io.github.jallatec.memento.restore.SafetyIssue;

import java.util.List;
import java.util.Objects;

/**
 * The two things a preview request can produce: a {@link PreviewSnapshot} to
 * hand to the client, or the reasons there is nothing to preview.
 *
 * <p>The second case is not an error and not an exception.
 */
public sealed interface PreviewResult
    permits PreviewResult.Ready, PreviewResult.Unavailable {

  record Ready(PreviewSnapshot snapshot) implements PreviewResult {
    public Ready {
      // A Ready result always carries a snapshot, though that snapshot may hold zero blocks.
      Objects.requireNonNull(snapshot, "snapshot");
    }
  }

  /** No preview can be produced, and here is why. */
  record Unavailable(List<SafetyIssue> issues) implements PreviewResult {
    public Unavailable {
      Objects.requireNonNull(issues, "issues");
      // The copy means the issue list cannot change after construction, and List.copyOf also
      // rejects null elements.
      issues = List.copyOf(issues);
    }
  }
}
