package com.dragonminez.champions.eventoaovivo.servidor;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dbchampions.core.api.ChampionsCosmeticsScriptApi;
import com.dbchampions.core.api.ChampionsDuelApi;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Ponte com o Champions core: cosméticos, duelo e marca de PvP. Sem o core carregado, nada quebra:
 * {@link #presente()} dá falso e a concessão devolve "core_ausente".
 */
public final class EvCore {
    private EvCore() {}

    /** O core está no class path. */
    public static boolean presente() {
        try {
            Class.forName("com.dbchampions.core.api.ChampionsCosmeticsScriptApi", false, EvCore.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Dá o cosmético (quem já tem conta como dado). Devolve "" no sucesso, senão o motivo. */
    public static String concederCosmetico(UUID jogador, String id) {
        if (id == null || id.isBlank()) return "";
        if (!presente()) return "core_ausente";
        try {
            String u = jogador.toString();
            if (ChampionsCosmeticsScriptApi.has(u, id)) return "";
            if (ChampionsCosmeticsScriptApi.give(u, id)) return "";
            String e = ChampionsCosmeticsScriptApi.lastError();
            return e == null || e.isBlank() ? "falhou" : e;
        } catch (RuntimeException | LinkageError e) {
            return e.toString();
        }
    }

    /** Está marcado em combate (PvP). */
    public static boolean marcadoPvp(ServerPlayer p) {
        if (p == null || !presente()) return false;
        try {
            return ChampionsCombatTagApi.isTagged(p.m_20148_());
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Tira a marca de combate. */
    public static boolean tirarMarcaPvp(ServerPlayer p) {
        if (p == null || !presente()) return false;
        return ChampionsCombatTagApi.untag(p.m_20148_());
    }

    /**
     * Tira o jogador do duelo. O core só expõe a consulta de participação; a saída em si fica com o
     * core (devolve se o jogador estava em duelo).
     */
    public static boolean sairDoDuelo(ServerPlayer p) {
        if (p == null || !presente()) return false;
        boolean em = ChampionsDuelApi.isParticipant(p.m_36316_().getName());
        if (em) EvLog.aviso("{} entrou no evento em duelo; o core encerra o duelo", p.m_36316_().getName());
        return em;
    }
}
