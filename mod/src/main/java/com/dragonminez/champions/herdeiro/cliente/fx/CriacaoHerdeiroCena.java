/*
 * Turns each herdeiro event whose fx name is one of the c_* class effects or t_dualidade into
 * visuals, screen tint, camera motion, sounds and floating texts, all chosen by a switch on e.fx.
 * trata says which names this scene handles and duracao says how long each one lasts. desenhar
 * works out world points from the event and the Contexto, then hands the drawing to
 * CriacaoHerdeiroFx. tela, camera, sons and textos each build their output from the same event
 * fields with matching time offsets. The fixed-size arrays below are scratch buffers shared by
 * every desenhar call, so any data passed to the renderer is overwritten by the next call.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.ArrayList;
import java.util.List;

/**
 * Cena visual dos efeitos de classe (c_*) e do toque t_dualidade.
 */
public final class CriacaoHerdeiroCena implements HerdeiroCena {

    /**
     * Caps how many bodies one list can feed the renderer. All scratch arrays are sized by it, and
     * every loop stops at MAX, so ids past the sixteenth resolved body are dropped.
     */
    private static final int MAX = 16;

    /**
     * Renderer for every case in desenhar. There it is reached through this.fx, because the
     * PincelFx parameter there is also named fx.
     */
    private final CriacaoHerdeiroFx fx = new CriacaoHerdeiroFx();

    /**
     * lA/altA and lC/altC hold the points and heights of the first and second body lists. Only the
     * first n or m slots written in the current call are meaningful.
     */
    private final double[][] lA = new double[MAX][3];
    private final double[][] lB = new double[MAX][3];   // posições registradas no evento (c_mao)
    private final double[][] lC = new double[MAX][3];
    private final double[] altA = new double[MAX];
    private final double[] altC = new double[MAX];
    /**
     * Used only by c_florada: lev[k] is true when the k-th resolved body's id also appears in the
     * event's "lev" ids.
     */
    private final boolean[] lev = new boolean[MAX];
    /**
     * q0 is reused as a target point by c_broto, c_mao, c_arvore and c_arvore_tiro. q1 and q2 hold
     * c_polen's origin and destination, so a renderer must not keep these references past the
     * call.
     */
    private final double[] q0 = new double[3];
    private final double[] q1 = new double[3];
    private final double[] q2 = new double[3];

    @Override
    public boolean trata(String fx) {
        // The switch on a String would throw NullPointerException on null, so null is rejected
        // first.
        if (fx == null) return false;
        switch (fx) {
            case "c_broto":
            case "c_broto_flor":
            case "c_broto_fim":
            case "c_mao":
            case "c_florada":
            case "c_arvore":
            case "c_arvore_tiro":
            case "c_genese":
            case "c_purifica":
            case "c_vida":
            case "c_vida_quebra":
            case "c_polen":
            case "c_transmuta":
            case "t_dualidade":
                return true;
            default:
                return false;
        }
    }

    @Override
    public String chaveDeEstado(String fx) {
        // Only c_broto, c_arvore (key "id") and c_vida (key "a") report a state key. Every other
        // name, including null, gets null.
        if ("c_broto".equals(fx) || "c_arvore".equals(fx)) return "id";
        if ("c_vida".equals(fx))                           return "a";
        return null;
    }

    @Override
    public double duracao(HerdeiroEvento e) {
        // Each duration adds up the timed phases used later in tela, camera and sons. For example,
        // c_mao with its defaults gives 0.45 + 2.0 + 0.14 + 1.1 = 3.69 s, where 0.45 + 2.0 + 0.14
        // = 2.59 is the smash instant "soca".
        switch (e.fx) {
            // Math.max raises e.d("dur", 12) to at least 0.5 before adding 0.4. With nothing set
            // this gives 12.4 s.
            case "c_broto":        return Math.max(0.5, e.d("dur", 12)) + 0.4;
            case "c_broto_flor":
                // 0.12 is the instant the thorn sounds start gripping, and prende(e) is added to
                // it. With no "dur", "forte" or "tv" this gives 0.12 + 1.5 + 0.65 = 2.27 s.
                if (espinhos(e)) return 0.12 + prende(e) + 0.65;
                return e.b("prim") ? 2.9 : 2.1;
            case "c_broto_fim":    return 1.0;
            case "c_mao":          return e.d("prep", 0.45) + e.d("dur", 2.0) + 0.14 + 1.1;
            case "c_florada":      return e.d("prep", 0.6) + e.d("atraso", 1.0) + 2.0;
            case "c_arvore":       return e.d("prep", 0.5) + e.d("dur", 8.0) + 0.9;
            case "c_arvore_tiro":  return 0.9;
            case "c_genese":       return e.d("prep", 1.2) + e.d("dur", 8.0) + 0.7;
            case "c_purifica":     return 1.7;
            // A shield value of 0.001 or less yields zero duration. sons and textos check the same
            // threshold and emit nothing in that case.
            case "c_vida":         return e.d("v", 0.6) <= 0.001 ? 0 : e.d("dur", 8.0) + 0.6;
            case "c_vida_quebra":  return 1.5;
            case "c_polen":        return 1.5;
            case "c_transmuta":    return 1.7;
            case "t_dualidade":    return 2.7;
            default:               return 0;
        }
    }

    private static boolean espinhos(HerdeiroEvento e) {
        // "cura" is passed as the fallback for "tipo", so only an explicit "espinhos" selects the
        // thorn variant.
        return "espinhos".equals(e.s("tipo", "cura"));
    }

