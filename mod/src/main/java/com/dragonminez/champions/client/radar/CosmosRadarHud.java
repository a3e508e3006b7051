package com.dragonminez.champions.client.radar;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.CosmosRadarScreen;
import com.dragonminez.champions.client.OverlayPacking;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * O radar de bolso no espaço: o instrumento do {@link RadarScope} num canto da tela, com a linha do
 * alcance embaixo. Pede o seu lugar ao {@link ChampionsOverlayFrame} enquanto o modelo está visível
 * e some enquanto o mapa grande ({@link CosmosRadarScreen}) está aberto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CosmosRadarHud {

    /** Id do lugar no quadro de overlays. */
    public static final String AREA = "cosmos_radar";
    /** Altura da linha do alcance abaixo do instrumento. */
    private static final int LEGENDA = 11;
    private static final int MARGEM = 8;

    private static final RadarCanvas CANVAS = new RadarCanvas();
    private static final RadarScope.View VIEW = new RadarScope.View();
    /** Alcance mostrado, suavizado tick a tick rumo ao degrau do modelo. */
    private static double alcance;

    private CosmosRadarHud() {
    }

    /** O radar de bolso pode aparecer agora? (não com o mapa grande aberto nem com a GUI escondida) */
    public static boolean enabled() {
        Minecraft mc = Minecraft.m_91087_();
        return !(mc.f_91080_ instanceof CosmosRadarScreen) && !mc.f_91066_.f_92062_;
    }

    /** Chamado no fim de cada tick do modelo: suaviza o alcance mostrado. */
    public static void afterModelTick(CosmosRadarModel model) {
        double alvo = Math.max(RadarMath.MIN_RANGE, model.rangeStep);
        alcance = alcance <= 0 ? alvo : RadarMath.easeRange(alcance, alvo, 7.0, 0.05);
    }

    /** Metade da abertura horizontal da visão do jogador, em graus. */
    public static float halfFov(Minecraft mc) {
        double vertical = Math.max(1.0, mc.f_91066_.m_231837_().m_231551_());
        double aspecto = 16.0 / 9.0;
        if (mc.m_91268_() != null && mc.m_91268_().m_85442_() > 0) {
            aspecto = mc.m_91268_().m_85441_() / (double) mc.m_91268_().m_85442_();
        }
        double meia = Math.atan(Math.tan(Math.toRadians(vertical) / 2.0) * aspecto);
        return (float) Math.toDegrees(meia);
    }

    /** Distância para leitura: metros abaixo de 1 km, km com uma casa até 100 km, km inteiros acima. */
    public static String distance(double metros) {
        if (!Double.isFinite(metros) || metros < 0) return "—";
        if (metros < 1000.0) return Math.round(metros) + " m";
        double km = metros / 1000.0;
        if (km < 100.0) return String.format(Locale.ROOT, "%.1f km", km);
        return Math.round(km) + " km";
    }

    /** Lado do instrumento para a tela: 22% do lado menor, entre 64 e 120. */
    private static int lado(int sw, int sh) {
        return Math.max(64, Math.min(120, Math.round(Math.min(sw, sh) * 0.22f)));
    }

    /** O lugar pedido (canto inferior direito, acima da hotbar), ou {@code null} com o radar apagado. */
    public static OverlayPacking.Request request(int sw, int sh) {
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        if (m.alpha <= 0f && m.alphaPrev <= 0f) return null;
        int d = lado(sw, sh);
        int w = d;
        int h = d + LEGENDA;
        return new OverlayPacking.Request(AREA,
                new OverlayPacking.Box(Math.max(0, sw - w - MARGEM), Math.max(0, sh - h - 40), w, h), 40);
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen) || mc.f_91066_.f_92062_) {
            return;
        }
        CosmosRadarModel m = CosmosRadarModel.INSTANCE;
        float pt = event.getPartialTick();
        float a = m.alphaPrev + (m.alpha - m.alphaPrev) * pt;
        if (a <= 0.01f) return;
        try {
            if (ChampionsCinematicClientState.isLocalHudHidden()) return;
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        OverlayPacking.Box slot = ChampionsOverlayFrame.slot(AREA);
        if (slot == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int d = Math.min(slot.width(), slot.height() - LEGENDA);
        if (d <= 8) return;
        RadarScope.View v = VIEW;
        v.r = d / 2f - 1f;
        v.cx = slot.x() + slot.width() / 2f;
        v.cy = slot.y() + d / 2f;
        v.range = alcance > 0 ? alcance : Math.max(RadarMath.MIN_RANGE, m.rangeStep);
        v.yaw = player.m_146908_();
        v.px = player.m_20185_();
        v.py = player.m_20186_() + player.m_20206_() * 0.5;
        v.pz = player.m_20189_();
        v.halfFov = halfFov(mc);
        v.alpha = a;
        v.time = (m.ticks + pt) / 20.0;
        v.target = m.target;
        v.targetSolid = m.mode == CosmosRadarModel.Mode.LOCKED || m.mode == CosmosRadarModel.Mode.ROUTE;
        v.route = m.mode == CosmosRadarModel.Mode.ROUTE;
        v.hover = -1;
        v.markScale = 1f;
        v.regioes = null;
        CANVAS.begin(g, a);
        try {
            RadarScope.draw(CANVAS, v);
        } finally {
            CANVAS.end();
        }
        String linha = distance(v.range);
        int cor = RadarCanvas.argb(RadarScope.MUTED, a);
        g.m_280056_(mc.f_91062_, linha, Math.round(v.cx - mc.f_91062_.m_92895_(linha) / 2f),
                slot.y() + d + 2, cor, false);
    }
}
