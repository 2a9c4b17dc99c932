package io.github.jallatec.memento.preview;

/**
 * Which subset of a restore a preview shows.
 *
 * <p>The restore plan is the source, and a preview is a filtered view of it.
 */
public enum PreviewMode {

  /** Every planned position, safe and conflicting alike. */
  FULL,

  /** Only the plan's conflicting positions. */
  CONFLICTS,

  /** Only the positions inside an areal filter. */
  REGION,

  /** The whole plan, built to be flipped between before and after. */
  BEFORE_AFTER
}
