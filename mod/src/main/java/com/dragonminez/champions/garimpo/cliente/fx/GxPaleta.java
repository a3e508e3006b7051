/*
 * Holds fixed ARGB colors for levels, ores and marker states, plus lookups that unpack a color
 * into red, green and blue floats, optionally raised to the 2.2 power for linear use.
 */
package com.dragonminez.champions.garimpo.cliente.fx;

/**
 * Paleta do garimpo.
 */
public final class GxPaleta {

    private GxPaleta() {}

    /**
     * Read through nivel, which clamps any out-of-range level to the first or last entry.
     */
    public static final int[] NIVEL = {0xFFD9824B, 0xFFCFD8E6, 0xFFF5C542, 0xFF8FF0FF};

    public static final String[] MINERIO_ID =
            {"ferro", "cobre", "ouro", "redstone", "diamante", "esmeralda", "carvao"};

    /** Cores na mesma ordem de {@link #MINERIO_ID}. */
    public static final int[] MINERIO =
            {0xFFAFC3DC, 0xFFE9804A, 0xFFFFC93C, 0xFFFF3A3A, 0xFF5CF2F0, 0xFF3CF08C, 0xFF6A6F86};

    public static final int DOCA = 0xFF5FD8FF;
    public static final int NEUTRO = 0xFFB8C4D0;
    public static final int MINHA = 0xFFF5C542;
    public static final int INIMIGA = 0xFFE5524A;
    public static final int DISPUTA = 0xFFFFFFFF;
    public static final int AMBAR = 0xFFFFA445;

    public static final int QUENTE = 0xFFFF4A2A;

    public static final int KATCHIN = 0xFFFF8A2E;

    /** Índice do minério em {@link #MINERIO_ID}; 0 se desconhecido. */
    public static int minerio(String id) {
        // An unknown or null id falls back to index 0, so callers always get a usable index into
        // MINERIO.
        for (int i = 0; i < MINERIO_ID.length; i++) if (MINERIO_ID[i].equals(id)) return i;
        return 0;
    }

    public static float[] rgb(int c) {
        // The alpha byte is dropped; for 0xFFAFC3DC, red is 0xAF / 255 ≈ 0.686.
        return new float[]{((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f};
    }

    /** sRGB → linear (γ≈2,2). */
    public static float[] lin(int c) {
        float[] s = rgb(c);
        for (int i = 0; i < 3; i++) s[i] = (float) Math.pow(s[i], 2.2);
        return s;
    }

    public static int nivel(int n) {
        // Example: nivel(-2) returns NIVEL[0] and nivel(9) returns NIVEL[3].
        return NIVEL[Math.max(0, Math.min(NIVEL.length - 1, n))];
    }
}
