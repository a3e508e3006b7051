/*
 * Turns an entity's kind, side and capture or landing state into model, animation and texture
 * paths, animation clip names and RGB colours. Kinds and sides are small int codes whose string
 * names build the asset paths. Index lookups clamp out-of-range codes instead of throwing.
 */
package com.dragonminez.champions.mundo.nucleo;

public final class BandeirasVisual {

    public static final int MARCO = 0, PONTO = 1, CAPSULA = 2;

    public static final int NEUTRO = 0, LADO_Z = 1, LADO_F = 2;

    public static final int CAP_CAINDO = 0, CAP_POUSANDO = 1, CAP_NO_CHAO = 2;

    public static final int TICKS_POUSO = 24;

    public static final int TICKS_TROCA = 30;

    public static final double PONTO_BORDA = 1.59375;

    public static final double PONTO_EMBLEMA_Y = 7.9375;

    private BandeirasVisual() {}

    public static int corLuzesPonto(int dono, int capturando, int pct) {
        // While a side is capturing with progress above zero, the lights show that side's glow
        // colour; otherwise they show the owner's.
        return (capturando != NEUTRO && pct > 0) ? corBrilho(capturando) : corBrilho(dono);
    }

    private static final String[] TIPOS = {"marco", "ponto", "capsula"};
    private static final String[] LADOS = {"neutro", "z", "freeza"};

    // Per side: glow, primary, secondary
    private static final int[][] CORES = {
            {0xCDE1FF, 0x969AA2, 0xE8EAEE},
            {0xFFB040, 0xF2781A, 0x2256C4},
            {0xCE78FF, 0x7A34B0, 0xF0ECF8},
    };

    public static final int COR_MARCA_CAPSULA = 0xFF4632;

    public static final int COR_RASTRO = 0xFFD28C;

    public static int lado(String id) {
        return "z".equals(id) ? LADO_Z : "freeza".equals(id) ? LADO_F : NEUTRO;
    }

    /**
     * limitar clamps the index, so -1 gives "neutro" and 5 gives "freeza".
     */
    public static String nomeLado(int lado) { return LADOS[limitar(lado, 0, 2)]; }

    public static int tipo(String nome) {
        for (int i = 0; i < TIPOS.length; i++) if (TIPOS[i].equals(nome)) return i;
        // Returns -1 for an unknown name; passing that to nomeTipo gives "marco" because of
        // clamping.
        return -1;
    }

    public static String nomeTipo(int tipo) { return TIPOS[limitar(tipo, 0, 2)]; }

    public static int corBrilho(int lado) { return CORES[limitar(lado, 0, 2)][0]; }
    public static int corPrimaria(int lado) { return CORES[limitar(lado, 0, 2)][1]; }
    public static int corSecundaria(int lado) { return CORES[limitar(lado, 0, 2)][2]; }

    public static String geo(int tipo) { return "geo/entity/bandeiras/" + nomeTipo(tipo) + ".geo.json"; }
    public static String animacoes(int tipo) { return "animations/entity/bandeiras/" + nomeTipo(tipo) + ".animation.json"; }

    public static String textura(int tipo, int lado) {
        // A capsule has one texture for every side.
        return tipo == CAPSULA
                ? "textures/entity/bandeiras/capsula.png"
                : "textures/entity/bandeiras/" + nomeTipo(tipo) + "_" + nomeLado(lado) + ".png";
    }

    public static float progresso(int segundos, int segCaptura) {
        // Example: 15 of 30 seconds gives 0.5, so progressoPct is 50. The value is clamped to the
        // range 0 to 1, and a non-positive segCaptura gives 0.
        return segCaptura <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) segundos / (float) segCaptura));
    }

    public static int progressoPct(int segundos, int segCaptura) {
        return Math.round(progresso(segundos, segCaptura) * 100f);
    }

    public static int estadoCapsula(double acimaDoChao, int ticksNoChao) {
        // The 0.01 tolerance absorbs tiny height errors; a negative tick count also counts as
        // still falling.
        if (acimaDoChao > 0.01 || ticksNoChao < 0) return CAP_CAINDO;
        return ticksNoChao < TICKS_POUSO ? CAP_POUSANDO : CAP_NO_CHAO;
    }

    public static String clipe(int tipo, int ticksDesdeTroca, int capturando, int pct, int estadoCapsula) {
        return switch (tipo) {
            // The change clip plays for the first TICKS_TROCA ticks after a change, and a negative
            // tick count plays idle.
            case MARCO -> (ticksDesdeTroca >= 0 && ticksDesdeTroca < TICKS_TROCA) ? "marco.troca" : "marco.idle";
            case PONTO -> (capturando != NEUTRO && pct > 0) ? "ponto.captura" : "ponto.idle";
            // Any kind other than MARCO or PONTO is treated as a capsule.
            default -> estadoCapsula == CAP_CAINDO ? "capsula.queda" : estadoCapsula == CAP_POUSANDO ? "capsula.pouso" : "capsula.idle";
        };
    }

    // sRGB channels to linear
    public static float[] linear(int rgb) {
        float[] o = new float[3];
        for (int i = 0; i < 3; i++) {
            // The shifts 16, 8 and 0 pick red, green and blue from a 0xRRGGBB value.
            double c = ((rgb >> (16 - 8 * i)) & 0xFF) / 255.0;
            // The standard piecewise sRGB decoding is linear below the 0.04045 threshold and a 2.4
            // power curve above it.
            o[i] = (float) (c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return o;
    }

    private static int limitar(int v, int a, int b) { return v < a ? a : v > b ? b : v; }
}
