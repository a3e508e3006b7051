/*
 * Holds the tunable numbers for Almas combat as a mutable object whose public fields are written
 * directly and then passed through saneada(). saneada() clamps each numeric field into a fixed
 * range in place and returns the same instance, so loading and sanitizing can be chained.
 * Non-finite float and double values fall back to the default written next to each clamp, while
 * int and long fields are only clamped. peso() turns an AlmaFamilia into its damage weight,
 * reading the current field values.
 */
package com.dragonminez.champions.almas.comum;

/**
 * Numeros do combate de Almas. Pura (sem Minecraft). DTO mutavel + saneada().
 */
public final class AlmaCombateConfig {

    public boolean pvpLigado = false;
    public boolean presencaLigada = true;

    // ---- Cargas ----
    public float cargaPorGolpeDado = 0.045f;
    public float cargaPorGolpeRecebido = 0.03f;
    public int cargaIntervaloMs = 200;
    public int cargaForaDeCombateSegundos = 12;
    public float cargaQuedaPorSegundo = 0.04f;

    // ---- Alvo (cone) ----
    public double alcance = 32.0;
    public double coneCosseno = 0.5;          // cos(60 graus)
    public int memoriaAlvoSegundos = 6;

    // ---- Sincronia ----
    public int impactoMs = 450;
    public int sinalPvpMs = 350;
    public int impactoContraMs = 550;
    public int impactoSuspiroMs = 120;

    // ---- Pesos de dano por familia ----
    public double pesoAssalto = 1.0;
    public double pesoGuarda = 0.55;
    public double pesoApoio = 0.45;
    public double pesoCaca = 0.85;
    public double assaltoRaioLinha = 1.75;
    public double assaltoFatorExtra = 0.6;
    public int assaltoExtras = 4;

    // ---- Guarda / Apoio / Caca ----
    public float guardaEscudo = 0.6f;
    public float guardaEscudoPvp = 0.3f;
    public int guardaEscudoMs = 3000;
    public double guardaEmpurrao = 1.1;
    public float apoioCura = 0.12f;
    public float apoioCuraPvp = 0.06f;
    public int cacaPrendeTicks = 30;
    public int cacaPrendePvpTicks = 10;

    // ---- Contra ----
    public double contraFator = 0.6;
    public int contraRecargaSegundos = 10;
    /** Teto por alvo: janela em segundos e fator aplicado. */
    public int tetoPorAlvoJanelaSegundos = 45;
    public double tetoPorAlvoFator = 0.5;

    // ---- Suspiro ----
    public float suspiroEscudo = 0.7f;
    public float suspiroEscudoPvp = 0.35f;
    public int suspiroEscudoMs = 2000;
    public float suspiroCura = 0.2f;
    public float suspiroCuraPvp = 0.1f;
    public double suspiroRaioEmpurrao = 6.0;
    public double suspiroEmpurrao = 1.4;
    public double suspiroFuga = 10.0;

    // ---- Dupla ----
    public boolean duplaLigada = true;
    public double duplaFator = 2.0;
    /** Duplas pareadas (pares de ids de definicao). */
    public String[][] duplas = {
            {"championscore:goku_ssj", "championscore:vegeta"},
            {"championscore:goku_ssj1", "championscore:vegeta"},
            {"championscore:gohan_ssj2", "championscore:piccolo"},
            {"championscore:trunks", "championscore:gotenks"},
            {"championscore:kuririn", "championscore:yamcha"},
            {"championscore:tenshinhan", "championscore:mestre_kame"},
            {"championscore:freeza", "championscore:cell_perfeito"}
    };

    // ---- Janela no chefe ----
    public boolean janelaChefeLigada = true;
    public double janelaChefePostura = 0.25;

    // ---- Vinculo ----
    public long vinculoPorChamado = 20;
    public long vinculoPorContra = 8;
    public long vinculoPorSuspiro = 8;

