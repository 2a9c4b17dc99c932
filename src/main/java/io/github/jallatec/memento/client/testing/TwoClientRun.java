package io.github.jallatec.memento.client.testing;

import io.github.jallatec.memento.client.ClientOutcome;
import io.github.jallatec.memento.client.screen.HistoryScreen;
import io.github.jallatec.memento.net.HistoryPayload;
import io.github.jallatec.memento.net.MementoAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Two clients, both connected to the same server, each running a scripted sequence of
 * steps: Alice builds, opens the history, undoes and redoes; Bob interferes and checks
 * on his own client what her actions left behind.
 *
 * <p>Run with {@code -Dmemento.twoClient=A} and {@code -Dmemento.twoClient=B}.
 */
public final class TwoClientRun {
	public static final String FLAG = "memento.twoClient";

	/** The two clients signal each other through marker files in this directory. */
	private static final Path RENDEZVOUS =
			Path.of(System.getProperty("java.io.tmpdir"), "memento-twoclient");

	private static final String ADDRESS = "localhost:25565";

	private static final int STEP_TIMEOUT_TICKS = 1200;

	/** X positions of every wall; Bob takes over the middle one of the first wall. */
	private static final int[] WALL_X = {10, 11, 12};
	/**
	 * The three walls lie in adjacent rows along z: 12, 13 and 14.
	 */
	private static final int WALL_ONE_Z = 12;
	private static final int WALL_TWO_Z = 13;
	private static final int WALL_THREE_Z = 14;

	/** Bob's own, unrelated build. */
	private static final int[] BOB_X = {14, 15};
	/**
	 * Equal to WALL_X[2]: Bob takes the last position of the third wall.
	 */
	private static final int BOB_TAKES_X = 12;

	private static TwoClientRun instance;

	private final String role;
	/**
	 * The whole script is queued when the run is registered. advance() runs the current step once
	 * per tick, and a step that returns false runs again on the next tick.
	 */
	private final List<Named> steps = new ArrayList<>();
	private int index;
	private int ticksInStep;
	private int failures;
	/**
	 * Stays at this value until the "seated" step rounds the player's Y into it, so every step
	 * that reads blocks through at(), place() or mine() has to be queued after "seated".
	 */
	private int surface = Integer.MIN_VALUE;
	private boolean finished;
	private boolean connecting;
	private int ticksBeforeConnecting;

	private TwoClientRun(String role) {
		this.role = role;
	}

	public static boolean requested() {
		String role = System.getProperty(FLAG, "");
		return role.equals("A") || role.equals("B");
	}

	public static void register() {
		if (!requested()) {
			return;
		}

		// requested() has just confirmed the property is "A" or "B".
		instance = new TwoClientRun(System.getProperty(FLAG));
		instance.script();

		try {
			Files.createDirectories(RENDEZVOUS);
		} catch (IOException e) {
			throw new IllegalStateException("no rendezvous directory", e);
		}

		// Registered only after the script is queued and the rendezvous directory exists, so the
		// first tick already has both.
		ClientTickEvents.END_CLIENT_TICK.register(instance::advance);
		say("client " + instance.role + " is running the two client script");
	}

	// ------------------------------------------------------------------ the two sides

	private void script() {
		// Both players are in before either side's script starts.
		joinTheServer();

		// requested() only lets "A" or "B" through, so everything other than "A" here is Bob.
		if (role.equals("A")) {
			alice();
		} else {
			bob();
		}

		step("report", client -> {
			say(role + " COMPLETE failures=" + failures);
			return true;
		});
	}

