// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent BUNDLE_INSERT_FAIL = of("item.bundle.insert_fail");

    private SoundEvents() {
    }

    private static SoundEvent of(String path) {
        // Only builds the event; the game also registers it.
        return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path));
    }
}
