package com.dragonminez.champions.divino.racas2.comum;

import java.util.List;
import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A borda pública das medições do patamar 2, consultadas pelo nome do jogador.
 *
 * <p>Leitura nunca falha para fora: jogador ausente ou erro viram {@code NaN}, 0 ou listas vazias.
 */
public final class MedidasIIApi {

    private MedidasIIApi() {}

    /** O valor medido neste jogador, pelo nome, ou {@code NaN} quando não há com o que medir. */
    public static double valorPorNome(String jogador, String chave) {
        ServerPlayer quem = jogador(jogador);
        if (quem == null || chave == null) return Double.NaN;
        try {
            // Keys are trimmed and lower-cased with Locale.ROOT, so " Dreno " and "dreno" read the
            // same key whatever the server locale.
            return LeituraII.valor(quem.m_20148_(), chave.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException ruim) {
            return Double.NaN;
        }
    }

    /** A contagem deste jogador para a chave, ou 0 quando não há com o que contar. */
    public static long contagemPorNome(String jogador, String chave) {
        ServerPlayer quem = jogador(jogador);
        if (quem == null || chave == null) return 0L;
        try {
            return LeituraII.contagem(quem.m_20148_(), chave.trim().toLowerCase(Locale.ROOT));
        } catch (RuntimeException ruim) {
            return 0L;
        }
    }

    /** As chaves de valor e de evento do jogador, em JSON. */
    public static String medidasJson(String jogador) {
        ServerPlayer quem = jogador(jogador);
        List<String> valores = List.of();
        List<String> eventos = List.of();
        if (quem != null) {
            // If reading eventos fails after valores succeeded, the valores already read are kept.
            try {
                valores = LeituraII.valores(quem.m_20148_());
                eventos = LeituraII.eventos(quem.m_20148_());
            } catch (RuntimeException ruim) {
                // A resposta segue com o que já houver.
            }
        }
        return "{\"valores\":" + lista(valores) + ",\"eventos\":" + lista(eventos) + "}";
    }

    /** Lista JSON de chaves, mantendo só [a-z0-9_] em cada uma. */
    static String lista(List<String> chaves) {
        StringBuilder saida = new StringBuilder("[");
        for (String chave : chaves) {
            // Adds a comma before every entry but the first, since right after '[' the length is
            // 1.
            saida.append(saida.length() > 1 ? "," : "")
                    .append('"').append(chave.replaceAll("[^a-z0-9_]", "")).append('"');
        }
        return saida.append(']').toString();
    }

    private static ServerPlayer jogador(String nome) {
        // Blank names are rejected before the server is touched. Other names are trimmed for the
        // lookup.
        if (nome == null || nome.isBlank()) return null;
        try {
            MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
            if (servidor == null || !servidor.m_18695_()) return null;
            return servidor.m_6846_().m_11255_(nome.trim());
        } catch (RuntimeException | LinkageError ausente) {
            return null;
        }
    }
}
