package com.dragonminez.champions.dragon.invocacao;

/**
 * Raios da invocação v3, gerados por janela de tempo: em cada janela de
 * {@link #JANELA} segundos pode nascer um raio determinado pela semente, de
 * modo que qualquer instante ou intervalo resolve em tempo constante.
 *
 * Três tipos: CEU (no alto, quase horizontal), PILAR (perto do centro,
 * descendo) e CHAO (do alto até o chão).
 */
public final class InvocacaoRaios {

    public static final int CEU = 0, CHAO = 1, PILAR = 2;

    /** a janela de geração: um raio nasce dentro dela */
    public static final float JANELA = 0.11F;
    /** a vida de uma descarga, em segundos */
    public static final float VIDA = 0.34F;

    /**
     * For CHAO, clarao is the ground hit point. For the other types it is the trunk midpoint.
     */
    public record Raio(int tipo, float nasceu, long semente, float[][] tronco, java.util.List<float[][]> galhos, float[] clarao, boolean bateNoChao) {
        /** 1.0 = pico, 0 = fora de cena; pulsos de piscar ao longo da
         *  vida da descarga. */
        public float forca(float t) {
            // Example: 0.1s after birth, u is about 0.29, which gives 0.35. From u = 0.6 the value
            // fades linearly from 0.75 to 0.
            float u = (t - nasceu) / VIDA;
            if (u < 0 || u >= 1) return 0;
            float pisca = u < 0.18F ? 1.0F
                : u < 0.30F ? 0.35F
                : u < 0.48F ? 0.9F
                : u < 0.60F ? 0.30F
                : 0.75F * (1.0F - (u - 0.60F) / 0.40F);
            return Math.max(0, pisca);
        }
    }

    public interface InvocacaoV2Chao { float em(float x, float z); }

    /**
     * The result is deterministic: the same w and i always give the same value. The top 53 bits
     * divided by 2^53 give a double in [0, 1).
     */
    private static double unit(long w, long i) {
        long z = w + i * 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= (z >>> 31);
        return (z >>> 11) / 9007199254740992.0;
    }

    /** raios em vida em {@code t}: nascidos nos últimos {@link #VIDA}
     *  segundos. */
    public static java.util.List<Raio> vivos(float t, float taxa, long semente, InvocacaoV2Chao chao) {
        java.util.List<Raio> out = new java.util.ArrayList<>();
        if (taxa <= 0.01F) return out;
        int j1 = (int) Math.floor(t / JANELA);
        int j0 = (int) Math.floor((t - VIDA) / JANELA);
        for (int j = Math.max(0, j0); j <= j1; j++) {
            // The birth time falls in the first 80% of window j, from j*0.11 up to j*0.11 + 0.088.
            float nasceu = j * JANELA + (float) unit(semente, j * 7L) * JANELA * 0.8F;
            if (nasceu > t) continue;
            if (t - nasceu >= VIDA) continue;
            // A window spawns with probability min(0.92, taxa * 0.55), so taxa 1 gives 55%. The
            // birth time and this test must stay identical to nascidos so that both methods yield
            // the same raios.
            if (unit(semente, j * 7L + 1) > Math.min(0.92, taxa * 0.55)) continue;
            out.add(construir(j, nasceu, semente, chao));
        }
        return out;
    }

    /** raios que nasceram entre {@code de} (exclusivo) e {@code ate} */
    public static java.util.List<Raio> nascidos(float de, float ate, float taxa, long semente, InvocacaoV2Chao chao) {
        java.util.List<Raio> out = new java.util.ArrayList<>();
        if (taxa <= 0.01F || ate <= de) return out;
        // The scan starts one window before the window containing de. Births exactly at de are
        // excluded and births at ate are included.
        for (int j = Math.max(0, (int) Math.floor(de / JANELA) - 1); j <= (int) Math.floor(ate / JANELA); j++) {
            float nasceu = j * JANELA + (float) unit(semente, j * 7L) * JANELA * 0.8F;
            if (nasceu <= de || nasceu > ate) continue;
            if (unit(semente, j * 7L + 1) > Math.min(0.92, taxa * 0.55)) continue;
            out.add(construir(j, nasceu, semente, chao));
        }
        return out;
    }

