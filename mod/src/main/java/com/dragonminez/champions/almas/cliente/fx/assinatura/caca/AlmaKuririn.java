package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/**
 * Kienzan — Kuririn. O disco de energia se forma sobre a cabeca, vai ate o alvo e passa por ele
 * seguindo o rumo, encolhendo ate sumir. Layers: CORPOS o disco, EFEITO o contorno, as rebarbas, o
 * rastro, as faiscas e o corte no alvo.
 */
final class AlmaKuririn extends CacaAlma {

    @Override String nomeClipe() { return "almas.kuririn_kienzan"; }

    // ----- cores do disco ---------------------------------------------------------------------------

    private static final int C1    = 0xFFFB7D;     // amarelo claro
    private static final int C2    = 0xFFEA00;     // amarelo
    private static final int C3    = 0xFFFFFF;     // branco
    /** Dourado-quente do rastro do disco. */
    private static final int OURO  = 0xF2B800;

    private static final float TAM = 1.05F;        // tamanho cheio do disco
    private static final float FIM = 14.0F;        // o disco some
    private static final float PASSA = 13.0F;      // quanto o disco segue alem do alvo

    private static final int S_ZUMBE = 0;
    private static final int S_SAI = 1;
    private static final int F_CORTE = 2;

    // ----- onde o disco esta (ondeDuplo + alvo) -----------------------------------------------------

    /** O topo da cabeca — de onde o disco sai. */
    private static Vec3 topo(AlmaCenaInfo cena) {
        return cena.ondeDuplo().m_82520_(0.0, 2.45, 0.0);
    }

    /** A direcao em que o disco voa: do topo ate o alvo, ou a frente da cena sem alvo. */
    private static Vec3 rumo(AlmaCenaInfo cena) {
        Vec3 alvo = cena.alvo();
        if (alvo == null) return CacaDesenho.frente(cena);
        Vec3 d = alvo.m_82546_(topo(cena));
        // When the target nearly coincides with the head point, this falls back to the scene's
        // forward instead of normalizing a near-zero vector.
        return d.m_82556_() < 0.001 ? CacaDesenho.frente(cena) : d.m_82541_();
    }

    /**
     * Onde o disco esta no instante t. Fica no topo da cabeca ate 7, vai ate o alvo entre 7 e 9 e
     * depois segue o rumo, passando PASSA blocos alem do alvo ate 14.
     */
    private static Vec3 onde(AlmaCenaInfo cena, float t) {
        Vec3 de = topo(cena);
        Vec3 alvo = cena.alvo();
        // Without a target the disc stays on the head for the whole clip.
        if (alvo == null || t < 7.0F) return de;
        if (t <= 9.0F) {                                                           // da cabeca ao alvo
            return de.m_165921_(alvo, CacaDesenho.entrando(CacaDesenho.fracao(t, 7.0F, 9.0F)));
        }
        // After 9 the disc carries on from the target along rumo. Because rumo points from the
        // head to the target, the exit stays in line with the approach.
        float p = CacaDesenho.saindo(CacaDesenho.fracao(t, 9.0F, 14.0F));               // passa do alvo seguindo o rumo
        return alvo.m_82549_(rumo(cena).m_82490_(PASSA * p));
    }

    /** Tamanho: cheio e encolhe entre 11,5 e 14. */
    private static float tamanho(float t) {
        // When the eased term reaches 1, the disc is at 30% of full size: 1.05 × (1 − 0.7) =
        // 0.315.
        return TAM * (1.0F - 0.7F * CacaDesenho.entrando(CacaDesenho.fracao(t, 11.5F, 14.0F)));
    }

    // ----- camera -----------------------------------------------------------------------------------

    /** Inclinacao do disco em relacao ao plano voltado para o olho. */
    private static final double INCLINA = Math.toRadians(30.0);

    /** A horizontal que aponta do ponto para o olho. */
    private static Vec3 paraOlho(Vec3 de, Vec3 olho) {
        Vec3 h = new Vec3(olho.f_82479_ - de.f_82479_, 0.0, olho.f_82481_ - de.f_82481_);
        // Falls back to +Z when the eye is straight above or below the point, because the
        // horizontal then has no direction.
        return h.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : h.m_82541_();
    }

    // ----- corpo: so o disco ------------------------------------------------------------------------

