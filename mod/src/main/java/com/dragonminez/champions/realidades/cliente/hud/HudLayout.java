package com.dragonminez.champions.realidades.cliente.hud;

/**
 * Geometria pura dos blocos do HUD: so posiciona caixas, quem mede o texto e o chamador.
 *
 * <p><b>Unidades:</b> pixels GUI scaled. Origem no canto superior esquerdo da tela.</p>
 */
public final class HudLayout {

    public static final int MARGEM = 6;
    public static final int VAO = 3;
    public static final int FOLGA = 6;

    private HudLayout() {
        // utilitario: sem instancias
    }

    /** Retangulo de um bloco do HUD: canto superior esquerdo + tamanho, em pixels GUI. */
    public record Caixa(int x, int y, int w, int h) {

        /** Y logo abaixo da caixa. */
        public int fundo() {
            return y + h;
        }

        /** X da borda direita. */
        public int direita() {
            return x + w;
        }

        /** X do eixo central da caixa. */
        public float centro() {
            return x + w / 2.0f;
        }
    }

    /** Faixa do topo centralizada horizontalmente. */
    public static Caixa topo(int telaLargura, int telaAltura, int larguraUtil, int altura) {
        return topo(telaLargura, telaAltura, larguraUtil, altura, 0);
    }

    /**
     * Faixa do topo centralizada; com {@code muralhaDireita > 0}, se a caixa invadir a
     * coluna direita ela e empurrada pra esquerda, desde que ainda caiba na margem.
     */
    public static Caixa topo(int telaLargura, int telaAltura, int larguraUtil, int altura,
            int muralhaDireita) {
        // Integer division puts an odd leftover pixel on the right. A box wider than the screen
        // gets a negative x.
        int x = (telaLargura - larguraUtil) / 2;
        if (muralhaDireita > 0) {
            // Last free x before the right column. Example: screen 400, column 100: 400-6-100-6 =
            // 288. A 200-wide box centred at 100 ends at 300, so it moves to 88.
            int fimLivre = telaLargura - MARGEM - muralhaDireita - FOLGA;
            if (x + larguraUtil > fimLivre) {
                int xs = fimLivre - larguraUtil;
                // If it would cross the left margin, it stays centred and overlaps the column.
                if (xs >= MARGEM) {
                    x = xs;
                }
                // senao nao cabe: fica centrada
            }
        }
        return new Caixa(x, 4, larguraUtil, altura);
    }

    /** Faixa centralizada da fila. */
    public static Caixa fila(int telaLargura, int telaAltura, int larguraUtil, int altura) {
        return new Caixa((telaLargura - larguraUtil) / 2, 4, larguraUtil, altura);
    }

    /** Aviso centralizado na tela; ver a sobrecarga com {@code xCentro}. */
    public static Caixa aviso(int telaLargura, int telaAltura, int larguraUtil, int altura, int yPedido,
            boolean colideTopo) {
        return aviso(telaLargura, telaAltura, larguraUtil, altura, yPedido, colideTopo, telaLargura / 2f);
    }

    /**
     * Aviso logo abaixo de {@code yPedido}. Com {@code colideTopo}, se sobrepor a faixa
     * em torno de 19% da altura, desce pra baixo dela. O X centraliza em {@code xCentro},
     * clampado nas margens laterais.
     */
    public static Caixa aviso(int telaLargura, int telaAltura, int larguraUtil, int altura, int yPedido,
            boolean colideTopo, float xCentro) {
        // 3-pixel gap below the requested y.
        int y = yPedido + 3;
        if (colideTopo) {
            // Example: height 240 gives 0.19*240 = 45.6, truncated to 45, so the band is 37..67.
            // The overlap test is strict, so a box that only touches the band is not moved.
            int topoIni = (int) (telaAltura * 0.19) - 8;
            int topoFim = (int) (telaAltura * 0.19) + 18 + 4;
            if (y < topoFim && y + altura > topoIni) {
                y = topoFim;
            }
        }
        // min is applied before max. A box wider than the screen minus both margins sits at MARGEM
        // and runs past the right edge.
        int x = Math.max(MARGEM,
                Math.min(telaLargura - MARGEM - larguraUtil,
                        Math.round(xCentro - larguraUtil / 2f)));
        return new Caixa(x, y, larguraUtil, altura);
    }

    /** Caixa da regra no canto superior direito. */
    public static Caixa regra(int telaLargura, int telaAltura, int larguraUtil, int altura) {
        return new Caixa(telaLargura - larguraUtil - MARGEM, MARGEM, larguraUtil, altura);
    }

    /**
     * Caixa da regra; se sobrepor a caixa dada (com a margem), desce pra baixo dela.
     * {@code null} = nada a evitar.
     */
    public static Caixa regra(int telaLargura, int telaAltura, int larguraUtil, int altura,
            Caixa rodapeFilaOuTimer) {
        Caixa base = regra(telaLargura, telaAltura, larguraUtil, altura);
        // Only this box's left and top edges are tested against the other box's right and bottom,
        // each plus MARGEM. When moved, x is kept and the box sits one margin below.
        if (rodapeFilaOuTimer != null && base.x() < rodapeFilaOuTimer.direita() + MARGEM
                && base.y() < rodapeFilaOuTimer.fundo() + MARGEM) {
            return new Caixa(base.x(), rodapeFilaOuTimer.fundo() + MARGEM, larguraUtil, altura);
        }
        return base;
    }

    /** Coluna esquerda de prototipos: {@code y = max(40, 30% x altura)}. */
    public static Caixa prototipos(int telaLargura, int telaAltura, int larguraUtil, int altura) {
        // Example: height 100 gives 30, raised to 40; height 300 gives 90.
        return new Caixa(MARGEM, Math.max(40, Math.round(telaAltura * 0.3f)), larguraUtil, altura);
    }

    /** Coluna esquerda de aliados, abaixo de {@code yInicio}. */
    public static Caixa parceiros(int telaLargura, int telaAltura, int larguraUtil, int altura, int yInicio) {
        // Leaves a MARGEM gap below yInicio.
        return new Caixa(MARGEM, yInicio + MARGEM, larguraUtil, altura);
    }
}