    /** Tempo preso nos espinhos: "dur", ou 1.5 (2.0 se forte) mais 1.0 com "tv". */
    private static double prende(HerdeiroEvento e) {
        // The forte/tv sum is only the fallback passed for "dur", while the 0.3 floor applies to
        // either source. Example: forte and tv with no "dur" gives 2.0 + 1.0 = 3.0, and a "dur" of
        // 0.1 becomes 0.3.
        return Math.max(0.3, e.d("dur", (e.b("forte") ? 2.0 : 1.5) + (e.b("tv") ? 1.0 : 0.0)));
    }

    /** Relógio do efeito: início (ms dentro da hora) em segundos mais o tempo decorrido. */
    private static double relogio(HerdeiroEvento e, double tempo) {
        // floorMod keeps the millisecond part in 0..3_599_999 even for a negative iniMs, so the
        // clock stays below 3600 s plus tempo. Example: iniMs 7_201_500 gives 1.5 + tempo.
        return Math.floorMod(e.iniMs, 3_600_000L) / 1000.0 + tempo;
    }

    /**
     * Mixing in the name length gives different seeds to different effects that share the same
     * "s". Example: s = 2 for "c_mao" gives 2 * 31 + 5 = 67.
     */
    private static int semente(HerdeiroEvento e) { return e.i("s", 0) * 31 + e.fx.length(); }