    /** Limites defensivos; valores nao finitos caem no padrao. */
    public AlmaCombateConfig saneada() {
        cargaPorGolpeDado = f(cargaPorGolpeDado, 0f, 1f, 0.045f);
        cargaPorGolpeRecebido = f(cargaPorGolpeRecebido, 0f, 1f, 0.03f);
        // Ints cannot be NaN or infinite, so they only clamp. For example, cargaIntervaloMs = -5
        // becomes 0, and 9000 becomes 5000.
        cargaIntervaloMs = i(cargaIntervaloMs, 0, 5_000);
        cargaForaDeCombateSegundos = i(cargaForaDeCombateSegundos, 1, 600);
        cargaQuedaPorSegundo = f(cargaQuedaPorSegundo, 0f, 1f, 0.04f);
        alcance = d(alcance, 2.0, 64.0, 32.0);
        coneCosseno = d(coneCosseno, -1.0, 1.0, 0.5);
        memoriaAlvoSegundos = i(memoriaAlvoSegundos, 0, 60);
        impactoMs = i(impactoMs, 50, 2_000);
        sinalPvpMs = i(sinalPvpMs, 0, 2_000);
        impactoContraMs = i(impactoContraMs, 50, 2_000);
        impactoSuspiroMs = i(impactoSuspiroMs, 0, 2_000);
        pesoAssalto = d(pesoAssalto, 0.0, 2.0, 1.0);
        pesoGuarda = d(pesoGuarda, 0.0, 2.0, 0.55);
        pesoApoio = d(pesoApoio, 0.0, 2.0, 0.45);
        pesoCaca = d(pesoCaca, 0.0, 2.0, 0.85);
        assaltoRaioLinha = d(assaltoRaioLinha, 0.0, 6.0, 1.75);
        assaltoFatorExtra = d(assaltoFatorExtra, 0.0, 1.0, 0.6);
        assaltoExtras = i(assaltoExtras, 0, 16);
        // Guard and suspiro shields are capped at 0.9, and heals at 0.5, so neither can reach a
        // full 1.0.
        guardaEscudo = f(guardaEscudo, 0f, 0.9f, 0.6f);
        guardaEscudoPvp = f(guardaEscudoPvp, 0f, 0.9f, 0.3f);
        guardaEscudoMs = i(guardaEscudoMs, 0, 3_000);
        guardaEmpurrao = d(guardaEmpurrao, 0.0, 4.0, 1.1);
        apoioCura = f(apoioCura, 0f, 0.5f, 0.12f);
        apoioCuraPvp = f(apoioCuraPvp, 0f, 0.5f, 0.06f);
        cacaPrendeTicks = i(cacaPrendeTicks, 0, 100);
        cacaPrendePvpTicks = i(cacaPrendePvpTicks, 0, 40);
        contraFator = d(contraFator, 0.0, 2.0, 0.6);
        contraRecargaSegundos = i(contraRecargaSegundos, 0, 300);
        // The window has a floor of 1 second, not 0, just as cargaForaDeCombateSegundos does.
        tetoPorAlvoJanelaSegundos = i(tetoPorAlvoJanelaSegundos, 1, 600);
        tetoPorAlvoFator = d(tetoPorAlvoFator, 0.0, 1.0, 0.5);
        suspiroEscudo = f(suspiroEscudo, 0f, 0.9f, 0.7f);
        suspiroEscudoPvp = f(suspiroEscudoPvp, 0f, 0.9f, 0.35f);
        suspiroEscudoMs = i(suspiroEscudoMs, 0, 3_000);
        suspiroCura = f(suspiroCura, 0f, 0.5f, 0.2f);
        suspiroCuraPvp = f(suspiroCuraPvp, 0f, 0.5f, 0.1f);
        suspiroRaioEmpurrao = d(suspiroRaioEmpurrao, 0.0, 16.0, 6.0);
        suspiroEmpurrao = d(suspiroEmpurrao, 0.0, 4.0, 1.4);
        suspiroFuga = d(suspiroFuga, 0.0, 24.0, 10.0);
        duplaFator = d(duplaFator, 0.0, 3.0, 2.0);
        janelaChefePostura = d(janelaChefePostura, 0.0, 1.0, 0.25);
        // Only a null outer array is replaced, with an empty one, so callers can loop over duplas
        // without a null check. Null or wrong-length inner pairs are left as they are.
        if (duplas == null) duplas = new String[0][];
        // There is no long helper, so the clamp is inlined; for example, -3 becomes 0 and 50000
        // becomes 10000.
        vinculoPorChamado = Math.max(0L, Math.min(10_000L, vinculoPorChamado));
        vinculoPorContra = Math.max(0L, Math.min(10_000L, vinculoPorContra));
        vinculoPorSuspiro = Math.max(0L, Math.min(10_000L, vinculoPorSuspiro));
        return this;
    }

    /** Peso de dano de uma familia. */
    public double peso(AlmaFamilia f) {
        // The switch expression has no default, so adding a constant to AlmaFamilia breaks
        // compilation here until it gets a weight. A null family throws NullPointerException.
        return switch (f) {
            case ASSALTO -> pesoAssalto;
            case GUARDA -> pesoGuarda;
            case APOIO -> pesoApoio;
            case CACA -> pesoCaca;
        };
    }

    /**
     * Math.min and Math.max pass NaN through, so the finiteness test must come first. Example:
     * f(1.5f, 0f, 1f, 0.045f) gives 1.0, and f(NaN, ...) gives 0.045.
     */
    private static float f(float v, float a, float b, float padrao) {
        return Float.isFinite(v) ? Math.max(a, Math.min(b, v)) : padrao;
    }

    /**
     * Works the same way as f for doubles. Example: d(-2.0, -1.0, 1.0, 0.5) gives -1.0, and
     * positive infinity gives 0.5.
     */
    private static double d(double v, double a, double b, double padrao) {
        return Double.isFinite(v) ? Math.max(a, Math.min(b, v)) : padrao;
    }

    /**
     * Assumes a <= b, which every call above keeps. Example: i(70, 0, 60) gives 60.
     */
    private static int i(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }
}
