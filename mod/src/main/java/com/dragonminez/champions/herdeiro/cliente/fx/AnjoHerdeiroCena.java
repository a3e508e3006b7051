/*
 * Turns each Anjo event, plus the "t_tutela" and "t_primavera" events, into client feedback: world
 * drawing through AnjoHerdeiroFx, screen overlays, camera fov and shake, timed sounds and floating
 * texts. Every entry point switches on the event's fx id. `trata` declares the accepted ids, and
 * `duracao` derives each lifetime from the same prep/dur helpers the other switches use, so phases
 * line up across drawing, screen, camera, sounds and texts. Event fields are parsed once into a
 * Lido cached per event. Points resolve through the Contexto: a live entity position when the id
 * is non-negative, otherwise the point stored in the event.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;
import com.dragonminez.champions.herdeiro.HerdeiroEvento;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cena dos efeitos do Anjo: desenho, tela, câmera, sons e textos de cada evento.
 */
public final class AnjoHerdeiroCena implements HerdeiroCena {

    /**
     * Renderer owned by the scene. The PincelFx parameter of the draw methods is also named fx, so
     * calls to this object go through `this.fx`.
     */
    private final AnjoHerdeiroFx fx = new AnjoHerdeiroFx();
    /**
     * Four scratch points shared by every call on this instance, which avoids allocating each
     * frame. A point written into one is only valid until the next write, and the same array may
     * be handed to several fx calls within one case.
     */
    private final double[] bufA = new double[3];
    private final double[] bufB = new double[3];
    private final double[] bufC = new double[3];
    /**
     * bufD only ever holds the fallback destination found in `instante`. bufA and bufB hold target
     * anchors and projected positions, and bufC holds the hand fallback in `hora`.
     */
    private final double[] bufD = new double[3];

    // ---- leitura única ----

    private static final class Lido {
        /**
         * Single points read with a null fallback, so every reader below treats null as "not in
         * the event": p is the unnamed point, and p2, o and a are the keyed ones.
         */
        final double[] p, p2, o, a;
        /**
         * Id lists: lista is paired by index with pts and vals where both are used, lista2 holds
         * the enemy marks in campo and the bosses in tutela, and lev holds the members raised by
         * a_translado.
         */
        final int[] lista, lista2, lev;
        /** Primeiros três valores de cada ponto de "pts". */
        final double[][] agora;
        /** Três valores seguintes de cada ponto de "pts" (posição anterior). */
        final double[][] antes;
        /**
         * Numbers paired by index with lista. Only a_volta reads them, as the per-member value
         * shown in its texts.
         */
        final double[] vals;

        /**
         * Splits each "pts" entry in two. An entry with fewer than 3 values leaves both slots
         * null, one with 3 to 5 fills only `agora`, and {1,2,3,4,5,6} gives agora {1,2,3} and
         * antes {4,5,6}. Both arrays keep the length of pts, so index i still refers to entry i
         * even when a slot is null.
         */
        Lido(HerdeiroEvento e) {
            this.p = e.ponto("", null);
            this.p2 = e.ponto("p2", null);
            this.o = e.ponto("o", null);
            this.a = e.ponto("a", null);
            this.lista = e.ids("lista");
            this.lista2 = e.ids("lista2");
            this.lev = e.ids("lev");
            this.vals = e.numeros("vals");
            double[][] pts = e.pts("pts");
            this.agora = new double[pts.length][];
            this.antes = new double[pts.length][];
            for (int i = 0; i < pts.length; i++) {
                double[] pt = pts[i];
                if (pt.length >= 3) agora[i] = new double[]{pt[0], pt[1], pt[2]};
                if (pt.length >= 6) antes[i] = new double[]{pt[3], pt[4], pt[5]};
            }
        }
    }

    /**
     * Parsed events keyed weakly, so an entry can be dropped once the event itself is no longer
     * referenced elsewhere. While it lives, every frame and entry point reuses one parse.
     */
    private final Map<HerdeiroEvento, Lido> lidos = new WeakHashMap<>();

    /**
     * Builds the Lido on first request and returns the cached one afterwards. desenhar, tela,
     * camera and textos all go through here.
     */
    private Lido lido(HerdeiroEvento e) {
        Lido l = lidos.get(e);
        if (l == null) {
            l = new Lido(e);
            lidos.put(e, l);
        }
        return l;
    }

    /**
     * A negative id means "no entity", and the fallback is returned without asking the context.
     * Otherwise the context chooses between the live position and fb, so the result can still be
     * null when fb is null.
     */
    private static double[] pe(HerdeiroCena.Contexto ctx, int eid, double[] fb) {
        return eid >= 0 ? ctx.pe(eid, fb) : fb;
    }

    /**
     * Prep time, default supplied by the caller, clamped so a negative "prep" becomes 0.
     */
    private static double prep(HerdeiroEvento e, double dflt) {
        return Math.max(0.0, e.d("prep", dflt));
    }

    /**
     * Duration with a floor of 0.05, so "dur" = -1 becomes 0.05 and every phase that starts at pr
     * and ends at pr + dur keeps a positive length.
     */
    private static double dur(HerdeiroEvento e, double dflt) {
        return Math.max(0.05, e.d("dur", dflt));
    }

    /**
     * Lifetime of a_hora_golpe: "resta" clamped to 0.3..4.0, default 1.2. The same value goes to
     * horaGolpe, so the drawing and the event's lifetime end together.
     */
    private static double vidaGolpe(HerdeiroEvento e) {
        return FxMat.clamp(e.d("resta", 1.2), 0.3, 4.0);
    }

    /**
     * Stop time of a_desvio: "dur" clamped to 0..2, default 0.5. duracao adds 0.5 with a floor of
     * 0.85, so 0.2 gives 0.85 and 1.0 gives 1.5. The release sound is scheduled at this time.
     */
    private static double parado(HerdeiroEvento e) {
        return FxMat.clamp(e.d("dur", 0.5), 0.0, 2.0);
    }

    private static final double[] ZERO = {0, 0, 0};
    /** Cor dos textos do Anjo. */
    private static final int AZ = 0x9FD8FF;
    /**
     * MAX_CORPOS caps the bodies drawn by volta and translado. MAX_MARCAS caps the per-entity
     * marks in campo and instante and the allies in tutela.
     */
    private static final int MAX_CORPOS = 8;
    private static final int MAX_MARCAS = 16;

    /**
     * Depends only on the target id, so a_hora_golpe and a_hora_solta on the same target draw with
     * the same seed. For example aid 2 gives 79 and aid -1 gives -14.
     */
    private static int sementeAlvo(int aid) {
        return 17 + aid * 31; // semente estável por alvo
    }

    /**
     * Pose index handed to the eco drawing, taken from the technique stored in "tec". a_volta and
     * a_campo share pose 4, and null or any other id falls back to 0.
     */
    private static int pose(String tecId) {
        if (tecId == null) return 0;
        switch (tecId) {
            case "a_hora":      return 1;
            case "a_volta":
            case "a_campo":     return 4;
            case "a_translado": return 5;
            case "a_semesforco": return 2;
            default:            return 0;
        }
    }

