package com.dragonminez.champions.vitrines.cliente;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class VitrineLuz {
    private VitrineLuz() {}

    private static final Vec3 CIMA = new Vec3(0, 1, 0);

    /**
     * Desce até 24 blocos a partir de um pouco acima de {@code ancora} e devolve o ponto logo acima do
     * topo do primeiro bloco com colisão. Sem mundo ou sem chão, devolve {@code ancora}.
     */
    public static Vec3 noChao(Minecraft minecraft, Vec3 ancora) {
        if (minecraft.f_91073_ == null) return ancora;
        // The search starts 0.3 above the anchor, so an anchor sunk slightly into a block still
        // lands on top of that block.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(
                Mth.m_14107_(ancora.f_82479_), Mth.m_14107_(ancora.f_82480_ + 0.3), Mth.m_14107_(ancora.f_82481_));
        // Checks at most 24 blocks, the starting one included.
        for (int i = 0; i < 24; i++) {
            BlockState bloco = minecraft.f_91073_.m_8055_(at);
            if (!bloco.m_60795_()) {
                VoxelShape forma = bloco.m_60812_(minecraft.f_91073_, at);
                if (!forma.m_83281_()) {
                    // The result is the top of the collision shape plus 0.03. A slab at y 64 with
                    // its top at 0.5 gives 64.53.
                    return new Vec3(ancora.f_82479_, at.m_123342_() + forma.m_83297_(Direction.Axis.Y) + 0.03,
                            ancora.f_82481_);
                }
            }
            at.m_122184_(0, -1, 0);
        }
        return ancora;
    }

    /**
     * Anel de aviso no chão, de raio {@code corte}, com cinco setas sobre a borda. Com {@code progresso}
     * positivo, cada um dos cinco trechos do anel fica aberto na proporção de {@code progresso}.
     */
    public static void anelDeAviso(PoseStack ps, Camera camera, Vec3 centro, float corte, float forca,
                                    float progresso, int corNucleo, int corRim, double velocidade) {
        if (forca <= 0.01f || corte <= 0.05f) return;
        DsDesenho.Pincel px = new DsDesenho.Pincel(ps, camera, DsDesenho.chaoLuz());
        int fatias = 60;
        int listras = 5;
        // giro do anel
        double andar = velocidade * 0.35;

        for (int i = 0; i < fatias; i++) {
            double a = 2 * Math.PI * i / fatias + andar;
            double a1 = 2 * Math.PI * (i + 1) / fatias + andar;
            // Position within its stripe: 60 slices over 5 stripes is 12 slices each, so i = 6
            // gives 0.5.
            double t0 = ((double) i / fatias) * listras % 1.0;
            // With progresso 0.25, slices with t0 above 0.75 are skipped, which is the last 3 of
            // every 12.
            if (progresso > 0 && t0 > 1.0 - progresso) continue;
            // Fades both ends of each open stretch. At t0 = 0 alpha is 0.25, and it reaches 1
            // within 0.075 of either end. With progresso 0 or less, alpha is always 1.
            float alfa = progresso > 0 ? (float) Math.min(1.0, Math.min(t0, 1.0 - progresso - t0) * 10 + 0.25) : 1.0f;
            float peso = forca * alfa;
            // brilho por dentro, subindo até a borda
            int oco0 = DsDesenho.argb(0f, corNucleo);
            int cauda = DsDesenho.argb(0.2f * peso, corNucleo);
            faixa(px, centro, corte * 0.72, corte - 0.07, a, a1, oco0, cauda);
            // a borda
            int borda = DsDesenho.argb(0.95f * peso, corRim);
            faixa(px, centro, corte - 0.07, corte + 0.05, a, a1, borda, borda);
            // brilho por fora, sumindo
            int top0 = DsDesenho.argb(0.55f * peso, corNucleo);
            int top1 = DsDesenho.argb(0f, corNucleo);
            faixa(px, centro, corte + 0.05, corte + 0.55, a, a1, top0, top1);
        }

        // setas sobre a borda, apontando para fora
        for (int k = 0; k < listras; k++) {
            // Arrows sit half a stripe (36 degrees) past each stripe start, or only a fifth of
            // that while progresso is positive.
            double ang = 2 * Math.PI * k / listras + andar + Math.PI / listras * (progresso > 0 ? 0.2 : 1.0);
            Vec3 u = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 d = new Vec3(-u.f_82481_, 0, u.f_82479_);
            Vec3 p = centro.m_82549_(u.m_82490_(corte));
            int cheio = DsDesenho.argb(forca, corRim);
            int vazio = DsDesenho.argb(0f, corNucleo);
            // A diamond with its tip 0.34 outward, its tail 0.2 inward and 0.11 to each side. It
            // is opaque at the sides and clear at the tip and tail.
            px.quad(p.m_82549_(u.m_82490_(0.34)), p.m_82549_(d.m_82490_(0.11)),
                    p.m_82546_(u.m_82490_(0.2)), p.m_82546_(d.m_82490_(0.11)), vazio, cheio, vazio, cheio);
        }
    }

    /** A faixa plana entre os raios {@code dentro} e {@code fora}, do ângulo {@code a} até {@code a1}; {@code cd} na borda de dentro e {@code cf} na de fora. */
    private static void faixa(DsDesenho.Pincel px, Vec3 centro, double dentro, double fora, double a, double a1,
                            int cd, int cf) {
        Vec3 u0 = new Vec3(Math.cos(a), 0, Math.sin(a));
        Vec3 u1 = new Vec3(Math.cos(a1), 0, Math.sin(a1));
        px.quad(centro.m_82549_(u0.m_82490_(dentro)), centro.m_82549_(u0.m_82490_(fora)),
                centro.m_82549_(u1.m_82490_(fora)), centro.m_82549_(u1.m_82490_(dentro)), cd, cf, cf, cd);
    }

    /**
     * Chama: sete línguas de luz em leque, girando e ondulando com {@code idade}, mais um disco de brilho
     * no chão.
     */
    public static void chama(PoseStack ps, Camera camera, Vec3 base, float altura, float forca,
                              int corNucleo, int corRim, double idade) {
        if (forca <= 0.01f || altura <= 0.05f) return;
        DsDesenho.Pincel px = new DsDesenho.Pincel(ps, camera, DsDesenho.luz());
        int lanzas = 7;
        int pts = 7;
        for (int i = 0; i < lanzas; i++) {
            double ang = 2 * Math.PI * i / lanzas + idade * 0.25;
            // The base radius wobbles between 0.36 and 0.48. Each tongue's height is fixed at
            // between 62% and 100% of altura.
            double raioBase = 0.42 + 0.06 * Math.sin(idade * 0.9 + i * 1.7);
            float alt = altura * (0.62f + 0.38f * (float) Math.abs(Math.sin(i * 2.3 + 0.7)));
            Vec3[] vp = new Vec3[pts];
            float[] lp = new float[pts];
            int[] cp = new int[pts];
            for (int p = 0; p < pts; p++) {
                // t runs from 0 to 1 inclusive in steps of 1/6.
                double t = (double) p / (pts - 1);
                // a língua se fecha para o centro conforme sobe e balança mais na ponta
                double forato = raioBase * (1 - 0.75 * t * t);
                double vento = Math.sin(idade * 1.3 + i * 1.1 + t * 3.0) * 0.09 * t;
                vp[p] = base.m_82520_(Math.cos(ang) * forato + vento, 0.05 + t * alt,
                        Math.sin(ang) * forato + vento * 0.6);
                // Width shrinks from 0.46 at the base to about 0.103 at the tip.
                lp[p] = (float) (0.42 * (1 - 0.85 * t) + 0.04);
                int corP = DsDesenho.mix(corNucleo, corRim, (float) (t * t));
                // The alpha argument reaches 1 at t of 0.8 or more, so the last two points are
                // fully transparent. The brightest point is near t = 0.37.
                int cor = DsDesenho.argb(forca * (float) (0.36 * Math.sin(Math.PI * Math.min(1.0, t * 1.15 + 0.08))), corP);
                cp[p] = cor;
            }
            px.fita(vp, lp, cp, true);
        }
        // brilho no chão
        new DsDesenho.Pincel(ps, camera, DsDesenho.chaoLuz()).disco(base.m_82520_(0, 0.04, 0), CIMA, 0.95 + 0.25 * forca,
                DsDesenho.argb(0.30f * forca, corNucleo), DsDesenho.argb(0f, corNucleo), 20);
    }

    /**
     * Fio de luz de {@code origem} até {@code alvo}, arqueado para cima por {@code sag}. Mostra o trecho
     * entre {@code progresso - extensao} e {@code progresso}, com um brilho na ponta.
     */
    public static void fio(PoseStack ps, Camera camera, Vec3 origem, Vec3 alvo, float progresso,
                           float extensao, float espessura, float sag, int corNucleo, int corRim, float forca) {
        if (forca <= 0.01f) return;
        float open = Mth.m_14036_(progresso, 0, 1);
        // The visible window is [hold, open]; progresso 0.7 with extensao 0.3 shows 0.4 to 0.7.
        // Windows narrower than 0.01 draw nothing.
        float hold = Mth.m_14036_(progresso - extensao, 0, 1);
        if (open - hold < 0.01f) return;
        DsDesenho.Pincel px = new DsDesenho.Pincel(ps, camera, DsDesenho.luz());
        int segmentos = 10;
        Vec3[] centro = new Vec3[segmentos];
        float[] raio = new float[segmentos];
        int[] cor = new int[segmentos];
        for (int i = 0; i < segmentos; i++) {
            float t = (float) i / (segmentos - 1);
            float u = hold + (open - hold) * t;
            // The lift sin(pi * u) * sag is 0 at both ends and equals sag at the midpoint.
            centro[i] = origem.m_165921_(alvo, u).m_82520_(0, Math.sin(Math.PI * u) * sag, 0);
            // Thickness and alpha grow toward the leading end (t = 1), from 35% and 15% up to
            // full.
            raio[i] = espessura * (0.35f + 0.65f * t);
            cor[i] = DsDesenho.argb(forca * (0.15f + 0.85f * t), DsDesenho.mix(corNucleo, corRim, u));
        }
        px.fita(centro, raio, cor, true);
        // The glow sits on the leading point, colored by how far open has reached.
        px.brilho(centro[segmentos - 1], espessura * 1.3, DsDesenho.argb(forca * 0.8f, DsDesenho.mix(corNucleo, corRim, open)));
    }
}
