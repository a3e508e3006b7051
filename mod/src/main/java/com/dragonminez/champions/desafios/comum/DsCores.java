package com.dragonminez.champions.desafios.comum;

/**
 * Paleta dos desafios.
 */
public final class DsCores {

    private DsCores() {}

    /* Combate. */
    public static final int GOLPE = 0xFFB547;
    public static final int PERFEITA = 0xFFFFFF;
    public static final int AMBIENTE = 0xB07CFF;
    public static final int ALVO = 0xFF5FA2;
    public static final int PROTEGER = 0x5FE3F0;
    public static final int ELITE = 0xEBC568;
    public static final int DOURADO = 0xFFD54A;
    public static final int ABERTO = 0xFFF4D6;

    /* Energias. */
    public static final int CURA = 0x6FE3A1;
    public static final int KI = 0x6FA8FF;
    public static final int PROTECAO = 0xD6F6FF;
    public static final int KAIOKEN = 0xFF9A3C;
    /**
     * Values are copied from the constant named in each note. Changing one does not change the
     * other.
     */
    public static final int BARREIRA = 0x6FA8FF;     // = ki
    public static final int SENZU = 0x6FE3A1;        // = cura
    public static final int ONDA_CHOQUE = 0xFFD54A;  // = dourado

    /* Tempo. */
    public static final int TEMPO_ALERTA = 0xFFB547;   // = golpe
    public static final int TEMPO_CRITICO = 0xE86A5A;

    public static final int INTENSIDADE_MAX = 0xFF9A3C; // = kaioken
    public static final int CRISTAL = 0x5FE3F0;      // = proteger

    /**
     * Temas, índices 1 a 8; índices fora da faixa são presos a ela.
     */
    private static final int[] TEMA = {
            0xC9A46A,
            0x6F5BD6,
            0x5DBB8A,
            0x7CC95A,
            0xFF7AD9,
            0x9B5DE5,
            0xF2C14E,
            0xE8B13A
    };

    /**
     * Cor de fundo de cada tema, na mesma ordem de {@link #TEMA}.
     */
    private static final int[] NEBLINA = {0x3B3022, 0x2A2350, 0x1F3A30, 0x24331F, 0x3A1F35, 0x2A1638, 0x1A1E4A, 0x2A1640};

    public static final int NAMEK_VIOLETA = 0xB04BE0;

    /**
     * The index is clamped: 0 or below picks the first entry, 9 or above the last. TEMA and
     * NEBLINA must both keep eight entries.
     */
    public static int tema(int id) { return TEMA[Math.max(1, Math.min(8, id)) - 1]; }
    public static int neblina(int id) { return NEBLINA[Math.max(1, Math.min(8, id)) - 1]; }

    /** Texto ({@code #RRGGBB}, {@code 0xRRGGBB}, {@code RRGGBB}) → RGB int. Texto inválido cai no
     * fallback. */
    public static int hex(String texto, int fallback) {
        if (texto == null) return fallback;
        String s = texto.trim();
        // Both prefixes are stripped in turn, so "#0x..." works.
        if (s.startsWith("#")) s = s.substring(1);
        if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        try {
            // Masked to the low 24 bits, so "FF112233" gives 0x112233 and "-1" gives 0xFFFFFF.
            // More than 16 digits overflows and falls back.
            return s.isEmpty() ? fallback : (int) (Long.parseLong(s, 16) & 0xFFFFFFL);
        } catch (NumberFormatException erro) {
            return fallback;
        }
    }

    /** @return {@code #RRGGBB} */
    public static String hex(int rgb) {
        // The top byte is ignored.
        return String.format("#%06X", rgb & 0xFFFFFF);
    }
}
