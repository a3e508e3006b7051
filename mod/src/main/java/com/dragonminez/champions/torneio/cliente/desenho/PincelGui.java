/*
 * Implements the Pincel drawing interface on top of a GuiGraphics, turning each call into batched
 * vertices, an immediate-mode buffer draw, or a text or title call. Colours first pass through
 * ink, which scales their alpha by the nested opacity that comAlfa sets up. desloca, escala and
 * gira push and pop the pose stack around a Runnable. desloca and escala also keep tx, ty and ts
 * in step, so recorte can turn a local box into a screen scissor rectangle. An instance holds
 * per-frame state (time, opacity, transform) plus string caches; each helper restores its state in
 * a finally block, so nesting is balanced even when the Runnable throws.
 */
package com.dragonminez.champions.torneio.cliente.desenho;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * Implementação do pincel sobre {@link GuiGraphics}.
 *
 * Além do {@code PoseStack}, acompanha em 2D a translação e a escala acumuladas
 * para poder converter caixas locais em coordenadas de tela no recorte.
 */
@OnlyIn(Dist.CLIENT)
public final class PincelGui implements Pincel {

    /**
     * Additive glow texture drawn by halo, stretched over the ellipse's bounding box.
     */
    private static final ResourceLocation HALO = new ResourceLocation(
            "dragonminez", "textures/gui/title_champions/halo.png");
    /**
     * Static cache of texture paths to locations under the dragonminez namespace, shared by every
     * instance; only computeIfAbsent ever touches it, so it only grows.
     */
    private static final Map<String, ResourceLocation> TEXTURAS = new HashMap<>();

    public final GuiGraphics g;
    private final Font font;
    /**
     * Factor that recorte multiplies screen coordinates by before scissoring; nothing else reads
     * it.
     */
    private final float escalaUi;
    /**
     * Time fixed at construction and returned by agoraMs, so every element drawn by this instance
     * sees the same instant.
     */
    private final long agora;
    // Alfa global acumulado pelos comAlfa aninhados.
    private float ga = 1f;
    // Transformação para coordenadas de tela (translate + escala), usada pelo recorte;
    // cada helper restaura tx/ty/ts ao terminar.
    private float tx, ty;
    /**
     * Accumulated scale; desloca multiplies its offsets by it, because a local offset covers ts
     * screen units.
     */
    private float ts = 1f;

    public PincelGui(GuiGraphics g, float escalaUi, long agoraMs) {
        this.g = g;
        this.font = Minecraft.m_91087_().f_91062_;
        this.escalaUi = escalaUi;
        this.agora = agoraMs;
    }

    /** Aplica o alfa contínuo na cor ARGB. */
    private int ink(int argb) {
        // Clamps ga to 0..1 and scales only the alpha byte. For example, 0x80FF0000 with ga 0.5
        // gives round(128*0.5)=64, so the result is 0x40FF0000 and the RGB bits are kept.
        int a = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, Math.min(1f, ga)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    @Override
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        // Empty or inverted boxes and colours that became fully transparent after ink are dropped
        // before any draw call.
        if (x1 <= x0 || y1 <= y0) return;
        int c = ink(argb);
        if ((c >>> 24) == 0) return;
        g.m_280509_(x0, y0, x1, y1, c);
    }

    @Override
    public void plate(int x, int y, int w, int h, int cut, int argb) {
        int c = ink(argb);
        // The alpha check runs on the inked colour, so a plate hidden by the outer comAlfa costs
        // nothing.
        if ((c >>> 24) == 0 || w <= 0 || h <= 0) return;
        ChampionsMenuTheme.plate(g, x, y, w, h, cut, c);
    }

    @Override
    public void gradV(int x0, int y0, int x1, int y1, int topo, int base) {
        int a = ink(topo), b = ink(base);
        // Skips only when both ends are transparent; a gradient that fades in from zero still
        // draws.
        if (((a >>> 24) == 0) && ((b >>> 24) == 0)) return;
        if (x1 <= x0 || y1 <= y0) return;
        g.m_280024_(x0, y0, x1, y1, a, b);
    }

