package com.dragonminez.champions.divino.visual.logica;

/**
 * Zonas fixas do painel de 118x36 (selo, área do recurso, faixa do preço e botão do Dom), em
 * pixels a partir do canto superior esquerdo.
 */
public final class PainelZonas {

    /** Retângulo: canto (x, y) e tamanho (w, h); {@code x1}/{@code y1} são as bordas exclusivas. */
    public record Ret(int x, int y, int w, int h) {
        public int x1() {
            return x + w;
        }

        public int y1() {
            return y + h;
        }
    }

    /** Selo em cruz, 3x3, no canto de cima. */
    public static final Ret SELO = new Ret(3, 3, 3, 3);
    /** Área onde o recurso desenha. */
    public static final Ret RECURSO = new Ret(8, 1, 87, 24);
    /** Faixa do preço, abaixo do recurso. */
    public static final Ret PRECO = new Ret(8, 26, 87, 8);
    /** Botão do Dom, à direita. */
    public static final Ret DOM = new Ret(96, 3, 20, 30);
    /** Ícone 7x7 do Dom, centrado no botão. */
    public static final Ret DOM_ICONE = new Ret(102, 7, 7, 7);
    /** Rótulo da tecla do Dom, abaixo do ícone. */
    public static final Ret DOM_TECLA = new Ret(97, 17, 18, 8);
    /** Barra de recarga do Dom, no pé do botão. */
    public static final Ret DOM_RECARGA = new Ret(96, 29, 20, 2);

    private PainelZonas() {}
}
