/*
 * Draws a golden link from the author entity to the target, only for scenes whose tipo is 3. While
 * charging (u 1 to 8), a wavy ribbon joins the author's hand to the Alma's hands. From DISPARO the
 * beam grows from the author's hand and reaches the target at u=9, then stays until dur()-1. From
 * 9 to 18, rings, a column and radial sparks burst at the target. aoMarco adds sparks and shake
 * only at IMPACTO, and the class keeps no state between frames.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.assalto;

import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinatura;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaAssinaturaFx;
import com.dragonminez.champions.almas.cliente.fx.assinatura.AlmaCenaInfo;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** CHAMADO DE ASSALTO EM DUPLA – feixe dourado do autor ao alvo e impacto dourado. */
final class DuplaAssalto implements AlmaAssinatura {
    /**
     * FUNDO is used only for the dark veil that briefly covers the impact.
     */
    private static final int OURO = 0xE7B64A;
    private static final int CLARO = 0xFFE9A8;
    private static final int FUNDO = 0x120B02;
    /** Número de faíscas do impacto. */
    private static final int RAIOS = 16;
    /**
     * The beam uses PARTES_FEIXE+1 points, while the charging ribbon uses PARTES_FEIXE-3 points.
     */
    private static final int PARTES_FEIXE = 10;

    private static boolean dupla(AlmaCenaInfo c) { return c.tipo() == 3; }

    @Override
    public void aoMarco(Marco m, AlmaCenaInfo c, AlmaAssinaturaFx fx) {
        // Only the IMPACTO marker produces anything, and only when there is a target; DISPARO is
        // ignored here.
        if (!dupla(c) || m != Marco.IMPACTO || c.alvo() == null) return;
        fx.faiscas(c.alvo(), c.soEfeito() ? 10 : 36, OURO, 0.5F);
        if (!c.soEfeito() && !fx.reduzido()) fx.tranco(0.8F);
    }

    @Override
    public void luz(AlmaCenaInfo c, AlmaAssinaturaFx fx, float u, float pt) {
        // Both the anchor and the author entity are required. A missing target still allows the
        // charging ribbon.
        if (!dupla(c) || c.ondeDuplo() == null) return;
        Entity autor = c.autor();
        if (autor == null) return;
        DsDesenho.Pincel l = fx.luz();
        Vec3 f = AssaltoFx.frente(c, pt);
        Vec3 bocaAlma = AssaltoFx.maos(c.ondeDuplo(), f);
        Vec3 a = c.alvo();
        // The hand point is computed before the target check, because preparo needs it even when
        // there is no target; maosDoAutor falls back to the view direction.
        Vec3 maoAutor = maosDoAutor(autor, a, pt);
        if (u >= 1.0F && u <= 8.0F) preparo(c, l, maoAutor, bocaAlma, u);
        if (a == null) return;
        // The beam lasts until one unit before the scene's duration, so its own fade-out (so) ends
        // there.
        if (u >= AssaltoFx.DISPARO && u <= c.dur() - 1.0F) feixe(c, fx, l, maoAutor, a, u);
        if (u >= AssaltoFx.IMPACTO && u <= 18.0F) impacto(c, fx, l, a, f, u);
    }

    /** Mão do autor à frente do peito, voltada para o alvo. */
    private static Vec3 maosDoAutor(Entity autor, Vec3 alvo, float pt) {
        // The chest sits at 60% of the bounding-box height at the interpolated position. Without a
        // target, the direction comes from yaw alone, so it is horizontal. If the target coincides
        // with the chest, the chest itself is returned to avoid normalising a zero vector.
        Vec3 peito = autor.m_20318_(pt).m_82520_(0, autor.m_20206_() * 0.6D, 0);
        Vec3 d = alvo == null ? Vec3.m_82498_(0, autor.m_5675_(pt)) : alvo.m_82546_(peito);
        return d.m_82556_() < 1.0E-4D ? peito : peito.m_82549_(d.m_82541_().m_82490_(0.55D));
    }

