/*
 * Per-face animation state that, on each passo call with the current time, moves the shown
 * expression and mouth toward the requested targets. It writes the frame, iris, nose, mouth and
 * pupil offset into a Saida that the caller supplies. An expression change plays a transition
 * sequence, either one taken from the set or one built through the blink rows, and a new target is
 * only picked up once the running sequence ends. Mouth changes run on their own track, as a cell
 * sequence, a one-frame middle mouth or a direct swap. Pupil offsets keep hysteresis between
 * calls, so one instance should follow one face.
 */
package com.dragonminez.champions.rostos.camadas;

import com.dragonminez.champions.rostos.camadas.CamadasConjunto.Celula;
import com.dragonminez.champions.rostos.camadas.CamadasConjunto.EstiloBoca;
import com.dragonminez.champions.rostos.camadas.CamadasConjunto.Expressao;
import com.dragonminez.champions.rostos.camadas.CamadasConjunto.Nariz;
import com.dragonminez.champions.rostos.camadas.CamadasConjunto.Quadro;

public final class CamadasEstado {

    private String atual = "neutro";
    private String para;

    private Quadro[] seq;
    private double t0;
    private boolean viaPiscada;

    private String boca;
    private String bocaPendente;
    private String bocaAlvoVisto;
    private double bocaAte;

    private Celula[] bocaSeq;
    private String bocaPara;
    private double bocaT0;

    private int dx;
    private int dy;
    private boolean primeiro = true;
    private boolean primeiroBoca = true;
    private EstiloBoca estiloBoca;

    /**
     * Shared by every instance, it multiplies the set's frame duration, so a value of 2.0 makes
     * every transition twice as slow.
     */
    public static volatile double escalaTempo = 1.0;

    public static final class Saida {
        public Quadro quadro;
        public Celula iris;
        public Celula boca;
        public Celula nariz;
        public int narizSobe;
        public String bocaId;
        public String expressao;
        public int dx;
        public int dy;
        /**
         * Index of the transition frame being shown, or -1 when the idle blink row is used.
         */
        public int transicaoQuadro = -1;
    }

    public String atual() { return atual; }

    public Saida passo(CamadasConjunto c, EstiloBoca eb, double t,
                       String alvo, String bocaAlvo, float piscada, float olhoX, float olhoY, Saida out) {
        return passo(c, eb, null, t, alvo, bocaAlvo, piscada, olhoX, olhoY, out);
    }

