/*
 * Draws a targeting reticle on the HUD over a point on the Leviathan's body. The world pass at
 * AFTER_SKY stores the view and projection matrices and the camera position with a timestamp, and
 * the later GUI pass uses them only if they are under 200 ms old. For each body in the player's
 * level, the GUI pass runs LeviataMiraRegra and keeps the region centre nearest the camera within
 * 512 blocks. It also records per body when program 13 ended, which gives the time since the fight
 * began. The point is projected to pixels and drawn only if the whole reticle box fits on screen
 * and overlaps no HUD reservation.
 */
package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.cliente.BossesCliente;
import com.dragonminez.champions.bosses.leviata.LeviataCoreo;
import com.dragonminez.champions.bosses.leviata.LeviataCorpoEntity;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsCoreHudLayoutBridge;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.client.hotbar.ChampionsHotbarLayout;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Mira do Leviatã na HUD: projeta na tela a região que a regra aponta no corpo
 * mais próximo da câmera e desenha ali a mira, sem cobrir elementos da HUD.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LeviataMira {
    private LeviataMira() {}

    // Matrizes e câmera capturadas no render do mundo e usadas depois na HUD.
    private static final Matrix4f VISTA = new Matrix4f(), PROJECAO = new Matrix4f();
    /**
     * Scratch vector overwritten by every projection, so its value only holds within one desenhar
     * call.
     */
    private static final Vector4f P = new Vector4f();
    private static Vec3 camera = Vec3.f_82478_;
    /**
     * -1 means nothing has been captured yet, and desenhar draws nothing until nivel has run.
     */
    private static long capturadoNanos = -1L;
    private static final double ALCANCE = 512.0; // distância máxima até a região mirada

    // Saídas da regra reutilizadas a cada quadro, sem alocar.
    private static final LeviataMiraRegra.Saida R = new LeviataMiraRegra.Saida();
    /**
     * Copy of the winning body's R, needed because each later avaliar call in the loop overwrites
     * R.
     */
    private static final LeviataMiraRegra.Saida MELHOR = new LeviataMiraRegra.Saida();

    // Por corpo: [último programa visto, t0 de quando o programa 13 terminou];
    // NaN enquanto o corpo ainda não saiu do programa 13.
    private static final Map<LeviataCorpoEntity, double[]> LUTA = new WeakHashMap<>();

    @SubscribeEvent
    public static void nivel(RenderLevelStageEvent e) {
        if (!BossesCliente.ativo() || LeviataCorpoEntity.NO_CLIENTE.isEmpty()) return;
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;
        VISTA.set(e.getPoseStack().m_85850_().m_252922_());
        PROJECAO.set(e.getProjectionMatrix());
        // desenhar subtracts this position from world points, so the stored view matrix is applied
        // to camera-relative coordinates.
        camera = e.getCamera().m_90583_();
        capturadoNanos = System.nanoTime();
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void desenhar(RenderGuiEvent.Post e) {
        if (!BossesCliente.ativo() || LeviataCorpoEntity.NO_CLIENTE.isEmpty()) return;
        if (TabListGate.hidesHud() || ChampionsCinematicClientState.isLocalHudHidden()) return;
        if (!ChampionsOverlayFrame.visible()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // Matrizes capturadas há mais de 200 ms não valem mais.
        if (capturadoNanos < 0L || System.nanoTime() - capturadoNanos > 200_000_000L) return;

        double mx = 0, my = 0, mz = 0;
        double md = Double.MAX_VALUE;
        for (LeviataCorpoEntity c : LeviataCorpoEntity.NO_CLIENTE) {
            if (c.m_213877_() || c.m_9236_() != mc.f_91073_) continue;
            // Runs before saida, coreo and pose are read below.
            c.quadroCliente(LeviataFx.quadro());
            LeviataCoreo.Saida s = c.saida; LeviataCoreo co = c.coreo;
            double[] desde = LUTA.computeIfAbsent(c, k -> new double[] {-1.0, Double.NaN});
            if (s.programa != (int) desde[0]) {
                // Leaving program 13 stamps the fight start. For example, if the stamp is 100 and
                // later t0() is 100 with s.t = 2.5, then desdeInicio is 2.5, which is under
                // INICIO_S (4.2).
                if ((int) desde[0] == 13) desde[1] = co.t0();
                desde[0] = s.programa;
            }
            // Stays NaN until program 13 has ended; avaliar's desdeInicio >= 0 test is false for
            // NaN, so programs 0 and 1 show no reticle.
            double desdeInicio = Double.isNaN(desde[1]) ? Double.NaN : co.t0() + s.t - desde[1];
            if (!LeviataMiraRegra.avaliar(s.programa, co.estacao(), co.param(),
                    s.t, co.aviso(), co.fica(),
                    s.oculto, s.quebra >= 0, desdeInicio, R)) continue;
            int r = R.regiao;
            double x = c.pose.centroX(r), y = c.pose.centroY(r), z = c.pose.centroZ(r);
            // Squared distance, compared with ALCANCE squared (262144) so no square root is
            // needed.
            double d = (x - camera.f_82479_) * (x - camera.f_82479_)
                    + (y - camera.f_82480_) * (y - camera.f_82480_)
                    + (z - camera.f_82481_) * (z - camera.f_82481_);
            if (d < md && d < ALCANCE * ALCANCE) {
                md = d; mx = x; my = y; mz = z;
                MELHOR.regiao = R.regiao; MELHOR.k = R.k; MELHOR.raio = R.raio; MELHOR.cor = R.cor;
            }
        }
        // No body produced a region within range.
        if (md == Double.MAX_VALUE) return;

        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_(), h = g.m_280206_();
        P.set((float) (mx - camera.f_82479_), (float) (my - camera.f_82480_), (float) (mz - camera.f_82481_), 1.0f);
        VISTA.transform(P);
        PROJECAO.transform(P);
        // A w near zero or negative means the point is at or behind the camera plane, where
        // dividing would blow up or mirror it.
        if (P.w < 1.0e-5f) return;
        // NDC to pixels with y flipped: NDC x = 0 maps to w/2, and NDC y = 1 maps to row 0 at the
        // top.
        int x = Math.round((P.x / P.w * 0.5f + 0.5f) * w);
        int y = Math.round((0.5f - P.y / P.w * 0.5f) * h);
        // A mira inteira precisa caber na tela.
        int e2 = LeviataMiraRegra.meiaCaixa(MELHOR);
        // With k = 1 and raio = 14, meiaCaixa gives ceil(15) + 1 = 16, so a 33 px box must stay 2
        // px inside every edge.
        if (x - e2 < 2 || y - e2 < 2 || x + e2 > w - 2 || y + e2 > h - 2) return;
        // Não desenha sobre elementos da HUD.
        if (sobreHud(new OverlayPacking.Box(x - e2, y - e2, 2 * e2 + 1, 2 * e2 + 1), w, h)) return;

        desenharMira(g, x, y, MELHOR, System.nanoTime() / 1.0E9);
        g.m_280262_();
    }

    private static boolean sobreHud(OverlayPacking.Box caixa, int w, int h) {
        List<OverlayPacking.Box> obst = new ArrayList<>(ChampionsCoreHudLayoutBridge.lastPlanAll());
        obst.addAll(ChampionsCoreHudLayoutBridge.frameReservations());
        // Any failure to get the hotbar reservation is ignored, and the hotbar is then not treated
        // as an obstacle.
        try { obst.add(ChampionsHotbarLayout.reservation(w, h)); }
        catch (RuntimeException | LinkageError ignored) {}
        for (OverlayPacking.Box b : obst)
            if (b != null && b.overlaps(caixa)) return true;
        return false;
    }

    /** Quatro cantoneiras em volta do alvo e um losango no centro. */
    static void desenharMira(GuiGraphics g, int x, int y, LeviataMiraRegra.Saida o, double tempoS) {
        // Alpha comes from k: k = 0.55 gives 0.66, which rounds to 168. Values of 2 or less are
        // skipped as invisible.
        int a = (int) Math.round(LeviataMiraRegra.alfa(o) * 255.0);
        if (a <= 2) return;
        int cor = (a << 24) | (o.cor & 0xFFFFFF);
        int L = LeviataMiraRegra.BRACO;
        // With k = 0.55 the radius is 14 + 0.45 × 18 = 22.1, pulsing by ±1 px.
        double r = LeviataMiraRegra.raioDesenhado(o, tempoS);
        PoseStack ps = g.m_280168_();
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sy = -1; sy <= 1; sy += 2) {
                // Push and pop keep each corner's translation out of the next corner and the
                // diamond.
                ps.m_85836_();
                ps.m_252880_((float) (x + sx * r), (float) (y + sy * r), 0);
                // On the right or bottom side the arm starts L px back, so both arms point toward
                // the centre, and the -1 keeps the 1 px line inside the corner.
                int hx = sx > 0 ? -L : 0, hy = sy > 0 ? -1 : 0;
                int vx = sx > 0 ? -1 : 0, vy = sy > 0 ? -L : 0;
                g.m_280509_(hx, hy, hx + L, hy + 1, cor);
                g.m_280509_(vx, vy, vx + 1, vy + L, cor);
                ps.m_85849_();
            }
        // Losango central.
        for (int j = -2; j <= 2; j++) {
            // Row half-widths follow 2 − |j|, giving rows 1, 3, 5, 3 and 1 px wide.
            int m = 2 - Math.abs(j);
            g.m_280509_(x - m, y + j, x + m + 1, y + j + 1, cor);
        }
    }

}
