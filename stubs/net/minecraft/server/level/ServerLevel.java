// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a server-side level whose blocks are saved under the world folder.
package net.minecraft.server.level;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** One line per written block, "x y z state", in dimensions/NAMESPACE/PATH/blocks.txt under the world folder. */
    private Path storage() {
        var id = dimension().identifier();
        return server.getWorldPath(LevelResource.ROOT).resolve("dimensions")
                .resolve(id.getNamespace()).resolve(id.getPath()).resolve("blocks.txt");
    }

    /** Reads back the blocks of an earlier save, if any. */
    public void load() {
        Path file = storage();
        if (!Files.exists(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.split(" ", 4);
                blocks.put(new BlockPos(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])),
                        BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, parts[3], false).blockState());
            }
        } catch (IOException readFailed) {
            throw new UncheckedIOException(readFailed);
        } catch (CommandSyntaxException | RuntimeException corrupt) {
            throw new IllegalStateException("unreadable level data in " + file, corrupt);
        }
    }

    /** Writes every block set so far, replacing the previous save in one move. */
    public void save() {
        Path file = storage();
        List<String> lines = new ArrayList<>(blocks.size());
        // Stores each block state as a text line rather than as chunks in Minecraft's region
        // files, so only blocks set through this level are kept.
        blocks.forEach((pos, state) -> lines.add(pos.getX() + " " + pos.getY() + " " + pos.getZ() + " "
                + BlockStateParser.serialize(state)));
        try {
            Files.createDirectories(file.getParent());
            Path written = Files.write(file.resolveSibling("blocks.txt.tmp"), lines);
            Files.move(written, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException writeFailed) {
            throw new UncheckedIOException(writeFailed);
        }
    }
}
