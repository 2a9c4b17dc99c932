package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.api.PlayerAction;
import io.github.jallatec.memento.history.ResourceDelta;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Groups everything one player action changes into a single record.
 *
 * <p>Minecraft reports state one change at a time, while one player action can
 * cause many changes, some by the player and some by the game reacting to them.
 * This scope tracks the frames of the current action so that every change made
 * while it is open is captured, including the ones made re-entrantly from
 * inside another change.</p>
 *
 * <p>Every change is kept with its <em>write depth</em> — how many writes were
 * pending when it finished. A change at depth one happened on its own and is
 * treated as the player's; a deeper one happened inside another write and is
 * treated as a consequence.</p>
 *
 * <p>The scope also keeps what items the action dropped and what the player's
 * inventory gained and lost, which is what a {@link ResourceDelta} is built
 * from.</p>
 *
 * <p>Direct writes are handed to the engine as restorable; consequences are
 * recorded alongside them but not marked restorable.</p>
 */
public final class ActionScope {

    /** One action frame: who, what, and with which hand. */
    private record Frame(Player player, PlayerAction action, InteractionHand hand) {}

    /**
     * A write that has started but not finished.
     *
     * <p>Prior states are held on a stack rather than in one field because
     * writes nest, and a single field would lose the outer write's prior
     * state.</p>
     */
    private record PendingWrite(BlockPos position, BlockState before) {}

    /** A completed block write whose prior state was captured. */
    private record CapturedWrite(
            Player player,
            Level level,
            BlockPos position,
            BlockState before,
            PlayerAction action,
            InteractionHand hand,
            int depth) {

        /** No other write was pending when this one finished: the player did it. */
        boolean isDirect() {
            return depth == 1;
        }
    }

    /** The open action frames; nested begins push further frames. */
    private static final Deque<Frame> frames = new ArrayDeque<>();

    /**
     * Pending writes, innermost on top. The stack's size when a write finishes is that write's
     * depth, so before/after calls must pair exactly or every later depth is off by one.
     */
    private static final Deque<PendingWrite> writes = new ArrayDeque<>();

    /** Everything the open action changed, whether by the player or by the game. */
    private static final List<CapturedWrite> captured = new ArrayList<>();

    /**
     * What the open action dropped, gained and lost. It is counted for the
     * whole action rather than per write.
     */
    private static ActionAccounting accounting = ActionAccounting.none();

    private ActionScope() {}

    /** Opens an action. Re-entrant: nested begins are folded into the outer action. */
    public static void begin(Player actingPlayer, PlayerAction kind, InteractionHand actingHand) {
        // Only the server side records. A null player or a client level opens nothing, and the
        // matching end is ignored by the same test.
        if (actingPlayer == null || actingPlayer.level().isClientSide()) {
            return;
        }
        if (frames.isEmpty()) {
            // Outermost frame: start from a clean state and take the opening census.
            writes.clear();
            captured.clear();
            // The opening census has to be taken before the action's first write, because the
            // resource delta compares it with the inventory at the outermost end.
            accounting = ActionAccounting.opening(actingPlayer);
            MementoServer.beginAction(actingPlayer);
        }
        frames.push(new Frame(actingPlayer, kind, actingHand));
    }

    /**
     * Closes an action and records what it did. Only the outermost end records,
     * so work done in nested frames is attributed to the outer action.
     */
    public static void end(Player actingPlayer) {
        // An end with no open frame returns here, so a stray end never pops an empty deque.
        if (actingPlayer == null || actingPlayer.level().isClientSide() || frames.isEmpty()) {
            return;
        }
        Frame closing = frames.pop();
        // A nested end only drops its own frame. Its writes stay in the captured list for the
        // outer action.
        if (!frames.isEmpty()) {
            return;
        }
        // Flush runs before the lists and accounting are cleared, because it reads both.
        flush(closing.player());
        MementoServer.endAction(closing.player());
        writes.clear();
        captured.clear();
        // Back to the no-action accounting, whose census is null, so a drop arriving between
        // actions is ignored.
        accounting = ActionAccounting.none();
    }

    /** Whether an action is open. */
    public static boolean isOpen() {
        return !frames.isEmpty();
    }

    /**
     * Called before Minecraft writes a block; must be paired with
     * {@link #afterWrite} for the same write.
     */
    public static void beforeWrite(Level level, BlockPos position) {
        if (frames.isEmpty() || level.isClientSide()) {
            return;
        }
        // The prior state is read before Minecraft changes the block. The position is copied with
        // immutable() because callers may pass a mutable position they go on reusing.
        writes.push(new PendingWrite(position.immutable(), level.getBlockState(position)));
    }

    /**
     * Called after Minecraft writes a block, paired one-to-one with
     * {@link #beforeWrite}.
     *
     * @param written whether Minecraft's attempt changed anything. When it did
     *                not, the pending write is discarded rather than recorded.
     */
    public static void afterWrite(Level level, boolean written) {
        // An after-write with nothing pending is ignored rather than popping an empty stack.
        if (frames.isEmpty() || level.isClientSide() || writes.isEmpty()) {
            return;
        }
        // The depth is read before the pop, so it counts this write itself. A write on its own
        // gives 1. A write made while another was pending gives 2 or more.
        int depth = writes.size();
        PendingWrite pending = writes.pop();
        // The pending entry is popped even when nothing changed, so the stack stays paired with
        // the before-write calls.
        if (!written) {
            return;
        }
        // The innermost frame was the last one opened. Cause is assigned by depth
        // at flush time, so it needs no decision here.
        Frame frame = frames.peek();
        captured.add(new CapturedWrite(frame.player(), level, pending.position(),
                pending.before(), frame.action(), frame.hand(), depth));
    }

