/*
 * Draws the client HUD for this boss fight. desenhar reads the shared static state in CoroCliente
 * (tempo, inicioMs, fimMs, quieto, ouvidoDeMs, ouvidoAteMs) and gets fade alphas from CoroFxCalc.
 * It asks ChampionsOverlayFrame.placeLate for a box and renders text through titulo and linha. The
 * silence phases get a title, a hint line and a voice bar. The shout gets a title and a hint. A
 * timed hearing warning uses its own box. escurecer is independent and paints a screen-edge
 * vignette whose strength follows s.
 */
package com.dragonminez.champions.bosses.coro.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.gui.hud.TabListGate;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4f;

/**
 * HUD do coro &mdash; o quadro do silencio (e do ultimo silencio) com a barra da voz,
 * o aviso do grito e o aviso de ouvido, num quadro proprio.
 */
final class CoroHud {
    private CoroHud() {
    }

    /**
     * The two slot keys let the main frame and the hearing warning reserve separate places, so
     * both can show at once.
     */
    private static final String SLOT = "bosses.coro.aviso";
    private static final String SLOT_2 = "bosses.coro.aviso2";
    /**
     * The height of 66 holds the title at the box top, a hint at +36 or +52, and the voice bar
     * from +50 to +56.
     */
    private static final int CAIXA_W = 320, CAIXA_H = 66;

    private static Component txt(String k) {
        return Component.m_237115_(k).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /** Borda escura por cima da cena (vinheta). A intensidade acompanha {@code s}. */
    static void escurecer(GuiGraphics g, float s) {
        final int w = g.m_280182_(), h = g.m_280206_();
        // The alpha grows from meio inside the ellipse to borda at the screen edge. For example,
        // s=1 gives 0.34 and 0.60, and s=0.5 gives 0.17 and 0.30.
        final float meio = 0.34f * s, borda = 0.60f * s;
        final Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        final BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        final float cx = w * 0.5f, cy = h * 0.5f;
        // The inner ellipse spans 34% of each screen dimension and is split into n=24 angular
        // segments.
        final float rx = w * 0.34f, ry = h * 0.34f;
        final int n = 24;
        // Each segment adds three triangles. One is a fan triangle from the centre to the ellipse
        // arc. The other two form a quad from that arc out to the screen edge, so the alpha ramps
        // outward only across the ring.
        for (int i = 0; i < n; i++) {
            final double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            final float x0 = cx + (float) Math.cos(a0) * rx, y0 = cy + (float) Math.sin(a0) * ry;
            final float x1 = cx + (float) Math.cos(a1) * rx, y1 = cy + (float) Math.sin(a1) * ry;
            // centro -> elipse (mesmo alfa do meio)
            v(b, m, cx, cy, meio);
            v(b, m, x0, y0, meio);
            v(b, m, x1, y1, meio);
            // trecho da elipse -> borda da tela (mais escuro)
            final float[] p0 = naBorda(a0, w, h), p1 = naBorda(a1, w, h);
            v(b, m, x0, y0, meio);
            v(b, m, p0[0], p0[1], borda);
            v(b, m, p1[0], p1[1], borda);
            v(b, m, x0, y0, meio);
            v(b, m, p1[0], p1[1], borda);
            v(b, m, x1, y1, meio);
        }
        Tesselator.m_85913_().m_85914_();
        RenderSystem.enableDepthTest();
        // Blend and shader state were changed by hand above, so the shared blend cache is restored
        // afterwards.
        ChampionsBlend.restoreVanillaCache();
    }

    /** Ponto na borda da tela na direcao {@code a} a partir do centro. */
    private static float[] naBorda(double a, int w, int h) {
        final double dx = Math.cos(a), dy = Math.sin(a);
        // k is the distance along the unit direction to the nearer screen edge. A zero component
        // uses 1e9 so the other axis wins. For w=400, h=200 and a=0, k=200, giving the point
        // (400,100).
        final double k = Math.min(dx == 0 ? 1e9 : (w * 0.5) / Math.abs(dx),
                dy == 0 ? 1e9 : (h * 0.5) / Math.abs(dy));
        return new float[]{(float) (w * 0.5 + dx * k), (float) (h * 0.5 + dy * k)};
    }

    private static void v(BufferBuilder b, Matrix4f m, float x, float y, float a) {
        // Every vertex shares one fixed dark blue tint, and only alpha differs.
        b.m_252986_(m, x, y, 0).m_85950_(0.020f, 0.015f, 0.05f, a).m_5752_();
    }

    static void desenhar(GuiGraphics g, long agora) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || TabListGate.hidesHud()
                || ChampionsCinematicClientState.isLocalHudHidden()) return;
        if (!ChampionsOverlayFrame.visible()) return;
        final int w = g.m_280182_(), h = g.m_280206_();
        Font fonte = mc.f_91062_;
        String t = CoroCliente.tempo;