    private static Raio construir(int j, float nasceu, long semente, InvocacaoV2Chao chao) {
        // Each raio's seed depends only on semente and j.
        long s = semente ^ ((long) j * 7146057691288625177L);
        double tipoU = unit(s, 1);
        // The split is CEU 45%, PILAR 35% and CHAO 20%.
        int tipo = tipoU < 0.45 ? CEU : tipoU < 0.80 ? PILAR : CHAO;
        double ang = unit(s, 2) * Math.PI * 2;
        float[] a, b;
        if (tipo == CEU) {
            // raio de céu: de perto do centro para longe, sempre no alto
            float r0 = 6 + (float) unit(s, 3) * 20;
            float r1 = 60 + (float) unit(s, 4) * 110;
            float h0 = 112 + (float) unit(s, 5) * 30;
            float h1 = 105 + (float) unit(s, 6) * 40;
            double ang1 = ang + (unit(s, 7) - 0.5) * 1.6;
            a = new float[]{ (float) Math.cos(ang) * r0, h0, (float) Math.sin(ang) * r0 };
            b = new float[]{ (float) Math.cos(ang1) * r1, h1, (float) Math.sin(ang1) * r1 };
        } else if (tipo == PILAR) {
            // pilar: perto do centro, descendo
            float r = 3 + (float) unit(s, 3) * 9;
            float h0 = 60 + (float) unit(s, 5) * 70;
            // The lower end of a pillar never goes below height 10.
            float h1 = Math.max(10, h0 - 30 - (float) unit(s, 6) * 40);
            a = new float[]{ (float) Math.cos(ang) * r, h0, (float) Math.sin(ang) * r };
            double ang1 = ang + (unit(s, 7) - 0.5) * 2.4;
            b = new float[]{ (float) Math.cos(ang1) * (r + 6), h1, (float) Math.sin(ang1) * (r + 6) };
        } else { // CHAO
            float r = 34 + (float) unit(s, 3) * 90;
            float x = (float) Math.cos(ang) * r, z = (float) Math.sin(ang) * r;
            a = new float[]{ x + (float) (unit(s, 8) - 0.5) * 30, 118 + (float) unit(s, 5) * 20,
                z + (float) (unit(s, 9) - 0.5) * 30 };
            b = new float[]{ x, chao.em(x, z), z };
        }
        // Seven levels give a trunk of 129 points.
        float[][] tronco = deslocar(a, b, 7, s, 0.32F);
        java.util.List<float[][]> galhos = new java.util.ArrayList<>();
        int ng = 2 + (int) (unit(s, 20) * 3);
        for (int g = 0; g < ng; g++) {
            // galho: parte de um ponto do tronco, segue a direção local
            // com desvio lateral e viés para baixo
            int k = 10 + (int) (unit(s, 30 + g) * (tronco.length - 30));
            float[] p = tronco[Math.min(tronco.length - 1, k)];
            float[] dir = { tronco[Math.min(tronco.length - 1, k + 4)][0] - p[0],
                tronco[Math.min(tronco.length - 1, k + 4)][1] - p[1],
                tronco[Math.min(tronco.length - 1, k + 4)][2] - p[2] };
            float len = 8 + (float) unit(s, 40 + g) * 22;
            // The 0.001 keeps the division finite when the two trunk points coincide.
            float dl = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]) + 0.001F;
            float[] q = { p[0] + (dir[0] / dl + (float) (unit(s, 50 + g) - 0.5) * 1.4F) * len,
                p[1] + (dir[1] / dl - 0.30F) * len,
                p[2] + (dir[2] / dl + (float) (unit(s, 60 + g) - 0.5) * 1.4F) * len };
            galhos.add(deslocar(p, q, 5, s + g * 977L, 0.36F));
        }
        float[] meio = tronco[tronco.length / 2];
        return new Raio(tipo, nasceu, s, tronco, galhos, tipo == CHAO ? b : meio, tipo == CHAO);
    }

    /**
     * This is midpoint displacement producing 2^niveis + 1 points, and the deviation halves at
     * each level. For len 100 and aspereza 0.32, the first midpoint moves up to ±16, the next
     * level ±8, and vertical jitter is scaled by 0.6.
     */
    private static float[][] deslocar(float[] a, float[] b, int niveis, long s, float aspereza) {
        int n = 1 << niveis;
        float[][] p = new float[n + 1][];
        // The endpoints are copied, so the result never shares arrays with a or b.
        p[0] = a.clone();
        p[n] = b.clone();
        float len = (float) Math.sqrt((b[0] - a[0]) * (b[0] - a[0]) + (b[1] - a[1]) * (b[1] - a[1])
            + (b[2] - a[2]) * (b[2] - a[2]));
        // Three values are drawn per point in a fixed order, so the same s always produces the
        // same path.
        long sal = 100;
        for (int passo = n; passo > 1; passo /= 2) {
            float desvio = len * aspereza * passo / n;
            for (int i = 0; i + passo <= n; i += passo) {
                int m = i + passo / 2;
                float[] u = p[i], v = p[i + passo];
                p[m] = new float[]{
                    (u[0] + v[0]) / 2 + (float) (unit(s, sal++) - 0.5) * desvio,
                    (u[1] + v[1]) / 2 + (float) (unit(s, sal++) - 0.5) * desvio * 0.6F,
                    (u[2] + v[2]) / 2 + (float) (unit(s, sal++) - 0.5) * desvio };
            }
        }
        return p;
    }
}
