/*
 * Holds the tuning numbers for the body-swap mechanic. `de` builds them from a JSON block, and a
 * missing or empty block gives `DESLIGADO`. Otherwise each field falls back to its `PADRAO` value
 * and is clamped to a fixed range. Time fields pass through `seg`, which reads seconds and stores
 * ticks. `PADRAO` and `DESLIGADO` differ only in `ativo`.
 */
package com.dragonminez.champions.desafios.tematicas.ls.baby;

import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Números de la mecánica "Troca de corpo". Los tiempos se leen en segundos del JSON
 * y se guardan en ticks.
 */
public record TrocaCorpoNumeros(boolean ativo,
                                int primeiraEm,
                                int proprio,
                                int expulso,
                                int teto,
                                int viagem,
                                /** Aciertos necesarios para interceptar a la gosma en viaje. */
                                int acertos,
                                int acertoMin,
                                /** Escudo del cuerpo hospedado (fracción de su vida máxima). */
                                double escudo,
                                /** Multiplicador del efecto "outgoing" aplicado al hospedado. */
                                double dano,
                                /** Grupos de unidades candidatas. */
                                List<String> grupos,
                                String chamarGrupo,
                                boolean chamarElite,
                                int chamarAviso,
                                int pontosExpulso,
                                int pontosInterceptar,
                                String aura) {

    /**
     * Times here are already in ticks at 20 per second; for example, 80 is 4 s and 30 is 1.5 s.
     */
    public static final TrocaCorpoNumeros PADRAO = new TrocaCorpoNumeros(
            true, 80, 200, 80, 300, 30, 3, 4, 0.3d, 1.3d,
            List.of("forte", "eliteDe"),"forte", false, 30,
            150, 120, "#B9A6E8");

    /** Sin bloque de configuración: apagado. */
    public static final TrocaCorpoNumeros DESLIGADO = new TrocaCorpoNumeros(
            false, 80, 200, 80, 300, 30, 3, 4, 0.3d, 1.3d,
            List.of("forte", "eliteDe"),"forte", false, 30,
            150, 120, "#B9A6E8");

    public static TrocaCorpoNumeros de(JsonObject src) {
        // A present but non-empty block is on unless it sets "ativo" to false.
        if (src == null || src.size() == 0) return DESLIGADO;
        final TrocaCorpoNumeros d = PADRAO;
        // An empty or missing "grupos" list keeps the default groups.
        final List<String> grupos = DsJson.strs(src, "grupos");
        return new TrocaCorpoNumeros(
                DsJson.b(src, "ativo", true),
                seg(src, "primeiraEm", d.primeiraEm, 0, 60),
                seg(src, "proprio", d.proprio, 2, 120),
                seg(src, "expulso", d.expulso, 1, 30),
                seg(src, "teto", d.teto, 3, 120),
                seg(src, "viagem", d.viagem, 0.25, 8),
                DsJson.faixa(DsJson.i(src, "acertos", d.acertos), 1, 50),
                seg(src, "acertoMin", d.acertoMin, 0, 2),
                DsJson.faixa(DsJson.d(src, "escudo", d.escudo), 0, 5),
                DsJson.faixa(DsJson.d(src, "dano", d.dano), 0.1d, 5),
                grupos.isEmpty() ? d.grupos : grupos,
                DsJson.str(src, "chamarGrupo", d.chamarGrupo),
                DsJson.b(src, "chamarElite", d.chamarElite),
                seg(src, "chamarAviso", d.chamarAviso, 0, 10),
                DsJson.faixa(DsJson.i(src, "pontosExpulso", d.pontosExpulso), 0, 100000),
                DsJson.faixa(DsJson.i(src, "pontosInterceptar", d.pontosInterceptar), 0, 100000),
                DsJson.str(src, "aura", d.aura));
    }

    /**
     * Converts the tick default to seconds, reads the key, clamps it and converts back to ticks.
     * For example, a "viagem" of 0.1 clamps to 0.25 and gives 5 ticks, while no key gives back 30.
     */
    static int seg(JsonObject o, String k, int fallbackTurnos, double min, double max) {
        return (int) Math.round(DsJson.faixa(DsJson.d(o, k, fallbackTurnos / 20.0), min, max) * 20);
    }
}
