package io.github.jallatec.memento;

import java.util.Locale;

/**
 * A deliberate place to stop, for crash tests.
 *
 * <p>When armed through the {@link #FLAG} system property, the process parks at a chosen point so an
 * outside test can kill it there. Inert unless the property is set.
 */
public final class MementoFailpoint {

    /** The property that arms it. Inert unless the value matches, ignoring case. */
    public static final String FLAG = "memento.failpoint";

    /** Written to standard output when it triggers, so the test can see it happen. */
    public static final String MARKER = "[MEMENTO FAILPOINT] parked after ";

    /** Park after this many restore writes have landed - written as {@code killAfterWrites:N}. */
    private static final String KILL_AFTER_WRITES = "killAfterWrites";

    /** Park in the middle of a history save, between the write and the move. */
    private static final String KILL_DURING_SAVE = "killDuringSave";

    /** Park after the last block write, before any items moved. */
    private static final String KILL_BEFORE_SETTLEMENT = "killBeforeSettlement";

    /** Park after the items moved, before the restore is recorded. */
    private static final String KILL_AFTER_SETTLEMENT = "killAfterSettlement";

    /**
     * Read once when the class loads; setting the property later has no effect. For example,
     * killAfterWrites:3 gives 3, and a missing, other or unparsable value gives 0.
     */
    private static final int TRIGGER = trigger();

    /** Whether the save failpoint is allowed at all. Computed once, like {@link #TRIGGER}. */
    private static final boolean SAVE_KILL_ALLOWED =
            System.getProperty(FLAG, "").trim().equalsIgnoreCase(KILL_DURING_SAVE);

    /** Set by {@link #armSaveKill}. */
    private static volatile boolean saveKillArmed;

    /** Whether the settlement failpoints are armed; resolved once, like {@link #TRIGGER}. */
    private static final boolean KILL_BEFORE_ITEMS = named(KILL_BEFORE_SETTLEMENT);
    private static final boolean KILL_AFTER_ITEMS = named(KILL_AFTER_SETTLEMENT);

    private MementoFailpoint() {}

    /** Called after each restore write. Parks the process the moment the count reaches the trigger. */
    public static void afterRestoreWrite(int writesSoFar) {
        // Equality, not at-least: a restore with fewer writes never parks, and later counts past N
        // do not park again. Zero or negative values stay inert.
        if (TRIGGER > 0 && writesSoFar == TRIGGER) {
            System.out.println(MARKER + writesSoFar + " writes; pid " + ProcessHandle.current().pid()
                    + "; waiting to be killed");
            // Flushed so the marker reaches the watching test before the thread parks.
            System.out.flush();
            park();
        }
    }

    /** Called between writing a history save and moving it into place. Parks only once armed. */
    public static void duringSave() {
        // The property allows it and an explicit call arms it; saves before the arming call pass
        // straight through.
        if (SAVE_KILL_ALLOWED && saveKillArmed) {
            System.out.println("[MEMENTO FAILPOINT] parked after a history save, between the write and the move; pid "
                    + ProcessHandle.current().pid() + "; waiting to be killed");
            System.out.flush();
            park();
        }
    }

    /** Park the thread until the kill arrives. Never returns. */
    private static void park() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException interrupted) {
                // Keep parking, but restore the interrupt flag.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Called between the block write-back and the resource settlement. A no-op unless armed. */
    public static void beforeResourceSettlement() {
        if (!KILL_BEFORE_ITEMS) {
            return;
        }
        announce("the last block write, before any items moved");
    }

    /** Called after the items moved and before the restore is recorded. A no-op unless armed. */
    public static void afterResourceSettlement() {
        if (!KILL_AFTER_ITEMS) {
            return;
        }
        announce("the items moved, before the restore was recorded");
    }

    private static void announce(String where) {
        System.out.println(MARKER + where + "; pid " + ProcessHandle.current().pid()
                + "; waiting to be killed");
        System.out.flush();
        park();
    }

    private static boolean named(String name) {
        return System.getProperty(FLAG, "").trim().equalsIgnoreCase(name);
    }

    /** Arm {@link #duringSave}. Until this is called it is inert, whatever the property says. */
    public static void armSaveKill() {
        saveKillArmed = true;
    }

    private static int trigger() {
        return numberAfter(KILL_AFTER_WRITES);
    }

    /** Parse {@code <name>:N}, else 0 (inert). */
    private static int numberAfter(String name) {
        String setting = System.getProperty(FLAG, "").trim();
        // Matching ignores case, so KILLAFTERWRITES:5 and killafterwrites:5 both give 5.
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        if (!setting.toLowerCase(Locale.ROOT).startsWith(prefix)) {
            return 0;
        }
        try {
            // Whitespace after the colon is allowed, so "killAfterWrites: 7" gives 7.
            return Integer.parseInt(setting.substring(prefix.length()).trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }
}
