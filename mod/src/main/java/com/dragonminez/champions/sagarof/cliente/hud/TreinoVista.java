/*
 * Parses the training state from server JSON into an immutable record. de requires the root type
 * "cajado" and a "cajado" object, clamps numbers and fractions, and returns NADA on any
 * RuntimeException. The HUD relies on lutando, exame and emCurso to choose layout and colours.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Vista do estado do treino recebida do servidor, lida de forma defensiva. */
public record TreinoVista(String tipo, String id, int nivel, String fase, int rodada, int rodadas, long restanteMs,
                          long limiteMs, int fortes, boolean ajuda, boolean checkpoint, long tempoMs,
                          double[] melhor, Medida medida, String sessao, String capricho, String fala, String motivo) {
    /** Medida de progresso; a e b são as partes de uma medida composta. */
    public record Medida(String regra, String alvo, double progresso, double melhor, boolean ok, double total,
                         Medida a, Medida b) {}

    /**
     * Uses empty strings rather than nulls, so the equals and isEmpty calls on these fields work.
     * Its null measure makes lutando false.
     */
    public static final TreinoVista NADA =
            new TreinoVista("", "", 0, "", 0, 0, 0L, 0L, 0, false, false, 0L, new double[0], null,
                    "", "", "", "");

    public static TreinoVista de(JsonObject root) {
        try {
            if (root == null || !"cajado".equals(RecorteSaga.txt(root, "tipo"))) return NADA;
            JsonObject cajado = RecorteSaga.obj(root, "cajado");
            if (cajado == null) return NADA;
            JsonArray array = RecorteSaga.arr(cajado, "melhor");
            // Keeps at most 8 best values; a non-primitive entry becomes 0.
            double[] melhores = new double[Math.min(8, array.size())];
            for (int i = 0; i < melhores.length; i++) {
                melhores[i] = array.get(i).isJsonPrimitive() ? lim(array.get(i).getAsDouble()) : 0D;
            }
            return new TreinoVista(
                    RecorteSaga.txt(cajado, "tipo"), RecorteSaga.txt(cajado, "id"),
                    (int) RecorteSaga.num(cajado, "nivel", 0D), RecorteSaga.txt(cajado, "fase"),
                    (int) RecorteSaga.num(cajado, "rodada", 0D),
                    (int) Math.max(0D, Math.min(8D, RecorteSaga.num(cajado, "rodadas", 0D))),
                    (long) RecorteSaga.num(cajado, "restanteMs", 0D),
                    (long) RecorteSaga.num(cajado, "limiteMs", 0D),
                    (int) RecorteSaga.num(cajado, "fortes", 0D),
                    RecorteSaga.bool(cajado, "ajuda", false), RecorteSaga.bool(cajado, "checkpoint", false),
                    (long) RecorteSaga.num(cajado, "tempoMs", 0D),
                    melhores, medida(RecorteSaga.obj(cajado, "medida"), 0),
                    RecorteSaga.txt(cajado, "sessao"), RecorteSaga.txt(cajado, "capricho"),
                    RecorteSaga.txt(cajado, "fala"), RecorteSaga.txt(cajado, "motivo"));
        } catch (RuntimeException ignorado) {
            return NADA; // Um campo inválido nunca derruba a interface inteira.
        }
    }

    /** Lê a medida com até quatro níveis de partes; progresso e melhor ficam finitos em [0,1]. */
    private static Medida medida(JsonObject o, int nivel) {
        // Depths 0 to 3 give four levels, and deeper parts become null. A measure without a rule
        // is dropped entirely.
        if (o == null || nivel > 3 || RecorteSaga.txt(o, "regra").isEmpty()) return null;
        JsonElement a = o.get("a");
        JsonElement b = o.get("b");
        return new Medida(RecorteSaga.txt(o, "regra"), RecorteSaga.txt(o, "alvo"),
                lim(RecorteSaga.num(o, "progresso", 0D)), lim(RecorteSaga.num(o, "melhor", 0D)),
                RecorteSaga.bool(o, "ok", false), total(RecorteSaga.num(o, "total", 0D)),
                a != null && a.isJsonObject() ? medida(a.getAsJsonObject(), nivel + 1) : null,
                b != null && b.isJsonObject() ? medida(b.getAsJsonObject(), nivel + 1) : null);
    }

    /** Total válido só se finito, positivo e até 100000; senão 0. */
    private static double total(double total) {
        return Double.isFinite(total) && total > 0D && total <= 100_000D ? total : 0D;
    }

    private static double lim(double valor) {
        // NaN and infinities become 0; otherwise the value is clamped, so 1.7 becomes 1 and -0.2
        // becomes 0.
        return Double.isFinite(valor) ? Math.max(0D, Math.min(1D, valor)) : 0D;
    }

    public boolean emCurso() {
        // True for any non-empty session other than "fim", "relatorio" or "saida".
        return !sessao.isEmpty() && !"fim".equals(sessao) && !"relatorio".equals(sessao) && !"saida".equals(sessao);
    }

    /** Em luta quando a fase é uma rodada e há medida. */
    public boolean lutando() {
        return "rodada".equals(fase) && medida != null;
    }

    public boolean exame() {
        // Both types count, which gives the HUD its purple accent and the rounds row.
        return "exame".equals(tipo) || "rodada".equals(tipo);
    }
}