	private void joinTheServer() {
		step("connect", client -> {
			if (client.player != null && client.level != null) {
				return true;
			}

			// Connect once, after a short delay.
			if (!connecting && ++ticksBeforeConnecting > 60) {
				// The step clicks on its 61st tick. Once this is true it is never cleared, so a
				// connection that does not come up is not retried and the step ends in the
				// timeout.
				connecting = true;
				say(role + " connecting to " + ADDRESS + " from "
						+ (client.gui.screen() == null ? "no screen" : client.gui.screen().getClass().getSimpleName()));
				// The current screen becomes the parent of the connect screen; a new title screen
				// is used when none is open.
				ConnectScreen.startConnecting(
						client.gui.screen() == null ? new TitleScreen() : client.gui.screen(),
						client,
						ServerAddress.parseString(ADDRESS),
						new ServerData("Memento two client test", ADDRESS, ServerData.Type.OTHER),
						false,
						null);
			}

			return false;
		});

		step("seated", client -> {
			// Waits until the player stands within 0.6 of the centre of column 10 (A) or 13 (B).
			int expectedX = role.equals("A") ? 10 : 13;

			if (Math.abs(client.player.getX() - (expectedX + 0.5)) > 0.6) {
				return false;
			}

			// Seated means on the ground for more than twenty ticks.
			if (!client.player.onGround() || settled++ < 20) {
				return false;
			}

			// The ground under the first wall has to be loaded before anything is placed.
			surface = (int) Math.round(client.player.getY());
			for (int x : WALL_X) {
				// Only the ground under the first wall is checked.
				if (client.level.getBlockState(new BlockPos(x, surface - 1, WALL_ONE_Z)).isAir()) {
					return false;
				}
			}

			say(role + " is seated at " + client.player.blockPosition()
					+ " holding " + client.player.getMainHandItem().getHoverName().getString());
			signal(role + "-joined");
			return true;
		});

		// Each side waits for the other's marker, so neither script starts building before both
		// players are seated.
		step("both joined", client -> seen("A-joined") && seen("B-joined"));

		if (role.equals("A")) {
			// Only Alice reports the join, so the pass line is logged once for both clients.
			step("both joined, said once", client -> {
				pass("2C-JOIN", "two independent clients are connected to the same dedicated server");
				return true;
			});
		}
	}

	/**
	 * Counts ground ticks for "seated" and is never reset, so the ticks need not be consecutive.
	 * The step passes on the 21st ground tick.
	 */
	private int settled;

	private void alice() {
		// Her own wall; Bob takes over its centre block.
		build("wall one", WALL_ONE_Z, Blocks.STONE);
		step("wall one is up", client -> allPlaced(client, WALL_ONE_Z, Blocks.STONE));
		signalStep("A-wall1");

		// Bob takes the centre block over.
		step("wait for Bob to interfere", client -> seen("B-modified"));

		// Open the history screen and wait until it shows entries.
		step("open the history", client -> {
			HistoryScreen.open(client);
			return true;
		});

		// Waits for the history screen to be open and to show at least one entry.
		step("the history arrived", client -> client.gui.screen() instanceof HistoryScreen screen
				&& screen.shown().map(payload -> !payload.entries().isEmpty()).orElse(false));

		step("close the history", client -> {
			// Throws if no history was recorded. advance() then reports an error and stops the
			// run.
			HistoryPayload payload = ClientOutcome.get().lastHistory().orElseThrow();
			pass("2C-MEMENTO-UI", "the history opened over the network with "
					+ payload.entries().size() + " operation(s) of Alice's own");
			client.gui.setScreen(null);
			return true;
		});

		// Undo: Alice's own blocks come back out, the block Bob took over stays.
		step("undo", client -> {
			ClientOutcome.ask(MementoAction.UNDO_LATEST);
			return true;
		});

		// Only the two outer blocks are checked, because the centre one is Bob's and should stay.
		step("the undo landed", client -> at(client, WALL_X[0], WALL_ONE_Z).isAir()
				&& at(client, WALL_X[2], WALL_ONE_Z).isAir());

		step("check what the undo left", client -> {
			boolean aliceGone = at(client, WALL_X[0], WALL_ONE_Z).isAir() && at(client, WALL_X[2], WALL_ONE_Z).isAir();
			boolean bobKept = at(client, WALL_X[1], WALL_ONE_Z).is(Blocks.OAK_PLANKS);
			check("2C-OWNERSHIP", aliceGone && bobKept,
					"Alice's own blocks came back out (" + aliceGone + ") and the block Bob took over stayed (" + bobKept + ")");
			signal("A-undo1");
			return true;
		});

		// A second wall, undone after Bob has built somewhere else: Bob's build must
		// survive Alice's undo.
		build("wall two", WALL_TWO_Z, Blocks.STONE);
		step("wall two is up", client -> allPlaced(client, WALL_TWO_Z, Blocks.STONE));
		signalStep("A-wall2");

		step("wait for Bob to build his own", client -> seen("B-built"));

		step("undo again", client -> {
			ClientOutcome.ask(MementoAction.UNDO_LATEST);
			return true;
		});

		step("the second undo landed", client -> allAir(client, WALL_TWO_Z));

		step("check Bob's own work survived", client -> {
			boolean bobStands = at(client, BOB_X[0], WALL_ONE_Z).is(Blocks.OAK_PLANKS)
					&& at(client, BOB_X[1], WALL_ONE_Z).is(Blocks.OAK_PLANKS);
			check("2C-UNRELATED", bobStands, "Alice undid her own wall and Bob's unrelated build is still standing on her client");
			signal("A-undo2");
			return true;
		});

		// Redo: Alice builds, undoes again, and Bob takes one of the spaces.
		build("wall three", WALL_THREE_Z, Blocks.STONE);
		step("wall three is up", client -> allPlaced(client, WALL_THREE_Z, Blocks.STONE));

		step("undo the third wall", client -> {
			ClientOutcome.ask(MementoAction.UNDO_LATEST);
			return true;
		});

		step("the third wall is down", client -> allAir(client, WALL_THREE_Z));
		signalStep("A-undo3");

		step("wait for Bob to take one of those spaces", client -> seen("B-took"));

		// Redo now: two of these positions are free, one is taken by Bob. The redo must
		// not put stone over Bob's oak.
		step("redo", client -> {
			ClientOutcome.ask(MementoAction.REDO_LATEST);
			return true;
		});

		// Only the first position is waited on. The check below looks at the rest.
		step("the redo landed", client -> at(client, WALL_X[0], WALL_THREE_Z).is(Blocks.STONE));

		step("check the redo respected the world", client -> {
			boolean cameBack = at(client, WALL_X[0], WALL_THREE_Z).is(Blocks.STONE)
					&& at(client, WALL_X[1], WALL_THREE_Z).is(Blocks.STONE);
			// BOB_TAKES_X is 12, the same as WALL_X[2]. The redo should restore x = 10 and 11 as
			// stone and leave oak at 12.
			boolean bobKept = at(client, BOB_TAKES_X, WALL_THREE_Z).is(Blocks.OAK_PLANKS);
			check("2C-REDO-CONFLICT", cameBack && bobKept,
					"the redo put back the two free positions (" + cameBack
							+ ") and did not overwrite the one Bob had taken (" + bobKept + ")");
			signal("A-redo");
			return true;
		});

		step("wait for Bob to finish looking", client -> seen("B-done"));
	}

