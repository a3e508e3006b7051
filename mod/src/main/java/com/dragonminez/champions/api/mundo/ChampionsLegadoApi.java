/*
 * Bridges outside callers to LegadoServico and MundoConfig for the legacy feature. Calls that need
 * a player resolve a name or UUID string to an online player. When no player is found they return
 * a fixed fallback (false, 0, an empty string, offline or {}) instead of calling the service. Buff
 * names are lowercased with Locale.ROOT before they reach the service, and a null buff becomes an
 * empty string.
 */
package com.dragonminez.champions.api.mundo;

import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.legado.LegadoServico;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ChampionsLegadoApi {

    public interface Callback {
        String comprar(String nomeJogador, String buff, String runKey);
        String renasceu(String nomeJogador, String camadas, int nivel, String runKey);
        String revertido(String nomeJogador, String camadas, int stages, String runKey);
        String abrirPrestigio(String nomeJogador, String classe);
    }

    private ChampionsLegadoApi() {}

    public static boolean configure(Callback callback) {
        return LegadoServico.configurar(callback);
    }

    /**
     * Clearing reuses configurar with null, so its result is whatever LegadoServico reports for
     * that.
     */
    public static boolean clear() {
        return LegadoServico.configurar(null);
    }

    public static boolean configured() {
        return LegadoServico.configurado();
    }

    public static boolean ligado() {
        return MundoConfig.ligado("legado");
    }

    /**
     * Returns false and skips the sync when the player can't be resolved; otherwise it returns
     * true.
     */
    public static boolean sincronizar(String nomeJogador, String niveis, int pontos, int nivel,
                                      boolean pendente) {
        ServerPlayer p = player(nomeJogador);
        if (p == null) return false;
        LegadoServico.sincronizar(p, niveis, pontos, nivel, pendente);
        return true;
    }

    /** Extra fraction for the buff, formatted with six decimals ("0.000000" when offline). */
    public static String extra(String nomeJogador, String buff) {
        ServerPlayer p = player(nomeJogador);
        double fracao = p == null ? 0 : LegadoServico.extraFracao(p, buff == null
                ? "" : buff.toLowerCase(java.util.Locale.ROOT));
        // Locale.ROOT keeps a dot as the decimal separator, so 0.25 becomes 0.250000 whatever the
        // server locale is.
        return String.format(java.util.Locale.ROOT, "%.6f", fracao);
    }

    public static int estagio(String nomeJogador) {
        ServerPlayer p = player(nomeJogador);
        return p == null ? 0 : LegadoServico.estagio(p);
    }

    public static int maxExtra(String nomeJogador) {
        ServerPlayer p = player(nomeJogador);
        return p == null ? 0 : LegadoServico.maxPrestigioExtra(p);
    }

    public static String comprar(String nomeJogador, String buff) {
        ServerPlayer p = player(nomeJogador);
        return p == null ? "offline" : LegadoServico.comprar(p,
                buff == null ? "" : buff.toLowerCase(java.util.Locale.ROOT));
    }

    public static String trilha(String nomeJogador, String buff) {
        ServerPlayer p = player(nomeJogador);
        return p == null ? "" : LegadoServico.trilha(p, buff == null
                ? "" : buff.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Reads the config directly, with no player lookup or thread check.
     */
    public static boolean resetarMetas() {
        return MundoConfig.legado().resetarMetas;
    }

    public static boolean confirmar(String chavePrestigio) {
        return LegadoServico.confirmar(chavePrestigio);
    }

    public static String estado(String nomeJogador) {
        ServerPlayer p = player(nomeJogador);
        // An unresolved player yields an empty JSON object rather than null.
        return p == null ? "{}" : LegadoServico.estadoJson(p).toString();
    }

    /**
     * Trims the reference and tries it as a UUID among online players, then falls back to a name
     * lookup; a string like Steve fails UUID parsing and goes straight to the name.
     */
    private static ServerPlayer player(String nomeJogador) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || nomeJogador == null || nomeJogador.isBlank()) return null;
        String ref = nomeJogador.trim();
        try {
            ServerPlayer online = server.m_6846_().m_11259_(java.util.UUID.fromString(ref));
            if (online != null) return online;
        } catch (IllegalArgumentException ignored) {
        }
        // Also reached when the string is a valid UUID but no online player matches it.
        return server.m_6846_().m_11255_(ref);
    }
}