    /**
     * Records that the open action dropped an item. Safe to call when no
     * action is open.
     */
    public static void dropped(Level level, ItemStack stack) {
        if (frames.isEmpty() || level.isClientSide()) {
            return;
        }
        if (!writes.isEmpty()) {
            // A drop while a write is in flight is a consequence of that write,
            // not something the action produced, so it is not counted.
            accounting.consequenceDropped();
            return;
        }
        accounting.dropped(stack);
    }

    /** Discards any open action. */
    public static void reset() {
        // Clears everything without recording. MementoServer.endAction is not called.
        frames.clear();
        writes.clear();
        captured.clear();
        accounting = ActionAccounting.none();
    }

    /** Classifies what the action did by depth and hands it to the engine. */
    private static void flush(Player player) {
        // With no captured writes, the engine gets nothing and the inventory census is never
        // closed.
        if (captured.isEmpty()) {
            return;
        }
        List<CapturedWrite> direct = new ArrayList<>();
        List<CapturedWrite> consequences = new ArrayList<>();
        for (CapturedWrite write : captured) {
            (write.isDirect() ? direct : consequences).add(write);
        }
        // The delta is taken once, after every write of the action, at the outermost end.
        ResourceDelta delta = accounting.close(player);
        // The delta belongs to the whole action. A lone direct write takes it,
        // and an empty delta can be given to the first write with the rest
        // getting none; otherwise no single write can be charged with it, so
        // every direct write is marked unknown.
        boolean exact = direct.size() == 1 || delta.isEmpty();
        for (int index = 0; index < direct.size(); index++) {
            CapturedWrite write = direct.get(index);
            // Example: two direct writes with a non-empty delta both get UNKNOWN. Three direct
            // writes with an empty delta give the first the empty delta and the other two NONE.
            ResourceDelta forWrite = !exact ? ResourceDelta.UNKNOWN : (index == 0 ? delta : ResourceDelta.NONE);
            MementoServer.capture(write.player(), write.level(), write.position(),
                    write.before(), true,
                    write.action(), write.hand(), forWrite);
        }
        // Consequences are recorded, but not as restorable.
        for (CapturedWrite write : consequences) {
            MementoServer.captureConsequence(write.player(), write.level(), write.position(),
                    write.before(), write.action(), write.hand());
        }
    }

    /**
     * What one action dropped, gained and lost, taken as totals: the inventory
     * at the start is compared with the inventory at the end, and direct drops
     * are added to what was produced.
     */
    private static final class ActionAccounting {

        /** What the player carried when the action began, or {@code null} when no action is open. */
        private final InventoryCensus opening;
        /**
         * Snapshots of direct drops, counted as produced when the action closes.
         */
        private final List<ItemStackSnapshot> drops = new ArrayList<>();
        /**
         * True once a drop has been seen whose contents could not be recorded;
         * the resource delta is then unknown.
         */
        private boolean unaccountable;

        private ActionAccounting(InventoryCensus opening) {
            this.opening = opening;
        }

        static ActionAccounting none() {
            return new ActionAccounting(null);
        }

        static ActionAccounting opening(Player player) {
            return new ActionAccounting(InventoryCensus.of(player));
        }

        void dropped(ItemStack stack) {
            // No census means no action is open, so the drop is ignored.
            if (opening == null) {
                return;
            }
            // A single drop that cannot be snapshotted makes the whole delta unknown, rather than
            // leaving a partial list.
            Items.snapshot(stack).ifPresentOrElse(drops::add, () -> unaccountable = true);
        }

        void consequenceDropped() {
            // Consequence drops are not counted.
        }

        /** Builds the action's resource delta, or {@link ResourceDelta#UNKNOWN} when it cannot be accounted. */
        ResourceDelta close(Player player) {
            // The no-action accounting and an unrecordable drop both give UNKNOWN, without taking
            // a closing census.
            if (opening == null || unaccountable) {
                return ResourceDelta.UNKNOWN;
            }
            InventoryCensus closing = InventoryCensus.of(player);
            // This is the closing census measured against the opening one. Whatever the inventory
            // lost counts as consumed.
            InventoryCensus.Difference difference = closing.since(opening);
            if (!difference.accountable()) {
                return ResourceDelta.UNKNOWN;
            }
            // Drops count as produced, alongside what the inventory gained.
            List<ItemStackSnapshot> produced = new ArrayList<>(drops);
            produced.addAll(difference.gained());
            // The lists are copied with List.copyOf, so the delta is unmodifiable and later
            // changes to this accounting's drops cannot reach it.
            return new ResourceDelta(List.copyOf(difference.lost()), List.copyOf(produced), true);
        }
    }
}
