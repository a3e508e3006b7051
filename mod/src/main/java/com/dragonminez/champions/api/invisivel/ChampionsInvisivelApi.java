/*
 * Thin bridge over InvisivelServico for toggling the visibility controller, reloading its config
 * and running diagnostics. Player arguments are resolved by exact name through jogador(), and
 * missing players are passed on as null, except in ressincronizar, which answers -1. History
 * queries go through linhas, which clamps the requested count before calling
 * InvisivelServico.historico.
 */
package com.dragonminez.champions.api.invisivel;

import com.dragonminez.champions.invisivel.InvisivelServico;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Bridge para config/comandos/diagnostico do controlador de visibilidade. */
public final class ChampionsInvisivelApi {
    private ChampionsInvisivelApi() { }

    public static boolean ligado() { return InvisivelServico.config().ligado; }

    public static void ligar(boolean valor) { InvisivelServico.ligar(valor); }

    /**
     * Reload messages are joined with "; " into one line, so an empty string means recarregar
     * returned no messages.
     */
    public static String recarregar() { return String.join("; ", InvisivelServico.recarregar()); }

    public static String estado() { return InvisivelServico.estado(); }

    public static List<String> ultimos(String jogador, int limite) {
        return linhas(jogador, null, limite);
    }

    public static List<String> ultimosDoTipo(String tipo, int limite) {
        return linhas(null, tipo, limite);
    }

    public static String par(String a, String b) {
        return InvisivelServico.diagnosticoPar(jogador(a), jogador(b));
    }

    /** Retorna -1 se o jogador nao for encontrado. */
    public static int ressincronizar(String jogador) {
        ServerPlayer p = jogador(jogador);
        return p == null ? -1 : InvisivelServico.ressincronizar(p);
    }

    public static String reenviar(String a, String b) {
        return InvisivelServico.reenviar(jogador(a), jogador(b));
    }

    public static List<String> tiposDeAviso() {
        // List.of gives an immutable list of these four fixed type names.
        return List.of("visibilidade.piscou", "visibilidade.preso",
                "visibilidade.invisivel", "visibilidade.bukkit");
    }

    private static List<String> linhas(String jogador, String tipo, int limite) {
        List<String> saida = new ArrayList<>();
        // The limit is clamped to 1..500, so 0 or -5 becomes 1 and 1000 becomes 500. The rows are
        // copied into a new ArrayList that the caller owns.
        for (String linha : InvisivelServico.historico(jogador, tipo, Math.max(1, Math.min(500, limite)))) {
            saida.add(linha);
        }
        return saida;
    }

    private static ServerPlayer jogador(String nome) {
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        // The name is used exactly as given, with no trimming and no UUID fallback. The result is
        // null when no server is running or the name is null.
        return s == null || nome == null ? null : s.m_6846_().m_11255_(nome);
    }
}