    public Saida passo(CamadasConjunto c, EstiloBoca eb, Nariz nariz, double t,
                       String alvo, String bocaAlvo, float piscada, float olhoX, float olhoY, Saida out) {
        // An unknown or null target falls back to "neutro", so c.expressao(alvo) below is never
        // null.
        if (alvo == null || c.expressao(alvo) == null) alvo = "neutro";
        // A new mouth style drops any running mouth sequence and any pending mouth, and the next
        // mouth is adopted without animation.
        if (eb != estiloBoca) {
            estiloBoca = eb;
            primeiroBoca = true;
            bocaSeq = null;
            bocaPendente = null;
        }
        if (eb != null && bocaAlvo != null && !eb.bocas.containsKey(bocaAlvo)) bocaAlvo = null;
        // Frame duration in the caller's time units, used as k = floor((t - t0) / q); with q =
        // 0.05 and t - t0 = 0.12, k is 2.
        double q = c.quadro * escalaTempo;

        // The very first call shows the target directly instead of transitioning from "neutro".
        if (primeiro) {
            primeiro = false;
            atual = alvo;
        }
        // A transition only starts when no sequence is running, so a target that changes
        // mid-transition waits until the current one finishes and atual is updated.
        if (seq == null && !alvo.equals(atual)) {
            Quadro[] tr = c.transicao(atual, alvo);
            viaPiscada = (tr == null);
            if (tr == null) {
                Expressao a = c.expressao(atual);
                Expressao b = c.expressao(alvo);
                // The fallback goes through the blink rows: the half-closed and closed rows of the
                // old expression, then the closed and half-closed rows of the new one.
                tr = new Quadro[] { a.linhas[1], a.linhas[2], b.linhas[2], b.linhas[1] };
            }
            seq = tr;
            para = alvo;
            t0 = t;
        }

        out.transicaoQuadro = -1;
        if (seq != null) {
            int k = (int) Math.floor((t - t0) / q);
            if (k < 0) k = 0;
            // Past the last frame the target becomes current, and this call then falls through to
            // the idle row below.
            if (k >= seq.length) { atual = para; seq = null; }
            else {
                out.quadro = seq[k];
                out.iris = seq[k].iris;
                out.transicaoQuadro = k;
                if (viaPiscada) {
                    // The blink fallback keeps each expression's open-row iris: with four frames,
                    // k 0 and 1 use the old iris and k 2 and 3 the new one.
                    out.iris = c.expressao(k < seq.length / 2 ? atual : para).linhas[0].iris;
                }
            }
        }
        if (out.transicaoQuadro < 0) {
            Expressao x = c.expressao(atual);
            // A piscada of 0.5 picks row 1 and 0.9 picks row 2, while the iris always comes from
            // row 0.
            int linha = piscada < 0.3f ? 0 : piscada < 0.8f ? 1 : 2;
            out.quadro = x.linhas[linha];
            out.iris = x.linhas[0].iris;
        }
        out.expressao = atual;

        // The nose switches to the target expression at the transition's midpoint, at the same
        // point as the blink iris swap.
        String exprNariz = (out.transicaoQuadro >= 0 && seq != null && out.transicaoQuadro * 2 >= seq.length) ? para : atual;
        out.nariz = c.narizQuadro(nariz, exprNariz);
        out.narizSobe = out.nariz == null ? 0 : c.subirNariz(nariz, eb);

        if (eb == null) {
            out.boca = null;
            out.bocaId = null;
            return pupila(c, olhoX, olhoY, out);
        }

        // The default mouth follows the target expression, not the one currently shown.
        if (bocaAlvo == null) bocaAlvo = c.bocaPadrao.get(alvo);
        if (primeiroBoca) {
            primeiroBoca = false;
            boca = bocaAlvo;
            bocaAlvoVisto = bocaAlvo;
        }
        // A new mouth target first snaps any running sequence to its end and applies any pending
        // mouth, so the next transition starts from a settled mouth.
        if (!eq(bocaAlvo, bocaAlvoVisto)) {
            bocaAlvoVisto = bocaAlvo;
            if (bocaSeq != null) {
                boca = bocaPara;
                bocaSeq = null;
            }
            if (bocaPendente != null) { boca = bocaPendente; bocaPendente = null; }
            Celula[] tr = eb.transicao(boca, bocaAlvo);
            if (tr != null) {
                bocaSeq = tr;
                bocaPara = bocaAlvo;
                bocaT0 = t;
            } else {
                // When there is no sequence, a change between an open and a closed mouth shows
                // bocaMeio for one frame duration before the target.
                if (c.bocaMeio != null && c.bocaAberta(bocaAlvo) != c.bocaAberta(boca) && !eq(boca, c.bocaMeio)) {
                    boca = c.bocaMeio;
                    bocaPendente = bocaAlvo;
                    bocaAte = t + q;
                } else {
                    boca = bocaAlvo;
                }
            }
        }
        if (bocaPendente != null && t >= bocaAte) { boca = bocaPendente; bocaPendente = null; }

        out.boca = null;
        if (bocaSeq != null) {
            int k = (int) Math.floor((t - bocaT0) / q);
            if (k >= bocaSeq.length) {
                boca = bocaPara;
                bocaSeq = null;
            } else {
                // Math.max keeps k at 0 or above when t is earlier than bocaT0.
                out.boca = bocaSeq[Math.max(0, k)];
                // Each sequence frame gets its own id, so a target X at k = 2 gives "X~2".
                out.bocaId = bocaPara + "~" + Math.max(0, k);
            }
        }
        if (bocaSeq == null) {
            out.bocaId = boca;
            out.boca = boca == null ? null : eb.bocas.get(boca);
        }

        return pupila(c, olhoX, olhoY, out);
    }

    private Saida pupila(CamadasConjunto c, float olhoX, float olhoY, Saida out) {
        // The gaze is clamped to -1..1 and scaled by the set's cursor range.
        float fx = Math.max(-1f, Math.min(1f, olhoX)) * c.cursoX;
        float fy = Math.max(-1f, Math.min(1f, olhoY)) * c.cursoY;
        // This is hysteresis: dx changes only when the target drifts more than 0.75 px. With
        // cursoX at 2, olhoX 0.5 gives fx 1.0 and dx moves from 0 to 1, while a later olhoX of 0.7
        // (fx 1.4) keeps it at 1.
        if (Math.abs(fx - dx) > 0.75f) dx = Math.round(fx);
        if (Math.abs(fy - dy) > 0.75f) dy = Math.round(fy);
        out.dx = dx;
        out.dy = dy;
        return out;
    }

    /**
     * Null-safe string equality, where two nulls count as equal.
     */
    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }
}
