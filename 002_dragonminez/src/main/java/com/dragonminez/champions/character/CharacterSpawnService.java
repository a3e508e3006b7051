/*
 * Queues players after a committed character switch and later moves each one to a spawn point, at
 * the end of a server tick. The committed method fills the static PENDING map. The tick handler
 * drains it, and the logout and stop handlers discard entries. For each queued player, moveToSpawn
 * gets a Target from resolve and teleports the player. It then checks where the player ended up,
 * and only a confirmed arrival leads to CharacterSlotService.afterSwitchSaved. resolve reads the
 * Skript variables cc.core.spawn and then spawn through reflection into Bukkit. If neither yields
 * a valid location, or Bukkit or Skript is absent or disabled, it uses the spawn of the level
 * returned by m_129783_.
 */
package com.dragonminez.champions.character;

import com.dragonminez.champions.entrada.EntradaService;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moves players to the spawn after a committed character switch. Players are queued
 * and relocated at the end of a server tick.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CharacterSpawnService {
    /**
     * Keyed by the player's UUID, so repeated commits for one player collapse into one entry.
     * Re-putting an existing key keeps its original insertion position in the LinkedHashMap.
     */
    private static final Map<UUID, ServerPlayer> PENDING = new LinkedHashMap<>();

    private CharacterSpawnService() {}

    /**
     * Does nothing when EntradaService.personagemTrocado reports true for the player. Otherwise
     * the relocation waits for the next END phase of the server tick.
     */
    public static void committed(ServerPlayer player) {
        if (!EntradaService.personagemTrocado(player)) {
            PENDING.put(player.m_20148_(), player);
        }
    }

    /**
     * LOWEST priority makes this run after handlers of the same event registered at higher
     * priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        // Iterating a copy lets entries be removed inside the loop without a
        // ConcurrentModificationException.
        for (ServerPlayer player : List.copyOf(PENDING.values())) {
            // The entry is removed before any check, so a player who fails a check is dropped
            // rather than retried on the next tick.
            PENDING.remove(player.m_20148_());
            // The identity comparison skips a stale ServerPlayer object whose UUID the player list
            // now maps to a different instance. Skipped players are not logged.
            if (!player.m_9232_()
                    && event.getServer().m_6846_().m_11259_(player.m_20148_()) == player
                    && !EntradaService.personagemTrocado(player)) {
                // A player who fails the m_6084_ check, or who has a non-null
                // EntradaService.guarda result, is not moved and only a warning is logged.
                if (player.m_6084_() && EntradaService.guarda(player) == null) {
                    // afterSwitchSaved runs only when the teleport is confirmed. A cancelled or
                    // redirected teleport leaves the switch without that follow-up.
                    if (moveToSpawn(player)) {
                        CharacterSlotService.afterSwitchSaved(player);
                    }
                } else {
                    LogUtils.getLogger().warn(
                            "[Character spawn] Relocation blocked after switch for {}",
                            player.m_36316_().getName());
                }
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the queued entry so a later tick never touches a logged-out player object.
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // The map is static, so it is cleared to keep no player objects across a server stop.
        PENDING.clear();
    }

    /** Returns whether the teleport reached the spawn. */
    public static boolean moveToSpawn(ServerPlayer player) {
        // Returns false without teleporting for a null player, or when the m_9232_, m_6084_ or
        // level m_18695_ check fails.
        if (player == null || player.m_9232_() || !player.m_6084_()
                || !player.f_8924_.m_18695_()) return false;
        Target target = resolve(player.f_8924_);
        if (target == null) return false;
        player.m_8999_(target.level, target.x, target.y, target.z,
                target.yaw, target.pitch);
        // The teleport may be cancelled or redirected; check where the player actually is.
        boolean delivered = player.m_284548_() == target.level
                && player.m_20182_().m_82531_(target.x, target.y, target.z) < 0.25D;
        if (delivered) {
            // Zeroes the motion vector and field f_19789_ only after a confirmed arrival.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
        } else {
            LogUtils.getLogger().warn(
                    "[Character spawn] Teleport cancelled or redirected for {}",
                    player.m_36316_().getName());
        }
        return delivered;
    }

    private record Target(ServerLevel level, double x, double y, double z,
                          float yaw, float pitch) {}

    /**
     * A ClassNotFoundException means Bukkit is not on the classpath, so the world spawn is used
     * without a warning. Any other reflective or linkage failure is logged and also falls back to
     * the world spawn.
     */
    private static Target resolve(MinecraftServer server) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object manager = bukkit.getMethod("getPluginManager").invoke(null);
            Class<?> managerType = Class.forName("org.bukkit.plugin.PluginManager");
            Object plugin = managerType.getMethod("getPlugin", String.class).invoke(manager, "Skript");
            Class<?> pluginType = Class.forName("org.bukkit.plugin.Plugin");
            if (plugin == null || !Boolean.TRUE.equals(pluginType.getMethod("isEnabled").invoke(plugin))) {
                return worldSpawn(server);
            }
            // Skript classes are loaded through the plugin's own class loader, since they may not
            // be visible from this class's loader.
            ClassLoader loader = plugin.getClass().getClassLoader();
            Class<?> variables = Class.forName("ch.njol.skript.variables.Variables", true, loader);
            Method get = variables.getMethod("getVariable", String.class,
                    Class.forName("org.bukkit.event.Event", false, loader), boolean.class);
            return CharacterSpawnPolicy.resolve(
                    () -> configured(server, get, "cc.core.spawn"),
                    () -> configured(server, get, "spawn"),
                    () -> worldSpawn(server));
        } catch (ClassNotFoundException ignored) {
            return worldSpawn(server);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LogUtils.getLogger().warn("[Character spawn] Cannot read configured spawn; using world spawn", exception);
            return worldSpawn(server);
        }
    }

    /**
     * Calls the static Skript getVariable with a null event and false. Any failure or mismatch
     * yields null, which lets CharacterSpawnPolicy.resolve try the next supplier.
     */
    private static Target configured(MinecraftServer server, Method get, String name) {
        try {
            Object location = get.invoke(null, name, null, false);
            if (location == null) return null;
            Class<?> locationType = Class.forName("org.bukkit.Location");
            if (!locationType.isInstance(location)) return null;
            Object bukkitWorld = locationType.getMethod("getWorld").invoke(location);
            if (bukkitWorld == null) return null;
            Object handle = bukkitWorld.getClass().getMethod("getHandle").invoke(bukkitWorld);
            // The handle is accepted only if the server returns this very object for the level's
            // key.
            if (!(handle instanceof ServerLevel level)
                    || server.m_129880_(level.m_46472_()) != level) return null;
            double x = ((Number) locationType.getMethod("getX").invoke(location)).doubleValue();
            double y = ((Number) locationType.getMethod("getY").invoke(location)).doubleValue();
            double z = ((Number) locationType.getMethod("getZ").invoke(location)).doubleValue();
            float yaw = ((Number) locationType.getMethod("getYaw").invoke(location)).floatValue();
            float pitch = ((Number) locationType.getMethod("getPitch").invoke(location)).floatValue();
            return valid(new Target(level, x, y, z, yaw, pitch));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            LogUtils.getLogger().warn(
                    "[Character spawn] Invalid or unavailable configured location {}", name, exception);
            return null;
        }
    }

    /**
     * Centres the target on the spawn block. For example, block (10, 64, -3) becomes (10.5, 64,
     * -2.5) with pitch 0.
     */
    private static Target worldSpawn(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        if (level == null) return null;
        BlockPos spawn = level.m_220360_();
        return valid(new Target(level, spawn.m_123341_() + 0.5D, spawn.m_123342_(),
                spawn.m_123343_() + 0.5D, level.m_220361_(), 0.0F));
    }

    /**
     * A target passes only if all coordinates are finite, |x| and |z| are under 30,000,000, and y
     * lies in [m_141937_, m_151558_). Its block position must also pass the level's
     * m_6857_().m_61937_ check. A failing target becomes null.
     */
    private static Target valid(Target target) {
        return CharacterSpawnPolicy.valid(target.x, target.y, target.z, target.yaw, target.pitch,
                target.level.m_141937_(), target.level.m_151558_())
                && target.level.m_6857_().m_61937_(BlockPos.m_274561_(target.x, target.y, target.z))
                ? target : null;
    }
}
