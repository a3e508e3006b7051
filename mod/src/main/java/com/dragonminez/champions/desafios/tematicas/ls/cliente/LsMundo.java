/*
 * Draws the challenge's world-space effects on the client each frame. These include dragon balls
 * that are carried, flying or orbiting a crystal, the genki sphere, the host and its goo, the
 * dishes, the ring dome with its flick timer, and star impacts. desenhar runs one pass per effect;
 * each pass reads LsEstadoCliente for what is active, LsEntidades for entity position, size and
 * facing, and the frame time t for alpha, radius and rotation. Shapes are emitted through LsPincel
 * and the static Ls3D helpers. Two pieces of static state live across frames: the goo trail queue
 * with the id it follows, and the last ring center used by the closing pulse.
 */
package com.dragonminez.champions.desafios.tematicas.ls.cliente;

import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Efeitos de cena no mundo: estrelas, genki, baby, pratos, ringue e impactos. */
public final class LsMundo {
    /**
     * Plain RGB values with no alpha; every draw call pairs one with an alpha through
     * Ls3D.argb(alpha, rgb).
     */
    static final int OURO  = 0xFFD54A;
    static final int CIANO = 0x5FE3F0;
    static final int AMBAR = 0xFFB547;
    static final int BRANCO= 0xFFFFFF;
    static final int VIOLETA= 0xB07CFF;
    static final int ABERTO= 0xFFF4D6;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private LsMundo() {}

    /** Rastro da gosma: ultimos pontos por onde ela passou. */
    private static final ArrayDeque<Vec3> RASTRO = new ArrayDeque<>();
    /**
     * Entity id whose path RASTRO currently holds; -1 means none, and any change of id empties the
     * queue before new points are added.
     */
    private static int rastroDe = -1;
    /**
     * Written at the end of ringue while a ring exists, so on the frame the ring becomes null it
     * still holds the previous center.
     */
    private static Vec3 lastRingue;   // ultimo centro do ringue, usado no pulso de fim

    /** Desenha todos os efeitos de cena. */
    public static void desenhar(LsPincel p, LsEstadoCliente e, LsEntidades ents, float t) {
        // Each pass checks its own state and draws nothing when that state is absent, so all six
        // can run every frame.
        estrelas(p, e, ents, t);
        genki(p, e, ents, t);
        baby(p, e, ents, t);
        pratos(p, e, ents, t);
        ringue(p, e, ents, t);
        impactos(p, e, t);
    }

    static void estrelas(LsPincel p, LsEstadoCliente e, LsEntidades ents, float t) {
        // portadores maps an entity id to the value handed to esferaDoDragao in the star-count
        // slot; carriers whose entity has no known position are skipped.
        for (var c : e.portadores.entrySet()) {
            // esfera na frente do portador, atrelada a entidade
            Vec3 pe = ents.pos(c.getKey());
            if (pe == null) continue;
            float alt = ents.altura(c.getKey()), larg = ents.largura(c.getKey());
            // Center sits at 60% of the body height, pushed along the facing by 0.55 of the width
            // plus 0.12; for height 1.8 and width 0.6 that is 1.08 up and 0.45 forward.
            Vec3 centro = pe.m_82520_(0, alt*0.6, 0)
                .m_82549_(ents.frente(c.getKey()).m_82490_(larg*0.55 + 0.12));
            // The sine swings from -1 to 1, so pulso runs from 0.4 to 1.0 and scales the alpha of
            // both glows around the sphere.
            float pulso = 0.7f + 0.3f*(float)Math.sin(t*0.18);
            Ls3D.brilho(p, centro, 0.75, Ls3D.argb(0.28f*pulso, 0x7A3A1A));   // glow vermelho
            p.esferaDoDragao(centro, 0.42, c.getValue(), 0.55f,0.36f,0.32f,
                giro(p.olho(), centro, t), true);
            Ls3D.brilho(p, centro, 0.34, Ls3D.argb(0.22f*pulso, 0xC81E1E));
            // marca no chao sob o portador
            Ls3D.anelMacio(p, 2, pe.m_82520_(0, 0.05, 0), Ls3D.CIMA, larg*0.9+0.65, 0.22,
                Ls3D.argb(0.55f, 0x7A3A1A), 40);
        }
        // de is the time since the sphere entered its phase; every phase divides it by s.dur and
        // clamps to 1 to get its progress.
        for (var s : e.esferas) {
            float de = t - s.desde;
            switch (s.fase) {
                case SUBINDO -> subindo(p, s, t, de);
                case PEGA -> {
                    float u = Math.min(1, de / s.dur);
                    // With no alvo the flight ends back at its start point, and the arrival wave
                    // is drawn there too.
                    Vec3 fim = s.alvo != null ? s.alvo : s.de;
                    // Control point is the midpoint raised by 2.5 plus 15% of the distance, so
                    // longer throws arc higher; a 10-block throw lifts the control point 4.0 above
                    // the midpoint.
                    Vec3 ctrl = s.de.m_165921_(fim, 0.5).m_82520_(0, 2.5 + s.de.m_82554_(fim)*0.15, 0);
                    // Progress is eased by Ls3D.suave before it enters the quadratic curve, so
                    // position along the arc is not linear in time.
                    Vec3 pos = bezier(s.de, ctrl, fim, Ls3D.suave(u));
                    // Before arrival the trail is redrawn from the start to the current point each
                    // frame, and the sphere shrinks to 75% of its size as u reaches 1.
                    if (u < 1) {
                        // rastro/arco da esfera + esfera girando
                        Ls3D.curva(p, s.de, ctrl, pos, 10, 0.18f, Ls3D.argb(0f, OURO), Ls3D.argb(0.65f, OURO));
                        Ls3D.brilho(p, pos, 0.6, Ls3D.argb(0.5f, OURO));
                        p.esferaDoDragao(pos, 0.45*(1-0.25*u), s.estrelas, 1,1,1,
                            giro(p.olho(), pos, t), false);
                    } else {
                        // chegou: onda ciano no destino
                        float k = Math.min(1, (de - s.dur) / 6f);
                        Ls3D.anelMacio(p, 0, s.alvo != null ? s.alvo : s.de,
                            p.frente(), 0.4 + 2.2*k, 0.35, Ls3D.argb(0.8f*(1-k), CIANO), 40);
                    }
                }
                case FOGE -> {
                    float u = Math.min(1, de / s.dur);
                    // Height grows as 9·u², slow at first: at u=0.5 the sphere is only 2.25 up,
                    // and at u=1 it is 9 up.
                    Vec3 pos = s.de.m_82520_(0, 9*u*u, 0);
                    Ls3D.brilho(p, pos, 0.9+1.4*u, Ls3D.argb(0.45f*(1-u), VIOLETA));
                    // From u=0.85 on the sphere itself is no longer drawn, leaving the glow and
                    // the line to fade out.
                    if (u < 0.85) p.esferaDoDragao(pos, 0.42*(1-u), s.estrelas, 0.45f,0.3f,0.38f,
                        giro(p.olho(), pos, t), true);
                    // rastro ate o ponto de partida
                    Ls3D.linha(p, s.de, pos, 0.12f, Ls3D.argb(0.5f*(1-u), VIOLETA), false);
                }
            }
        }
        // CRISTAL: esferas orbitando acima do ponto
        if (e.cristalPos != null && !e.cristal.isEmpty()) {
            // The orbit center is 2.35 above the crystal position.
            Vec3 at = e.cristalPos.m_82520_(0, 2.35, 0);
            int n = e.cristal.size();
            for (int i = 0; i < n; i++) {
                // Spheres are spaced evenly by 2π/n and the whole ring turns 0.035 rad per unit of
                // t; with seven spheres they sit about 51° apart.
                double a = t*0.035 + Math.PI*2*i/n;
                // Horizontal radius is 1.7, and each sphere bobs by up to 0.25 with its own phase
                // offset i, so the spheres do not move in lockstep.
                Vec3 pnt = at.m_82520_(Math.cos(a)*1.7, 0.25*Math.sin(t*0.06 + i), Math.sin(a)*1.7);
                Ls3D.brilho(p, pnt, 0.42, Ls3D.argb(0.32f, 0xF39A1E));
                // Entry i of cristal supplies the star value for sphere i, so list order decides
                // which sphere sits in each slot.
                p.esferaDoDragao(pnt, 0.34, e.cristal.get(i), 1,1,1, giro(p.olho(), pnt, t), false);
            }
            // Guide ring with the same 1.7 radius as the orbit, so the spheres appear to ride on
            // it.
            Ls3D.anelMacio(p, 0, at, Ls3D.CIMA, 1.7, 0.08, Ls3D.argb(0.25f, CIANO), 56);
        }
    }

