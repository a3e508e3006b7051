/*
 * Renders the client-side effects for a family of destruction events. Each HerdeiroEvento is
 * decoded once into a Lido, which is cached by event identity and shared by duracao, desenhar,
 * tela, camera, sons and textos. Every one of these methods switches on the event's fx string.
 * World drawing is delegated to DestruicaoHerdeiroFx. Screen overlays and camera effects are
 * scaled by peso, based on the local player's role and distance. Sound and text lists are built
 * once per Lido and memoized. Actor positions are read from the Contexto on each call and fall
 * back to points carried in the event.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cenas de DESTRUIÇÃO: Hakai, Cisão, Implosão, Corrosão, Fratura, Ruína, Toque, Desintegração,
 * Proibido, Cadeia e Negação.
 */
public final class DestruicaoHerdeiroCena implements HerdeiroCena {

    /**
     * trata accepts exactly these fx strings. The other methods handle subsets of them, and an fx
     * that a method does not handle does nothing there.
     */
    private static final Set<String> FX = Set.of(
            "d_ruina", "d_toque", "d_cisao", "d_implosao", "d_negacao",
            "d_negacao_po", "d_hakai", "d_corrosao", "d_desintegra", "d_proibido", "d_cadeia",
            "d_fratura", "d_fratura_quebra");

    /**
     * Colour shared by every floating text that textos emits.
     */
    private static final int COR = 0xC07CFF;

    // Intensidade da pausa de tempo (HerdeiroCena.pausa) no instante marcante de cada golpe.
    static final double P_HAKAI = 110, P_TOQUE = 60, P_ESTOURO = 90, P_CISAO = 80, P_IMPLO = 100, P_QUEBRA = 70, P_DESINT = 60, P_CHOQUE = 70;

    /**
     * A single renderer instance per scene; every desenhar case draws through it.
     */
    private final DestruicaoHerdeiroFx fx = new DestruicaoHerdeiroFx();

    /**
     * A decoded, per-event view of a HerdeiroEvento. The final fields are fixed at construction.
     * maoPad, dedo and ponto1 to ponto3 are scratch buffers that desenhar overwrites on every
     * call. sons and textos hold memoized results once they are first built.
     */
    static final class Lido {
        final int idOrigem, idAlvo, semente, contagem, niv;
        final boolean chefe, est, po, choque;
        final double prep, dur, atraso, rp, rd, cone, alc, tam, alt, larg, yaw, pitch;
        final double[] pontoOrigem, pontoAlvo, pontoBase, pontoFim;
        final int[] lista, lista2;
        final int[] det;
        final double[] vals;
        final double[][] pts;
        final double[] maoPad = new double[3];
        final double[] dedo = new double[3];
        final double[] ponto1 = new double[3];
        final double[] ponto2 = new double[3];
        final double[] ponto3 = new double[3];
        List<HerdeiroCena.Som> sons;
        List<HerdeiroCena.Texto> textos;

        Lido(HerdeiroEvento e) {
            // A missing "o" or "a" yields -1, which every helper below treats as "no entity" and
            // answers with the event's own point.
            this.idOrigem = e.i("o", -1);
            this.idAlvo = e.i("a", -1);
            // When "s" is absent, the seed is derived from the ids and the fx length, with
            // negative ids counted as zero. For example, o=2, a=5 and fx "d_hakai" (7 chars) give
            // 7 + 155 + 34 + 21 = 217.
            this.semente = e.i("s", 7 + 31 * Math.max(0, idAlvo) + 17 * Math.max(0, idOrigem) + e.fx.length() * 3);
            this.contagem = e.i("n", 0);
            this.niv = e.i("niv", 1);
            this.chefe = e.b("chefe");
            this.est = e.b("est");
            this.po = e.b("po");
            this.choque = e.b("choque");
            double[] padrao = {0.0, 0.0, 0.0};
            // When the event carries this point, it becomes the default for origin, target and
            // base. Without it, origin defaults to (0,0,0), target to origin, and base to target.
            double[] esfera = e.ponto("", null);
            this.pontoOrigem = e.ponto("o", esfera != null ? esfera : padrao);
            this.pontoAlvo = e.ponto("a", esfera != null ? esfera : pontoOrigem);
            this.pontoBase = esfera != null ? esfera : pontoAlvo;
            // The second end of a segment (used by cisao) defaults to the base point, which gives
            // a zero-length segment.
            this.pontoFim = e.ponto("p2", pontoBase);
            this.lista = e.ids("lista");
            this.lista2 = e.ids("lista2");
            this.det = e.ids("det");
            this.vals = e.numeros("vals");
            // Implosao reads its segments under "cad"; every other scene reads them under "pts".
            // Rows are used as from(x,y,z) to(x,y,z), with an optional seventh entry holding a
            // jump level.
            this.pts = e.fx.equals("d_implosao") ? e.pts("cad") : e.pts("pts");
            // A value of -1 marks height or width as undeclared. The alt and larg helpers treat
            // any non-positive value as undeclared and ask the Contexto instead.
            this.alt = e.d("aalt", -1.0);
            this.larg = e.d("alarg", -1.0);
            // yaw stays NaN when neither "yaw" nor "oyaw" is present. Cisao and negacao then take
            // the origin entity's yaw from the Contexto, or 0.
            this.yaw = e.d("yaw", e.d("oyaw", Double.NaN));
            this.pitch = e.d("pitch", 0.0);

            // prep/dur padrão por cena
            switch (e.fx) {
                // These are per-scene defaults for prep and dur. Hakai, implosao and toque always
                // get dur 0. Negacao, corrosao, fratura and ruina always get prep 0, whatever the
                // event says. Any other fx reads both values, with 0 as the default.
                case "d_hakai" -> {
                    this.prep = e.d("prep", 1.0);
                    this.dur = 0.0;
                }
                case "d_cisao" -> {
                    this.prep = e.d("prep", 0.35);
                    this.dur = e.d("dur", 3.0);
                }
                case "d_implosao" -> {
                    this.prep = e.d("prep", 0.25);
                    this.dur = 0.0;
                }
                case "d_toque" -> {
                    this.prep = e.d("prep", 0.25);
                    this.dur = 0.0;
                }
                case "d_negacao" -> {
                    this.prep = 0.0;
                    this.dur = e.d("dur", 0.8);
                }
                case "d_corrosao" -> {
                    this.prep = 0.0;
                    this.dur = e.d("dur", 8.0);
                }
                case "d_fratura" -> {
                    this.prep = 0.0;
                    this.dur = e.d("dur", 3.0);
                }
                case "d_ruina" -> {
                    this.prep = 0.0;
                    this.dur = e.d("dur", 8.0);
                }
                default -> {
                    this.prep = e.d("prep", 0.0);
                    this.dur = e.d("dur", 0.0);
                }
            }
            // These tuning values are read for every fx, but only some scenes use them: atraso, rp
            // and rd by implosao, cone and alc by negacao, and tam by negacao_po.
            this.atraso = e.d("atraso", 0.7);
            this.rp = e.d("rp", 7.0);
            this.rd = e.d("rd", 9.0);
            this.cone = e.d("cone", 70.0);
            this.alc = e.d("alc", 6.0);
            this.tam = e.d("tam", 0.5);
        }

