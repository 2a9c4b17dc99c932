package io.github.jallatec.memento.platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each of the mod's harnesses, run as an operator runs it: a server process started with its properties. */
class HarnessesTest {

    @TempDir
    Path folder;

    Path world() {
        return folder.resolve("world");
    }

    /** Starts the stand-in's {@code main} on the world with the given -D properties; output goes to {@code log}. */
    Process start(String main, Path log, String... properties) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        for (String property : properties) {
            command.add("-D" + property);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main, "--world", world().toString()));
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile())
                .redirectInput(ProcessBuilder.Redirect.PIPE).start();
    }

    /** A server run that stops by itself; returns what it printed. */
    String run(String... properties) throws Exception {
        Path log = Files.createTempFile(folder, "server", ".log");
        Process server = start("standin.ServerStart", log, properties);
        assertTrue(server.waitFor(5, TimeUnit.MINUTES), "the server did not stop by itself");
        return Files.readString(log);
    }

    /** A server run killed (kill -9) as soon as it parks at its failpoint. */
    void killedAtFailpoint(String... properties) throws Exception {
        Path log = Files.createTempFile(folder, "build", ".log");
        Process server = start("standin.ServerStart", log, properties);
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(3);
        while (!Files.readString(log).contains("[MEMENTO FAILPOINT] parked")) {
            assertTrue(server.isAlive() && System.nanoTime() < deadline, () -> "never parked:\n" + read(log));
            Thread.sleep(50);
        }
        server.destroyForcibly().waitFor();
    }

    static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (IOException unreadable) {
            return unreadable.toString();
        }
    }

    static void assertPrinted(String printed, String line) {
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
        killedAtFailpoint("memento.crashTest=build", "memento.failpoint=killAfterWrites:400");
        assertPrinted(run("memento.crashTest=verify"), "[MEMENTO CRASH] RECONCILED");
    }

    @Test
    void aCompactingSaveKilledMidwayLeavesTheEarlierHistory() throws Exception {
        killedAtFailpoint("memento.crashTest=compactBuild", "memento.failpoint=killDuringSave");
        assertPrinted(run("memento.crashTest=compactVerify"), "[MEMENTO CRASH] LOADED 100 operations");
    }

    @Test
    void aSettlementKilledBeforeOrAfterTheItemsMovedIsNeverPaidTwice() throws Exception {
        killedAtFailpoint("memento.crashTest=resourceBuild", "memento.failpoint=killBeforeSettlement");
        assertPrinted(run("memento.crashTest=resourceVerify"), "RECONCILED nothing was paid a second time");

        Files.walk(world()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        killedAtFailpoint("memento.crashTest=resourceBuild", "memento.crashTest.multiItem=true",
                "memento.failpoint=killAfterSettlement");
        assertPrinted(run("memento.crashTest=resourceVerify", "memento.crashTest.multiItem=true"),
                "RECONCILED nothing was paid a second time");
    }

    @Test
    void theCauseAuditReportsEachScenario() throws Exception {
        var printed = run("memento.causeAudit=true");
        assertPrinted(printed, "[MEMENTO CAUSE] door / multi-block placement | 2 |");
        assertPrinted(printed, "[MEMENTO CAUSE] AUDIT COMPLETE");
    }

    @Test
    void theTickBenchmarkMeasuresEachPhaseAndStops() throws Exception {
        var printed = run("memento.tickBenchmark=true");
        assertPrinted(printed, "TICK_COST BUILDING  20 player(s)");
        assertPrinted(printed, "tick cost benchmark finished, stopping the server");
    }

    @Test
    void theTwoClientHostSeatsAJoiningPlayerWithTheirKit() throws Exception {
        Path log = Files.createTempFile(folder, "client", ".log");
        Process game = start("standin.ClientStart", log, "memento.twoClient=host");
        game.getOutputStream().close();
        assertTrue(game.waitFor(2, TimeUnit.MINUTES));
        var printed = Files.readString(log);
        assertPrinted(printed, "[MEMENTO 2C] host seated Player at 13 64 10 in survival");
        assertPrinted(printed, "[join] Player at 13 64 10, holding 64 minecraft:oak_planks");
    }
}