    /**
     * Rising phase: the sphere position comes from s.naSubida(t), and the trail, portal and fading
     * ground ring are anchored at s.ate and s.de.
     */
    private static void subindo(LsPincel p, LsEstadoCliente.Esfera s, float t, float de) {
        float u = Math.min(1, de / s.dur);
        Vec3 pos = s.naSubida(t);
        // For the first 70% of the rise the intensity is 1; after that it flickers between 0.2 and
        // 1.0, dimming the glow and the progress arc.
        float intg = (u > 0.7f) ? 0.6f+0.4f*(float)Math.sin(t*0.9) : 1f;
        // RASTRO: fita dourado -> violeta que afina atras da esfera
        Ls3D.fita(p, 0, new Vec3[]{pos, pos.m_165921_(s.ate, 0.5), s.ate},
            new float[]{0.22f,0.12f,0.05f},
            new int[]{Ls3D.argb(0.55f,OURO), Ls3D.argb(0.3f,OURO), Ls3D.argb(0.05f,VIOLETA)}, true);
        // PORTAL: buraco escuro no ceu (plano = face a camera)
        Vec3 ceu = p.olho().m_82546_(s.ate);
        Ls3D.disco(p, 1, s.ate, ceu, 1.1, Ls3D.argb(0.65f, 0x12061A),
            Ls3D.argb(0f, 0x12061A), 28);
        Ls3D.anelMacio(p, 0, s.ate, ceu, 1.05, 0.22, Ls3D.argb(0.7f, VIOLETA), 32);
        // esfera + casquinha de luz
        Ls3D.brilho(p, pos, 0.95, Ls3D.argb(0.35f*intg, OURO));
        // Sphere size stays at 0.62 through the rise, larger than the 0.45 used for thrown
        // spheres.
        p.esferaDoDragao(pos, 0.62, s.estrelas, 0.62f,0.44f,0.38f, giro(p.olho(), pos, t), true);
        // anel de progresso em volta da esfera
        Vec3 eixo = p.olho().m_82546_(pos);
        Ls3D.anel(p, 0, pos, eixo, 0.62, 0.72,
            Ls3D.argb(0.15f, BRANCO), Ls3D.argb(0.15f, BRANCO), 40);      // casca fina
        // The arc spans 0 to 1-u, so it starts full and empties as the rise completes; at u=0.25
        // three quarters remain.
        Ls3D.anel(p, 0, pos, eixo, 0.62, 0.74,
            Ls3D.argb(0.9f*intg, Ls3D.mix(OURO, BRANCO, 0.4f)),
            Ls3D.argb(0.5f*intg, OURO), 40, 0, 1 - u);                    // arco que diminui com o progresso
        // anel no chao no inicio da subida
        if (u < 0.35) Ls3D.anelMacio(p, 2, s.de.m_82520_(0, -1.15, 0), Ls3D.CIMA,
            1.4, 0.30, Ls3D.argb(0.6f*(1-u/0.35f), VIOLETA), 40);
    }

    /** Rotacao da esfera virada pro olho, oscilando no tempo. */
    static float giro(Vec3 visto, Vec3 de, float t) {
        // atan2 of the x and z differences gives the horizontal direction from the sphere to the
        // eye, in degrees.
        double yaw = Math.toDegrees(Math.atan2(visto.f_82479_-de.f_82479_, visto.f_82481_-de.f_82481_));
        // Adds 180 and a wobble of up to ±25 degrees driven by sin(t·0.055), so the sphere sways
        // slowly instead of staying locked.
        return (float)(yaw + 180 + Math.sin(t*0.055)*25);
    }

    /**
     * Quadratic Bezier from a to b with c as control point; u=0 gives a and u=1 gives b.
     */
    static Vec3 bezier(Vec3 a, Vec3 c, Vec3 b, double u) {
        double k = 1-u;
        // Weights (1-u)², 2u(1-u) and u² always sum to 1; at u=0.5 the result is 0.25a + 0.5c +
        // 0.25b, so the curve only gets halfway toward c.
        return a.m_82490_(k*k).m_82549_(c.m_82490_(2*k*u)).m_82549_(b.m_82490_(u*u));
    }

