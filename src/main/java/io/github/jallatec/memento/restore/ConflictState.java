package io.github.jallatec.memento.restore;

/**
 * Classification of one restore target block against the live world.
 *
 * <p>Only {@link #SAFE} and {@link #MODIFIED_SELF} positions may be planned for
 * writing.
 */
public enum ConflictState {

  /** The block still holds what was recorded. */
  SAFE,

  /** The block was changed, but by the requesting player. */
  MODIFIED_SELF,

  /** The block was changed by someone else. */
  MODIFIED_OTHER,

  /** The block is missing. */
  MISSING,

  /** The position lies in a protected area. */
  PROTECTED,

  /** The restore's item transfer with the requester's inventory cannot be made. */
  RESOURCE_CONFLICT,

  /** The state of the position cannot be determined. */
  UNKNOWN
}