    @Override
    public void gradH(int x0, int y0, int x1, int y1, int esquerda, int direita) {
        int a = ink(esquerda), b = ink(direita);
        if (((a >>> 24) == 0) && ((b >>> 24) == 0)) return;
        if (x1 <= x0 || y1 <= y0) return;
        // O gradiente nativo só é vertical; o horizontal vem de um quad com cores por lado.
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Vertices go into the GuiGraphics buffer source rather than an immediate draw, so no
        // blend state is changed or reset here.
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        // The left edge (x0) takes colour a and the right edge (x1) takes colour b, so the colour
        // varies only along x.
        vc.m_252986_(m, x0, y0, 0).m_6122_((a >> 16) & 0xFF, (a >> 8) & 0xFF, a & 0xFF, a >>> 24).m_5752_();
        vc.m_252986_(m, x0, y1, 0).m_6122_((a >> 16) & 0xFF, (a >> 8) & 0xFF, a & 0xFF, a >>> 24).m_5752_();
        vc.m_252986_(m, x1, y1, 0).m_6122_((b >> 16) & 0xFF, (b >> 8) & 0xFF, b & 0xFF, b >>> 24).m_5752_();
        vc.m_252986_(m, x1, y0, 0).m_6122_((b >> 16) & 0xFF, (b >> 8) & 0xFF, b & 0xFF, b >>> 24).m_5752_();
    }