    @Override
    public void desenhar(PincelFx fx, HerdeiroEvento e, double tempo, Contexto ctx) {
        // Computed once per frame. Cases that animate on an absolute clock get relogio, while the
        // others get only tempo.
        double relogio = relogio(e, tempo);
        switch (e.fx) {
            case "c_broto": {
                double[] raiz = e.ponto("", null);
                // Without a main point there is nothing to anchor the sprout, so the whole frame
                // is skipped.
                if (raiz == null) return;
                int o = e.i("o", -1);
                boolean decuplo = e.b("forte");
                double[] alvo = null;
                if (o >= 0) {
                    double[] pe = ctx.pe(o, e.ponto("o", null));
                    if (pe != null) {
                        // The target sits above the ctx.pe point: 1.35 up for "forte", 1.1 up
                        // otherwise. Only the "forte" path then passes q0 through ctx.mao. If o <
                        // 0 or ctx.pe returns null, alvo stays null.
                        q0[0] = pe[0]; q0[1] = pe[1] + (decuplo ? 1.35 : 1.1); q0[2] = pe[2];
                        alvo = decuplo ? ctx.mao(o, q0) : q0;
                    }
                }
                this.fx.brotoVida(fx, raiz, alvo, relogio, tempo,
                        e.d("prep", 0.2), e.d("dur", 12), decuplo, e.b("tv"), e.b("morte"),
                        e.i("id", 0), ctx.detalhe(raiz));
                break;
            }
            case "c_broto_flor": {
                double[] flor = e.ponto("", null);
                if (flor == null) return;
                // The flower point is passed as the anchor, so it can stand in only for the first
                // listed id.
                int n = corpos(e.ids("lista"), null, ctx, lA, altA, flor);
                // The thorn branch breaks early, so a thorn flower never also draws the healing
                // bloom.
                if (espinhos(e)) {
                    this.fx.brotoEspinhos(fx, flor, lA, altA, n, relogio, tempo,
                            prende(e), e.b("forte"), e.b("tv"), e.i("id", 0), ctx.detalhe(flor));
                    break;
                }
                this.fx.brotoFlorCura(fx, flor, lA, altA, n, relogio, tempo,
                        e.b("forte"), e.b("prim"), e.i("id", 0), ctx.detalhe(flor));
                break;
            }
            case "c_broto_fim": {
                double[] flor = e.ponto("", null);
                if (flor == null) return;
                this.fx.brotoMurcha(fx, flor, relogio, tempo,
                        e.b("forte"), e.b("tv"), e.i("id", 0), ctx.detalhe(flor));
                break;
            }
            case "c_mao": {
                int o = e.i("o", -1);
                // Without a valid "o", the event's own "o" point and "oyaw" are used unchanged.
                double[] pe = o >= 0 ? ctx.pe(o, e.ponto("o", null)) : e.ponto("o", null);
                double yaw = o >= 0 ? ctx.yaw(o, e.d("oyaw", 0)) : e.d("oyaw", 0);
                double[] espalmada = null;
                if (pe != null) {
                    // ponto 0.45 à frente do pé, na direção do yaw (frente = +Z com yaw 0)
                    double sen = -Math.sin(Math.toRadians(yaw)), cos = Math.cos(Math.toRadians(yaw));
                    // With yaw 90, sen = -1 and cos = 0, so the palm point lands 0.45 toward -X
                    // and 1.4 above the foot height. espalmada stays null when pe is null.
                    q0[0] = pe[0] + sen * 0.45; q0[1] = pe[1] + 1.4; q0[2] = pe[2] + cos * 0.45;
                    espalmada = o >= 0 ? ctx.mao(o, q0) : q0;
                }
                // lA: pé atual de cada corpo; lB: posição registrada no evento (ou a atual)
                double[][] pos = e.pts("pts");
                int[] ids = e.ids("lista");
                int n = 0;
                // This loop differs from corpos: each id gets its own entry from "pts". Ids whose
                // ctx.pe result is null are skipped without advancing n, so slot n of lA/lB/altA
                // no longer lines up with index i of "lista".
                for (int i = 0; i < ids.length && n < MAX; i++) {
                    // Entries missing from "pts", or shorter than three values, count as no
                    // recorded point.
                    double[] onde = i < pos.length && pos[i].length >= 3 ? pos[i] : null;
                    double[] vivoAgora = ctx.pe(ids[i], onde);
                    if (vivoAgora == null) continue;
                    copia(vivoAgora, lA[n]);
                    // When there is no recorded point, lB repeats the live point so both arrays
                    // always have n filled slots.
                    copia(onde != null ? onde : vivoAgora, lB[n]);
                    altA[n] = ctx.alt(ids[i], 1.9);
                    n++;
                }
                // The second list gets no anchor, so its bodies appear only when ctx.pe resolves
                // them.
                int m = corpos(e.ids("lista2"), null, ctx, lC, altC, null);
                this.fx.maoDoKaioshin(fx, espalmada, yaw,
                        lA, lB, altA, n, lC, altC, m, relogio, tempo,
                        e.d("prep", 0.45), e.d("dur", 2.0), e.d("alt", 1.6),
                        semente(e), ctx.detalhe(pe));
                break;
            }
            case "c_florada": {
                int o = e.i("o", -1);
                // Java evaluates the fallback argument first, so ctx.pe or the "o" point is
                // computed even when the event carries its own "" point.
                double[] centro = e.ponto("", o >= 0 ? ctx.pe(o, e.ponto("o", null))
                        : e.ponto("o", null));
                if (centro == null) return;
                double[][] pos = e.pts("pts");
                int[] ids = e.ids("lista");
                int[] levs = e.ids("lev");
                int n = 0;
                for (int i = 0; i < ids.length && n < MAX; i++) {
                    // This is the reverse of c_mao: a recorded "pts" entry wins, and ctx.pe is
                    // asked only when that entry is absent or short.
                    double[] onde = i < pos.length && pos[i].length >= 3 ? pos[i] : ctx.pe(ids[i], null);
                    if (onde == null) continue;
                    copia(onde, lA[n]);
                    altA[n] = ctx.alt(ids[i], 1.9);
                    // lev is shared across calls, so each slot is reset before the linear search
                    // over "lev" sets it.
                    lev[n] = false;
                    for (int l : levs) if (l == ids[i]) { lev[n] = true; break; }
                    n++;
                }
                this.fx.florada(fx, centro, lA, altA, lev, n, relogio, tempo,
                        e.d("prep", 0.6), e.d("atraso", 1.0), e.d("r", 16),
                        semente(e), ctx.detalhe(centro));
                break;
            }
            case "c_arvore": {
                double[] pe = e.ponto("", null);
                if (pe == null) return;
                double[] topo = null;
                double[] colosso = null;
                int o = e.i("o", -1);
                if (o >= 0) {
                    double[] pei = ctx.pe(o, e.ponto("o", null));
                    if (pei != null) {
                        // topo stays null when ctx.pe returns null. ctx.mao is still called with
                        // that null.
                        q0[0] = pei[0]; q0[1] = pei[1] + 1.35; q0[2] = pei[2]; topo = q0;
                    }
                    colosso = ctx.mao(o, topo);
                }
                this.fx.arvore(fx, pe, colosso, relogio, tempo,
                        e.d("prep", 0.5), e.d("dur", 8), e.d("r", 5),
                        e.b("tv"), e.i("id", 0), ctx.detalhe(pe));
                break;
            }
            case "c_arvore_tiro": {
                double[] flor = e.ponto("", null);
                int ai = e.i("a", -1);
                // With a valid "a" the ctx.pe result is used, otherwise the raw "a" point. Both
                // the flower and the target must exist.
                double[] alvo = ai >= 0 ? ctx.pe(ai, e.ponto("a", null)) : e.ponto("a", null);
                if (flor == null || alvo == null) return;
                // mira a 55% da altura do alvo
                q0[0] = alvo[0];
                // Example: with the default height 1.9 the shot aims 1.045 above the target's
                // base.
                q0[1] = alvo[1] + (ai >= 0 ? ctx.alt(ai, 1.9) : 1.9) * 0.55;
                q0[2] = alvo[2];
                // The shot takes plain tempo rather than relogio, so it does not depend on when
                // the event started.
                this.fx.arvoreTiro(fx, flor, q0, tempo, semente(e));
                break;
            }
            case "c_genese": {
                int o = e.i("o", -1);
                double[] origem = e.ponto("", o >= 0 ? ctx.pe(o, e.ponto("o", null))
                        : e.ponto("o", null));
                if (origem == null) return;
                this.fx.genese(fx, origem, e.d("r", 10), relogio, tempo,
                        e.d("prep", 1.2), e.d("dur", 8), semente(e), ctx.detalhe(origem));
                break;
            }
            case "c_purifica": {
                int ai = e.i("a", -1);
                // The "a" point comes first, then the main "" point, and ctx.pe is asked only when
                // neither exists and "a" is valid.
                double[] alvo = e.ponto("a", e.ponto("", null));
                if (alvo == null && ai >= 0) alvo = ctx.pe(ai, null);
                if (alvo == null) return;
                // "aalt" and "alarg" override the body's size. Without "a", the defaults 1.9 and
                // 0.6 are used.
                double altura = e.d("aalt", ai >= 0 ? ctx.alt(ai, 1.9) : 1.9);
                double largura = e.d("alarg", ai >= 0 ? ctx.larg(ai, 0.6) : 0.6);
                this.fx.purificar(fx, alvo, altura, largura, tempo, semente(e),
                        ctx.detalhe(alvo));
                break;
            }
            case "c_vida": {
                int ai = e.i("a", -1);
                // Unlike c_vida_quebra, the ctx.pe result comes first here and the event point is
                // only the second argument.
                double[] pe = ai >= 0 ? ctx.pe(ai, e.ponto("", null)) : e.ponto("", null);
                if (pe == null) return;
                this.fx.vida(fx, pe, ai >= 0 ? ctx.alt(ai, 1.9) : 1.9,
                        e.d("v", 0.6), relogio, tempo, e.d("dur", 8),
                        ai, ctx.detalhe(pe));
                break;
            }
            case "c_vida_quebra": {
                int ai = e.i("a", -1);
                // Here the event's "" point wins and ctx.pe(ai, null) is only its fallback, which
                // is the opposite order to c_vida.
                double[] pe = e.ponto("", ai >= 0 ? ctx.pe(ai, null) : null);
                if (pe == null) return;
                this.fx.vidaQuebra(fx, pe, ai >= 0 ? ctx.alt(ai, 1.9) : 1.9,
                        tempo, e.i("niv", 1), e.d("r", 4), semente(e), ctx.detalhe(pe));
                break;
            }
            case "c_polen": {
                double[][] pos = e.pts("pts");
                int ai = e.i("a", -1);
                // The origin must have three values. Anything less draws nothing.
                if (pos.length == 0 || pos[0].length < 3) return;
                // pts[0] = origem (0..2) e, se houver, destino registrado (3..5)
                q1[0] = pos[0][0]; q1[1] = pos[0][1]; q1[2] = pos[0][2];
                double[] fallback = null;
                // Values 3..5 are copied into q2 only when present. Without them fallback stays
                // null, so with a < 0 the effect is skipped.
                if (pos[0].length >= 6) { q2[0] = pos[0][3]; q2[1] = pos[0][4]; q2[2] = pos[0][5]; fallback = q2; }
                double[] alvo = ai >= 0 ? ctx.pe(ai, fallback) : fallback;
                if (alvo == null) return;
                this.fx.polen(fx, q1, alvo, ai >= 0 ? ctx.alt(ai, 1.9) : 1.9, tempo,
                        semente(e), ctx.detalhe(alvo));
                break;
            }
            case "c_transmuta": {
                double[] animal = e.ponto("", null);
                if (animal == null) return;
                int n = corpos(e.ids("lista"), null, ctx, lA, altA, null);
                // The "p2" point may be null. It is handed over unchanged.
                this.fx.transmuta(fx, animal, e.ponto("p2", null),
                        lA, altA, n, tempo, semente(e), ctx.detalhe(animal));
                break;
            }
            case "t_dualidade": {
                double[] origem = e.ponto("", null);
                if (origem == null) return;
                // Healed bodies go into lA/altA and marked bodies into lC/altC, each resolved
                // without an anchor.
                int nP = corpos(e.ids("lista"), null, ctx, lA, altA, null);
                int nD = corpos(e.ids("lista2"), null, ctx, lC, altC, null);
                this.fx.dualidade(fx, origem, lA, altA, nP, lC, altC, nD,
                        relogio, tempo, semente(e), ctx.detalhe(origem));
                break;
            }
            default: break;
        }
    }

