package com.dragonminez.champions.rostos.camadas;

import java.util.Arrays;

/**
 * Composição em pixels de um quadro do rosto por camadas: as células esparsas (slot da paleta ou
 * ARGB) pintadas em ordem numa imagem {@code cel x cel}. A íris vai deslocada pelo olhar e só
 * aparece dentro da esclera; as linhas (pálpebras) ficam por cima dela. Com {@code completo}
 * entram também a esclera, as linhas, a sobrancelha, os extras, o nariz (subido) e a boca; sem
 * ele sai só a íris acesa, o que {@link IrisVisivel} usa para achar a parte visível.
 */
public final class CamadasCompositor {

    private CamadasCompositor() {}

    /**
     * Buffers reaproveitados de uma composição: {@code saida[0]} é a imagem ARGB e
     * {@code saida[1]} a máscara da esclera (1 onde o olho está aberto).
     */
    public static final class Rascunho {
        public final int cel;
        public final int[][] saida;

        public Rascunho(int cel) {
            this.cel = cel;
            this.saida = new int[2][cel * cel];
        }

        void limpar() {
            Arrays.fill(saida[0], 0);
            Arrays.fill(saida[1], 0);
        }
    }

    /**
     * Compõe o quadro em {@code r}. Devolve se algum pixel foi pintado. {@code contorno} recebe à
     * parte as linhas do quadro (a máscara do que cobre a íris).
     */
    public static boolean comporAcesa(CamadasConjunto c, CamadasConjunto.Quadro quadro, CamadasConjunto.Celula iris,
                                      int dx, int dy, CamadasConjunto.Celula nariz, int narizSobe,
                                      CamadasConjunto.Celula boca, CamadasPaleta paleta, boolean espelhado,
                                      boolean finos, boolean bocaEspelhada, boolean completo,
                                      Rascunho r, Rascunho contorno) {
        if (c == null || quadro == null || paleta == null || r == null || r.cel != c.cel) return false;
        int cel = c.cel;
        r.limpar();
        if (contorno != null && contorno.cel == cel) contorno.limpar();
        CamadasConjunto.Celula esclera = quadro.cel[CamadasConjunto.ESCLERA];
        CamadasConjunto.Celula linhas = quadro.cel[CamadasConjunto.LINHAS];
        // The sclera is the eye opening: the iris only shows over it.
        boolean comMascara = esclera != null && !esclera.vazia();
        if (comMascara) marcar(esclera, r.saida[1]);
        if (linhas != null && contorno != null && contorno.cel == cel) pintar(linhas, 0, 0, paleta, cel, contorno.saida[0], null);

        if (completo && esclera != null) pintar(esclera, 0, 0, paleta, cel, r.saida[0], null);
        CamadasConjunto.Celula olho = iris != null ? iris : quadro.iris;
        if (olho == null) olho = quadro.cel[CamadasConjunto.IRIS];
        if (olho != null) pintar(olho, dx, dy, paleta, cel, r.saida[0], comMascara ? r.saida[1] : null);
        if (!completo && linhas != null) {
            // Lines cover the iris: where a line pixel lies, the lit iris is cut away.
            for (int k = 0; k < linhas.idx.length; k++) r.saida[0][linhas.idx[k]] = 0;
        }
        if (completo) {
            // Thin lines keep only the darkest slot (ink) of the lines layer.
            pintarLinhas(linhas, paleta, cel, r.saida[0], finos);
            pintar(quadro.cel[CamadasConjunto.SOBRANCELHA], 0, 0, paleta, cel, r.saida[0], null);
            pintar(quadro.cel[CamadasConjunto.EXTRAS], 0, 0, paleta, cel, r.saida[0], null);
            pintar(nariz, 0, -narizSobe, paleta, cel, r.saida[0], null);
            if (boca != null) {
                if (bocaEspelhada) espelharCelula(boca, paleta, cel, r.saida[0]);
                else pintar(boca, 0, 0, paleta, cel, r.saida[0], null);
            }
        }
        if (espelhado) espelhar(r.saida[0], cel);
        for (int p : r.saida[0]) if (p >>> 24 != 0) return true;
        return false;
    }

    /** Cor de um valor de célula: slot da paleta do lado do pixel, ou o próprio ARGB. */
    static int cor(int valor, int coluna, int cel, CamadasPaleta paleta) {
        if (!CamadasConjunto.ehSlot(valor)) return valor;
        int[] lado = coluna < cel / 2 ? paleta.esq : paleta.dir;
        int slot = valor & 0x3f;
        return slot < lado.length ? lado[slot] : 0;
    }

    private static void marcar(CamadasConjunto.Celula c, int[] mascara) {
        for (int i : c.idx) mascara[i] = 1;
    }

    private static void pintar(CamadasConjunto.Celula c, int dx, int dy, CamadasPaleta paleta, int cel, int[] saida,
                               int[] mascara) {
        if (c == null) return;
        for (int k = 0; k < c.idx.length; k++) {
            int x = c.idx[k] % cel + dx, y = c.idx[k] / cel + dy;
            if (x < 0 || y < 0 || x >= cel || y >= cel) continue;
            int i = y * cel + x;
            if (mascara != null && mascara[i] == 0) continue;
            // The colour side follows the cell's own column, before the gaze shift.
            int argb = cor(c.val[k], c.idx[k] % cel, cel, paleta);
            if (argb >>> 24 == 0) continue;
            saida[i] = sobre(saida[i], argb);
        }
    }

    private static void pintarLinhas(CamadasConjunto.Celula linhas, CamadasPaleta paleta, int cel, int[] saida,
                                     boolean finos) {
        if (linhas == null) return;
        for (int k = 0; k < linhas.idx.length; k++) {
            int v = linhas.val[k];
            if (finos && CamadasConjunto.ehSlot(v) && (v & 0x3f) != CamadasConjunto.TINTA) continue;
            int argb = cor(v, linhas.idx[k] % cel, cel, paleta);
            if (argb >>> 24 != 0) saida[linhas.idx[k]] = sobre(saida[linhas.idx[k]], argb);
        }
    }

    private static void espelharCelula(CamadasConjunto.Celula c, CamadasPaleta paleta, int cel, int[] saida) {
        for (int k = 0; k < c.idx.length; k++) {
            int x = cel - 1 - c.idx[k] % cel, y = c.idx[k] / cel;
            int argb = cor(c.val[k], x, cel, paleta);
            if (argb >>> 24 != 0) saida[y * cel + x] = sobre(saida[y * cel + x], argb);
        }
    }

    private static void espelhar(int[] px, int cel) {
        for (int y = 0; y < cel; y++) {
            for (int x = 0; x < cel / 2; x++) {
                int a = y * cel + x, b = y * cel + cel - 1 - x;
                int t = px[a];
                px[a] = px[b];
                px[b] = t;
            }
        }
    }

    /** Mistura "por cima" de dois ARGB não pré-multiplicados. */
    static int sobre(int baixo, int cima) {
        int ac = cima >>> 24;
        if (ac == 255 || baixo >>> 24 == 0) return cima;
        if (ac == 0) return baixo;
        int ab = baixo >>> 24;
        float a = ac / 255f, b = ab / 255f * (1 - a), o = a + b;
        int r = Math.round((((cima >> 16) & 255) * a + ((baixo >> 16) & 255) * b) / o);
        int g = Math.round((((cima >> 8) & 255) * a + ((baixo >> 8) & 255) * b) / o);
        int bl = Math.round(((cima & 255) * a + (baixo & 255) * b) / o);
        return Math.round(o * 255) << 24 | r << 16 | g << 8 | bl;
    }
}
