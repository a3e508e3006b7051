/*
 * Builds ordered lists of candidate screen boxes for HUD elements and, per element, keeps the
 * first one a shared Reserva grants. The generators (alto, lado, lembrete, selo, habilidades)
 * append positions in priority order, mostly through varre, lados and colado. sem then drops any
 * box that leaves the margin-inset screen or overlaps the tip plate. Vaga.quadro walks such a list
 * when its key changes or its hold expires, and asks the Reserva again on each call for the box it
 * holds. escala gives a shrink factor for narrow screens, and real and virtual convert boxes
 * between unscaled and scaled coordinates.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Encontra um lugar livre para a HUD. Cada elemento gera uma lista ordenada de
 * candidatos dentro das margens da tela e fora da placa de dica; o primeiro que
 * a {@link Reserva} aceitar fica com a vaga.
 */
public final class HudLugares {

    public static final int MARGEM = 8;
    public static final int FOLGA = 4;
    static final int PASSO_X = 8;
    static final int PASSO_Y = 4;
    public static final float PISO = 0.42F;
    public static final float PISO_RESERVA = 0.62F;

    private HudLugares() { }

    public static final int LARGURA_MIN = 600;

    private static final float[] MENORES = {0.86F, 0.74F};

    /**
     * Full scale from 600 GUI pixels up; below that the factor shrinks linearly but never under
     * 0.6, e.g. width 450 gives 0.75 and width 300 gives 0.6 rather than 0.5.
     */
    public static float escala(int larguraGui) {
        if (larguraGui >= LARGURA_MIN) return 1.0F;
        return Math.max(0.6F, larguraGui / (float) LARGURA_MIN);
    }

    /**
     * Multiplies position and size by k, rounding size up, then clamps the origin inside the
     * margins; a box wider than the usable area ends at x 8 because the lower clamp is applied
     * last.
     */
    public static Ret real(Ret r, float k, int larguraGui, int alturaGui) {
        if (k >= 1.0F) return r;
        int w = (int) Math.ceil(r.w() * k);
        int h = (int) Math.ceil(r.h() * k);
        int x = Math.max(MARGEM, Math.min(larguraGui - MARGEM - w, Math.round(r.x() * k)));
        int y = Math.max(MARGEM, Math.min(alturaGui - MARGEM - h, Math.round(r.y() * k)));
        return new Ret(x, y, w, h, r.modo(), r.k());
    }

    /**
     * Divides by k, flooring the near edge and ceiling the far edge so the result covers the whole
     * scaled box, e.g. x 10, w 5, k 0.75 gives x 13 and w 7; null passes through.
     */
    public static Ret virtual(Ret r, float k) {
        if (r == null || k >= 1.0F) return r;
        int x = (int) Math.floor(r.x() / k);
        int y = (int) Math.floor(r.y() / k);
        int w = (int) Math.ceil((r.x() + r.w()) / k) - x;
        int h = (int) Math.ceil((r.y() + r.h()) / k) - y;
        return new Ret(x, y, w, h, r.modo(), r.k());
    }

    /**
     * modo carries the index of the item or width option a candidate was built for, and k the
     * scale it was sized at, so the caller can tell which variant won.
     */
    public record Ret(int x, int y, int w, int h, int modo, float k) {
        public Ret(int x, int y, int w, int h) { this(x, y, w, h, 0, 1.0F); }

        /**
         * Strict overlap: boxes that only share an edge do not cross.
         */
        public boolean cruza(Ret o) {
            return this.x < o.x + o.w && this.x + this.w > o.x
                    && this.y < o.y + o.h && this.y + this.h > o.y;
        }

        /**
         * Compares origin only; null never matches, so a first placement counts as a move.
         */
        public boolean mesmoLugar(Ret o) {
            return o != null && this.x == o.x && this.y == o.y;
        }
    }

    public record Tam(int w, int h) { }

    public interface Reserva {
        boolean pedir(Ret r);
    }

    public static final class Vaga {
        static final long REVER_MS = 1500L;
        static final long TENTAR_MS = 250L;

        private Ret atual;
        private long chave;
        private long rever;
        private long tentar;
        private long desde;

