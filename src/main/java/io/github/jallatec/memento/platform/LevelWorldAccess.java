/*
 * Reads and writes block states in the server's running levels. A dimension reference is matched
 * to a level by scanning all levels, and chunk coordinates are derived from block positions. Reads
 * and writes both require the target chunk to be loaded already, so nothing is loaded as a side
 * effect. An unknown dimension, an unloaded chunk or a state that cannot be parsed gives an empty
 * result or false instead of an exception.
 */
package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.BlockPosition;
import io.github.jallatec.memento.api.BlockStateSnapshot;
import io.github.jallatec.memento.api.DimensionRef;
import io.github.jallatec.memento.restore.WorldMutator;
import io.github.jallatec.memento.restore.WorldStateReader;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Reads and writes blocks in the levels a server is currently running. */
public final class LevelWorldAccess implements WorldStateReader, WorldMutator {

   private final MinecraftServer server;

   public LevelWorldAccess(MinecraftServer server) {
      this.server = server;
   }

   @Override
   public Optional<BlockStateSnapshot> readState(DimensionRef dimension, BlockPosition position) {
      // Null means no running level matches the reference.
      ServerLevel level = levelOf(dimension);
      if (level == null) {
         return Optional.empty();
      }
      BlockPos pos = toBlockPos(position);
      if (!isLoaded(level, pos)) {
         // Chunks are never loaded just to read them.
         return Optional.empty();
      }
      return Optional.of(BlockStates.snapshot(level.getBlockState(pos)));
   }

   @Override
   public boolean holdsBlockEntity(DimensionRef dimension, BlockPosition position) {
      ServerLevel level = levelOf(dimension);
      if (level == null) {
         return false;
      }
      BlockPos pos = toBlockPos(position);
      // The loaded check runs first, so an unloaded chunk is never asked for a block entity.
      return isLoaded(level, pos) && level.getBlockEntity(pos) != null;
   }

   @Override
   public boolean setState(DimensionRef dimension, BlockPosition position, BlockStateSnapshot state) {
      ServerLevel level = levelOf(dimension);
      if (level == null) {
         return false;
      }
      // A snapshot that does not parse into a block state is reported as not set.
      Optional<BlockState> parsed = BlockStates.parse(state);
      if (parsed.isEmpty()) {
         return false;
      }
      BlockPos pos = toBlockPos(position);
      // Blocks in unloaded chunks are left alone.
      return isLoaded(level, pos) && level.setBlock(pos, parsed.get(), Block.UPDATE_ALL);
   }

   private ServerLevel levelOf(DimensionRef dimension) {
      // A linear scan over the levels, returning the first one whose reference equals the
      // argument.
      for (ServerLevel level : server.getAllLevels()) {
         if (Dimensions.of(level).equals(dimension)) {
            return level;
         }
      }
      return null;
   }

   private static boolean isLoaded(ServerLevel level, BlockPos pos) {
      // An arithmetic shift by 4 gives the chunk coordinate and floors negative values: x = 17
      // gives chunk 1, and x = -1 gives chunk -1.
      return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
   }

   private static BlockPos toBlockPos(BlockPosition position) {
      return new BlockPos(position.x(), position.y(), position.z());
   }
}
