/*
 * Draws two kinds of content for one stage frame: the r3_* characters and the ki effects. atores
 * sets a shared light, taken from the realm's body lights or from fixed defaults, and hands model
 * drawing to AmReinoModelos with a filter and a per-model radius. eventos first checks whether the
 * frame holds any of the four known event kinds. If it does, it clears five static batches and
 * sends each event to a builder (golpe, vento, aureola, jorro), which queues sprites and strokes
 * into those batches through the small vector, glow, beam and burst helpers. It then draws the
 * batches in a fixed order and sets depth test and blend back to fixed values. The batches, the
 * light and the TMP scratch array are static and shared by every call.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonArray;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;

/** v3: atores r3_* + efeitos de ki. */
public final class AmReinoVida {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AmReinoVida() {}

    /**
     * Each batch pairs a label with a blend mode. The two body batches blend by alpha, so their
     * saturated colour covers what lies behind, while the other three add light. eventos clears
     * every batch before queuing and draws each one once at the end, so anything queued in between
     * belongs to the current frame only.
     */
    static final AmPalcoLote CORPO_BOLA  = new AmPalcoLote("vida.corpo.bola",  AmPalcoLote.Mistura.ALFA);
    static final AmPalcoLote CORPO_FEIXE = new AmPalcoLote("vida.corpo.feixe", AmPalcoLote.Mistura.ALFA);
    static final AmPalcoLote ADD         = new AmPalcoLote("vida.brilho",      AmPalcoLote.Mistura.ADITIVO);
    static final AmPalcoLote RISCO       = new AmPalcoLote("vida.risco",       AmPalcoLote.Mistura.ADITIVO);
    static final AmPalcoLote ANEL        = new AmPalcoLote("vida.anel",        AmPalcoLote.Mistura.ADITIVO);

    /**
     * One light object is reused. Both branches of atores set its sun, sun colour and ambient
     * before drawing, so no values carry over from an earlier call.
     */
    private static final AmReinoModelos.Luz LUZ = new AmReinoModelos.Luz();

    /**
     * These are one-shot flags: a failure that repeats every frame logs one warning for actors and
     * one for effects, then stays silent while the class remains loaded.
     */
    private static boolean avisou;
    private static boolean avisouFx;

    /* ====================================================================
       ATORES
       ==================================================================== */

    /** Desenha os personagens r3_* do palco. Retorna quantos entraram. */
    public static int atores(AmPalcoQuadro quadro, MultiBufferSource.BufferSource buffers,
                             AmReino reino, Predicate<AmMotor.AtorS> filtro) {
        // A frame without state draws nothing and reports zero actors.
        if (quadro.est == null) return 0;

        double[][] luzes = null;
        // A missing realm or a runtime failure while reading its body lights leaves luzes null,
        // which selects the default light.
        try { luzes = reino == null ? null : reino.luzCorpos(quadro); }
        catch (RuntimeException ignorar) { luzes = null; }

        // Rows are read as sun direction, sun colour and ambient. With fewer than three rows the
        // fixed default light is used.
        if (luzes != null && luzes.length >= 3) {
            LUZ.sol(luzes[0][0], luzes[0][1], luzes[0][2])
               .solCor(luzes[1][0], luzes[1][1], luzes[1][2])
               .amb(luzes[2][0], luzes[2][1], luzes[2][2]);
        } else {
            LUZ.sol(0.3, 0.8, -0.5).solCor(0.8, 0.75, 0.7).amb(0.55, 0.55, 0.6);
        }

        // Without a caller filter, only actors whose id starts with "r3_" are drawn; a null id is
        // excluded.
        Predicate<AmMotor.AtorS> filtroFinal = filtro != null ? filtro
                : ator -> ator.id != null && ator.id.startsWith("r3_");

        try {
            // The count returned comes from AmReinoModelos. Each actor's pixel radius is looked up
            // by model name through raioPx.
            return AmReinoModelos.atores(quadro, buffers, LUZ, filtroFinal, null,
                    ator -> raioPx(ator.modelo));
        } catch (RuntimeException | LinkageError erro) {
            if (!avisou) { avisou = true;
                AmCliente.LOG.warn("[Amanhecer] reinos v3: os personagens r3 não desenharam: {}", erro.toString()); }
            return 0;
        }
    }

    /** Raio em pixels de cada modelo. */
    static double raioPx(String modelo) {
        // Prefix tests run first, then exact names. For example "r3_baleia_x" gives 70, while
        // "r3_raditz2" falls through to the default 40.
        if (modelo == null) return 40.0;
        if (modelo.startsWith("r3_baleia")) return 70.0;
        if (modelo.startsWith("r3_manta")) return 36.0;
        if ("r3_raditz".equals(modelo) || "r3_ginyu".equals(modelo)) return 46.0;
        return 40.0;
    }

    /* ====================================================================
       EFEITOS DE KI
       ==================================================================== */

