package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.leviata.LeviataCoreo;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.bosses.leviata.LeviataMapa;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Marcas no chão do Leviatã: anéis e arcos acumulados durante o quadro são
 * desenhados sobre o heightmap em AFTER_PARTICLES e descartados em seguida.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LeviataFxChao {
    private LeviataFxChao() {}

    /** Anel no chão: centro, raio externo e intensidade k (0 a 1). */
    private record Anel(double x, double y, double z, double raio, double k) {}

    /**
     * Faixa em leque a partir de (x,z), raios r0..r1 e ângulos a0..a1 (rad).
     * p = fração da faixa já preenchida; perf = borda em destaque;
     * resto >= 0 = esmaecimento depois do golpe, resto < 0 = antes do golpe.
     */
    private record Arco(double x, double y, double z, double r0, double r1, double a0, double a1,
                        double p, boolean perf, double resto) {}

    /**
     * Marks are queued by anel and arco during the frame and cleared only by estagio. Nothing
     * guards these lists, so callers and the render event must run on the same thread.
     */
    private static final List<Anel> ANEIS = new ArrayList<>();
    private static final List<Arco> ARCOS = new ArrayList<>();

    /** Um anel a mais para desenhar no chão neste quadro. */
    static void anel(double x, double y, double z, double raio, double k) {
        ANEIS.add(new Anel(x, y, z, raio, k));
    }

    /**
     * Leque em volta do pivô da cauda: p cresce até o golpe em t = a, perf marca os
     * últimos 0.32 s antes dele e, depois do golpe, resto cai de 1 a 0 em 0.6 s.
     */
    static void arco(LeviataCorpoEntity c, double a, double t) {
        LeviataMapa m = c.mapa;
        double a0 = 1.85;
        double a1 = 3.35;
        double giro = Math.toRadians(m.rotacao); // o arco acompanha a rotação do mapa
        double[] piv = LeviataCoreo.PIV_CAUDA;
        // Worked numbers for a golpe at a = 2.0: t = 1.0 gives p = sat(0.5); perf is true for t in
        // [1.68, 2.0); t = 2.3 gives resto = 0.5; from t = 2.6 on resto stays 0. Before the golpe
        // resto is -1, which marks the pre-strike look.
        ARCOS.add(new Arco(m.x(piv[0], piv[2]), m.y(4.0), m.z(piv[0], piv[2]),
                62.0, 124.0, a0 + giro, a1 + giro, LeviataCoreo.sat(t / a), t >= a - 0.32 && t < a,
                t >= a ? Math.max(0.0, 1.0 - (t - a) / 0.6) : -1.0));
    }

    /** Y do contato no ponto (x,z), ou NaN se a coluna não tem chão acima do fundo do mundo. */
    private static double chao(Minecraft mc, double x, double z, double yRef) {
        // Math.floor keeps negative coordinates in the right column: x = -0.5 reads column -1,
        // where a plain cast would read column 0.
        int h = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        // The 0.07 lift keeps the quads just above the block top. A NaN result makes the caller
        // drop every quad that touches this column.
        return h <= mc.f_91073_.m_141937_() + 1 ? Double.NaN : h + 0.07;
    }

    @SubscribeEvent
    public static void estagio(RenderLevelStageEvent e) {
        // Drawing and clearing happen only at this stage, so marks queued once survive the other
        // stage events of the same frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ANEIS.isEmpty() && ARCOS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level the queue is still emptied, so marks never build up across frames or carry
        // into the next world.
        if (mc.f_91073_ == null) {
            ANEIS.clear();
            ARCOS.clear();
            return;
        }
        Camera cam = e.getCamera();
        PoseStack ps = e.getPoseStack();
        DsDesenho.Pincel veu = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoVeu());
        DsDesenho.Pincel luz = new DsDesenho.Pincel(ps, cam, DsDesenho.chaoLuz());
        for (Anel a : ANEIS) desenharAnel(mc, luz, a);
        for (Arco a : ARCOS) desenharArco(mc, veu, luz, a);
        // Both lists must be drawn before fechar, and cleared after it, so each mark is drawn
        // exactly once.
        DsDesenho.fechar();
        ANEIS.clear();
        ARCOS.clear();
    }

    private static void desenharAnel(Minecraft mc, DsDesenho.Pincel luz, Anel a) {
        // Faixa de 3.2 blocos para dentro do raio; trechos com degrau alto no terreno são pulados.
        double larg = 3.2;
        double r0 = Math.max(0.0, a.raio - larg);
        // About one segment per 2 blocks of circumference, clamped to 24..160. For example, raio
        // 20 gives ceil(62.83) = 63, and raio 100 would give 315, capped to 160.
        int se = (int) Math.max(24, Math.min(160, Math.ceil(6.283 * a.raio / 2.0)));
        int cor = DsDesenho.argb((float) (0.75 * a.k), 0xFFB547);
        int fundo = DsDesenho.argb((float) (0.3 * a.k), 0xFFB547);
        Vec3 ant0 = null, ant1 = null;
        // j runs up to se inclusive so the last segment closes the ring. The first pass has no
        // previous edge and only seeds ant0 and ant1.
        for (int j = 0; j <= se; j++) {
            double q = j * 6.28318 / se;
            double cs = Math.cos(q), sn = Math.sin(q);
            double x0 = a.x + cs * r0, z0 = a.z + sn * r0;
            double x1 = a.x + cs * a.raio, z1 = a.z + sn * a.raio;
            double y0 = chao(mc, x0, z0, a.y), y1 = chao(mc, x1, z1, a.y);
            Vec3 p0 = !Double.isNaN(y0) ? new Vec3(x0, y0, z0) : null;
            Vec3 p1 = !Double.isNaN(y1) ? new Vec3(x1, y1, z1) : null;
            boolean continuo = ant0 != null && ant1 != null && p0 != null && p1 != null;
            // Both diagonals must differ by at most 1.6 blocks. Otherwise the quad would stretch
            // up a cliff face.
            if (continuo && Math.abs(ant0.f_82480_ - p1.f_82480_) <= 1.6 && Math.abs(ant1.f_82480_ - p0.f_82480_) <= 1.6) {
                // The inner edge gets fundo and the outer edge gets cor, so the band brightens
                // toward the outer radius.
                luz.quad(ant0, ant1, p1, p0, fundo, cor, cor, fundo);
            }
            ant0 = p0;
            ant1 = p1;
        }
    }

    private static void desenharArco(Minecraft mc, DsDesenho.Pincel veu, DsDesenho.Pincel luz, Arco a) {
        boolean impacto = a.resto >= 0;
        double forca = 0.55;
        // Before the golpe the alphas are fixed (0.13 and 0.3, times forca). After it they scale
        // with resto and reach 0 at the end of the fade.
        double aFundo = forca * (impacto ? 0.55 * a.resto : 0.13);
        double aCheio = forca * (impacto ? 0.7 * a.resto : 0.3);
        int an = 16, se = 72; // divisões radiais e angulares da malha
        // Vertex grid of (an+1) x (se+1). A null entry means that column has no ground.
        Vec3[][] G = new Vec3[an + 1][se + 1];
        for (int i = 0; i <= an; i++) {
            for (int j = 0; j <= se; j++) {
                double r = a.r0 + (a.r1 - a.r0) * i / an;
                double q = a.a0 + (a.a1 - a.a0) * j / se;
                double x = a.x + Math.cos(q) * r, z = a.z + Math.sin(q) * r;
                double y = chao(mc, x, z, a.y);
                G[i][j] = !Double.isNaN(y) ? new Vec3(x, y, z) : null;
            }
        }
        for (int i = 0; i < an; i++) {
            for (int j = 0; j < se; j++) {
                Vec3 q0 = G[i][j], q1 = G[i + 1][j], q2 = G[i + 1][j + 1], q3 = G[i][j + 1];
                if (q0 == null || q1 == null || q2 == null || q3 == null) continue;
                if (Math.abs(q0.f_82480_ - q2.f_82480_) > 1.6 || Math.abs(q1.f_82480_ - q3.f_82480_) > 1.6) continue;
                double u0 = (double) i / an, u1 = (double) (i + 1) / an; // posição radial na faixa
                // Rows whose radial position is at most p use the full alpha. With p = 0.5, rows
                // 0..7 of 16 are fully filled, and row 8 blends from full to fundo.
                int c0 = DsDesenho.argb((float) (u0 <= a.p ? aCheio : aFundo), 0xFFB547);
                int c1 = DsDesenho.argb((float) (u1 <= a.p ? aCheio : aFundo), 0xFFB547);
                veu.quad(q0, q1, q2, q3, c0, c1, c1, c0);
            }
        }
        int corB = a.perf ? 0xFFFFFF : 0xFFB547;
        int b = DsDesenho.argb((float) ((impacto ? a.resto : (a.perf ? 1.0 : 0.75)) * forca), corB);
        // Worked widths: perf gives 0.22 * 1.2 * 6 = 1.584 blocks; otherwise 0.864 blocks.
        double s = 1.2, borda = (a.perf ? 0.22 : 0.12) * s * 6.0; // largura das bordas interna e externa
        // Only the innermost row (0) and the outermost row (an) get a border.
        for (int borda0 : new int[]{0, an}) {
            for (int j = 0; j < se; j++) {
                Vec3 p = G[borda0][j], q = G[borda0][j + 1];
                if (p == null || q == null || p.m_82557_(q) > 100.0) continue;
                Vec3 t = q.m_82546_(p);
                Vec3 ld = new Vec3(-t.f_82481_, 0.0, t.f_82479_);
                if (ld.m_82556_() < 1.0e-8) continue;
                ld = ld.m_82541_().m_82490_(borda * 0.5);
                luz.quad(p.m_82549_(ld), p.m_82546_(ld), q.m_82546_(ld), q.m_82549_(ld), b, b, b, b);
            }
        }
    }
}