    @Override public void corpos(AlmaCenaInfo cena, CacaKi.Estado estado, float t) {
        // The body exists only from 1 to FIM. The effects run until 16 so the cut can finish.
        if (t < 1.0F || t > FIM || cena.ondeDuplo() == null) return;
        Vec3 centro = onde(cena, t);

        // achatado e inclinado, com a face voltada para o olho
        Vec3 paraOlho = paraOlho(centro, CacaKi.olho());
        // The axis stays unit length: the horizontal part is scaled by cos 30°, the vertical part
        // by sin 30°, and cos² + sin² = 1.
        Vec3 eixo = paraOlho.m_82490_(-Math.cos(INCLINA)).m_82520_(0.0, -Math.sin(INCLINA), 0.0);

        CacaKi.disco(estado, centro, tamanhoVisto(t), eixo, t, C1, C2, C3);
    }

    /** Tamanho que o corpo desenha: cresce de zero entre 1 e 7, depois segue o tamanho da fase. */
    private static float tamanhoVisto(float t) {
        // Before 7 the disc grows on the head. The two branches meet at 7 only if the growth
        // factor is 1 there.
        return t < 7.0F ? tamanho(t) * CacaDesenho.saindo(CacaDesenho.fracao(t, 1.0F, 7.0F)) : tamanho(t);
    }

    // ----- efeito -----------------------------------------------------------------------------------

    @Override void desenhar(AlmaCenaInfo cena, AlmaAssinaturaFx fx, CacaKi.Estado estado, float t) {
        Vec3 duplo = cena.ondeDuplo();
        // The cut fades until 15, so the clip runs past FIM to 16.
        if (duplo == null || t > 16.0F) return;
        Vec3 topo = topo(cena);

        som(cena, fx, estado, S_ZUMBE, t, 1.0F, "almas.carga_cheia", topo, 0.5F, 1.3F);
        som(cena, fx, estado, S_SAI, t, 7.0F, "almas.chamado_entrada", topo, 0.65F, 1.35F);

        Vec3 centro = onde(cena, t);

        if (t >= 1.0F && t <= FIM) {
            // The outline sits 4% outside the drawn disc.
            double r = tamanhoVisto(t) * 1.04;
            // The outline and the burrs fade from 12 to FIM, on the same clock as the trail alpha.
            float face = 1.0F - CacaDesenho.fracao(t, 12.0F, FIM);
            Vec3 normal = plano(centro, fx);     // o plano do disco
            CacaDesenho.onda(fx, centro, normal, r, 0.11, C2, 0.95F * face, 48);   // o contorno
            if (!cena.soEfeito()) rebarbas(fx, centro, normal, r, t, face);
        }

        Vec3 alvo = cena.alvo();
        if (alvo == null) return;

        if (!cena.soEfeito()) rastro(cena, fx, t);
        if (t >= 9.0F) {
            faiscas(cena, fx, estado, F_CORTE, t, 9.0F, alvo, 18, C2, 0.30F);   // os fios do corte
            corte(fx, alvo, rumo(cena), t);                                     // o corte no alvo
        }
    }

    /** O plano do disco — a normal do mesmo disco do corpo. */
    private static Vec3 plano(Vec3 de, AlmaAssinaturaFx fx) {
        Vec3 paraOlho = paraOlho(de, fx.luz().camera());
        return paraOlho.m_82490_(Math.cos(INCLINA)).m_82520_(0.0, Math.sin(INCLINA), 0.0);
    }

    /** O contorno girando: 12 fiapos tangentes na borda do disco. */
    private static void rebarbas(AlmaAssinaturaFx fx, Vec3 centro, Vec3 normal, double r, float t, float face) {
        // The helper is picked so it is never close to parallel with the normal. This keeps the
        // cross products from degenerating, and u and v then span the disc plane.
        Vec3 ajuda = Math.abs(normal.f_82480_) < 0.9 ? CacaDesenho.CIMA : new Vec3(1.0, 0.0, 0.0);
        Vec3 u = ajuda.m_82537_(normal).m_82541_();
        Vec3 v = normal.m_82537_(u).m_82541_();
        for (int i = 0; i < 12; i++) {
            // The 12 burrs are π/6 (30°) apart and all turn at 0.61 rad per unit of t.
            double a = (i * Math.PI / 6.0) + t * 0.61D;
            Vec3 out = u.m_82490_(Math.cos(a)).m_82549_(v.m_82490_(Math.sin(a)));
            Vec3 tang = u.m_82490_(-Math.sin(a)).m_82549_(v.m_82490_(Math.cos(a)));
            fx.luz().faisca(centro.m_82549_(out.m_82490_(r * 1.02D)), tang.m_82549_(out.m_82490_(0.5D)),
                    0.2D, 0.05D, DsDesenho.argb(0.9F * face, C1));
        }
    }

