/*
 * Runs each harness end to end. Most tests launch standin.ServerStart or standin.ClientStart as a
 * separate JVM on a temporary world, switch the harness on with -D properties, and then search the
 * combined output log for the lines the harness prints. The crash tests use two runs on the same
 * world: the first is killed forcibly once the log shows the failpoint has parked, and the second
 * starts with a verify property and must report that it reconciled. The last test instead drives
 * DurableTestLedger directly on a file, including a line left unfinished.
 */
package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ItemStackSnapshot;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each of the mod's harnesses, run as an operator runs it: a server process started with its properties. */
class HarnessesTest {

    /**
     * A fresh directory for each test; the world lives under it, next to the logs and any
     * temporary files.
     */
    @TempDir
    Path folder;

    Path world() {
        return folder.resolve("world");
    }

    /** Starts the stand-in's {@code main} on the world with the given -D properties; output goes to {@code log}. */
    Process start(String main, Path log, String... properties) throws IOException {
        List<String> command = new ArrayList<>();
        // Reuses the running JVM's executable when it can be found and falls back to java on the
        // path, so the child runs on the same runtime.
        command.add(ProcessHandle.current().info().command().orElse("java"));
        for (String property : properties) {
            command.add("-D" + property);
        }
        // The child gets this JVM's class path, so it loads the same classes. The properties come
        // before the main class so that they reach the JVM rather than the program's arguments.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main, "--world", world().toString()));
        // Standard error is merged into the log so failures show in the same text, and standard
        // input is a pipe so a test can type commands into a client.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile())
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
    }

    /** A server run that stops by itself; returns what it printed. */
    String run(String... properties) throws Exception {
        Path log = Files.createTempFile(folder, "server", ".log");
        Process server = start("standin.ServerStart", log, properties);
        // waitFor returns false after five minutes, which fails the test instead of hanging it.
        assertTrue(server.waitFor(5, TimeUnit.MINUTES), "the server did not stop by itself");
        return Files.readString(log);
    }

