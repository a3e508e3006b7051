/*
 * Converts the expedicoes object of a server projection into plain lists of routes, active
 * expeditions, reports and free souls, plus the on/off flag, slot count and latest notice. Reading
 * is all or nothing: any structural surprise yields a fresh empty model instead of a partial one.
 * Remaining time is not pushed by the server each frame. Instead, falta subtracts the local time
 * that has passed since the snapshot arrived, using the chegouMs that the tab records.
 */
package com.dragonminez.champions.almas.expedicoes.cliente;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tradução PURA da projeção `expedicoes` para o pintor. Um formato inesperado vira um modelo vazio;
 * a contagem do tempo restante corre deste lado, contra o relógio local.
 */
public final class ExpedicoesModelo {

    /**
     * Defaults stay false, 0 and empty when the projection lacks them or parsing fails.
     */
    public boolean ligada;
    public int vagas;
    public String aviso = "";
    /**
     * Identifies the notice. The tab shows aviso again only when this value changes and is
     * non-empty.
     */
    public String avisoOp = "";

    /** Custo de uma rota numa moeda. */
    public record Custo(String moeda, long quantidade) {
    }

    /** Rota com a recompensa declarada. */
    public record Rota(String id, long horas, List<Custo> custos, long fragmentosMax, long tpMax,
                       boolean reduzida) {
    }

    /** Uma alma em expedição. */
    public record Ativa(String id, String nome, int raridade, String icone, int estrelas,
                        String rota, long faltaMs, long duracaoMs, String estado) {
    }

    /** Um relato de expedição com os números recebidos. */
    public record Relato(String nome, String icone, int raridade, String relato,
                         long fragmentos, long tp, boolean cortado) {
    }

    /** Alma disponível na grade. */
    public record Livre(String id, String nome, int raridade, String icone, int estrelas,
                        boolean noElo) {
    }

    /**
     * Filled in the same order as the JSON arrays, and each list is left empty when its key is
     * absent.
     */
    public final List<Rota> rotas = new ArrayList<>();
    public final List<Ativa> ativas = new ArrayList<>();
    public final List<Relato> relatos = new ArrayList<>();
    public final List<Livre> almas = new ArrayList<>();

    /**
     * A missing key yields an empty string. A present value that is not a primitive makes Gson
     * throw, which ler catches.
     */
    private static String s(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsString() : "";
    }

    /**
     * A missing number is 0, so a route without "horas" reads as 0 hours.
     */
    private static long n(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsLong() : 0L;
    }

    /**
     * A missing flag reads as false.
     */
    private static boolean b(JsonObject o, String k) {
        return o.has(k) && o.get(k).getAsBoolean();
    }

    public static ExpedicoesModelo ler(JsonObject projecao) {
        ExpedicoesModelo m = new ExpedicoesModelo();
        // Null input, a missing key, or a non-object "expedicoes" all return the empty model
        // before any parsing.
        if (projecao == null || !projecao.has("expedicoes") || !projecao.get("expedicoes").isJsonObject()) return m;
        JsonObject o = projecao.getAsJsonObject("expedicoes");
        try {
            m.ligada = b(o, "ligada");
            // The long is narrowed to int; values within int range pass unchanged.
            m.vagas = (int) n(o, "vagas");
            m.aviso = s(o, "aviso");
            m.avisoOp = s(o, "avisoOp");
            if (o.has("rotas")) {
                for (JsonElement e : o.getAsJsonArray("rotas")) {
                    JsonObject r = e.getAsJsonObject();
                    List<Custo> custos = new ArrayList<>();
                    // "custos" is read without a presence check. If it is absent, the loop fails,
                    // and the catch returns an empty model for the whole projection.
                    for (JsonElement c : r.getAsJsonArray("custos")) {
                        custos.add(new Custo(s(c.getAsJsonObject(), "moeda"), n(c.getAsJsonObject(), "quantidade")));
                    }
                    m.rotas.add(new Rota(s(r, "id"), n(r, "horas"), custos, n(r, "fragmentosMax"),
                            n(r, "tpMax"), b(r, "reduzida")));
                }
            }
            if (o.has("ativas")) {
                for (JsonElement e : o.getAsJsonArray("ativas")) {
                    JsonObject a = e.getAsJsonObject();
                    m.ativas.add(new Ativa(s(a, "id"), s(a, "nome"), (int) n(a, "raridade"), s(a, "icone"),
                            (int) n(a, "estrelas"), s(a, "rota"), n(a, "faltaMs"), n(a, "duracaoMs"), s(a, "estado")));
                }
            }
            if (o.has("relatos")) {
                for (JsonElement e : o.getAsJsonArray("relatos")) {
                    JsonObject r = e.getAsJsonObject();
                    m.relatos.add(new Relato(s(r, "nome"), s(r, "icone"), (int) n(r, "raridade"), s(r, "relato"),
                            n(r, "fragmentos"), n(r, "tp"), b(r, "cortado")));
                }
            }
            if (o.has("almas")) {
                for (JsonElement e : o.getAsJsonArray("almas")) {
                    JsonObject l = e.getAsJsonObject();
                    m.almas.add(new Livre(s(l, "id"), s(l, "nome"), (int) n(l, "raridade"), s(l, "icone"),
                            (int) n(l, "estrelas"), b(l, "noElo")));
                }
            }
        } catch (RuntimeException formatoEstranho) {
            // Discards everything read so far, including flags and earlier lists, rather than
            // returning m half filled.
            return new ExpedicoesModelo();
        }
        return m;
    }

    /** Falta de uma partida AGORA, contando o tempo corrido local desde que o retrato chegou. */
    public static long falta(Ativa a, long chegouMs, long agoraMs) {
        // With faltaMs 60000, chegouMs 1000 and agoraMs 11000, the result is 50000. A clock that
        // went backwards counts as 0 elapsed, and the result never drops below 0.
        return Math.max(0L, a.faltaMs() - Math.max(0L, agoraMs - chegouMs));
    }
}