        /**
         * Returns the highest jump level among the segments. A row with 7 or more entries
         * contributes its rounded seventh value. A row with exactly 6 entries counts as level 1,
         * and shorter rows are ignored. With no rows the result is 0. For example, rows ending in
         * 2.4 and a plain 6-entry row give max(2, 1) = 2.
         */
        int saltos() {
            int m = 0;
            for (double[] s : pts) {
                if (s.length >= 7) m = Math.max(m, (int) Math.round(s[6]));
                else if (s.length >= 6) m = Math.max(m, 1);
            }
            return m;
        }
    }

    /**
     * The cache is keyed by identity, not equals, so two equal but distinct events are parsed
     * separately. ordem records insertion order so the cache can be capped.
     */
    private final Map<HerdeiroEvento, Lido> cache = new IdentityHashMap<>();
    private final ArrayDeque<HerdeiroEvento> ordem = new ArrayDeque<>();

    /**
     * This is synchronized so that concurrent callers share one Lido per event. Eviction is FIFO
     * by first insertion, not by recent use. Once more than 48 events are cached, the oldest is
     * dropped even if it is still being drawn. If it is requested again, it is reparsed and its
     * sound and text lists are rebuilt.
     */
    synchronized Lido lido(HerdeiroEvento e) {
        Lido l = cache.get(e);
        if (l != null) return l;
        l = new Lido(e);
        cache.put(e, l);
        ordem.addLast(e);
        while (ordem.size() > 48) cache.remove(ordem.removeFirst());
        return l;
    }

    @Override
    public boolean trata(String fx) {
        return fx != null && FX.contains(fx);
    }

    @Override
    public String chaveDeEstado(String fx) {
        // Only the three lingering scenes (ruina, corrosao, fratura) report a state key. The key
        // is "a", the same key Lido reads the target id from. All other fx return null.
        return switch (fx) {
            case "d_ruina" -> "a";
            case "d_corrosao" -> "a";
            case "d_fratura" -> "a";
            default -> null;
        };
    }

    /**
     * Each total is the Fx helper's duration plus a tail covering the sounds and texts scheduled
     * after it. For hakai, the 0.11 matches the deslocamento used in sons and textos. For toque,
     * the tail is 0.06 s, or 0.15 s when est is set.
     */
    @Override
    public double duracao(HerdeiroEvento e) {
        Lido l = lido(e);
        return switch (e.fx) {
            case "d_hakai" -> DestruicaoHerdeiroFx.hakaiDur(l.prep) + 0.11;
            case "d_toque" -> DestruicaoHerdeiroFx.toqueDur(l.prep, l.est, l.po) + (60.0 + (l.est ? 90.0 : 0.0)) / 1000.0;
            case "d_fratura" -> DestruicaoHerdeiroFx.fraturaDur(l.dur);
            case "d_ruina" -> DestruicaoHerdeiroFx.ruinaDur(l.contagem, l.dur);
            case "d_cisao" -> DestruicaoHerdeiroFx.cisaoDur(l.prep, l.dur) + 0.08;
            // The duration grows by 0.16 s per jump level, plus a fixed 0.7. For example, saltos()
            // = 2 adds 0.32 + 0.7 = 1.02 s to imploDur.
            case "d_implosao" -> DestruicaoHerdeiroFx.imploDur(l.prep, l.atraso) + 0.16 * Math.max(0, l.saltos()) + 0.6 + 0.1;
            case "d_corrosao" -> DestruicaoHerdeiroFx.corrosaoDur(l.dur);
            case "d_desintegra" -> DestruicaoHerdeiroFx.desintDur(l.niv) + 0.06;
            case "d_negacao" -> DestruicaoHerdeiroFx.negaDur(l.dur);
            // When a target is present, half a second is added to cover the dust leap that
            // desenhar draws toward that target.
            case "d_negacao_po" -> DestruicaoHerdeiroFx.negaPoDur() + (l.idAlvo >= 0 ? 0.5 : 0.0);
            case "d_proibido" -> DestruicaoHerdeiroFx.proibidoDur(l.choque) + (l.choque ? 0.07 : 0.0);
            case "d_cadeia" -> DestruicaoHerdeiroFx.cadeiaDur(l.pts.length);
            case "d_fratura_quebra" -> DestruicaoHerdeiroFx.quebraDur() + 0.07;
            default -> 0.0;
        };
    }

    /**
     * Falls back to fb for a negative id or when the Contexto returns null. Callers pass a null fb
     * to learn whether an entity is actually present and skip it when it is not.
     */
    private static double[] pe(HerdeiroCena.Contexto ctx, int id, double[] fb) {
        if (id < 0) return fb;
        double[] p = ctx.pe(id, fb);
        return p != null ? p : fb;
    }

    /**
     * A declared positive value always wins. Otherwise the Contexto is asked for real entities,
     * and fb is used for id < 0. For example, declarada -1 and id 4 give ctx.alt(4, fb).
     */
    private static double alt(HerdeiroCena.Contexto ctx, int id, double declarada, double fb) {
        return declarada > 0 ? declarada : id >= 0 ? ctx.alt(id, fb) : fb;
    }

    private static double larg(HerdeiroCena.Contexto ctx, int id, double declarada, double fb) {
        return declarada > 0 ? declarada : id >= 0 ? ctx.larg(id, fb) : fb;
    }

    /**
     * The fallback hand sits 1.35 above the given feet point and is written into l.maoPad. The
     * returned array may be that shared buffer, so it must be used before the next mao call on the
     * same Lido.
     */
    private static double[] mao(HerdeiroCena.Contexto ctx, Lido l, double[] pe) {
        l.maoPad[0] = pe[0];
        l.maoPad[1] = pe[1] + 1.35;
        l.maoPad[2] = pe[2];
        if (l.idOrigem < 0) return l.maoPad;
        double[] m = ctx.mao(l.idOrigem, l.maoPad);
        return m != null ? m : l.maoPad;
    }

    /**
     * Writes a chest point into out: the entity's feet (or pe if unresolved), raised by 60% of
     * altura. For example, altura 1.9 lifts it by 1.14. It returns out so the result can be passed
     * inline.
     */
    private static double[] peito(HerdeiroCena.Contexto ctx, int id, double[] pe, double altura, double[] out) {
        double[] ref = pe(ctx, id, pe);
        out[0] = ref[0];
        out[1] = ref[1] + altura * 0.6;
        out[2] = ref[2];
        return out;
    }