    /** A server run killed (kill -9) as soon as it parks at its failpoint. */
    void killedAtFailpoint(String... properties) throws Exception {
        Path log = Files.createTempFile(folder, "build", ".log");
        Process server = start("standin.ServerStart", log, properties);
        // Polls the log every 50 ms for the parked marker; the loop fails the test if the process
        // dies first or if three minutes pass.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        while (!Files.readString(log).contains("[MEMENTO FAILPOINT] parked")) {
            assertTrue(server.isAlive() && System.nanoTime() < deadline, () -> "never parked:\n" + read(log));
            Thread.sleep(50);
        }
        // Waiting after the forced kill makes sure the process is gone before the next run opens
        // the same world.
        server.destroyForcibly().waitFor();
    }

    /**
     * Returns the exception text instead of throwing, so it can be used inside a failure-message
     * supplier.
     */
    static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (IOException unreadable) {
            return unreadable.toString();
        }
    }

    static void assertPrinted(String printed, String line) {
        // The supplier builds the long message with the whole printed text only when the assertion
        // fails.
        assertTrue(printed.contains(line), () -> "expected " + line + " in\n" + printed);
    }

    @Test
    void theRuntimeCheckRunsItsRoundAndStopsTheServer() throws Exception {
        var printed = run("memento.runtimeCheck=true");
        assertPrinted(printed, "runtime check: PARTIAL - built 5 block(s) in one operation");
        assertPrinted(printed, "runtime check finished, stopping the server");
    }

    @Test
    void anUndoKilledMidwayIsReconciledOnTheNextStart() throws Exception {
        // The failpoint property killAfterWrites:400 sets where the build run parks and is killed;
        // the verify run on the same world must then report the interrupted undo as reconciled.
        killedAtFailpoint("memento.crashTest=build", "memento.failpoint=killAfterWrites:400");
        assertPrinted(run("memento.crashTest=verify"), "[MEMENTO CRASH] RECONCILED");
    }

    @Test
    void aCompactingSaveKilledMidwayLeavesTheEarlierHistory() throws Exception {
        killedAtFailpoint("memento.crashTest=compactBuild", "memento.failpoint=killDuringSave");
        // The compacting save is killed partway; the next start must still load 100 operations.
        assertPrinted(run("memento.crashTest=compactVerify"), "[MEMENTO CRASH] LOADED 100 operations");
    }

    @Test
    void aSettlementKilledBeforeOrAfterTheItemsMovedIsNeverPaidTwice() throws Exception {
        // First the run is killed before the settlement, and the restart must not pay anything
        // twice.
        killedAtFailpoint("memento.crashTest=resourceBuild", "memento.failpoint=killBeforeSettlement");
        assertPrinted(run("memento.crashTest=resourceVerify"), "RECONCILED nothing was paid a second time");

        // Deleting the deepest paths first empties each directory before it is removed, so the
        // second scenario starts on a new world.
        Files.walk(world()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        // The same check again, killed after the settlement and with several items.
        killedAtFailpoint("memento.crashTest=resourceBuild", "memento.crashTest.multiItem=true",
                "memento.failpoint=killAfterSettlement");
        assertPrinted(run("memento.crashTest=resourceVerify", "memento.crashTest.multiItem=true"),
                "RECONCILED nothing was paid a second time");
    }

    @Test
    void theCauseAuditReportsEachScenario() throws Exception {
        // A player's work already in the history is not the audit's.
        Process game = start("standin.ClientStart", Files.createTempFile(folder, "client", ".log"));
        // Client commands go through standard input, one per line; closing the stream flushes them
        // and ends the input.
        game.getOutputStream().write("use 0 63 0\nquit\n".getBytes());
        game.getOutputStream().close();
        assertTrue(game.waitFor(2, TimeUnit.MINUTES));
        // The audit run then starts on the world the client left behind.
        var printed = run("memento.causeAudit=true");
        assertPrinted(printed, "[MEMENTO CAUSE] door / multi-block placement | 2 |");
        assertPrinted(printed, "[MEMENTO CAUSE] AUDIT COMPLETE");
    }

    @Test
    void theTickBenchmarkMeasuresEachPhaseAndStops() throws Exception {
        var printed = run("memento.tickBenchmark=true");
        // Expects the building phase to be measured with 20 players.
        assertPrinted(printed, "TICK_COST BUILDING  20 player(s)");
        assertPrinted(printed, "tick cost benchmark finished, stopping the server");
    }

    @Test
    void theTwoClientHostSeatsAJoiningPlayerWithTheirKit() throws Exception {
        // An earlier run's markers say both clients are done.
        Path rendezvous = Files.createDirectories(folder.resolve("tmp/memento-twoclient"));
        Files.writeString(rendezvous.resolve("A-done"), "A-done");
        Files.writeString(rendezvous.resolve("B-done"), "B-done");
        Path log = Files.createTempFile(folder, "client", ".log");
        // Pointing java.io.tmpdir at the test folder makes the client find the done markers
        // written above, under tmp/memento-twoclient.
        Process game = start("standin.ClientStart", log, "memento.twoClient=host",
                "java.io.tmpdir=" + folder.resolve("tmp"));
        game.getOutputStream().write("wait 45\n".getBytes());
        game.getOutputStream().close();
        assertTrue(game.waitFor(2, TimeUnit.MINUTES));
        var printed = Files.readString(log);
        // The host must seat the joining player at the same spot it reports on join, holding 64
        // oak planks, and must not stop even though both markers already exist.
        assertPrinted(printed, "[MEMENTO 2C] host seated Player at 13 64 10 in survival");
        assertPrinted(printed, "[join] Player at 13 64 10, holding 64 minecraft:oak_planks");
        assertFalse(printed.contains("host stopping"), printed);
    }

    @Test
    void theTestLedgerCountsEveryStackOfAnItemAndReplaysPastATornLine() throws Exception {
        UUID player = UUID.randomUUID();
        Path file = folder.resolve("ledger.tsv");
        var ledger = new DurableTestLedger(file);
        ledger.seed(player, "minecraft:stone", 3);
        var stone = new ItemStackSnapshot("minecraft:stone", 2);
        // The player holds 3 stone but asks for two stacks of 2, 4 in all, so the ledger refuses:
        // stacks of one item are summed, not checked one by one.
        assertFalse(ledger.canTake(player, List.of(stone, stone)));

        // A kill mid-write leaves a line with no end.
        Files.writeString(file, "GIVE\t" + player + "\tminecraft:sto", StandardOpenOption.APPEND);
        // A new ledger reads the file, torn line included, and then seeds 1 more. A third instance
        // counts 3 + 1 = 4, so the torn line added nothing and the line written after it was still
        // read.
        new DurableTestLedger(file).seed(player, "minecraft:stone", 1);
        assertEquals(4, new DurableTestLedger(file).count(player, "minecraft:stone"));
    }
}
