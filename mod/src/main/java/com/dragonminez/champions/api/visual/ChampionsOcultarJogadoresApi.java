package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.ocultar.OcultarJogadoresServico;
import com.dragonminez.champions.ocultar.VanishServico;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Ponte pro Skript mexer no ocultar jogadores e no vanish.
 */
public final class ChampionsOcultarJogadoresApi {

    private ChampionsOcultarJogadoresApi() {
    }

    /** Acha o jogador online por UUID ou, se não for UUID, por nome. */
    private static ServerPlayer player(String id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Blank ids are rejected up front, and the id is trimmed for both the UUID lookup and the
        // name lookup.
        if (server == null || id == null || id.isBlank()) return null;
        try {
            return server.m_6846_().m_11259_(UUID.fromString(id.trim()));
        } catch (IllegalArgumentException notUuid) {
            return server.m_6846_().m_11255_(id.trim());
        }
    }

    /** Liga/desliga "ocultar jogadores". */
    public static boolean toggle(String player) {
        ServerPlayer p = player(player);
        // False covers both an offline player and a false result from alternar.
        return p != null && OcultarJogadoresServico.alternar(p);
    }

    /** Liga/desliga isso pro jogador, ignorando o estado atual. */
    public static boolean set(String player, boolean hidden) {
        ServerPlayer p = player(player);
        // Returns true as soon as the player is online, whether or not the state actually changed.
        if (p == null) return false;
        OcultarJogadoresServico.definir(p, hidden);
        return true;
    }

    /** O jogador tá com o ocultar jogadores ligado? */
    public static boolean isHiding(String player) {
        ServerPlayer p = player(player);
        return p != null && OcultarJogadoresServico.ativo(p);
    }

    /** O `target` tá escondido do `viewer` pelo ocultar jogadores? É o espelho de
     *  {@link #isVanishedFor}. Jogadores offline dão false. */
    public static boolean isHiddenFor(String viewer, String target) {
        ServerPlayer o = player(viewer);
        ServerPlayer t = player(target);
        // A player is never hidden from themselves. A target in the viewer's always-visible set
        // stays visible even with hiding on.
        return o != null && t != null && o != t
                && OcultarJogadoresServico.ativo(o)
                && !OcultarJogadoresServico.sempreVisiveis(o).contains(t.m_20148_());
    }

    // --- VANISH (sumiço total, independente do ocultar) -------------------------------------------

    /** Liga/desliga o vanish do jogador. */
    public static boolean toggleVanish(String player) {
        ServerPlayer p = player(player);
        return p != null && VanishServico.alternar(p);
    }

    /** Define o vanish direto, ignorando o estado atual. */
    public static boolean setVanish(String player, boolean vanished) {
        ServerPlayer p = player(player);
        if (p == null) return false;
        VanishServico.definir(p, vanished);
        return true;
    }

    /** O jogador tá em vanish? */
    public static boolean isVanished(String player) {
        ServerPlayer p = player(player);
        return p != null && VanishServico.ativo(p);
    }

    /** O `target` tá escondido do `viewer` pelo vanish? Jogadores offline dão false. */
    public static boolean isVanishedFor(String viewer, String target) {
        ServerPlayer o = player(viewer);
        ServerPlayer t = player(target);
        // escondeDe takes the target first and the viewer second. Unlike isHiddenFor, there is no
        // self check here.
        return o != null && t != null && VanishServico.escondeDe(t, o);
    }
}
