/*
 * Turns the optional corpo object of a JSON root into an immutable set of body proportions, and
 * validar lists the values that fall outside the accepted ranges. Both read the same keys with the
 * same defaults and limits. NENHUMA stands in for an absent or non-object corpo, while mudaParado
 * and vale tell callers whether a declared proportion changes anything.
 */
package com.dragonminez.champions.divino.visual.logica;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Proporções do corpo lidas do objeto {@code corpo}: escala uniforme, escalas por osso do tronco,
 * braços e pernas, afastamento dos braços e das pernas, e se a proporção é dinâmica.
 */
public record ProporcaoDef(boolean declarada, float escala,
                            float troncoX, float troncoZ,
                            float bracoX, float bracoZ,
                            float pernaX, float pernaZ,
                            float afasta,
                            boolean dinamica,
                            float pernaAfasta) {

    /**
     * With declarada false, mudaParado and vale both return false; the neutral values are 1 for
     * scales and 0 for offsets.
     */
    public static final ProporcaoDef NENHUMA = new ProporcaoDef(false,
            1F, 1F, 1F, 1F, 1F, 1F, 1F, 0F, false, 0F);

    public static final float ESCALA_MIN = 0.8F, ESCALA_MAX = 1.25F;
    public static final float OSSO_MIN = 0.6F,  OSSO_MAX = 1.7F;
    /**
     * AFASTA_MIN is the negative of the maximum, so the range is symmetric, -3..3; pernaAfasta is
     * made symmetric by negating PERNA_AFASTA_MAX where it is used.
     */
    public static final float AFASTA_MAX = 3.0F, AFASTA_MIN = -AFASTA_MAX;
    public static final float PERNA_AFASTA_MAX = 2.0F;

    public static ProporcaoDef ler(JsonObject raiz) {
        // A null root, a missing corpo or a corpo of another JSON type all give NENHUMA, so
        // declarada is true only when corpo is an object.
        if (raiz == null || !raiz.has("corpo") || !raiz.get("corpo").isJsonObject()) return NENHUMA;
        JsonObject c = raiz.getAsJsonObject("corpo");
        float[] tronco = par(c, "tronco"), braco = par(c, "braco"), perna = par(c, "perna");
        // declarada is true here even if every value is neutral; mudaParado then tells the two
        // cases apart.
        return new ProporcaoDef(true,
                (float) VisualArquivos.num(c, "escala", 1D, ESCALA_MIN, ESCALA_MAX),
                tronco[0], tronco[1], braco[0], braco[1], perna[0], perna[1],
                (float) VisualArquivos.num(c, "afasta", 0D, AFASTA_MIN, AFASTA_MAX),
                VisualArquivos.bool(c, "dinamica", false),
                (float) VisualArquivos.num(c, "pernaAfasta", 0D, -PERNA_AFASTA_MAX, PERNA_AFASTA_MAX));
    }

    /**
     * Clamps both components to OSSO_MIN..OSSO_MAX, so {2.0, 0.5} becomes {1.7, 0.6}; index 0
     * fills the X field and index 1 fills Z.
     */
    private static float[] par(JsonObject c, String nome) {
        float[] v = VisualArquivos.vetor(c, nome, 2, new float[]{1F, 1F});
        v[0] = Math.max(OSSO_MIN, Math.min(OSSO_MAX, v[0]));
        v[1] = Math.max(OSSO_MIN, Math.min(OSSO_MAX, v[1]));
        return v;
    }

    /**
     * Se a proporção declarada difere da neutra em algum valor parado.
     */
    public boolean mudaParado() {
        // Exact comparisons: a value that lands exactly on the neutral one, such as escala 1,
        // counts as unchanged.
        return declarada && (escala != 1F || troncoX != 1F || troncoZ != 1F
                || bracoX != 1F || bracoZ != 1F || pernaX != 1F || pernaZ != 1F
                || afasta != 0F || pernaAfasta != 0F);
    }

    /**
     * Se a proporção declarada tem efeito: é dinâmica ou muda algo parado.
     */
    public boolean vale() {
        // A dynamic proportion counts even when all its static values are neutral.
        return declarada && (dinamica || mudaParado());
    }

    /** Lista os valores de {@code corpo} fora dos limites aceitos. */
    public static List<String> validar(String ctx, JsonObject raiz) {
        List<String> out = new ArrayList<>();
        // A null root or a missing corpo gives an empty list, just as ler falls back to NENHUMA
        // without an error.
        if (raiz == null || !raiz.has("corpo")) return out;
        String p = ctx + "/marcas: corpo";
        // A non-object corpo is reported once and ends the check, since its keys cannot be read.
        if (!raiz.get("corpo").isJsonObject()) { out.add(p + ": tem de ser um objeto"); return out; }
        JsonObject c = raiz.getAsJsonObject("corpo");
        double e = VisualArquivos.num(c, "escala", 1D);
        if (e < ESCALA_MIN || e > ESCALA_MAX) out.add(p + ": escala " + e + " fora de " + ESCALA_MIN + ".." + ESCALA_MAX);
        // The two components of each bone are checked separately, so tronco [2.0, 0.1] adds two
        // messages.
        for (String nome : new String[]{"tronco", "braco", "perna"})
            for (float v : VisualArquivos.vetor(c, nome, 2, new float[]{1F, 1F}))
                if (v < OSSO_MIN || v > OSSO_MAX) out.add(p + ": " + nome + " " + v + " fora de " + OSSO_MIN + ".." + OSSO_MAX);
        double a = VisualArquivos.num(c, "afasta", 0D);
        if (a < AFASTA_MIN || a > AFASTA_MAX) out.add(p + ": afasta " + a + " fora de " + AFASTA_MIN + ".." + AFASTA_MAX);
        double pa = VisualArquivos.num(c, "pernaAfasta", 0D);
        if (pa < -PERNA_AFASTA_MAX || pa > PERNA_AFASTA_MAX) out.add(p + ": pernaAfasta " + pa + " fora de " + -PERNA_AFASTA_MAX + ".." + PERNA_AFASTA_MAX);
        return out;
    }
}
