package io.github.jallatec.memento.server;

/** The actions a player may be allowed to take.
 *
 *  <p>The permission node is part of the contract and therefore stable.</p> */
public enum MementoPermission {
    /** Inspect one's own history. */
    USE("memento.use"),
    /**
     * UNDO and REDO are separate nodes, so a role can grant one without the other.
     */
    UNDO("memento.undo"),
    REDO("memento.redo"),
    CHECKPOINT("memento.checkpoint"),
    /** Look at another player's history. */
    ADMIN("memento.admin"),
    /** Restore over another player's work.
     *
     *  <p>Deliberately not {@link #ADMIN}. That one is about whose work you may look at; this
     *  is about whose work you may take.</p> */
    RESTORE_OTHERS("memento.restore_others");

    /**
     * The node string is the stable contract. Changing it also changes the text HistoryVisibility
     * shows players.
     */
    private final String node;

    MementoPermission(String node) {
        this.node = node;
    }

    public String node() {
        return node;
    }
}