    /** Resolve o pé e a altura dos corpos da lista; só o primeiro usa a âncora como reserva. */
    private int corpos(int[] ids, double[][] extraAlt, Contexto ctx,
                       double[][] dst, double[] dstAlt, double[] ancora) {
        int n = 0;
        for (int i = 0; i < ids.length && n < MAX; i++) {
            // The anchor is tied to index 0, not to the first body that resolves. If ids[0] gives
            // null, the anchor is never used.
            double[] pos = ctx.pe(ids[i], i == 0 ? ancora : null);
            if (pos == null) continue;
            copia(pos, dst[n]);
            // 1.9 is the height used for bodies throughout this class when no other value is
            // known.
            dstAlt[n] = ctx.alt(ids[i], 1.9);
            n++;
        }
        return n;
    }

    private static void copia(double[] src, double[] dst) {
        // Copies exactly three coordinates, so src must hold at least three values.
        dst[0] = src[0]; dst[1] = src[1]; dst[2] = src[2];
    }

    /**
     * Proximidade do olho ao ponto do efeito: 1 até {@code raio}, caindo a 0 nos 14 blocos
     * seguintes; 0.5 quando o evento não tem ponto.
     */
    private static double perto(HerdeiroEvento e, Contexto ctx, double raio) {
        // The main point is preferred, then the "o" point. The distance to ctx.olho() is plain
        // Euclidean.
        double[] onde = e.ponto("", e.ponto("o", null));
        if (onde == null) return 0.5;
        double[] olho = ctx.olho();
        return 1 - FxMat.ss(raio, raio + 14, Math.sqrt(sq(olho[0] - onde[0])
                + sq(olho[1] - onde[1]) + sq(olho[2] - onde[2])));
    }

    private static double sq(double v) { return v * v; }

    @Override
    public void tela(HerdeiroEvento e, double tempo, Contexto ctx, Tela out) {
        // quem não é o dono do efeito recebe a tela atenuada
        int o = e.i("o", -1);
        // o < 0 also counts as not the owner, so ownerless events get the 0.6 factor.
        double eu = o >= 0 && ctx.euSou(o) ? 1 : 0.6;
        switch (e.fx) {
            case "c_genese": {
                double prep = e.d("prep", 1.2), dur = e.d("dur", 8);
                double p = perto(e, ctx, e.d("r", 10)) * eu;
                // With defaults prep = 1.2 and dur = 8, the windows passed to FxMat run 0.10–1.2
                // and 1.2–1.5 for sobe, and 1.2–1.6 and 9.2–9.9 for clareia. 9.9 matches duracao.
                double sobe = FxMat.ss(0.10, prep, tempo) * (1 - FxMat.ss(prep, prep + 0.3, tempo));
                double clareia = FxMat.ss(prep, prep + 0.4, tempo) * (1 - FxMat.ss(prep + dur, prep + dur + 0.7, tempo));
                double soco = FxMat.soco(tempo, prep - 0.02, 0.03, 0.35);
                // The vignette color switches to the brighter tone only while soco exceeds 0.3.
                out.vinheta(p * (0.28 * sobe + 0.20 * clareia + 0.25 * soco), soco > 0.3 ? 0x3A2405 : 0x1A1204);
                out.veu(p * (0.04 * sobe + 0.04 * clareia), 0x3A2A08);
                out.clarao(p * 0.07 * soco, 0xFFB84A);
                break;
            }
            case "c_florada": {
                double soco = e.d("prep", 0.6) + e.d("atraso", 1.0);
                double p = perto(e, ctx, e.d("r", 16)) * eu;
                // Timed at prep + atraso, which is 1.6 s by default. That is the same instant sons
                // uses for "c.florada.abre".
                out.clarao(p * 0.06 * FxMat.soco(tempo, soco - 0.02, 0.03, 0.3), 0xFFB84A);
                out.vinheta(p * 0.14 * FxMat.ss(0.10, 0.6, tempo) * (1 - FxMat.ss(soco + 0.3, soco + 1.4, tempo)), 0x1A1204);
                break;
            }
            case "c_mao": {
                double soca = e.d("prep", 0.45) + e.d("dur", 2.0) + 0.14;
                // Scaled by ownership only, not by perto, so distance does not weaken this flash.
                out.clarao(0.06 * eu * FxMat.soco(tempo, soca - 0.02, 0.03, 0.25), 0xFFB84A);
                break;
            }
            case "t_dualidade":
                // The vignette is not multiplied by eu, so every viewer gets the same strength.
                out.vinheta(0.12 * perto(e, ctx, 8) * FxMat.soco(tempo, 0.30, 0.05, 0.60), 0x14001E);
                break;
            default: break;
        }
    }