    static void genki(LsPincel p, LsEstadoCliente e, LsEntidades ents, float t) {
        var g = e.genki;
        // Without a genki state or a center, nothing is drawn.
        if (g == null || g.centro == null) return;
        // Fades everything in over 12 units after g.desde; 6 units in, alpha is at half.
        float in = Math.min(1, (t - g.desde)/12f);
        float pul = 0.8f + 0.2f*(float)Math.sin(t*0.25);
        int L = 0x8FD8FF;
        Vec3 c = g.centro.m_82520_(0, 0.06, 0);
        // A negative lancou means still charging; once it is non-negative it holds the launch
        // time.
        boolean lanc = g.lancou >= 0;

        // CARGA (antes de lancar): anel e disco no chao + anel de progresso da carga
        if (!lanc) {
            Ls3D.anelMacio(p, 2, c, Ls3D.CIMA, g.raio, 0.5, Ls3D.argb(0.85f*in*pul, L), 64);
            Ls3D.disco(p, 3, c, Ls3D.CIMA, g.raio,
                Ls3D.argb(0.10f*in, L), Ls3D.argb(0.04f*in, L), 48);
            // The charge arc fills from 0 to g.carga, inset 0.45 to 0.75 inside the ground ring,
            // so it needs raio above 0.75 to have a positive inner radius.
            Ls3D.anel(p, 2, c, Ls3D.CIMA, g.raio-0.75, g.raio-0.45,
                Ls3D.argb(0.9f, BRANCO), Ls3D.argb(0.5f, L), 64, 0, g.carga);
        }

        // a esfera fica acima do centro, parada enquanto carrega.
        Vec3 ponta = g.centro.m_82520_(0, 5.5, 0);
        // With carga clamped to 1 the size runs from 0.35 when empty to 1.85 when full; carga 0.5
        // gives 1.1.
        double digno = 0.35 + 1.5*Math.min(1, g.carga);   // tamanho = ate onde carregou
        Vec3 pos = ponta;
        if (lanc) {
            // Math.max(1, viagem) keeps a zero or negative travel time from dividing by zero.
            float v = Math.min(1, (t - g.lancou)/Math.max(1, g.viagem));
            Vec3 alvo = g.alvo != null ? g.alvo : ponta;
            Vec3 alvoE = ents.pos(g.alvoEntidade);
            // A known target entity overrides the stored point, aiming at 60% of its height, so
            // the sphere follows a moving target in flight.
            if (alvoE != null) alvo = alvoE.m_82520_(0, ents.altura(g.alvoEntidade)*0.6, 0);
            // Flies from the hover point to the target over a control point 3 above their
            // midpoint, eased by Ls3D.suave.
            pos = bezier(ponta, ponta.m_165921_(alvo, 0.5).m_82520_(0,3,0), alvo, Ls3D.suave(v));
            // In flight the size is fixed at 2.0, whatever the charge reached.
            digno = 2.0 ;
            // IMPACTO: clarao e onda no alvo
            if (g.impacto >= 0) {
                // The flash grows over 30 units after impact, radius 3 to 12, while alpha drops to
                // 0.
                float im = Math.min(1, (t - g.impacto)/30f);
                Ls3D.brilho(p, alvo, 3 + 9*im, Ls3D.argb(0.75f*(1-im), Ls3D.mix(L, BRANCO, 0.5f)));
                Ls3D.anelMacio(p, 0, alvo, p.frente(), 1 + 12*im, 1.2,
                    Ls3D.argb(0.6f*(1-im), L), 56);
                // Returning here skips the sphere body, so after impact only the flash and the
                // wave remain.
                return;
            }
        } else {
            // fios de energia subindo do chao ate a esfera
            for (int i = 0; i < 6; i++) {
                // Six threads evenly spaced 60° apart, rotating slowly, each starting at 80% of
                // the ground ring radius.
                double a = t*0.04 + Math.PI*2*i/6;
                Vec3 p0 = c.m_82520_(Math.cos(a)*g.raio*0.8, 0.1, Math.sin(a)*g.raio*0.8);
                Vec3 ctrl = p0.m_165921_(ponta, 0.5).m_82520_(0, 0.6, 0);
                // Thread tips brighten with the charge but never fall below 20% of full alpha, so
                // they show even at zero charge.
                Ls3D.curva(p, p0, ctrl, ponta, 8, 0.12f, Ls3D.argb(0.10f*in, L),
                    Ls3D.argb(0.45f*in*Math.max(0.2f, g.carga), L));
            }
        }
        // esfera: glow exterior + casquinha oca + nucleo branco
        Ls3D.brilho(p, pos, digno*2.4, Ls3D.argb(0.35f*in, L));
        Ls3D.casca(p, pos, digno, Ls3D.argb(0.85f*in, Ls3D.mix(L, BRANCO, 0.3f)),
            Ls3D.argb(0.25f*in, L), 10, 18);
        Ls3D.brilho(p, pos, digno*0.8, Ls3D.argb(0.7f*in, BRANCO));
    }

    static void baby(LsPincel p, LsEstadoCliente e, LsEntidades ents, float t) {
        // hospedeiro: casca em volta do corpo + marca tuffle na cabeca
        if (e.hospedeiro >= 0) {
            Vec3 pe = ents.pos(e.hospedeiro);
            if (pe != null) {
                float alt = ents.altura(e.hospedeiro), larg = ents.largura(e.hospedeiro);
                float pulso = 0.75f + 0.25f*(float)Math.sin(t*0.2);
                // Ellipsoid radii around the body: width 0.6 and height 1.8 give rx 0.68 and ry
                // 1.2, with ry breathing by ±0.04.
                double rx = larg*0.5 + 0.38;
                double ry = alt*0.5 + 0.3 + 0.04*Math.sin(t*0.13);
                Vec3 meio = pe.m_82520_(0, alt*0.5, 0);
                // Two shells of the same shape with different alpha and color mix, both pulsing.
                Ls3D.casca(p, 1, meio, rx, ry, rx, Ls3D.argb(0.26f*pulso, 0xB9A6E8),
                    Ls3D.argb(0f, 0xB9A6E8), 10, 20);
                Ls3D.casca(p, 0, meio, rx, ry, rx, Ls3D.argb(0.62f*pulso, Ls3D.mix(0xB9A6E8, 0xC9D3DE, 0.35f)),
                    Ls3D.argb(0f, 0xB9A6E8), 10, 20);
                Ls3D.anelMacio(p, 2, pe.m_82520_(0, 0.05, 0), Ls3D.CIMA, larg*0.75 + 0.55, 0.3,
                    Ls3D.argb(0.7f, 0xB9A6E8), 40);
                // Mark placed at 93% of the height, pushed forward by 0.42 of the width plus 0.06;
                // its radius is 0.1 plus 2% of the height.
                marcaTuffle(p, pe.m_82520_(0, alt*0.93, 0)
                    .m_82549_(ents.frente(e.hospedeiro).m_82490_(larg*0.42 + 0.06)), 0.1 + alt*0.02, t);
            }
        }
        // GOSMA: segue a entidade ou voa em arco de "de" ate "ate"
        var g = e.gosma;
        if (g != null) {
            // If the goo's entity has a known position the goo follows it; otherwise it flies the
            // stored arc.
            Vec3 pe = ents.pos(g.baby);
            // Math.max(1, dur) keeps a zero duration from dividing by zero.
            float u = Math.min(1, (t - g.desde)/Math.max(1, g.dur));
            Vec3 pos;
            // Lerp from de to ate lifted by sin(πu)·1.4: zero at both ends and peaking at 1.4 at
            // u=0.5.
            if (pe == null) pos = g.de.m_165921_(g.ate, u).m_82520_(0, Math.sin(Math.PI*u)*1.4, 0);
            else pos = pe.m_82520_(0, 0.6, 0);
            // rastro reinicia quando muda a gosma seguida
            if (rastroDe != g.baby) {
                // Without this reset the trail would join the old goo's path to the new one.
                RASTRO.clear();
                rastroDe = g.baby;
            }
            // A squared distance of 0.04 means only samples more than 0.2 from the last point are
            // added, so a still goo does not fill the queue with duplicates.
            if (RASTRO.isEmpty() || RASTRO.peekLast().m_82557_(pos) > 0.04) RASTRO.addLast(pos);
            while (RASTRO.size() > 12) RASTRO.removeFirst();
            if (RASTRO.size() >= 2) {
                Vec3[] pts = RASTRO.toArray(new Vec3[0]);
                float[] larg = new float[pts.length];
                int[] cor = new int[pts.length];
                for (int i = 0; i < pts.length; i++) {
                    // k runs from 0 at the oldest point to 1 at the newest, so the ribbon widens
                    // from 0.08 to 0.5 and goes from transparent to 0.5 alpha toward the goo.
                    float k = (float) i / (pts.length - 1);
                    larg[i] = 0.08f + 0.42f*k;
                    cor[i] = Ls3D.argb(0.5f*k, 0xC9D3DE);
                }
                Ls3D.fita(p, 0, pts, larg, cor, true);
            }
            // The goo grows and brightens for 6 units after its last hit.
            boolean acertou = t - g.ultimoAcerto < 6;
            p.gosma(pos, acertou ? 0.5 : 0.42, t, 0xC9D3DE, g.baby);
            Ls3D.brilho(p, pos, 1.0, Ls3D.argb(acertou ? 0.5f : 0.22f, 0xB9A6E8));
            // contador de acertos acima da gosma
            for (int i = 0; i < g.meta; i++) {
                Vec3 pt = pos.m_82520_(0, 0.95, 0)
                    .m_82549_(lado(p).m_82490_((i - (g.meta - 1)/2.0)*0.34));
                boolean feito = i < g.acertos;
                Ls3D.brilho(p, pt, feito ? 0.17 : 0.11,
                    Ls3D.argb(feito ? 0.95f : 0.35f, feito ? ABERTO : 0xC9D3DE));
            }
        } else {
            // With no goo the trail is emptied, so the next goo starts with no stale points.
            RASTRO.clear();
            rastroDe = -1;
        }
        // EXPULSO: onda no corpo + estrelinhas girando sobre a cabeca
        if (e.expulsoDesde >= 0 && t - e.expulsoDesde <= e.expulsoDur) {
            Vec3 pe = ents.pos(e.expulsoEntidade);
            if (pe != null) {
                float vida = t - e.expulsoDesde;
                float alt = ents.altura(e.expulsoEntidade);
                // The body wave only lasts the first 14 units, its radius growing from 0.6 to 3.8
                // as it fades.
                if (vida < 14) {
                    float k = vida/14f;
                    Ls3D.anelMacio(p, 0, pe.m_82520_(0, alt*0.5, 0), p.frente(), 0.6 + 3.2*k,
                        0.45, Ls3D.argb(0.8f*(1-k), 0xC9D3DE), 48);
                }
                Vec3 cabeca = pe.m_82520_(0, alt + 0.25, 0);
                // Three stars 120° apart, circling 0.45 around a point 0.25 above the head.
                for (int i = 0; i < 3; i++) {
                    double a = t*0.16 + Math.PI*2*i/3;
                    Ls3D.estrela(p, cabeca.m_82520_(Math.cos(a)*0.45, 0.06*Math.sin(t*0.3 + i), Math.sin(a)*0.45),
                        0.13, Ls3D.argb(0.9f, ABERTO));
                }
            }
        }
    }