    /** Fita dourada ondulante entre a mão do autor e as mãos da Alma. */
    private static void preparo(AlmaCenaInfo c, DsDesenho.Pincel l, Vec3 mao, Vec3 boca, float u) {
        // The glow grows with ease-out over 1 to 6 and fades from 6.5 to 8; for example, u=7.25
        // gives so=0.5.
        float k = AssaltoFx.sai((u - 1.0F) / 5.0F);
        float so = AssaltoFx.clamp01((8.0F - u) / 1.5F);
        l.brilho(mao, 0.2D + 0.4D * k, DsDesenho.argb(0.8F * k * so, OURO));
        l.brilho(mao, 0.08D + 0.14D * k, DsDesenho.argb(0.9F * k * so, CLARO));
        if (c.soEfeito()) return;
        Vec3[] pts = new Vec3[PARTES_FEIXE - 3];
        float[] w = new float[pts.length];
        int[] cs = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            float t = i / (float) (pts.length - 1);
            // sin(tπ) pins both ends in place. The wave travels with u, and its 0.08 amplitude
            // dies out as k approaches 1.
            double onda = Math.sin(t * Math.PI) * Math.sin(u * 0.9D + t * 7.0D) * 0.08D * (1 - k);
            pts[i] = mao.m_165921_(boca, t).m_82520_(0, onda, 0);
            w[i] = 0.05F + 0.04F * k;
            cs[i] = DsDesenho.argb(0.7F * k * so, OURO);
        }
        l.fita(pts, w, cs, true);
    }

    private static void feixe(AlmaCenaInfo c, AlmaAssinaturaFx fx, DsDesenho.Pincel l,
                              Vec3 de, Vec3 alvo, float u) {
        // frac goes from 0 at u=7 to 1 at u=9, so the tip lands on the target exactly at impact.
        // The beam fades over the last 8 units before dur()-1; for example, with dur=20 it is
        // solid until 11 and gone at 19.
        float frac = AssaltoFx.clamp01((u - AssaltoFx.DISPARO) / 2.0F);
        float so = AssaltoFx.clamp01((c.dur() - 1.0F - u) / 8.0F);
        Vec3 ponta = de.m_165921_(alvo, frac);
        Vec3 eixo = ponta.m_82546_(de);
        double comp = eixo.m_82553_();
        // At frac 0 the beam has zero length, so nothing is drawn and the later normalisation
        // never divides by zero.
        if (comp < 0.05D) return;
        // Width widens from 0.22 to 0.48 as the beam extends, then narrows to 55% as it fades.
        float largura = (0.22F + 0.26F * frac) * (0.55F + 0.45F * so);
        Vec3[] pts = new Vec3[PARTES_FEIXE + 1];
        float[] fora = new float[pts.length];
        float[] dentro = new float[pts.length];
        int[] cf = new int[pts.length];
        int[] cd = new int[pts.length];
        for (int i = 0; i < pts.length; i++) {
            float t = i / (float) PARTES_FEIXE;
            // The pulse is a ±10% swelling that travels along the beam over time.
            float pulso = 1.0F + 0.1F * Mth.m_14031_(t * 13.0F - u * 1.3F);
            pts[i] = de.m_165921_(ponta, t);
            fora[i] = largura * pulso;
            dentro[i] = largura * 0.36F * pulso;
            cf[i] = DsDesenho.argb(0.85F * so, OURO);
            cd[i] = DsDesenho.argb(0.95F * so, CLARO);
        }
        l.fita(pts, fora, cf, true);
        l.fita(pts, dentro, cd, true);
        l.brilho(de, largura * 1.5F, DsDesenho.argb(0.8F * so, OURO));
        // The tip glow fades out over the 3 units after impact.
        l.brilho(ponta, largura * 2.2F, DsDesenho.argb(0.85F * so * (1 - AssaltoFx.clamp01((u - 9.0F) / 3.0F)), CLARO));
        if (c.soEfeito() || fx.reduzido()) return;
        Vec3 e = eixo.m_82490_(1.0D / comp);
        // The reference switches to the X axis when the beam is nearly vertical, so that the cross
        // product cannot collapse.
        Vec3 ref = Math.abs(e.f_82480_) > 0.9D ? new Vec3(1, 0, 0) : AssaltoFx.CIMA;
        Vec3 e1 = e.m_82537_(ref).m_82541_();
        Vec3 e2 = e.m_82537_(e1).m_82541_();
        // There are two helix strands half a turn apart. Their angle grows by 2.4 radians per
        // block of length, so the twist density stays constant while the beam lengthens, and the
        // strands spin with u.
        for (int fio = 0; fio < 2; fio++) {
            Vec3[] hel = new Vec3[21];
            float[] w = new float[hel.length];
            int[] cs = new int[hel.length];
            for (int i = 0; i < hel.length; i++) {
                float t = i / (float) (hel.length - 1);
                double a = t * comp * 2.4D - u * 0.8D + fio * Math.PI;
                double r = largura * 0.85D;
                hel[i] = de.m_165921_(ponta, t)
                        .m_82549_(e1.m_82490_(Math.cos(a) * r)).m_82549_(e2.m_82490_(Math.sin(a) * r));
                w[i] = 0.05F;
                cs[i] = DsDesenho.argb(0.75F * so, CLARO);
            }
            l.fita(hel, w, cs, true);
        }
    }

    private static void impacto(AlmaCenaInfo c, AlmaAssinaturaFx fx, DsDesenho.Pincel l,
                                Vec3 a, Vec3 f, float u) {
        // k runs from 0 at impact to 1 at u=18, which matches the call window, so so fades
        // linearly to zero.
        float k = (u - 9.0F) / 9.0F;
        float so = 1.0F - k;
        if (!c.soEfeito() && !fx.reduzido()) {
            // The dark veil behind the burst fades out over the first 3 units.
            float fecha = AssaltoFx.clamp01(1.0F - (u - 9.0F) / 3.0F);
            if (fecha > 0) fx.veu().brilho(a, 2.6D, DsDesenho.argb(0.6F * fecha, FUNDO));
        }
        float r = 0.8F + 3.4F * AssaltoFx.sai(k);
        l.anel(a, f.m_82520_(0, 0.5D, 0), r * 0.86F, r, DsDesenho.argb(0.95F * so, OURO), DsDesenho.argb(0, OURO), 48);
        l.anel(a, f.m_82490_(-0.4D).m_82520_(0, 1.0D, 0), r * 0.6F, r * 0.7F,
                DsDesenho.argb(0.7F * so, CLARO), DsDesenho.argb(0, OURO), 40);
        // The column starts 1.0 below the target, and its width never drops below 0.1.
        l.feixe(a.m_82492_(0, 1.0D, 0), 5.5D * AssaltoFx.sai(k * 1.6F), 1.5D * so + 0.1D, DsDesenho.argb(0.6F * so, OURO));
        if (c.soEfeito()) return;
        // The sparks radiate in the plane facing the camera; they are skipped when the camera sits
        // on the target.
        Vec3 olhar = a.m_82546_(l.camera());
        if (olhar.m_82556_() < 1.0E-3D) return;
        Vec3 ref = Math.abs(olhar.m_82541_().f_82480_) > 0.9D ? new Vec3(1, 0, 0) : AssaltoFx.CIMA;
        Vec3 e1 = olhar.m_82537_(ref).m_82541_();
        Vec3 e2 = olhar.m_82537_(e1).m_82541_();
        // The sparks live 6 units and stop at u=15.
        float vida = AssaltoFx.clamp01((u - 9.0F) / 6.0F);
        if (vida >= 1.0F) return;
        for (int i = 0; i < RAIOS; i++) {
            // There are 16 evenly spaced angles, each with up to 0.1 radian of jitter. sorte(i,
            // 120) is fixed per i, so the pattern does not change from frame to frame.
            double ang = i * 6.2831855F / RAIOS + AssaltoFx.sorte(i, 120) * 0.1D;
            Vec3 dir = e1.m_82490_(Math.cos(ang)).m_82549_(e2.m_82490_(Math.sin(ang)));
            // Sparks alternate long (3.4) and short (2.1) and alternate colours. They start 0.55
            // out and move to 1.45, while their thickness and alpha drop to zero.
            double comp = (i % 2 == 0 ? 3.4D : 2.1D) * (0.45D + 0.55D * AssaltoFx.sai(vida));
            l.faisca(a.m_82549_(dir.m_82490_(0.55D + vida * 0.9D)), dir, comp,
                    0.2D * (1 - vida), DsDesenho.argb(1 - vida, i % 2 == 0 ? OURO : CLARO));
        }
    }
}
