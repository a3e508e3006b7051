/*
 * Queries an optional clan and protection API through reflection, so the mod works whether or not
 * those classes are on the classpath. clanId reports a player's clan. protectsBody decides whether
 * a cosmos body counts as protected by probing a 3-by-3 grid of block positions around where that
 * body sits. When the API is present but misbehaves, both paths fail closed: the clan id becomes
 * empty and the body is reported as protected.
 */
package com.dragonminez.champions.cosmos;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsCosmosCoreIntegration {

    private static final String[] CLAN_CLASSES = {
            "com.dbchampions.core.api.ChampionsClanApi",
            "com.dbchampions.core.api.ChampionsClansApi"
    };
    private static final String[] PROTECTION_CLASSES = {
            "com.dbchampions.core.api.ChampionsProtectionApi",
            "com.dbchampions.core.api.ChampionsBaseCoreApi",
            "com.dbchampions.core.api.ChampionsClanProtectionApi"
    };

    private ChampionsCosmosCoreIntegration() {
    }

    public static String clanId(ServerPlayer player) {
        if (player == null) return "";
        ClanLookup lookup = lookupClan(player.m_20148_());
        return lookup.id();
    }

    /**
     * Classes are tried in order and a missing class moves on to the next. A null or blank id also
     * moves on, while a non-static method or any other throwable, including a missing method,
     * marks the lookup failed. A found id is trimmed and cut to 128 characters.
     */
    private static ClanLookup lookupClan(UUID uuid) {
        if (uuid == null) return new ClanLookup(false, false, "");
        boolean present = false;
        for (String className : CLAN_CLASSES) {
            try {
                Class<?> type = Class.forName(className, false,
                        ChampionsCosmosCoreIntegration.class.getClassLoader());
                present = true;
                Method method = type.getMethod("clanIdOfPlayer", UUID.class);
                if (!Modifier.isStatic(method.getModifiers())) {
                    return new ClanLookup(true, true, "");
                }
                Object result = method.invoke(null, uuid);
                if (result == null) continue;
                String value = result.toString().trim();
                if (value.isBlank()) continue;
                return new ClanLookup(true, false, value.substring(0, Math.min(128, value.length())));
            } catch (ClassNotFoundException ignored) {
            } catch (Throwable ignored) {
                return new ClanLookup(true, true, "");
            }
        }
        // present is true when at least one class loaded, even if none yielded an id.
        return new ClanLookup(present, false, "");
    }

    public static boolean protectsBody(ServerPlayer player, CosmosBodyDefinition definition) {
        if (player == null || definition == null) return false;
        ClanLookup clanLookup = lookupClan(player.m_20148_());
        // A failed clan lookup makes every body count as protected; present and id are not
        // consulted here.
        if (clanLookup.failed()) return true;
        Set<BlockPos> positions = bodyProbePositions(player, definition);
        if (positions.isEmpty()) return false;

        for (String className : PROTECTION_CLASSES) {
            Class<?> type;
            try {
                type = Class.forName(className, false, ChampionsCosmosCoreIntegration.class.getClassLoader());
            } catch (ClassNotFoundException ignored) {
                continue;
            }

            Method method;
            try {
                method = type.getMethod("isProtected", String.class, BlockPos.class);
                // A protection class without a static isProtected(String, BlockPos) is skipped
                // rather than treated as a failure.
                if (!Modifier.isStatic(method.getModifiers())) continue;
            } catch (ReflectiveOperationException ignored) {
                continue;
            }

            try {
                for (BlockPos position : positions) {
                    Object result = method.invoke(null, definition.dimension(), position);
                    // A body is protected as soon as any probe position reports Boolean.TRUE from
                    // any class; any other return value counts as unprotected.
                    if (Boolean.TRUE.equals(result)) return true;
                }
            } catch (InvocationTargetException | IllegalAccessException | RuntimeException failure) {
                // An invocation failure counts as protected, matching the fail-closed clan lookup.
                return true;
            }
        }
        return false;
    }

    private static Set<BlockPos> bodyProbePositions(ServerPlayer player, CosmosBodyDefinition definition) {
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();

        // Bodies in the space dimension or not landable are probed at their space coordinates.
        // Canonical-dimension bodies are probed at their surface coordinates, and the rest at
        // their generated surface cell.
        boolean isSpaceBody = definition.dimension().equals(ChampionsCosmosConfig.get().spaceDimension)
                || !definition.landable();
        int centerX;
        int centerY;
        int centerZ;
        if (isSpaceBody) {
            centerX = floor(definition.x());
            centerY = floor(definition.y());
            centerZ = floor(definition.z());
        } else if (definition.surfaceMode() == CosmosSurfaceMode.CANONICAL_DIMENSION) {
            centerX = floor(definition.surfaceX());
            centerY = floor(definition.surfaceY());
            centerZ = floor(definition.surfaceZ());
        } else {
            ChampionsCosmosSavedData.CellRecord cell = ChampionsCosmosService.surfaceCell(player, definition.id());
            // Without a surface cell there is nothing to probe, and protectsBody then reports the
            // body unprotected.
            if (cell == null) return result;
            centerX = cell.x();
            centerZ = cell.z();
            // Height is m_141937_() of the player's m_284548_() plus one, plus terrain height at
            // the cell origin; if the terrain call throws, that base height is kept.
            centerY = player.m_284548_().m_141937_() + 1;
            try {
                centerY += CosmosSurfaceTerrain.height(cell.seed(), 0, 0, cell.radius());
            } catch (RuntimeException ignored) {
            }
        }

        // The probe offset is the collision radius divided by 8, rounded up and kept within 1 to
        // 8. A radius of 20 gives ceil(2.5) = 3, so nine points sit at offsets -3, 0 and 3 on both
        // axes.
        int radius = Math.max(1, Math.min(8, (int) Math.ceil(definition.collisionRadius() / 8.0D)));
        for (int dx : new int[]{-radius, 0, radius}) {
            for (int dz : new int[]{-radius, 0, radius}) {
                result.add(new BlockPos(centerX + dx, centerY, centerZ + dz));
            }
        }
        return result;
    }

    /**
     * A non-finite coordinate maps to 0, and finite values are floored and limited to plus or
     * minus 29,999,984 before the int cast.
     */
    private static int floor(double value) {
        if (!Double.isFinite(value)) return 0;
        return (int) Math.max(-29_999_984, Math.min(29_999_984, Math.floor(value)));
    }

    /**
     * failed marks an API that is present but unusable.
     */
    private record ClanLookup(boolean present, boolean failed, String id) {
    }
}
