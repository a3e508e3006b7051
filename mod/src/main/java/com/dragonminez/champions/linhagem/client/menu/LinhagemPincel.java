/*
 * Wraps a GuiGraphics in a painting toolkit for the lineage menu: alpha-scaled fills, chamfered
 * plates, buttons, pixel glyphs, textured quads, emblem and icon atlases, clipped regions and
 * cached text. Every colour passes through ink, so the mutable ga multiplier fades everything
 * drawn inside comAlfa. Additive rectangles go through luz. Luz either draws at once or, inside
 * emLote or somando, queues them for one batched draw when the outermost call ends. Desloca
 * translates the pose and records the offset in tx/ty; recorte adds that offset before scaling its
 * scissor box by escalaUi.
 */
package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

public final class LinhagemPincel {
    public static final int GOLD = -1325720, CYAN = -7024670, TEXT = -1774093;
    public static final int MUTED = -7561812, SALMAO = -1336451;
    public static final int TECLA = -719771337;
    public static final int ESQ = 0, CENTRO = 1, DIR = 2;
    public static final ResourceLocation HALO = new ResourceLocation("dragonminez",
            "textures/gui/title_champions/halo.png");
    public static final ResourceLocation EMBLEMAS = new ResourceLocation("dragonminez",
            "textures/gui/racial_tree/emblemas.png");
    /**
     * Caches the two texture locations per race id, the plain sheet and the _bloqueado one, so
     * icone builds each ResourceLocation only once.
     */
    private static final Map<String, ResourceLocation[]> ATLAS = new HashMap<>();

    public final GuiGraphics g;
    public final Font font;
    /**
     * Factor from GUI units to the pixels of the scissor box; only recorte reads it.
     */
    private final float escalaUi;
    /**
     * Global alpha multiplier applied by ink; comAlfa scales it temporarily and restores it.
     */
    public float ga = 1f;
    /**
     * Sum of active desloca offsets, which recorte adds to its box.
     */
    private int tx, ty;
    /**
     * Pending additive rects as {x0, y0, x1, y1, argb}; non-null only while an outermost emLote
     * runs.
     */
    private List<int[]> lote;
    /**
     * When true, fill is redirected to additive luz; set only inside somando.
     */
    private boolean somar;
    private final Map<String, Component> comps = new HashMap<>();

    public LinhagemPincel(GuiGraphics g, float escalaUi) {
        this.g = g;
        this.font = Minecraft.m_91087_().f_91062_;
        this.escalaUi = escalaUi;
    }

    public static int alpha(int c, float a) { return ChampionsMenuTheme.alpha(c, a); }
    public static int mix(int a, int b, float t) { return ChampionsMenuTheme.mix(a, b, t); }

    /**
     * Moves each RGB channel toward 255 by fraction k and forces full opacity, discarding the
     * input alpha; red 100 with k=0.5 becomes round(100+155*0.5)=178.
     */
    public static int clarear(int c, float k) {
        int r = c >> 16 & 0xFF, gg = c >> 8 & 0xFF, b = c & 0xFF;
        return 0xFF000000 | Math.round(r + (255 - r) * k) << 16
                | Math.round(gg + (255 - gg) * k) << 8 | Math.round(b + (255 - b) * k);
    }

    /**
     * Scales the colour's alpha by ga clamped to 0..1 and keeps the RGB; alpha 200 with ga 0.5
     * gives 100.
     */
    public int ink(int argb) {
        int a = Math.round((argb >>> 24 & 0xFF) * Math.max(0f, Math.min(1f, ga)));
        return a << 24 | argb & 0xFFFFFF;
    }

