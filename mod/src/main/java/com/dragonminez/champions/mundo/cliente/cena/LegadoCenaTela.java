/*
 * Draws the scene's screen-space overlay each frame from timeline values. desenhar reads several
 * LegadoCenaRoteiro tracks at time t and, for each track past a small threshold, draws eyelid
 * bands, an impact wedge fan, a numbered title with an underline, and letterbox bars carrying the
 * skip hint. When LegadoCenaFx reports that the world was not drawn, it first calls the
 * screen-only fallback. The wedges and the title tint take the session colour. tri pushes raw
 * vertices into the buffer source, and cunhas flushes once after all wedges.
 */
package com.dragonminez.champions.mundo.cliente.cena;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Camada de hud da cena: pálpebras, cunhas no impacto, título, barras de cinema e a dica de pular.
 */
@OnlyIn(Dist.CLIENT)
final class LegadoCenaTela {

    private LegadoCenaTela() {}

    /**
     * Draw order sets layering: later steps paint over earlier ones, so the bars and hint sit
     * above the eyelids, wedges and title. The fallback runs before the hidden-GUI check, so it
     * still draws when the HUD is hidden.
     */
    static void desenhar(GuiGraphics g, LegadoCenaCliente.Sessao s, float t) {
        Minecraft mc = Minecraft.m_91087_();
        int w = mc.m_91268_().m_85445_();
        int h = mc.m_91268_().m_85446_();

        // Fallback só quando o mundo não desenhou.
        if (!LegadoCenaFx.mundoDesenhou()) {
            LegadoCenaFx.telaSemMundo(s, t);
        }

        if (mc.f_91066_.f_92062_) {
            return;
        }

        // Pálpebras: faixas de cima e de baixo que fecham conforme a trilha.
        float pal = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.PALPEBRA, t);
        // The threshold skips near-zero closure; at a height of 1080, a track value of 0.005 would
        // give a lid of only 2 px.
        if (pal > 0.005f) {
            palpebras(g, w, h, pal);
        }

