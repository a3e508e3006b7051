package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Vagas de formação da manada: a posição de cada membro relativa ao líder,
 * o balanço de cada um na vaga e a conversão para coordenadas de mundo.
 */
public final class FormacaoManada {

    private static final double OURO = 2.399963229728653; // pi * (3 - sqrt5)

    private FormacaoManada() {}

    /**
     * Vaga k relativa ao líder (k = 0 é o próprio líder). Os membros alternam
     * de lado, dois por fila, e as alturas andam no ângulo de ouro.
     *
     * @param out3 recebe (lateral, altura, para trás); não aloca.
     */
    public static void vaga(int k, double espaco, double[] out3) {
        if (k <= 0) { out3[0] = 0; out3[1] = 0; out3[2] = 0; return; }
        // Two members share a row: k=1,2 give fila 1 and k=3,4 give fila 2. Odd k go to +lateral,
        // even k to -lateral.
        int fila = (k + 1) / 2;
        double lado = ((k & 1) == 1) ? 1.0 : -1.0;
        // Odd rows spread wider than even ones. The sin(k*1.7) factor adds up to ±10% per member.
        double lateral = lado * espaco * (0.62 + 0.18 * (fila & 1)) // 0,62 ou 0,80
                * (1.0 + 0.1 * StrictMath.sin(k * 1.7));
        out3[0] = lateral;
        // The golden-angle step keeps neighbouring members from sharing a height.
        out3[1] = espaco * 0.2 * StrictMath.sin(k * OURO);
        out3[2] = espaco * 0.85 * fila;
    }

    /**
     * O balanço de um membro na vaga: duas ondas por eixo lateral e de altura,
     * uma no eixo frente-trás, com fases tiradas da semente e da vaga.
     *
     * @param amplitude tamanho do passeio, em blocos
     * @param out3      recebe (lateral, altura, para trás), em blocos
     */
    public static void balanco(int k, double tSeg, long semente, double amplitude, double[] out3) {
        // Fase por (semente, vaga, canal): a mesma semente dá o mesmo balanço.
        double f1 = fase(semente, k, 1), f2 = fase(semente, k, 2);
        double f3 = fase(semente, k, 3), f4 = fase(semente, k, 4);
        out3[0] = amplitude * (StrictMath.sin(0.21 * tSeg + f1) + 0.5 * StrictMath.sin(0.083 * tSeg + f2));
        out3[1] = amplitude * 0.6 * (StrictMath.sin(0.17 * tSeg + f3) + 0.4 * StrictMath.sin(0.061 * tSeg + f4));
        // Frente-trás com a fase f2 + f3, fora do passo dos outros eixos.
        out3[2] = amplitude * 0.5 * StrictMath.sin(0.11 * tSeg + f2 + f3);
    }

    private static double fase(long semente, int k, int canal) {
        // 64-bit mix of seed, slot and channel. The top 53 bits become a double in [0,1), scaled
        // to a phase in [0, 2π).
        long h = semente * -7046029254386353131L + k * -4417276706812531889L + canal * 1609587929392839161L;
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        return (h >>> 11) * (1.0 / (1L << 53)) * 2 * Math.PI;
    }

    /**
     * Converte um deslocamento (lado, cima, trás) relativo à origem e à frente
     * {@code f} para coordenadas de mundo. A frente deve ser unitária.
     */
    public static void paraMundo(double ox, double oy, double oz,
                                 double fx, double fy, double fz,
                                 double lado, double cima, double tras, double[] out) {
        // direita = F × mundoY (no plano), cima = direita × F
        double rx = -fz, ry = 0d, rz = fx;
        double rl = Math.sqrt(rx * rx + rz * rz);
        // With no horizontal heading, right is undefined, so +x is used.
        if (rl < 1.0e-6) { rx = 1; rz = 0; rl = 1; } // frente vertical: direita em +x
        rx /= rl; rz /= rl;
        // up = right × forward. It has unit length when forward is unit length, because right is
        // horizontal and perpendicular to it.
        double ux = ry * fz - rz * fy, uy = rz * fx - rx * fz, uz = rx * fy - ry * fx;
        // tras is subtracted along forward, so a positive value lies behind the origin.
        out[0] = ox + lado * rx + cima * ux - tras * fx;
        out[1] = oy + lado * ry + cima * uy - tras * fy;
        out[2] = oz + lado * rz + cima * uz - tras * fz;
    }

    /**
     * Vaga k em coordenadas de mundo sobre uma rota: em movimento, a vaga fica
     * no ponto por onde o líder passou há o tempo de percorrer a distância
     * para trás; parado, a distância vai direto para trás na posição atual.
     */
    public static void naRota(Curva rota, double tSeg, int k, double espaco, long semente, double[] out) {
        double[] vaga = new double[3];
        double[] bal = new double[3];
        double[] q = new double[3];
        double[] f = new double[3];
        vaga(k, espaco, vaga);
        double v = rota.velocidade(tSeg);
        // Time lag = distance back / speed. Example: 3.4 blocks at 2 blocks/s puts the slot where
        // the leader was 1.7 s earlier. The lag already places it behind, so tras is 0 while
        // moving.
        double passado = v > 1.0e-6 ? vaga[2] / v : 0;
        double tras = v > 1.0e-6 ? 0 : vaga[2];
        rota.posicao(tSeg - passado, q);
        rota.frente(tSeg - passado, f);
        // Balanço de fila: um oitavo do espaço.
        balanco(k, tSeg, semente, espaco * 0.08, bal);
        paraMundo(q[0], q[1], q[2], f[0], f[1], f[2],
                vaga[0] + bal[0], vaga[1] + bal[1], tras + bal[2], out);
    }

    /**
     * Posição de mundo de um filhote junto à mãe, com o deslocamento dado em
     * múltiplos do raio da mãe.
     */
    public static void filhote(double mx, double my, double mz,
                               double fx, double fy, double fz, double raioMae,
                               double lado, double cima, double tras, double[] out) {
        paraMundo(mx, my, mz, fx, fy, fz,
                raioMae * lado, raioMae * cima, raioMae * tras, out);
    }
}