    @Override
    public void camera(HerdeiroEvento e, double tempo, Contexto ctx, Camera out) {
        int o = e.i("o", -1);
        // Here ownership is a flag that gates fov changes, not a 0.6 factor.
        boolean eu = o >= 0 && ctx.euSou(o);
        switch (e.fx) {
            case "c_genese": {
                double prep = e.d("prep", 1.2);
                double p = perto(e, ctx, e.d("r", 10));
                // The first term is negative up to prep and the second is a positive term at prep.
                // Both are scaled by p, so distant viewers get less zoom.
                double zoom = -3.5 * FxMat.ss(0.10, prep, tempo) * (1 - FxMat.ss(prep, prep + 0.15, tempo))
                    + 4.5 * FxMat.soco(tempo, prep, 0.10, 0.9);
                out.fov(p * zoom);
                out.tremor(p * 0.32 * FxMat.soco(tempo, prep, 0.03, 0.25));
                break;
            }
            case "c_mao": {
                double prep = e.d("prep", 0.45), soca = prep + e.d("dur", 2.0) + 0.14;
                // Only the owner's field of view moves. The shake on the next line applies to
                // everyone, at 0.40 for the owner and 0.25 for others.
                if (eu) out.fov(-2.5 * FxMat.ss(0.0, prep, tempo) * (1 - FxMat.ss(prep, prep + 0.3, tempo)));
                out.tremor((eu ? 0.40 : 0.25) * perto(e, ctx, 10) * FxMat.soco(tempo, soca, 0.03, 0.22));
                break;
            }
            case "c_florada": {
                double soca = e.d("prep", 0.6) + e.d("atraso", 1.0);
                if (eu) out.fov(-2.0 * FxMat.ss(0.0, e.d("prep", 0.6), tempo) * (1 - FxMat.ss(e.d("prep", 0.6), e.d("prep", 0.6) + 0.3, tempo))
                    + 2.0 * FxMat.soco(tempo, soca, 0.10, 0.6));
                out.tremor(0.12 * perto(e, ctx, 16) * FxMat.soco(tempo, soca, 0.03, 0.20));
                break;
            }
            case "c_arvore":
                out.tremor(0.15 * perto(e, ctx, 8) * FxMat.soco(tempo, e.d("prep", 0.5), 0.03, 0.20));
                break;
            case "c_broto":
                // Only the "forte" sprout shakes the camera, timed at its prep (0.2 by default).
                if (e.b("forte"))
                    out.tremor(0.06 * perto(e, ctx, 6) * FxMat.soco(tempo, e.d("prep", 0.2), 0.02, 0.15));
                break;
            case "c_broto_flor":
                if (espinhos(e))
                    out.tremor(0.10 * perto(e, ctx, 6) * FxMat.soco(tempo, 0.12, 0.02, 0.15));
                break;
            case "c_vida_quebra":
                out.tremor(0.08 * perto(e, ctx, 6) * FxMat.soco(tempo, 0.02, 0.02, 0.15));
                break;
            default: break;
        }
    }

