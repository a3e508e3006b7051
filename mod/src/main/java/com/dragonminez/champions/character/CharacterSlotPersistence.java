package com.dragonminez.champions.character;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.mixin.common.PlayerListSaveInvoker;
import com.dragonminez.server.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Forces the player's data to disk and reports success only when the capability blocks read back
 * from the player file equal the ones the current data would save.
 */
public final class CharacterSlotPersistence {

    /**
     * The blocks the comparison below reads back; a mismatch in any one of them fails verification.
     */
    static final List<String> VERIFIED_BLOCKS = List.of(
            "DragonWishState", "Stats", "Status",
            "Resources", "Skills", "PlayerQuestData",
            "Character", "BonusStats", "Techniques");

    private CharacterSlotPersistence() {
    }

    /**
     * Writes the vanilla player file, verifies it against the current data, then saves the player
     * through the storage manager. Returns the verification result.
     */
    public static boolean saveNow(ServerPlayer player, StatsData data) {
        ((PlayerListSaveInvoker) player.f_8924_.m_6846_()).champions$savePlayer(player);
        // Verification must follow the vanilla write so it reads the file just written, not an
        // older copy.
        boolean ok = verify(player, data);
        // The storage manager save runs even when verification failed; the result only reports, it
        // never prevents this save.
        StorageManager.savePlayer(player);
        return ok;
    }

    /**
     * Reads the player file from disk and checks that its capability block carries exactly the
     * verified blocks of the current data. Any read failure counts as a mismatch.
     */
    static boolean verify(ServerPlayer player, StatsData data) {
        try {
            // The file is named from the player's id string with ".dat" appended.
            File file = player.f_8924_.m_129843_(LevelResource.f_78176_)
                    .resolve(player.m_20148_() + ".dat").toFile();
            CompoundTag onDisk = NbtIo.m_128937_(file);
            CompoundTag ours = onDisk.m_128469_("ForgeCaps").m_128469_(StatsProvider.ID.toString());
            CompoundTag fresh = data.save();
            for (String block : VERIFIED_BLOCKS) {
                // Only the listed blocks are compared, so other keys in the capability tag may
                // differ without failing.
                if (!Objects.equals(ours.m_128423_(block), fresh.m_128423_(block))) return false;
            }
            return true;
        } catch (IOException | RuntimeException read) {
            return false;
        }
    }
}