    /** Desenha os efeitos de ki do quadro; falhas só são avisadas uma vez. */
    public static void eventos(AmPalcoQuadro quadro) {
        // This pre-scan returns early on frames with no known effect kind. Those frames neither
        // clear the batches nor touch the depth and blend state.
        if (quadro.est == null) return;

        boolean algum = false;
        for (AmMotor.EventoS ev : quadro.eventos()) {
            String tipo = ev.e().tipo;
            if ("golpe_ki".equals(tipo) || "vento".equals(tipo)
                    || "aureola".equals(tipo) || "jorro".equals(tipo)) { algum = true; break; }
        }
        if (!algum) return;

        // All five batches are emptied before queuing, so sprites from an earlier frame are never
        // drawn again.
        CORPO_BOLA.limpar(); CORPO_FEIXE.limpar(); ADD.limpar();
        RISCO.limpar();      ANEL.limpar();

        // Each event has its own try. A failing event stops only its own drawing, and whatever it
        // queued before the throw stays in the batches. Kinds the switch does not list fall
        // through with no effect.
        for (AmMotor.EventoS ev : quadro.eventos()) {
            try {
                switch (ev.e().tipo) {
                    case "golpe_ki" -> golpe(quadro, ev.e(), ev.idade());
                    case "vento"    -> vento(quadro, ev.e(), ev.idade());
                    case "aureola"  -> aureola(quadro, ev.e(), ev.idade());
                    case "jorro"    -> jorro(quadro, ev.e(), ev.idade());
                }
            } catch (RuntimeException erro) {
                if (!avisouFx) { avisouFx = true;
                    AmCliente.LOG.warn("[Amanhecer] reinos v3: um efeito {} falhou: {}",
                            ev.e().tipo, erro.toString()); }
            }
        }

        // Draw order is fixed: the alpha bodies come first, then additive glow, streaks and rings
        // on top. The streak batch reuses the beam texture.
        try {
            CORPO_BOLA.textura(AmPalcoLote.MANCHA()).desenhar(quadro);
            CORPO_FEIXE.textura(AmPalcoLote.FEIXE()).desenhar(quadro);
            ADD.textura(AmPalcoLote.BRILHO()).desenhar(quadro);
            RISCO.textura(AmPalcoLote.FEIXE()).desenhar(quadro);
            ANEL.textura(AmPalcoLote.ANEL()).desenhar(quadro);
        } catch (RuntimeException | LinkageError erro) {
            if (!avisouFx) { avisouFx = true;
                AmCliente.LOG.warn("[Amanhecer] reinos v3: os efeitos não desenharam: {}", erro.toString()); }
        } finally {
            // This runs even when drawing threw. It leaves depth test on, depth writes on and
            // blending off for whatever renders next.
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableBlend();
        }
    }

    /* ---------------------------------------------------------------- */
    /* Vetores                                                           */
    /* ---------------------------------------------------------------- */

    static double[] v(double x, double y, double z) { return new double[]{x, y, z}; }

    /**
     * Returns a new point a + d·s; neither input is changed.
     */
    static double[] mais(double[] a, double[] d, double s) {
        return new double[]{a[0] + d[0] * s, a[1] + d[1] * s, a[2] + d[2] * s};
    }