    /** Marca tuffle desenhada de frente pra camera. */
    static void marcaTuffle(LsPincel p, Vec3 c, double r, float t) {
        // Vector from the mark to the eye, used as the normal so every layer faces the camera.
        Vec3 olhar = p.olho().m_82546_(c);
        Ls3D.brilho(p, c, r*1.7, Ls3D.argb(0.18f, 0xB9A6E8));    // aura suave
        Ls3D.disco(p, 0, c, olhar, r,                             // disco de fundo
            Ls3D.argb(0.95f, 0xC9D3DE), Ls3D.argb(0.55f, 0xB9A6E8), 20);
        Ls3D.disco(p, 0, c, olhar, r*0.42,                        // centro mais escuro
            Ls3D.argb(0.95f, 0x7A4CC8), Ls3D.argb(0.4f, 0x7A4CC8), 16);
        // Only the part of the ring from 0.62 to 0.88 of a turn is drawn, forming a partial rim.
        Ls3D.anel(p, 0, c, olhar, r*1.25, r*1.45,                 // arco de borda
            Ls3D.argb(0.85f, 0xC9D3DE), Ls3D.argb(0.3f, 0xB9A6E8), 24, 0.62, 0.88);
    }

    /** Eixo lateral da camera no plano horizontal; cai pro X se a camera olha reto
     * pra cima ou pra baixo. */
    static Vec3 lado(LsPincel p) {
        // The cross product of the view direction with up is horizontal and sideways to the
        // camera.
        Vec3 l = p.frente().m_82537_(Ls3D.CIMA);
        // Looking straight up or down makes the cross product nearly zero, so a fixed X axis is
        // used instead of normalizing it.
        return l.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : l.m_82541_();
    }

    static void pratos(LsPincel p, LsEstadoCliente e, LsEntidades ents, float t) {
        // Without dishes, escapes and the eat pulse are skipped too, since they sit later in this
        // method.
        if (e.pratos.isEmpty()) return;
        Vec3 whis = ents.pos(e.whis);
        // mesa is null when the whis entity has no position, which turns off the arcs toward it.
        Vec3 mesa = whis == null ? null : whis.m_82520_(0, ents.altura(e.whis)*0.85, 0);
        for (var pr : e.pratos) {
            // floorMod keeps negative indexes in range, for example item -1 with three names picks
            // the last one; an empty list falls back to a fixed name.
            String item = e.itens.isEmpty() ? "banquete_assado" : e.itens.get(Math.floorMod(pr.item, e.itens.size()));
            // "provando" counts as open for the glow and ground ring, while "usado" gets its own
            // branch.
            boolean aberto = "aberto".equals(pr.estado) || "provando".equals(pr.estado);
            boolean sumindo = "usado".equals(pr.estado);
            // escala passada ao prato: 0 aberto, encolhe abrindo, 1 fechado
            float escala = aberto ? 0 : ("abrindo".equals(pr.estado) ? 1 - 0.25f*pr.prog : 1);
            Vec3 c = pr.p;
            // Rotation advances 1.2 degrees per unit of t, wrapped into 0 to 360.
            p.prato(c, item, (float)(t*1.2 % 360), escala);

            Vec3 topo = c.m_82520_(0, 0.55, 0);
            if (aberto) {
                // aberto: brilho dourado sobre o prato
                Ls3D.brilho(p, topo, 1.1, Ls3D.argb(0.42f*(0.75f+0.25f*(float)Math.sin(t*0.3)), OURO));
                // anel no chao
                Ls3D.anelMacio(p, 2, c.m_82520_(0,0.05,0), Ls3D.CIMA, 1.25, 0.35, Ls3D.argb(0.7f, OURO), 40);
                // arco dourado ate o whis
                if (mesa != null && "aberto".equals(pr.estado)) {
                    // Only "aberto" draws the arc to the whis, with its peak bobbing between 0.8
                    // and 1.6 above the midpoint.
                    Ls3D.curva(p, topo, topo.m_165921_(mesa,0.5).m_82520_(0, 1.2 + 0.4*Math.sin(t*0.2), 0),
                               mesa, 14, 0.2f, Ls3D.argb(0.55f, OURO), Ls3D.argb(0.12f, OURO));
                }
                // Four stars 90° apart orbiting 0.75 above the open dish while it is being tasted.
                if ("provando".equals(pr.estado)) {       // estrelas douradas girando
                    for (int i = 0; i < 4; i++) {
                        double a = t*0.09 + Math.PI*2*i/4;
                        Ls3D.estrela(p, topo.m_82520_(Math.cos(a)*0.75, 0.35 + 0.15*Math.sin(t*0.25 + i),
                                                       Math.sin(a)*0.75), 0.17, Ls3D.argb(0.9f, OURO));
                    }
                }
            } else if ("abrindo".equals(pr.estado)) {
                // abrindo: anel de progresso + brilho que cresce
                Vec3 chao = c.m_82520_(0, 0.05, 0);
                // Full faint ring first, then the bright arc over it, filled up to pr.prog.
                Ls3D.anel(p, 2, chao, Ls3D.CIMA, 1.05, 1.30,           // borda fina
                    Ls3D.argb(0.18f, OURO), Ls3D.argb(0.18f, OURO), 48);
                Ls3D.anel(p, 2, chao, Ls3D.CIMA, 1.05, 1.32,           // arco de progresso
                    Ls3D.argb(0.95f, Ls3D.mix(OURO, BRANCO, 0.35f)),
                    Ls3D.argb(0.55f, OURO), 48, 0, pr.prog);
                Ls3D.brilho(p, topo, 0.7, Ls3D.argb(0.2f + 0.25f*pr.prog, OURO));
            } else if (sumindo) {
                // usado: anel de progresso apagado
                Vec3 chao = c.m_82520_(0, 0.05, 0);
                // A used dish keeps a dim ring filled up to pr.prog.
                Ls3D.anel(p, 2, chao, Ls3D.CIMA, 1.05, 1.18,
                    Ls3D.argb(0.4f, 0xC9D3DE), Ls3D.argb(0.15f, 0xC9D3DE), 40, 0, pr.prog);
            } else {
                // fechado: anel no chao pulsando de leve
                Ls3D.anelMacio(p, 2, c.m_82520_(0,0.05,0), Ls3D.CIMA, 1.15, 0.22,
                    Ls3D.argb(0.35f + 0.1f*(float)Math.sin(t*0.1), OURO), 40);
            }
        }
        // ESCAPES: onda na entidade que escapou
        for (long[] g : e.escapes) {
            // Each entry holds the entity id in slot 0 and the start time in slot 1; entities with
            // no position are skipped.
            Vec3 pe = ents.pos((int)g[0]);
            if (pe == null) continue;
            // The ring grows from 0.5 to 1.6 over 12 units, then stays fully transparent until the
            // entry is removed.
            float u = Math.min(1, (t - g[1])/12f);
            Ls3D.anelMacio(p, 0, pe.m_82520_(0, ents.altura((int)g[0])*0.55, 0),
                p.frente(), 0.5 + 1.1*u, 0.25, Ls3D.argb(0.7f*(1-u), 0xC9D3DE), 40);
        }
        // COMEU: pulso dourado no chao onde comeu
        if (e.comeuOnde != null && t - e.comeuDesde < 20) {
            // Only drawn for 20 units after eating, radius 0.5 to 3.0 as alpha drops to 0.
            float u = (t - e.comeuDesde)/20f;
            Ls3D.anelMacio(p, 2, e.comeuOnde.m_82520_(0, 0.06, 0), Ls3D.CIMA,
                0.5 + 2.5*u, 0.4, Ls3D.argb(0.8f*(1-u), OURO), 40);
        }
    }

