/*
 * Holds the fixed radius and RGB colours of the drawn sphere, plus star sizes and 2D star offsets
 * chosen by how many stars it carries, where the returned array always has as many entries as the
 * clamped count.
 */
package com.dragonminez.champions.desafios.tematicas.rift.desenho;

/** Dimensões e cores da esfera desenhada, com a disposição das estrelas por quantidade (1 a 7). */
public final class RiftEsferaDesenho {

    private RiftEsferaDesenho() {}

    public static final float RAIO = 0.36F;
    public static final int CORPO = 0xA8285F;
    public static final int ESTRELA = 0xFFC94D;
    public static final int ESTRELA_BORDA = 0x4A0A22;
    public static final int HALO = 0xFF4F9A;

    public static float tamanhoEstrela(int quantidade) {
        // A count of 1 or less gets 0.110, 2 or 3 gets 0.085, and 4 or more gets 0.068, so the
        // stars shrink as the layout fills.
        return quantidade <= 1 ? 0.110F : quantidade <= 3 ? 0.085F : 0.068F;
    }

    public static float[][] estrelas(int quantidade) {
        // The count is clamped to 1..7 first, so 0 or a negative count yields the single centred
        // star and 9 yields the seven-star layout.
        return switch (Math.max(1, Math.min(7, quantidade))) {
            case 1 -> new float[][]{{0, 0}};
            case 2 -> new float[][]{{-.09f, .04f}, {.09f, -.04f}};
            case 3 -> new float[][]{{0, .10f}, {-.10f, -.07f}, {.10f, -.07f}};
            case 4 -> new float[][]{{-.11f, .09f}, {.11f, .09f}, {-.09f, -.11f}, {.10f, -.10f}};
            case 5 -> new float[][]{{0, .13f}, {-.13f, .03f}, {.13f, .03f}, {-.08f, -.12f}, {.08f, -.12f}};
            case 6 -> new float[][]{{-.08f, .13f}, {.08f, .13f}, {-.14f, 0}, {.14f, 0}, {-.08f, -.13f}, {.08f, -.13f}};
            default -> new float[][]{{0, 0}, {0, .15f}, {.13f, .075f}, {.13f, -.075f}, {0, -.15f}, {-.13f, -.075f}, {-.13f, .075f}};
        };
    }
}
