package com.dragonminez.champions.fauna.espaco.cliente.colossos;

/**
 * A matemática dos colossos, sem a API do jogo.
 */
public final class ColossoLod {

    /** Distância máxima, em blocos, em que um colosso é considerado. */
    public static final double ALCANCE = 32000.0;

    /** Colossos desenhados por quadro. */
    public static final int MAX_DESENHO = 4;

    /** Colossos dentro do alcance considerados por quadro. */
    public static final int MAX_LISTA = 16;

    /** LOD0 tem de entrar mais cedo do que sai: sem isso o LOD pisca na fronteira. */
    public static final double ENTRA_LOD0_PX = 52.8;
    /**
     * Between 43.2 and 52.8 px the current LOD is kept.
     */
    public static final double SAI_LOD0_PX = 43.2;

    /** Near máximo, em blocos, do céu de colosso. */
    public static final double NEAR_CEU = 16.0;
    /** Near mínimo, em blocos, do céu de colosso. */
    public static final double NEAR_MIN = 0.5;

    private ColossoLod() {}

    /**
     * Tamanho aparente de r na tela, em pixels, à distância d.
     *
     * @param m11 o elemento (1,1) da matriz de projeção
     */
    public static double pixels(double r, double d, double alturaJanela, double m11) {
        // The negated test also catches NaN. A distance at or near zero counts as infinitely
        // large, which gives LOD0.
        if (!(d > 0.001)) {
            return Double.POSITIVE_INFINITY;
        }
        // For example, r=100, height 1080, m11≈1.732 and d=2000 give about 46.8 px.
        return r * Math.max(1, alturaJanela) * Math.abs(m11) / (2.0 * d);
    }

    /** Escolhe o LOD seguindo o tamanho em pixels, com a faixa morta. */
    public static int lod(int atual, double px) {
        // NaN always gives the far LOD.
        if (Double.isNaN(px)) {
            return 1;
        }
        if (atual == 0) {
            return px < SAI_LOD0_PX ? 1 : 0;
        }
        return px >= ENTRA_LOD0_PX ? 0 : 1;
    }

    /** Se a esfera inteira fica aquém do limiar. */
    public static boolean perto(double distancia, double raioVetor, double limiar) {
        return distancia + raioVetor <= limiar;
    }

    /** 70% da distância dos planos, no mínimo 64; sem distância válida usa 1024. */
    public static double limiar(double distanciaPlanos) {
        // For example, 512 gives 358.4, 50 gives 64, and an invalid value gives 716.8.
        return Math.max(64.0, (Double.isFinite(distanciaPlanos) && distanciaPlanos > 0
            ? distanciaPlanos : 1024.0) * 0.7);
    }

    /** 80% da distância do mais perto, entre NEAR_MIN e NEAR_CEU. */
    public static double nearCeu(double distanciaMinimaLua) {
        if (!Double.isFinite(distanciaMinimaLua)) {
            return NEAR_CEU;
        }
        // For example, 10 gives 8, 100 gives 16, and 0.1 gives 0.5.
        return Math.max(NEAR_MIN, Math.min(NEAR_CEU, distanciaMinimaLua * 0.8));
    }

    /** 5% além do mais longe mais 64 blocos, e pelo menos quatro vezes o near. */
    public static double farCeu(double distanciaMaximaLua, double nearCeu) {
        // For example, 10000 gives 10564. An infinite distance gives 64000.
        double r = Double.isFinite(distanciaMaximaLua)
            ? distanciaMaximaLua * 1.05 + 64.0 : 64000.0;
        return Math.max(r, nearCeu * 4.0);
    }

    /** Os termos de z da projeção em perspectiva: clip.z = Z·vz + W, devolvidos como {Z, W}. */
    public static double[] linhaZ(double near, double far) {
        return new double[]{-(far + near) / (far - near), -2.0 * far * near / (far - near)};
    }

    /** Igual ao de cima, mas reusa o array. */
    public static void linhaZ(double near, double far, double[] r) {
        r[0] = -(far + near) / (far - near);
        r[1] = -2.0 * far * near / (far - near);
    }

    /** Quanto a distância d avança quando a profundidade sobe um passo de 2^-24. */
    public static double erroProfundidade(double d, double near, double far) {
        // z is the window depth in 0..1. Adding 2^-24 is one step of a 24-bit buffer, and z2 is
        // capped at 1 so the result never goes past far.
        double z = (1.0 / near - 1.0 / d) / (1.0 / near - 1.0 / far);
        double z2 = Math.min(1.0, z + 0x1p-24);
        double d2 = 1.0 / (1.0 / near - z2 * (1.0 / near - 1.0 / far));
        return d2 - d;
    }

    /**
     * Se a esfera b, vista da câmera, se sobrepõe na tela à esfera c sem estar inteira atrás dela.
     * As posições são relativas à câmera; com a câmera dentro de b não há oclusão.
     */
    public static boolean oclui(double bx, double by, double bz, double rb,
                                double cx, double cy, double cz, double rc) {
        double db = Math.sqrt(bx * bx + by * by + bz * bz);
        double dc = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // The camera inside b, c at the camera, or NaN all mean no occlusion.
        if (!(db > rb && dc > 0.0)) {
            return false;
        }
        // The nearest point of b lies past the farthest point of c, so b is entirely behind c.
        if (db - rb > dc + rc) {
            return false;
        }
        double cos = (bx * cx + by * cy + bz * cz) / (db * dc);
        double ang = Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
        double ab = Math.asin(Math.min(1.0, rb / db));
        // With the camera inside c, c covers every direction.
        double ac = dc > rc ? Math.asin(Math.min(1.0, rc / dc)) : Math.PI;
        return ang <= ab + ac;
    }

    /** Escala para que um polígono de n lados inscrito no círculo passe a contê-lo. */
    public static double escalaOclusor(int discretizacao) {
        // For example, 8 sides give 1/cos(22.5°) ≈ 1.082. Fewer than 3 sides count as 3.
        return 1.0 / Math.cos(Math.PI / Math.max(3, discretizacao));
    }

    /**
     * Alarga o que for mais fino que porPx·dist até essa largura e reduz o alfa na mesma
     * proporção. Devolve {largura, alfa} em out.
     */
    public static void larguraMinima(double largura, double alfa, double dist, double porPx, double[] out) {
        double wMin = porPx * dist;
        // Width times alpha stays the same. For example, a width of 0.5 raised to 2 keeps a
        // quarter of the alpha. A width of zero is left unchanged.
        if (largura > 0.0 && largura < wMin) {
            out[0] = wMin;
            out[1] = alfa * largura / wMin;
        } else {
            out[0] = largura;
            out[1] = alfa;
        }
    }
}
