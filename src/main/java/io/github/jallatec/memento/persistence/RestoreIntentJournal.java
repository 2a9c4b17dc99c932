package io.github.jallatec.memento.persistence;

import java.util.List;
import java.util.UUID;

/**
 * Records restores that have begun so that unfinished ones can be found on startup.
 */
public interface RestoreIntentJournal {

    /**
     * Startup state of the journal.
     */
    enum State {
        /**
         * The default state() yields only CLEAN or OPEN. ABSENT and MALFORMED can come only from
         * implementations that override it.
         */
        CLEAN, OPEN, ABSENT, MALFORMED
    }

    /**
     * Records that a restore of the operation is beginning.
     */
    void beginning(UUID operationId, String direction, long nowMillis);

    /**
     * Clears the record for the operation.
     */
    void finished(UUID operationId);

    /**
     * @return operations whose restore began but did not finish
     */
    List<UUID> unfinished();

    /**
     * @return the startup state of the journal
     */
    default State state() {
        return unfinished().isEmpty() ? State.CLEAN : State.OPEN;
    }

    /**
     * A journal that records nothing and always reports CLEAN, so no restore is ever reported as
     * unfinished.
     */
    RestoreIntentJournal NONE = new RestoreIntentJournal() {
        @Override
        public void beginning(UUID operationId, String direction, long nowMillis) {

        }

        @Override
        public void finished(UUID operationId) {

        }

        @Override
        public List<UUID> unfinished() {
            return List.of();
        }

        @Override
        public State state() {
            return State.CLEAN;
        }
    };
}
