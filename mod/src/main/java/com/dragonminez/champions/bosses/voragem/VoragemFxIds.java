package com.dragonminez.champions.bosses.voragem;

/**
 * IDs dos efeitos visuais e dos clipes de animacao da Voragem Celeste.
 */
public final class VoragemFxIds {

    private VoragemFxIds() {}

    // ===== IDs DE EFEITO =====
    public static final String PREFIXO = "vor_";
    public static final String CAMPO = "vor_campo";
    public static final String GOLPE = "vor_golpe";
    public static final String ANCORA = "vor_ancora";
    public static final String CAIDO = "vor_caido";
    public static final String HORIZONTE = "vor_horizonte";
    public static final String FIM = "vor_fim";
    public static final String ACERTO = "vor_acerto";
    public static final String AR = "vor_ar";

    /**
     * Each G_* value indexes GOLPE_ID. Index 0 means no move and is rejected by clipeDoGolpe.
     */
    public static final int G_MAO_D = 1, G_MAO_E = 2, G_RIO = 3, G_CHUVA = 4, G_MARE = 5,
            G_ESPAG = 6, G_ENGOLIR = 7, G_JATOS = 8;
    /** Nome de cada golpe, indexado pelo id G_* (0 vazio). */
    public static final String[] GOLPE_ID = {"", "mao_d", "mao_e", "rio", "chuva", "mare",
            "espag", "engolir", "jatos"};

    // ===== CLIPES de golpe: animation.voragem.<clipe> =====
    public static final String CLIPES = "animation.voragem.";
    /** Os 15 clipes de golpe existentes. */
    public static final String[] CLIPES_GOLPE = {"mao_d", "mao_e", "mao_d2", "rio", "rio2",
            "chuva", "chuva2", "mare", "mare2", "mare3", "espag2", "espag3",
            "engolir2", "engolir3", "jatos3"};
    /**
     * laco indexes this array with the phase clamped to 0..2.
     */
    public static final String[] LACOS = {"idle", "idle2", "singular"};

    /**
     * Clipe de um golpe na variante pedida: tenta o sufixo da variante primeiro e cai para os
     * outros que existirem em {@link #CLIPES_GOLPE}. Golpe mao_e com variante > 0 usa mao_d.
     * "" se o id e invalido ou nenhum clipe existe.
     */
    public static String clipeDoGolpe(int golpe, int variante) {
        if (golpe <= 0 || golpe >= GOLPE_ID.length) return "";
        String base = GOLPE_ID[golpe];
        // mao_e has no variant clips, so variants 1 and up reuse the mao_d clips.
        if (golpe == G_MAO_E && variante > 0) base = "mao_d";
        // Example: rio with variante 2 tries rio3, which is absent, then finds rio2 and returns
        // animation.voragem.rio2. espag with variante 0 finds no plain espag and falls to espag2.
        String[] ord = variante <= 0 ? new String[]{base, base + "2", base + "3"}
                : variante == 1 ? new String[]{base + "2", base + "3", base}
                : new String[]{base + "3", base + "2", base};
        for (String c : ord)
            for (String real : CLIPES_GOLPE) if (real.equals(c)) return CLIPES + c;
        return "";
    }
    /** 0 idle, 1 idle2, 2 singular. */
    public static String laco(int fase) { return CLIPES + LACOS[Math.max(0, Math.min(2, fase))]; }
}