    /**
     * Draws one frame of the scene at the given elapsed time. Live actor positions override event
     * points. Per-frame scratch work goes into the Lido buffers instead of new arrays.
     */
    @Override
    public void desenhar(PincelFx pincel, HerdeiroEvento e, double tempo, HerdeiroCena.Contexto ctx) {
        Lido l = lido(e);
        switch (e.fx) {
            case "d_ruina" -> {
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                // "ant" is read from the event on every frame. It defaults to one less than the
                // current count, floored at 0.
                fx.ruina(pincel, q, alt(ctx, l.idAlvo, l.alt, 1.9), larg(ctx, l.idAlvo, l.larg, 0.6),
                        l.contagem, e.i("ant", Math.max(0, l.contagem - 1)), tempo, l.dur, l.semente, ctx.detalhe(q));
            }
            case "d_toque" -> {
                // The time is first paused at the touch (prep). With est, the already-paused time
                // is paused again just after the burst at prep + 0.34, so both holds accumulate.
                double prep = l.prep, estouraEmT = prep + 0.34;
                double t = HerdeiroCena.pausa(tempo, prep, P_TOQUE);
                if (l.est) t = HerdeiroCena.pausa(t, estouraEmT + 0.015, P_ESTOURO);
                double[] m = pe(ctx, l.idOrigem, l.pontoOrigem);
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                double alt = alt(ctx, l.idAlvo, l.alt, 1.9);
                double[] mao = mao(ctx, l, m);
                // The direction runs from the hand to the target's chest, at 60% of its height.
                // The fingertip is placed 0.2 units along it. The length is floored at 1e-6 so a
                // hand exactly at the chest cannot divide by zero.
                double dx = q[0] - mao[0], dy = q[1] + alt * 0.6 - mao[1], dz = q[2] - mao[2];
                double d = Math.max(1e-6, FxMat.len(dx, dy, dz));
                l.dedo[0] = mao[0] + dx / d * 0.2;
                l.dedo[1] = mao[1] + dy / d * 0.2;
                l.dedo[2] = mao[2] + dz / d * 0.2;
                fx.toque(pincel, l.dedo, q, alt, larg(ctx, l.idAlvo, l.larg, 0.6),
                        t, prep, l.est, l.po, l.chefe, l.semente, ctx.detalhe(q));
            }
            case "d_fratura" -> {
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                fx.fratura(pincel, q, alt(ctx, l.idAlvo, l.alt, 2.4), larg(ctx, l.idAlvo, l.larg, 1.0),
                        tempo, l.dur, l.semente, ctx.detalhe(q));
            }
            case "d_cisao" -> {
                // The cut's pause lands 0.05 s after prep.
                double prep = l.prep, t = HerdeiroCena.pausa(tempo, prep + 0.05, P_CISAO);
                double[] m = pe(ctx, l.idOrigem, l.pontoOrigem);
                // An explicit yaw wins. Otherwise the origin entity's yaw is used, or 0 when there
                // is no origin.
                double a = Double.isNaN(l.yaw) ? (l.idOrigem >= 0 ? ctx.yaw(l.idOrigem, 0.0) : 0.0) : l.yaw;
                double det = ctx.detalhe(l.pontoBase);
                fx.cisao(pincel, m, a, l.pontoBase, l.pontoFim, t, prep, l.dur, l.semente, det);

                // tc is the time since the cut; it is negative during preparation.
                double tc = t - prep;
                int na = l.lista.length;
                // lista and lista2 are walked as one sequence, capped at 16 entries in total. For
                // example, with 3 and 20 entries, indices 0 to 2 come from lista and indices 3 to
                // 15 from lista2[0..12].
                for (int i = 0; i < na + l.lista2.length && i < 16; i++) {
                    double[] bp = pe(ctx, i < na ? l.lista[i] : l.lista2[i - na], null);
                    if (bp == null) continue;
                    // Projects the entity onto the cut segment in XZ. The nearest point goes into
                    // ponto1 and ft is its fraction along the segment.
                    double ft = pertoDaLinha(bp, l.pontoBase, l.pontoFim, l.ponto1);
                    // Only first-list entities are pulled, and only during the first 0.5 s after
                    // the cut.
                    if (i < na && tc >= 0 && tc < 0.5)
                        fx.puxao(pincel, bp, l.ponto1, tc, l.semente + i, det);
                    // Entities from either list get a touch from 0.45 s until dur. They qualify
                    // only if they lie within 0.85 horizontally of the line and strictly inside
                    // the segment (0.02 < ft < 0.98), not past its ends.
                    double dx = bp[0] - l.ponto1[0], dz = bp[2] - l.ponto1[2];
                    // Breve toque aos que foram cortados
                    if (tc > 0.45 && tc < l.dur && ft > 0.02 && ft < 0.98 && Math.hypot(dx, dz) < 0.85) {
                        l.ponto2[0] = l.ponto1[0];
                        l.ponto2[1] = l.ponto1[1] + 1.1; // altura aproximada do torso
                        l.ponto2[2] = l.ponto1[2];
                        // The phase argument advances 2.2 per second and is offset by 0.3 per
                        // index, so nearby victims do not flash in unison.
                        fx.cisaoToque(pincel, l.ponto2, DestruicaoHerdeiroFx.fr((tc - 0.45) * 2.2 + i * 0.3) * 0.5, l.semente + 9 * i);
                    }
                }
            }
            case "d_implosao" -> {
                // atraso becomes absolute here. With the defaults prep 0.25 and atraso 0.7,
                // detonation falls at 0.95 s and the pause at 0.98 s.
                double prep = l.prep, atraso = prep + l.atraso;
                double t = HerdeiroCena.pausa(tempo, atraso + 0.03, P_IMPLO);
                double[] m = pe(ctx, l.idOrigem, l.pontoOrigem);
                double det = ctx.detalhe(l.pontoBase);
                fx.implosao(pincel, mao(ctx, l, m), l.pontoBase, t, prep, l.atraso, l.rp, l.rd, l.semente, det);

                // The pull target is copied into ponto3 because the segment loop below overwrites
                // ponto1 and ponto2.
                l.ponto3[0] = l.pontoBase[0];
                l.ponto3[1] = l.pontoBase[1];
                l.ponto3[2] = l.pontoBase[2];
                // Pulls run only between prep and 0.05 s before detonation. Outside that window tp
                // is -1, which the check below uses to suppress them.
                double tp = t > prep && t < atraso - 0.05
                        ? DestruicaoHerdeiroFx.fr((t - prep) / 0.5 + 0.37) * 0.5 : -1.0;

                for (int i = 0; i < l.lista.length && i < 10; i++) {
                    double[] bp = pe(ctx, l.lista[i], null);
                    if (bp != null && tp >= 0)
                        fx.puxao(pincel, bp, l.ponto3, tp, l.semente + i, det);
                }

                // Each "det" entity flashes a number of times taken from the matching rounded vals
                // entry, or 1 when vals is shorter. Each starts 0.04 s later than the previous
                // one, counted from detonation. Height and width come straight from the Contexto,
                // ignoring the declared aalt and alarg.
                for (int i = 0; i < l.det.length && i < 16; i++) {
                    double[] g = pe(ctx, l.det[i], null);
                    if (g == null) continue;
                    int nn = i < l.vals.length ? (int) Math.round(l.vals[i]) : 1;
                    fx.lampejosRuina(pincel, g, ctx.alt(l.det[i], 1.9), ctx.larg(l.det[i], 0.6),
                            nn, t - atraso - 0.04 * i, l.semente + 13 * i, det);
                }

                // At most 12 segments are drawn, and rows shorter than 6 entries are skipped. A
                // segment at level n starts 0.12 + 0.16*(n-1) s after detonation. For example,
                // level 3 starts 0.44 s after atraso, the same 0.16 step that duracao budgets per
                // level.
                for (int i = 0; i < l.pts.length && i < 12; i++) {
                    double[] s = l.pts[i];

                    if (s.length < 6) continue;
                    int nivelSalto = s.length >= 7 ? Math.max(1, (int) Math.round(s[6])) : 1;
                    l.ponto1[0] = s[0];
                    l.ponto1[1] = s[1];
                    l.ponto1[2] = s[2];
                    l.ponto2[0] = s[3];
                    l.ponto2[1] = s[4];
                    l.ponto2[2] = s[5];
                    fx.salto(pincel, l.ponto1, l.ponto2, t - atraso - 0.12 - 0.16 * (nivelSalto - 1),
                            l.semente + 7 * i, det);
                }
            }
            case "d_negacao" -> {
                double[] m = pe(ctx, l.idOrigem, l.pontoOrigem);
                // The same yaw fallback as cisao; pitch defaults to 0.
                double a = Double.isNaN(l.yaw) ? (l.idOrigem >= 0 ? ctx.yaw(l.idOrigem, 0.0) : 0.0) : l.yaw;
                fx.negacao(pincel, mao(ctx, l, m), a, l.pitch, l.cone, l.alc, tempo, l.dur, l.semente,
                        ctx.detalhe(m));
            }
            // Dust is drawn at the base point. If the target entity resolves, a second stream
            // leaps from the base to its chest. That stream starts 0.12 s later and uses half the
            // detail.
            case "d_negacao_po" -> {
                double[] stand = pe(ctx, l.idOrigem, l.pontoOrigem);
                double det = ctx.detalhe(l.pontoBase);
                fx.negacaoPo(pincel, l.pontoBase, l.tam, mao(ctx, l, stand), tempo, l.semente, det);
                if (l.idAlvo >= 0) {
                    double[] alvo = pe(ctx, l.idAlvo, null);
                    if (alvo != null)
                        fx.poSalta(pincel, l.pontoBase,
                                peito(ctx, l.idAlvo, alvo, ctx.alt(l.idAlvo, 1.9), l.ponto2),
                                tempo - 0.12, l.semente + 3, det * 0.5);
                }
            }
            // The origin's feet point serves both as the knee anchor and as the base for the hand
            // fallback.
            case "d_hakai" -> {
                double prep = l.prep, t = HerdeiroCena.pausa(tempo, prep, P_HAKAI);
                double[] joelho = pe(ctx, l.idOrigem, l.pontoOrigem);
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                fx.hakai(pincel, mao(ctx, l, joelho), joelho, q, alt(ctx, l.idAlvo, l.alt, 1.9),
                        larg(ctx, l.idAlvo, l.larg, 0.6), t, prep, l.chefe, l.semente, ctx.detalhe(q));
            }
            case "d_corrosao" -> {
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                fx.corrosao(pincel, q, alt(ctx, l.idAlvo, l.alt, 2.4), larg(ctx, l.idAlvo, l.larg, 1.0),
                        tempo, l.dur, l.semente, ctx.detalhe(q));
            }
            case "d_desintegra" -> {
                // The whole scene is paused just after it starts.
                double t = HerdeiroCena.pausa(tempo, 0.02, P_DESINT);
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                double alt = alt(ctx, l.idAlvo, l.alt, 1.9);
                double det = ctx.detalhe(q);
                fx.desintegra(pincel, q, alt, larg(ctx, l.idAlvo, l.larg, 0.6), t, l.semente, det);
                // From level 2, dust leaps from the target's chest to up to 8 lista entities. Each
                // leap starts 0.32 s plus 0.05 s per index into the scene. ponto1 is filled once
                // before the loop, while peito rewrites ponto2 for each entity.
                if (l.niv >= 2) {
                    l.ponto1[0] = q[0];
                    l.ponto1[1] = q[1] + alt * 0.6;
                    l.ponto1[2] = q[2];
                    for (int i = 0; i < l.lista.length && i < 8; i++) {
                        double[] a = pe(ctx, l.lista[i], null);
                        if (a == null) continue;
                        fx.poSalta(pincel, l.ponto1, peito(ctx, l.lista[i], a, ctx.alt(l.lista[i], 1.9), l.ponto2), t - 0.32 - 0.05 * i, l.semente + 5 * i, det);
                    }
                }
            }
            case "d_cadeia" -> {
                // Up to 8 rows are drawn. When lista has a live entity at the same index, the
                // row's end is replaced by that entity's chest, so the leap follows it. Each leap
                // starts 0.07 s later than the previous one.
                for (int i = 0; i < l.pts.length && i < 8; i++) {
                    double[] s = l.pts[i];
                    if (s.length < 6) continue;
                    l.ponto1[0] = s[0];
                    l.ponto1[1] = s[1];
                    l.ponto1[2] = s[2];
                    l.ponto2[0] = s[3];
                    l.ponto2[1] = s[4];
                    l.ponto2[2] = s[5];
                    if (i < l.lista.length) {
                        double[] a = pe(ctx, l.lista[i], null);
                        if (a != null) peito(ctx, l.lista[i], a, ctx.alt(l.lista[i], 1.9), l.ponto2);
                    }
                    fx.poSalta(pincel, l.ponto1, l.ponto2, tempo - 0.07 * i, l.semente + 11 * i, ctx.detalhe(l.ponto1));
                }
            }
            case "d_proibido" -> {
                // The scene is paused only when the shock variant is present.
                double t = l.choque ? HerdeiroCena.pausa(tempo, 0.03, P_CHOQUE) : tempo;
                double[] joelho = pe(ctx, l.idOrigem, l.pontoOrigem);
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                // The origin height comes directly from the Contexto, or 1.9 when there is no
                // origin, ignoring any declared height.
                fx.proibido(pincel, joelho, l.idOrigem >= 0 ? ctx.alt(l.idOrigem, 1.9) : 1.9,
                        q, alt(ctx, l.idAlvo, l.alt, 1.9), larg(ctx, l.idAlvo, l.larg, 0.6),
                        t, l.contagem, l.choque, l.semente, ctx.detalhe(joelho));
            }
            case "d_fratura_quebra" -> {
                double t = HerdeiroCena.pausa(tempo, 0.03, P_QUEBRA);
                double[] q = pe(ctx, l.idAlvo, l.pontoAlvo);
                fx.fraturaQuebra(pincel, q, alt(ctx, l.idAlvo, l.alt, 2.4), larg(ctx, l.idAlvo, l.larg, 1.0), t,
                        l.semente, ctx.detalhe(q));
            }
            default -> {
            }
        }
    }