        /**
         * Keeps the held box while the key is unchanged, the hold time has not passed and the
         * Reserva still grants it. With the same key and nothing held, retries wait 250 ms and
         * null is returned meanwhile. Otherwise the list is built, only now, and the first granted
         * entry wins; both timers restart, and desde changes only when the origin moved.
         */
        public Ret quadro(long t, long chave, Supplier<List<Ret>> ofertas, Reserva reservar) {
            boolean mesmoDia = chave == this.chave;
            if (mesmoDia && atual != null && t < rever && reservar.pedir(atual)) return atual;
            if (mesmoDia && atual == null && t < tentar) return null;
            Ret antigo = atual;
            this.chave = chave;
            atual = null;
            for (Ret o : ofertas.get()) {
                if (reservar.pedir(o)) {
                    atual = o;
                    break;
                }
            }
            rever = t + REVER_MS;
            tentar = t + TENTAR_MS;
            if (atual != null && !atual.mesmoLugar(antigo)) desde = t;
            return atual;
        }

        public Ret atual() {
            return atual;
        }

        public long desde() {
            return desde;
        }

        /**
         * Zeroing the key forces a full search on the next call, since chave never yields 0.
         */
        public void soltar() {
            atual = null;
            chave = 0L;
            rever = 0L;
            tentar = 0L;
        }
    }

    /**
     * Xor-multiply hash of the values in order; a result of 0 becomes 1 so 0 stays free as the
     * empty key of a released Vaga.
     */
    public static long chave(int... valores) {
        long h = 1469598103934665603L;
        for (int v : valores) h = (h ^ v) * 0x100000001b3L;
        return h == 0L ? 1L : h;
    }

    /**
     * Centred 340 by 36 box whose top sits 92 above the bottom, e.g. on 854 by 480 it spans x 257
     * to 597 and y 388 to 424.
     */
    public static Ret placaDica(int larguraGui, int alturaGui) {
        return new Ret(larguraGui / 2 - 170, alturaGui - 48 - 44, 340, 36);
    }

    public static Ret legenda(int x, int rodapeY, int largura) {
        return new Ret(x, rodapeY - 64 - 6, largura, 64 + 6);
    }

    /**
     * Filters in place and returns the same list, so the caller's list changes.
     */
    public static List<Ret> fora(List<Ret> lista, Ret proibida) {
        if (proibida != null) lista.removeIf(r -> r.cruza(proibida));
        return lista;
    }

    /**
     * Drops candidates touching the tip plate or coming within 8 pixels of any edge; survivors
     * keep their order.
     */
    private static List<Ret> sem(List<Ret> lista, int larguraGui, int alturaGui) {
        Ret placa = placaDica(larguraGui, alturaGui);
        lista.removeIf(r -> r.cruza(placa)
                || r.x() < MARGEM || r.y() < MARGEM
                || r.x() + r.w() > larguraGui - MARGEM
                || r.y() + r.h() > alturaGui - MARGEM);
        return lista;
    }

    /**
     * Rows every 4 pixels from limiteY until the box bottom reaches 62% of the height; each row
     * offers the centred spot, then steps of 8 alternately left and right, then both margin edges.
     */
    private static void varre(List<Ret> lista, int larguraGui, int alturaGui,
                              int limiteY, Tam t, int modo, float k) {
        int w = (int) Math.ceil(t.w() * k);
        int h = (int) Math.ceil(t.h() * k);
        int cx = (larguraGui - w) / 2;
        int limiteBase = Math.round(alturaGui * PISO_RESERVA);
        int fim = limiteBase - h;
        for (int y = limiteY; y <= fim; y += PASSO_Y) {
            for (int dx = 0; dx <= cx - MARGEM; dx += PASSO_X) {
                lista.add(new Ret(cx - dx, y, w, h, modo, k));
                if (dx > 0) lista.add(new Ret(cx + dx, y, w, h, modo, k));
            }
            lista.add(new Ret(MARGEM, y, w, h, modo, k));
            lista.add(new Ret(larguraGui - MARGEM - w, y, w, h, modo, k));
        }
    }

