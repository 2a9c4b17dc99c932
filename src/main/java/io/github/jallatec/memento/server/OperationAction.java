package io.github.jallatec.memento.server;

/**
 * What the operation detail layer can offer for one entry.
 */
public enum OperationAction { PREVIEW, UNDO, REDO, RENAME, CREATE_CHECKPOINT }
