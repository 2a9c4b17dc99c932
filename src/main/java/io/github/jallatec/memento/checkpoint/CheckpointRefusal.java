package io.github.jallatec.memento.checkpoint;

/** Why a checkpoint request was refused. */
public enum CheckpointRefusal {

    /** There is no such checkpoint. */
    UNKNOWN_CHECKPOINT,

    /** The checkpoint, or the operation to anchor it at, belongs to another player. */
    NOT_OWNER,

    /** The checkpoint is protected and must be unprotected before this. */
    PROTECTED,

    /** The player is at their limit and every one of their checkpoints is protected. */
    LIMIT_REACHED,

    /** The label is empty or longer than the configured maximum. */
    INVALID_LABEL,

    /** The request was made outside the dimension the checkpoint belongs to. */
    WRONG_DIMENSION
}