    @Override
    public void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int argb) {
        int c = ink(argb);
        if ((c >>> 24) == 0) return;
        // Área com sinal (shoelace) do quadrilátero ABCD, usada para decidir a orientação.
        float area = ax * by - bx * ay
                + (bx * cy - cx * by)
                + (cx * dy - dx * cy)
                + (dx * ay - ax * dy);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        VertexConsumer vc = g.m_280091_().m_6299_(RenderType.m_285907_());
        int r = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, b = c & 0xFF, a = c >>> 24;
        // Emite sempre com a mesma orientação, qualquer que seja a ordem dos pontos recebidos.
        if (area <= 0f) {
            vc.m_252986_(m, ax, ay, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, bx, by, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, cx, cy, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, dx, dy, 0).m_6122_(r, gg, b, a).m_5752_();
        } else {
            vc.m_252986_(m, dx, dy, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, cx, cy, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, bx, by, 0).m_6122_(r, gg, b, a).m_5752_();
            vc.m_252986_(m, ax, ay, 0).m_6122_(r, gg, b, a).m_5752_();
        }
    }

    @Override
    public void luz(int x0, int y0, int x1, int y1, int argb) {
        int c = ink(argb);
        if ((c >>> 24) == 0 || x1 <= x0 || y1 <= y0) return;
        // Aditivo (SRC_ALPHA + ONE) pra luz acender o que tá por baixo.
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int r = (c >> 16) & 0xFF, gg = (c >> 8) & 0xFF, bl = c & 0xFF, a = c >>> 24;
        b.m_252986_(m, x0, y0, 0).m_6122_(r, gg, bl, a).m_5752_();
        b.m_252986_(m, x0, y1, 0).m_6122_(r, gg, bl, a).m_5752_();
        b.m_252986_(m, x1, y1, 0).m_6122_(r, gg, bl, a).m_5752_();
        b.m_252986_(m, x1, y0, 0).m_6122_(r, gg, bl, a).m_5752_();
        // The quad is drawn right away, before the blend function is put back to the default, so
        // the additive mode covers only this rectangle.
        BufferUploader.m_231202_(b.m_231175_());
        // Restoring the default blend is needed because later calls rely on normal alpha blending.
        RenderSystem.defaultBlendFunc();
    }

    @Override
    public void halo(float cx, float cy, float rx, float ry, int argb, float a) {
        // Descarta halos praticamente invisíveis.
        if (a <= 0.004f) return;
        // Intensities above 1 are capped; the colour then gets this alpha through Cores.alfa
        // before the additive texture draw.
        float al = Math.min(1f, a);
        tex(HALO, cx - rx, cy - ry, cx + rx, cy + ry, Cores.alfa(argb, al), true);
    }

    @Override
    public void imagem(String textura, float x, float y, float w, float h, int argb) {
        // The String is the path inside the dragonminez namespace; repeated names reuse the same
        // ResourceLocation.
        ResourceLocation rl = TEXTURAS.computeIfAbsent(textura,
                t -> new ResourceLocation("dragonminez", t));
        tex(rl, x, y, x + w, y + h, argb, false);
    }

    @Override
    public void rosto(UUID jogador, int x, int y, int s, boolean apagado) {
        // Zero or negative sizes draw nothing and skip the skin lookup.
        if (s <= 0) return;
        ResourceLocation pele;
        int cor;
        try {
            ClientPacketListener con = Minecraft.m_91087_().m_91403_();
            // A player missing from the connection's list, or a null connection or UUID, falls
            // back to the default skin derived from the UUID. A null UUID uses an all-zero UUID
            // for that.
            PlayerInfo info = (con != null && jogador != null) ? con.m_104949_(jogador) : null;
            pele = info != null ? info.m_105337_()
                    : DefaultPlayerSkin.m_118627_(jogador != null ? jogador : new UUID(0L, 0L));
            // apagado swaps the white tint for a fixed grey one, so the face looks dimmed.
            cor = apagado ? 0xFF4A4A4A : 0xFFFFFFFF;
        } catch (RuntimeException e) {
            // Se não der pra resolver a skin, cai no desenho padrão do pincel.
            Pincel.super.rosto(jogador, x, y, s, apagado);
            return;
        }
        // Rosto e, por cima, a camada do chapéu da skin.
        texUv(pele, x, y, x + s, y + s, 0.125f, 0.125f, 0.25f, 0.25f, cor);
        // Same screen square with a second UV window, drawn after the face so that it sits on top.
        texUv(pele, x, y, x + s, y + s, 0.625f, 0.125f, 0.75f, 0.25f, cor);
    }

    private void tex(ResourceLocation textura, float x0, float y0, float x1, float y1, int argb, boolean somar) {
        // Uses the whole texture (UV 0..1); somar picks additive or normal blending.
        texUv(textura, x0, y0, x1, y1, 0f, 0f, 1f, 1f, argb, somar);
    }

    private void texUv(ResourceLocation textura, float x0, float y0, float x1, float y1,
                       float u0, float v0, float u1, float v1, int argb) {
        // Slices that are not from halo use normal alpha blending.
        texUv(textura, x0, y0, x1, y1, u0, v0, u1, v1, argb, false);
    }

    /**
     * Desenha uma fatia (UV) de textura via buffer POSITION_TEX_COLOR. Com {@code somar} usa
     * blend aditivo (SRC_ALPHA,ONE); sem {@code somar} usa alfa normal (defaultBlendFunc).
     */
    private void texUv(ResourceLocation textura, float x0, float y0, float x1, float y1,
                       float u0, float v0, float u1, float v1, int argb, boolean somar) {
        int c = ink(argb);
        // Like the other primitives, this skips the shader and buffer setup when the inked alpha
        // is zero or the box is empty.
        if ((c >>> 24) == 0 || x1 <= x0 || y1 <= y0) return;
        g.m_280262_();
        RenderSystem.setShaderTexture(0, textura);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        // Additive mode is for glows like the halo; either way the default blend is restored after
        // upload.
        if (somar) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, bl = c & 0xFF, a = c >>> 24;
        // UVs map corner to corner: (x0,y0) takes (u0,v0) and (x1,y1) takes (u1,v1), so the slice
        // is never flipped.
        b.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_6122_(r, gr, bl, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    // Caches de Components limpos e de larguras por string, esvaziados ao passar do limite.
    private final Map<String, Component> comps = new HashMap<>();
    /**
     * Per-instance caches: comps holds cleaned Components and larguras holds their font widths.
     */
    private final Map<String, Integer> larguras = new HashMap<>();

    private Component comp(String s) {
        Component c = comps.get(s);
        if (c == null) {
            // Clears the whole map on a miss once it holds more than 2000 entries, so at most 2001
            // are kept before it resets. There is no per-entry eviction.
            if (comps.size() > 2000) comps.clear();
            c = ChampionsMenuTheme.clean(Component.m_237113_(s));
            comps.put(s, c);
        }
        return c;
    }

    @Override
    public int largura(String s) {
        if (s == null || s.isEmpty()) return 0;
        Integer w = larguras.get(s);
        if (w == null) {
            // Same whole-map reset, at 4000 entries; the width is measured on the cleaned
            // Component, the same one that gets drawn.
            if (larguras.size() > 4000) larguras.clear();
            w = font.m_92852_(comp(s));
            larguras.put(s, w);
        }
        return w;
    }

    @Override
    public void texto(String s, float x, float y, int argb, boolean sombra, int alinha) {
        if (s == null || s.isEmpty()) return;
        int c = ink(argb);
        // Text whose inked alpha is below 4 is skipped entirely.
        if ((c >>> 24) < 4) return;
        // alinha 1 centres on x, 2 right-aligns so the text ends at x, and any other value
        // left-aligns.
        float x0 = alinha == 1 ? x - largura(s) / 2f : alinha == 2 ? x - largura(s) : x;
        // Fast-path: se a posição é inteira, desenha direto sem mexer no PoseStack.
        boolean direto = (x0 == Math.round(x0)) && (y == Math.round(y));
        if (direto) {
            g.m_280614_(font, comp(s), Math.round(x0), Math.round(y), c, sombra);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x0, y, 0);
        g.m_280614_(font, comp(s), 0, 0, c, sombra);
        g.m_280168_().m_85849_();
    }

    @Override
    public void textoEscala(String s, float x, float y, float k, int argb, boolean sombra, int alinha) {
        if (s == null || s.isEmpty()) return;
        int c = ink(argb);
        if ((c >>> 24) < 4) return;
        // Largura considerando a escala; alinha em torno da âncora.
        float w = largura(s) * k;
        // For example, a string 40 wide at k=0.5 has w=20, so centring puts x0 at x-10. The scale
        // is pushed after the translate, so the anchor itself is not scaled.
        float x0 = alinha == 1 ? x - w / 2f : alinha == 2 ? x - w : x;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x0, y, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280614_(font, comp(s), 0, 0, c, sombra);
        g.m_280168_().m_85849_();
    }

    @Override
    public void titulo(String s, float x, float y, float esc, int cor, float alfa, int glow) {
        if (s == null || s.isEmpty()) return;
        // O alfa do título é combinado com o alfa global do pincel.
        if (alfa * ga < 0.02f) return;
        ChampionsTitleText.title(g, comp(s), x, y, cor, alfa * ga, esc, glow);
    }

    @Override
    public int larguraTitulo(String s, float esc) {
        if (s == null || s.isEmpty()) return 0;
        return ChampionsTitleText.width(font, comp(s), esc);
    }

    @Override
    public void comAlfa(float a, Runnable f) {
        float antes = ga;
        // Nested calls multiply: comAlfa(0.5) inside comAlfa(0.5) gives 0.25. Values outside 0..1
        // are clamped before multiplying.
        ga = antes * Math.max(0f, Math.min(1f, a));
        try { f.run(); } finally { ga = antes; }
    }

    @Override
    public void desloca(float dx, float dy, Runnable f) {
        // A zero offset runs f with no pose push and no change to the tracked state.
        if (dx == 0 && dy == 0) { f.run(); return; }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(dx, dy, 0);
        // The offset is in local units, so it is scaled by ts to stay in screen units; the finally
        // block subtracts the same amounts.
        tx += dx * ts;
        ty += dy * ts;
        try { f.run(); } finally {
            tx -= dx * ts;
            ty -= dy * ts;
            g.m_280168_().m_85849_();
        }
    }

    @Override
    public void escala(float cx, float cy, float k, Runnable f) {
        if (k == 1f) { f.run(); return; }
        // Escala em torno do pivô: move pro ponto, escala, devolve.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_85841_(k, k, 1f);
        g.m_280168_().m_252880_(-cx, -cy, 0);
        // Atualiza o estado do pincel de forma equivalente (screen = ts*local + t).
        float atx = tx, aty = ty, ats = ts;
        // Keeps the pivot fixed on screen. With ts=1, cx=100 and k=2, tx drops by 100, so local
        // x=100 still maps to 2*100-100=100.
        tx += cx * ts * (1f - k);
        ty += cy * ts * (1f - k);
        ts *= k;
        try { f.run(); } finally {
            // Saved values are restored instead of undoing the arithmetic, so no float drift
            // builds up across nesting.
            tx = atx; ty = aty; ts = ats;
            g.m_280168_().m_85849_();
        }
    }

    @Override
    public void gira(float cx, float cy, float rad, Runnable f) {
        // Only the pose stack is rotated; tx, ty and ts stay unchanged, so a recorte inside gira
        // computes its box without the rotation.
        if (rad == 0f) { f.run(); return; }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252961_(rad));
        g.m_280168_().m_252880_(-cx, -cy, 0);
        try { f.run(); } finally { g.m_280168_().m_85849_(); }
    }

    @Override
    public void recorte(int x, int y, int w, int h, Runnable f) {
        // Aplica a transform atual na caixa e recorta na tela.
        int x0 = Math.round((x * ts + tx) * escalaUi);
        int y0 = Math.round((y * ts + ty) * escalaUi);
        int x1 = Math.round(((x + w) * ts + tx) * escalaUi);
        int y1 = Math.round(((y + h) * ts + ty) * escalaUi);
        // When the rounded box is empty, f is not run at all, so nothing in it is drawn.
        if (x1 <= x0 || y1 <= y0) return;
        g.m_280588_(x0, y0, x1, y1);
        // The scissor is always disabled in finally, which keeps it paired with the enable even if
        // f throws.
        try { f.run(); } finally { g.m_280618_(); }
    }

    @Override
    public float alfa() {
        return ga;
    }

    @Override
    public long agoraMs() {
        return agora;
    }

    /**
     * Public entry point for the same GuiGraphics call that the immediate draws make before
     * changing render state.
     */
    public void descarregar() {
        g.m_280262_();
    }
}
