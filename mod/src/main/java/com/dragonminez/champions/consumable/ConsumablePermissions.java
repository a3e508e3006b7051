package com.dragonminez.champions.consumable;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

/**
 * Reads a Champions permission node for a player, without the modules compiling against Bukkit.
 *
 * <p>This resolves {@code org.bukkit.Bukkit} by reflection and asks the player's permission table.
 * Without Bukkit the answer comes from Forge's permission handler, and falls back to vanilla op
 * permission levels.
 */
final class ConsumablePermissions {

    /**
     * Set before the lookup runs, so a failed lookup is not repeated until reset().
     */
    private static boolean searched;
    /** {@code Bukkit.getPlayer(UUID)}, or {@code null} without Bukkit. */
    private static Method bukkitPlayer;
    /** {@code hasPermission(String)} of a {@code Permissible}, or {@code null} without Bukkit. */
    private static Method hasPermission;

    private ConsumablePermissions() {
    }

    /**
     * Whether {@code player} holds {@code node}. An empty or {@code null} node denies everything, so
     * a typo in the config fails closed.
     */
    static boolean has(ServerPlayer player, String node) {
        if (player == null || node == null || node.isBlank()) return false;
        if (!searched) {
            searched = true;
            try {
                // This overload initializes the class and uses this class's own loader.
                Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
                bukkitPlayer = bukkit.getMethod("getPlayer", UUID.class);
                hasPermission = Class.forName("org.bukkit.permissions.Permissible")
                        .getMethod("hasPermission", String.class);
            } catch (ReflectiveOperationException | LinkageError absent) {
                // Both are cleared, so Bukkit without a usable Permissible counts as no Bukkit at
                // all.
                bukkitPlayer = null;
                hasPermission = null;
            }
        }
        if (bukkitPlayer != null && hasPermission != null) {
            try {
                // When the Bukkit layer is present it alone decides. A player it does not return,
                // or any reflective failure, is denied; Forge is not asked.
                Object online = bukkitPlayer.invoke(null, player.m_20148_());
                return online != null && Boolean.TRUE.equals(hasPermission.invoke(online, node));
            } catch (ReflectiveOperationException | RuntimeException failure) {
                return false;
            }
        }
        // No Bukkit layer: ask Forge, and fall back to a vanilla operator level.
        return forge(player, node);
    }

    /** Resolves {@code node} through Forge's permission handler, or an operator level. */
    private static boolean forge(ServerPlayer player, String node) {
        try {
            if (PermissionAPI.getActivePermissionHandler() != null) {
                // The first registered node with exactly this name and a boolean type decides. A
                // node of another type with the same name is skipped.
                for (PermissionNode<?> raw : PermissionAPI.getRegisteredNodes()) {
                    if (!raw.getNodeName().equals(node)) continue;
                    if (raw.getType() != PermissionTypes.BOOLEAN) continue;
                    @SuppressWarnings("unchecked")
                    PermissionNode<Boolean> found = (PermissionNode<Boolean>) raw;
                    // A null permission value denies.
                    return Boolean.TRUE.equals(PermissionAPI.getPermission(player, found));
                }
            }
        } catch (RuntimeException failure) {
            // A failing permission handler denies.
            return false;
        }
        // No handler, or the node is not registered as a boolean: an operator decides.
        return player.m_20310_(2);
    }

    /** Drops cached lookups so the next check searches again. */
    static void reset() {
        searched = false;
        bukkitPlayer = null;
        hasPermission = null;
    }
}
