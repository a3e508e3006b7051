/*
 * Holds the Free For All scoring and heat sizes as an immutable record whose compact constructor
 * clamps each numeric field and the placing table into fixed ranges. pontos turns a final placing
 * and a KO count into points, and paraJson and deJson share the same field names, with deJson
 * falling back field by field on the given default or PADRAO.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Regras do Free For All: pontos por colocação e por KO, eliminação por ring out e tamanhos de bateria.
 */
public record RegrasFfa(
        /** Pontos por colocação no fim: índice 0 = pontos do campeão, 1 = vice, ... (fora da lista = 0). */
        List<Integer> pontosColocacao, int pontoPorKo, boolean ringOutElimina, int pilarSegundos,
        int bateriaMinima, int bateriaMaxima, int tamanhoDecisiva) {

    public static final RegrasFfa PADRAO =
            new RegrasFfa(List.of(10, 7, 5, 3, 2, 1), 1, true, 0, 4, 8, 8);

    public RegrasFfa {
        List<Integer> l = new ArrayList<>();
        // Keeps up to 16 non-null entries, each clamped to 0..1000; nulls are skipped and do not
        // count toward the 16.
        if (pontosColocacao != null) for (Integer p : pontosColocacao) if (p != null && l.size() < 16)
            l.add(Math.max(0, Math.min(1000, p)));
        // An empty or all-null list falls back to the standard table rather than scoring every
        // placing as 0.
        pontosColocacao = l.isEmpty() ? List.of(10, 7, 5, 3, 2, 1) : List.copyOf(l);
        pontoPorKo = Math.max(0, Math.min(100, pontoPorKo));
        pilarSegundos = Math.max(0, Math.min(1800, pilarSegundos));
        bateriaMaxima = Math.max(2, Math.min(8, bateriaMaxima));
        // Clamped after bateriaMaxima so the minimum never exceeds it: minimum 6 with maximum 4
        // becomes 4.
        bateriaMinima = Math.max(2, Math.min(bateriaMaxima, bateriaMinima));
        tamanhoDecisiva = Math.max(2, Math.min(8, tamanhoDecisiva));
    }

    /** Pontos de uma vaga: pela colocação (1 = campeão) e pelos KOs. Colocação fora da tabela vale 0. */
    public int pontos(int colocacao, int kos) {
        // Placing is 1-based: with the standard table, placing 2 with 3 KOs at 1 point gives 7 + 3
        // = 10, while placing 0 or 7 gives only KO points.
        int base = (colocacao >= 1 && colocacao <= pontosColocacao.size()) ? pontosColocacao.get(colocacao - 1) : 0;
        return base + Math.max(0, kos) * pontoPorKo;
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        for (Integer p : pontosColocacao) a.add(p);
        o.add("pontosColocacao", a);
        o.addProperty("pontoPorKo", pontoPorKo);
        o.addProperty("ringOutElimina", ringOutElimina);
        o.addProperty("pilarSegundos", pilarSegundos);
        o.addProperty("bateriaMinima", bateriaMinima);
        o.addProperty("bateriaMaxima", bateriaMaxima);
        o.addProperty("tamanhoDecisiva", tamanhoDecisiva);
        return o;
    }

    public static RegrasFfa deJson(JsonObject o, RegrasFfa padrao) {
        RegrasFfa p = padrao == null ? PADRAO : padrao;
        if (o == null) return p;
        List<Integer> pts = new ArrayList<>();
        // Non-numeric entries are skipped; if none remain, the default's whole table is kept.
        for (JsonElement e : Json.arr(o, "pontosColocacao")) {
            try {
                pts.add(e.getAsInt());
            } catch (RuntimeException ignored) {
            }
        }
        return new RegrasFfa(
                pts.isEmpty() ? p.pontosColocacao : pts,
                Json.inteiro(o, "pontoPorKo", p.pontoPorKo),
                Json.bool(o, "ringOutElimina", p.ringOutElimina),
                Json.inteiro(o, "pilarSegundos", p.pilarSegundos),
                Json.inteiro(o, "bateriaMinima", p.bateriaMinima),
                Json.inteiro(o, "bateriaMaxima", p.bateriaMaxima),
                Json.inteiro(o, "tamanhoDecisiva", p.tamanhoDecisiva));
    }
}