        // Both silence phases share one layout, and only the translation keys change with ult.
        if ("SILENCIO".equals(t) || "ULTIMO".equals(t)) {
            float s = CoroFxCalc.silencio(agora, CoroCliente.inicioMs, CoroCliente.fimMs);
            // Frames whose fade is at or below 0.02 are skipped. A null box means no room was
            // found, so nothing is drawn.
            if (s > .02f) {
                var box = lugar(w, h);
                if (box != null) {
                    boolean ult = "ULTIMO".equals(t);
                    int cx = box.x() + box.width() / 2;
                    titulo(g, fonte, txt(ult ? "bosses.coro.ultimo" : "bosses.coro.silencio"),
                            cx, box.y(), box.width(), 3f, 0xFFFFFF, 0xC9C2D8, 0xFFB547, s);
                    linha(g, fonte, txt(ult ? "bosses.coro.ultimo.dica" : "bosses.coro.silencio.dica"),
                            cx, box.y() + 36, box.width(), 0xE8E2F2, s);
                    // barra da voz: fundo escuro e preenchimento proporcional
                    float voz = CoroFxCalc.voz(agora, CoroCliente.inicioMs, CoroCliente.fimMs);
                    // The bar is 200 px wide, centred on the box, and 6 px tall.
                    final int bx = cx - 100, by = box.y() + 50;
                    int aB = Math.max(4, Math.round(s * 255));
                    // The background alpha is s*204, about 80% of the fill alpha. The fill alpha
                    // aB never drops below 4.
                    g.m_280509_(bx, by, bx + 200, by + 6, (Math.round(s * 204) << 24) | 0x0A0810);
                    // The fill is inset 1 px and is 198*voz wide. For example, voz=0.5 gives a 99
                    // px fill.
                    g.m_280509_(bx + 1, by + 1, bx + 1 + Math.round(198f * voz), by + 5,
                            (aB << 24) | 0xFFD27A);
                }
            }
        } else if ("GRITO".equals(t)) {
            // u is the number of seconds since the phase began. The hint below switches on
            // CoroCliente.quieto.
            float u = (agora - CoroCliente.inicioMs) / 1000f;
            float al = CoroFxCalc.alfaGrito(u);
            if (al > .02f) {
                var box = lugar(w, h);
                if (box != null) {
                    int cx = box.x() + box.width() / 2;
                    titulo(g, fonte, txt("bosses.coro.grito"), cx,
                            box.y(), box.width(), 5f, 0xFFF8E0, 0xEBC568, 0xFFB547, al);
                    linha(g, fonte, txt(CoroCliente.quieto ? "bosses.coro.grito.dica" : "bosses.coro.grito.perdeu"),
                            cx, box.y() + 52, box.width(), 0xFFE7C8, al);
                }
            }
        }
        // The hearing warning is checked regardless of tempo, so it can overlap either phase
        // frame.
        if (agora < CoroCliente.ouvidoAteMs) {
            // aviso de ouvido, com duracao propria
            float dur = (CoroCliente.ouvidoAteMs - CoroCliente.ouvidoDeMs) / 1000f;
            float u = (agora - CoroCliente.ouvidoDeMs) / 1000f;
            float al = CoroFxCalc.alfaOuvido(u, dur);
            if (al > .02f) {
                // quadro proprio, acima do quadro principal
                var box = ChampionsOverlayFrame.placeLate(SLOT_2, 320, 44,
                        (w - 320) / 2, Math.round(h * 0.36f));
                if (box != null) {
                    int cx = box.x() + box.width() / 2;
                    titulo(g, fonte, txt("bosses.coro.ouvido"), cx, box.y(), box.width(), 3f, 0xFFE7D6, 0xFF7A4D, 0xFF7A4D, al);
                    linha(g, fonte, txt("bosses.coro.ouvido.dica"), cx, box.y() + 34, box.width(), 0xFFE7D6, al);
                }
            }
        }
        g.m_280262_();
    }

    /** Lugar do quadro principal; se nao couber embaixo, tenta mais acima. */
    private static OverlayPacking.Box lugar(int w, int h) {
        // The 76% height is tried first, then 60% if that returns null. The method returns null
        // when neither fits.
        var b = ChampionsOverlayFrame.placeLate(SLOT, CAIXA_W, CAIXA_H,
                (w - CAIXA_W) / 2, Math.round(h * 0.76f));
        if (b != null) return b;
        return ChampionsOverlayFrame.placeLate(SLOT, CAIXA_W, CAIXA_H,
                (w - CAIXA_W) / 2, Math.round(h * 0.60f));
    }

    /** Titulo na escala {@code esc}, encolhido se o texto nao cabe na caixa. */
    private static void titulo(GuiGraphics g, Font fonte, Component c, int cx, int y,
                               int largura, float esc, int topo, int base, int acento, float alfa) {
        int w0 = fonte.m_92852_(c);
        // The scale is min(esc, (largura-8)/w0). With largura=320 and esc=3, a 100 px text keeps
        // scale 3 and a 120 px text gets 2.6. A width of 0 keeps esc and avoids a division by
        // zero.
        float e = w0 <= 0 ? esc : Math.min(esc, (largura - 8) / (float) w0);
        float es = ChampionsTitleText.snap(e);
        // wf is the snapped, scaled width, and it is used to centre the title on cx.
        int wf = Math.round(w0 * es);
        ChampionsTitleText.draw(g, c.m_7532_(), cx - wf / 2f, y, es, topo, base, acento, alfa, true);
    }

    private static void linha(GuiGraphics g, Font fonte, Component texto, int cx, int y, int largura, int cor, float alfa) {
        int w0 = fonte.m_92852_(texto);
        // The alpha byte has a floor of 4, matching the bar fill.
        int a = Math.max(4, Math.round(alfa * 255));
        if (w0 <= largura) {
            g.m_280653_(fonte, texto, cx, y, (a << 24) | cor);
            return;
        }
        // Overwide text is scaled by k around (cx, y). For example, 400 px of text in 320 px gives
        // k=0.8. The push and pop keep that transform from leaking to later draws.
        float k = largura / (float) w0;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, y, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280653_(fonte, texto, 0, 0, (a << 24) | cor);
        g.m_280168_().m_85849_();
    }
}
