/*
 * Draws a signature effect only for scenes whose tipo is 0 or 3, anchored at the Alma's position
 * (ondeDuplo). aoMarco reacts to the DISPARO and IMPACTO markers with sparks, and at DISPARO also
 * with sound and camera shake. luz is called with a scene time u and a partial tick pt, and draws
 * by time window: a charging sphere from 1 to 8.2, a ground ring from 7 to 14, and target rings
 * and beams from 9 to 21. The class holds no state; every frame is rebuilt from the scene info.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.world.phys.Vec3;

/**
 * BROLY SSJL – ERASER. Uma esfera verde cresce sobre a cabeça, orbitada por
 * arcos claros, e desce até as mãos. No disparo, um anel se abre no chão; no
 * impacto, anéis e feixes verdes acendem no alvo.
 */
final class BrolyEraser implements AlmaAssinatura {
    /**
     * VERDE is the main body tint, CLARO is used for highlights and impact sparks, and ESCURO is
     * used for the dark halo and the transparent outer edges of rings.
     */
    private static final int VERDE = 0x3FD62A;
    private static final int CLARO = 0xC8FF7A;
    private static final int ESCURO = 0x0E5A0A;

    @Override
    public String clipe(AlmaCenaInfo c) { return AssaltoFx.golpeia(c) ? "almas.broly_ssjl_eraser" : null; }

    @Override
    public void aoMarco(Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
        // Without an anchor there is no point to place sparks or sound, so both markers are
        // ignored.
        if (!AssaltoFx.golpeia(c) || c.ondeDuplo() == null) return;
        if (m == Marco.DISPARO) {
            // soEfeito cuts the sparks from 26 to 8 and skips sound and shake; the shake is also
            // skipped in reduced mode.
            fx.faiscas(c.ondeDuplo().m_82520_(0, 0.1D, 0), c.soEfeito() ? 8 : 26, VERDE, 0.42F);
            if (!c.soEfeito()) {
                fx.som("almas.chamado_assalto", c.ondeDuplo(), 0.7F, 0.72F);
                if (!fx.reduzido()) fx.tranco(0.45F);
            }
        } else if (m == Marco.IMPACTO && c.alvo() != null) fx.faiscas(c.alvo(), c.soEfeito() ? 8 : 26, CLARO, 0.42F);
    }