    // ponto do segmento a-b (no plano XZ) mais perto de p; devolve a fração ao longo do segmento
    private static double pertoDaLinha(double[] p, double[] a, double[] b, double[] out) {
        // den is the squared XZ length of the segment. For a degenerate segment, ft is 0 and out
        // equals a. For example, a=(0,0,0), b=(4,2,0) and p=(1,5,3) give dot 4, den 16, ft 0.25
        // and out X,Z = (1, 0). Y is interpolated by FxMat.lerp with the same fraction.
        double vx = b[0] - a[0], vz = b[2] - a[2], den = vx * vx + vz * vz;
        double ft = den < 1e-9 ? 0
                : FxMat.clamp(((p[0] - a[0]) * vx + (p[2] - a[2]) * vz) / den, 0, 1);
        out[0] = a[0] + vx * ft;
        out[1] = FxMat.lerp(a[1], b[1], ft);
        out[2] = a[2] + vz * ft;
        return ft;
    }

    /**
     * Peso da tela desta cena pra quem a recebe. Se o jogador é a ORIGEM ou o ALVO, 1.0.
     * Para espectadores 0.65, atenuado por distância; sem olho ou ator, 0.4.
     */
    private static double peso(HerdeiroCena.Contexto ctx, Lido l, double[] ator) {
        // && binds tighter than ||, so each id check guards only its own euSou call.
        if (l.idOrigem >= 0 && ctx.euSou(l.idOrigem) || l.idAlvo >= 0 && ctx.euSou(l.idAlvo))
            return 1.0;
        double[] olho = ctx.olho();
        if (olho == null || ator == null) return 0.4;
        // Only the distance from the eye to the given actor point matters, and it is shaped by
        // FxMat.ss over 14 to 44.
        return 0.65 * (1.0 - FxMat.ss(14.0, 44.0, FxMat.dist(olho, ator)));
    }

