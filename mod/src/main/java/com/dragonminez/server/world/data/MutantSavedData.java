package com.dragonminez.server.world.data;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The world's record of mutant holders: the players whose account carries the mutant trait. It
 * is kept with the world, apart from any one character, so switching character slots never loses
 * or re-rolls the trait.
 */
public final class MutantSavedData extends SavedData {
    private static final String FILE = "dragonminez_mutants";

    private final Set<UUID> holders = new LinkedHashSet<>();

    public static MutantSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(MutantSavedData::load, MutantSavedData::new, FILE);
    }

    public static MutantSavedData load(CompoundTag tag) {
        MutantSavedData data = new MutantSavedData();
        // Each holder is an int-array tag, the way UUIDs are stored.
        ListTag list = tag.m_128437_("Holders", Tag.TAG_INT_ARRAY);
        for (int i = 0; i < list.size(); i++) {
            try {
                data.holders.add(NbtUtils.m_129233_(list.get(i)));
            } catch (IllegalArgumentException ignored) {
                // A damaged entry is dropped; the others load.
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (UUID holder : holders) list.add(NbtUtils.m_129226_(holder));
        tag.m_128365_("Holders", list);
        return tag;
    }

    public boolean isHolder(UUID player) {
        return player != null && holders.contains(player);
    }

    /** Records the player as a holder; returns whether it was new. */
    public boolean addHolder(UUID player) {
        if (player == null || !holders.add(player)) return false;
        m_77762_();
        return true;
    }
}