    /**
     * Empty or inverted rectangles and colours faded to zero alpha draw nothing; under somando the
     * rectangle goes to the additive path instead.
     */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        if (x1 <= x0 || y1 <= y0) return;
        if (somar) { luz(x0, y0, x1, y1, argb); return; }
        int c = ink(argb);
        if (c >>> 24 == 0) return;
        g.m_280509_(x0, y0, x1, y1, c);
    }

    public void plate(int x, int y, int w, int h, int cut, int argb) {
        int c = ink(argb);
        if (c >>> 24 == 0 || w <= 0 || h <= 0) return;
        ChampionsMenuTheme.plate(g, x, y, w, h, cut, c);
    }

    /**
     * Passes ga to the theme instead of inking the tint here.
     */
    public void panel(int x, int y, int w, int h, int tint) {
        ChampionsMenuTheme.panel(g, x, y, w, h, tint, ga);
    }

    /**
     * Draws the face plate, then, when selected or hovered, an underline rail, a left accent bar
     * and a moving tip. The underline spans w-8 pixels scaled by hover, so hover 0.5 on a 48-wide
     * button gives 20 pixels; selection fills it completely.
     */
    public void button(int x, int y, int w, int h, float hover, boolean selected, boolean enabled, int tint) {
        int face = enabled ? mix(TECLA, -265600429, hover) : -1877795030;
        int selectedFace = tint == GOLD ? -315609819 : -316327351;
        plate(x, y, w, h, Math.min(4, h / 3), selected ? selectedFace : face);
        int accent = selected ? tint : mix(-12429982, tint, hover);
        // Idle, unselected buttons stop after the plate.
        if (!selected && hover <= 0.01f) return;
        int rail = Math.max(0, w - 8);
        fill(x + 3, y + h - 2, x + 3 + Math.round(rail * (selected ? 1f : hover)), y + h - 1,
                alpha(accent, selected ? 0.95f : hover * 0.75f));
        fill(x + 2, y + 4, x + 3, y + h - 4, alpha(accent, selected ? 0.90f : hover * 0.50f));
        // The tip is a highlight up to 5 pixels wide at the underline's growing end, skipped on
        // disabled buttons and on buttons 28 or fewer wide.
        if (enabled && hover > 0.02f && w > 28) {
            int tip = x + 3 + Math.round(rail * hover);
            fill(Math.max(x + 3, tip - 5), y + h - 3, tip, y + h - 1, alpha(accent, 0.30f * hover));
        }
    }

    /**
     * Outlines a rectangle whose top-left and bottom-right corners are cut diagonally by c pixels;
     * c is clamped to half the shorter side so the cuts cannot overlap.
     */
    public void focusRing(int x, int y, int w, int h, int cut, int argb) {
        int c = Math.max(0, Math.min(cut, Math.min(w, h) / 2));
        fill(x + c, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w - c, y + h, argb);
        fill(x, y + c, x + 1, y + h, argb);
        fill(x + w - 1, y, x + w, y + h - c, argb);
        // Steps one pixel per row to join each shortened edge across its cut corner.
        for (int i = 1; i < c; i++) {
            fill(x + c - i, y + i, x + c - i + 1, y + i + 1, argb);
            fill(x + w - c + i - 1, y + h - i - 1, x + w - c + i, y + h - i, argb);
        }
    }

    public void gradV(int x0, int y0, int x1, int y1, int a, int b) {
        int ca = ink(a), cb = ink(b);
        if (ca >>> 24 == 0 && cb >>> 24 == 0) return;
        g.m_280024_(x0, y0, x1, y1, ca, cb);
    }

    /**
     * Fills a diamond t rows tall; row r spans 2k+1 pixels centred on column m. For t=5, m=2 and
     * the rows are 1, 3, 5, 3, 1 wide.
     */
    public void losango(int x, int y, int t, int argb) {
        int m = (t - 1) / 2;
        for (int r = 0; r < t; r++) {
            int k = m - Math.abs(r - m);
            fill(x + m - k, y + r, x + m + k + 1, y + r + 1, argb);
        }
    }

    /**
     * Draws only the two end pixels of each diamond row; rows with k=0 get a single pixel so it is
     * not drawn twice.
     */
    public void losangoContorno(int x, int y, int t, int argb) {
        int m = (t - 1) / 2;
        for (int r = 0; r < t; r++) {
            int k = m - Math.abs(r - m);
            fill(x + m - k, y + r, x + m - k + 1, y + r + 1, argb);
            if (k != 0) fill(x + m + k, y + r, x + m + k + 1, y + r + 1, argb);
        }
    }

    /**
     * Draws a 5x6 pixel glyph: a 3-wide arch on two posts over a 5x4 block, with a fixed dark 1x2
     * notch inside the block.
     */
    public void cadeado(int x, int y, int c) {
        fill(x + 1, y, x + 4, y + 1, c);
        fill(x + 1, y + 1, x + 2, y + 2, c);
        fill(x + 3, y + 1, x + 4, y + 2, c);
        fill(x, y + 2, x + 5, y + 6, c);
        fill(x + 2, y + 3, x + 3, y + 5, -16051688);
    }

    /**
     * Draws a 7x5 pixel check shape: two single-pixel steps down to the lowest pixel, then four
     * steps up to the top right.
     */
    public void tique(int x, int y, int c) {
        fill(x, y + 2, x + 1, y + 3, c);
        fill(x + 1, y + 3, x + 2, y + 4, c);
        fill(x + 2, y + 4, x + 3, y + 5, c);
        fill(x + 3, y + 3, x + 4, y + 4, c);
        fill(x + 4, y + 2, x + 5, y + 3, c);
        fill(x + 5, y + 1, x + 6, y + 2, c);
        fill(x + 6, y, x + 7, y + 1, c);
    }

    /**
     * Draws the rectangle with additive blending, either queued into the current batch or
     * immediately as a one-rect batch.
     */
    public void luz(int x0, int y0, int x1, int y1, int argb) {
        if (x1 <= x0 || y1 <= y0) return;
        int c = ink(argb);
        if (c >>> 24 == 0) return;
        int[] r = {x0, y0, x1, y1, c};
        if (lote != null) { lote.add(r); return; }
        desenharLuz(List.of(r));
    }

    /**
     * Only the outermost call owns the list; nested calls append to it. The finally block clears
     * lote before drawing, so rects queued before an exception are still drawn and the next call
     * starts fresh.
     */
    public void emLote(Runnable f) {
        boolean dono = lote == null;
        if (dono) lote = new ArrayList<>();
        try { f.run(); }
        finally {
            if (dono) { List<int[]> l = lote; lote = null; desenharLuz(l); }
        }
    }

    /**
     * Saves and restores the previous flag so a nested somando does not switch additive mode off
     * early.
     */
    public void somando(Runnable f) {
        boolean antes = somar;
        somar = true;
        try { emLote(f); }
        finally { somar = antes; }
    }

    /**
     * Writes all rects as position-colour quads into one buffer under SRC_ALPHA/ONE blending, so
     * overlapping light brightens instead of covering. It then restores the default blend for
     * later draws.
     */
    private void desenharLuz(List<int[]> rects) {
        if (rects.isEmpty()) return;
        g.m_280262_();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (int[] r : rects) {
            int c = r[4], rr = c >> 16 & 0xFF, gg = c >> 8 & 0xFF, bb = c & 0xFF, a = c >>> 24;
            b.m_252986_(m, r[0], r[1], 0).m_6122_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, r[0], r[3], 0).m_6122_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, r[2], r[3], 0).m_6122_(rr, gg, bb, a).m_5752_();
            b.m_252986_(m, r[2], r[1], 0).m_6122_(rr, gg, bb, a).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Draws one textured quad tinted by argb; the somar parameter shadows the field and only picks
     * additive or default blending for this quad.
     */
    public void tex(ResourceLocation textura, float x0, float y0, float x1, float y1,
             float u0, float v0, float u1, float v1, int argb, boolean somar) {
        int c = ink(argb);
        if (c >>> 24 == 0 || x1 <= x0 || y1 <= y0) return;
        g.m_280262_();
        RenderSystem.setShaderTexture(0, textura);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.enableBlend();
        if (somar) RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        else RenderSystem.defaultBlendFunc();
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        int r = c >> 16 & 0xFF, gr = c >> 8 & 0xFF, bl = c & 0xFF, a = c >>> 24;
        b.m_252986_(m, x0, y0, 0).m_7421_(u0, v0).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x0, y1, 0).m_7421_(u0, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y1, 0).m_7421_(u1, v1).m_6122_(r, gr, bl, a).m_5752_();
        b.m_252986_(m, x1, y0, 0).m_7421_(u1, v0).m_6122_(r, gr, bl, a).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Stretches the halo texture over the box of radii rx and ry around the centre; alpha at or
     * below 0.004 is skipped and alpha above 1 is clamped.
     */
    public void halo(float cx, float cy, float rx, float ry, int argb, float a) {
        if (a <= 0.004f) return;
        tex(HALO, cx - rx, cy - ry, cx + rx, cy + ry, 0f, 0f, 1f, 1f,
                alpha(argb, Math.min(1f, a)), true);
    }

    /**
     * Id of the texture whose mip chain was last built; a different current id, as after a texture
     * reload, triggers the setup again.
     */
    private static int emblemasMipId = -1;

    private static void mipEmblemas() {
        AbstractTexture textura = Minecraft.m_91087_().m_91097_().m_118506_(EMBLEMAS);
        int id = textura.m_117963_();
        RenderSystem.bindTexture(id);
        // Já preparada: basta religar a textura.
        if (id == emblemasMipId
                && GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER)
                        == GL11.GL_LINEAR_MIPMAP_LINEAR) return;
        emblemasMipId = id;
        // Gera a cadeia mip (até o nível 4) uma vez por id de textura.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 4);
        GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, 4.0F);
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
    }

    /**
     * Takes column raca from a strip 640 units wide with 64-unit cells, inset 7 units per side;
     * raca 2 gives u from 135/640 to 185/640. The v bounds equal 7/64 and 57/64, the same inset
     * vertically. Non-coloured emblems draw at 60% of a.
     */
    public void emblema(int raca, int x, int y, int t, boolean colorido, float a) {
        // Out-of-range race indexes draw nothing.
        if (raca < 0 || raca >= RacialTreeRules.RACAS.length) return;
        mipEmblemas();
        float u0 = (raca * 64f + 7f) / 640f;
        float u1 = (raca * 64f + 57f) / 640f;
        tex(EMBLEMAS, x, y, x + t, y + t, u0, 0.109375f, u1, 0.890625f,
                alpha(0xFFFFFF, colorido ? a : a * 0.6f), false);
    }

    /**
     * Selects cell (c, i) from a grid of 64-unit cells in a 256x320 sheet, 4 columns by 5 rows;
     * c=1, i=2 maps to u 0.25..0.5 and v 0.4..0.6. aceso picks the plain sheet, otherwise the
     * _bloqueado one.
     */
    public void icone(int raca, int c, int i, int x, int y, int t, boolean aceso, float a) {
        if (raca < 0 || raca >= RacialTreeRules.RACAS.length) return;
        ResourceLocation[] at = ATLAS.computeIfAbsent(RacialTreeRules.RACAS[raca], id -> new ResourceLocation[]{
                new ResourceLocation("dragonminez", "textures/gui/racial_tree/" + id + ".png"),
                new ResourceLocation("dragonminez", "textures/gui/racial_tree/" + id + "_bloqueado.png")});
        tex(aceso ? at[0] : at[1], x, y, x + t, y + t,
                c * 64f / 256f, i * 64f / 320f, (c + 1) * 64f / 256f, (i + 1) * 64f / 320f,
                alpha(0xFFFFFF, a), false);
    }

    /**
     * Multiplies ga instead of replacing it, so nested calls compound: 0.5 inside 0.5 draws at
     * 0.25.
     */
    public void comAlfa(float a, Runnable f) {
        float antes = ga;
        ga = antes * a;
        try { f.run(); } finally { ga = antes; }
    }

    /**
     * A zero offset runs f directly without touching the pose stack; otherwise the pose pop and
     * the tx/ty rollback sit in finally so an exception cannot leave the offset applied.
     */
    public void desloca(int dx, int dy, Runnable f) {
        if (dx == 0 && dy == 0) { f.run(); return; }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(dx, dy, 0);
        tx += dx;
        ty += dy;
        try { f.run(); }
        finally { tx -= dx; ty -= dy; g.m_280168_().m_85849_(); }
    }

    /**
     * Converts the clip box to scaled pixels, adding the desloca offset first: x=10, tx=5,
     * escalaUi=2 gives x0=30. An empty box skips f entirely, so nothing inside is drawn.
     */
    public void recorte(int x, int y, int w, int h, Runnable f) {
        int x0 = Math.round((x + tx) * escalaUi);
        int y0 = Math.round((y + ty) * escalaUi);
        int x1 = Math.round((x + w + tx) * escalaUi);
        int y1 = Math.round((y + h + ty) * escalaUi);
        if (x1 <= x0 || y1 <= y0) return;
        g.m_280588_(x0, y0, x1, y1);
        try { f.run(); }
        finally { g.m_280618_(); }
    }

    /**
     * Caches one cleaned Component per distinct string for the painter's lifetime, so repeated
     * labels are not rebuilt.
     */
    public Component comp(String s) {
        return comps.computeIfAbsent(s, k -> ChampionsMenuTheme.clean(Component.m_237113_(k)));
    }

    /**
     * Null or empty strings measure 0 without touching the cache.
     */
    public int largura(String s) { return s == null || s.isEmpty() ? 0 : font.m_92852_(comp(s)); }

    /**
     * Skips text whose inked alpha is below 4; CENTRO and DIR shift x left by half or all of the
     * measured width.
     */
    public void texto(String s, int x, int y, int argb, boolean sombra, int alinha) {
        if (s == null || s.isEmpty()) return;
        int c = ink(argb);
        if (c >>> 24 < 4) return;
        int x0 = alinha == CENTRO ? x - largura(s) / 2 : alinha == DIR ? x - largura(s) : x;
        g.m_280614_(font, comp(s), x0, y, c, sombra);
    }

    public void texto(String s, int x, int y, int argb) { texto(s, x, y, argb, false, ESQ); }

    /**
     * Skips when the combined alpha a*ga is under 0.02; otherwise it passes that combined alpha to
     * the title renderer.
     */
    public void titulo(String s, float x, float y, float esc, int cor, float a, int glow) {
        if (s == null || s.isEmpty() || a * ga < 0.02f) return;
        ChampionsTitleText.title(g, comp(s), x, y, cor, a * ga, esc, glow);
    }

    public int larguraTitulo(String s, float esc) { return ChampionsTitleText.width(font, comp(s), esc); }
}