    @Override
    public List<Som> sons(HerdeiroEvento e) {
        // A new list is built each call, and returning it empty means no sound.
        List<Som> out = new ArrayList<>();
        // Each sound uses s plus a small offset as its variation seed, so sounds in one event vary
        // differently.
        int s = e.i("s", 0);
        switch (e.fx) {
            case "c_broto": {
                boolean forte = e.b("forte");
                // For "forte", prep + 0.12; otherwise a fixed 0.32, which equals the forte value
                // when prep is the default 0.2. If e.l("ha") exceeds 400, the break below leaves
                // the list empty.
                double nasce = forte ? e.d("prep", 0.2) + 0.12 : 0.32;
                // evento antigo demais: sem som
                if (e.l("ha", 0L) > 400L) break;
                if (forte) {
                    som(out, 0.0, "c.broto.semente", 0.8, 1.3, 0, s);
                    // nasce - 0.12 equals prep on the "forte" path.
                    som(out, nasce - 0.12, "c.broto.pousa", 1.0, 0.9, 2, s);
                } else if (e.b("morte")) {
                    som(out, 0.0, "c.broto.terra", 0.80, 1.10, 2, s);
                } else {
                    som(out, 0.0, "c.broto.ciclo", 0.6, 1.5, 0, s);
                }
                som(out, nasce, "c.broto.nasce", forte ? 1.0 : 0.8, forte ? 0.95 : 1.15, 2, s);
                som(out, nasce, "c.broto.brilho", forte ? 0.80 : 0.60, forte ? 1.15 : 1.35, 2, s + 1);
                som(out, nasce + 0.04, "c.broto.terra", forte ? 0.9 : 0.6, forte ? 0.75 : 1.0, 2, s + 2);
                if (e.b("tv"))
                    som(out, nasce + 0.1, "c.broto.espinho", 0.7, 0.85, 2, s + 3);
                break;
            }
            case "c_broto_flor":
                if (espinhos(e)) {
                    double prende = prende(e);
                    som(out, 0.0,  "c.espinho.estalo",  0.90, 1.40, 2, s);
                    som(out, 0.12, "c.espinho.agarra",  0.95, 1.05, 2, s);
                    som(out, 0.12, "c.espinho.raiz",    1.00, 0.70, 2, s + 1);
                    som(out, 0.12 + 0.05, "c.espinho.ponta", 0.60, 1.20, 2, s + 2);
                    if (e.b("tv"))
                        // um golpe a cada meio segundo enquanto prende
                        for (double i = 0.5; i < prende - 0.1; i += 0.5)
                            som(out, 0.12 + i, "c.espinho.fere", 0.50, 0.90 + i * 0.1, 2, s + (int) (i * 10));
                    // Released at 0.12 + prende, matching the duracao formula minus its 0.65 tail.
                    som(out, 0.12 + prende, "c.espinho.solta", 0.80, 1.20, 2, s + 4);
                    break;
                }
                som(out, 0.00, "c.flor.incha", 0.5, 1.7, 2, s);
                som(out, 0.18, "c.flor.abre", 1.0, 1.0, 2, s);
                som(out, 0.18, "c.flor.brilho", 0.7, 1.25, 2, s + 1);
                som(out, 0.18 + 0.05, "c.flor.cura", 0.55, 1.15, 2, s + 2);
                if (e.b("prim")) {
                    // With "prim", a second bloom plays at 1.13 s. duracao also lengthens that
                    // case from 2.1 to 2.9.
                    som(out, 0.18 + 0.95, "c.flor.abre", 0.9, 0.85, 2, s + 3);
                    som(out, 0.18 + 0.95, "c.flor.brilho", 0.6, 0.95, 2, s + 4);
                }
                break;
            case "c_broto_fim":
                som(out, 0.00, "c.broto.murcha", 0.6, 0.8, 2, s);
                som(out, 0.20, "c.broto.seca", 0.4, 0.8, 2, s + 1);
                break;
            case "c_mao": {
                double prep = e.d("prep", 0.45), segura = e.d("dur", 2.0);
                double soca = prep + segura + 0.14;
                som(out, 0.0,  "c.mao.sinal", 0.60, 1.50, 0, s);
                som(out, 0.05, "c.mao.carga", 0.80, 1.20, 0, s + 1);
                // With an empty "lista", only the signal and charge sounds play.
                if (e.ids("lista").length > 0) {
                    som(out, prep,        "c.mao.ergue", 1.0, 1.0, 0, s);
                    som(out, prep,        "c.mao.ergue_vento", 0.45, 1.5, 0, s + 1);
                    som(out, prep + 0.02, "c.mao.ergue_brilho", 0.60, 1.0, 0, s + 2);
                    som(out, prep + 0.8, "c.mao.zumbido", 0.45, 1.6, 0, s + 3);
                    som(out, prep + segura - 0.05, "c.mao.desce", 0.80, 1.0, 0, s + 4);
                    // The smash instant is 2.59 s by default, the same soca used in tela and
                    // camera.
                    som(out, soca,         "c.mao.esmaga", 1.0, 0.9, 0, s + 5);
                    som(out, soca,         "c.mao.esmaga_grave", 0.60, 1.1, 0, s + 6);
                    som(out, soca + 0.03, "c.mao.onda", 0.60, 1.1, 0, s + 7);
                }
                if (e.ids("lista2").length > 0)
                    som(out, prep,    "c.mao.cambaleia", 0.70, 1.1, 0, s + 8);
                break;
            }
            case "c_florada": {
                double prep = e.d("prep", 0.6), atraso = e.d("atraso", 1.0), soca = prep + atraso;
                som(out, 0.00, "c.florada.sinal", 0.70, 1.10, 0, s);
                som(out, 0.05, "c.florada.circulo", 0.60, 1.30, 0, s + 1);
                som(out, prep,        "c.florada.onda", 0.60, 1.20, 0, s + 2);
                som(out, prep + 0.10, "c.florada.brota", 1.0, 0.9, 0, s + 3);
                som(out, soca,         "c.florada.abre", 1.0, 0.9, 0, s + 4);
                som(out, soca,         "c.florada.grave", 0.80, 1.0, 0, s + 5);
                som(out, soca + 0.05, "c.florada.cura", 0.70, 1.0, 0, s + 6);
                if (e.ids("lev").length > 0) {
                    som(out, soca + 0.02, "c.florada.facho", 0.8, 1.4, 0, s + 7);
                    som(out, soca + 0.3,  "c.florada.levanta", 0.7, 1.2, 0, s + 8);
                }
                break;
            }
            case "c_arvore": {
                double prep = e.d("prep", 0.5), dur = e.d("dur", 8);
                // The same 400 cutoff as c_broto. c_genese uses 600.
                if (e.l("ha", 0L) > 400L) break;
                som(out, 0.00, "c.arvore.semente", 0.8, 1.1, 0, s);
                som(out, prep * 0.72, "c.arvore.pousa", 1.0, 0.8, 2, s + 1);
                som(out, prep, "c.arvore.cresce", 1.0, 0.8, 2, s + 2);
                som(out, prep, "c.arvore.tronco", 0.90, 0.60, 2, s + 3);
                som(out, prep + 0.05, "c.arvore.brilho", 0.50, 1.0, 2, s + 4);
                // 0.77 * 0.50 = 0.385 s after prep.
                som(out, prep + 0.77 * 0.50, "c.arvore.copa", 1.0, 0.80, 2, s + 5);
                som(out, prep + 0.77 * 0.50, "c.arvore.copa_brilho", 0.60, 1.20, 2, s + 6);
                // pulso a cada 2s enquanto a árvore dura
                for (double i = 2; i < dur - 0.5; i += 2)
                    som(out, prep + i, "c.arvore.pulso", 0.35, 1.4 + i * 0.05, 2, s + (int) i);
                som(out, prep + dur, "c.arvore.fim", 0.80, 1.10, 2, s + 7);
                som(out, prep + dur + 0.1, "c.arvore.apaga", 0.4, 1.5, 2, s + 8);
                break;
            }
            case "c_arvore_tiro":
                som(out, 0.00, "c.arvore.tiro", 0.60, 1.60, 2, s);
                som(out, 0.30, "c.arvore.acerta", 0.80, 1.20, 1, s + 1);
                som(out, 0.30, "c.arvore.acerta_folha", 0.70, 1.00, 1, s + 2);
                break;
            case "c_genese": {
                double prep = e.d("prep", 1.2), dur = e.d("dur", 8);
                if (e.l("ha", 0L) > 600L) break;
                som(out, 0.00, "c.genese.carga", 0.45, 1.25, 0, s);
                som(out, 0.00, "c.genese.sinal", 0.80, 0.90, 0, s + 1);
                som(out, 0.05, "c.genese.grave", 0.60, 0.50, 0, s + 2);
                som(out, prep * 0.38, "c.genese.geometria", 0.70, 0.80, 0, s + 3);
                som(out, prep * 0.65, "c.genese.vinhas", 1.0, 0.70, 0, s + 4);
                som(out, prep, "c.genese.impacto", 1.0, 1.00, 0, s + 5);
                som(out, prep, "c.genese.ouro", 0.90, 0.90, 0, s + 6);
                som(out, prep, "c.genese.sub", 0.70, 1.0, 0, s + 7);
                som(out, prep + 0.15, "c.genese.jardim", 1.0, 0.70, 0, s + 8);
                som(out, prep + 0.2, "c.genese.petalas", 1.0, 0.80, 0, s + 9);
                som(out, prep + 0.6, "c.genese.cristais", 0.9, 1.0, 0, s + 10);
                som(out, prep + 1.2, "c.genese.cristais", 0.7, 1.2, 0, s + 11);
                // ambiente e tilintar repetidos ao longo da duração
                for (double i = 1.8; i < dur - 0.6; i += 2.2) {
                    som(out, prep + i, "c.genese.ambiente", 0.35, 1.4, 0, s + (int) (i * 7));
                    som(out, prep + i + 1.1, "c.genese.tilinta", 0.40, 1.1 + i * 0.05, 0, s + (int) (i * 9));
                }
                som(out, prep + dur, "c.genese.fim", 0.60, 1.20, 0, s + 12);
                som(out, prep + dur + 0.1, "c.genese.fim_folhas", 0.60, 0.90, 0, s + 13);
                break;
            }
            case "c_purifica":
                som(out, 0.00, "c.purifica.desfaz", 0.60, 1.20, 1, s);
                som(out, 0.02, "c.purifica.brilho", 0.90, 1.0, 1, s + 1);
                som(out, 0.10, "c.purifica.cristal", 0.60, 1.40, 1, s + 2);
                break;
            case "c_vida":
                // Uses the same shield threshold as duracao, plus a cutoff of 300 on e.l("ha").
                // textos repeats both conditions.
                if (e.l("ha", 0L) <= 300L && !(e.d("v", 0.6) <= 0.001)) {
                    som(out, 0.00, "c.vida.forma", 0.80, 1.3, 1, s);
                    som(out, 0.05, "c.vida.brilho", 0.70, 1.10, 1, s + 1);
                }
                break;
            case "c_vida_quebra":
                som(out, 0.00, "c.vida.quebra", 1.00, 1.10, 1, s);
                som(out, 0.00, "c.vida.quebra_brilho", 0.60, 1.50, 1, s + 1);
                // The heal sound plays only when "niv" is 2 or more.
                if (e.i("niv", 1) >= 2)
                    som(out, 0.25, "c.vida.cura", 0.50, 1.20, 1, s + 2);
                break;
            case "c_polen":
                som(out, 0.00, "c.polen.pula", 0.80, 1.20, 1, s);
                som(out, 0.00, "c.polen.sopro", 0.40, 1.70, 1, s + 1);
                som(out, 0.55, "c.polen.chega", 0.70, 1.60, 1, s + 2);
                som(out, 0.55, "c.polen.flor", 0.70, 1.20, 1, s + 3);
                break;
            case "c_transmuta":
                som(out, 0.00, "c.transmuta.gavinha", 0.90, 1.3, 2, s);
                som(out, 0.05, "c.transmuta.pega", 0.80, 1.10, 2, s + 1);
                som(out, 0.18, "c.transmuta.petalas", 1.0, 1.20, 2, s + 2);
                som(out, 0.18, "c.transmuta.brilho", 0.80, 1.10, 2, s + 3);
                som(out, 0.18 + 0.7, "c.transmuta.cura", 0.60, 1.30, 2, s + 4);
                break;
            case "t_dualidade":
                som(out, 0.00, "t.dualidade.espiral", 0.80, 1.00, 2, s);
                som(out, 0.00, "t.dualidade.grave", 0.50, 1.20, 2, s + 1);
                som(out, 0.32, "t.dualidade.abre", 1.00, 0.80, 2, s + 2);
                som(out, 0.32, "t.dualidade.brilho", 0.80, 0.80, 2, s + 3);
                if (e.ids("lista2").length > 0)
                    som(out, 0.72, "t.dualidade.marca", 0.50, 1.30, 2, s + 4);
                if (e.ids("lista").length > 0)
                    som(out, 0.97, "t.dualidade.cura", 0.50, 1.20, 2, s + 5);
                break;
            default: break;
        }
        return out;
    }

