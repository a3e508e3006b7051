/*
 * Answers permission-node checks for fast travel. When Bukkit classes are present and the player
 * is online there, Bukkit's hasPermission decides. Otherwise a registered boolean Forge node with
 * that name is queried through PermissionAPI. Failing both, it falls back to the player's
 * m_20310_(2) check. The reflective lookups are done once and cached in static fields until reset.
 */
package com.dragonminez.champions.cosmos.fasttravel;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

public final class FastTravelPermissions {

    public static final String ADMIN = "champions.fasttravel.admin";

    /**
     * Becomes true after the first lookup attempt, so a missing Bukkit costs only one failed class
     * search.
     */
    private static boolean searched;
    private static Method bukkitPlayer;
    private static Method hasPermission;

    private FastTravelPermissions() {}

    public static boolean has(ServerPlayer player, String node) {
        // An empty or blank node means no restriction, so config permissions left as "" let
        // everyone through.
        if (node == null || node.isBlank()) return true;
        if (player == null) return false;
        if (!searched) {
            searched = true;
            try {
                bukkitPlayer = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class);
                hasPermission = Class.forName("org.bukkit.permissions.Permissible")
                        .getMethod("hasPermission", String.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                bukkitPlayer = null;
                hasPermission = null;
            }
        }
        if (bukkitPlayer != null && hasPermission != null) {
            try {
                Object online = bukkitPlayer.invoke(null, player.m_20148_());
                // A player Bukkit cannot find gives null and falls through to the Forge path
                // instead of being denied.
                if (online != null) return Boolean.TRUE.equals(hasPermission.invoke(online, node));
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // An error while invoking Bukkit denies instead of trying Forge.
                return false;
            }
        }
        try {
            if (PermissionAPI.getActivePermissionHandler() != null) {
                // Only a node with the exact name and BOOLEAN type is used; a node with that name
                // but another type is skipped and the check can reach the final fallback.
                for (PermissionNode<?> registered : PermissionAPI.getRegisteredNodes()) {
                    if (!registered.getNodeName().equals(node)
                            || registered.getType() != PermissionTypes.BOOLEAN) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    PermissionNode<Boolean> bool = (PermissionNode<Boolean>) registered;
                    return Boolean.TRUE.equals(PermissionAPI.getPermission(player, bool,
                            new PermissionDynamicContext<?>[0]));
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        // No matching permission node: fall back to operator level 2
        return player.m_20310_(2);
    }

    public static boolean admin(ServerPlayer player) {
        // If ADMIN has no matching node, has returns the same m_20310_(2) result already checked
        // here.
        return player != null && (player.m_20310_(2) || has(player, ADMIN));
    }

    /**
     * Clears the cache so the next has call searches for Bukkit again.
     */
    static void reset() {
        searched = false;
        bukkitPlayer = null;
        hasPermission = null;
    }
}
