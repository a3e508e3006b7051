/*
 * Fully heals a mob once per operation id, then reads the saved region file back from disk to
 * confirm that the mob's stored data carries that id as a receipt. heal returns DENIED for a mob
 * outside a server level, a malformed id, or a first heal that cannot go ahead. It returns
 * UNAVAILABLE when the chunk cannot be stored or the receipt is not found on disk, and APPROVED
 * otherwise. Mobs with exact health heal through ChampionsExactHealthService, others through
 * vanilla health.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.mixin.common.SoulEntityManagerAccessor;
import com.dragonminez.mixin.common.SoulEntityStorageAccessor;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;

final class SoulSenzuHealing {
    private static final String RECEIPT = "ChampionsSoulSenzuHeal";

    static String heal(Mob mob, String operationId) {
        // Ids must be 1 to 64 ASCII letters, digits or hyphens.
        if (!(mob.m_9236_() instanceof ServerLevel world) || !operationId.matches("[a-zA-Z0-9-]{1,64}")) {
            return "DENIED";
        }
        // If the receipt already holds this id, the heal is skipped and only persistence is
        // checked again, so a retry never heals twice.
        if (!operationId.equals(mob.getPersistentData().m_128461_(RECEIPT))) {
            if (!mob.m_6084_() || mob.m_213877_()) return "DENIED";
            if (!(ChampionsExactHealthService.isManaged(mob)
                    ? ChampionsExactHealthService.fullHeal(mob)
                    : heal(mob))) return "DENIED";
            mob.getPersistentData().m_128359_(RECEIPT, operationId);
        }
        // Force the entity chunk to disk and confirm the receipt was persisted in the region file.
        try {
            PersistentEntitySectionManager<Entity> manager =
                    ((SoulEntityManagerAccessor) world).champions$getEntityManager();
            SoulEntityStorageAccessor storage = (SoulEntityStorageAccessor) manager;
            if (!storage.champions$storeChunk(mob.m_146902_().m_45588_(), entity -> {})) {
                return "UNAVAILABLE";
            }
            // Called on the storage after the chunk is stored and before the region file is
            // opened, so the read below can see the new receipt.
            storage.champions$getStorage().m_182219_(true);
            Path root = world.m_7654_().m_129843_(LevelResource.f_78182_);
            Path directory = DimensionType.m_196975_(world.m_46472_(), root).resolve("entities");
            ChunkPos chunk = mob.m_146902_();
            Path file = directory.resolve("r." + chunk.m_45610_() + "." + chunk.m_45612_() + ".mca");
            if (!Files.isRegularFile(file)) return "UNAVAILABLE";
            try (RegionFile region = new RegionFile(file, directory, true);
                 DataInputStream in = region.m_63645_(chunk)) {
                if (in == null) return "UNAVAILABLE";
                // Searches the chunk's saved entity list for one whose UUID matches the mob and
                // whose ForgeData holds the same receipt.
                ListTag entities = NbtIo.m_128928_(in).m_128437_("Entities", 10);
                for (int i = 0; i < entities.size(); i++) {
                    CompoundTag entity = entities.m_128728_(i);
                    if (entity.m_128403_("UUID") && entity.m_128342_("UUID").equals(mob.m_20148_())
                            && operationId.equals(entity.m_128469_("ForgeData").m_128461_(RECEIPT))) {
                        return "APPROVED";
                    }
                }
                return "UNAVAILABLE";
            }
        } catch (IOException | RuntimeException failure) {
            return "UNAVAILABLE";
        }
    }

    /**
     * Sets health to the maximum and reports whether current health now equals it.
     */
    private static boolean heal(Mob mob) {
        mob.m_21153_(mob.m_21233_());
        return mob.m_21223_() == mob.m_21233_();
    }
}