    /**
     * itens must not be empty: the first entry is the left item, the last the right one, and each
     * candidate's modo is its item index.
     */
    public static List<Ret> alto(int larguraGui, int alturaGui, int limiteY, List<Tam> itens) {
        List<Ret> ofertas = new ArrayList<>();
        int ym = Math.max(MARGEM, limiteY);

        int ultimo = itens.size() - 1;
        Tam esquerda = itens.get(0);
        Tam direita = itens.get(ultimo);

        // Top row first: every item centred at ym, plus offsets of 8 up to 72 either side.
        for (int i = 0; i <= ultimo; i++) lados(ofertas, larguraGui, ym, itens.get(i), i, 9 * PASSO_X);

        // Lower rows stop where the left item would pass 42% of the height; if that lies above ym
        // only the top row exists.
        int fimAlto = Math.max(ym, Math.round(alturaGui * PISO) - esquerda.h());
        for (int y = ym + PASSO_Y; y <= fimAlto; y += PASSO_Y) {
            // The left item stays centred for its first 15 rows (60 pixels) and only then gets
            // sideways offsets up to 48.
            lados(ofertas, larguraGui, y, esquerda, 0, y < ym + 15 * PASSO_Y ? 0 : 6 * PASSO_X);
            if (ultimo > 0) lados(ofertas, larguraGui, y, direita, ultimo, 6 * PASSO_X);
        }

        // Full sweeps come after the row scan, and the right item at 0.86 and 0.74 scale last, so
        // shrinking is tried only after every full-size spot.
        varre(ofertas, larguraGui, alturaGui, ym, esquerda, 0, 1.0F);
        if (ultimo > 0) varre(ofertas, larguraGui, alturaGui, ym, direita, ultimo, 1.0F);
        for (float k : MENORES) varre(ofertas, larguraGui, alturaGui, ym, direita, ultimo, k);

        return sem(ofertas, larguraGui, alturaGui);
    }

    private static void lados(List<Ret> lista, int larguraGui, int y, Tam t, int modo, int folga) {
        int cx = (larguraGui - t.w()) / 2;
        lista.add(new Ret(cx, y, t.w(), t.h(), modo, 1.0F));
        for (int dx = MARGEM; dx <= folga; dx += MARGEM) {
            lista.add(new Ret(cx - dx, y, t.w(), t.h(), modo, 1.0F));
            lista.add(new Ret(cx + dx, y, t.w(), t.h(), modo, 1.0F));
        }
    }

    /**
     * Grouped by item, so all spots for item 0 rank before item 1: right edge top to bottom, left
     * edge, right edge stepped inward 8 to 80 on every second row, then a sweep starting at the
     * top margin rather than ym.
     */
    public static List<Ret> lado(int larguraGui, int alturaGui, int limiteY, List<Tam> itens) {
        List<Ret> ofertas = new ArrayList<>();
        int ym = Math.max(MARGEM, limiteY);

        for (int i = 0; i < itens.size(); i++) {
            int w = itens.get(i).w(), h = itens.get(i).h();
            int fim = alturaGui - MARGEM - h;
            for (int y = ym; y <= fim; y += PASSO_Y) {
                ofertas.add(new Ret(larguraGui - MARGEM - w, y, w, h, i, 1.0F));
            }
            for (int y = ym; y <= fim; y += PASSO_Y) {
                ofertas.add(new Ret(MARGEM, y, w, h, i, 1.0F));
            }
            for (int dx = PASSO_X; dx <= 10 * PASSO_X; dx += PASSO_X) {
                for (int y = ym; y <= fim; y += 2 * PASSO_Y) {
                    ofertas.add(new Ret(larguraGui - MARGEM - w - dx, y, w, h, i, 1.0F));
                }
            }
            varre(ofertas, larguraGui, alturaGui, MARGEM, itens.get(i), i, 1.0F);
        }
        // Only the last item is offered at reduced scale, after every full-size candidate.
        for (float k : MENORES) {
            varre(ofertas, larguraGui, alturaGui, MARGEM, itens.get(itens.size() - 1), itens.size() - 1, k);
        }

        return sem(ofertas, larguraGui, alturaGui);
    }