	private void bob() {
		step("wait for Alice's wall", client -> seen("A-wall1"));

		// Alice's blocks reach this client only over the network.
		step("Bob's client sees Alice's wall", client -> allPlaced(client, WALL_ONE_Z, Blocks.STONE));

		step("say so", client -> {
			pass("2C-SYNC-BUILD", "Bob's client received Alice's three blocks over the network without either client sharing a process");
			return true;
		});

		// Bob takes the centre block over: this same block gets Alice's block, then
		// Bob's block, and Alice's undo has to leave the latter alone.
		mine(new int[]{WALL_X[1]}, WALL_ONE_Z);
		select(0);
		place(WALL_X[1], WALL_ONE_Z, Blocks.OAK_PLANKS);
		step("Bob's block is in place", client -> at(client, WALL_X[1], WALL_ONE_Z).is(Blocks.OAK_PLANKS));
		signalStep("B-modified");

		step("wait for Alice's undo", client -> seen("A-undo1"));

		// Bob's client must show the same result of the undo as Alice's.
		step("Bob's client sees the undo", client -> {
			boolean aliceGone = at(client, WALL_X[0], WALL_ONE_Z).isAir() && at(client, WALL_X[2], WALL_ONE_Z).isAir();
			boolean mineKept = at(client, WALL_X[1], WALL_ONE_Z).is(Blocks.OAK_PLANKS);
			check("2C-CONSISTENCY", aliceGone && mineKept,
					"on Bob's own client Alice's blocks are gone (" + aliceGone + ") and his own block is untouched (" + mineKept + ")");
			signal("B-saw-undo1");
			return true;
		});

		step("wait for Alice's second wall", client -> seen("A-wall2"));

		// Bob's own build, out of the way of Alice's second wall: it must still be
		// standing after her undo, as Bob's client sees it.
		place(BOB_X[0], WALL_ONE_Z, Blocks.OAK_PLANKS);
		place(BOB_X[1], WALL_ONE_Z, Blocks.OAK_PLANKS);
		step("Bob's own build is up", client ->
				at(client, BOB_X[0], WALL_ONE_Z).is(Blocks.OAK_PLANKS)
						&& at(client, BOB_X[1], WALL_ONE_Z).is(Blocks.OAK_PLANKS));
		signalStep("B-built");

		step("wait for Alice's second undo", client -> seen("A-undo2"));

		step("Bob's build survived it", client -> {
			boolean standing = at(client, BOB_X[0], WALL_ONE_Z).is(Blocks.OAK_PLANKS)
					&& at(client, BOB_X[1], WALL_ONE_Z).is(Blocks.OAK_PLANKS);
			boolean aliceGone = allAir(client, WALL_TWO_Z);
			check("2C-UNRELATED-B", standing && aliceGone,
					"Bob's client shows his own build standing (" + standing + ") and Alice's second wall gone (" + aliceGone + ")");
			return true;
		});

		step("wait for Alice to undo the third wall", client -> seen("A-undo3"));

		// Bob places his block where Alice's redo would put stone back.
		step("Bob's client sees the space", client -> at(client, BOB_TAKES_X, WALL_THREE_Z).isAir());
		place(BOB_TAKES_X, WALL_THREE_Z, Blocks.OAK_PLANKS);
		step("Bob has taken the space", client -> at(client, BOB_TAKES_X, WALL_THREE_Z).is(Blocks.OAK_PLANKS));
		signalStep("B-took");

		step("wait for Alice's redo", client -> seen("A-redo"));

		step("Bob's client sees the redo", client -> {
			boolean cameBack = at(client, WALL_X[0], WALL_THREE_Z).is(Blocks.STONE)
					&& at(client, WALL_X[1], WALL_THREE_Z).is(Blocks.STONE);
			boolean mineKept = at(client, BOB_TAKES_X, WALL_THREE_Z).is(Blocks.OAK_PLANKS);
			check("2C-REDO-CONFLICT-B", cameBack && mineKept,
					"on Bob's client the redo restored what was free (" + cameBack
							+ ") and left the block he had placed there (" + mineKept + ")");
			signal("B-done");
			return true;
		});
	}