    static void ringue(LsPincel p, LsEstadoCliente e, LsEntidades ents, float t) {
        // cupula do ringue enquanto a luta roda (nao aparece no solo)
        int L = VIOLETA;
        // The dome needs a center, a positive radius and the non-solo mode.
        if (e.ringue != null && !e.solo && e.ringueRaio > 0) {
            float no = t - e.ringueDesde;
            // Opening progress over the first 10 units, passed through Ls3D.sai; it scales every
            // alpha of the dome.
            float cp = Ls3D.sai(Math.min(1, no/10f));
            // The radius starts at 60% of ringueRaio and reaches the full radius when cp hits 1.
            double r = e.ringueRaio * (0.6 + 0.4*cp);            // cresce ate o raio total
            Vec3 c = e.ringue.m_82520_(0, 0.05, 0);
            // paredes da cupula em tres camadas
            Ls3D.cilindro(p, 1, c, r + 0.02, 2.6,
                Ls3D.argb(0.30f*cp, Ls3D.mix(L, 0x3A1F66, 0.45f)), Ls3D.argb(0f, L), 72, t, 0.12f);
            Ls3D.cilindro(p, c, r, 3.4,
                Ls3D.argb(0.34f*cp, L), Ls3D.argb(0f, L), 72, t, 0.12f);
            Ls3D.cilindro(p, c, r - 0.04, 1.2,
                Ls3D.argb(0.22f*cp, Ls3D.mix(L, BRANCO, 0.4f)), Ls3D.argb(0f, L), 72, t + 40, 0.20f);
            Ls3D.anelMacio(p, 3, c, Ls3D.CIMA, r, 0.70,
                Ls3D.argb(0.55f*cp, Ls3D.mix(L, 0x3A1F66, 0.3f)), 96);      // borda da cupula
            Ls3D.anelMacio(p, 2, c, Ls3D.CIMA, r, 0.55,
                Ls3D.argb(0.7f*cp,L), 96);
            // o "chao" da cupula: disco sutil sob os pes
            Ls3D.disco(p, 3, c, Ls3D.CIMA, r, Ls3D.argb(0.07f*cp, L), Ls3D.argb(0.12f*cp, L), 64);
            // anel-relogio: esvazia conforme o tempo da luta
            float fecha = 1 - Math.min(1, no/Math.max(1, e.ringueDur));
            Ls3D.anel(p, 2, c, Ls3D.CIMA, r - 0.85, r - 0.60,
                Ls3D.argb(0.75f*cp, Ls3D.mix(L, BRANCO, 0.5f)),
                Ls3D.argb(0.3f, L), 96, 0, fecha);
        } else if (e.ringueFim >= 0 && t - e.ringueFim < 12) {
            // fim do ringue: pulso que expande e some no ultimo centro
            float u = (t - e.ringueFim)/12f;
            // This relies on lastRingue from an earlier frame, because the update below runs only
            // after this branch.
            if (e.ringueRaio > 0 && e.ringue == null && lastRingue != null)
                Ls3D.anelMacio(p, 2, lastRingue, Ls3D.CIMA, e.ringueRaio*(1+0.3*u), 0.6,
                    Ls3D.argb(0.7f*(1-u), L), 96);
        }
        // Placed after the end pulse so that branch still sees the previous center; this line
        // keeps the center current while a ring exists.
        if (e.ringue != null) lastRingue = e.ringue.m_82520_(0, 0.05, 0);
        // PIPAROTE: disco de timing AMBAR no chao do escolhido + brilho na frente do bills
        if (e.piparoteDesde >= 0) {
            Vec3 at = ents.pos(e.escolhido);
            if (at != null) {
                // e3 is the time since the flick timer started.
                float e3 = t - e.piparoteDesde;
                float u = Math.min(1, e3/Math.max(1, e.piparoteDur));
                // The perfect window runs from dur minus perfeita to dur plus 2; for dur 40 and
                // perfeita 6 that is 34 to 42.
                boolean fatal = e3 >= e.piparoteDur - e.piparotePerfeita
                             && e3 <= e.piparoteDur + 2;   // janela perfeita, com 2 ticks de folga
                Vec3 pe = at.m_82520_(0, 0.06, 0);
                // Disc radius is 1.6 times the width plus 0.8, never below 1.2; width 0.6 gives
                // 1.76.
                double larg = Math.max(1.2, ents.largura(e.escolhido)*1.6 + 0.8);
                // fundo do disco
                Ls3D.disco(p, 3, pe, Ls3D.CIMA, larg, Ls3D.argb(0.1f, AMBAR), Ls3D.argb(0.2f, AMBAR), 48);
                // disco que cresce ate a borda com o tempo
                Ls3D.disco(p, 2, pe, Ls3D.CIMA, larg*u, Ls3D.argb(0.3f, AMBAR),
                    Ls3D.argb(0.55f, AMBAR), 48);
                // contorno: branco na janela perfeita
                Ls3D.anelMacio(p, 2, pe, Ls3D.CIMA, larg, fatal ? 0.42 : 0.24,
                    Ls3D.argb(fatal ? 1f : 0.8f, fatal ? BRANCO : AMBAR), 64);
                // brilho na frente do bills que cresce com o tempo
                Vec3 bls = ents.pos(e.bills);
                if (bls != null) {
                    // Point at 72% of the bills height, pushed forward by 0.6 of its width plus
                    // 0.3.
                    Vec3 seta = bls.m_82520_(0, ents.altura(e.bills)*0.72, 0)
                        .m_82549_(ents.frente(e.bills).m_82490_(ents.largura(e.bills)*0.6 + 0.3));
                    Ls3D.brilho(p, seta, 0.18 + 0.5*u,
                        Ls3D.argb(0.85f, fatal ? BRANCO : Ls3D.mix(AMBAR, L, 0.3f)));
                }
            }
        }
    }