    @Override
    public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
        if (!AssaltoFx.golpeia(c) || c.ondeDuplo() == null) return;
        DsDesenho.Pincel l = fx.luz();
        Vec3 o = c.ondeDuplo();
        Vec3 f = AssaltoFx.frente(c, pt);
        Vec3 d = AssaltoFx.lado(f);
        if (u >= 1.0F && u <= 8.2F) esfera(c, fx, l, o, f, d, u);
        if (u >= AssaltoFx.DISPARO && u <= AssaltoFx.IMPACTO + 5.0F) {
            // k runs from 0 at u=7 to 1 at u=14. The radius eases out from 0.6 to 4.0; for
            // example, u=10.5 gives k=0.5, sai=0.75 and r=3.15. The ring fades linearly, and its
            // outer edge is fully transparent.
            float k = (u - AssaltoFx.DISPARO) / 7.0F;
            float r = 0.6F + 3.4F * AssaltoFx.sai(k);
            l.anel(o.m_82520_(0, 0.06D, 0), AssaltoFx.CIMA, r * 0.8F, r,
                    DsDesenho.argb(0.85F * (1 - k), VERDE), DsDesenho.argb(0, ESCURO), 44);
        }
        // golpe runs only with a target, from impact until 21, which also bounds its second ring.
        if (c.alvo() != null && u >= AssaltoFx.IMPACTO && u <= 21.0F) golpe(c, l, f, u);
    }

    private static void esfera(AlmaCenaInfo c, AlmaAssinaturaFx fx, DsDesenho.Pincel l,
                               Vec3 o, Vec3 f, Vec3 d, float u) {
        // The sphere grows over 1 to 6 and is pulled toward the hands from 6 to about 7.2, with
        // ease-in. It then fades from 7.2 to 8.2. For example, u=6.6 gives desce=(0.6/1.2)²=0.25,
        // so the sphere sits a quarter of the way down, and r shrinks by about 11%.
        float cresce = AssaltoFx.sai((u - 1.0F) / 5.0F);
        float desce = AssaltoFx.entra((u - 6.0F) / 1.1999998F);
        float so = AssaltoFx.clamp01((8.2F - u) / 1.0F);
        Vec3 alta = o.m_82520_(0, 2.45D, 0).m_82549_(d.m_82490_(0.34D)).m_82546_(f.m_82490_(0.2D));
        Vec3 p = alta.m_165921_(AssaltoFx.maos(o, f), desce);
        float r = (0.14F + 0.62F * cresce) * (1.0F - 0.45F * desce);
        // The dark glow is drawn on the veil layer at 1.35 times the radius, behind the bright
        // glows.
        fx.veu().brilho(p, r * 1.35F, DsDesenho.argb(0.75F * so, ESCURO));
        l.brilho(p, r, DsDesenho.argb(0.9F * so, VERDE));
        l.brilho(p, r * 0.5F, DsDesenho.argb(0.95F * so, CLARO));
        // Reduced scenes keep only the three glows; they get no rim ring and no orbiting arcs.
        if (c.soEfeito()) return;
        // The rim ring's normal points from the camera to the sphere, so the ring always shows as
        // a circle outline.
        Vec3 olhar = p.m_82546_(l.camera());
        l.anel(p, olhar, r * 0.92F, r * 1.06F, DsDesenho.argb(0.7F * so, CLARO), DsDesenho.argb(0, VERDE), 28);
        // n wobbles slowly with u, and e1 and e2 form the perpendicular plane in which the arcs
        // orbit.
        Vec3 n = new Vec3(Math.sin(u * 0.21D), 1.0D, Math.cos(u * 0.17D)).m_82541_();
        Vec3 e1 = n.m_82537_(AssaltoFx.lado(f)).m_82541_();
        Vec3 e2 = n.m_82537_(e1).m_82541_();
        // There are three arcs, a third of a turn apart, tilted by -0.55, 0 and 0.55 along n so
        // that they cross instead of overlapping.
        for (int i = 0; i < 3; i++) {
            double fase = u * 0.55D + i * 6.2831855F / 3.0D;
            double inc = (i - 1) * 0.55D;
            Vec3[] pts = new Vec3[6];
            float[] w = new float[6];
            int[] cs = new int[6];
            // Each arc spans 1.5 radians in six points at 1.12 times the radius. Width tapers from
            // 0.10 to about 0.025 and alpha fades to about 1/6, which gives a comet tail.
            for (int s = 0; s < 6; s++) {
                double a = fase + s * 0.3D;
                Vec3 rad = e1.m_82490_(Math.cos(a)).m_82549_(e2.m_82490_(Math.sin(a)))
                        .m_82549_(n.m_82490_(Math.sin(a) * inc)).m_82541_();
                pts[s] = p.m_82549_(rad.m_82490_(r * 1.12F));
                w[s] = 0.09F * (1 - s / 6.0F) + 0.01F;
                cs[s] = DsDesenho.argb(0.8F * so * (1 - s / 6.0F), CLARO);
            }
            l.fita(pts, w, cs, true);
        }
    }

    private static void golpe(AlmaCenaInfo c, DsDesenho.Pincel l, Vec3 f, float u) {
        Vec3 a = c.alvo();
        // k runs from 0 at impact to 1 at u=17; because golpe starts at 9, k is never negative
        // here.
        float k = (u - AssaltoFx.IMPACTO) / 8.0F;
        if (k <= 1.0F) {
            // The ring normal is the facing direction raised by 0.5, so the ring leans upward. Its
            // radius grows from 0.8 to 4.4.
            float r = 0.8F + 3.6F * AssaltoFx.sai(k);
            l.anel(a, f.m_82520_(0, 0.5D, 0), r * 0.84F, r,
                    DsDesenho.argb(0.9F * (1 - k), VERDE), DsDesenho.argb(0, ESCURO), 48);
            // Both beams start 1.1 below the target. Their length reaches 6 by k≈0.67, because sai
            // clamps, and their widths shrink to 30%.
            l.feixe(a.m_82492_(0, 1.1D, 0), 6.0D * AssaltoFx.sai(k * 1.5F), 2.2D * (1 - k * 0.7F),
                    DsDesenho.argb(0.6F * (1 - k), VERDE));
            l.feixe(a.m_82492_(0, 1.1D, 0), 6.0D * AssaltoFx.sai(k * 1.5F), 0.8D * (1 - k * 0.7F),
                    DsDesenho.argb(0.75F * (1 - k), CLARO));
        }
        // The second, horizontal ring starts 3 units after impact and lasts 9, ending exactly at
        // u=21.
        float k2 = (u - AssaltoFx.IMPACTO - 3.0F) / 9.0F;
        if (k2 >= 0 && k2 <= 1.0F) {
            float r = 0.5F + 3.0F * AssaltoFx.sai(k2);
            l.anel(a.m_82492_(0, 0.9D, 0), AssaltoFx.CIMA, r * 0.86F, r,
                    DsDesenho.argb(0.7F * (1 - k2), CLARO), DsDesenho.argb(0, VERDE), 44);
        }
    }
}
