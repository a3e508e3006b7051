/*
 * Queues players whose character switch has been committed and, at the end of a later server tick,
 * teleports each still-valid queued player to a spawn point before calling
 * CharacterSlotService.afterSwitchSaved. When a Skript plugin is enabled under Bukkit, the spawn
 * is read through reflection from the variables cc.core.spawn and spawn, which are passed to
 * CharacterSpawnPolicy.resolve as suppliers together with the level spawn; otherwise the level
 * spawn is used directly. Each candidate goes through valid before it is returned. The static
 * queue is emptied every tick and also drained on logout and on server stop.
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
 * Moves players to the configured or world spawn at the end of the server tick after a character switch.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CharacterSpawnService {
    /**
     * Keyed by player UUID in insertion order, so a second commit for the same player replaces the
     * stored instance, and players are handled in the order they first committed.
     */
    private static final Map<UUID, ServerPlayer> PENDING = new LinkedHashMap<>();

    private CharacterSpawnService() {}

    /**
     * Players for whom EntradaService.personagemTrocado is true are not queued here.
     */
    public static void committed(ServerPlayer player) {
        if (!EntradaService.personagemTrocado(player)) {
            PENDING.put(player.m_20148_(), player);
        }
    }

    /**
     * Lowest priority and the END phase put the relocation after other handlers of the same tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }

        // Iterates a snapshot so entries can be removed during the loop; a player committed while
        // the loop runs waits for the next tick.
        for (ServerPlayer player : List.copyOf(PENDING.values())) {
            PENDING.remove(player.m_20148_());
            // The stored object must still be the instance the server's m_6846_().m_11259_ returns
            // for that UUID, otherwise the reference is stale and skipped without a warning.
            if (player.m_9232_() || event.getServer().m_6846_().m_11259_(player.m_20148_()) != player
                    || EntradaService.personagemTrocado(player)) {
                continue;
            }
            // A player that fails m_6084_ or has a non-null guarda is dropped from the queue with
            // a warning and is not retried.
            if (!player.m_6084_() || EntradaService.guarda(player) != null) {
                LogUtils.getLogger()
                        .warn("[Character spawn] Relocation blocked after switch for {}", player.m_36316_().getName());
                continue;
            }
            // afterSwitchSaved runs only when the teleport is confirmed to have landed at the
            // target.
            if (moveToSpawn(player)) {
                CharacterSlotService.afterSwitchSaved(player);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        PENDING.clear();
    }

    /**
     * Teleports the player to the resolved spawn and returns whether it actually arrived there.
     */
    public static boolean moveToSpawn(ServerPlayer player) {
        // Requires a non-null player that passes m_6084_, fails m_9232_, and whose f_8924_ passes
        // m_18695_.
        if (player == null || player.m_9232_() || !player.m_6084_() || !player.f_8924_.m_18695_()) {
            return false;
        }
        Target target = resolve(player.f_8924_);
        if (target == null) {
            return false;
        }
        player.m_8999_(target.level, target.x, target.y, target.z, target.yaw, target.pitch);
        // Arrival is checked after the call because m_8999_ can end somewhere else; the player
        // must be in the target level and within 0.25 of the target by m_82531_.
        boolean arrived = player.m_284548_() == target.level
                && player.m_20182_().m_82531_(target.x, target.y, target.z) < 0.25D;
        if (arrived) {
            // Only after a confirmed arrival are the velocity set to Vec3.f_82478_ and f_19789_
            // reset.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0f;
        } else {
            LogUtils.getLogger().warn("[Character spawn] Teleport cancelled or redirected for {}",
                    player.m_36316_().getName());
        }
        return arrived;
    }

    /**
     * Keeps a player already standing at the resolved spawn in place, otherwise teleports it there.
     */
    public static boolean stayOrMoveToSpawn(ServerPlayer player) {
        if (player == null || player.m_9232_() || !player.m_6084_() || !player.f_8924_.m_18695_()) {
            return false;
        }
        Target target = resolve(player.f_8924_);
        if (target == null) {
            return false;
        }
        // Uses the same arrival test as moveToSpawn so that a player already there is not
        // teleported again.
        if (player.m_284548_() == target.level
                && player.m_20182_().m_82531_(target.x, target.y, target.z) < 0.25D) {
            // Already at the spawn: only clear motion and fall distance.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0f;
            return true;
        }
        // moveToSpawn repeats the preconditions and resolves the target a second time.
        return moveToSpawn(player);
    }

    /**
     * Returns the level key, x, y, z and yaw separated by spaces, without pitch, or an empty
     * string when there is no server or no valid target; for example a level spawn block at 10,
     * 64, -3 prints x 10.5, y 64.0 and z -2.5.
     */
    public static String describeSpawn(MinecraftServer server) {
        Target target = server == null ? null : resolve(server);
        return target == null ? "" : target.level.m_46472_().m_135782_() + " "
                + target.x + " " + target.y + " " + target.z + " " + target.yaw;
    }

    private record Target(ServerLevel level, double x, double y, double z, float yaw, float pitch) {}

    /**
     * Every failure path ends in the level spawn, and only reflection errors other than a missing
     * class are logged.
     */
    private static Target resolve(MinecraftServer server) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object manager = bukkit.getMethod("getPluginManager").invoke(null);
            Class<?> managerType = Class.forName("org.bukkit.plugin.PluginManager");
            Object plugin = managerType.getMethod("getPlugin", String.class).invoke(manager, "Skript");
            Class<?> pluginType = Class.forName("org.bukkit.plugin.Plugin");
            if (plugin != null && Boolean.TRUE.equals(pluginType.getMethod("isEnabled").invoke(plugin))) {
                ClassLoader loader = plugin.getClass().getClassLoader();
                // Skript classes are loaded through the plugin's own class loader; Event is loaded
                // without initialization, only to build the method signature.
                Class<?> variables = Class.forName("ch.njol.skript.variables.Variables", true, loader);
                Method get = variables.getMethod("getVariable", String.class,
                        Class.forName("org.bukkit.event.Event", false, loader), boolean.class);
                // The configured variables and the level spawn are handed over as lazy suppliers
                // in this order, and CharacterSpawnPolicy chooses among them.
                return CharacterSpawnPolicy.resolve(
                        () -> configured(server, get, "cc.core.spawn"),
                        () -> configured(server, get, "spawn"),
                        () -> worldSpawn(server));
            }
        } catch (ClassNotFoundException noBukkit) {
            // Bukkit or Skript is not available; the world spawn is used.
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            LogUtils.getLogger().warn("[Character spawn] Cannot read configured spawn; using world spawn", ex);
        }
        return worldSpawn(server);
    }

    /**
     * Returns null when the variable is unset, is not a Location, has no world, or maps to a
     * ServerLevel other than the one the server holds for that key; reflection errors are logged
     * with the key and also give null.
     */
    private static Target configured(MinecraftServer server, Method get, String key) {
        try {
            // Arguments are the variable name, a null event and false.
            Object location = get.invoke(null, key, null, false);
            if (location == null) {
                return null;
            }
            Class<?> type = Class.forName("org.bukkit.Location");
            if (!type.isInstance(location)) {
                return null;
            }
            Object world = type.getMethod("getWorld").invoke(location);
            if (world == null) {
                return null;
            }
            Object handle = world.getClass().getMethod("getHandle").invoke(world);
            // The handle must be the very level instance the server returns for its key, so a
            // foreign level object is rejected.
            if (!(handle instanceof ServerLevel level) || server.m_129880_(level.m_46472_()) != level) {
                return null;
            }
            double x = ((Number) type.getMethod("getX").invoke(location)).doubleValue();
            double y = ((Number) type.getMethod("getY").invoke(location)).doubleValue();
            double z = ((Number) type.getMethod("getZ").invoke(location)).doubleValue();
            float yaw = ((Number) type.getMethod("getYaw").invoke(location)).floatValue();
            float pitch = ((Number) type.getMethod("getPitch").invoke(location)).floatValue();
            return valid(new Target(level, x, y, z, yaw, pitch));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            LogUtils.getLogger().warn("[Character spawn] Invalid or unavailable configured location {}", key, ex);
            return null;
        }
    }

    /**
     * Takes the spawn block of server.m_129783_(), centred on x and z with +0.5, uses y as is, yaw
     * from m_220361_ and pitch 0.
     */
    private static Target worldSpawn(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        if (level == null) {
            return null;
        }
        BlockPos pos = level.m_220360_();
        return valid(new Target(level, pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                level.m_220361_(), 0.0f));
    }

    /**
     * The target must pass CharacterSpawnPolicy.valid with the level's m_141937_ and m_151558_ as
     * bounds, and its block position must pass m_6857_().m_61937_; otherwise null.
     */
    private static Target valid(Target target) {
        return CharacterSpawnPolicy.valid(target.x, target.y, target.z, target.yaw, target.pitch,
                target.level.m_141937_(), target.level.m_151558_())
                && target.level.m_6857_().m_61937_(BlockPos.m_274561_(target.x, target.y, target.z))
                ? target : null;
    }
}