    /** A cauda no voo: uma faixa atras do disco, cobrindo ate 2,2 de tempo, mais larga e mais opaca
     *  perto do disco. */
    private static void rastro(AlmaCenaInfo cena, AlmaAssinaturaFx fx, float t) {
        if (t < 7.0F || t > FIM) return;
        // The trail covers at most the last 2.2 of time and never reaches back before 7, when the
        // disc left the head. At t = 8 it spans only 7 to 8.
        float atras = Math.max(7.0F, t - 2.2F);
        Vec3 rumo = rumo(cena);
        Vec3 direita = CacaDesenho.direita(new Vec3(rumo.f_82479_, 0.0, rumo.f_82481_).m_82541_());

        final int N = 10;   // segmentos do rastro
        Vec3 prev = null;
        double wPrev = 0.0;
        int argbPrev = 0;
        // N + 1 samples make N quads. The first pass only seeds prev, wPrev and argbPrev.
        for (int i = 0; i <= N; i++) {
            float u = i / (float) N;
            float ui = atras + (t - atras) * u;
            Vec3 cur = onde(cena, ui);
            double w = tamanho(ui) * 0.82 * CacaDesenho.saindo(u);

            // alfa cresce em direcao ao disco e apaga junto com ele
            float f = (0.6F * u * u) * (1.0F - CacaDesenho.fracao(t, 12.0F, FIM));
            // Alpha is 0 at the tail (u = 0) and 0.6 at the disc (u = 1). It is then scaled by the
            // same 12-to-FIM fade as the outline.
            int na = DsDesenho.argb(f, OURO);

            if (prev != null) {
                fx.veu().quad(prev.m_82549_(direita.m_82490_(wPrev)), prev.m_82546_(direita.m_82490_(wPrev)),
                        cur.m_82546_(direita.m_82490_(w)), cur.m_82549_(direita.m_82490_(w)), argbPrev, argbPrev, na, na);
                // Núcleo do rastro, mais fino.
                fx.luz().quad(prev.m_82549_(direita.m_82490_(wPrev * 0.25)), prev.m_82546_(direita.m_82490_(wPrev * 0.25)),
                        cur.m_82546_(direita.m_82490_(w * 0.25)), cur.m_82549_(direita.m_82490_(w * 0.25)), argbPrev, argbPrev, na, na);

            }
            prev = cur; wPrev = w; argbPrev = na;
        }
    }

    /**
     * O corte no alvo: tres luas na frente do alvo, perpendiculares ao rumo, que se estendem entre 9
     * e 10,5 e afinam e apagam ate 15; as duas menores se afastam da central enquanto isso.
     */
    private static void corte(AlmaAssinaturaFx fx, Vec3 alvo, Vec3 rumo, float t) {
        float vida = CacaDesenho.fracao(t, 9.0F, 15.0F);
        // Once the cut's life from 9 to 15 is over, nothing more is drawn.
        if (vida >= 1.0F) return;

        Vec3 h = new Vec3(rumo.f_82479_, 0.0, rumo.f_82481_);
        // Only the horizontal part of rumo is used, so the moons stay level. If rumo is vertical,
        // this falls back to +Z.
        Vec3 direita = CacaDesenho.direita(h.m_82556_() < 0.001 ? new Vec3(0.0, 0.0, 1.0) : h.m_82541_());

        Vec3 quartel = CacaDesenho.naFrente(fx.luz(), alvo, 0.6);
        double luaDist = CacaDesenho.longe(fx.luz(), alvo);       // escala pela distancia
        // Between 9 and 10.5 the moons grow from 1.1 to 3.0 times luaDist as the eased term runs
        // from 0 to 1.
        double tam = (1.1 + 1.9 * CacaDesenho.saindo(CacaDesenho.fracao(t, 9.0F, 10.5F))) * luaDist;
        // The fade is quadratic: at vida 0.5, face is 0.75.
        float face = 1.0F - vida * vida;

        double fat = 0.12 * (1.0F - vida) * luaDist;
        Vec3[] scr = CacaDesenho.tela(fx.luz(), quartel);
        CacaDesenho.lua(fx, quartel, direita, scr[1], tam, 0.0, fat + 0.03 * luaDist, C2, C3, face);   // a lua central
        // The two side moons mirror each other along scr[1]. Each sits (0.10 + 0.14 × eased vida)
        // × luaDist from the central moon.
        CacaDesenho.lua(fx, quartel.m_82549_(scr[1].m_82490_((0.10 + 0.14 * CacaDesenho.saindo(vida)) * luaDist)), direita, scr[1], tam * 0.6, 0.0, 0.035 * luaDist, OURO, C1, face * 0.85F);
        CacaDesenho.lua(fx, quartel.m_82546_(scr[1].m_82490_((0.10 + 0.14 * CacaDesenho.saindo(vida)) * luaDist)), direita, scr[1], tam * 0.6, 0.0, 0.035 * luaDist, OURO, C1, face * 0.85F);
    }
}