	// ----------------------------------------------------------------- the vocabulary

	private void build(String what, int z, Block block) {
		for (int x : WALL_X) {
			place(x, z, block);
		}
		// Finishes on the tick it is reached; it only names the point where the wall's placements
		// are done.
		step(what + " placed", client -> true);
	}

	/**
	 * One block, placed and then polled until the local world shows it, clicking again
	 * every few ticks while it does not.
	 */
	private void place(int x, int z, Block block) {
		// One-element arrays let the lambda keep counters across ticks. Each place() call gets its
		// own set.
		int[] cooldown = {0};
		int[] attempts = {0};
		int[] confirmed = {0};
		step("place " + x + "," + z, client -> {
			// The block has to be seen three ticks running before it counts.
			if (at(client, x, z).is(block)) {
				return ++confirmed[0] >= 3;
			}

			// Any tick without the block resets the count, so the three confirming ticks must run
			// back to back.
			confirmed[0] = 0;
			// Clicks on the first tick, then skips five ticks after each click. That gives one
			// click every six ticks while the block is missing.
			if (cooldown[0]-- > 0) {
				return false;
			}
			cooldown[0] = 5;

			BlockPos ground = new BlockPos(x, surface - 1, z);
			client.player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(ground.above()));

			// Click the top face of the ground block below the target position.
			InteractionResult result = client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
					new BlockHitResult(new Vec3(x + 0.5, surface, z + 0.5), Direction.UP, ground, false));
			client.player.swing(InteractionHand.MAIN_HAND);

			// Logs attempts 1, 9, 17 and so on, to keep the output short while a placement keeps
			// failing.
			if (++attempts[0] % 8 == 1) {
				say(role + " clicking " + x + "," + z + " -> " + result
						+ " holding " + client.player.getMainHandItem()
						+ " from " + client.player.position() + " onGround=" + client.player.onGround()
						+ " ground=" + client.level.getBlockState(ground));
			}
			return false;
		});
	}

	private void mine(int[] xs, int z) {
		for (int x : xs) {
			boolean[] started = {false};
			step("mine " + x + "," + z, client -> {
				BlockPos target = new BlockPos(x, surface, z);
				if (client.level.getBlockState(target).isAir()) {
					// Ends any dig still in progress once the block is gone.
					client.gameMode.stopDestroyBlock();
					return true;
				}

				client.player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(target));
				// Start once, then keep destroying every tick until the block is gone.
				if (!started[0]) {
					started[0] = true;
					client.gameMode.startDestroyBlock(target, Direction.UP);
				} else {
					client.gameMode.continueDestroyBlock(target, Direction.UP);
				}
				client.player.swing(InteractionHand.MAIN_HAND);
				return false;
			});
		}
	}

	/**
	 * Selects a hotbar slot and gives the selection one more tick to settle.
	 */
	private void select(int slot) {
		step("select slot " + slot, client -> {
			// The "settle" step after this gives the new selection one tick before anything is
			// placed with it.
			client.player.getInventory().setSelectedSlot(slot);
			return true;
		});

		step("settle", client -> true);
	}

	private void signalStep(String marker) {
		step("signal " + marker, client -> {
			signal(marker);
			return true;
		});
	}

	private void step(String name, Body body) {
		steps.add(new Named(name, body));
	}

	private void advance(Minecraft client) {
		if (finished) {
			return;
		}

		// Reached after the last step succeeds. This is the normal way to finish.
		if (index >= steps.size()) {
			stop(client);
			return;
		}

		Named current = steps.get(index);
		// Counted before the body runs, so a step gets 1200 calls. That is a minute at 20 ticks
		// per second.
		if (++ticksInStep > STEP_TIMEOUT_TICKS) {
			fail(role + "-TIMEOUT", "step \"" + current.name + "\" never finished");
			stop(client);
			return;
		}

		try {
			if (current.body.run(client)) {
				index++;
				ticksInStep = 0;
			}
		} catch (Throwable thrown) {
			fail(role + "-ERROR", "step \"" + current.name + "\" threw " + thrown);
			thrown.printStackTrace();
			stop(client);
		}
	}

	private void stop(Minecraft client) {
		// Set first, so the ticks that arrive while the client shuts down do nothing.
		finished = true;
		signal(role + "-done");
		say(role + " stopping, failures=" + failures);

		try {
			// If the normal shutdown throws, the exit code still reports the result: 0 with no
			// failures, otherwise 1.
			client.stop();
		} catch (Throwable ignored) {
			Runtime.getRuntime().halt(failures == 0 ? 0 : 1);
		}
	}

	// ---------------------------------------------------------------------- helpers

	private BlockState at(Minecraft client, int x, int z) {
		return client.level.getBlockState(new BlockPos(x, surface, z));
	}

	private boolean allPlaced(Minecraft client, int z, Block block) {
		for (int x : WALL_X) {
			if (!at(client, x, z).is(block)) {
				return false;
			}
		}
		return true;
	}

	private boolean allAir(Minecraft client, int z) {
		for (int x : WALL_X) {
			if (!at(client, x, z).isAir()) {
				return false;
			}
		}
		return true;
	}

	private void check(String id, boolean ok, String detail) {
		if (ok) {
			pass(id, detail);
		} else {
			fail(id, detail);
		}
	}

	private void pass(String id, String detail) {
		say(id + ": PASS - " + detail);
	}

	private void fail(String id, String detail) {
		failures++;
		say(id + ": FAIL - " + detail);
	}

	private static void say(String message) {
		System.out.println("[MEMENTO 2C] " + message);
	}

	private static void signal(String marker) {
		try {
			// seen() only checks that the file exists. Nothing here deletes a marker, so once
			// written it stays seen.
			Files.writeString(RENDEZVOUS.resolve(marker), marker);
		} catch (IOException e) {
			say("could not signal " + marker + ": " + e);
		}
	}

	private static boolean seen(String marker) {
		return Files.exists(RENDEZVOUS.resolve(marker));
	}

	@FunctionalInterface
	private interface Body {
		/**
		 * Returns true when the step is done, false to be called again on the next tick.
		 */
		boolean run(Minecraft client) throws Exception;
	}

	private record Named(String name, Body body) {}
}
