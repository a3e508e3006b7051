/*
 * Answers two questions for the rest of the mod: whether a server player counts as an entrada
 * admin, and whether one player may see another. When a Bukkit-compatible API is found by
 * reflection, its player objects answer both questions. Otherwise admin uses the Forge permission
 * node registered on the gather event, then falls back to the player's m_20310_(2) check, while
 * visibility defaults to true. The reflective lookups are searched for once and cached in static
 * fields that both checks share.
 */
package com.dragonminez.champions.entrada.comando;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.permission.PermissionAPI;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionNode;
import net.minecraftforge.server.permission.nodes.PermissionTypes;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class EntradaPermissoes {

    /**
     * Permission string checked through Bukkit; it equals the node's namespace and path joined,
     * "champions" + "." + "entrada.admin".
     */
    public static final String NO = "champions.entrada.admin";

    /**
     * Default resolver used when no permission handler overrides it: a null player is denied,
     * otherwise the m_20310_(2) result decides.
     */
    static final PermissionNode<Boolean> NODE = new PermissionNode<>(
            "champions", "entrada.admin", PermissionTypes.BOOLEAN,
            (jogador, id, ctx) -> jogador != null && jogador.m_20310_(2));

    /**
     * Set before the lookup is attempted, so a failed reflective search is not repeated on later
     * calls.
     */
    private static boolean procurou;
    private static Method bukkitPlayer;
    private static Method hasPermission;
    private static Method canSee;

    private EntradaPermissoes() { }

    /**
     * admin consults the Forge handler only when NODE is among the registered nodes, so this
     * registration is what enables that path.
     */
    @SubscribeEvent
    public static void nos(PermissionGatherEvent.Nodes e) {
        e.addNodes(NODE);
    }

    public static boolean admin(ServerPlayer jogador) {
        if (jogador == null) return false;
        Object bp = bukkit(jogador.m_20148_());
        // A Bukkit answer takes priority, and a failed reflective call denies rather than falling
        // through to Forge.
        if (bp != null && hasPermission != null) {
            try {
                return Boolean.TRUE.equals(hasPermission.invoke(bp, NO));
            } catch (ReflectiveOperationException | RuntimeException ignorado) {
                return false;
            }
        }
        // Used only when a handler is active and NODE is registered; a runtime failure here
        // denies.
        try {
            if (PermissionAPI.getActivePermissionHandler() != null
                    && PermissionAPI.getRegisteredNodes().contains(NODE)) {
                return Boolean.TRUE.equals(PermissionAPI.getPermission(jogador, NODE));
            }
        } catch (RuntimeException ignorado) {
            return false;
        }
        // Reached when neither Bukkit nor an active Forge handler with NODE gave an answer.
        return jogador.m_20310_(2);
    }

    /**
     * Visibility is permissive: no Bukkit, no Bukkit player on either side, or a failed call all
     * yield true. Both arguments are dereferenced at once, so neither may be null.
     */
    public static boolean podeVer(ServerPlayer quem, ServerPlayer alvo) {
        Object bukkitQuem = bukkit(quem.m_20148_());
        Object bukkitAlvo = bukkit(alvo.m_20148_());
        if (bukkitQuem == null || bukkitAlvo == null || canSee == null) return true;
        try {
            return Boolean.TRUE.equals(canSee.invoke(bukkitQuem, bukkitAlvo));
        } catch (ReflectiveOperationException | RuntimeException ignorado) {
            return true;
        }
    }

    // Resolves the Bukkit player through reflection when running on a Bukkit-compatible server.
    private static Object bukkit(UUID id) {
        // On any failure only bukkitPlayer is cleared, which is enough: bukkit then always returns
        // null, and both callers skip hasPermission and canSee.
        if (!procurou) {
            procurou = true;
            try {
                bukkitPlayer = Class.forName("org.bukkit.Bukkit").getMethod("getPlayer", UUID.class);
                hasPermission = Class.forName("org.bukkit.permissions.Permissible").getMethod("hasPermission", String.class);
                Class<?> jogadorBukkit = Class.forName("org.bukkit.entity.Player");
                canSee = jogadorBukkit.getMethod("canSee", jogadorBukkit);
            } catch (ReflectiveOperationException | LinkageError ausente) {
                bukkitPlayer = null;
            }
        }
        if (bukkitPlayer == null) return null;
        try {
            // Static call, so the target is null; a player with that UUID who isn't online comes
            // back as null.
            return bukkitPlayer.invoke(null, id);
        } catch (ReflectiveOperationException | RuntimeException ignorado) {
            return null;
        }
    }
}