    /**
     * Distance in the XZ plane, ignoring height (index 1). For example (0,5,0) to (3,0,4) is 5.
     */
    private static double distH(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[2] - b[2]);
    }

    // ---- contrato ----

    @Override
    public boolean trata(String fxId) {
        // Same id set that desenhar and duracao switch on. An id missing here is never handed to
        // this scene.
        if (fxId == null) return false;
        switch (fxId) {
            case "a_ritmo": case "a_nota": case "a_hora": case "a_hora_golpe":
            case "a_hora_solta": case "a_semesforco": case "a_desvio": case "a_volta":
            case "a_retribuicao": case "a_translado": case "a_campo": case "a_instante":
            case "a_segundo": case "a_eco":
            case "t_tutela": case "t_primavera":
                return true;
            default:
                return false;
        }
    }

    @Override
    public String chaveDeEstado(String fxId) {
        if ("a_ritmo".equals(fxId)) return "o";
        if ("a_hora_golpe".equals(fxId)) return "a";
        return null;
    }

    @Override
    public double duracao(HerdeiroEvento e) {
        switch (e.fx) {
            case "a_ritmo": {
                // Any note count, stored notes or the "trav" flag keeps the rhythm display alive
                // for 30 s. Without them it lasts 1.6 s.
                boolean arma = e.i("n", 0) > 0 || e.i("notas", 0) > 0 || e.b("trav");
                return arma ? 30.0 : 1.6;
            }
            case "a_nota":
                // From the third note the event lasts 1.65 s, long enough for the climb and bell
                // sounds at 0.50/0.52 and the text at 0.52.
                return e.i("n", 1) >= 3 ? 1.65 : 0.7;
            case "a_hora":
                return prep(e, 0.25) + dur(e, e.b("chefe") ? 2.0 : 2.5) + 0.15;
            case "a_hora_golpe":
                return vidaGolpe(e);
            case "a_hora_solta":
                return 1.2;
            case "a_semesforco":
                return dur(e, 2.5) + 0.15;
            case "a_desvio":
                return Math.max(0.85, parado(e) + 0.5);
            case "a_volta":
                return prep(e, 0.4) + 2.0;
            case "a_retribuicao":
                return 1.15;
            case "a_translado":
                return prep(e, 0.35) + 1.8;
            case "a_campo":
                // The extra second covers the fades after pr + dur: the marks fade until pr + dur
                // + 0.6 and the screen until pr + dur + 0.7. With defaults the total is 0.8 + 6.0
                // + 1.0 = 7.8 s.
                return prep(e, 0.8) + dur(e, 6.0) + 1.0;
            case "a_instante":
                // With the default 1.2 s freeze the event lasts 2.05 s, which leaves room for the
                // end flash and the camera fov returning at dur + 0.20.
                return dur(e, 1.2) + 0.85;
            case "a_segundo":
                return 1.75;
            case "a_eco":
                return 1.5;
            case "t_tutela":
                return 3.2;
            case "t_primavera":
                return 4.4;
            default:
                return 1.0;
        }
    }

    @Override
    public void desenhar(PincelFx fx, HerdeiroEvento e, double t, Contexto ctx) {
        // Negative time means the event has not started yet, so nothing is drawn. "s" is the
        // per-event seed, default 7, shared with the sounds.
        if (t < 0) return;
        Lido L = lido(e);
        int sd = e.i("s", 7);
        switch (e.fx) {
            case "a_ritmo": {
                // The owner's live position is preferred and the stored "o" point is the fallback.
                // "ult" is read in milliseconds and divided by 1000, so the default 99000 becomes
                // 99 s.
                double[] at = pe(ctx, e.i("o", -1), L.o);
                if (at == null) return;
                this.fx.ritmo(fx, at, ctx.alt(e.i("o", -1), 1.9), e.i("n", 0), e.i("notas", 0),
                        e.d("ult", 99000.0) / 1000.0, e.b("trav"), t);
                break;
            }
            case "a_nota": {
                double[] at = pe(ctx, e.i("o", -1), L.o);
                if (at == null) return;
                // Ponto do alvo a 60% da sua altura.
                double[] alvo = pe(ctx, e.i("a", -1), L.a);
                // When there is no target, alvo stays null and nota receives null. Otherwise bufA
                // is overwritten with the raised point, default height 1.9.
                if (alvo != null) {
                    bufA[0] = alvo[0];
                    bufA[1] = alvo[1] + ctx.alt(e.i("a", -1), e.d("aalt", 1.9)) * 0.6;
                    bufA[2] = alvo[2];
                    alvo = bufA;
                }
                this.fx.nota(fx, at, ctx.alt(e.i("o", -1), 1.9), alvo, e.i("n", 1), t, sd,
                        ctx.detalhe(at));
                break;
            }

            case "a_hora":
                hora(fx, e, L, t, ctx, sd);
                break;

            case "a_hora_golpe": {
                int aid = e.i("a", -1);
                boolean chefe = e.b("chefe");
                // Anchor order: live target, then the stored "a" point, then the event point. Boss
                // targets get larger default height and width (3.0 × 1.0 against 1.95 × 0.6).
                double[] at = pe(ctx, aid, L.a != null ? L.a : L.p);
                if (at == null) return;
                this.fx.horaGolpe(fx, at, ctx.alt(aid, e.d("aalt", chefe ? 3.0 : 1.95)),
                        ctx.larg(aid, e.d("alarg", chefe ? 1.0 : 0.6)), e.i("n", 1), t,
                        vidaGolpe(e), chefe, sementeAlvo(aid), ctx.detalhe(at));
                break;
            }

            case "a_hora_solta": {
                int aid = e.i("a", -1);
                boolean chefe = e.b("chefe");
                double[] at = pe(ctx, aid, L.a != null ? L.a : L.p);
                if (at == null) return;
                this.fx.horaSolta(fx, at, ctx.alt(aid, e.d("aalt", chefe ? 3.0 : 1.95)),
                        ctx.larg(aid, e.d("alarg", chefe ? 1.0 : 0.6)), e.i("n", 0), t, chefe,
                        sementeAlvo(aid), ctx.detalhe(at));
                break;
            }

            case "a_semesforco": {
                int oid = e.i("o", -1);
                double[] at = pe(ctx, oid, L.o);
                if (at == null) return;
                // Eco events draw at 0.72 scale. hora, volta and translado use the same factor,
                // and the screen and sounds of a_hora also soften for eco.
                this.fx.semEsforco(fx, at, ctx.alt(oid, 1.9), ctx.larg(oid, 0.6), t, dur(e, 2.5),
                        e.b("reg"), e.b("eco") ? 0.72 : 1.0, sd,
                        ctx.detalhe(at));
                break;
            }

            case "a_desvio": {
                int oid = e.i("o", -1);
                int aid = e.i("a", -1);
                double[] at = pe(ctx, oid, L.o);
                if (at == null) return;
                // Sem ponto próprio, o desvio parte da posição do dono.
                double[] alvo = L.p != null ? L.p : at;
                // Sem id nem ponto de alvo, não há torre.
                double[] torre = (aid < 0 && L.a == null) ? null : pe(ctx, aid, L.a);
                this.fx.desvio(fx, at, ctx.yaw(oid, e.d("oyaw", 0.0)), alvo, torre,
                        ctx.alt(aid, e.d("aalt", 1.95)), ctx.larg(aid, e.d("alarg", 0.6)),
                        t, parado(e), sd, ctx.detalhe(at));
                break;
            }

            case "a_volta":
                volta(fx, e, L, t, ctx, sd);
                break;

            case "a_retribuicao": {
                int oid = e.i("o", -1);
                int aid = e.i("a", -1);
                // The centre prefers the event point over the owner. The hit point is raised to
                // 60% of the target's height, with a boss-sized default of 3.0, and the detail
                // level is measured at that raised point.
                double[] cent = L.p != null ? L.p : pe(ctx, oid, L.o);
                double[] at = pe(ctx, aid, L.a);
                if (cent == null || at == null) return;
                double alt = ctx.alt(aid, e.d("aalt", 3.0));
                bufA[0] = at[0];
                bufA[1] = at[1] + alt * 0.6;
                bufA[2] = at[2];
                this.fx.retribuicao(fx, cent, bufA, ctx.larg(aid, e.d("alarg", 1.0)), t, sd,
                        ctx.detalhe(bufA));
                break;
            }

            case "a_translado":
                translado(fx, e, L, t, ctx, sd);
                break;

            case "a_campo":
                campo(fx, e, L, t, ctx, sd);
                break;

            case "a_instante":
                instante(fx, e, L, t, ctx, sd);
                break;

            case "a_segundo": {
                int oid = e.i("o", -1);
                int aid = e.i("a", -1);
                // The live target position backs both ends: "p" and "p2" replace it individually,
                // so a missing p2 makes the path end where the target stands now.
                double[] base = pe(ctx, aid, null);
                double[] de = L.p != null ? L.p : base;
                double[] para = L.p2 != null ? L.p2 : base;
                if (de == null || para == null) return;
                double[] mao = null;
                // The hand is drawn only when the owner is a different entity. bufB, placed 1.35
                // above the owner, is the fallback ctx.mao receives, and mao stays null when the
                // owner is unknown.
                if (oid >= 0 && oid != aid) {
                    double[] om = ctx.pe(oid, null);
                    if (om != null) {
                        bufB[0] = om[0]; bufB[1] = om[1] + 1.35; bufB[2] = om[2];
                        mao = ctx.mao(oid, bufB);
                    }
                }
                // A "niv" of 2 or more switches the drawing to its higher-level form.
                this.fx.segundo(fx, de, para, ctx.yaw(aid, 0.0), mao, t, e.i("niv", 1) >= 2, sd,
                        ctx.detalhe(de));
                break;
            }

            case "a_eco": {
                int oid = e.i("o", -1);
                // The eco point comes from the event, then from the owner's live position, then
                // from the stored owner point.
                double[] at = L.p != null ? L.p : pe(ctx, oid, L.o);
                if (at == null) return;
                // Só liga ao dono quando ele está afastado do eco.
                double[] mao = oid >= 0 ? ctx.pe(oid, null) : null;
                double[] pulso = null;
                if (mao != null && distH(mao, at) > 0.3) {
                    bufB[0] = mao[0]; bufB[1] = mao[1] + 1.1; bufB[2] = mao[2];
                    pulso = bufB;
                }
                // The stored "oyaw" wins over the owner's live yaw. A missing "tec" falls back to
                // a_hora, which is pose 1.
                this.fx.eco(fx, at, e.d("oyaw", ctx.yaw(oid, 0.0)), pose(e.s("tec", "a_hora")),
                        pulso, t, 1.0, sd, ctx.detalhe(at));
                break;
            }

            case "t_tutela":
                tutela(fx, e, L, t, ctx, sd);
                break;

            case "t_primavera": {
                // Âncora do nível de detalhe: ponto do evento, senão o primeiro ponto.
                double[] ancora = L.p != null ? L.p : (L.agora.length > 0 ? L.agora[0] : null);
                double q = ctx.detalhe(ancora);
                // Point i starts 0.12·i s late with seed sd + 13·i, so the third point (i = 2)
                // begins at t = 0.24. Null slots are skipped but keep their index, so timing stays
                // tied to position in "pts".
                for (int i = 0; i < L.agora.length; i++) {
                    if (L.agora[i] != null)
                        this.fx.primavera(fx, L.agora[i], t - 0.12 * i, i, sd + 13 * i, q);
                }
                break;
            }

            default:
                break;
        }
    }

    // ---- a_hora ----

    private void hora(PincelFx fx, HerdeiroEvento e, Lido L, double t,
                      Contexto ctx, int sd) {
        // Mirrors duracao for a_hora: fim = pr + dur is the moment the hold ends, and the 0.15
        // tail counted in duracao lies after it.
        int oid = e.i("o", -1);
        int aid = e.i("a", -1);
        boolean chefe = e.b("chefe");
        boolean reg = e.b("reg");
        boolean eco = e.b("eco");
        double pr = prep(e, 0.25);
        double fim = pr + dur(e, chefe ? 2.0 : 2.5);

        // Without a live target, stored "a" point or event point, nothing is drawn.
        double[] at = pe(ctx, aid, L.a != null ? L.a : L.p);
        if (at == null) return;
        double aa = ctx.alt(aid, e.d("aalt", chefe ? 3.0 : 1.95));
        double al = ctx.larg(aid, e.d("alarg", chefe ? 1.0 : 0.6));

        // Taça: no eco, calculada pela pose gravada no evento.
        double[] taca;
        // For an eco, the cup hand is rebuilt from the recorded owner point and yaw using pose 1,
        // the same pose `pose` gives for "a_hora". Without a recorded point it falls through to
        // the live branch.
        if (eco && L.o != null) {
            AnjoHerdeiroFx.maoDaPose(L.o, e.d("oyaw", ctx.yaw(oid, 0.0)),
                    1, bufB);
            taca = bufB;
        } else {
            // Live branch: bufC is a point 1.35 above the owner that ctx.mao may refine. With no
            // owner id, bufC itself is used, and with no owner position at all, taca stays null.
            double[] om = pe(ctx, oid, L.o);
            if (om == null) {
                taca = null;
            } else {
                bufC[0] = om[0]; bufC[1] = om[1] + 1.35; bufC[2] = om[2]; // fallback de mundo
                taca = oid >= 0 ? ctx.mao(oid, bufC) : bufC;
            }
        }

        double esc = eco ? 0.72 : 1.0;
        double q = ctx.detalhe(at);
        // Boss targets get the seal drawing and others the suspension drawing. Both receive the
        // same timing, scale and detail arguments.
        if (chefe) {
            this.fx.horaSelo(fx, taca, at, aa, al, t, pr, fim, reg, esc, sd, q);
        } else {
            this.fx.horaSuspensa(fx, taca, at, aa, al, t, pr, fim, reg, esc, sd, q);
        }
    }

    // ---- a_volta ----

    private void volta(PincelFx fx, HerdeiroEvento e, Lido L, double t,
                       Contexto ctx, int sd) {
        int oid = e.i("o", -1);
        double pr = prep(e, 0.4);
        // Clock radius, default 8. The screen effects of a_volta use the same radius to decide who
        // sees the flash.
        double raio = e.d("r", 8.0);

        double[] centro = L.p != null ? L.p : pe(ctx, oid, L.o);
        if (centro == null) return;

        // The owner's live yaw is preferred and the stored "oyaw" is the fallback. The value is in
        // degrees and is converted to radians.
        double oyaw = Math.toRadians(ctx.yaw(oid, e.d("oyaw", 0.0)));
        // Ângulo no plano XZ derivado do yaw do dono.
        double atras = Math.atan2(Math.cos(oyaw), -Math.sin(oyaw));

        double esc = e.b("eco") ? 0.72 : 1.0;
        double q = ctx.detalhe(centro);
        this.fx.voltaRelogio(fx, centro, raio, t, pr, atras, e.b("reg"), esc, q);

        // Bodies need an id, a slot in pts and room under the cap of 8. Entries lacking either the
        // current or the previous position are skipped inside the loop.
        int n = Math.min(Math.min(L.lista.length, L.agora.length), MAX_CORPOS);
        // Menos alvos, passo maior.
        int passo = n <= 2 ? 3 : (n <= 4 ? 2 : 1);
        for (int i = 0; i < n; i++) {
            if (L.agora[i] == null || L.antes[i] == null) continue;
            int id = L.lista[i];
            // Each member starts 0.04 s after the previous one and gets seed sd + 7·i.
            this.fx.voltaMembro(fx, L.agora[i], L.antes[i],
                    ctx.yaw(id, 0.0), 0, t, pr + 0.04 * i, esc, sd + 7 * i, passo);
        }
    }

    // ---- a_translado: duas zonas, vidro entre elas ----

    private void translado(PincelFx fx, HerdeiroEvento e, Lido L, double t,
                           Contexto ctx, int sd) {
        int oid = e.i("o", -1);
        double pr = prep(e, 0.35);
        double raio = e.d("r", 6.0);

        // Both ends are required: the origin comes from the event point or the owner, and the
        // destination only from "p2".
        double[] origem = L.p != null ? L.p : pe(ctx, oid, L.o);
        double[] destino = L.p2;
        if (origem == null || destino == null) return;
        double esc = e.b("eco") ? 0.72 : 1.0;
        double q = ctx.detalhe(destino);

        // Anel da origem: acende logo e apaga após o preparo.
        double sai = FxMat.ss(0.0, 0.12, t) * (1.0 - FxMat.ss(pr, pr + 0.4, t));
        this.fx.transladoAnel(fx, origem, Math.min(raio, 4.5), sai * esc, t * 0.4, q);
        // Anel do destino: acende no fim do preparo.
        double abre = FxMat.ss(pr - 0.04, pr + 0.06, t)
                * (1.0 - FxMat.ss(pr + 0.9, pr + 1.7, t));
        this.fx.transladoAnel(fx, destino, Math.min(raio, 3.6), abre * esc, -t * 0.3, q);

        // Membros da lista e, se não estiver nela, o próprio dono.
        boolean chamador = false;
        // Detects whether the owner already appears in the list, so it is not drawn twice.
        for (int id : L.lista) if (id == oid) chamador = true;
        // The owner becomes one extra body when it is valid and absent from the list. For example
        // list {4, 9} with oid 2 gives n = 3, and index 2 uses the owner. With 8 or more listed
        // members the cap drops the owner.
        int n = Math.min(MAX_CORPOS, L.lista.length + (chamador || oid < 0 ? 0 : 1));
        for (int i = 0; i < n; i++) {
            int id = i < L.lista.length ? L.lista[i] : oid;
            double[] off = ctx.pe(id, null);
            if (off == null) continue;
            // Before pr the body still stands at the origin, so its destination is projected by
            // the origin→destination offset. After pr it stands at the destination, so the origin
            // side is projected back. With origin (0,0,0), destination (10,0,0) and a body at
            // (1,0,0), both phases give bufA (1,0,0) and bufB (11,0,0).
            boolean depois = t >= pr;
            if (depois) {
                bufA[0] = origem[0] + off[0] - destino[0];
                bufA[1] = origem[1] + off[1] - destino[1];
                bufA[2] = origem[2] + off[2] - destino[2];
                bufB[0] = off[0]; bufB[1] = off[1]; bufB[2] = off[2];
            } else {
                bufA[0] = off[0]; bufA[1] = off[1]; bufA[2] = off[2];
                bufB[0] = destino[0] + off[0] - origem[0];
                bufB[1] = destino[1] + off[1] - origem[1];
                bufB[2] = destino[2] + off[2] - origem[2];
            }
            double aa = ctx.alt(id, 1.9);
            double al = ctx.larg(id, 0.6);
            // The column rises during the whole prep (0 → pr) and its second envelope plays over
            // the 0.32 s after pr.
            this.fx.colunaVidro(fx, bufA, aa, 0.55, FxMat.ss(0.0, pr, t),
                    FxMat.ss(pr, pr + 0.32, t), esc, t);
            this.fx.transladoRisco(fx, bufA, bufB, t, pr, i, esc);
            this.fx.transladoChega(fx, bufB, aa, al, t, pr + 0.01 * i, 1.0, esc);
        }
        // Raised members start at pr + 0.30 and each one 0.10 s after the previous. Unknown ids
        // are skipped, and this list has no cap.
        for (int i = 0; i < L.lev.length; i++) {
            double[] off = ctx.pe(L.lev[i], null);
            if (off == null) continue;
            this.fx.levanta(fx, off, ctx.alt(L.lev[i], 1.9), t, pr + 0.30 + 0.10 * i, esc);
        }
    }

    // ---- a_campo ----

    private void campo(PincelFx fx, HerdeiroEvento e, Lido L, double t,
                       Contexto ctx, int sd) {
        int oid = e.i("o", -1);
        double pr = prep(e, 0.8);
        double dur = dur(e, 6.0);
        double raio = e.d("r", 10.0);

        // frente is the owner's live position, falling back to the centre, so the field still
        // draws when the owner is gone.
        double[] cent = L.p != null ? L.p : pe(ctx, oid, L.o);
        if (cent == null) return;
        double[] frente = pe(ctx, oid, cent);
        double q = ctx.detalhe(cent);
        this.fx.campo(fx, cent, raio, t, pr, dur, frente, ctx.alt(oid, 1.9), sd, q);

        // Envelope comum de aliados e inimigos dentro do campo.
        double envGrade = FxMat.ss(pr + 0.15, pr + 0.50, t)
                * (1.0 - FxMat.ss(pr + dur, pr + dur + 0.60, t));
        if (envGrade <= 0.003) return;

        for (int i = 0; i < Math.min(L.lista.length, MAX_MARCAS); i++) {
            int id = L.lista[i];
            // The owner gets no ally mark. Both loops keep only entities within raio + 0.5
            // horizontally, so a 10 m field marks up to 10.5 m.
            if (id == oid) continue;
            double[] at = ctx.pe(id, null);
            if (at != null && distH(at, cent) <= raio + 0.5)
                this.fx.campoAliado(fx, at, ctx.yaw(id, 0.0), t, envGrade, i);
        }
        for (int i = 0; i < Math.min(L.lista2.length, MAX_MARCAS); i++) {
            int id = L.lista2[i];
            double[] at = ctx.pe(id, null);
            if (at != null && distH(at, cent) <= raio + 0.5)
                this.fx.campoInimigo(fx, at, ctx.alt(id, 1.95), ctx.larg(id, 0.6), t, envGrade, i);
        }
    }

    // ---- a_instante ----

    private void instante(PincelFx fx, HerdeiroEvento e, Lido L, double t,
                          Contexto ctx, int sd) {
        int oid = e.i("o", -1);
        int aid = e.i("a", -1);
        double dur = dur(e, 1.2);
        double raio = e.d("r", 10.0);

        double[] cent = L.p != null ? L.p : pe(ctx, oid, L.o);
        if (cent == null) return;
        double[] frente = pe(ctx, oid, cent);
        // Sem alvo no evento, usa o membro da lista mais próximo do dono.
        double[] destino = (aid < 0 && L.a == null) ? null : pe(ctx, aid, L.a);
        if (destino == null) {
            // 1E9 only serves as a "nothing found yet" starting distance, so the first member with
            // a position always wins.
            double best = 1E9;
            for (int id : L.lista) {
                double[] at = ctx.pe(id, null);
                if (at == null) continue;
                double dd = distH(at, frente);
                if (dd < best) {
                    best = dd;
                    bufD[0] = at[0]; bufD[1] = at[1] + 1.1; bufD[2] = at[2];
                    destino = bufD;
                }
            }
        }
        double q = ctx.detalhe(cent);
        this.fx.instante(fx, cent, raio, t, dur, frente, ctx.alt(oid, 1.9), destino, sd, q);

        // Freeze marks cover listed members at any distance, capped at 16, each with its index as
        // the stagger.
        for (int i = 0; i < Math.min(L.lista.length, MAX_MARCAS); i++) {
            int id = L.lista[i];
            double[] at = ctx.pe(id, null);
            if (at != null)
                this.fx.instanteCongelado(fx, at, ctx.alt(id, 1.95), ctx.larg(id, 0.6), t, dur, i);
        }
    }

    // ---- t_tutela ----

    private void tutela(PincelFx fx, HerdeiroEvento e, Lido L, double t,
                        Contexto ctx, int sd) {
        double raio = e.d("r", 10.0);
        // Tutela draws only around the event point and never falls back to an entity.
        double[] centro = L.p;
        if (centro == null) return;
        double q = ctx.detalhe(centro);

        this.fx.tutela(fx, centro, raio, t, sd, q);

        int nL = Math.min(L.lista.length, MAX_MARCAS);
        // The fade step shrinks as allies grow: one ally gives 300, clamped to 140; four give 75;
        // sixteen give 18.75, clamped to 30. Three allies give exactly 100 after the int cast.
        int passo = (int) FxMat.clamp(300.0 / Math.max(1, nL), 30.0, 140.0);
        // Aliados apagam em sequência.
        for (int i = 0; i < nL; i++) {
            int id = L.lista[i];
            // The stored point paired by index is preferred. Otherwise the ally's live position is
            // used, and allies with neither are skipped.
            double[] at = i < L.agora.length && L.agora[i] != null ? L.agora[i] : ctx.pe(id, null);
            if (at == null) continue;
            // Allies fade 0.09 s apart starting at 0.12 s, each with seed sd + 11·i.
            this.fx.tutelaApaga(fx, at, ctx.alt(id, 1.95), ctx.larg(id, 0.6), t,
                    0.12 + 0.09 * i, sd + 11 * i, passo);
        }
        for (int i = 0; i < L.lista2.length; i++) {
            int id = L.lista2[i];
            double[] at = ctx.pe(id, null);
            if (at == null) continue;
            // Boss marks start 0.10 s late with boss-sized defaults (3.0 × 1.0). This list is not
            // capped.
            this.fx.tutelaChefe(fx, at, ctx.alt(id, 3.0), ctx.larg(id, 1.0), t - 0.10, sd + 5 * i);
        }
    }

    // ---- tela ----

    @Override
    public void tela(HerdeiroEvento e, double t, Contexto ctx, HerdeiroCena.Tela out) {
        Lido L = lido(e);
        switch (e.fx) {
            case "a_hora": {
                int oid = e.i("o", -1), aid = e.i("a", -1);
                // Only the owner or the target sees the a_hora overlay.
                if (!ctx.euSou(oid) && !ctx.euSou(aid)) return;
                double pr = prep(e, 0.25);
                double fim = pr + dur(e, e.b("chefe") ? 2.0 : 2.5);
                // The overlay rises in the 0.06 s after pr, fades over the 0.25 s after fim, and
                // an eco plays it at 60%.
                double atk = FxMat.ss(pr, pr + 0.06, t)
                        * (1.0 - FxMat.ss(fim, fim + 0.25, t))
                        * (e.b("eco") ? 0.6 : 1.0);
                // A non-boss target gets strong desaturation and a dark vignette. The owner and
                // boss targets get a lighter vignette plus a veil.
                if (ctx.euSou(aid) && !e.b("chefe")) {
                    out.dessat(0.6 * atk);
                    out.vinheta(0.5 * atk, 0x06102A);
                } else {
                    out.vinheta(0.26 * atk, 0x06102A);
                    out.veu(0.05 * atk, 0x0C1A3A);
                }
                // soco gives a pulse at pr, capped at 1 so the flash peaks at 0.16.
                out.clarao(0.16 * Math.min(1.0, FxMat.soco(t, pr, 0.02, 0.12)), 0xCFEBFF);
                break;
            }
            case "a_hora_solta": {
                if (ctx.euSou(e.i("a", -1)))
                    out.clarao(0.20 * Math.min(1.0, FxMat.soco(t, 0.07, 0.02, 0.12)), 0xCFEBFF);
                break;
            }
            case "a_semesforco": {
                // Only the owner sees the a_semesforco vignette, which fades in over 0.25 s and
                // fades out over the last 0.3 s of dur.
                if (!ctx.euSou(e.i("o", -1))) return;
                double dur = dur(e, 2.5);
                double a = 0.20 * (FxMat.ss(0.0, 0.25, t)
                        * (1.0 - FxMat.ss(dur - 0.3, dur, t)));
                out.vinheta(a, 0x0C1A3A);
                break;
            }
            case "a_volta": {
                double pr = prep(e, 0.4);
                double raio = e.d("r", 8.0);
                double[] centro = L.p != null ? L.p : pe(ctx, e.i("o", -1), L.o);
                if (centro == null) return;
                // Only eyes within raio + 4 of the clock centre, horizontally, get the flash,
                // desaturation and vignette.
                if (distH(ctx.olho(), centro) > raio + 4.0) return;
                out.clarao(0.20 * Math.min(1.0, FxMat.soco(t, pr, 0.03, 0.18)), 0xD6EEFF);
                out.dessat(0.30 * FxMat.ss(0.05, pr, t)
                        * (1.0 - FxMat.ss(pr + 0.3, pr + 0.9, t)));
                out.vinheta(0.25 * FxMat.ss(0.0, pr, t)
                        * (1.0 - FxMat.ss(pr + 0.4, pr + 1.2, t)), 0x0C1A3A);
                break;
            }
            case "a_translado": {
                double pr = prep(e, 0.35);
                boolean vulto = ctx.euSou(e.i("o", -1));
                // `|=` checks every listed member, so one match anywhere is enough.
                for (int id : L.lista) vulto |= ctx.euSou(id);
                // Só quem usou ou foi levado vê o clarão.
                if (vulto)
                    out.clarao(0.28 * Math.min(1.0, FxMat.soco(t, pr, 0.02, 0.15)),
                            0xDDF2FF);
                break;
            }
            case "a_campo": {
                // Intensidade cai com a distância do olho ao centro do campo.
                double pr = prep(e, 0.8);
                double dur = dur(e, 6.0);
                double raio = e.d("r", 10.0);
                double[] centro = L.p != null ? L.p : pe(ctx, e.i("o", -1), L.o);
                if (centro == null) return;
                // For raio 10 the strength is 1 for an eye within 9.5 and falls to 0 at 13 or
                // more.
                double intens = 1.0 - FxMat.ss(raio - 0.5, raio + 3.0,
                        distH(ctx.olho(), centro));
                if (intens <= 0.003) return;
                double atk = FxMat.ss(0.0, pr, t);
                double hold = FxMat.ss(pr, pr + 0.3, t)
                        * (1.0 - FxMat.ss(pr + dur, pr + dur + 0.7, t));
                // The larger of two parts is kept: a weak desaturation while the field builds (atk
                // without hold) and a stronger 0.34 during the hold.
                out.dessat(intens * Math.max(0.15 * atk * (1.0 - hold), 0.34 * hold));
                out.veu(intens * 0.11 * hold, 0x6A8FCB);
                out.vinheta(intens * (0.30 * atk * (1.0 - hold) + 0.24 * hold), 0x0C1A3A);
                out.clarao(intens * 0.24 * Math.min(1.0, FxMat.soco(t, pr, 0.03, 0.20)),
                        0xD6EEFF);
                break;
            }
            case "a_instante": {
                double dur = dur(e, 1.2);
                double raio = e.d("r", 10.0);
                double[] centro = L.p != null ? L.p : pe(ctx, e.i("o", -1), L.o);
                if (centro == null) return;
                // Eyes farther than raio + 3 horizontally see none of the freeze overlays.
                if (distH(ctx.olho(), centro) > raio + 3.0) return;
                // Reaches full strength 0.03 s after the start and lets go over the 0.15 s after
                // dur.
                double congela = FxMat.ss(0.0, 0.03, t) * (1.0 - FxMat.ss(dur, dur + 0.15, t));
                out.dessat(0.82 * congela);
                out.veu(0.09 * congela, 0x0C1A3A);
                out.vinheta(0.42 * congela, 0x06102A);
                // Clarão no início e no fim do congelamento, o maior dos dois.
                out.clarao(Math.max(0.36 * Math.min(1.0, FxMat.soco(t, 0.0, 0.02, 0.10)),
                        0.14 * Math.min(1.0, FxMat.soco(t, dur, 0.02, 0.12))), 0xE2F4FF);
                break;
            }
            case "a_segundo":
                // Only the target sees this: a desaturation until about 0.7 s and a flash peaking
                // at 0.42 s.
                if (ctx.euSou(e.i("a", -1))) {
                    out.dessat(0.40 * FxMat.ss(0.0, 0.05, t)
                            * (1.0 - FxMat.ss(0.45, 0.70, t)));
                    out.clarao(0.22 * Math.min(1.0, FxMat.soco(t, 0.42, 0.03, 0.15)),
                            0xD6EEFF);
                }
                break;
            case "t_tutela": {
                double raio = e.d("r", 10.0);
                double[] centro = L.p;
                if (centro == null) return;
                // Eyes within raio + 4 get one veil-and-vignette pulse at the start.
                if (distH(ctx.olho(), centro) > raio + 4.0) return;
                {
                    double soun = Math.min(1.0, FxMat.soco(t, 0.0, 0.03, 0.35));
                    out.veu(0.30 * soun, 0x0A0012);
                    out.vinheta(0.50 * soun, 0x0A0012);
                }
                break;
            }
            default:
                break;
        }
    }

    // ---- câmera ----

    @Override
    public void camera(HerdeiroEvento e, double t, Contexto ctx, HerdeiroCena.Camera out) {
        Lido L = lido(e);
        switch (e.fx) {
            case "a_hora": {
                // Only the owner gets this, and never for an eco. The fov narrows by up to 3
                // during prep, returns within 0.35 s, and the shake peaks at pr.
                if (!ctx.euSou(e.i("o", -1))) return;
                if (e.b("eco")) return;
                double pr = prep(e, 0.25);
                out.fov(-3.0 * FxMat.ss(0.0, pr, t) * (1.0 - FxMat.ss(pr, pr + 0.35, t)));
                out.tremor(0.16 * Math.min(1.0, FxMat.soco(t, pr, 0.02, 0.10)));
                break;
            }
            case "a_hora_solta":
                // No owner or distance check: every viewer gets this shake at 0.07 s.
                out.tremor(0.14 * Math.min(1.0, FxMat.soco(t, 0.07, 0.02, 0.12)));
                break;
            case "a_volta": {
                if (!ctx.euSou(e.i("o", -1))) return;
                double pr = prep(e, 0.4);
                // Owner only: the fov narrows by up to 4 during prep and returns over 0.5 s, with
                // the shake at pr.
                out.fov(-4.0 * FxMat.ss(0.0, pr, t) * (1.0 - FxMat.ss(pr, pr + 0.5, t)));
                out.tremor(0.22 * Math.min(1.0, FxMat.soco(t, pr, 0.03, 0.15)));
                break;
            }
            case "a_translado": {
                // Quem usou ou foi levado sente a abertura de fov.
                double pr = prep(e, 0.35);
                boolean era = ctx.euSou(e.i("o", -1));
                for (int id : L.lista) era |= ctx.euSou(id);
                // Positive fov, unlike the other cases, peaking around pr.
                if (era) out.fov(5.0 * Math.min(1.0, FxMat.soco(t, pr, 0.04, 0.18)));
                break;
            }
            case "a_campo": {
                double pr = prep(e, 0.8);
                double dur = dur(e, 6.0);
                if (ctx.euSou(e.i("o", -1))) {
                    // The owner gets -5 during prep, easing toward -1.5 for the held field, then
                    // back to 0 over 0.6 s after pr + dur.
                    out.fov(-5.0 * FxMat.ss(0.0, pr, t) * (1.0 - FxMat.ss(pr, pr + 0.4, t))
                            - 1.5 * FxMat.ss(pr, pr + 0.5, t)
                            * (1.0 - FxMat.ss(pr + dur, pr + dur + 0.6, t)));
                }
                double[] centro = L.p != null ? L.p : pe(ctx, e.i("o", -1), L.o);
                // The shake reaches any eye within r + 3 of the centre, whether or not it is the
                // owner.
                if (centro != null && distH(ctx.olho(), centro) < e.d("r", 10.0) + 3.0)
                    out.tremor(0.30 * Math.min(1.0, FxMat.soco(t, pr, 0.03, 0.18)));
                break;
            }
            case "a_instante": {
                if (!ctx.euSou(e.i("o", -1))) return;
                double dur = dur(e, 1.2);
                out.tremor(0.32 * Math.min(1.0, FxMat.soco(t, 0.0, 0.02, 0.10)));
                // The fov drops within 0.05 s and stays down until dur, returning over 0.20 s.
                out.fov(-3.0 * FxMat.ss(0.0, 0.05, t) * (1.0 - FxMat.ss(dur, dur + 0.20, t)));
                break;
            }
            case "a_retribuicao":
                // No check: everyone shakes at 0.24 s, in step with the impact sound.
                out.tremor(0.12 * Math.min(1.0, FxMat.soco(t, 0.24, 0.02, 0.12)));
                break;
            case "t_tutela": {
                if (L.p == null) return;
                // Needs the event point and an eye closer than r + 4.
                if (distH(ctx.olho(), L.p) >= e.d("r", 10.0) + 4.0) return;
                out.tremor(0.38 * Math.min(1.0, FxMat.soco(t, 0.0, 0.03, 0.20)));
                break;
            }
            default:
                break;
        }
    }

    // ---- sons ----

    private static HerdeiroCena.Som som(HerdeiroEvento e, double t, String id,
                                        double vol, double pitch, int canal, int n) {
        // Pitch is multiplied by 1 + (hash − 0.5)·0.06. The hash takes only the sound index n and
        // the event seed, so each sound in a list gets its own jitter and a replayed event gets
        // the same one.
        double varia = 1.0 + (FxMat.hash1(n + 1, e.i("s", 7)) - 0.5) * 0.06;
        return new HerdeiroCena.Som(t, id, (float) vol, (float) (pitch * varia), canal);
    }

    @Override
    public List<HerdeiroCena.Som> sons(HerdeiroEvento e) {
        List<HerdeiroCena.Som> out = new ArrayList<>();
        switch (e.fx) {
            case "a_nota":
                // O tom sobe a cada nota; na terceira entram sobe e sino.
                {
                    // n is clamped to 1..3, so the pitch steps 1.00, 1.09, 1.18 and larger counts
                    // stay at the third note's pitch.
                    int n = Math.max(1, Math.min(3, e.i("n", 1)));
                    double tom = 1.00 + 0.09 * (n - 1);
                    out.add(som(e, 0.00, "a.nota.tique",   1.0, tom, 0, 1));
                    out.add(som(e, 0.01, "a.nota.vidro",   0.9, tom, 1, 2));
                    if (n >= 3) {
                        out.add(som(e, 0.50, "a.nota.sobe", 1.0, 1.0, 0, 3));
                        out.add(som(e, 0.52, "a.nota.sino", 0.8, 1.0, 0, 4));
                    }
                }
                break;
            case "a_hora": {
                boolean chefe = e.b("chefe");
                // No eco, volume menor e tom mais alto.
                boolean eco = e.b("eco");
                // These prep and dur values match the drawing and the screen, so the
                // "selo"/"congela" hit lands on the same pr.
                double pr = prep(e, 0.25);
                double dur = dur(e, chefe ? 2.0 : 2.5);
                double vol = eco ? 0.7 : 1.0;
                double tonE = eco ? 1.12 : 1.0;
                out.add(som(e, 0.00, "a.hora.sinal",   vol, tonE, 0, 1));
                out.add(som(e, 0.04, "a.hora.carga",   0.8 * vol, tonE, 0, 2));
                out.add(som(e, pr, chefe ? "a.hora.selo" : "a.hora.congela", vol, tonE, 1, 3));
                out.add(som(e, pr, "a.hora.grave", vol, 1.0, 1, 4));
                out.add(som(e, pr + 0.03, "a.hora.brilho", 0.8 * vol, tonE, 1, 5));
                // Um tique a cada meio segundo até pouco antes do fim.
                for (int i = 1; pr + 0.5 * i < pr + dur - 0.3; i++) {
                    out.add(som(e, pr + 0.5 * i, "a.hora.tique", 0.7 * vol, i % 2 == 0 ? 0.92 : 1.0, 1, 6 + i));
                }
                // Index 30 keeps this sound's jitter apart from the tick indices 7 and up.
                out.add(som(e, pr + dur - 0.3, "a.hora.trinca", 0.9 * vol, 1.0, 1, 30));
                break;
            }
            case "a_hora_golpe": {
                out.add(som(e, 0.0, "a.hora.golpe", 1.0, 1.0, 1, 1));
                // Guard pitch climbs 0.05 per stack up to six stacks, reaching 1.30.
                out.add(som(e, 0.04, "a.hora.guarda", 0.7, 1.0 + 0.05 * Math.min(6, e.i("n", 1)), 1, 2));
                break;
            }
            case "a_hora_solta": {
                out.add(som(e, 0.0, "a.hora.estilhaca", 1.0, 1.0, 1, 1));
                out.add(som(e, 0.02, "a.hora.vidro", 0.9, 1.0, 1, 2));
                out.add(som(e, 0.07, "a.hora.solta", 1.0, 1.0, 1, 3));
                out.add(som(e, 0.1, "a.hora.brilho", 0.8, 0.9, 1, 4));
                break;
            }
            case "a_semesforco": {
                double dur = dur(e, 2.5);
                out.add(som(e, 0.0, "a.semesforco.inicio", 1.0, 1.0, 0, 1));
                out.add(som(e, 0.05, "a.semesforco.espelho", 0.7, 1.0, 0, 2));
                out.add(som(e, dur - 0.2, "a.semesforco.fim", 0.8, 1.0, 0, 3));
                break;
            }
            case "a_desvio": {
                double parado = parado(e);
                out.add(som(e, 0.0, "a.desvio.espelho", 1.0, 1.0, 0, 1));
                out.add(som(e, 0.03, "a.desvio.para", 0.8, 1.0, 1, 2));
                // With a zero stop time there is no separate release sound.
                if (parado > 0.0) {
                    out.add(som(e, parado, "a.desvio.solta", 0.7, 1.0, 1, 3));
                }
                break;
            }
            case "a_volta": {
                double pr = prep(e, 0.4);
                out.add(som(e, 0.0, "a.volta.abre", 1.0, 1.0, 2, 1));
                out.add(som(e, pr, "a.volta.ponteiros", 1.0, 1.0, 2, 2));
                // Six ticks 0.07 s apart from pr, with pitch falling from 1.25 to 1.05.
                for (int i = 0; i < 6; i++) {
                    out.add(som(e, pr + 0.07 * i, "a.volta.tique", 0.7, 1.25 - 0.04 * i, 2, 3 + i));
                }
                out.add(som(e, pr + 0.45, "a.volta.sino", 1.0, 1.0, 2, 10));
                out.add(som(e, pr + 0.5, "a.volta.brilho", 0.8, 1.0, 2, 11));
                break;
            }
            case "a_retribuicao": {
                out.add(som(e, 0.0, "a.retribuicao.risco", 1.0, 1.0, 2, 1));
                out.add(som(e, 0.24, "a.retribuicao.impacto", 1.0, 1.0, 1, 2));
                out.add(som(e, 0.25, "a.retribuicao.vidro", 0.9, 1.0, 1, 3));
                break;
            }
            case "a_translado": {
                double pr = prep(e, 0.35);
                out.add(som(e, 0.0, "a.translado.coluna", 1.0, 1.0, 0, 1));
                // Starts 0.17 s before the teleport but never before 0.
                out.add(som(e, Math.max(0.0, pr - 0.17), "a.translado.risco", 1.0, 1.0, 0, 2));
                out.add(som(e, pr + 0.01, "a.translado.chegada", 1.0, 1.0, 2, 3));
                // Reads the ids straight from the event rather than from the cached Lido, and
                // plays only when some member is raised.
                if (e.ids("lev").length > 0) {
                    out.add(som(e, pr + 0.35, "a.translado.levanta", 1.0, 1.0, 2, 4));
                }
                break;
            }
            case "a_campo": {
                double pr = prep(e, 0.8);
                double dur = dur(e, 6.0);
                out.add(som(e, 0.0, "a.campo.sinal", 1.0, 1.0, 0, 1));
                out.add(som(e, 0.25, "a.campo.halo", 1.0, 1.0, 0, 2));
                out.add(som(e, pr, "a.campo.impacto", 1.0, 1.0, 0, 3));
                out.add(som(e, pr, "a.campo.grave", 1.0, 1.0, 0, 4));
                // Ticks every 1.1 s while 1.1·i < dur − 0.2. With dur 6, i runs 1..5, the last at
                // pr + 5.5, with indices 5..9.
                for (int i = 1; pr + 1.1 * i < pr + dur - 0.2; i++) {
                    out.add(som(e, pr + 1.1 * i, "a.campo.tique", 1.0, 1.0, 0, 4 + i));
                }
                out.add(som(e, pr + dur, "a.campo.fim", 1.0, 1.0, 0, 20));
                out.add(som(e, pr + dur + 0.05, "a.campo.fim_vidro", 0.8, 1.0, 0, 21));
                break;
            }
            case "a_instante": {
                double dur = dur(e, 1.2);
                out.add(som(e, 0.0, "a.instante.para", 1.0, 1.0, 0, 1));
                out.add(som(e, 0.01, "a.instante.trinca", 1.0, 1.0, 0, 2));
                out.add(som(e, 0.02, "a.instante.grave", 1.0, 1.0, 0, 3));
                // A second, lower grave at 55% of the freeze only when it lasts over 0.8 s. With
                // 1.2 s it plays at 0.66 s.
                if (dur > 0.8) {
                    out.add(som(e, dur * 0.55, "a.instante.grave", 0.7, 0.92, 0, 4));
                }
                out.add(som(e, dur, "a.instante.volta", 1.0, 1.0, 0, 5));
                out.add(som(e, dur + 0.04, "a.instante.brilho", 0.8, 1.0, 0, 6));
                break;
            }
            case "a_segundo": {
                out.add(som(e, 0.08, "a.segundo.tique", 1.0, 1.05, 2, 1));
                out.add(som(e, 0.2, "a.segundo.tique", 1.0, 0.95, 2, 2));
                out.add(som(e, 0.28, "a.segundo.volta", 1.0, 1.0, 1, 3));
                out.add(som(e, 0.7, "a.segundo.salvo", 1.0, 1.0, 1, 4));
                break;
            }
            case "a_eco": {
                out.add(som(e, 0.0, "a.eco.surge", 1.0, 1.0, 2, 1));
                out.add(som(e, 0.05, "a.eco.vidro", 0.8, 1.0, 2, 2));
                out.add(som(e, 1.0, "a.eco.some", 0.7, 1.0, 2, 3));
                break;
            }
            case "t_tutela": {
                out.add(som(e, 0.0, "t.tutela.racha", 1.0, 1.0, 2, 1));
                out.add(som(e, 0.02, "t.tutela.luz", 1.0, 1.0, 2, 2));
                out.add(som(e, 0.12, "t.tutela.apaga", 1.0, 1.0, 2, 3));
                out.add(som(e, 0.6, "t.tutela.estilhaca", 1.0, 1.0, 2, 4));
                break;
            }
            case "t_primavera": {
                out.add(som(e, 0.0, "t.primavera.flor", 1.0, 1.0, 2, 1));
                out.add(som(e, 0.05, "t.primavera.brilho", 0.8, 1.0, 2, 2));
                out.add(som(e, 1.0, "t.primavera.flor2", 1.0, 1.0, 2, 3));
                out.add(som(e, 1.1, "t.primavera.petalas", 0.8, 1.0, 2, 4));
                break;
            }
            default:
                break;
        }
        return out;
    }

    @Override
    public List<HerdeiroCena.Texto> textos(HerdeiroEvento e) {
        List<HerdeiroCena.Texto> out = new ArrayList<>();
        Lido L = lido(e);
        switch (e.fx) {
            case "a_nota":
                // Texto só na terceira nota; com nível, mostra o nível.
                if (e.i("n", 1) >= 3) {
                    // With a "niv" field the text shows the level; otherwise it shows the plain
                    // climb text.
                    if (e.tem("niv"))
                        out.add(new HerdeiroCena.Texto(0.52, "ensinamentos.txt.a.compasso",
                                new Object[]{ e.i("niv", 1) }, AZ, "heavy", e.i("o", -1), L.o, 1.0f));
                    else
                        out.add(new HerdeiroCena.Texto(0.52, "ensinamentos.txt.a.compasso_sobe",
                                new Object[]{}, AZ, "heavy", e.i("o", -1), L.o, 1.0f));
                }
                break;

            case "a_hora": {
                double pr = prep(e, 0.25);
                // Both texts appear at the prep's end: "regida" above the owner and, for bosses,
                // "interrompido" above the target.
                if (e.b("reg"))
                    out.add(new HerdeiroCena.Texto(pr, "ensinamentos.txt.a.regida",
                            new Object[]{}, AZ, "light", e.i("o", -1), L.o, 0.85f));
                if (e.b("chefe"))
                    out.add(new HerdeiroCena.Texto(pr + 0.05, "ensinamentos.txt.a.interrompido",
                            new Object[]{}, AZ, "heavy", e.i("a", -1), L.a, 0.95f));
                break;
            }

            case "a_hora_golpe": {
                // Counts below 1 are shown as 1, and 1 picks the singular key.
                int n = Math.max(1, e.i("n", 1));
                out.add(new HerdeiroCena.Texto(0.0,
                        n == 1 ? "ensinamentos.txt.a.guardado" : "ensinamentos.txt.a.guardados",
                        new Object[]{ n }, AZ, "light", e.i("a", -1), L.a,
                        0.9f));
                break;
            }

            case "a_hora_solta":
                // Shown only with a positive value "v", formatted with "fator" (default 1.25) and
                // v.
                if (e.d("v", 0.0) > 0)
                    out.add(new HerdeiroCena.Texto(0.07, "ensinamentos.txt.a.solta",
                            new Object[]{ e.d("fator", 1.25),
                            e.d("v", 0.0) }, AZ, "critical", e.i("a", -1), L.a, 1.15f));
                break;

            case "a_desvio":
                out.add(new HerdeiroCena.Texto(0.02, "ensinamentos.txt.a.errou",
                        new Object[]{}, AZ, "light", e.i("a", -1), L.a,
                        0.85f));
                break;

            case "a_volta": {
                double pr = prep(e, 0.4);
                if (e.b("reg"))
                    out.add(new HerdeiroCena.Texto(0.05, "ensinamentos.txt.a.regida",
                            new Object[]{}, AZ, "light", e.i("o", -1), L.o, 0.85f));
                // Vida devolvida por alvo, na posição anterior de cada um.
                for (int i = 0; i < L.lista.length && i < L.vals.length; i++) {
                    if (L.vals[i] <= 0) continue;
                    double[] an = i < L.antes.length ? L.antes[i] : null;
                    out.add(new HerdeiroCena.Texto(pr + 0.42 + 0.07 * i, "ensinamentos.txt.a.vida",
                            new Object[]{ L.vals[i] }, AZ, "heavy", L.lista[i], an, 1.0f));
                }
                break;
            }

            case "a_retribuicao":
                out.add(new HerdeiroCena.Texto(0.26, "ensinamentos.txt.a.devolvido",
                        new Object[]{}, AZ, "heavy", e.i("a", -1), L.a, 1.0f));
                break;

            case "a_translado": {
                double pr = prep(e, 0.35);
                if (e.b("reg"))
                    out.add(new HerdeiroCena.Texto(0.05, "ensinamentos.txt.a.regida",
                            new Object[]{}, AZ, "light", e.i("o", -1), L.o, 0.85f));
                // Um texto por membro levantado, no destino.
                for (int i = 0; i < L.lev.length; i++)
                    out.add(new HerdeiroCena.Texto(pr + 0.95 + 0.10 * i, "ensinamentos.txt.a.de_pe",
                            new Object[]{}, AZ, "heavy", L.lev[i], L.p2, 1.0f));
                break;
            }

            case "a_campo":
                out.add(new HerdeiroCena.Texto(prep(e, 0.8) + 0.20, "ensinamentos.txt.a.compasso_cheio",
                        new Object[]{}, AZ, "critical", e.i("o", -1), L.o, 1.0f));
                break;

            case "a_instante":
                out.add(new HerdeiroCena.Texto(0.08, "ensinamentos.txt.a.tempo_parado",
                        new Object[]{}, AZ, "critical", e.i("o", -1), L.o, 1.0f));
                break;

            case "a_segundo":
                // Both texts are placed at "p2", the end of the restore path. The value text
                // appears only for a positive "v".
                out.add(new HerdeiroCena.Texto(0.52, "ensinamentos.txt.a.salvo",
                        new Object[]{}, AZ, "heavy", e.i("a", -1), L.p2, 1.0f));
                if (e.d("v", 0.0) > 0)
                    out.add(new HerdeiroCena.Texto(0.68, "ensinamentos.txt.a.vida",
                            new Object[]{ e.d("v", 0.0) }, AZ, "light", e.i("a", -1), L.p2, 0.9f));
                break;

            case "a_eco":
                // The eco text has no entity (-1) and floats 2.25 above the event point.
                if (L.p != null)
                    out.add(new HerdeiroCena.Texto(0.10, "ensinamentos.txt.a.eco",
                            new Object[]{}, AZ, "light", -1, new double[]{ L.p[0], L.p[1] + 2.25, L.p[2] }, 0.9f));
                break;

            case "t_tutela":
                // Fixed at 3.4 above the event point, with its own colour instead of AZ.
                if (L.p != null)
                    out.add(new HerdeiroCena.Texto(0.18, "ensinamentos.txt.t.tutela",
                            new Object[]{}, 0xC07CFF, "critical", -1, new double[]{ L.p[0], L.p[1] + 3.4, L.p[2] }, 1.2f));
                break;

            case "t_primavera": {
                // Texto sobre o primeiro ponto; sem ele, sobre o ponto do evento.
                double[] cx = L.agora.length > 0 && L.agora[0] != null ? L.agora[0] : L.p;
                if (cx == null) break;
                out.add(new HerdeiroCena.Texto(0.25, "ensinamentos.txt.t.primavera",
                        new Object[]{}, 0xFFD66B, "critical", -1, new double[]{ cx[0], cx[1] + 2.3, cx[2] }, 1.1f));
                break;
            }

            default:
                break;
        }
        return out;
    }
}
