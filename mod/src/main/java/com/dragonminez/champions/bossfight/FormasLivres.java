package com.dragonminez.champions.bossfight;

import java.util.Arrays;

/**
 * Geometria "livre" para Marcador Livre e Vinculo Chefe>membro.
 * Funcoes puras, sem estado nem mundo: so decidem se um ponto, relativo ao
 * dono em terra, esta dentro da forma proposta.
 *
 * <p>Todas as grandezas em blocos. Altura: camada do chao via
 * {@link #naAltura}. {@code py} = topo dos pes do candidato.
 */
public final class FormasLivres {
    private FormasLivres() {}

    /** Formas de geometria livre (esfera, coluna, disco, plano, linha3d); null nao e livre. */
    public static boolean livre(String forma) {
        // A switch on a null String throws, so null is mapped to "" first.
        return switch (forma == null ? "" : forma) {
            case "esfera", "coluna", "disco", "plano", "linha3d" -> true;
            default -> false;
        };
    }

    /**
     * Forma2D usada pelo desenho em terra, preservando a leitura de area.
     * Esfera/coluna/disco sao a mancha circular; plano/linha3d, a linha de origem
     * ao destino. Outras formas passam inalteradas; null vira circulo.
     */
    public static String formaNoChao(String forma) {
        if (forma == null) return "circulo";
        return switch (forma) {
            case "esfera", "coluna", "disco" -> "circulo";
            case "plano", "linha3d" -> "linha";
            default -> forma;
        };
    }

    /** Alvo dentro da camada de altura do centro: acima do chao ate {@code altMax}
     *  e tolerando ate 4 blocos abaixo. {@code py} e {@code chao} sao topos dos pes. */
    public static boolean naAltura(double py, double chao, double altMax) {
        // With chao 64 and altMax 10, py is accepted from 60 to 74.
        return py >= chao - 4.0 && py <= chao + altMax;
    }

    /** Esfera: distancia 3D ao centro (medida 1 bloco acima dos pes) <= raio. */
    public static boolean esfera(double px, double py, double pz,
                                 double cx, double cy, double cz, double raio) {
        double dx = px - cx;
        // Measured one block above the feet, so feet at cy - 1 are at zero vertical distance.
        double dy = (py + 1.0) - cy;
        double dz = pz - cz;
        return dx * dx + dy * dy + dz * dz <= raio * raio;
    }

    /** Coluna: distancia horizontal <= raio e na camada de altura de {@code altMax}. */
    public static boolean coluna(double px, double py, double pz,
                                 double cx, double chao, double cz, double raio, double altMax) {
        double dx = px - cx;
        double dz = pz - cz;
        return dx * dx + dz * dz <= raio * raio && naAltura(py, chao, altMax);
    }

    /** Disco/aro: distancia horizontal <= raio e o ponto 1 bloco acima dos pes a
     *  ate {@code faixa}/2 da altura {@code cy} do centro. */
    public static boolean disco(double px, double py, double pz,
                                double cx, double cy, double cz, double raio, double faixa) {
        double dx = px - cx;
        double dz = pz - cz;
        if (dx * dx + dz * dz > raio * raio) return false;
        double alto = py + 1.0;
        return Math.abs(alto - cy) <= faixa / 2.0;
    }

    /** Plano 3D: ponto na regiao de {@code comp} blocos a partir de (ox,oz) ao longo
     *  de (dx,dz), {@code larg} de largura total e altura de {@code altMax}. Usa a
     *  direcao horizontal (dx,dz). */
    public static boolean plano(double px, double py, double pz,
                                double ox, double oy, double oz,
                                double dx, double dz, double comp, double altMax, double larg) {
        double n = Math.sqrt(dx * dx + dz * dz);
        if (n < 1e-6) return false;
        double ux = dx / n, uz = dz / n;
        double ex = px - ox, ez = pz - oz;
        double u = ex * ux + ez * uz;               // ao longo do eixo
        // Unlike linha3d there are no rounded ends: anything before the origin or past comp is
        // out.
        if (u < 0 || u > comp) return false;
        // Side distance is the projection on the perpendicular (-uz, ux).
        double lat = Math.abs(ex * (-uz) + ez * ux); // perpendicular ao eixo
        if (lat > larg / 2.0) return false;
        // Vertical window runs from one block below the origin height to altMax above it.
        return py >= oy - 1.0 && py <= oy + altMax;
    }

    /** Linha 3D angulavel: ponto dentro do tubo de raio {@code larg/2} (mais folga) ao
     *  longo do vetor (dx,dy,dz) a partir de (ox,oy,oz), comprimento {@code comp}. */
    public static boolean linha3d(double px, double py, double pz,
                                  double ox, double oy, double oz,
                                  double dx, double dy, double dz, double comp, double larg) {
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length direction matches nothing instead of dividing by zero.
        if (n < 1e-6) return false;
        double ux = dx / n, uy = dy / n, uz = dz / n;
        double ex = px - ox, ey = (py + 1.0) - oy, ez = pz - oz;
        // The projection is clamped to 0..comp, so the tube ends in rounded caps. A point behind
        // the origin is measured against the origin itself.
        double u = Math.max(0, Math.min(comp, ex * ux + ey * uy + ez * uz));
        double qx = ex - ux * u, qy = ey - uy * u, qz = ez - uz * u;
        // With larg 2 the accepted radius is 1.6 blocks.
        double r = larg / 2.0 + 0.6; // folga pequena
        return qx * qx + qy * qy + qz * qz <= r * r;
    }

    /**
     * Limita o elenco coletivo: coloca o jogador por 1o e, na ordem dada, quantos
     * outros couberem ate {@code teto} (minimo 1), pulando o proprio jogador.
     */
    public static int[] limitarElenco(int centroJogadorId, int[] proximosOrdenados, int teto) {
        int cap = Math.max(1, teto);
        // Length is the cap or the player plus every neighbour, whichever is smaller. For example,
        // teto 0 gives 1 slot (the player only), and teto 5 with two neighbours gives 3 slots.
        int[] out = new int[Math.min(cap, proximosOrdenados.length + 1)];
        int n = 0;
        out[n++] = centroJogadorId;
        for (int id : proximosOrdenados) {
            if (n >= out.length) break;
            if (id != centroJogadorId) out[n++] = id;
        }
        // A neighbour equal to the player is skipped and does not fill a slot, so the array is
        // trimmed. For example, player 7, neighbours [7, 9], teto 3 gives [7, 9].
        return n == out.length ? out : Arrays.copyOf(out, n);
    }
}
