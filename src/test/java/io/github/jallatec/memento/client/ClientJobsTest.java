/*
 * Plays the client's features end to end through ClientStart, which runs a game client and server
 * on a temporary world directory. It presses keys, clicks screen coordinates, types and chats as a
 * player would. Each such call returns the text the client printed, so tests check HUD notices,
 * sounds, screen widgets and chat lines by substring. World checks read block states straight from
 * the server's overworld. Real sleeps plus waited ticks give time-based effects, such as
 * operations going idle and ghosts fading, room to finish.
 */
package io.github.jallatec.memento.client;

import io.github.jallatec.memento.client.hud.MementoHud;
import io.github.jallatec.memento.client.preview.ClientPreview;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import standin.ClientStart;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client jobs, played through the game client start as a player plays them. */
class ClientJobsTest {

    @TempDir
    Path worldDir;
    /**
     * A fresh game per test, so history, preview and HUD state never leak between tests.
     */
    ClientStart game;

    @BeforeEach
    void start() {
        game = ClientStart.start(worldDir);
    }

    @AfterEach
    void stop() {
        // One test quits on its own, and quitting a stopped game again is skipped.
        if (!game.stopped()) {
            game.quit();
        }
    }

    String block(int x, int y, int z) {
        // Compares the block state's string form, such as "minecraft:air", instead of a state
        // object.
        return game.server.overworld().getBlockState(new BlockPos(x, y, z)).toString();
    }

    /** Builds a two-block wall and lets it go idle, so it is a finished operation. */
    void buildWall() throws InterruptedException {
        // Using the top of the block at y 63 places the held block at y 64, which the tests then
        // read.
        game.use(0, 63, 0);
        game.use(1, 63, 0);
        // 2.1 s of real time is just over the 2000 ms default idle timeout; the tick that follows
        // lets the server close the operation.
        Thread.sleep(2100);
        game.waitTicks(1);
    }

    static void assertShows(String printed, String line) {
        assertTrue(printed.contains(line), () -> "expected " + line + " in\n" + printed);
    }

    @Test
    void theKeysUndoAndRedoWithANoticeAndASound() {
        // Before any change, Z only warns that there is nothing to restore.
        assertShows(game.key("Z"), "[hud] ⚠ Nothing to restore");
        game.use(0, 63, 0);
        var undone = game.key("Z");
        assertShows(undone, "[hud] ↶ Built structure · 1 block");
        // Undo and redo are told apart by pitch: 0.9 for undo, 1.1 for redo.
        assertShows(undone, "[sound] minecraft:item.book.page_turn pitch 0.9");
        assertEquals("minecraft:air", block(0, 64, 0));
        var redone = game.key("Y");
        assertShows(redone, "[hud] ↷ Built structure · 1 block");
        assertShows(redone, "pitch 1.1");
        assertEquals("minecraft:stone", block(0, 64, 0));
    }

