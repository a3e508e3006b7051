package com.dragonminez.champions.desafios.tematicas.rift.desenho;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Forma procedural da E-Sphere partida: {@link #PALETA} materiais rachados com acento. */
public final class RiftDestrocoForma {

    private RiftDestrocoForma() {}

    // Paleta de materiais para os estilhaços: pedras cinzentas + 2 acentos de vidro
    // tingido no fim da lista.
    public static final String[] PALETA = {
            "tuff", "andesite", "smooth_basalt",
            "deepslate", "cobbled_deepslate", "blackstone",
            "red_stained_glass", "purple_stained_glass"
    };
    /** Últimas entradas da paleta são os acentos (vidro tingido). */
    public static final int ACENTOS = 2;

    /** Um quadrado da casca, descrito só pelos números que a definem. */
    public record Bloco(float x, float y, float z, float lado, float giroY, float giroX,
                        int paleta) {}

    // ── Forma da esfera partida ────────────────────────────────────────────
    /** Casca plana de quadrados: um maior no meio (frente) e satélites radiando do centro. */
    public static List<Bloco> forma(int indice) {
        // The shards depend only on indice, so each index always gets the same shape. The int is
        // widened to long before multiplying, so no int value overflows.
        Random rng = new Random(indice * 2654435761L);
        int n = 4 + rng.nextInt(3);                         // 4–6 estilhaços
        // The bound leaves out the last ACENTOS entries, so the base and secondary tones are
        // always stone, never glass. Reordering any rng call here changes the shape of every
        // index.
        int baseRef = rng.nextInt(PALETA.length - ACENTOS);
        int gemaRef = rng.nextInt(PALETA.length - ACENTOS);  // tom dos satélites
        boolean acento = rng.nextInt(3) == 0;                // ~1/3 carrega uma âncora de vidro tingido
        List<Bloco> lista = new ArrayList<>();
        // 1 — núcleo: o quadrado maior, rosto frontal plano, ligeiramente desalinhado.
        lista.add(new Bloco(0f, 0f, 0f, 0.62f + rng.nextFloat() * 0.08f,
                rng.nextFloat() * 90f, rng.nextFloat() * 20f - 10f, baseRef));
        // 2 — satélites: quadrados menores saindo do núcleo em direções aleatórias da esfera.
        for (int k = 1; k < n; k++) {
            double theta = rng.nextDouble() * Math.PI * 2.0;
            double phi = (rng.nextDouble() - 0.5) * 1.2;     // amplo mas na faixa equatorial em pé
            float lado = 0.42f + rng.nextFloat() * 0.22f;
            float off = 0.30f + rng.nextFloat() * 0.12f;     // encostam na casca sem grudar demais
            // These are spherical coordinates with phi limited to ±0.6 rad. Vertical spread is
            // also squashed to 80%, so satellites stay near the equator.
            float sx = (float) (Math.cos(theta) * Math.cos(phi) * off);
            float sy = (float) (Math.sin(phi) * off * 0.8);
            float sz = (float) (Math.sin(theta) * Math.cos(phi) * off);
            int mat;
            // Only the last satellite can be the accent. With n from 4 to 6 there are always 3 to
            // 5 satellites.
            if (acento && k == n - 1) {
                // a gema âncora: último satélite, bem menor que os fragmentos de pedra.
                mat = (PALETA.length - ACENTOS) + rng.nextInt(ACENTOS);
                // The accent ends up about 0.23 to 0.35 wide, against 0.42 to 0.64 for the stone
                // shards.
                lado *= 0.55f;
            } else {
                // ~1/3 dos satélites usa o tom secundário, o resto a pedra-base.
                mat = rng.nextInt(3) == 0 ? gemaRef : baseRef;
            }
            lista.add(new Bloco(sx, sy, sz, lado, rng.nextFloat() * 90f, rng.nextFloat() * 40f - 20f, mat));
        }
        return lista;
    }

    /** Direção unitária de deriva (x, y, z) e velocidade, por estilhaço. */
    public static float[] deriva(int indice) {
        // This seed formula differs from the one in forma, so drift draws do not reuse the shape's
        // random sequence for the same index.
        Random rng = new Random(indice * 40503L + 7L);
        float dx = (float) rng.nextGaussian();
        float dy = (float) rng.nextGaussian() + 0.8F;        // um bias para cima
        float dz = (float) rng.nextGaussian();
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This guards the division when the three draws nearly cancel; drift then falls back to
        // straight up.
        if (len < 1.0e-4F) { dx = 0; dy = 1; dz = 0; len = 1; }
        // The fourth value is the speed, in [0.25, 0.60).
        return new float[]{dx / len, dy / len, dz / len, 0.25F + rng.nextFloat() * 0.35F};
    }
}
