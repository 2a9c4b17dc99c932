// Launcher standing in for the dedicated server jar with Fabric: --world DIR, 20 ticks a second until halted or "stop" on standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerStart {
    private static final Logger LOG = LoggerFactory.getLogger("standin");
    private static final long TICK_NANOS = 50_000_000L;

    private ServerStart() {
    }

    public static void main(String[] args) {
        Path world = Path.of("world");
        for (int index = 0; index + 1 < args.length; index++) {
            if (args[index].equals("--world")) {
                world = Path.of(args[++index]);
            }
        }
        LOG.info("Starting the stand-in dedicated server on {}", world.toAbsolutePath());
        MinecraftServer server = Host.start(world);
        Thread console = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Only the stop command is recognised; every other console line is ignored,
                    // where the dedicated server runs it as a command.
                    if (line.strip().equals("stop")) {
                        server.halt(false);
                    }
                }
            } catch (IOException closed) {
                LOG.warn("standard input closed: {}", closed.toString());
            }
        }, "console");
        console.setDaemon(true);
        console.start();
        LOG.info("Done; type \"stop\" to stop the server");
        long next = System.nanoTime();
        while (!server.isHalted()) {
            server.tick();
            next += TICK_NANOS;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        LOG.info("Stopping the server");
        Host.stop(server);
        LOG.info("Stopped after {} ticks", server.getTickCount());
    }
}
