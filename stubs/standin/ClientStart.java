// Stand-in for the game client with its integrated server: one player, server and client ticks in one loop,
// driven by lines of text (or by the same verbs called from Java) instead of a window, mouse and keyboard.
package standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * {@code --world DIR}. Reads one verb a line from standard input ({@code hold ITEM [COUNT]}, {@code use X Y Z},
 * {@code break X Y Z}, {@code key NAME}, {@code click X Y}, {@code type TEXT}, {@code chat TEXT}, {@code look},
 * {@code wait N}, {@code quit}) and prints what changed: chat lines, HUD text, sounds, ghosts and the screen.
 * Each verb but {@code look}, {@code wait} and {@code quit} then lets {@link #SETTLE_TICKS} ticks pass, so the
 * server's answer has arrived by the time it reports.
 */
public final class ClientStart {
    public static final int SETTLE_TICKS = 5;
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;
    private final StringBuilder out = new StringBuilder();
    private boolean paced;
    private long nextTick;
    private int mouseX;
    private int mouseY;
    private ClientFrame frame;
    private int chatSeen;
    private int soundsSeen;
    private List<String> hudShown = List.of();
    private String ghostsShown = "";
    private boolean stopped;

    private ClientStart(MinecraftServer server, ServerPlayer player, Minecraft client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Path world = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--world")) {
                world = Path.of(args[i + 1]);
            }
        }
        if (world == null) {
            System.err.println("usage: standin.ClientStart --world DIR");
            System.exit(2);
        }
        ClientStart game = start(world);
        game.paced = true;
        System.out.print(game.drain());
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.err.println("standard input failed: " + e);
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        while (!game.stopped) {
            String line = lines.poll();
            if (line != null) {
                System.out.print(game.run(line));
            } else if (!game.client.isRunning() || game.server.isHalted()) {
                System.out.print(game.quit());
            } else {
                game.tick();
                System.out.print(game.drain());
            }
        }
        System.exit(0);
    }

    /**
     * Starts the integrated server on the world folder, runs the client entrypoints (once per JVM), joins one
     * player in survival and connects the client to it. Unpaced: ticks run as fast as they can.
     */
    public static ClientStart start(Path world) {
        MinecraftServer server = Host.start(world, Commands.CommandSelection.INTEGRATED);
        Minecraft client = new Minecraft();
        Host.loadEntrypoints("client");
        ServerPlayer player = Host.join(server, "Player");
        client.player = new LocalPlayer(new ClientPacketListener(player));
        client.level = new ClientLevel(server.overworld());
        client.gameMode = new MultiPlayerGameMode(player);
        player.connection.clientbound = payload -> client.execute(() -> ClientPlayNetworking.receive(payload));
        ClientStart game = new ClientStart(server, player, client);
        game.say("[join] Player at " + player.blockPosition().getX() + " " + player.blockPosition().getY() + " "
                + player.blockPosition().getZ() + ", holding " + describe(player.getItemInHand(InteractionHand.MAIN_HAND)));
        game.tick();
        return game;
    }

    /** One input line: a verb and its arguments. Returns what it printed. */
    public String run(String line) {
        String[] words = line.strip().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            return switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> drain();
                case "hold" -> {
                    String[] item = rest.split("\\s+");
                    yield item.length > 1 ? hold(item[0], numbers(item[1], 1)[0]) : hold(item[0]);
                }
                case "use" -> {
                    int[] at = numbers(rest, 3);
                    yield use(at[0], at[1], at[2]);
                }
                case "break" -> {
                    int[] at = numbers(rest, 3);
                    yield breakBlock(at[0], at[1], at[2]);
                }
                case "key" -> key(rest);
                case "click" -> {
                    int[] at = numbers(rest, 2);
                    yield click(at[0], at[1]);
                }
                case "type" -> type(rest);
                case "chat" -> chat(rest);
                case "look" -> look();
                case "wait" -> waitTicks(numbers(rest, 1)[0]);
                case "quit" -> quit();
                default -> throw new BadInput("unknown verb (hold, use, break, key, click, type, chat, look, wait, quit)");
            };
        } catch (BadInput e) {
            return drain() + "[error] " + line.strip() + ": " + e.getMessage() + "\n";
        }
    }

    /** A full stack of the item in the selected hotbar slot. */
    public String hold(String item) {
        return hold(item, item(item).getDefaultMaxStackSize());
    }

    public String hold(String item, int count) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(item), count));
        say("[hold] " + describe(player.getItemInHand(InteractionHand.MAIN_HAND)));
        return settle();
    }

    /** Right-clicks the top face of the block at x y z with the held item. */
    public String use(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        InteractionResult result = client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x + 0.5, y + 1, z + 0.5), Direction.UP, pos, false));
        say("[use] " + x + " " + y + " " + z + " -> " + result + "; above: "
                + BlockStateParser.serialize(client.level.getBlockState(pos.above())));
        return settle();
    }

    public String breakBlock(int x, int y, int z) {
        boolean broken = client.gameMode.startDestroyBlock(new BlockPos(x, y, z), Direction.UP);
        say("[break] " + x + " " + y + " " + z + " -> " + (broken ? "broken" : "not broken"));
        return settle();
    }

    /** A key press: to the open screen if there is one, otherwise a click of the key mappings bound to it. */
    public String key(String name) {
        int key = keyCode(name);
        Screen screen = client.gui.screen();
        if (screen != null) {
            screen.keyPressed(key);
        } else if (!KeyMapping.click(key)) {
            say("[key] nothing is bound to " + name.strip());
        }
        ticks(SETTLE_TICKS);
        describeScreen();
        return drain();
    }

    /** A left click at a GUI position, to the widget or row under it. */
    public String click(int x, int y) {
        mouseX = x;
        mouseY = y;
        Screen screen = client.gui.screen();
        if (screen == null) {
            say("[click] no screen is open");
        } else if (!screen.mouseClicked(new MouseButtonEvent(x, y), false)) {
            say("[click] nothing to click at " + x + "," + y);
        }
        ticks(SETTLE_TICKS);
        describeScreen();
        return drain();
    }

    /** Types the text, one character at a time, into the focused field. */
    public String type(String text) {
        Screen screen = client.gui.screen();
        for (int codePoint : text.codePoints().toArray()) {
            if (screen == null || !screen.charTyped(Character.toString(codePoint))) {
                say("[type] no field has the focus");
                break;
            }
        }
        ticks(SETTLE_TICKS);
        describeScreen();
        return drain();
    }

    /** A chat line, or with a leading slash a command. */
    public String chat(String text) {
        if (text.startsWith("/")) {
            Host.command(player, text.substring(1));
        } else {
            player.sendSystemMessage(Component.literal("<" + player.getGameProfile().name() + "> " + text));
        }
        return settle();
    }

    /** The open screen and the HUD as the last frame drew them. */
    public String look() {
        describeScreen();
        if (hudShown.isEmpty()) {
            say("[hud] nothing shown");
        }
        hudShown.forEach(line -> say("[hud] " + line));
        return drain();
    }

    public String waitTicks(int ticks) {
        ticks(ticks);
        return drain();
    }

    /** Disconnects (DISCONNECT fires while the server still runs), then stops the server, which saves. */
    public String quit() {
        if (stopped) {
            return drain();
        }
        stopped = true;
        client.gui.setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.player.connection, client);
        client.player = null;
        client.level = null;
        client.gameMode = null;
        Host.leave(player);
        Host.stop(server);
        say("[quit] disconnected; the server stopped and saved the world");
        return drain();
    }

    /** The last frame drawn. */
    public ClientFrame frame() {
        return frame;
    }

    public boolean stopped() {
        return stopped;
    }

    /** One tick of the game: the server's, then the client's, then a frame; notes what changed. */
    public void tick() {
        if (stopped) {
            return;
        }
        if (paced) {
            long now = System.nanoTime();
            if (nextTick > now) {
                LockSupport.parkNanos(nextTick - now);
            }
            nextTick = Math.max(now, nextTick) + TICK_NANOS;
        }
        server.tick();
        client.tick();
        frame = ClientFrame.draw(client, mouseX, mouseY);
        while (chatSeen < player.chat.size()) {
            say("[chat] " + player.chat.get(chatSeen++).getString());
        }
        List<SoundInstance> played = client.getSoundManager().played;
        while (soundsSeen < played.size()) {
            SoundInstance sound = played.get(soundsSeen++);
            say("[sound] " + sound.getLocation() + " pitch " + sound.getPitch() + " volume " + sound.getVolume());
        }
        List<String> hud = frame.hud.texts.stream().map(GuiGraphicsExtractor.Text::text).toList();
        if (!hud.equals(hudShown)) {
            hudShown = hud;
            hud.forEach(line -> say("[hud] " + line));
        }
        String ghosts = ghosts();
        if (!ghosts.equals(ghostsShown)) {
            ghostsShown = ghosts;
            say("[preview] " + (ghosts.isEmpty() ? "no ghosts drawn" : ghosts));
        }
    }

    /** What was printed since the last call. */
    public String drain() {
        String text = out.toString();
        out.setLength(0);
        return text;
    }

    private String settle() {
        ticks(SETTLE_TICKS);
        return drain();
    }

    private void ticks(int count) {
        for (int i = 0; i < count && !stopped; i++) {
            tick();
        }
    }

    private void say(String line) {
        out.append(line).append('\n');
    }

    private String ghosts() {
        Map<String, Integer> byType = new TreeMap<>();
        frame.submits.forEach(submit -> byType.merge(submit.renderType(), 1, Integer::sum));
        return byType.isEmpty() ? "" : frame.submits.size() + " ghost(s) drawn: " + byType;
    }

    private void describeScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            say("[screen] none");
            return;
        }
        say("[screen] " + screen.getTitle().getString());
        frame.screen.texts.stream()
                .sorted(Comparator.comparingInt(GuiGraphicsExtractor.Text::y).thenComparingInt(GuiGraphicsExtractor.Text::x))
                .forEach(text -> say("  text \"" + text.text() + "\" at " + text.x() + "," + text.y()));
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button) {
                say("  button \"" + button.getMessage().getString() + "\" " + bounds(button)
                        + (button.active ? " active" : " inactive")
                        + (button.getTooltip() == null ? "" : " (" + button.getTooltip().message().getString() + ")"));
            } else if (child instanceof EditBox field) {
                say("  field \"" + field.getValue() + "\" " + bounds(field) + (field.isFocused() ? " focused" : "")
                        + (field.getHint() == null ? "" : " (hint \"" + field.getHint().getString() + "\")"));
            } else if (child instanceof ObjectSelectionList<?> list) {
                say("  list " + bounds(list) + ", " + list.children().size() + " row(s), " + list.visibleRows()
                        + " shown" + (list.getSelected() == null ? "" : ", row "
                        + list.children().indexOf(list.getSelected()) + " selected"));
            }
        }
    }

    private static String bounds(AbstractWidget widget) {
        return widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "×" + widget.getHeight();
    }

    private static Item item(String id) {
        try {
            Identifier key = Identifier.parse(id.contains(":") ? id : "minecraft:" + id);
            if (BuiltInRegistries.ITEM.containsKey(key)) {
                return BuiltInRegistries.ITEM.getValue(key);
            }
        } catch (RuntimeException malformed) {
            // reported below like an unknown id
        }
        throw new BadInput("unknown item " + id);
    }

    private static String describe(ItemStack stack) {
        return stack.isEmpty() ? "nothing" : stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    private static int[] numbers(String text, int count) {
        String[] words = text.strip().split("\\s+");
        try {
            if (words.length == count) {
                int[] numbers = new int[count];
                for (int i = 0; i < count; i++) {
                    numbers[i] = Integer.parseInt(words[i]);
                }
                return numbers;
            }
        } catch (NumberFormatException notANumber) {
            // reported below
        }
        throw new BadInput("expected " + count + " whole number(s)");
    }

    /** GLFW's code for a key name: a letter, a digit, ESCAPE, ENTER, BACKSPACE or SPACE. */
    static int keyCode(String name) {
        String key = name.strip().toUpperCase(Locale.ROOT);
        if (key.length() == 1 && key.charAt(0) >= 'A' && key.charAt(0) <= 'Z') {
            return GLFW.GLFW_KEY_A + key.charAt(0) - 'A';
        }
        if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            return GLFW.GLFW_KEY_0 + key.charAt(0) - '0';
        }
        return switch (key) {
            case "ESCAPE", "ESC" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER", "RETURN" -> GLFW.GLFW_KEY_ENTER;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            default -> throw new BadInput("unknown key " + name.strip());
        };
    }

    /** A verb line that cannot be carried out as typed. */
    private static final class BadInput extends RuntimeException {
        BadInput(String message) {
            super(message);
        }
    }
}
