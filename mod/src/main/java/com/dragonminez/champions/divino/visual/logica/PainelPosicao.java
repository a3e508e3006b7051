package com.dragonminez.champions.divino.visual.logica;

import java.util.ArrayList;
import java.util.List;

public final class PainelPosicao {

    /** margem da tela e folga entre painel e ancora. */
    public static final int MARGEM = 8;
    public static final int FOLGA = 4;

    private PainelPosicao() {}

    /**
     * Uses the default 118x36 panel size.
     */
    public static List<PainelZonas.Ret> candidatos(int tw, int th, PainelZonas.Ret p1, PainelZonas.Ret p2) {
        return candidatos(tw, th, 118, 36, p1, p2);
    }

    public static List<PainelZonas.Ret> candidatos(int tw, int th, int pw, int ph, PainelZonas.Ret p1, PainelZonas.Ret p2) {
        // List order is preference order, and primeiroLivre takes the first candidate that fits.
        List<PainelZonas.Ret> out = new ArrayList<>(5);
        int baixo = th - ph - MARGEM;
        int cima = p1.y() - FOLGA - ph;
        por(out, tw, th, pw, ph, p1.x() - FOLGA - pw, baixo);      // a esquerda da ancora, rente ao fundo
        por(out, tw, th, pw, ph, p1.x1() + FOLGA, baixo);          // a direita da ancora, rente ao fundo
        por(out, tw, th, pw, ph, tw - MARGEM - pw, cima);          // borda direita da tela, acima da ancora
        por(out, tw, th, pw, ph, p1.x1() - pw, cima);              // alinhado a direita da ancora, acima dela
        por(out, tw, th, pw, ph, MARGEM, (p2 != null ? p2.y() : p1.y()) - FOLGA - ph); // borda esquerda, acima da segunda ancora
        return out;
    }

    private static void por(List<PainelZonas.Ret> out, int tw, int th, int pw, int ph, int x, int y) {
        if (pw <= 0 || ph <= 0) return;
        // Candidates that would cross the screen margin are discarded, so the list can come back
        // empty.
        if (x < MARGEM || y < MARGEM || x + pw > tw - MARGEM || y + ph > th - MARGEM) return;
        PainelZonas.Ret r = new PainelZonas.Ret(x, y, pw, ph);
        // Equal positions are kept only once.
        if (!out.contains(r)) out.add(r);
    }

    /** colide se a caixa estendida por {@link #FOLGA} encosta na outra. */
    public static boolean colide(PainelZonas.Ret a, PainelZonas.Ret b) {
        // Boxes less than FOLGA apart collide; if b.x() is a.x1()+4, there is no collision.
        return a.x() < b.x1() + FOLGA
                && a.x1() + FOLGA > b.x()
                && a.y() < b.y1() + FOLGA
                && a.y1() + FOLGA > b.y();
    }

    /** o primeiro candidato que nao colide com ninguem (null = nenhum livre). */
    public static PainelZonas.Ret primeiroLivre(List<PainelZonas.Ret> cand, List<PainelZonas.Ret> ocupados) {
        // Null entries in ocupados are ignored; with no occupied boxes the first candidate wins,
        // and an empty list of candidates yields null.
        for (PainelZonas.Ret c : cand) {
            boolean ok = true;
            for (PainelZonas.Ret o : ocupados) {
                if (o != null && colide(c, o)) { ok = false; break; }
            }
            if (ok) return c;
        }
        return null;
    }
}
