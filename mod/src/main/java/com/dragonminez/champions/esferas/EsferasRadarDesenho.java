/*
 * Draws the dragon-ball radar panel from the state returned by EsferasCliente.radarAqui, and
 * returns false without drawing when there is none. The panel has three states: a grey stone view
 * when resting or when there are no signals and no fall in progress, a pulsing text while the
 * balls are falling, and a live view with a rotating sweep, signal markers in range, edge arrows
 * for signals out of range, and a footer and signal meter. The shape helpers each flush the GUI
 * batch, set blend and disable culling, upload one immediate vertex buffer through the current
 * pose matrix, then turn culling back on.
 */
package com.dragonminez.champions.esferas;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/** Desenho do radar de esferas e suas primitivas 2D (disco, anel, setor, seta). */
@OnlyIn(Dist.CLIENT)
public final class EsferasRadarDesenho {

    /**
     * Panel size in GUI pixels; W also sets the text width limit in caber (W - 10) and the meter
     * dash width.
     */
    static final int W = 121;
    static final int H = 146;

    private EsferasRadarDesenho() {
    }

    /**
     * Returns true once a radar state exists, whatever is drawn. alcance is the range in blocks
     * that maps to the disc edge, and distancia switches the footer from the signal count to the
     * nearest distance.
     */
    public static boolean desenhar(GuiGraphics g, Player p, int alcance, int x, int y, boolean distancia) {
        EsferasRede.Radar r = EsferasCliente.radarAqui();
        if (r == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        long agora = Util.m_137550_();
        // A positive value means the radar is resting; it is shown as a clock through
        // EsferasHud.relogio.
        long descanso = EsferasCliente.descansoAgora(r);
        // Radar apagado: em descanso, ou sem sinais e sem queda em curso.
        boolean pedra = descanso > 0 || (r.sinais().isEmpty() && !r.caindo());

        // The centre is 64 px below the top and the radius is 52, so the disc spans y+12 to y+116
        // and leaves the lower strip of the 146 px panel for footer text and the meter.
        float cx = x + W / 2f;
        float cy = y + 64f;
        float raio = 52f;

        ChampionsMenuTheme.plate(g, x, y, W, H, 5, 0xE0081018);
        // Traço de destaque no topo.
        g.m_280509_(x + 8, y, x + 38, y + 1, pedra ? 0xFF8C9DAC : 0xFF3FD27A);
        int fundoA = pedra ? 0xFF2A3134 : 0xFF145A30;
        int fundoB = pedra ? 0xFF181D20 : 0xFF0A2E19;
        // The disc is drawn first so the rings and crosshair lines land on top of it.
        disco(g, cx, cy, raio, fundoA, fundoB);
        anel(g, cx, cy, raio, 1.3f, pedra ? 0xFF5A6268 : 0xFF2E8A50);
        // The inner guide rings sit at half and a quarter of the radius (26 and 13 px), thinner
        // and translucent.
        anel(g, cx, cy, raio * 0.5f, 0.6f, pedra ? 0x553A4248 : 0x6640B868);
        anel(g, cx, cy, raio * 0.25f, 0.6f, pedra ? 0x553A4248 : 0x6640B868);
        // mira
        g.m_280509_((int) (cx - raio), (int) cy, (int) (cx + raio), (int) cy + 1, pedra ? 0x333A4248 : 0x3340B868);
        g.m_280509_((int) cx, (int) (cy - raio), (int) cx + 1, (int) (cy + raio), pedra ? 0x333A4248 : 0x3340B868);

        Font f = mc.f_91062_;
        // The stone state returns before any sweep or marker is drawn. The countdown lines appear
        // only while resting, so an empty, non-falling radar shows only the two labels.
        if (pedra) {
            caber(g, f, ChampionsMenuTheme.clean(Component.m_237115_(
                    "gui.dragonminez.esferas.radar_pedra")), (int) cx, (int) cy - 18, 0xFFB9BCBE);
            if (descanso > 0) {
                caber(g, f, ChampionsMenuTheme.clean(Component.m_237115_(
                        "gui.dragonminez.esferas.radar_voltam")), (int) cx, (int) cy - 2, 0xFF8C9DAC);
                caber(g, f, EsferasHud.relogio(descanso), (int) cx, (int) cy + 10, 0xFFE4EDF3);
            }
            caber(g, f, ChampionsMenuTheme.clean(Component.m_237115_(
                    "gui.dragonminez.esferas.radar_descansam")), (int) cx, y + H - 20, 0xFF8C9DAC);
            return true;
        }
        if (r.caindo()) {
            // Esferas caindo: texto pulsante no lugar dos sinais.
            float a = 0.6f + 0.4f * (float) Math.sin(agora / 160.0);
            caber(g, f, ChampionsMenuTheme.clean(Component.m_237115_(
                    "gui.dragonminez.esferas.radar_caindo")), (int) cx, (int) cy - 4, ChampionsMenuTheme.alpha(0xFFD28A, a));
            return true;
        }
        // varredura: fatia mais clara com rastro suave
        double giro = ((agora % 2400L) / 2400.0) * Math.PI * 2.0;
        // Sixteen 0.05 rad slices trail behind the leading edge, covering 0.8 rad, with alpha
        // falling from 0.20 to 0.20·(1 − 15/16) = 0.0125.
        for (int k = 0; k < 16; k++) {
            fatia(g, cx, cy, raio, giro - k * 0.05, 0.05, ChampionsMenuTheme.alpha(0x3FD27A, 0.20f * (1f - k / 16f)));
        }
        double yaw = Math.toRadians(p.m_146908_());
        double perto = Double.MAX_VALUE;
        for (int i = 0; i < r.sinais().size(); i++) {
            BlockPos s = r.sinais().get(i);
            double dx = s.m_123341_() + 0.5 - p.m_20185_();
            double dz = s.m_123343_() + 0.5 - p.m_20189_();
            double dist = Math.sqrt(dx * dx + dz * dz);
            perto = Math.min(perto, dist);
            // Subtracting yaw and π rotates the world so that the player's facing direction always
            // lands straight up on screen. With yaw 0, a signal 10 blocks toward +z gives
            // atan2(10, 0) = π/2, then ang = −π/2, so cos = 0 and sin = −1 place it above the
            // centre.
            double ang = Math.atan2(dz, dx) - yaw - Math.PI;
            int tipo = r.tipos()[i];
            int cor = tipo == 1 ? 0xFFE0453A : tipo == 2 ? 0xFFEBC568 : tipo == 3 ? 0xFF8FF3FF : 0xFFF0A23C;
            String num = tipo == 3 ? "◆" : Integer.toString(r.estrelas()[i]);
            // Distance scales linearly onto radius − 6 = 46 px; with alcance 100 a signal 50
            // blocks away sits 23 px from the centre.
            if (dist <= alcance) {
                double d = (dist / alcance) * (raio - 6f);
                int px = (int) Math.round(cx + Math.cos(ang) * d);
                int py = (int) Math.round(cy + Math.sin(ang) * d);
                // Type 1 markers switch to the lighter red every other 300 ms window, which makes
                // them blink.
                if (tipo == 1 && (agora / 300L) % 2 == 0) cor = 0xFFFF7A6E;
                ChampionsMenuTheme.plate(g, px - 4, py - 4, 9, 9, 2, cor);
                g.m_280056_(f, num, px - f.m_92895_(num) / 2 + 1, py - 3, 0xFF2A1006, false);
            } else {
                int ex = (int) Math.round(cx + Math.cos(ang) * (raio - 3));
                int ey = (int) Math.round(cy + Math.sin(ang) * (raio - 3));
                seta(g, ex, ey, ang, cor);
                int nx = (int) Math.round(cx + Math.cos(ang) * (raio - 12));
                int ny = (int) Math.round(cy + Math.sin(ang) * (raio - 12));
                g.m_280056_(f, num, nx - f.m_92895_(num) / 2, ny - 4, cor, true);
            }
        }
        // Two small white rectangles cross at the centre to mark the player.
        g.m_280509_((int) cx - 1, (int) cy - 3, (int) cx + 1, (int) cy + 2, 0xFFFFFFFF);
        g.m_280509_((int) cx - 2, (int) cy - 1, (int) cx + 2, (int) cy, 0xFFFFFFFF);

        // perto still holds MAX_VALUE only if no signal was read, which is why the distance text
        // also needs it to be below that value.
        Component rodape = distancia && perto < Double.MAX_VALUE
                ? Component.m_237110_("gui.dragonminez.esferas.radar_perto", (int) Math.round(perto))
                : Component.m_237110_("gui.dragonminez.esferas.radar_sinais", r.sinais().size());
        caber(g, f, ChampionsMenuTheme.clean(rodape), (int) cx, y + H - 22, 0xFFE4EDF3);
        // medidor de sinais: 7 tracinhos, acesos conforme a quantidade de sinais
        float seg = (W - 24f) / 7f;
        for (int k = 0; k < 7; k++) {
            g.m_280509_(Math.round(x + 12 + k * seg), y + H - 9, Math.round(x + 10 + (k + 1) * seg), y + H - 7,
                    k < r.sinais().size() ? 0xFFF0A23C : 0xFF33404C);
        }
        // The range label is right-aligned 6 px from the panel's right edge.
        g.m_280056_(f, alcance + "m", x + W - 6 - f.m_92895_(alcance + "m"), y + 4, 0xFF8C9DAC, false);
        return true;
    }

    /** O texto encolhe até caber no quadro. Nunca estoura a borda, mas também nunca some. */
    private static void caber(GuiGraphics g, Font f, Component t, int cx, int y, int cor) {
        // Text up to W − 10 = 111 px is drawn centred as is. Wider text is scaled by k = 111 / w
        // and shifted down by 4·(1 − k) to stay near the same vertical centre; for example w = 148
        // gives k = 0.75 and a 1 px shift. The push and pop keep the scale from leaking into later
        // drawing.
        int w = f.m_92852_(t);
        int max = W - 10;
        if (w <= max) {
            g.m_280653_(f, t, cx, y, cor);
            return;
        }
        float k = (float) max / (float) w;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y + 4f * (1f - k), 0f);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280653_(f, t, 0, 0, cor);
        g.m_280168_().m_85849_();
    }