    // ---- impactos das estrelas ----
    static void impactos(LsPincel p, LsEstadoCliente e, float t) {
        for (var im : e.impactos) {
            // vida is the age of the impact; every effect below fades through f = 1 - k.
            float vida = t - im.desde();
            float k = Math.min(1, vida/20f);
            float f = 1 - k;
            // k reaches 1 at age 20, so from 20 to 24 every alpha is already 0, and after 24 the
            // impact is skipped.
            if (vida > 24) continue;
            Vec3 c = im.c();
            // The start time modulo 97 gives each impact its own fixed layout that stays the same
            // for its whole life.
            double semente = im.desde() % 97;
            // Ids not matched by any case draw nothing; PELES lists the seven handled here.
            switch (im.id()) {

                // VENENO: poca no chao + bolhas subindo + neblina baixa
                case "estrela_veneno" -> {
                    int L = 0x8FE36A, ROXO = 0x8A4FC8;
                    // The puddle widens from 75% to 100% of the impact radius as k goes from 0 to
                    // 1.
                    double r = im.raio()*(0.75 + 0.25*Ls3D.sai(k));
                    Vec3 no = c.m_82520_(0, 0.05, 0);
                    Ls3D.disco(p, 3, no, Ls3D.CIMA, r, Ls3D.argb(0.6f*f, Ls3D.mix(L, 0x2E5A1E, 0.45f)),
                        Ls3D.argb(0.12f*f, ROXO), 40);
                    Ls3D.anelMacio(p, 2, no.m_82520_(0, 0.01, 0), Ls3D.CIMA, r*0.9, 0.4,
                        Ls3D.argb(0.65f*f, L), 48);
                    for (int i = 0; i < 9; i++) {
                        double a = Math.PI*2*i/9 + semente;
                        // (i·37)%11/10 spreads the bubbles between 20% and 75% of the radius; i=1
                        // gives 37%11=4, so 0.2+0.55·0.4.
                        double d = r*(0.2 + 0.55*((i*37)%11/10.0));
                        // The height fraction wraps back to 0 at 1, so bubbles keep looping
                        // upward, each offset by 0.37.
                        double sobe = (k*1.6 + i*0.37) % 1.0;
                        // Three bubble sizes, 0.1, 0.18 and 0.26, chosen by (i·53)%3.
                        double tam = 0.1 + 0.08*((i*53)%3);
                        Ls3D.casca(p, 0, c.m_82520_(Math.cos(a)*d, 0.15 + 1.3*sobe, Math.sin(a)*d), tam, tam, tam,
                            Ls3D.argb(0.8f*f*(float)(1 - sobe), L), Ls3D.argb(0.08f*f, L), 4, 8);
                    }
                    Ls3D.casca(p, 1, c.m_82520_(0, 0.3, 0), r*0.95, 0.75, r*0.95,
                        Ls3D.argb(0.22f*f, L), Ls3D.argb(0.04f*f, L), 6, 18);
                }

                // FOGO: trilha de fogo entre c e a, com chamas ondulando
                case "estrela_fogo" -> {
                    int L = 0xFF7A2E, BRASA = 0x2A1006;
                    // The fire trail runs from c to im.a(), both lifted 0.05 above the ground.
                    Vec3 no = c.m_82520_(0,0.05,0), nof = im.a().m_82520_(0,0.05,0);
                    Vec3 mid = no.m_165921_(nof,0.5);
                    Vec3[] trilha = {no, mid, nof};
                    // brasa sob a trilha + faixa de fogo por cima
                    Ls3D.faixaChao(p, 3, trilha, new float[]{1.9f, 2.2f, 1.9f},
                        new int[]{Ls3D.argb(0.5f*f,BRASA), Ls3D.argb(0.55f*f,BRASA), Ls3D.argb(0.5f*f,BRASA)});
                    Ls3D.faixaChao(p, 2, trilha, new float[]{1.1f, 1.3f, 1.1f},
                        new int[]{Ls3D.argb(0.5f*f,L), Ls3D.argb(0.6f*f,L), Ls3D.argb(0.5f*f,L)});
                    // chamas ao longo da trilha
                    int SEG = 12;
                    // SEG 12 with an inclusive bound gives 13 flames, including both ends.
                    for (int i = 0; i <= SEG; i++) {
                        Vec3 baseP = no.m_165921_(nof, i/(double)SEG);
                        // Flame height waves between 0.5 and 2.5 and shrinks to 40% of that as f
                        // drops.
                        double h = (1.5 + 1.0*Math.sin(t*0.5 + i*1.3)) * (0.4 + 0.6*f);    // ondulacao
                        double wob = 0.15*Math.sin(t*0.7 + i);
                        Ls3D.fita(p, 0, new Vec3[]{baseP, baseP.m_82520_(wob*0.4, h*0.45, 0), baseP.m_82520_(wob, h, 0)},
                            new float[]{0.75f, 0.5f, 0.05f},
                            new int[]{Ls3D.argb(0.9f*f,L), Ls3D.argb(0.65f*f,0xFFC04A), Ls3D.argb(0f,0xFFE8A0)}, true);
                    }
                }

                case "estrela_raio" -> {
                    // RAIO: descarga em zigue-zague do ceu ate o chao
                    int L = 0xFFE45C;
                    float crepitar = 0.75f + 0.25f*(float)Math.sin(t*2.3);
                    // quente runs from 1 to 0 over the first 6 units, then enlarges and brightens
                    // the flash.
                    float quente = Math.max(0, 1 - vida/6f);
                    // The bolt starts 18 above the impact point.
                    Vec3 topo = c.m_82520_(0, 18, 0);
                    // pontos do raio: pontas fixas, meio em zigue-zague
                    int SEG = 8;
                    Vec3[] ponto = new Vec3[SEG];
                    for (int i = 0; i < SEG; i++) {
                        Vec3 base = topo.m_165921_(c, i/(double)(SEG-1));
                        // Both ends stay on the straight line; the inner points shift by up to 1.1
                        // from sines of semente, so the bolt keeps the same shape during its life.
                        double zig = (i == 0 || i == SEG-1) ? 0 : Math.sin(semente*3.1 + i*2.3)*1.1;
                        double zig2 = (i == 0 || i == SEG-1) ? 0 : Math.cos(semente*1.7 + i*1.9)*1.1;
                        ponto[i] = base.m_82520_(zig, 0, zig2);
                    }
                    // Two ribbons over the same points: a wide outer one and a narrow whitened
                    // core.
                    float[] larg = new float[SEG], glwL = new float[SEG];
                    int[] cor = new int[SEG], glw = new int[SEG];
                    for (int i = 0; i < SEG; i++) {
                        larg[i] = 0.9f*f; glwL[i] = 0.26f*f;
                        cor[i] = Ls3D.argb(0.55f*f*crepitar, L);           // glow externo
                        glw[i] = Ls3D.argb(0.95f*f*crepitar, Ls3D.mix(L, BRANCO, 0.75f));
                    }
                    Ls3D.fita(p, 0, ponto, larg, cor, true);
                    Ls3D.fita(p, 0, ponto, glwL, glw, true);
                    // BRAÇOS LATERAIS que caem
                    for (int b = 0; b < 2; b++) {
                        // Side branches start at the third and fifth bolt points and drop 2.6 in a
                        // direction set by semente.
                        Vec3 origem = ponto[2 + b*2];
                        Vec3 ponta = origem.m_82520_(Math.sin(semente+b*2.1)*2.2, -2.6, Math.cos(semente*1.3+b)*2.2);
                        Ls3D.lanca(p, origem, ponta, 0.32f*f, Ls3D.argb(0.75f*f*crepitar, Ls3D.mix(L, BRANCO, 0.5f)));
                    }
                    // clarao no ponto de impacto
                    Ls3D.brilho(p, c.m_82520_(0,0.6,0), im.raio()*(1.1 + 1.6*quente), Ls3D.argb((0.3f + 0.55f*quente)*f, L));
                    // chao queimado + onda de choque
                    Ls3D.disco(p, 3, c.m_82520_(0,0.04,0), Ls3D.CIMA, im.raio()*0.85,
                        Ls3D.argb(0.45f*f, 0x1A1408), Ls3D.argb(0f, 0x1A1408), 32);
                    // The shock disc grows from 50% to 120% of the radius as k goes 0 to 1.
                    Ls3D.disco(p, 2, c.m_82520_(0,0.05,0), Ls3D.CIMA, im.raio()*(0.5+0.7*k),
                        Ls3D.argb(0.6f*f, Ls3D.mix(L, BRANCO, 0.4f)), Ls3D.argb(0f, L), 36);
                    Ls3D.anelMacio(p, 2, c.m_82520_(0,0.06,0), Ls3D.CIMA, im.raio()*(0.4+1.1*k), 0.45, Ls3D.argb(0.8f*f, L), 40);
                }

                // GELO: crosta no chao + espinhos de gelo que nascem
                case "estrela_gelo" -> {
                    int L = 0xBFEFFF, TOPO = 0x6A9AB8;
                    // crosta no chao
                    Ls3D.disco(p, 3, c.m_82520_(0,0.05,0), Ls3D.CIMA, im.raio(),
                        Ls3D.argb(0.4f*f,Ls3D.mix(L,0x4A7A9A,0.3f)), Ls3D.argb(0.04f*f,L), 36);
                    // espinhos: camada externa + nucleo claro
                    int n = 9;
                    double r = im.raio();
                    for (int i = 0; i < n; i++) {
                        double a = i*Math.PI*2/n + semente*0.7;
                        // (i·29)%5/4 gives spike distances between 15% and 80% of the radius.
                        double d = r*(0.15 + 0.65*((i*29)%5/4.0));
                        Vec3 base = c.m_82520_(Math.cos(a)*d, 0.05, Math.sin(a)*d);
                        // Heights range from 1.0 to 1.9, and all spikes finish growing by k=0.4,
                        // since k·2.5 reaches 1 there.
                        double alt = (1.0 + 0.9*((i*41)%6/5.0)) * Ls3D.sai(Math.min(1, k*2.5f));
                        double angulo = a;
                        // Each tip leans 0.4 outward along its own angle, away from the center.
                        Vec3 ponta = base.m_82520_(Math.cos(angulo)*0.4, alt, Math.sin(angulo)*0.4);
                        Ls3D.lanca(p, 1, base, ponta, 0.55f, Ls3D.argb(0.6f*f, Ls3D.mix(L,TOPO,0.25f)));
                        Ls3D.lanca(p, base, ponta, 0.3f, Ls3D.argb(0.85f*f, Ls3D.mix(L,BRANCO,0.4f)));
                    }
                    // halo gelado por cima
                    Ls3D.disco(p, 2, c.m_82520_(0,0.06,0), Ls3D.CIMA, im.raio(), Ls3D.argb(0.35f*f, L), Ls3D.argb(0.05f*f,L), 36);
                }

                // SOMBRA: faixa escura entre c e a, de frente pra camera, com bordas claras
                case "estrela_sombra" -> {
                    int ESCURO = 0x6A3CB0, LUZ = 0xB48CFF;
                    Vec3 topoV = c.m_82520_(0, 0.9, 0);
                    Vec3 topoA = im.a().m_82520_(0, 0.9, 0);
                    Vec3 mid = topoV.m_165921_(topoA, 0.5);
                    // The cross of the trail direction with the eye-to-middle direction is
                    // sideways both to the trail and to the view, so the edge ribbons sit left and
                    // right as seen by the camera.
                    Vec3 eixo = topoA.m_82546_(topoV).m_82537_(mid.m_82546_(p.olho()));
                    // When the trail points at the camera the cross is near zero, so up is used
                    // instead of normalizing a null vector.
                    if (eixo.m_82556_() < 1e-8) eixo = Ls3D.CIMA; else eixo = eixo.m_82541_();
                    // The band narrows to nothing as f falls.
                    float larg = 1.05f*f;
                    // sombra achatada no chao sob a trilha
                    Ls3D.faixaChao(p, 3, new Vec3[]{c.m_82520_(0,0.05,0), c.m_165921_(im.a(),0.5).m_82520_(0,0.05,0), im.a().m_82520_(0,0.05,0)},
                        new float[]{1.6f,1.9f,1.4f}, new int[]{Ls3D.argb(0.4f*f,0x0E0616),Ls3D.argb(0.45f*f,0x0E0616),Ls3D.argb(0.3f*f,0x0E0616)});
                    // faixa escura principal
                    Ls3D.fita(p, 1, new Vec3[]{topoV, mid, topoA},
                        new float[]{larg, larg*1.15f, larg*0.85f},
                        new int[]{Ls3D.argb(0.8f*f,0x14081E),Ls3D.argb(0.85f*f,0x14081E),Ls3D.argb(0.6f*f,0x14081E)}, false);
                    // duas bordas claras, uma de cada lado
                    for (int s2 = -1; s2 <= 1; s2 += 2) {
                        // s2 is -1 then 1, placing one edge on each side, 0.55 of the band width
                        // out.
                        Vec3 off = eixo.m_82490_(s2*larg*0.55);
                        Ls3D.fita(p, 0, new Vec3[]{topoV.m_82549_(off), mid.m_82549_(off.m_82490_(1.15)), topoA.m_82549_(off.m_82490_(0.85))},
                            new float[]{0.3f*f,0.36f*f,0.26f*f}, new int[]{Ls3D.argb(0.85f*f,LUZ),Ls3D.argb(0.9f*f,LUZ),Ls3D.argb(0.6f*f,LUZ)}, true);
                    }
                    // brilho roxo nas pontas
                    Ls3D.brilho(p, topoV, 1.1*f, Ls3D.argb(0.5f*f, ESCURO));
                    Ls3D.brilho(p, topoA, 0.9*f, Ls3D.argb(0.45f*f, ESCURO));
                }

                case "estrela_tremor" -> {
                    // TREMOR: chao rachado + pedras que sobem e caem
                    int L = 0xC9A46A, RACHA = 0x2A2016;
                    Vec3 no = c.m_82520_(0, 0.05, 0);
                    double r0 = im.raio() * 0.55;
                    double r1 = im.raio();
                    // Inner dust radius grows from 95% to 105% of r0 and the outer one from r1 to
                    // 1.12·r1, so the dust band widens.
                    double ri = r0 * (0.95 + 0.1 * k);
                    double re = r1 * (1.0 + 0.12 * k);
                    // rm lies 40% of the way from ri to re; the two rings fade in up to rm and out
                    // past it.
                    double rm = ri + (re - ri) * 0.4;

                    // poeira no chao: acende ate rm e apaga ate a borda
                    Ls3D.anel(p, 3, no, Ls3D.CIMA, ri, rm,
                        Ls3D.argb(0f, L), Ls3D.argb(0.45f * f, L), 48);
                    Ls3D.anel(p, 3, no, Ls3D.CIMA, rm, re,
                        Ls3D.argb(0.45f * f, L), Ls3D.argb(0f, L), 48);

                    // rachaduras do miolo ate a borda
                    for (int i = 0; i < 12; i++) {
                        // Twelve cracks about 30° apart, each angle jittered by up to 0.25 rad
                        // from semente.
                        double hmm = 6.283185307179586 * i / 12 + 0.25 * Math.sin(semente + i);
                        double hmm2 = hmm + 0.12 * Math.sin(semente * 2 + i * 1.7);
                        Vec3 borda = no.m_82520_(Math.cos(hmm) * r0 * 0.8, 0.01, Math.sin(hmm) * r0 * 0.8);
                        Vec3 ponta = no.m_82520_(Math.cos(hmm2) * r1 * 1.02, 0.01, Math.sin(hmm2) * r1 * 1.02);
                        // The middle point bends sideways by up to 0.35, so the crack is not a
                        // straight line.
                        Vec3 juntaMeio = borda.m_165921_(ponta, 0.5).m_82520_(Math.cos(hmm + 1.57) * 0.35 * Math.sin(semente + i),
                            0, Math.sin(hmm + 1.57) * 0.35 * Math.sin(semente + i));
                        Ls3D.faixaChao(p, 3, new Vec3[]{borda, juntaMeio, ponta},
                            new float[]{0.06f, 0.24f, 0.05f},
                            new int[]{Ls3D.argb(0.75f * f, RACHA), Ls3D.argb(0.8f * f, RACHA), Ls3D.argb(0.3f * f, RACHA)});
                    }

                    // pedras que sobem e caem
                    for (int i = 0; i < 18; i++) {
                        double fragmento = 6.283185307179586 * i / 18 + 0.3 * Math.sin(semente + i);
                        // (i·37)%11/10 spreads the rocks between r0 and r1.
                        double dist = r0 + (r1 - r0) * ((i * 37) % 11 / 10.0);
                        Vec3 passo = no.m_82520_(Math.cos(fragmento) * dist, 0, Math.sin(fragmento) * dist);
                        // sin(π·min(1, 1.6k)) rises to 1 at k≈0.31 and returns to 0 at k=0.625, so
                        // the rocks rise and fall back, then stay at ground level.
                        double altura = (0.8 + 1.0 * ((i * 53) % 7 / 6.0))
                            * Math.sin(Math.PI * Math.min(1, k * 1.6));
                        Vec3 topo = passo.m_82520_(Math.cos(fragmento) * 0.3, altura, Math.sin(fragmento) * 0.3);
                        Ls3D.lanca(p, 1, passo, topo, 0.62f,
                            Ls3D.argb(0.92f * f,Ls3D.mix(L, RACHA, 0.45f)));
                    }
                }

                // TORNADO: funil girando + espirais subindo
                case "estrela_tornado" -> {
                    int L = 0x7FD3FF, COLUNA = 0x1E4A6A;
                    // crescer reaches 1 halfway through the fade, at k=0.5.
                    float crescer = Ls3D.sai(Math.min(1, k*2));
                    // Funnel height grows from 4.125 to 7.5.
                    double alt = 7.5 * (0.55 + 0.45*crescer);
                    // funil: casca externa + miolo
                    Ls3D.funil(p, 1, c, im.raio()*0.22, im.raio()*1.05, alt,
                        Ls3D.argb(0.34f*f, Ls3D.mix(L, COLUNA, 0.4f)), Ls3D.argb(0.04f*f, L), 28, t*0.35);
                    Ls3D.funil(p, 0, c, im.raio()*0.20, im.raio()*1.0, alt, Ls3D.argb(0.22f*f, L), Ls3D.argb(0f, L), 28, t*0.35 + 1);
                    // tres espirais subindo pelo funil
                    for (int b = 0; b < 3; b++) {
                        int PONTOS = 12;
                        Vec3[] ponto = new Vec3[PONTOS];
                        float[] larg = new float[PONTOS];
                        int[] cor = new int[PONTOS];
                        for (int i = 0; i < PONTOS; i++) {
                            double u = i/(double)(PONTOS-1);
                            // Each spiral turns 5.5 rad from bottom to top, and the three spirals
                            // are offset by 120°.
                            double a = t*0.35 + b*Math.PI*2/3 + u*5.5;
                            // The radius widens from 25% to 105% of the impact radius with height,
                            // following the funnel.
                            double r = im.raio()*(0.25 + 0.8*u);
                            ponto[i] = c.m_82520_(Math.cos(a)*r, u*alt, Math.sin(a)*r);
                            larg[i] = (float)(0.35 + 0.45*u);
                            cor[i] = Ls3D.argb((float)(0.75*f*(1-0.55*u)), Ls3D.mix(L, BRANCO, (float)u*0.5f));
                        }
                        Ls3D.fita(p, 0, ponto, larg, cor, true);
                    }
                    Ls3D.disco(p, 3, c.m_82520_(0,0.05,0), Ls3D.CIMA, im.raio(), Ls3D.argb(0.35f*f, Ls3D.mix(L,COLUNA,0.4f)), Ls3D.argb(0f, L), 36);
                    Ls3D.anelMacio(p, 2, c.m_82520_(0,0.06,0), Ls3D.CIMA, im.raio()*(0.7+0.5*k), 0.5, Ls3D.argb(0.55f*f,L), 40);
                }
            }
        }
    }

    /**
     * These are the seven impact ids, each of which has its own case in impactos.
     */
    public static final List<String> PELES = List.of("estrela_veneno", "estrela_raio", "estrela_tornado",
            "estrela_tremor", "estrela_fogo", "estrela_gelo", "estrela_sombra");
}