    /**
     * Adds full-screen overlays (veil, desaturation, vignette, flash), each multiplied by peso.
     * Ruina, corrosao, fratura, negacao_po and cadeia fall to the default case and draw nothing.
     */
    @Override
    public void tela(HerdeiroEvento e, double tempo, HerdeiroCena.Contexto ctx, HerdeiroCena.Tela scr) {
        Lido l = lido(e);
        switch (e.fx) {
            case "d_hakai" -> {
                double prep = l.prep, hit = HerdeiroCena.pausa(tempo, prep, P_HAKAI);
                double p = peso(ctx, l, l.pontoAlvo);
                // Only hakai bails out early when the weight is negligible.
                if (p <= 0.003) return;
                // vit is an envelope built from two FxMat.ss terms. It builds up before prep and
                // fades between prep+0.3 and prep+1.7. hito is the capped FxMat.soco around the
                // impact.
                double vit = FxMat.ss(0.05, prep * 0.9, hit) * (1.0 - FxMat.ss(prep + 0.3, prep + 1.7, hit));
                double hito = Math.min(1.0, FxMat.soco(hit, prep - 0.02, 0.02, 0.22));
                scr.veu(p * (0.24 * vit + 0.06 * hito), 0x0A0012); // escurece a tela
                scr.dessat(p * 0.75 * FxMat.ss(0.05, prep * 0.9, hit) * (1.0 - FxMat.ss(prep + 0.5, prep + 2.0, hit)));
                // The combined vignette is capped at 0.95, because vit and hito could otherwise
                // sum to 0.98.
                scr.vinheta(p * Math.min(0.95, 0.74 * vit + 0.24 * hito), 0x0A0012);
                scr.clarao(p * 0.08 * hito, 0x1A0428);
            }
            case "d_toque" -> {
                double prep = l.prep, estouraEmT = prep + 0.34;
                double p = peso(ctx, l, l.pontoAlvo);
                double t0 = HerdeiroCena.pausa(tempo, prep, P_TOQUE);
                if (l.est) t0 = HerdeiroCena.pausa(t0, estouraEmT + 0.015, P_ESTOURO);
                // Without est, there is only a faint vignette at the touch and no burst veil.
                double estouro = l.est ? Math.min(1.0, FxMat.soco(t0, estouraEmT, 0.015, 0.20)) : 0;
                scr.veu(p * (0.18 * estouro), 0x0A0012);
                scr.vinheta(p * (0.10 * Math.min(1.0, FxMat.soco(t0, prep - 0.02, 0.02, 0.15)) + 0.22 * estouro), 0x0A0012);
            }
            case "d_cisao" -> {
                double prep = l.prep, t = HerdeiroCena.pausa(tempo, prep + 0.05, P_CISAO);
                double p = peso(ctx, l, l.pontoBase);
                double pre = FxMat.ss(0.05, prep, t) * (1.0 - FxMat.ss(prep + 0.3, prep + 0.8, t));
                double hit = Math.min(1.0, FxMat.soco(t, prep, 0.02, 0.25));
                scr.veu(p * 0.12 * hit, 0x0A0012);
                scr.vinheta(p * (0.18 * pre + 0.25 * hit), 0x0A0012);
            }
            case "d_implosao" -> {
                double prep = l.prep, atraso = prep + l.atraso;
                double t = HerdeiroCena.pausa(tempo, atraso + 0.03, P_IMPLO);
                double p = peso(ctx, l, l.pontoBase);
                // suga builds up from prep to detonation. ar is a narrow window in the last 0.2 s
                // before detonation, which deepens both veil and vignette just before the burst.
                double suga = FxMat.ss(prep, atraso, t) * (1.0 - FxMat.ss(atraso, atraso + 0.5, t));
                double hit = Math.min(1.0, FxMat.soco(t, atraso, 0.012, 0.20));
                double ar = FxMat.ss(atraso - 0.2, atraso, t) * (1.0 - FxMat.ss(atraso, atraso + 0.06, t));
                scr.veu(p * (0.20 * ar + 0.18 * hit), 0x0A0012);
                scr.vinheta(p * (0.20 * suga + 0.30 * ar + 0.25 * hit), 0x0A0012);
                scr.dessat(p * 0.25 * FxMat.ss(prep, atraso, t) * (1.0 - FxMat.ss(atraso, atraso + 0.6, t)));
            }
            case "d_fratura_quebra" -> {
                double t = HerdeiroCena.pausa(tempo, 0.03, P_QUEBRA);
                double p = peso(ctx, l, l.pontoAlvo);
                double k = Math.min(1.0, FxMat.soco(t, 0.02, 0.01, 0.20));
                scr.veu(p * 0.12 * k, 0x0A0012);
                scr.vinheta(p * 0.22 * k, 0x0A0012);
            }
            case "d_negacao" -> {
                double p = peso(ctx, l, l.pontoOrigem), dur = l.dur;
                double env = FxMat.ss(0.0, 0.1, tempo) * (1.0 - FxMat.ss(dur, dur + 0.3, tempo));
                scr.vinheta(p * 0.28 * env, 0x14002A);
                scr.dessat(p * 0.12 * env);
            }
            case "d_proibido" -> {
                // Without the shock, no overlay is drawn at all.
                if (!l.choque) return;
                double p = peso(ctx, l, l.pontoOrigem);
                double hit = Math.min(1.0, FxMat.soco(HerdeiroCena.pausa(tempo, 0.03, P_CHOQUE), 0.02, 0.01, 0.20));
                scr.veu(p * 0.10 * hit, 0x0A0012);
                scr.vinheta(p * 0.20 * hit, 0x0A0012);
            }
            case "d_desintegra" -> scr.vinheta(peso(ctx, l, l.pontoAlvo) * 0.12 * Math.min(1.0, FxMat.soco(tempo, 0.0, 0.01, 0.20)), 0x0A0012);
            default -> {
            }
        }
    }