    /** {@link #caber} pra texto que já está como String. */
    private static void caber(GuiGraphics g, Font f, String t, int cx, int y, int cor) {
        caber(g, f, Component.m_237113_(t), cx, y, cor);
    }

    // ============================ primitivas 2D ============================
    // Cull desligado durante o desenho, para a ordem dos vértices não esconder nenhuma face.
    private static void comecar() {
        // Sets up blending and the position-colour shader that every shape helper needs; each
        // caller turns culling back on after its upload.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
    }

    /** Vértice com posição transformada pela matriz e cor ARGB. */
    private static void v(BufferBuilder buf, Matrix4f m, double x, double y, int argb) {
        // Unpacks ARGB into red, green, blue and alpha; the unsigned shift keeps alpha in 0–255
        // for colours with the top bit set.
        buf.m_252986_(m, (float) x, (float) y, 0f).m_6122_(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24).m_5752_();
    }

    /** Disco: fã de triângulos do centro pra borda, cor interpolada do centro à borda. */
    static void disco(GuiGraphics g, float cx, float cy, float r, int centro, int borda) {
        // The GUI batch is flushed first so earlier panel and text drawing lands beneath this
        // shape.
        g.m_280262_();
        comecar();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        v(b, m, cx, cy, centro);
        // 65 rim points for 64 segments; i = 64 repeats the angle 0 point, which closes the fan.
        for (int i = 0; i <= 64; i++) {
            double a = Math.PI * 2 * i / 64.0;
            v(b, m, cx + Math.cos(a) * r, cy + Math.sin(a) * r, borda);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    /** Anel de espessura constante, um quad em fita por ângulo (borda dupla interna/externa). */
    static void anel(GuiGraphics g, float cx, float cy, float r, float esp, int cor) {
        g.m_280262_();
        comecar();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        // The strip alternates an inner and an outer point at each angle, giving 130 vertices. The
        // ring is drawn inward from r, so its outer edge matches the disc edge.
        for (int i = 0; i <= 64; i++) {
            double a = Math.PI * 2 * i / 64.0;
            double c = Math.cos(a), s = Math.sin(a);
            v(b, m, cx + c * (r - esp), cy + s * (r - esp), cor);
            v(b, m, cx + c * r, cy + s * r, cor);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    /** Setor angular (fan) usado pela varredura. */
    static void fatia(GuiGraphics g, float cx, float cy, float r, double a0, double larg, int cor) {
        g.m_280262_();
        comecar();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.f_85815_);
        v(b, m, cx, cy, cor);
        // Four rim points make three triangles that sweep from a0 back by larg in decreasing
        // angle, the same direction the sweep trail extends.
        for (int i = 0; i <= 3; i++) {
            double a = a0 - larg * i / 3.0;
            v(b, m, cx + Math.cos(a) * r, cy + Math.sin(a) * r, cor);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    /** Cabeça de seta para sinais fora do alcance, apontando pro ângulo ang. */
    static void seta(GuiGraphics g, int x, int y, double ang, int cor) {
        g.m_280262_();
        comecar();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // The tip sits 4 px along ang and the two base corners 3 px to either side, perpendicular
        // to it, so the base passes through (x, y).
        double c = Math.cos(ang), s = Math.sin(ang);
        v(b, m, x + c * 4, y + s * 4, cor);
        v(b, m, x - s * 3, y + c * 3, cor);
        v(b, m, x + s * 3, y - c * 3, cor);
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }
}
