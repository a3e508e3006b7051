package com.dragonminez.champions.planet;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;

/**
 * Adapter for the optional ChampionsCore module. Every call goes through {@link PlanetCoreBridge}; when the module is
 * absent or a call fails, the methods fall back to a neutral result instead of throwing.
 */
public final class PlanetCore {

    public record CoreTarget(UUID id, UUID clanId, String tag, String name, String dimension,
                             BlockPos position, int level, String state,
                             boolean operational, long integrity, long maxIntegrity) {
    }

    private PlanetCore() {
    }

    /**
     * isLoaded is checked first so the bridge is only touched when the module is present. A
     * LinkageError covers its classes being missing.
     */
    public static boolean available() {
        try {
            return ModList.get().isLoaded("championscore") && PlanetCoreBridge.running();
        } catch (RuntimeException | LinkageError absent) {
            return false;
        }
    }

    /** The player's clan, or {@code null} when there is none or ChampionsCore is unavailable. */
    public static UUID clanOf(ServerPlayer player) {
        // Availability is checked again on every call, not cached.
        if (player == null || !available()) return null;
        try {
            return PlanetCoreBridge.clanOf(player.m_20148_());
        } catch (RuntimeException | LinkageError contractDrift) {
            return null;
        }
    }

    public static Set<UUID> members(UUID clan) {
        if (clan == null || !available()) return Set.of();
        try {
            return PlanetCoreBridge.members(clan);
        } catch (RuntimeException | LinkageError contractDrift) {
            return Set.of();
        }
    }

    public static List<CoreTarget> cores() {
        if (!available()) return List.of();
        try {
            return PlanetCoreBridge.cores();
        } catch (RuntimeException | LinkageError contractDrift) {
            return List.of();
        }
    }

    public static CoreTarget core(UUID id) {
        // Returns null when no core has the id, including when cores are unavailable.
        return cores().stream().filter(core -> core.id().equals(id)).findFirst().orElse(null);
    }

    /** Credits rank points to the player's clan, if the player has one. */
    public static void rank(ServerPlayer player, long points, String reason, String label) {
        UUID clan = clanOf(player);
        if (clan != null) rankClan(clan, points, reason, label);
    }

    public static void rankClan(UUID clan, long points, String reason, String label) {
        // Zero points are skipped without calling the module.
        if (clan == null || points == 0L || !available()) return;
        try {
            PlanetCoreBridge.rank(clan, points, reason, label);
        } catch (RuntimeException | LinkageError contractDrift) {
            // A failure in the optional module is ignored.
        }
    }

    public static void damageCore(UUID core, double percent) {
        // The negated comparison also rejects NaN, not just zero and negatives.
        if (core == null || !(percent > 0d) || !available()) return;
        try {
            PlanetCoreBridge.damage(core, percent);
        } catch (RuntimeException | LinkageError contractDrift) {
            // A failure in the optional module is ignored.
        }
    }

    public static long miningLoss(UUID core, double percent) {
        if (core == null || !(percent > 0d) || !available()) return 0L;
        try {
            return PlanetCoreBridge.miningLoss(core, percent);
        } catch (RuntimeException | LinkageError contractDrift) {
            return 0L;
        }
    }

    /** Hands items to the clan's storage through ChampionsCore; returns the input unchanged when that is unavailable. */
    public static List<ItemStack> store(UUID clan, List<ItemStack> items) {
        // Returns the same list when nothing was stored, so the caller still holds every item.
        if (clan == null || items.isEmpty() || !available()) return items;
        try {
            return PlanetCoreBridge.store(clan, items);
        } catch (RuntimeException | LinkageError contractDrift) {
            return items;
        }
    }

    public static void notice(ServerPlayer player, String json) {
        if (player == null || !available()) return;
        try {
            PlanetCoreBridge.notice(player, json);
        } catch (RuntimeException | LinkageError contractDrift) {
            // A failure in the optional module is ignored.
        }
    }
}