    /**
     * Applies FOV offsets, where negative values zoom in, and shake, both scaled by peso. Several
     * shakes are timed on raw tempo even where the FOV follows paused time, so they land at the
     * unpaused instant.
     */
    @Override
    public void camera(HerdeiroEvento e, double tempo, HerdeiroCena.Contexto ctx, HerdeiroCena.Camera cam) {
        Lido l = lido(e);
        switch (e.fx) {
            case "d_toque" -> {
                double prep = l.prep;
                // The second, stronger shake exists only with est. It lands at prep + 0.34 +
                // 0.075.
                cam.tremor(peso(ctx, l, l.pontoAlvo) * (0.15 * FxMat.soco(tempo, prep, 0.01, 0.15)
                        + (l.est ? 0.35 * FxMat.soco(tempo, prep + 0.34 + 0.075, 0.01, 0.25) : 0.0)));
            }
            case "d_hakai" -> {
                double prep = l.prep, t = HerdeiroCena.pausa(tempo, prep, P_HAKAI);
                double p = peso(ctx, l, l.pontoAlvo);
                double zoomaNo = FxMat.ss(0.05, prep, t) * (1.0 - FxMat.ss(prep + 0.1, prep + 1.2, t));
                double impacto = Math.min(1.0, FxMat.soco(t, prep - 0.02, 0.02, 0.20));
                cam.fov(p * (-9.0 * zoomaNo - 4.5 * impacto));
                // The build-up rumble contributes only while paused time is still before prep.
                cam.tremor(p * (0.85 * FxMat.soco(tempo, prep, 0.01, 0.35)
                        + 0.14 * FxMat.ss(prep * 0.8, prep, t) * (t < prep ? 1 : 0)));
            }
            case "d_cisao" -> {
                double prep = l.prep, t = HerdeiroCena.pausa(tempo, prep + 0.05, P_CISAO);
                double p = peso(ctx, l, l.pontoBase);
                double ent = FxMat.ss(0.05, prep, t) * (1.0 - FxMat.ss(prep + 0.2, prep + 0.8, t));
                cam.fov(p * -2.5 * ent);
                cam.tremor(p * 0.38 * FxMat.soco(tempo, prep + 0.05, 0.01, 0.25));
            }
            case "d_implosao" -> {
                double prep = l.prep, atraso = prep + l.atraso;
                double t = HerdeiroCena.pausa(tempo, atraso + 0.03, P_IMPLO);
                double p = peso(ctx, l, l.pontoBase);
                cam.fov(p * -3.5 * FxMat.ss(prep, atraso, t) * (1.0 - FxMat.ss(atraso, atraso + 0.4, t)));
                // The same pattern as hakai: a pre-detonation rumble that stops once t reaches
                // atraso.
                cam.tremor(p * (0.55 * FxMat.soco(tempo, atraso + 0.03, 0.01, 0.30)
                        + 0.08 * FxMat.ss(atraso - 0.2, atraso, t) * (t < atraso ? 1 : 0)));
            }
            case "d_negacao" -> {
                double p = peso(ctx, l, l.pontoOrigem);
                // The zoom lasts from 0 to 0.12 s and releases between dur and dur + 0.3.
                cam.fov(p * -2.0 * FxMat.ss(0.0, 0.12, tempo) * (1.0 - FxMat.ss(l.dur, l.dur + 0.3, tempo)));
            }
            case "d_fratura_quebra" ->
                    cam.tremor(peso(ctx, l, l.pontoAlvo) * 0.4 * FxMat.soco(tempo, 0.03, 0.01, 0.30));
            case "d_fratura" -> cam.tremor(peso(ctx, l, l.pontoAlvo) * 0.15 * FxMat.soco(tempo, 0.0, 0.01, 0.20));
            case "d_proibido" -> {
                double p = peso(ctx, l, l.pontoOrigem);
                cam.tremor(p * (0.12 * FxMat.soco(tempo, 0.0, 0.01, 0.12)
                        + (l.choque ? 0.35 * FxMat.soco(tempo, 0.03, 0.01, 0.25) : 0.0)));
            }
            case "d_desintegra" -> cam.tremor(peso(ctx, l, l.pontoAlvo) * 0.12 * FxMat.soco(tempo, 0.02, 0.01, 0.15));
            default -> {
            }
        }
    }

    /**
     * Pitch is 0.95 plus 0.10 times an FxMat.hash1 of the id's low 10 hash bits and the seed, so
     * pitch varies per sound id and per event. Negative start times are clamped to 0.
     */
    private static void som(List<HerdeiroCena.Som> s, Lido l, double t, String id, double vol, int cat) {
        double ton = 0.95 + 0.10 * FxMat.hash1((id.hashCode()) & 0x3FF, l.semente);
        s.add(new HerdeiroCena.Som(Math.max(0, t), id, (float) vol, (float) ton, cat));
    }

