/*
 * Fixed cadence counts for the mental training scenes, send and save intervals, and arena slot
 * bounds, plus helpers that place each slot and pick between the long and short entry timings.
 */
package com.dragonminez.champions.treinamentomental.comum;

/**
 * Constantes de layout, tempo e cena do treinamento mental. Lógica pura, sem Minecraft.
 */
public final class TmTempos {
    private TmTempos() {}

    // ── cadência ────────────────────────────────────────────────────────────────
    public static final int ENTRADA_TOTAL = 80;
    /**
     * In each entry the black window frames the teleport: 52 < 60 < 68 < 80, with 8 counts on each
     * side of the jump.
     */
    public static final int ENTRADA_PRETO_INI = 52;
    public static final int ENTRADA_TELEPORTE = 60;
    public static final int ENTRADA_PRETO_FIM = 68;
    public static final int ENTRADA_CURTA_TOTAL = 62;
    /**
     * The short entry keeps that order with 6 counts on each side: 40 < 46 < 52 < 62.
     */
    public static final int ENTRADA_CURTA_PRETO_INI = 40;
    public static final int ENTRADA_CURTA_TELEPORTE = 46;
    public static final int ENTRADA_CURTA_PRETO_FIM = 52;
    public static final int REVELACAO = 70;
    public static final int REVELACAO_SURGE = 20;
    public static final int REVELACAO_LUTE = 62;
    public static final int TRANSICAO_FORMA = 70;
    public static final int TRANSICAO_OOZARU = 110;
    public static final int TRANSICAO_LACAIOS = 60;
    public static final int TRANSICAO_ECO_LONGO = 100;
    public static final int TRANSICAO_TROCA = 34;
    public static final int RESULTADO = 50;
    public static final int SAIDA_TOTAL = 60;
    /**
     * The exit follows the same pattern: 26 < 34 < 42 < 60.
     */
    public static final int SAIDA_PRETO_INI = 26;
    public static final int SAIDA_TELEPORTE = 34;
    public static final int SAIDA_PRETO_FIM = 42;
    public static final int QUEBRA_TOTAL = 24;
    public static final int QUEBRA_TELEPORTE = 4;
    public static final int RECOMPENSA = 120;

    /** Intervalo de envio do HUD. */
    public static final int HUD_A_CADA = 5;

    /** Intervalo de envio do estado. */
    public static final int ESTADO_A_CADA = 40;
    /** Intervalo de gravação da âncora. */
    public static final int ANCORA_A_CADA = 600;

    // ── guarda + vagas ──────────────────────────────────────────────────────────
    public static final int GUARDA_A_CADA = 20;
    public static final int CHAO_Y = 64;
    /**
     * The spacing of 2048 is far larger than RAIO_DURO (44), so the bounds of neighbouring slots
     * cannot overlap.
     */
    public static final int ESPACO_VAGAS = 2048;
    public static final int RAIO_PISO = 26;
    public static final int RAIO_SUAVE = 34;
    public static final int RAIO_DURO = 44;
    public static final int TETO_SUAVE = 36;
    public static final int TETO_DURO = 44;
    public static final int QUEDA_Y = 56;

    // ── cena ────────────────────────────────────────────────────────────────────
    public static final double DIST_POCA = 3.0;
    public static final double DIST_POCA_GIGANTE = 12.0;

    /** Centro X de uma vaga: as vagas ficam espaçadas de ESPACO_VAGAS blocos ao longo de X. */
    public static double centroX(int vaga) {
        // Slot 0 gives 2048.5 and slot 1 gives 4096.5. Adding 1.0 as a double avoids int overflow
        // and keeps slot 0 off the origin.
        return ESPACO_VAGAS * (vaga + 1.0) + 0.5;
    }

    public static double centroZ(int vaga) {
        // Every slot shares Z = 0.5, so slots differ only along X.
        return 0.5;
    }

    /**
     * The curta flag selects the 62-count sequence instead of the 80-count one.
     */
    public static int entradaTotal(boolean curta) {
        return curta ? ENTRADA_CURTA_TOTAL : ENTRADA_TOTAL;
    }

    public static int entradaTeleporte(boolean curta) {
        return curta ? ENTRADA_CURTA_TELEPORTE : ENTRADA_TELEPORTE;
    }
}