    /**
     * Acrescenta um som com tom (±4%) e volume (±8%) variados de forma determinística
     * pela semente e pelo nome.
     */
    private static void som(List<Som> out, double d, String ogg, double vol, double pitch, int roum, int objVar) {
        // Pitch factor is 1 + 0.08*(h - 0.5) and volume factor is 1 + 0.16*(h' - 0.5). objVar + 7
        // gives the volume hash a different input. The key uses the name length, not the name, so
        // equal-length names with the same objVar vary identically.
        double v = 1 + 0.08 * (FxMat.hash1(objVar, ogg.length()) - 0.5);
        double lvl = 1 + 0.16 * (FxMat.hash1(objVar + 7, ogg.length()) - 0.5);
        // Negative delays are raised to 0 and the final volume is capped at 1.
        out.add(new Som(Math.max(0, d), ogg, (float) Math.min(1, vol * lvl), (float) (pitch * v), roum));
    }

    @Override
    public List<Texto> textos(HerdeiroEvento e) {
        List<Texto> out = new ArrayList<>();
        // Every text in this scene uses the same gold color.
        int cor = 0xFFD66B;
        switch (e.fx) {
            case "c_broto_flor": {
                double[] p = e.ponto("", null);
                int[] alvos = e.ids("lista");
                if (espinhos(e)) {
                    // Up to six targets, staggered 0.07 s apart. The first is heavy and at full
                    // scale, the rest light at 0.85.
                    for (int i = 0; i < alvos.length && i < 6; i++)
                        out.add(new Texto(0.18 + 0.07 * i, "ensinamentos.txt.c.preso",
                            new Object[0], cor, i == 0 ? "heavy" : "light",
                            alvos[i], p, i == 0 ? 1.0f : 0.85f));
                    break;
                }
                // Shown only when the event has "v". It goes to the first listed id (or -1 if
                // none), 1.6 above the flower point.
                if (e.tem("v"))
                    out.add(new Texto(0.43, "ensinamentos.txt.c.cura",
                        new Object[]{ e.d("v", 0.0) }, cor, "light", alvos.length > 0 ? alvos[0] : -1, alto(p, 1.6), 0.9f));
                break;
            }
            case "c_mao": {
                double prep = e.d("prep", 0.45);
                int[] preso = e.ids("lista"), levado = e.ids("lista2");
                // Up to six held bodies get staggered texts from prep + 0.4. Up to three carried
                // bodies all get theirs at prep + 0.12.
                for (int i = 0; i < preso.length && i < 6; i++)
                    out.add(new Texto(prep + 0.4 + 0.08 * i, "ensinamentos.txt.c.indefeso",
                        new Object[0], cor, "light", preso[i], null, 0.85f));
                for (int i = 0; i < levado.length && i < 3; i++)
                    out.add(new Texto(prep + 0.12, "ensinamentos.txt.c.cambaleia",
                        new Object[0], cor, "heavy", levado[i], null, 1.0f));
                break;
            }
            case "c_florada": {
                double chegada = e.d("prep", 0.6) + e.d("atraso", 1.0);
                int[] levantados = e.ids("lev");
                // Up to six texts, starting 0.45 s after the bloom instant prep + atraso.
                for (int i = 0; i < levantados.length && i < 6; i++)
                    out.add(new Texto(chegada + 0.45 + 0.08 * i, "ensinamentos.txt.c.levanta", new Object[0], cor, "heavy", levantados[i], null, 1.0f));
                break;
            }
            case "c_purifica":
                // The position follows the same "a" then "" order as desenhar's c_purifica,
                // without its ctx.pe step.
                out.add(new Texto(0.35, "ensinamentos.txt.c.purificado", new Object[0],
                    cor, "heavy", e.i("a", -1), e.ponto("a", e.ponto("", null)), 1.0f));
                break;
            case "c_vida":
                if (e.l("ha", 0L) <= 300L && e.d("v", 0.6) > 0.001)
                    out.add(new Texto(0.30, "ensinamentos.txt.c.escudo", new Object[0],
                        cor, "light", e.i("a", -1), e.ponto("", null), 0.85f));
                break;
            case "c_polen":
                if (e.tem("v"))
                    out.add(new Texto(0.63, "ensinamentos.txt.c.cura", new Object[]{ e.d("v", 0.0) },
                        cor, "light", e.i("a", -1), null, 0.9f));
                break;
            case "c_transmuta":
                // No body id is given, so the text is anchored only to the point 0.45 above the
                // animal.
                out.add(new Texto(0.18 + 0.05, "ensinamentos.txt.c.transmutado", new Object[0],
                    cor, "light", -1, alto(e.ponto("", null), 0.45), 0.9f));
                break;
            case "t_dualidade": out.add(new Texto(0.40, "ensinamentos.txt.t.dualidade", new Object[0], cor, "heavy", -1, alto(e.ponto("", null), 1.7), 1.0f)); break;
            default: break;
        }
        return out;
    }

    private static double[] alto(double[] p, double dy) {
        // Returns a new array, so the event's point is not modified. A null point passes through
        // as null.
        return p == null ? null : new double[]{ p[0], p[1] + dy, p[2] };
    }
}
