package com.dragonminez.champions.bosses.cliente.fx.mundo;

/**
 * Pincel dos efeitos de mundo: as primitivas que as cenas e os extras desenham em coordenada de
 * mundo (fitas, pontos, sprites, sopros, núcleos, lascas, decal e malhas). A implementação sobre
 * OpenGL é {@link PincelGl}.
 */
public interface PincelFx {

    /** Valor por índice de ponto de uma fita (largura ou alfa). */
    @FunctionalInterface
    interface F {
        double em(int i);
    }

    /** Valor pela posição normalizada ao longo da fita, de 0 a 1. */
    @FunctionalInterface
    interface F01 {
        double em(double u);
    }

    /** Cor pela posição normalizada ao longo da fita, de 0 a 1, escrita em {@code out} (rgb). */
    @FunctionalInterface
    interface Cor01 {
        void em(double u, float[] out);
    }

    /** Posição do olho no mundo. */
    double[] olho();

    /** Direção da direita da câmera no mundo. */
    double[] dirX();

    /** Direção de cima da câmera no mundo. */
    double[] dirY();

    /** Unidades de mundo por pixel de tela à distância 1. */
    double porPx();

    /** Altura da tela em unidades de mundo à distância 1. */
    double porTela();

    /** Passo de detalhe do frame (1 é o mais fino). */
    int passo();

    void glow(double[][] pon, int n, F larg, F alfa, double r, double g, double b, boolean aIni);

    void nucleo(double[][] pon, int n, F larg, F alfa, double r, double g, double b,
                boolean aIni, boolean aFim);

    void veu(double[][] pon, int n, F larg, F alfa, double r, double g, double b);

    void ponto(double x, double y, double z, double r, double g, double b, double tam, double alfa);

    void sprite(double x, double y, double z, double ox, double oy, double rot,
                double r, double g, double b, double alfa);

    void spriteVeu(double x, double y, double z, double ox, double oy,
                   double r, double g, double b, double alfa);

    void estrela(double x, double y, double z, double hx, double hy, double rot,
                 double r, double g, double b, double alfa);

    void halo(double x, double y, double z, double fov, double r, double g, double b, double alfa);

    void sopro(double x, double y, double z, double tam, double r, double g, double b,
               double alfa, double emR, double emG, double emB, int cel,
               double rot, double brilho, double doca);

    void fitaDupla(double[][] pon, int n, F01 larg, F01 alfa, Cor01 c1, Cor01 c2,
                   double fase, double tempo);

    void nucleoFogo(int tipo, double x, double y, double z, double[] normal, double raio, double comprV,
                    double tempo, double densidade, double energia,
                    double[] a, double[] b, double[] c);

    void luzLascas(double[] lAmb, double[] lSol, double[] solDir, double[] lFogo, double[] lFogoP,
                   double lBrasa);

    void corVeias(double r, double g, double b);

    void lasca(double x, double y, double z, double raio, double eixoX, double eixoY, double eixoZ,
               double giro, double escX, double escY, double escZ, double espessura, boolean tocado);

    void decal(double x, double y, double z, double raio, double k, double brasa, double tempo);

    void malhaSolida(double[][] v, int[] tris, double r, double g, double b);
}