    /**
     * Sounds are built once per Lido and the immutable copy is returned on every later call. The
     * category codes 0, 1 and 2 are local to this method.
     */
    @Override
    public List<HerdeiroCena.Som> sons(HerdeiroEvento e) {
        Lido l = lido(e);
        if (l.sons != null) return l.sons;
        List<HerdeiroCena.Som> s = new ArrayList<>();
        final int IMPACTO = 0, EFEITO = 1, ENERGIA = 2;
        switch (e.fx) {
            case "d_ruina" -> {
                // With no marks, only the fade sound plays. The break leaves the switch before any
                // mark sounds are added.
                if (l.contagem <= 0) {
                    som(s, l, 0.0, "d.ruina.some", 1.0, EFEITO);
                    break;
                }
                som(s, l, 0.0, "d.ruina.marca", 1.0, EFEITO);
                som(s, l, 0.0, "d.ruina.marca_grave", 1.0, EFEITO);
                // The ready cue is added only from the third mark on.
                if (l.contagem >= 3) som(s, l, 0.05, "d.ruina.pronta", 1.0, EFEITO);
            }
            case "d_toque" -> {
                // The sound burst is 0.06 s behind the visual burst at prep + 0.34.
                double prep = l.prep, estouraEmS = prep + 0.34 + 0.06;
                som(s, l, 0.0, "d.toque.sinal", 1.0, IMPACTO);
                som(s, l, prep, "d.toque.marca", 1.0, EFEITO);
                som(s, l, prep, "d.toque.marca_brilho", 1.0, EFEITO);
                if (l.est) {
                    som(s, l, prep + 0.06, "d.toque.racha", 1.0, EFEITO);
                    som(s, l, estouraEmS, "d.toque.estouro", 1.0, EFEITO);
                    // With dust, two staggered dust layers replace the medium burst.
                    if (l.po) {
                        som(s, l, estouraEmS + 0.04, "d.toque.po", 1.0, EFEITO);
                        som(s, l, estouraEmS + 0.08, "d.toque.po_grao", 1.0, EFEITO);
                    } else
                        som(s, l, estouraEmS, "d.toque.estouro_medio", 1.0, EFEITO);
                }
            }
            case "d_fratura" -> {
                som(s, l, 0.0, "d.fratura.racha", 1.0, EFEITO);
                som(s, l, 0.0, "d.fratura.grave", 1.0, EFEITO);
                som(s, l, 0.20, "d.fratura.estala", 1.0, EFEITO);
            }
            case "d_cisao" -> {
                double prep = l.prep;
                som(s, l, 0.05, "d.cisao.corte", 1.0, IMPACTO);
                som(s, l, 0.08, "d.cisao.corte_ar", 1.0, IMPACTO);
                som(s, l, prep, "d.cisao.rasga", 1.0, ENERGIA);
                som(s, l, prep + 0.03, "d.cisao.vidro", 1.0, ENERGIA);
                som(s, l, prep, "d.cisao.grave", 1.0, ENERGIA);
                if (l.lista.length > 0) som(s, l, prep + 0.06, "d.cisao.puxa", 1.0, ENERGIA);
                som(s, l, prep + 0.6, "d.cisao.zumbido", 1.0, ENERGIA);
                // The end sounds are keyed to prep + dur. With the defaults 0.35 and 3.0, they
                // play at 3.0 s and 3.1 s.
                som(s, l, prep + l.dur - 0.35, "d.cisao.quebra", 1.0, ENERGIA);
                som(s, l, prep + l.dur - 0.25, "d.cisao.cacos", 1.0, ENERGIA);
            }
            case "d_implosao" -> {
                // Sound detonation is 0.1 s after atraso. With the defaults this is 0.25 + 0.7 +
                // 0.1 = 1.05 s.
                double prep = l.prep, atraso = prep + l.atraso, detona = atraso + 0.1;
                som(s, l, 0.0, "d.implosao.lanca", 1.0, IMPACTO);
                som(s, l, 0.03, "d.implosao.voo", 1.0, IMPACTO);
                som(s, l, prep, "d.implosao.succao", 1.0, ENERGIA);
                som(s, l, prep + 0.05, "d.implosao.succao_grave", 1.0, ENERGIA);
                som(s, l, detona, "d.implosao.detona", 1.0, ENERGIA);
                som(s, l, detona, "d.implosao.onda", 1.0, ENERGIA);
                som(s, l, detona + 0.02, "d.implosao.racha", 1.0, ENERGIA);
                if (l.det.length > 0) som(s, l, detona + 0.08, "d.implosao.lampejo", 1.0, ENERGIA);
                int nv = l.saltos();
                // One chain sound is added per jump level, capped at 3. Each is spaced by the same
                // 0.16 s step used for the visuals.
                for (int i = 1; i <= nv && i <= 3; i++)
                    som(s, l, detona + 0.12 + 0.16 * (i - 1), "d.implosao.cadeia", 1.0, ENERGIA);
            }
            case "d_negacao" -> {
                som(s, l, 0.0, "d.negacao.abre", 1.0, IMPACTO);
                som(s, l, 0.04, "d.negacao.leque", 1.0, IMPACTO);
                som(s, l, l.dur, "d.negacao.fecha", 1.0, IMPACTO);
            }
            case "d_negacao_po" -> {
                som(s, l, 0.0, "d.negacao.apaga", 1.0, ENERGIA);
                som(s, l, 0.03, "d.negacao.po", 1.0, ENERGIA);
                som(s, l, 0.5, "d.negacao.palma", 1.0, IMPACTO);
            }
            case "d_hakai" -> {
                // deslocamento is the same 0.11 that duracao adds after hakaiDur.
                double prep = l.prep, deslocamento = 0.11;
                som(s, l, 0.0, "d.hakai.sinal", 1.0, IMPACTO);
                som(s, l, 0.05, "d.hakai.tensao", 1.0, IMPACTO);
                som(s, l, 0.25, "d.hakai.succao", 1.0, IMPACTO);
                som(s, l, prep, "d.hakai.impacto_grave", 1.0, EFEITO);
                som(s, l, prep, "d.hakai.impacto_medio", 1.0, EFEITO);
                som(s, l, prep, "d.hakai.impacto_brilho", 1.0, EFEITO);
                som(s, l, prep + deslocamento + 0.04, "d.hakai.apaga", 1.0, EFEITO);
                // A boss gets a short burst. Everyone else gets a longer dust-and-fragments tail
                // ending 1.56 s after prep.
                if (l.chefe) {
                    som(s, l, prep + deslocamento + 0.12, "d.hakai.estouro", 1.0, EFEITO);
                    som(s, l, prep + deslocamento + 0.30, "d.hakai.fragmentos", 1.0, EFEITO);
                } else {
                    som(s, l, prep + deslocamento + 0.30, "d.hakai.po", 1.0, EFEITO);
                    som(s, l, prep + deslocamento + 0.85, "d.hakai.fragmentos", 1.0, EFEITO);
                    som(s, l, prep + deslocamento + 1.45, "d.hakai.fim", 1.0, EFEITO);
                }
            }
            case "d_corrosao" -> {
                som(s, l, 0.0, "d.corrosao.inicio", 1.0, EFEITO);
                // A crack sounds every 2 s while t is below dur - 0.5. With the default dur 8,
                // they fall at 2, 4 and 6 s.
                for (double t = 2.0; t < l.dur - 0.5; t += 2.0)
                    som(s, l, t, "d.corrosao.estala", 1.0, EFEITO);
            }
            case "d_desintegra" -> {
                som(s, l, 0.0, "d.desintegra.golpe", 1.0, EFEITO);
                som(s, l, 0.10, "d.desintegra.po", 1.0, EFEITO);
                som(s, l, 0.12, "d.desintegra.graos", 1.0, EFEITO);
                // The leap cue plays only if the visual leap can happen: level 2 or more and at
                // least one lista entity.
                if (l.niv >= 2 && l.lista.length > 0) som(s, l, 0.38, "d.desintegra.salta", 1.0, EFEITO);
            }
            case "d_proibido" -> {
                som(s, l, 0.0, "d.proibido.revide", 1.0, EFEITO);
                som(s, l, 0.02, "d.proibido.faisca", 1.0, EFEITO);
                if (l.choque) {
                    som(s, l, 0.03, "d.proibido.choque", 1.0, IMPACTO);
                    som(s, l, 0.05, "d.proibido.empurra", 1.0, EFEITO);
                    som(s, l, 0.4, "d.proibido.tonto", 1.0, EFEITO);
                }
            }
            case "d_cadeia" -> {
                som(s, l, 0.0, "d.cadeia.salta", 1.0, ENERGIA);
                som(s, l, 0.30, "d.cadeia.chega", 1.0, ENERGIA);
            }
            case "d_fratura_quebra" -> {
                som(s, l, 0.0, "d.fratura.quebra", 1.0, EFEITO);
                som(s, l, 0.0, "d.fratura.quebra_grave", 1.0, EFEITO);
                som(s, l, 0.05, "d.fratura.cacos", 1.0, EFEITO);
            }
            default -> {
            }
        }
        // Caches and returns the immutable copy in one expression.
        return l.sons = List.copyOf(s);
    }

