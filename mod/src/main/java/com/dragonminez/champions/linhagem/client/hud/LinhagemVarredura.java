package com.dragonminez.champions.linhagem.client.hud;

import com.dragonminez.champions.linhagem.client.LinhagemRacas;

/**
 * Leitura das marcas da passiva de varredura: porcentagens de vida e de guarda guardadas na
 * marca e a largura preenchida das barras.
 */
public final class LinhagemVarredura {
    /** Id global da passiva racial de varredura no catálogo. */
    public static final int PASSIVA = LinhagemRacas.global(1, 10);
    /** Vermelho da marca. */
    public static final int VERMELHO = 0xFF3B3B;
    /** Cor da barra de guarda da marca. */
    public static final int GUARDA = 0xFF9A8A;

    private LinhagemVarredura() {
    }

    /** Marca desta passiva? */
    public static boolean eh(LinhagemMarcas.Marca m) {
        return m != null && m.passivaGlobal() == PASSIVA;
    }

    /** % de vida da marca: 0 a 100, ou -1 fora da faixa. Puro (testável). */
    public static int vida(LinhagemMarcas.Marca m) {
        // Life percentage is stored in the mark's count field.
        return pct(m.contagem());
    }

    /** % de guarda da marca: 0 a 100, ou -1 fora da faixa. */
    public static int guarda(LinhagemMarcas.Marca m) {
        // Guard percentage is stored in the mark's max field.
        return pct(m.max());
    }

    private static int pct(int v) {
        // Anything outside 0..100, negatives included, becomes -1, so callers can tell "no value"
        // apart from 0%.
        return v >= 0 && v <= 100 ? v : -1;
    }

    /** Largura preenchida da barra para a porcentagem; 0 quando não há valor. Puro. */
    public static int cheio(int pct, int largura) {
        // Float division avoids integer truncation: width 50 at 33% gives 16.5, rounded to 17.
        return pct < 0 ? 0 : Math.round(largura * pct / 100f);
    }
}