    @Test
    void aPartialUndoWarnsWhatChangedSinceAndSoundsTwice() {
        game.use(0, 63, 0);
        game.use(1, 63, 0);
        var bob = Host.join(game.server, "bob");
        // Bob breaks one of Alice's two blocks and places his own block from slot 1 on the block
        // below. Undo then finds one block as Alice left it and one changed since.
        bob.gameMode.destroyBlock(new BlockPos(1, 64, 0));
        bob.getInventory().setSelectedSlot(1);
        var pos = new BlockPos(1, 63, 0);
        bob.gameMode.useItemOn(bob, bob.level(), bob.getItemInHand(InteractionHand.MAIN_HAND),
                InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos),
                        Direction.UP, pos, false));
        var partial = game.key("Z");
        assertShows(partial, "[hud] ↶ Built structure · 1 restored, 1 left alone");
        assertShows(partial, "⚠ 1 block changed since");
        assertShows(partial, "[sound] minecraft:item.book.page_turn");
        // A partial undo plays the normal page turn and a second, failure sound.
        assertShows(partial, "[sound] minecraft:item.bundle.insert_fail");
    }

    @Test
    void theHistoryScreenListsOperationsAndMemoriesAndOpensDetails() throws InterruptedException {
        buildWall();
        // The chat undo makes the wall redoable, which the reopened list shows as "Can redo".
        game.chat("/memento undo");
        game.key("H");
        game.click(50, 220);
        game.click(300, 195);
        // The same three clicks that save a named memory in the memories test, here with no name
        // typed, which yields "Memory 1".
        game.click(150, 135);
        // Two ESCAPEs close the nested screens; H opens the history again so the list is rebuilt
        // with the new state.
        var history = game.key("ESCAPE") + game.key("ESCAPE") + game.key("H");
        assertShows(history, "[screen] History");
        assertShows(history, "text \"Today\"");
        assertShows(history, "text \"2 blocks · Can redo\"");
        assertShows(history, "text \"Memory 1\"");
        assertShows(history, "text \"1 operation · 1 memory\"");
        // The first row at y 62 opens the operation's details.
        assertShows(game.click(100, 62), "[screen] Operation");
    }

    @Test
    void theDetailsScreenShowsTheOperationAndRunsItsButtons() throws InterruptedException {
        buildWall();
        game.key("H");
        var details = game.click(100, 62);
        assertShows(details, "text \"Build\"");
        assertShows(details, "text \"2 changes\"");
        assertShows(details, "text \"Overworld\"");
        // The two blocks at x 0 and 1 give a box 2 wide, 1 high and 1 deep.
        assertShows(details, "text \"Area 2 × 1 × 1\"");
        assertShows(details, "text \"● In place\"");
        assertShows(details, "button \"Undo\" 167,170 92×20 active");
        assertShows(details, "button \"Redo\" 271,170 92×20 inactive (Nothing to redo)");
        assertShows(details, "button \"Rename\" 63,194 92×20 inactive (Type a name first)");

        // 200,175 lies inside Undo (x 167 to 259, y 170 to 190). After the undo, Redo becomes
        // active.
        assertShows(game.click(200, 175), "button \"Redo\" 271,170 92×20 active");
        assertEquals("minecraft:air", block(0, 64, 0));
        // 300,175 lies inside Redo (x 271 to 363), so the wall is back and Undo is active again.
        assertShows(game.click(300, 175), "button \"Undo\" 167,170 92×20 active");
        assertEquals("minecraft:stone", block(1, 64, 0));
        assertShows(game.click(300, 200), "[screen] History");
    }

    @Test
    void aTypedNameSwitchesRenameAndMakeMemoryOnAndOff() throws InterruptedException {
        buildWall();
        game.key("H");
        game.click(100, 62);
        // This click focuses the name field; both buttons stay inactive until it holds text.
        game.click(100, 150);
        var typed = game.type("wall");
        assertShows(typed, "button \"Rename\" 63,194 92×20 active");
        assertShows(typed, "button \"Make Memory\" 167,194 92×20 active");
        // 100,200 lies inside Rename (x 63 to 155, y 194 to 214), and 200,200 lies inside Make
        // Memory (x 167 to 259).
        assertShows(game.click(100, 200), "text \"wall\" at 63,24");
        assertShows(game.click(200, 200), "[sound] minecraft:block.amethyst_block.chime");

        game.click(100, 150);
        // Four backspaces erase the four letters of "wall", leaving the field empty.
        for (int i = 0; i < 4; i++) {
            game.key("BACKSPACE");
        }
        assertShows(game.look(), "button \"Rename\" 63,194 92×20 inactive (Type a name first)");
    }

    @Test
    void aPreviewShowsGhostsAndUndoesOrIsCancelled() throws InterruptedException {
        buildWall();
        game.key("H");
        game.click(100, 62);
        // 100,175 is left of the Undo button, which starts at x 167; it opens the preview instead.
        var preview = game.click(100, 175);
        assertShows(preview, "[screen] Undo Preview");
        assertShows(preview, "text \"Would change 2 blocks\"");
        // The ghosts fade in over a fifth of a second of real time.
        Thread.sleep(250);
        game.waitTicks(3);
        // One submitted ghost for each of the wall's two blocks.
        assertEquals(2, game.frame().submits.size());

        game.key("ESCAPE");
        // ESCAPE cancels the preview without writing, so the wall still stands.
        assertTrue(ClientPreview.get().snapshot().isEmpty());
        assertEquals("minecraft:stone", block(0, 64, 0));

        game.click(100, 175);
        // Confirming from the preview undoes the wall and closes every screen.
        assertShows(game.click(40, 215), "[screen] none");
        assertEquals("minecraft:air", block(0, 64, 0));
    }

    @Test
    void aPreviewWithLaterOwnWorkOffersToKeepItOrRevertItToo() throws InterruptedException {
        buildWall();
        game.breakBlock(1, 64, 0);
        game.hold("oak_planks");
        // New planks replace the broken wall block, giving later own work on top of the wall.
        game.use(1, 63, 0);
        game.key("H");
        // Newest first: the wall is the third row, under the planks and the break.
        game.click(100, 106);
        var preview = game.click(100, 175);
        assertShows(preview, "button \"Keep Later Work\"");
        assertShows(preview, "button \"Undo, Later Work Too\"");

        game.look();
        game.click(40, 215);
        assertEquals("minecraft:air", block(0, 64, 0));
        // After the click at 40,215, the wall's untouched block is undone while the later planks
        // remain.
        assertEquals("minecraft:oak_planks", block(1, 64, 0));
    }

    @Test
    void theMemoriesScreenMakesRenamesProtectsDeletesPreviewsAndRestores() throws InterruptedException {
        game.key("H");
        game.click(50, 220);
        game.click(300, 195);
        game.type("start");
        // The memory is saved before the block below is placed, so restoring it later removes that
        // block.
        assertShows(game.click(150, 135), "text \"Memory saved: start\"");
        game.use(0, 63, 0);
        // Waits past the idle timeout so the placement is a finished operation.
        Thread.sleep(2100);
        game.click(100, 45);

        game.click(300, 170);
        game.type(" again");
        assertShows(game.click(150, 135), "text \"Memory renamed: start again\"");
        game.click(100, 45);
        // The click at 100,195 protects the memory, so Delete at 165,188 is refused with the
        // reason. The same click later unprotects it.
        assertShows(game.click(100, 195), "button \"Delete\" 165,188 96×20 inactive (start again is protected: unprotect it first)");

        var look = game.click(200, 170);
        // The memory's preview finds one block, the one placed after it was saved.
        assertShows(look, "text \"1 block\"");
        game.key("ESCAPE");
        game.click(100, 170);
        // A resize builds the screen again after the reply came.
        game.client.gui.screen().init(game.client, 427, 240);
        game.click(100, 185);
        // Restoring the memory takes the world back to before the placement, so the block is gone.
        assertEquals("minecraft:air", block(0, 64, 0));

        game.click(100, 195);
        // 200,195 falls inside Delete (x 165 to 261, y 188 to 208), now active because the memory
        // was unprotected.
        assertShows(game.click(200, 195), "text \"Memory deleted: start again\"");
    }

    @Test
    void disconnectingForgetsThePreviewTheRepliesAndTheNotice() {
        game.use(0, 63, 0);
        game.key("H");
        game.key("ESCAPE");
        game.key("Z");
        game.key("Y");
        // By this point the client holds a preview, a history reply and a HUD notice, one of each
        // kind quit must forget.
        game.chat("/memento preview");
        assertTrue(ClientPreview.get().snapshot().isPresent());
        assertTrue(ClientOutcome.get().lastHistory().isPresent());
        assertTrue(MementoHud.get().current().isPresent());
        // Quitting here also makes the @AfterEach skip its own quit.
        game.quit();
        assertTrue(ClientPreview.get().snapshot().isEmpty());
        assertTrue(ClientOutcome.get().lastHistory().isEmpty());
        assertTrue(MementoHud.get().current().isEmpty());
    }

    @Test
    void theChatCommandsAnswerInChatAndAnUndoTakesThePreviewAway() throws InterruptedException {
        game.use(0, 63, 0);
        assertShows(game.chat("/memento undo"), "[chat] [MEMENTO] ↶ Built structure · 1 block");
        assertEquals("minecraft:air", block(0, 64, 0));
        assertShows(game.chat("/memento redo"), "[chat] [MEMENTO] ↷ Built structure · 1 block");
        assertEquals("minecraft:stone", block(0, 64, 0));

        game.chat("/memento preview");
        Thread.sleep(250);
        game.waitTicks(3);
        // One block placed, so one ghost.
        assertEquals(1, game.frame().submits.size());
        // The undo writes the world and takes the preview away at the same time.
        assertShows(game.chat("/memento undo"), "[chat] [MEMENTO] ↶ Built structure · 1 block");
        assertEquals("minecraft:air", block(0, 64, 0));
        // The cleared ghosts fade out over a fifth of a second, at most a tenth of it a frame.
        for (int i = 0; i < 3; i++) {
            // Three rounds of 110 ms, 330 ms in all, outlast the 200 ms fade-out.
            Thread.sleep(110);
            game.waitTicks(1);
        }
        assertTrue(game.frame().submits.isEmpty());
        // The bare command only prints the usage line.
        assertShows(game.chat("/memento"), "[chat] [MEMENTO] /memento undo, /memento redo, /memento preview");
    }
}