    /**
     * Floating texts are built once per Lido, like sons. Each text has a time, a key, args,
     * colour, a style, an anchor entity (or -1 with an explicit point) and a scale.
     */
    @Override
    public List<HerdeiroCena.Texto> textos(HerdeiroEvento e) {
        Lido l = lido(e);
        if (l.textos != null) return l.textos;
        List<HerdeiroCena.Texto> t = new ArrayList<>();
        switch (e.fx) {
            case "d_toque" -> {
                double prep = l.prep, estouraEmT = prep + 0.34,
                        voa = 0.15;
                // The text time is the burst plus a 0.15 s flight plus 0.03 s. Without est no text
                // is added, so the value 0 is never used.
                double estoura = l.est ? estouraEmT + voa + 0.03 : 0;
                if (l.est && l.po)
                    t.add(new HerdeiroCena.Texto(estoura, "ensinamentos.txt.d.po", null, COR, "critical", l.idAlvo, l.pontoAlvo, 1.25f));
                else if (l.est)
                    t.add(new HerdeiroCena.Texto(estoura, "ensinamentos.txt.d.estouro", null, COR, "heavy", l.idAlvo, l.pontoAlvo, 1.05f));
            }
            case "d_hakai" -> {
                double prep = l.prep,deslocamento = 0.11,
                        t0 = prep + deslocamento;
                // A boss gets the corrosao key in the heavy style. Otherwise the hakai key is
                // shown as critical, slightly later and larger.
                if (l.chefe)
                    t.add(new HerdeiroCena.Texto(t0+0.35, "ensinamentos.txt.d.corrosao", null, COR, "heavy", l.idAlvo, l.pontoAlvo, 1.05f));
                else
                    t.add(new HerdeiroCena.Texto(t0 + 0.40, "ensinamentos.txt.d.hakai", null, COR, "critical", l.idAlvo, l.pontoAlvo, 1.40f));
            }
            case "d_implosao" -> {
                // The total is the sum of the rounded vals. For example, {1.4, 2.6} gives 1 + 3 =
                // 4, which is passed as the text argument. With a total of 0 nothing is shown.
                int tot = 0;
                for (double v : l.vals) tot += (int) Math.round(v);
                if (tot > 0)
                    t.add(new HerdeiroCena.Texto(l.prep + l.atraso + 0.1 + 0.12, "ensinamentos.txt.d.ruinas", new Object[]{tot}, COR, "critical", -1, new double[]{l.pontoBase[0], l.pontoBase[1] + 1.1 + 1.6, l.pontoBase[2]}, 1.45f));
            }
            case "d_cadeia" -> {
                // The text is anchored 1.0 above the start of the first segment, and only if that
                // row has coordinates.
                if (l.pts.length > 0 && l.pts[0].length >= 3)
                    t.add(new HerdeiroCena.Texto(0.02, "ensinamentos.txt.d.cadeia", null, COR, "heavy", -1, new double[]{l.pts[0][0], l.pts[0][1] + 1.0, l.pts[0][2]}, 1.15f));
            }
            case "d_fratura" -> {
                // A near-zero duration suppresses the text.
                if (l.dur > 0.05)
                    t.add(new HerdeiroCena.Texto(0.06, "ensinamentos.txt.d.fratura", null, COR, "heavy", l.idAlvo, l.pontoAlvo, 1.10f));
            }
            case "d_fratura_quebra" -> {
                t.add(new HerdeiroCena.Texto(0.12000000000000001, "ensinamentos.txt.d.quebra", null, COR, "critical", l.idAlvo, l.pontoAlvo, 1.20f));
            }
            case "d_negacao_po" -> {
                t.add(new HerdeiroCena.Texto(0.05, "ensinamentos.txt.d.negado", null, COR, "heavy", -1, new double[]{l.pontoBase[0], l.pontoBase[1] + 0.5, l.pontoBase[2]}, 1.05f));
            }
            case "d_proibido" -> {
                if (l.choque)
                    t.add(new HerdeiroCena.Texto(0.42, "ensinamentos.txt.d.tonto", null, COR, "light", l.idAlvo, l.pontoAlvo, 0.90f));
            }
            case "d_desintegra" -> {
                // The text time coincides with when the dust settles, not with the strike.
                double poCaiuEm = 0.15;
                t.add(new HerdeiroCena.Texto(poCaiuEm, "ensinamentos.txt.d.po", null, COR, "critical", l.idAlvo, l.pontoAlvo, 1.15f));
            }
            default -> {
            }
        }
        return l.textos = List.copyOf(t);
    }
}