        // Cunhas no impacto.
        if (LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.IMPACTO, t) > 0.5f && LegadoCenaFx.impactoPermitido()) {
            // Wedges need the impact track above one half and LegadoCenaFx permission on the same
            // frame.
            cunhas(g, w, h, s.cor);
        }

        float ti = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.TITULO, t);
        if (ti > 0.01f) {
            titulo(g, w, h, s, ti);
        }

        // Barras de cinema e a dica do atalho para pular.
        float bars = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.BARRAS, t);
        // Bar height is 8.5% of screen height scaled by the track: at h=720, bars=1 gives 61 px,
        // while bars=0.01 gives 0, so nothing is drawn.
        final int bh = (int) (h * 0.085f * bars);
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xff020306);
            g.m_280509_(0, h - bh, w, h, 0xff020306);
            final var dica = texto(Component.m_237110_("gui.dragonminez.prestige.skip", mc.f_91066_.f_92090_.m_90863_()));
            final int c = ChampionsMenuTheme.alpha(0xffb2bfcd, bars * 0.8f);
            // The hint is skipped when the faded colour's alpha byte is below 4. It is
            // right-aligned 12 px from the edge and sits max(12, bh/2+4) above the bottom, which
            // is 34 px for bh=61.
            if ((c >>> 24) >= 4) g.m_280614_(mc.f_91062_, dica, w - 12 - mc.f_91062_.m_92852_(dica), h - Math.max(12, bh / 2 + 4), c, false);
        }
    }

    static boolean efeitosDeTela() {
        try {
            return ConfigManager.getUserConfig().getCinematicScreenEffects();
        } catch (RuntimeException ignorado) {
            // Any runtime failure reading the user config is treated as effects enabled.
            return true;
        }
    }

    static boolean impactoLiberado() {
        // Short-circuit: claimFrame is called only when screen effects are on.
        return efeitosDeTela() && ChampionsFlash.claimFrame();
    }

    private static void palpebras(GuiGraphics g, int w, int h, float k) {
        // Example with h=600 and k=1: lid=300 and solido=135, so the band is opaque from 0 to 135
        // and fades between 135 and 300.
        int lid = (int) (h * 0.50f * k); // cada pálpebra cobre no máximo metade da tela
        int solido = (int) (lid * 0.45f);
        // Both colours share one RGB and differ only in alpha, so the gradient fades without a
        // colour shift.
        int c = 0xf504030a, nada = 0x0004030a;
        g.m_280509_(0, 0, w, solido, c);
        g.m_280024_(0, solido, w, lid, c, nada);
        g.m_280509_(0, h - solido, w, h, c);
        // The colour order is reversed from the top band, so the opaque side stays at the screen
        // edge.
        g.m_280024_(0, h - lid, w, h - solido, nada, c);
    }

    // Leque de 18 cunhas que partem de um anel em volta do centro e vão até além da borda da tela.
    private static void cunhas(GuiGraphics g, int w, int h, int cor) {
        int esc = ChampionsMenuTheme.alpha(LegadoCenaRoteiro.matiz(cor, -18.0, 0.09), 0.55f);
        // The centre sits at 45% of the height. Using the screen diagonal as the outer radius puts
        // every outer tip past all corners from that centre.
        float cx = w / 2f, cy = h * 0.45f;
        float R = (float) Math.hypot(w, h);
        float r0 = h * 0.42f;
        int n = 18;
        for (int i = 0; i < n; i++) {
            // Angles are spaced 2π/18 (20°) apart, and odd indices are nudged by 0.07 rad to break
            // the symmetry.
            float a0 = (i / (float) n) * 6.2831855f + (i % 2) * 0.07f;
            // Half-width ranges from 0.025 to 0.055 rad and depends only on i, so the fan is
            // identical every frame; for example, i=1 gives about 0.041.
            float da = 0.025f + 0.03f * Math.abs(Mth.m_14031_(i * 3.7f));
            tri(g, cx + Mth.m_14089_(a0) * r0, cy + Mth.m_14031_(a0) * r0,
                    cx + Mth.m_14089_(a0 - da) * R, cy + Mth.m_14031_(a0 - da) * R,
                    cx + Mth.m_14089_(a0 + da) * R, cy + Mth.m_14031_(a0 + da) * R, esc);
        }
        // Flushes the queued triangles so they are drawn before later fills.
        g.m_280262_();
    }

    private static MutableComponent texto(Component c) {
        return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    private static void titulo(GuiGraphics g, int w, int h, LegadoCenaCliente.Sessao s, float a) {
        final Font f = Minecraft.m_91087_().f_91062_;
        final var txt = texto(Component.m_237110_("gui.dragonminez.mundo.legado.cena.titulo", LegadoCenaRoteiro.romano(s.estagio)));
        // Scales an 8-unit glyph height to 6.2% of the screen; h=720 gives esc=5.58.
        float esc = (h * 0.062f) / 8.0f;
        float cx = w * 0.70f, y = h * 0.28f;
        float largura = ChampionsTitleText.width(f, txt, esc);
        // If the title is 200 wide on w=800, cx moves from 560 to 690.
        if (cx + largura / 2f > w - 10) cx = w - 10 - largura / 2f; // mantém o título dentro da borda direita
        ChampionsTitleText.titleCentered(g, txt, cx, y, 0xffffffff, a, esc, s.cor);

        // The underline grows to 90% of the title width and reaches full length once a ≥ about
        // 0.83.
        float lw = largura * 0.9f * Math.min(1f, a * 1.2f);
        float ly = y + 8.0f * ChampionsTitleText.snap(esc) + 4f;
        g.m_280509_(Math.round(cx - lw / 2), Math.round(ly),
                Math.round(cx + lw / 2), Math.round(ly) + 1, ChampionsMenuTheme.alpha(s.cor, 0.9f * a));
    }

    // Triângulo preenchido como quad degenerado; a ordem dos vértices é normalizada antes.
    private static void tri(GuiGraphics g, float x0, float y0, float x1, float y1, float x2, float y2, int c) {
        // A positive cross product swaps vertices 1 and 2, so every wedge reaches the buffer with
        // the same winding.
        if ((x1 - x0) * (y2 - y0) - (x2 - x0) * (y1 - y0) > 0) { float tx = x1, ty = y1; x1 = x2; y1 = y2; x2 = tx; y2 = ty; }
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        // Unpacks ARGB; the unsigned shift keeps alpha in the range 0 to 255.
        int r = (c >> 16) & 0xff, gg = (c >> 8) & 0xff, b = c & 0xff, al = c >>> 24;
        vc.m_252986_(m, x0, y0, 0).m_6122_(r, gg, b, al).m_5752_();
        vc.m_252986_(m, x1, y1, 0).m_6122_(r, gg, b, al).m_5752_();
        vc.m_252986_(m, x2, y2, 0).m_6122_(r, gg, b, al).m_5752_();
        // Repeating the third vertex collapses the four-vertex primitive into a triangle.
        vc.m_252986_(m, x2, y2, 0).m_6122_(r, gg, b, al).m_5752_();
    }
}
