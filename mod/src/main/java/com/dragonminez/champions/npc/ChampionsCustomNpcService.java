/*
 * Static entry points that turn a custom NPC, found in a named dimension by numeric entity id or
 * UUID, or a stored clone template, into a new ChampionsNpcFighterEntity, and that test for or
 * remove such fighters by UUID. Each public method first resolves the dimension string to a
 * ServerLevel and parses any UUID, and a failed check yields an empty string or false. Conversion
 * snapshots the source into a ChampionsNpcProfile, overlays an optional override, and spawns the
 * fighter at the source's position and yaw. Methods that create or discard entities act only on
 * the server thread.
 */
package com.dragonminez.champions.npc;

import com.dragonminez.common.init.MainEntities;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsCustomNpcService {
    private ChampionsCustomNpcService() {
    }

    public static boolean available() {
        return CustomNpcReflection.available();
    }

    /**
     * Returns the new fighter's UUID string, or an empty string when the dimension does not
     * resolve or conversion fails; a missing entity is still passed on, and convert rejects it
     * through isCustomNpc.
     */
    public static String convertByEntityId(String dimensionId, int entityId, boolean removeSource, ChampionsNpcProfile override) {
        ServerLevel level = level(dimensionId);
        return level == null ? "" : convert(level, level.m_6815_(entityId), removeSource, override);
    }

    public static String convertByUuid(String dimensionId, String rawUuid, boolean removeSource, ChampionsNpcProfile override) {
        ServerLevel level = level(dimensionId);
        UUID uuid = uuid(rawUuid);
        return level == null || uuid == null ? "" : convert(level, level.m_8791_(uuid), removeSource, override);
    }

    /**
     * Spawns at the given coordinates from the clone stored under tab and cloneName, using the
     * clone's yaw, or 0 when no template entity comes back.
     */
    public static String spawnFromClone(String dimensionId, int tab, String cloneName,
                                        double x, double y, double z, ChampionsNpcProfile override) {
        ServerLevel level = level(dimensionId);
        if (level == null || !onServerThread(level)) {
            return "";
        }
        Entity template = CustomNpcReflection.cloneTemplate(level, tab, cloneName);
        ChampionsNpcProfile base = CustomNpcReflection.snapshot(template);
        if (base == null) {
            return "";
        }
        float yaw = template == null ? 0F : template.m_146908_();
        return spawn(level, x, y, z, yaw, merge(base, override));
    }

    /**
     * Read-only, so unlike remove it skips the server-thread check; false for an unknown
     * dimension, a malformed UUID or any entity that is not a fighter.
     */
    public static boolean isFighter(String dimensionId, String rawUuid) {
        ServerLevel level = level(dimensionId);
        UUID uuid = uuid(rawUuid);
        return level != null && uuid != null
                && level.m_8791_(uuid) instanceof ChampionsNpcFighterEntity;
    }

    public static boolean remove(String dimensionId, String rawUuid) {
        ServerLevel level = level(dimensionId);
        UUID uuid = uuid(rawUuid);
        if (level == null || uuid == null || !onServerThread(level)) {
            return false;
        }
        Entity entity = level.m_8791_(uuid);
        // Only fighters are discarded, so the UUID of a player or an unconverted NPC returns false
        // and leaves that entity alone.
        if (!(entity instanceof ChampionsNpcFighterEntity)) {
            return false;
        }
        entity.m_146870_();
        return true;
    }

    private static String convert(ServerLevel level, Entity source, boolean removeSource, ChampionsNpcProfile override) {
        if (!onServerThread(level) || !CustomNpcReflection.isCustomNpc(source)) {
            return "";
        }
        ChampionsNpcProfile base = CustomNpcReflection.snapshot(source);
        if (base == null) {
            return "";
        }
        String converted = spawn(level, source.m_20185_(), source.m_20186_(), source.m_20189_(),
                source.m_146908_(), merge(base, override));
        // The source is discarded only after the fighter was added to the level, so a failed spawn
        // keeps the original NPC.
        if (!converted.isEmpty() && removeSource) {
            source.m_146870_();
        }
        return converted;
    }

    private static String spawn(ServerLevel level, double x, double y, double z,
                                float yaw, ChampionsNpcProfile profile) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return "";
        }
        ChampionsNpcFighterEntity fighter = MainEntities.CHAMPIONS_NPC_FIGHTER.get().m_20615_(level);
        if (fighter == null) {
            return "";
        }
        // Position, yaw and profile are set before the entity joins the level, with pitch fixed at
        // 0; the UUID is returned only if the level accepted it.
        fighter.m_7678_(x, y, z, yaw, 0F);
        fighter.applyProfile(profile);
        return level.m_7967_(fighter) ? fighter.m_20148_().toString() : "";
    }

    /**
     * Blank name, model or texture in the override keep the base values, but every other field
     * comes from the override as is, so an override battlePower of 0 replaces the snapshot's value
     * with 0.
     */
    private static ChampionsNpcProfile merge(ChampionsNpcProfile base, ChampionsNpcProfile override) {
        if (override == null) {
            return base;
        }
        return new ChampionsNpcProfile(
                override.name().isBlank() ? base.name() : override.name(),
                override.model().isBlank() ? base.model() : override.model(),
                override.texture().isBlank() ? base.texture() : override.texture(),
                override.battlePower(), override.health(), override.kiDamage(),
                override.movementSpeed(), override.meleeDamage(), override.defense(),
                override.aiTier(), override.kiMoves(), override.noRanged()
        );
    }

    /**
     * Null when no server is running, or when the trimmed id is null or not a valid resource
     * location.
     */
    private static ServerLevel level(String dimensionId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ResourceLocation id = dimensionId == null ? null : ResourceLocation.m_135820_(dimensionId.trim());
        return server == null || id == null
                ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    private static boolean onServerThread(ServerLevel level) {
        return level != null && level.m_7654_().m_18695_();
    }

    /**
     * Surrounding whitespace is allowed; null or malformed input gives null instead of an
     * exception.
     */
    private static UUID uuid(String raw) {
        try {
            return raw == null ? null : UUID.fromString(raw.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