    /**
     * Bottom-up columns against the right then left edge, up to a third of the height, then the
     * central sweep.
     */
    public static List<Ret> lembrete(int larguraGui, int alturaGui, int w, int h) {
        List<Ret> ofertas = new ArrayList<>();
        int teto = alturaGui / 3;
        for (int y = alturaGui - MARGEM - h; y >= teto; y -= PASSO_Y) {
            ofertas.add(new Ret(larguraGui - MARGEM - w, y, w, h));
        }
        for (int y = alturaGui - MARGEM - h; y >= teto; y -= PASSO_Y) {
            ofertas.add(new Ret(MARGEM, y, w, h));
        }
        varre(ofertas, larguraGui, alturaGui, MARGEM, new Tam(w, h), 0, 1.0F);
        return sem(ofertas, larguraGui, alturaGui);
    }

    /**
     * For each width option m, spots are glued around antivida if present, else on the bottom row
     * just right then just left of qtd with a 4 pixel gap; qtd must then be non-null, as it also
     * sets the base. A second pass stacks right-edge spots every 8 pixels upward from 4 above the
     * base to a third of the height.
     */
    public static List<Ret> selo(int larguraGui, int alturaGui, Ret antivida, Ret qtd,
                                 int[] larguras, int selo) {
        List<Ret> ofertas = new ArrayList<>();
        for (int m = 0; m < larguras.length; m++) {
            int sw = larguras[m];
            if (antivida != null) {
                colado(ofertas, antivida, sw, selo, m);
            } else {
                int ty = alturaGui - MARGEM - selo;
                for (int sx : new int[]{qtd.x() + qtd.w() + FOLGA, qtd.x() - FOLGA - sw}) {
                    ofertas.add(new Ret(sx, ty, sw, selo, m, 1.0F));
                }
            }
        }
        for (int m = 0; m < larguras.length; m++) {
            int sw = larguras[m];
            int teto = alturaGui / 3;
            int base = antivida != null ? antivida.y() : qtd.y();
            for (int y = base - PASSO_X / 2 - selo; y >= teto; y -= 2 * PASSO_Y) {
                ofertas.add(new Ret(larguraGui - MARGEM - sw, y, sw, selo, m, 1.0F));
            }
        }
        return sem(ofertas, larguraGui, alturaGui);
    }

    /**
     * Glued spots around ultimo, then atual, then five spots 8 apart above ultimo, then the
     * bottom-row fallback beside qtd with modo 0.
     */
    public static List<Ret> habilidades(int larguraGui, int alturaGui, Ret ultimo, Ret atual,
                                        Ret qtd, int lw, int selo) {
        List<Ret> ofertas = new ArrayList<>();
        if (ultimo != null) colado(ofertas, ultimo, lw, selo, 0);
        if (atual != null) colado(ofertas, atual, lw, selo, 0);
        if (ultimo != null) {
            for (int salto = 1; salto <= 5; salto++) {
                ofertas.add(new Ret(ultimo.x(), ultimo.y() - PASSO_Y - selo - salto * PASSO_X, lw, selo));
            }
        }
        ofertas.addAll(selo(larguraGui, alturaGui, null, qtd, new int[]{lw}, selo));
        return sem(ofertas, larguraGui, alturaGui);
    }

    /**
     * Seven spots with a 4 pixel gap: right bottom-aligned, right centred, above left- and
     * right-aligned, left bottom-aligned, below left- and right-aligned.
     */
    private static void colado(List<Ret> lista, Ret camada, int w, int h, int modo) {
        int xDir = camada.x() + camada.w() + PASSO_Y;
        lista.add(new Ret(xDir, camada.y() + camada.h() - h, w, h, modo, 1.0F));
        lista.add(new Ret(xDir, camada.y() + (camada.h() - h) / 2, w, h, modo, 1.0F));
        lista.add(new Ret(camada.x(), camada.y() - PASSO_Y - h, w, h, modo, 1.0F));
        lista.add(new Ret(camada.x() + camada.w() - w, camada.y() - PASSO_Y - h, w, h, modo, 1.0F));
        lista.add(new Ret(camada.x() - PASSO_Y - w, camada.y() + camada.h() - h, w, h, modo, 1.0F));
        lista.add(new Ret(camada.x(), camada.y() + camada.h() + PASSO_Y, w, h, modo, 1.0F));
        lista.add(new Ret(camada.x() + camada.w() - w, camada.y() + camada.h() + PASSO_Y, w, h, modo, 1.0F));
    }

}