    /**
     * The result is not clamped: t=0 gives a, t=1 gives b, and values outside 0..1 extrapolate.
     */
    static double[] lerp(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t,
                a[2] + (b[2] - a[2]) * t};
    }

    static double[] menos(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    static double comp(double[] d) {
        return Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
    }

    /**
     * A near-zero vector returns straight up (0,1,0) instead of dividing by zero. For example
     * (3,0,4) has length 5 and becomes (0.6,0,0.8).
     */
    static double[] norm(double[] d) {
        double c = comp(d);
        if (c < 1e-9) return new double[]{0, 1, 0};
        return new double[]{d[0] / c, d[1] / c, d[2] / c};
    }

    /**
     * Cross product; for example cruz((1,0,0),(0,1,0)) = (0,0,1).
     */
    static double[] cruz(double[] a, double[] b) {
        return new double[]{a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2],
                a[0]*b[1] - a[1]*b[0]};
    }

    static double ponto3(double[] a, double[] b) {
        return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
    }

    /**
     * Clamps v into [a,b], assuming a ≤ b.
     */
    static double cl(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }

    static double eout(double u) { return AmPalcoRuido.eout(u); }
    static double ein(double u)  { return AmPalcoRuido.ein(u); }

    /**
     * Scratch array filled by e.pos inside ponto. Its values are copied into a new array before
     * ponto returns, so the next call may overwrite it.
     */
    private static final double[] TMP = new double[3];

    /** Lê um ponto do evento: uma âncora (com deslocamento) ou a multidão (`formacao`). */
    static double[] ponto(AmPalcoQuadro quadro, AmShow.Evento e, String chave) {
        // When the key's value is the string "formacao", the crowd centre is used, and this check
        // comes before any anchor lookup.
        if (e.cru.has(chave) && e.cru.get(chave).isJsonPrimitive()
                && "formacao".equals(e.cru.get(chave).getAsString())) {
            return formacao(quadro);
        }
        // An absent key gives null, and callers treat null as a reason to skip the effect.
        if (!e.cru.has(chave)) return null;
        // e.pos writes the offset into TMP and returns the anchor name. A null anchor or "o" makes
        // the offset absolute; any other name adds it to that anchor's position. For example,
        // anchor (10,0,5) plus offset (0,2,0) gives (10,2,5). The sum is then mapped from show
        // space to stage space.
        String ancora = e.pos(chave, TMP);
        double[] base = ancora != null && !"o".equals(ancora) ? AmCliente.ancora(ancora) : null;
        double[] soma = base == null ? new double[]{TMP[0], TMP[1], TMP[2]}
                : new double[]{base[0] + TMP[0], base[1] + TMP[1], base[2] + TMP[2]};
        return quadro.doShow(soma);
    }

    /** Centro da multidão, ou a origem se não houver. */
    static double[] formacao(AmPalcoQuadro quadro) {
        // The clone lets callers such as aureola shift the point without changing the frame's
        // stored vector.
        double[] c = quadro.vetor("multidao.centro");
        return c == null ? v(0, 0, 0) : c.clone();
    }

    /** Uma cor do efeito, linearizada. */
    static double[] cor(AmShow.Evento e, String chave, String padrao) {
        // The colour string is read through e.str with a fallback, then passed to
        // AmPalcoRuido.lin.
        return AmPalcoRuido.lin(e.str(chave, padrao), 1.0);
    }

    /** Aumenta a saturação elevando cada canal a 1.4. */
    static double[] sat(double[] c) {
        // For channels in 0..1, weak channels drop more than strong ones. For example
        // (1.0,0.5,0.2) becomes about (1.0,0.38,0.105).
        return new double[]{Math.pow(c[0], 1.4), Math.pow(c[1], 1.4), Math.pow(c[2], 1.4)};
    }

    /** Semente determinística a partir do tempo do evento. */
    static int semente(AmShow.Evento e, double mult) {
        // The seed is rounded and kept below 100000 in magnitude. For example t=12.5 with mult 997
        // gives 12462.5, which rounds to 12463. Each effect kind uses its own multiplier, so the
        // same start time still gives different seeds per kind.
        return (int) (Math.round(e.t * mult) % 100000L);
    }

    static void risco(AmPalcoQuadro quadro, AmPalcoLote lote, double[] p, double raio,
                      double comprimento, double[] dir, double r, double g, double b, double a) {
        // Draws a stroke centred on p with the given total length along dir and the same radius at
        // both ends. A zero dir becomes vertical through norm.
        double[] u = norm(dir);
        double meio = comprimento * 0.5;
        lote.traco(quadro, p[0] - u[0] * meio, p[1] - u[1] * meio, p[2] - u[2] * meio,
                p[0] + u[0] * meio, p[1] + u[1] * meio, p[2] + u[2] * meio,
                raio, raio, r, g, b, a);
    }

    /** Um ponto luminoso: corpo saturado, núcleo que esbranquiça e halo. */
    static void brilho(AmPalcoQuadro quadro, double[] p, double tamanho, double[] cor,
                       double forca) {
        // Very weak glows skip the alpha body. When drawn, its alpha is 0.7·forca, capped at 0.7.
        if (forca > 0.05) {
            double[] s = sat(cor);
            CORPO_BOLA.sprite(quadro, p[0], p[1], p[2], tamanho * 0.9,
                    s[0] * 0.9, s[1] * 0.9, s[2] * 0.9, Math.min(0.7, 0.7 * forca));
        }
        // The core is 0.45 of the size. Its colour is pushed past 1 and given a small white bias
        // scaled by forca, so it turns whiter as forca rises. Two wider, dimmer halos follow at 1×
        // and 2.4×.
        ADD.sprite(quadro, p[0], p[1], p[2], tamanho * 0.45,
                cor[0] * 2.4 * forca + 0.12 * forca, cor[1] * 2.4 * forca + 0.11 * forca,
                cor[2] * 2.4 * forca + 0.10 * forca, 1.0);
        ADD.sprite(quadro, p[0], p[1], p[2], tamanho, cor[0] * 1.1 * forca,
                cor[1] * 1.1 * forca, cor[2] * 1.1 * forca, 0.85);
        ADD.sprite(quadro, p[0], p[1], p[2], tamanho * 2.4, cor[0] * 0.28 * forca,
                cor[1] * 0.28 * forca, cor[2] * 0.28 * forca, 0.60);
    }

    /** Um feixe entre dois pontos: camadas de riscos, grãos correndo e uma espiral em volta. */
    static void feixe(AmPalcoQuadro quadro, double[] de, double[] para, double raio,
                      double[] cor, double[] cor2, double forca, double idade, int semente) {
        // Beams shorter than 0.05 draw nothing. This also keeps the later divisions by length
        // meaningful.
        double[] dir = menos(para, de);
        double comp = comp(dir);
        if (comp < 0.05) return;
        double[] meio = lerp(de, para, 0.5);
        double[] s = sat(cor);
        // Two sines flicker every radius by roughly ±13%. The seed offsets the phase of the first
        // sine, so neighbouring beams flicker differently.
        double tremor = 1.0 + 0.08 * Math.sin(idade * 47.0 + semente)
                + 0.05 * Math.sin(idade * 83.0);

        // Four layers go from wide to narrow: an alpha body at 2.3r, a dim additive sheath at
        // 4.2r, a bright band at 1.9r, and a near-white core at 0.8r from cor2. Lengths of
        // 104–115% of the span let the layers overlap the endpoints.
        risco(quadro, CORPO_FEIXE, meio, raio * 2.3 * tremor, comp * 1.1, dir,
                s[0] * 0.9, s[1] * 0.9, s[2] * 0.9, 0.78 * forca);
        risco(quadro, RISCO, meio, raio * 4.2 * tremor, comp * 1.15, dir,
                cor[0] * 0.45 * forca, cor[1] * 0.45 * forca, cor[2] * 0.45 * forca, 0.70);
        risco(quadro, RISCO, meio, raio * 1.9 * tremor, comp * 1.08, dir,
                cor[0] * 1.7 * forca, cor[1] * 1.7 * forca, cor[2] * 1.7 * forca, 0.95);
        risco(quadro, RISCO, meio, raio * 0.8 * tremor, comp * 1.04, dir,
                (cor2[0] * 2.0 + 0.12) * forca, (cor2[1] * 2.0 + 0.12) * forca,
                (cor2[2] * 2.0 + 0.12) * forca, 1.0);

        // One grain per 3 units, clamped to 3..18. For example a length of 30 gives 10 grains, and
        // a length of 100 gives 18.
        int grao = Math.min(18, Math.max(3, (int) Math.round(comp / 3.0)));
        for (int i = 0; i < grao; i++) {
            // Each grain slides from de to para 2.8 times per second and wraps around. Grains are
            // spread evenly by i/grao, with up to 0.3 of hashed jitter.
            double t = (idade * 2.8 + (double) i / grao
                    + AmPalcoRuido.hash(semente, i) * 0.3) % 1.0;
            double r = raio * (0.8 + 0.5 * AmPalcoRuido.hash(semente, i, 3));
            double[] p = lerp(de, para, t);
            ADD.sprite(quadro, p[0], p[1], p[2], r, (cor2[0] * 1.6 + 0.2) * forca,
                    (cor2[1] * 1.6 + 0.2) * forca, (cor2[2] * 1.6 + 0.2) * forca, 0.8);
        }

        // Builds two unit vectors p and q perpendicular to the axis. The helper vector switches to
        // X when the axis is nearly vertical, which keeps the cross product from going to zero.
        double[] eixo = norm(dir);
        double[] u = Math.abs(eixo[1]) < 0.9 ? v(0, 1, 0) : v(1, 0, 0);
        double[] p = norm(cruz(eixo, u));
        double[] q = cruz(eixo, p);
        // One spiral point per 1.5 units, at most 24. A beam shorter than about 0.75 gets none.
        int rosca = Math.min(24, (int) Math.round(comp / 1.5));
        for (int i = 0; i < rosca; i++) {
            double t = (double) i / rosca;
            // The phase grows along the beam and falls with time, so the helix appears to travel
            // along it, at radius 1.1r.
            double fase = t * comp * 1.3 - idade * 14.0 + semente;
            double[] c = mais(mais(lerp(de, para, t), p, Math.cos(fase) * raio * 1.1),
                    q, Math.sin(fase) * raio * 1.1);
            ADD.sprite(quadro, c[0], c[1], c[2], raio * 0.5, cor[0] * 0.9 * forca,
                    cor[1] * 0.9 * forca, cor[2] * 0.9 * forca, 0.6);
        }
    }

    /** A carga na mão: brilho crescendo e riscos convergindo para o ponto. */
    static void carga(AmPalcoQuadro quadro, double[] p, double u, double raio,
                      double[] cor, int semente, double forca) {
        // u is charge progress from 0 to 1. The radius grows from 0.4r toward 2.2r as eout(u)
        // rises from 0 to 1, with a fast 12% wobble.
        double r = raio * (0.4 + 1.8 * eout(u)) * (1.0 + 0.12 * Math.sin(u * 60.0 + semente));
        brilho(quadro, p, r, cor, forca * (0.5 + 0.8 * u));

        // The streak count comes from quadro.pedir for a request of 14.
        int n = quadro.pedir(14);
        for (int i = 0; i < n; i++) {
            // Each streak reseeds from its index, so it draws the same random values every frame
            // and only u moves it. As fase nears 1 the streak closes in on p and gets brighter.
            AmMotor.Mulberry rng = AmPalcoRuido.semente(semente + i * 977L);
            double fase = (u * (1.5 + rng.proximo()) + rng.proximo()) % 1.0;
            double longe = (1.0 - fase) * raio * (5.0 + 4.0 * rng.proximo());
            double[] dir = norm(v(rng.proximo() - 0.5, rng.proximo() - 0.5,
                    rng.proximo() - 0.5));
            double[] at = mais(p, dir, longe);
            risco(quadro, RISCO, at, raio * 0.32, raio * 0.32 * 4.0, dir,
                    cor[0] * 1.8 * forca * fase, cor[1] * 1.8 * forca * fase,
                    cor[2] * 1.8 * forca * fase, 0.9);
        }
    }

    /** O estouro de um impacto: clarão, anel e fagulhas. */
    static void estouro(AmPalcoQuadro quadro, double[] p, double u, double tamanho,
                        double[] cor, int semente, double forca) {
        // u outside 0..1 draws nothing. forte = (1−u)^1.6 fades the burst; for example u=0.5 gives
        // about 0.33.
        if (u < 0 || u > 1) return;
        double forte = Math.pow(1.0 - u, 1.6);
        double r = tamanho * (0.8 + 2.2 * eout(u));
        ADD.sprite(quadro, p[0], p[1], p[2], r * 0.5, cor[0] * 3.0 * forca * forte,
                cor[1] * 3.0 * forca * forte, cor[2] * 3.0 * forca * forte, 1.0);
        ADD.sprite(quadro, p[0], p[1], p[2], r * 1.2, cor[0] * 1.2 * forca * forte,
                cor[1] * 1.2 * forca * forte, cor[2] * 1.2 * forca * forte, 0.85);
        ADD.sprite(quadro, p[0], p[1], p[2], r * 2.6, cor[0] * 0.30 * forca * forte,
                cor[1] * 0.30 * forca * forte, cor[2] * 0.30 * forca * forte, 0.6);
        // The shock ring is drawn only for bursts larger than 1.6.
        if (tamanho > 1.6) {
            ANEL.sprite(quadro, p[0], p[1], p[2], tamanho * (1.0 + 4.0 * eout(u)),
                    cor[0] * 1.1 * forca * forte, cor[1] * 1.1 * forca * forte,
                    cor[2] * 1.1 * forca * forte, 0.6);
        }
        int n = quadro.pedir(22);
        for (int i = 0; i < n; i++) {
            AmMotor.Mulberry rng = AmPalcoRuido.semente(semente + i * 613L);
            // Subtracting 0.35 from vy instead of 0.5 tilts the sparks upward. The 1e-9 keeps
            // normalisation finite for a zero draw.
            double vx = rng.proximo() - 0.5, vy = rng.proximo() - 0.35, vz = rng.proximo() - 0.5;
            double c = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-9;
            double vel = tamanho * (6.0 + 8.0 * rng.proximo());
            vx = vx / c * vel; vy = vy / c * vel; vz = vz / c * vel;
            // Position falls by 4t²·tamanho, and the stroke direction uses the matching derivative
            // vy − 8t·tamanho, so each spark's streak follows its curve.
            double t = u * 0.9;
            double[] at = v(p[0] + vx * t, p[1] + vy * t - 4.0 * t * t * tamanho,
                    p[2] + vz * t);
            risco(quadro, RISCO, at, tamanho * 0.22, tamanho * 0.22 * 3.2,
                    v(vx, vy - 8.0 * t * tamanho, vz),
                    cor[0] * 2.2 * forca * forte, cor[1] * 2.2 * forca * forte,
                    cor[2] * 2.2 * forca * forte, 1.0);
        }
    }

    /* ====================================================================
       golpe_ki — disparos de ki por estilo: feixe, bola, disco, estouro,
       cometa, rajada e choque.
       ==================================================================== */

    /** `de`/`para`: uma âncora, `o`, ou a multidão (`formacao`). */
    static void golpe(AmPalcoQuadro quadro, AmShow.Evento e, double idade) {
        // Both endpoints are required; either one missing skips the effect.
        double[] de = ponto(quadro, e, "de");
        double[] para = ponto(quadro, e, "para");
        if (de == null || para == null) return;

        double[] cor = cor(e, "cor", "#5fd2ff");
        double[] cor2 = cor(e, "cor2", "#e6fbff");
        String estilo = e.str("estilo", "feixe");
        double raio = e.num("raio", 0.8);
        /* cometa e estouro não têm carga por padrão. */
        double carga = e.num("carga", ("cometa".equals(estilo) || "estouro".equals(estilo))
                ? 0.0 : 0.6);
        // The carga default set just above is 0 for cometa and estouro and 0.6 for every other
        // style.
        double dur = e.num("dur", 2.4);
        int semente = semente(e, 997.0);
        // fade stays at 1 until 0.35 s before dur, then falls to 0 at dur. For example dur 2.4 and
        // idade 2.2 give 0.2/0.35 ≈ 0.57.
        double fade = Math.min(1.0, (dur - idade) / 0.35);

        // The charge phase maps idade onto 0..1 of carga at the origin point. With carga 0 it
        // never runs.
        if (idade < carga) carga(quadro, de, idade / carga, raio, cor, semente, 1.0);

        // An unknown estilo draws nothing beyond the charge.
        switch (estilo) {
            case "feixe" -> {
                // The tip reaches para within 0.16 s after the charge. Impact effects then run for
                // 0.9 s. In the last 0.35 s the tail moves toward para at 1−fade; for example fade
                // 0.5 puts the tail at the midpoint.
                double ext = 0.16;
                double t = idade - carga;
                if (t < 0) return;
                double s = eout(t / ext);
                double me = Math.max(0.0, fade);
                double[] ponta = lerp(de, para, s);
                double[] cauda = fade < 1.0 ? lerp(de, para, 1.0 - fade) : de;
                feixe(quadro, cauda, ponta, raio, cor, cor2, me, idade, semente);
                brilho(quadro, de, raio * 2.2, cor, 0.9 * me);
                brilho(quadro, ponta, raio * 3.2, cor, 1.1 * me);
                if (t >= ext) {
                    estouro(quadro, para, (t - ext) / 0.9, raio * 1.6, cor,
                            semente + 5, 1.0);
                    brilho(quadro, para, raio * (4.0 + 0.6 * Math.sin(idade * 30.0)),
                            cor, 0.8 * me);
                }
            }
            case "bola", "disco" -> {
                // Flight lasts voo seconds. The path blends 35% ein with 65% linear, and a
                // trailing point 0.18 behind in s forms a streak at least 1.4r long.
                double voo = e.num("voo", 0.55);
                double t = idade - carga;
                if (t < 0) return;
                double s = cl(t / voo, 0.0, 1.0);
                double arco = e.num("arco", 0.0);
                if (s < 1.0) {
                    double u = ein(s) * 0.35 + s * 0.65;
                    double[] p = emArco(de, para, u, arco);
                    double up = Math.max(0, s - 0.18);
                    up = Math.max(0.0, ein(up) * 0.35 + up * 0.65);
                    double[] ponta = emArco(de, para, up, arco);
                    double[] dir = menos(p, ponta);
                    double L = Math.max(raio * 1.4, comp(dir));
                    risco(quadro, RISCO, lerp(p, ponta, 0.5), raio * 1.4, L, dir,
                            cor[0] * 1.4, cor[1] * 1.4, cor[2] * 1.4, 0.9);
                    if ("disco".equals(estilo)) {
                        // The disc is 10 sprites spinning at 30 rad/s on a horizontal circle of
                        // radius 1.6r, plus a ring around them.
                        double g = idade * 30.0;
                        for (int i = 0; i < 10; i++) {
                            double a = g + i / 10.0 * Math.PI * 2;
                            ADD.sprite(quadro, p[0] + Math.cos(a) * raio * 1.6, p[1],
                                    p[2] + Math.sin(a) * raio * 1.6,
                                    raio * 0.55, cor2[0] * 2.0 + 0.2, cor2[1] * 2.0 + 0.2,
                                    cor2[2] * 2.0 + 0.2, 0.9);
                        }
                        ANEL.sprite(quadro, p[0], p[1], p[2], raio * 3.6,
                                cor[0] * 1.4, cor[1] * 1.4, cor[2] * 1.4, 0.9);
                    } else {
                        brilho(quadro, p, raio * 3.4, cor, 1.2);
                    }
                } else {
                    // After arrival, a 0.9 s impact at para uses a slightly larger size and force.
                    estouro(quadro, para, (t - voo) / 0.9, raio * 1.8, cor,
                            semente + 9, 1.1);
                }
            }
            // Progress is idade over dur, with dur floored at 0.3 s, so very short durations still
            // give a visible burst.
            case "estouro" -> estouro(quadro, para,
                    idade / Math.max(0.3, dur), raio * 2.2, cor, semente + 13, 1.2);
            case "cometa" -> {
                // The comet's position uses idade directly, not idade − carga, so any carga given
                // only draws a charge and does not delay the flight.
                double voo = e.num("voo", 2.0);
                double s = idade / voo;
                if (s < 0 || s > 1) return;
                double[] p = lerp(de, para, s);
                double[] d = norm(menos(para, de));
                // The trail defaults to 14r. vivo fades in over the first 8% and out over the last
                // 10%; for example s=0.04 gives 0.5.
                double L = e.num("rastro", 14.0 * raio);
                double vivo = Math.min(1.0, s / 0.08) * Math.min(1.0, (1.0 - s) / 0.10);
                // cab is the trail's centre, half its length behind the head, so the stroke ends
                // at the head.
                double[] cab = mais(p, d, -L * 0.5);
                double[] s2 = sat(cor);
                risco(quadro, CORPO_FEIXE, cab, raio * 1.8, L, d,
                        s2[0] * 0.9, s2[1] * 0.9, s2[2] * 0.9, 0.55 * vivo);
                risco(quadro, RISCO, cab, raio * 2.6, L, d, cor[0] * 1.2 * vivo,
                        cor[1] * 1.2 * vivo, cor[2] * 1.2 * vivo, 0.8);
                risco(quadro, RISCO, mais(p, d, -L * 0.2), raio * 1.0, L * 0.4, d,
                        (cor2[0] * 2.0 + 0.1) * vivo, (cor2[1] * 2.0 + 0.1) * vivo,
                        (cor2[2] * 2.0 + 0.1) * vivo, 1.0);
                ADD.sprite(quadro, p[0], p[1], p[2], raio * 2.2, cor[0] * 1.8 * vivo,
                        cor[1] * 1.8 * vivo, cor[2] * 1.8 * vivo, 0.9);
                // Particles are shed up to 1.2L behind the head. Their sideways spread grows with
                // fase while their brightness falls.
                int n = quadro.pedir(16);
                for (int i = 0; i < n; i++) {
                    AmMotor.Mulberry rng = AmPalcoRuido.semente(semente + i * 389L);
                    double fase = (idade * (1.4 + rng.proximo()) + rng.proximo()) % 1.0;
                    double[] seguinte = mais(p, d, -L * fase * 1.2);
                    seguinte[0] += (rng.proximo() - 0.5) * raio * 3.0 * fase;
                    seguinte[1] += (rng.proximo() - 0.5) * raio * 3.0 * fase;
                    seguinte[2] += (rng.proximo() - 0.5) * raio * 3.0 * fase;
                    ADD.sprite(quadro, seguinte[0], seguinte[1], seguinte[2],
                            raio * 0.35, cor[0] * 2.0 * vivo * (1.0 - fase),
                            cor[1] * 2.0 * vivo * (1.0 - fase),
                            cor[2] * 2.0 * vivo * (1.0 - fase), 1.0);
                }
            }
            case "rajada" -> {
                // The shot count defaults to 6 and is capped at 14. Each shot fires 0.11 s after
                // the previous one. Its target is jittered inside a cube of side abre around para,
                // and seeding by index keeps that target fixed from frame to frame.
                int n = Math.min((int) e.num("n", 6), 14);
                double voo = e.num("voo", 0.42);
                double abre = e.num("abre", 3.0);
                for (int i = 0; i < n; i++) {
                    AmMotor.Mulberry rng = AmPalcoRuido.semente(semente + i * 211L);
                    double atraso = i * 0.11;
                    double t = idade - carga - atraso;
                    if (t < 0) continue;
                    double[] alvo = v(para[0] + (rng.proximo() - 0.5) * abre,
                            para[1] + (rng.proximo() - 0.5) * abre,
                            para[2] + (rng.proximo() - 0.5) * abre);
                    double s = t / voo;
                    if (s < 1.0) {
                        double[] p = lerp(de, alvo, s);
                        // The tail sits 0.25 behind in s, clamped at de, so the streak grows from
                        // zero at launch.
                        double[] up = lerp(de, alvo, Math.max(0, s - 0.25));
                        double[] dir = menos(p, up);
                        risco(quadro, RISCO, lerp(p, up, 0.5), raio * 0.9,
                                Math.max(raio * 0.9, comp(dir)), dir,
                                cor[0] * 1.6, cor[1] * 1.6, cor[2] * 1.6, 0.9);
                        brilho(quadro, p, raio * 1.4, cor, 1.0);
                        // A muzzle flash at de fades out over each shot's first 0.08 s.
                        if (t < 0.08) brilho(quadro, de, raio * 1.8, cor, 1.0 - t / 0.08);
                    } else {
                        // Each shot ends in a 0.6 s impact at its own target.
                        estouro(quadro, alvo, (t - voo) / 0.6, raio * 1.1, cor,
                                semente + i * 31, 0.9);
                    }
                }
            }
            case "choque" -> {
                // Two beams start from de and de2 (de2 falls back to para) and meet at X. cor3
                // falls back to cor2, then to the yellow default.
                double[] de2 = ponto(quadro, e, "de2");
                if (de2 == null) de2 = para;
                double[] cor3 = AmPalcoRuido.lin(e.str("cor3", e.str("cor2", "#ffd36a")),
                        1.0);
                double t = idade - carga;
                double ext = 0.2;
                // The second side shows its own charge at de2 in cor3, with a different seed.
                if (idade < carga) carga(quadro, de2, idade / carga, raio, cor3, semente + 3, 1.0);
                if (t < 0) return;
                double[] eixo = menos(de2, de);
                double L = comp(eixo);
                eixo = norm(eixo);
                // The clash lasts until 0.7 s before dur, and the final explosion fills that last
                // 0.7 s.
                double fimExp = dur - 0.7;
                /* O ponto de encontro oscila ao longo do eixo e, com o tempo,
                   pende para um lado; `vence` == 2 inverte esse lado. */
                double emp = e.num("empurra", 0.18) * L;
                // Only the value 2 flips the drift side; any other value keeps it.
                double vence = e.num("vence", 1) == 2.0 ? -1.0 : 1.0;
                // The offset is emp times an oscillation plus a drift from −0.2 to +0.2 over the
                // clash. For example L=20 gives emp 3.6, and the drift spans ±0.72.
                double desl = emp * (Math.sin(idade * 2.6) * 0.6 + Math.sin(idade * 6.3) * 0.25
                        + 0.4 * (cl((idade - carga) / (fimExp - carga), 0.0, 1.0) - 0.5) * vence);
                // The meeting point moves from para along the de→de2 axis.
                double[] X = mais(para, eixo, desl);
                // Both beam heads grow to X over the first 0.2 s after the charge.
                double[] h1 = lerp(de, X, eout(t / ext));
                double[] h2 = lerp(de2, X, eout(t / ext));
                // The average of both colours tints the central glow.
                double[] mix = {(cor[0] + cor3[0]) / 2.0, (cor[1] + cor3[1]) / 2.0,
                        (cor[2] + cor3[2]) / 2.0};
                boolean vivo = idade < fimExp;
                if (vivo) {
                    feixe(quadro, de, h1, raio, cor, cor2, 1.0, idade, semente);
                    feixe(quadro, de2, h2, raio, cor3, cor2, 1.0, idade, semente + 1);
                    brilho(quadro, de, raio * 2.0, cor, 0.9);
                    brilho(quadro, de2, raio * 2.0, cor3, 0.9);
                }
                if (t >= ext && vivo) {
                    double pulso = 1.0 + 0.25 * Math.sin(idade * 21.0) + 0.12 * Math.sin(idade * 37.0);
                    brilho(quadro, X, raio * 5.0 * pulso, mix, 1.3);
                    int n = quadro.pedir(26);
                    for (int i = 0; i < n; i++) {
                        AmMotor.Mulberry rng = AmPalcoRuido.semente(semente + i * 401L);
                        double fase = (idade * (1.2 + rng.proximo()) + rng.proximo()) % 1.0;
                        double[] dir = v(rng.proximo() - 0.5, rng.proximo() - 0.5,
                                rng.proximo() - 0.5);
                        // Removing the axis component keeps every spark in the plane perpendicular
                        // to the beams, so sparks fly sideways out to 14r.
                        double pe = ponto3(dir, eixo);
                        dir = norm(mais(dir, eixo, -pe));
                        double[] at = mais(X, dir, raio * 14.0 * fase);
                        double[] cc = rng.proximo() < 0.5 ? cor : cor3;
                        risco(quadro, RISCO, at, raio * 0.4, raio * 0.4 * 3.5, dir,
                                cc[0] * 2.0 * (1.0 - fase), cc[1] * 2.0 * (1.0 - fase),
                                cc[2] * 2.0 * (1.0 - fase), 1.0);
                    }
                    // The ring shows during alternate 1/6 s windows. fr cycles three times per
                    // second, growing the ring from 6r to 16r as it fades.
                    if ((int) Math.floor(idade * 6.0) % 2 == 0) {
                        double fr = (idade * 3.0) % 1.0;
                        ANEL.sprite(quadro, X[0], X[1], X[2], raio * (6.0 + 10.0 * fr),
                                cor[0] * 0.8, cor[1] * 0.8, cor[2] * 0.8, 0.6 * (1.0 - fr));
                    }
                }
                if (!vivo) {
                    /* explosão final no ponto de encontro, com as duas cores misturadas. */
                    double[] cc = { Math.max(cor[0], cor3[0]), (cor[1] + cor3[1]) / 2.0,
                            Math.min(cor[2], cor3[2]) * 0.6 + 0.1 };
                    // The final colour takes the larger red, the mean green and a reduced blue,
                    // and the burst runs over 0.7 s.
                    estouro(quadro, X, (idade - fimExp) / 0.7, raio * 4.0, cc,
                            semente + 77, 1.3);
                }
            }
        }
    }

    /**
     * Lifts y by arco·sin(πu): zero at both ends and full arco at the middle. For example u=0.5
     * with arco 4 gives +4.
     */
    static double[] emArco(double[] de, double[] para, double u, double arco) {
        double[] p = lerp(de, para, u);
        p[1] += Math.sin(Math.PI * u) * arco;
        return p;
    }

    /* ====================================================================
       vento — rajada de riscos que varre o ponto na direção `dir`.
       ==================================================================== */
    static void vento(AmPalcoQuadro quadro, AmShow.Evento e, double idade) {
        // Without a position the effect is skipped.
        double[] pos = ponto(quadro, e, "pos");
        if (pos == null) return;

        double[] dir = v(1, 0, 0);
        // Only an array of at least three numbers sets the direction. Otherwise +X is used as is,
        // without the show-to-stage mapping.
        if (e.cru.has("dir") && e.cru.get("dir").isJsonArray()
                && e.cru.getAsJsonArray("dir").size() >= 3) {
            JsonArray d = e.cru.getAsJsonArray("dir");
            /* a direção vem no espaço do show; converte para o do palco. */
            dir = norm(AmPalcoQuadro.dirDoShow(
                    new double[]{d.get(0).getAsDouble(), d.get(1).getAsDouble(),
                            d.get(2).getAsDouble()}));
        }
        double[] cor = cor(e, "cor", "#ffe3a0");
        double[] s2 = sat(cor);
        double dur = e.num("dur", 1.4);
        double larg = e.num("larg", 30.0);
        double alt = e.num("alt", 8.0);
        // The count defaults to 24, is capped at 60, and is then passed through quadro.pedir.
        int n = quadro.pedir(Math.min((int) e.num("n", 24), 60));
        int sem = semente(e, 991.0);

        // This is the horizontal side vector. For a vertical dir the cross product is zero and
        // norm returns (0,1,0).
        double[] lado = norm(cruz(dir, v(0, 1, 0)));
        for (int i = 0; i < n; i++) {
            AmMotor.Mulberry rng = AmPalcoRuido.semente(sem + i * 173L);
            // Each streak starts at a random time within the first 35% of dur and lives 60% of
            // dur, so all streaks finish by 95%. Over its life it sweeps from −0.8·larg to
            // +0.8·larg along dir.
            double t0 = rng.proximo() * dur * 0.35;
            double u = (idade - t0) / (dur * 0.6);
            if (u < 0 || u > 1) continue;
            double rl = rng.proximo(), ra = rng.proximo();
            double[] p = mais(mais(pos, dir, (u - 0.5) * larg * 1.6),
                    lado, (rl - 0.5) * larg);
            p[1] += (ra - 0.5) * alt + Math.sin(u * 6.0 + i) * 0.6;
            double r1 = rng.proximo(), r2 = rng.proximo(), r3 = rng.proximo();
            // Strength follows sin(πu), peaking mid-life, with a per-streak scale of 0.55–1.
            double forca = Math.sin(Math.PI * u) * (0.55 + 0.45 * r1);
            double compF = 5.0 + 9.0 * r2;
            double grossF = 0.45 + 0.35 * r3;
            /* o traço ondula verticalmente em torno da direção. */
            double[] dd = v(dir[0], dir[1] + Math.cos(u * 6.0 + i) * 0.12, dir[2]);
            risco(quadro, RISCO, p, grossF, compF, dd,
                    cor[0] * 1.9 * forca, cor[1] * 1.9 * forca, cor[2] * 1.9 * forca, 0.9);
            // Every third streak also gets a wider alpha body.
            if (i % 3 == 0) {
                risco(quadro, CORPO_FEIXE, p, grossF * 1.6, compF, dir,
                        s2[0] * 0.95, s2[1] * 0.95, s2[2] * 0.95, 0.35 * forca);
            }
        }
    }

    /* ====================================================================
       aureola — anel de luz em volta de um ator, ou sobre um ponto com
       riscos caindo.
       ==================================================================== */
    static void aureola(AmPalcoQuadro quadro, AmShow.Evento e, double idade) {
        double dur = e.num("dur", 3.0);
        double raio = e.num("raio", 14.0);
        double alt = e.num("alt", 6.0);
        double u = idade / dur;
        double[] cor = cor(e, "cor", "#ffd36a");

        // A named actor selects actor mode; without one, the ring sits over a point.
        String ator = e.str("ator", null);
        double[] base;
        // Actor mode needs the actor present with visibility at least 0.3. The ring sits alt above
        // the actor and uses 16 sprites of size 0.55r.
        if (ator != null) {
            AmMotor.AtorS a = quadro.ator(ator);
            if (a == null || a.vis < 0.3) return;
            base = quadro.doShow(a.pos);
            base[1] += alt;
        } else {
            // Point mode uses alvo or the crowd centre, and falls back to the crowd centre if alvo
            // cannot be resolved. The ring starts 18 units higher and eases down as u/0.4 grows.
            base = e.cru.has("alvo") ? ponto(quadro, e, "alvo") : formacao(quadro);
            if (base == null) base = formacao(quadro);
            base[1] += alt + 18.0 * (1.0 - eout(u / 0.4));
        }

        // fade combines AmPalcoRuido.ss of a ramp-in over the first 15% of u and a ramp-out over
        // the last 20%.
        double fade = AmPalcoRuido.ss(u / 0.15) * (1.0 - AmPalcoRuido.ss((u - 0.8) / 0.2));
        double pulso = 1.0 + 0.15 * Math.sin(idade * 9.0);
        int n = ator != null ? 16 : quadro.pedir(84);
        double g = idade * 0.9;
        double tam = ator != null ? raio * 0.55 : 2.3;
        // The ring turns at 0.9 rad/s.
        for (int i = 0; i < n; i++) {
            double a = g + (double) i / n * Math.PI * 2.0;
            double px = base[0] + Math.cos(a) * raio;
            double pz = base[2] + Math.sin(a) * raio;
            ADD.sprite(quadro, px, base[1], pz, tam, cor[0] * 2.2 * fade * pulso,
                    cor[1] * 2.2 * fade * pulso, cor[2] * 2.2 * fade * pulso, 1.0);
            ADD.sprite(quadro, px, base[1], pz, tam * 2.6, cor[0] * 0.5 * fade,
                    cor[1] * 0.5 * fade, cor[2] * 0.5 * fade, 0.7);
        }
        // Actor mode draws only the ring.
        if (ator != null) return;

        /* riscos caindo dentro do anel. */
        int m = quadro.pedir(30);
        for (int i = 0; i < m; i++) {
            // Seeds come from the index alone, not from the event, so every point-mode aura shares
            // one streak pattern. The square root spreads points evenly over the disc's area.
            AmMotor.Mulberry rng = AmPalcoRuido.semente(i * 71L + 5);
            double a = rng.proximo() * Math.PI * 2.0;
            double rr = raio * Math.sqrt(rng.proximo());
            double ra = rng.proximo(), rb = rng.proximo();
            // Each streak falls from the ring down alt+4 and repeats, dimming as it falls.
            double fase = (idade * (0.5 + ra * 0.5) + rb) % 1.0;
            double[] p = v(base[0] + Math.cos(a) * rr, base[1] - fase * (alt + 4.0),
                    base[2] + Math.sin(a) * rr);
            risco(quadro, RISCO, p, 0.3, 0.3 * 6.0, v(0, -1, 0),
                    cor[0] * 1.8 * fade * (1.0 - fase), cor[1] * 1.8 * fade * (1.0 - fase),
                    cor[2] * 1.8 * fade * (1.0 - fase), 0.9);
        }
    }

    /* ====================================================================
       jorro — fagulhas subindo e caindo em volta do ponto, com brilho e
       anel no chão.
       ==================================================================== */
    static void jorro(AmPalcoQuadro quadro, AmShow.Evento e, double idade) {
        // Without a position the effect is skipped.
        double[] pos = ponto(quadro, e, "pos");
        if (pos == null) return;
        double[] cor = cor(e, "cor", "#d8f6ff");
        double dur = e.num("dur", 1.8);
        double alt = e.num("alt", 14.0);
        double r = e.num("raio", 3.0);
        double u = idade / dur;
        int sem = semente(e, 733.0);

        int n = quadro.pedir(90);
        for (int i = 0; i < n; i++) {
            AmMotor.Mulberry rng = AmPalcoRuido.semente(sem + i * 59L);
            double t0 = rng.proximo() * 0.25;
            double t = idade - t0;
            if (t < 0) continue;
            // With y = v0·t − 11t² (gravity 22), v0 = √(2·22·alt) peaks exactly at alt. For
            // example alt 14 gives about 24.8, which is then scaled by 0.55–1.
            double v0 = Math.sqrt(2 * 22.0 * alt) * (0.55 + 0.45 * rng.proximo());
            double a = rng.proximo() * Math.PI * 2;
            double vr = r * (0.6 + 1.6 * rng.proximo());
            double y = v0 * t - 11.0 * t * t;
            // Sparks more than 0.5 below the origin are dropped.
            if (y < -0.5) continue;
            double rk = rng.proximo(), rw = rng.proximo();
            // Brightness falls linearly with u, with a per-spark factor of 0.6–1.
            double k = (1.0 - u) * (0.6 + 0.4 * rk);
            double[] p = v(pos[0] + Math.cos(a) * vr * t, pos[1] + y,
                    pos[2] + Math.sin(a) * vr * t);
            double w = 0.35 + 0.3 * rw;
            // The stroke direction is the spark's velocity, so each streak follows its arc.
            risco(quadro, RISCO, p, w, w * 2.6,
                    v(Math.cos(a) * vr, v0 - 22.0 * t, Math.sin(a) * vr),
                    cor[0] * 1.4 * k, cor[1] * 1.4 * k, cor[2] * 1.4 * k, 0.9);
        }
        // The ground glow grows from 3r to 8r across dur as it fades.
        ADD.sprite(quadro, pos[0], pos[1] + 1.0, pos[2], r * 5.0 * (0.6 + u),
                cor[0] * 0.35 * (1.0 - u), cor[1] * 0.35 * (1.0 - u), cor[2] * 0.35 * (1.0 - u), 0.7);
        // The floor ring of 28 sprites expands from 1.2r by up to 5r, with angles jittered by hash
        // up to 0.2 rad.
        double ra = r * (1.2 + 5.0 * eout(u));
        double ka = (1.0 - u) * 0.9;
        for (int i = 0; i < 28; i++) {
            double a = i / 28.0 * Math.PI * 2 + AmPalcoRuido.hash(sem, i) * 0.2;
            ADD.sprite(quadro, pos[0] + Math.cos(a) * ra, pos[1] + 0.25,
                    pos[2] + Math.sin(a) * ra, r * 0.9,
                    cor[0] * ka, cor[1] * ka, cor[2] * ka, 0.75);
        }
    }
}
