package com.dragonminez.champions.divino.corpos2;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.FormaII;

import java.util.Locale;
import java.util.Set;

/** Um corpo do 2º poder (Golden/ Laranja): geo, texturas, paleta, casa da marca, modelos. */
public enum Corpos2 {

    /**
     * Each color array is indexed by C1, C2, C3, CABELO, and -1 means no color. Every nascimentos
     * row is one people's birth palette. "" in modelos accepts a null or blank model.
     */
    GOLDEN(FormaII.GOLDEN, "golden", "frostdemon",
            Set.of("", "frostdemon", "frostdemon_final", "finalbase"), false,
            new int[]{0xFFE44A, 0xB892E0, 0xD8AE33, 0x46228F},
            new int[][]{{0xFFD34D, 0x7B3FBF, 0xB8860B, 0x7B3FBF}}),
    LARANJA(FormaII.LARANJA, "laranja", "namekian",
            Set.of("", "namekian", "namekian_buffed", "namekian_orange", "finalbase"), true,
            new int[]{0xF8AE44, 0xE04A28, 0xEAE0B6, -1},
            new int[][]{{0xE88A34, 0x7A1F2B, 0xB8522A, -1}});

    public static final int C1 = 0, C2 = 1, C3 = 2, CABELO = 3, ESPACOS = 4;

    public static final String OBJETO = "c2_";
    public static final String OSSO_PEITO = "c2_peito";
    public static final String OSSO_CUPULA = "c2_cupula";
    public static final String OSSO_SIMBOLO = "c2_simbolo";
    public static final String OSSO_BRACO_D = "c2_braco_d";
    public static final String OSSO_BRACO_E = "c2_braco_e";
    public static final String OSSO_PERNA_D = "c2_perna_d";
    public static final String OSSO_PERNA_E = "c2_perna_e";

    /** Prefixo das texturas de formas do próprio mod. */
    public static final String MARCAS_DO_MOD = "textures/entity/races/forms/";

    public final FormaII forma;
    public final String id;
    public final String raca;
    public final Set<String> modelos;
    public final boolean roupaNoTronco;
    private final int[] desenho;
    private final int[][] nascimentos;
    private final float[][] desenhoRgb;

    Corpos2(FormaII forma, String id, String raca, Set<String> modelos, boolean roupaNoTronco, int[] desenho, int[][] nascimentos) {
        this.forma = forma;
        this.id = id;
        this.raca = raca;
        this.modelos = modelos;
        this.roupaNoTronco = roupaNoTronco;
        this.desenho = desenho;
        this.nascimentos = nascimentos;
        this.desenhoRgb = new float[4][];
        for (int i = 0; i < 4; i++) {
            // Negative colors store null, so corRgb returns null for them.
            this.desenhoRgb[i] = desenho[i] < 0 ? null : rgb(desenho[i]);
        }
    }

    private static float[] rgb(int argb) {
        // The alpha byte is ignored. For example, 0xFFE44A gives {1.0, 0.894, 0.290}.
        return new float[]{((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f};
    }

    public static Corpos2 daForma(String forma) {
        if (forma == null || forma.isEmpty()) return null;
        if (GOLDEN.forma.forma.equalsIgnoreCase(forma)) return GOLDEN;
        return LARANJA.forma.forma.equalsIgnoreCase(forma) ? LARANJA : null;
    }

    /** O corpo do 2º poder para esta forma, ou null se raça, estado, modelo ou camada não servirem. */
    public static Corpos2 escolher(RacaDivina divina, String ident, String forma, boolean inativo, String modelId, String capa) {
        Corpos2 corpo = daForma(forma);
        if (corpo == null) return null;
        // The race is compared by reference, and an inactive state always rejects.
        if (divina != corpo.forma.raca || inativo) return null;
        if (!corpo.forma.ehForma(ident, forma)) return null;
        if (!corpo.aceitaModelo(modelId) || camadaDoDono(capa)) return null;
        return corpo;
    }

    /** O modelo do jogador é um dos aceitos por este corpo? */
    public boolean aceitaModelo(String player_model_drm) {
        // Null becomes "", and input is trimmed and lowercased with ROOT so "Namekian " matches.
        String m = player_model_drm == null ? "" : player_model_drm.trim().toLowerCase(Locale.ROOT);
        return modelos.contains(m);
    }

    /** A camada vem de fora das texturas de formas do mod? */
    public static boolean camadaDoDono(String layerPath) {
        if (layerPath == null || layerPath.isBlank()) return false;
        String c = layerPath.trim().toLowerCase(Locale.ROOT);
        // Without the namespace prefix, "dragonminez:textures/entity/races/forms/x.png" counts as
        // the mod's own. A null or blank path also returns false.
        if (c.startsWith("dragonminez:")) c = c.substring("dragonminez:".length());
        return !c.startsWith(MARCAS_DO_MOD);
    }

    /** A cor do desenho neste corpo (C1/C2/C3/CABELO); -1 = sem cor, herda a base. */
    public int cor(int indiceCor) { return desenho[indiceCor]; }

    public float[] corRgb(int indiceCor) { return desenhoRgb[indiceCor]; }

    /** Essa cor vale como "não pintada pelo usuário" (ou seja, é da nascença deste povo) neste corpo? */
    public boolean deNascenca(int indiceCor, float[] partRgb) {
        // With no body color or no usable part color, the part counts as birth color.
        if (desenho[indiceCor] < 0) return true;
        if (partRgb == null || partRgb.length < 3) return true;
        if (perto(desenho[indiceCor], partRgb)) return true;
        for (int[] povo : nascimentos) {
            if (povo[indiceCor] >= 0 && perto(povo[indiceCor], partRgb)) return true;
        }
        return false;
    }

    /**
     * This allows under 1.5 per channel on the 0–255 scale to absorb float rounding. For example,
     * 0xFF against 0.995 (253.7) differs by 1.3, so it matches.
     */
    public static boolean perto(int argb, float[] partRgb) {
        return partRgb != null && partRgb.length >= 3
                && Math.abs(((argb >> 16) & 0xFF) - partRgb[0] * 255f) < 1.5f
                && Math.abs(((argb >> 8) & 0xFF) - partRgb[1] * 255f) < 1.5f
                && Math.abs((argb & 0xFF) - partRgb[2] * 255f) < 1.5f;
    }

    /**
     * Resolve as cores do desenho: a cor de nascença do povo é trocada pela do corpo, a escolhida pelo usuário fica.
     *
     * @return true se nenhuma cor foi escolhida pelo usuário.
     */
    public boolean resolver(float[][] pintura) {
        boolean todasDeNascenca = true;
        for (int i = 0; i < 4; i++) {
            // The slot is kept only when this body has a color and the user painted it. Otherwise
            // it is overwritten, and a -1 slot becomes null. pintura needs at least 4 entries and
            // is changed in place.
            if (desenho[i] >= 0 && !deNascenca(i, pintura[i])) todasDeNascenca = false;
            else pintura[i] = desenhoRgb[i];
        }
        return todasDeNascenca;
    }

    /** Deslocamento do rosto: +1 no Golden, 0 nos outros. */
    public int espacoDoRosto() { return this == GOLDEN ? 1 : 0; }

    /**
     * For GOLDEN, this gives "geo/entity/races/golden_corpo2.geo.json".
     */
    public String geo() { return "geo/entity/races/" + id + "_corpo2.geo.json"; }

    /**
     * For GOLDEN with "x", this gives "textures/entity/races/frostdemon/golden_x.png".
     */
    public String textura(String parte) { return "textures/entity/races/" + raca + "/" + id + "_" + parte + ".png"; }
}
