/*
 * Draws the entry screen's pixel-art widgets over a GuiGraphics context. Everything funnels into a
 * few primitives: fill, tex and text pass colors through aplicarOpacidade so the mutable op field
 * fades the whole screen, and halo reads op directly. plate, focusRing and gradH build shapes from
 * those fills, and the composite widgets (botao, botaoOuro, chip, amostra, trilho, chave) layer
 * plates, rails, glyphs and fitted text. The halo and tex calls change blend state and shader
 * color, then reset them before returning so later draws are untinted.
 */
package com.dragonminez.champions.entrada.client.tela;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Pincel de pixel art da tela de entrada: plaquinhas recortadas por escanlinhas,
 * opacidade global, halos aditivos, textura dos emblemas e glifos 12x12.
 */
public final class EntradaPincel {
    public static final int GOLD = 0xFFEBC568, CYAN = 0xFF94CFE2, TEXT = 0xFFE4EDF3,
            MUTED = 0xFF8C9DAC, SALMAO = 0xFFEB9B7D, BRANCO = 0xFFFFFFFF;
    static final ResourceLocation HALO = new ResourceLocation("dragonminez", "textures/gui/title_champions/halo.png"),
            GLIFOS = new ResourceLocation("dragonminez", "textures/gui/title_champions/glifos.png"),
            EMBLEMA = new ResourceLocation("dragonminez", "textures/gui/title_champions/emblema.png");

    public final GuiGraphics g;
    public final Font font;
    /** Se true, desliga o pulso e a varredura animada do botaoOuro. */
    public boolean reduzido;
    /** Opacidade global (multiplica alpha de todo dibujo). */
    public float op = 1f;

    public EntradaPincel(GuiGraphics g) {
        this.g = g;
        // The font is captured once here, so a pincel built before a font change keeps the old
        // one.
        this.font = Minecraft.m_91087_().f_91062_;
    }

    // ---- cor ----
    public static int alpha(int c, float a) { return ChampionsMenuTheme.alpha(c, a); }
    public static int mix(int a, int b, float t) { return ChampionsMenuTheme.mix(a, b, t); }

    /**
     * Moves each RGB channel toward 255 by amount and forces alpha to opaque, e.g. channel 0x80
     * with amount 0.5 gives 128 + 127 * 0.5 = 191.5, which rounds to 192.
     */
    public static int lighten(int c, float amount) {
        int ri = (c >> 16) & 255, gi = (c >> 8) & 255, bi = c & 255;
        return 0xFF000000 | (Math.round(ri + (255 - ri) * amount) << 16)
                | (Math.round(gi + (255 - gi) * amount) << 8)
                | Math.round(bi + (255 - bi) * amount);
    }

    /** "#RRGGBB" -> cor opaca, com fallback BRANCO. */
    public static int hex(String h) {
        // The '#' is stripped before base-16 parsing and alpha is forced to FF, so "#102030"
        // becomes 0xFF102030. Null parses as white, and unparsable text falls back to BRANCO.
        try { return 0xFF000000 | Integer.parseInt(h == null ? "FFFFFF" : h.replace("#", ""), 16); }
        catch (NumberFormatException e) { return BRANCO; }
    }

    public int aplicarOpacidade(int argb) {
        // An op at or near 1 returns the color untouched, so op above 1 never brightens anything.
        if (op >= 0.999f) return argb;
        // Only the alpha byte is scaled and negative op counts as 0, e.g. alpha 0xFF at op 0.5
        // rounds 127.5 to 128 (0x80).
        return (Math.round(((argb >>> 24) & 255) * Math.max(0f, op)) << 24) | (argb & 0xFFFFFF);
    }

    // ---- base ----
    /** Retangulo reto com alpha global aplicado. No-op se op gerou alfa 0. */
    public void fill(int x0, int y0, int x1, int y1, int argb) {
        argb = aplicarOpacidade(argb);
        // Opacity is applied before this test, so a fully faded shape issues no draw call, and so
        // does an empty or inverted rectangle.
        if (x1 <= x0 || y1 <= y0 || (argb >>> 24) == 0) return;
        g.m_280509_(x0, y0, x1, y1, argb);
    }

    /** Retangulo recortado por escanlinhas: cin = pixels cortados nos cantos superior esquerdo e inferior direito. */
    public void plate(int x, int y, int w, int h, int cin, int argb) {
        if (w <= 0 || h <= 0) return;
        // Clamping cin to half the shorter side keeps the middle band from inverting (h - 2*cin
        // never goes negative).
        cin = Math.max(0, Math.min(cin, Math.min(w, h) / 2));
        // The full-width middle band comes first; the loop then adds the cin stepped rows above
        // and below it.
        fill(x, y + cin, x + w, y + h - cin, argb);
        for (int i = 0; i < cin; i++) {
            // Top row i starts at x+cin-i, so with cin 2 row 0 starts 2 px in and row 1 starts 1
            // px in, forming the upper-left diagonal.
            fill(x + cin - i, y + i, x + w, y + i + 1, argb);
            // Bottom rows mirror the top ones, ending short of the right edge to cut the
            // lower-right corner.
            fill(x, y + h - i - 1, x + w - cin + i, y + h - i, argb);
        }
    }

    /** Painel: plaquinha escura com borda no tint topo/esquerda + hairline de titulo. op multiplica tudo. */
    public void panel(int x, int y, int w, int h, int tint, float op, float fundo) {
        // The parameter op shadows the field, so colors here are scaled by this op and then again
        // by the global op inside fill.
        if (op <= 0f || w <= 0 || h <= 0) return;
        // The background is always cut by 4 px, and its alpha is fundo times op.
        plate(x, y, w, h, 4, alpha(0x101B27, fundo * op));
        fill(x + 8, y, x + w - 4, y + 1, alpha(tint, 0.24f * op));
        fill(x, y + 6, x + 1, y + Math.min(h - 4, 24), alpha(tint, 0.6f * op));
        fill(x + 5, y, x + Math.min(w - 5, 31), y + 1, alpha(tint, 0.72f * op));
    }

    /** Contorno fino com cantos recortados (borda de foco). */
    public void focusRing(int x, int y, int w, int h, int cin, int argb) {
        cin = Math.max(0, Math.min(cin, Math.min(w, h) / 2));
        // The top edge starts after the cut and the bottom edge stops before it, matching plate's
        // cut corners.
        fill(x + cin, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w - cin, y + h, argb);
        fill(x, y + cin, x + 1, y + h, argb);
        fill(x + w - 1, y, x + w, y + h - cin, argb);
        // Starting at 1 skips the corner pixel the straight edges already cover; each step adds
        // one diagonal pixel per cut corner.
        for (int i = 1; i < cin; i++) {
            fill(x + cin - i, y + i, x + cin - i + 1, y + i + 1, argb);
            fill(x + w - cin + i - 1, y + h - i - 1, x + w - cin + i, y + h - i, argb);
        }
    }

    /** Gradiente horizontal em ate 48 blocos. */
    public void gradH(int x0, int y0, int x1, int y1, int c0, int c1) {
        int w = x1 - x0;
        if (w <= 0) return;
        // The number of bands is capped at 48 but never exceeds the width, so each band is at
        // least 1 px.
        int passos = Math.min(w, 48);
        for (int i = 0; i < passos; i++) {
            // Band edges come from integer division of the full width, so bands tile x0..x1 with
            // no gaps, e.g. width 100 makes band 1 span 2..4.
            int ini = x0 + w * i / passos, fim = x0 + w * (i + 1) / passos;
            // Band i uses i/(passos-1), so the first band is exactly c0 and the last exactly c1. A
            // single band takes c0 and avoids division by zero.
            fill(ini, y0, fim, y1, mix(c0, c1, passos == 1 ? 0 : i / (float) (passos - 1)));
        }
    }

    /** Halo aditivo (textura radial), cor + alfa por chamada. */
    public void halo(float cx, float cy, float rx, float ry, int argb, float alfa) {
        // Near-zero halos are skipped before any blend state changes.
        if (alfa <= 0.003f) return;
        RenderSystem.enableBlend();
        // The destination factor ONE adds the tinted texture onto what is already drawn, so
        // overlapping halos brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Only the RGB of argb is used. Its alpha byte is ignored, and the strength is alfa times
        // op, capped at 1.
        RenderSystem.setShaderColor(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f, (argb & 255) / 255f,
                Math.min(1f, alfa * op));
        // The 64x64 radial texture is stretched to 2*rx by 2*ry and centred on (cx, cy).
        g.m_280411_(HALO, Math.round(cx - rx), Math.round(cy - ry), Math.round(rx * 2), Math.round(ry * 2), 0f, 0f, 64, 64, 64, 64);
        // Resetting the shader color and blend afterwards keeps later draws from inheriting the
        // tint or the additive mode.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** Blit de textura com tint argb (alpha combina com op global). Normal (nao aditivo). */
    public void tex(ResourceLocation textura, int x, int y, int w, int h, int u, int v, int uw, int vh,
                    int tw, int th, int argb) {
        argb = aplicarOpacidade(argb);
        if ((argb >>> 24) == 0 || w <= 0 || h <= 0) return;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader color carries the tint and the already faded alpha, so the texture is
        // multiplied by it.
        RenderSystem.setShaderColor(((argb >> 16) & 255) / 255f, ((argb >> 8) & 255) / 255f, (argb & 255) / 255f,
                (argb >>> 24) / 255f);
        g.m_280411_(textura, x, y, w, h, u, v, uw, vh, tw, th);
        RenderSystem.setShaderColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    // ---- texto ----
    public static MutableComponent componente(String s) {
        // Null becomes empty text, and every string gets the theme's font style, so width and draw
        // measure the same glyphs.
        return Component.m_237113_(s == null ? "" : s).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }
    public int width(String s) { return s == null || s.isEmpty() ? 0 : font.m_92852_(componente(s)); }
    public void text(String s, int x, int y, int argb, boolean sombra) {
        argb = aplicarOpacidade(argb);
        // Text whose alpha drops below 4 after the global fade is not drawn.
        if (s == null || s.isEmpty() || (argb >>> 24) < 4) return;
        g.m_280614_(font, componente(s), x, y, argb, sombra);
    }
    /**
     * Centering halves the measured width, e.g. a 41 px string at cx 100 starts at 80.
     */
    public void textC(String s, int cx, int y, int argb, boolean sombra) { text(s, cx - width(s) / 2, y, argb, sombra); }
    public void textR(String s, int rx, int y, int argb, boolean sombra) { text(s, rx - width(s), y, argb, sombra); }
    /** Texto em escala inteira (pose stack). Escala 1 = normal. */
    public void textEsc(String s, int x, int y, int argb, int esc, boolean sombra) {
        if (esc <= 1) { text(s, x, y, argb, sombra); return; }
        // The pose is pushed, moved to (x, y), scaled, then popped, so scaling grows the text from
        // its own corner without shifting later draws. Scale 0 or negative falls back to normal
        // text.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0);
        g.m_280168_().m_85841_(esc, esc, 1f);
        text(s, 0, 0, argb, sombra);
        g.m_280168_().m_85849_();
    }
    /** Corta com reticencia ate caber em w. */
    public String fit(String s, int w) {
        if (s == null) return "";
        if (width(s) <= w) return s;
        String t = s;
        while (t.length() > 1 && width(t + "\u2026") > w) t = t.substring(0, t.length() - 1);
        // If the ellipsis alone is wider than w, nothing is shown.
        return width("\u2026") > w ? "" : t + "\u2026";
    }
    /** Quebra por palavras em linhas de no maximo w px. */
    public List<String> wrap(String s, int w) {
        List<String> out = new ArrayList<>();
        String l = "";
        // Splitting on single spaces means consecutive spaces yield empty words that join with
        // extra spaces.
        for (String p : String.valueOf(s).split(" ")) {
            String t = l.isEmpty() ? p : l + " " + p;
            // A line is closed only when adding the word overflows and the line already has text,
            // so a single word wider than w still becomes its own line and is never broken.
            if (width(t) > w && !l.isEmpty()) { out.add(l); l = p; } else l = t;
        }
        if (!l.isEmpty()) out.add(l);
        return out;
    }
    /** Escreve linhas a partir de y com passo 10, maximo maxL linhas (a ultima ganha \u2026 se truncou). */
    public void linhas(List<String> ls, int x, int y, int w, int maxL, int argb) {
        for (int i = 0; i < Math.min(ls.size(), maxL); i++) {
            boolean ultima = i == maxL - 1 && ls.size() > maxL;
            text(ultima ? fit(ls.get(i) + "\u2026", w) : fit(ls.get(i), w), x, y + i * 10, argb, false);
        }
    }

    // ---- titulos ----
    public void titulo(String s, float x, float y, int argb, float esc, int glow, boolean centro) {
        Component t = componente(s);
        // Centering uses the scaled title width, so x is the visual midpoint at scale esc.
        float xx = centro ? x - ChampionsTitleText.width(font, t, esc) / 2f : x;
        // Titles are skipped when the global fade is almost complete, and op is passed on so the
        // title helper fades them itself.
        if (op > 0.02f) ChampionsTitleText.title(g, t, xx, y, argb, op, esc, glow);
    }
    public int larguraTitulo(String s, float esc) {
        return ChampionsTitleText.width(font, componente(s), esc);
    }

    // ---- glifos vetoriais 12x12 (escala k px/celula) ----
    /** Offsets (u, v) em pixels das celulas 16x16 no atlas de glifos. */
    private static final Map<String, int[]> ATLAS = Map.of("jogar", new int[]{0, 0}, "idioma", new int[]{32, 0},
            "cadeado", new int[]{80, 0}, "personagem", new int[]{96, 0});
    /**
     * Each 12x12 bitmap marks filled cells with '#'. Rows must hold 12 characters, since glifo
     * reads indices 0 through 11.
     */
    private static final Map<String, String[]> ARTE = Map.of(
            "estrela", new String[]{".....##.....", ".....##.....", "....####....", "############", ".##########.",
                    "..########..", "...######...", "...######...", "..###..###..", "..##....##..", ".##......##.", "............"},
            "voltar", new String[]{"............", "............", "...#........", "..##........", ".##########.",
                    "###########.", ".##########.", "..##........", "...#........", "............", "............", "............"},
            "seta", new String[]{"............", "............", "........#...", "........##..", ".##########.",
                    ".###########", ".##########.", "........##..", "........#...", "............", "............", "............"},
            "copiar", new String[]{"....#######.", "....#.....#.", "....#.....#.", ".#######..#.", ".#.....#..#.",
                    ".#.....#..#.", ".#.....####.", ".#.....#....", ".#.....#....", ".#######....", "............", "............"},
            "colar", new String[]{".....##.....", ".....##.....", ".....##.....", "..########..", "...######...",
                    "....####....", ".....##.....", "............", "#..........#", "#..........#", "############", "............"},
            "lixeira", new String[]{"....####....", "############", "............", ".##########.", ".#..#..#..#.",
                    ".#..#..#..#.", ".#..#..#..#.", ".#..#..#..#.", ".#..#..#..#.", ".##########.", "............", "............"},
            "fechar", new String[]{"............", ".##......##.", "..##....##..", "...##..##...", "....####....",
                    ".....##.....", "....####....", "...##..##...", "..##....##..", ".##......##.", "............", "............"},
            "confirmar", new String[]{"............", "..........##", ".........##.", "........##..", ".......##...",
                    "##....##....", ".##..##.....", "..####......", "...##.......", "............", "............", "............"},
            "mais", new String[]{".....##.....", ".....##.....", ".....##.....", ".....##.....", "############",
                    "############", ".....##.....", ".....##.....", ".....##.....", ".....##.....", "............", "............"}
    );
    public void glifo(String nome, int x, int y, int argb, int k) {
        int[] cel = ATLAS.get(nome);
        // Atlas glyphs take a 16x16 cell from the 128x32 texture and scale it to 16*k px.
        if (cel != null) { tex(GLIFOS, x, y, 16 * k, 16 * k, cel[0], cel[1], 16, 16, 128, 32, argb); return; }
        String[] arte = ARTE.get(nome);
        // A name in neither map draws nothing.
        if (arte == null) return;
        for (int row = 0; row < 12; row++) {
            String l = arte[row];
            for (int i = 0; i < 12; ) {
                if (l.charAt(i) != '#') { i++; continue; }
                // Each horizontal run of '#' becomes one fill rather than one per cell.
                int j = i;
                while (j < 12 && l.charAt(j) == '#') j++;
                // The 2-cell offset centres the 12-cell art in the same 16-cell box as the atlas
                // glyphs, e.g. a run at cells 1..2 with k 1 fills x+3 to x+5.
                fill(x + (2 + i) * k, y + (2 + row) * k, x + (2 + j) * k, y + (3 + row) * k, argb);
                i = j;
            }
        }
    }

    // ---- primitivas compostas ----
    /** Botao neutro com borda viva no acento (tint). r = {x,y,w,h}. Pode soltar glifo esquerdo. */
    public void botao(int[] r, float hv, int tint, String rotulo, String icone, boolean enabled) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The corner cut shrinks on short buttons, e.g. h 9 gives a 3 px cut, and a disabled
        // button uses a flat dim fill.
        plate(x, y, w, h, Math.min(4, h / 3),
                enabled ? mix(0xD5192937, 0xF02B4253, hv) : 0x90131F2A);
        if (enabled && hv > 0.01f) {
            // The hover rail grows with hv over w-8 px, e.g. w 88 at hv 0.5 draws a 40 px
            // underline.
            int rail = w - 8;
            fill(x + 3, y + h - 2, x + 3 + Math.round(rail * hv), y + h - 1, alpha(tint, hv * 0.75f));
            fill(x + 2, y + 4, x + 3, y + h - 4, alpha(tint, hv * 0.5f));
            int tip = x + 3 + Math.round(rail * hv);
            // A brighter 5 px segment sits at the moving tip, clamped so it never starts before
            // the rail.
            fill(Math.max(x + 3, tip - 5), y + h - 3, tip, y + h - 1, alpha(tint, 0.30f * hv));
        }
        int tx = x + 6;
        // The icon is drawn only when the button is at least 14 px tall, and the label then moves
        // right to make room.
        if (icone != null && h >= 14) {
            glifo(icone, x + 3, y + Math.round((h - 16) / 2f),
                    enabled ? mix(MUTED, tint, hv) : alpha(MUTED, 0.6f), 1);
            tx = x + 19;
        }
        // The label is fitted to the width left after its start offset and a 4 px margin, and it
        // gets a shadow only when enabled.
        text(fit(rotulo, w - (tx - x) - 4), tx, y + Math.round((h - 8) / 2f),
                enabled ? mix(TEXT, BRANCO, hv) : alpha(MUTED, 0.8f), enabled);
    }

    /** CTA dourado (botao principal). Pulso + "lampada" varrendo la borda (desligada en reduzido). */
    public void botaoOuro(int[] r, float hv, String rotulo, String sub, float t, int esc, boolean enabled) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // resp pulses between 0 and 1 with a period of 2 units of t. Reduced mode holds it at 0.5.
        float resp = reduzido ? 0.5f : 0.5f + 0.5f * (float) Math.sin(t * Math.PI);
        if (enabled) halo(x + w / 2f, y + h / 2f, w * 0.7f, h * 1.4f, GOLD, 0.10f + 0.10f * hv);
        plate(x, y, w, h, 5, enabled ? mix(0xED2A2820, 0xF2453B22, hv) : 0xC01A1C20);
        int ouro = enabled ? GOLD : alpha(MUTED, 0.7f);
        // The bottom line's alpha rises with hover or the pulse, reaching at most 0.55 + 0.40 =
        // 0.95.
        fill(x + 3, y + h - 2, x + w - 5, y + h - 1, alpha(ouro, 0.55f + 0.40f * Math.max(hv, resp * 0.6f)));
        fill(x + 2, y + 5, x + 3, y + h - 5, alpha(ouro, 0.9f));
        fill(x + 5, y, x + Math.min(w - 5, 40), y + 1, alpha(ouro, 0.8f));
        if (enabled && !reduzido) {
            // The highlight moves 44 px per unit of t and wraps over w-8 px. Math.max keeps the
            // modulus at least 1 on very narrow buttons.
            int ponta = x + 3 + Math.round((t * 44f) % Math.max(1, w - 8));
            fill(Math.max(x + 3, ponta - 10), y + h - 3, ponta, y + h - 1, alpha(0xFFFFF2C8, 0.55f));
        }
        // The icon box is h-12 px square, inset 6 px, and the play glyph is centred in it.
        int q = h - 12;
        plate(x + 6, y + 6, q, q, 3, alpha(ouro, 0.16f + 0.12f * hv));
        glifo("jogar", x + 6 + q / 2 - 8, y + h / 2 - 8, ouro, 1);
        int tx = x + h + 2;
        // Only buttons at least 32 px tall use the requested scale. The label's y offset is 5 at
        // scale 2, 8 for other tall buttons and 4 for short ones.
        boolean grande = h >= 32;
        int e = grande ? esc : 1;
        textEsc(rotulo, tx, y + (e == 2 ? 5 : grande ? 8 : 4), enabled ? mix(TEXT, 0xFFFFF4D6, hv) : MUTED, e, true);
        if (sub != null && !sub.isEmpty())
            text(fit(sub, w - (tx - x) - 6), tx, y + h - (grande ? 13 : 11), MUTED, false);
    }

    /** Chip (checkbox/chave de opcao): marca dourada embaixo quando ativo, hover ciano. */
    public void chip(int[] r, boolean ativo, float hv, String rotulo, boolean enabled) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The cut is at most 3 px or a quarter of the height. Active chips keep the same fill
        // regardless of hover.
        plate(x, y, w, h, Math.min(3, h / 4),
                ativo ? 0xED253A49 : (enabled ? mix(0xC8192937, 0xF02B4253, hv) : 0x70131F2A));
        if (ativo) fill(x + 3, y + h - 2, x + w - 3, y + h - 1, alpha(GOLD, 0.95f));
        else if (hv > 0.01f) fill(x + 3, y + h - 2, x + 3 + Math.round((w - 6) * hv), y + h - 1, alpha(CYAN, 0.8f * hv));
        if (rotulo != null)
            textC(fit(rotulo, w - 4), x + w / 2, y + Math.round((h - 8) / 2f),
                    ativo ? BRANCO : enabled ? mix(TEXT, BRANCO, hv) : alpha(MUTED, 0.6f), ativo || hv > 0.5f);
    }

    /** Cabecera de secao: etiqueta izquierda (y dir derecha opcional). */
    public void secao(int[] r, String s, String dir) {
        text(fit(s, r[2]), r[0], r[1], alpha(CYAN, 0.9f), true);
        if (dir != null && !dir.isEmpty()) {
            // The right label's budget subtracts the unfitted left label's width plus 8 px, and it
            // is right-aligned to the header's end.
            textR(fit(dir, r[2] - width(s) - 8), r[0] + r[2], r[1], alpha(MUTED, 0.95f), false);
        }
    }

    /** Swatch de color (picker). r = {x,y,w,h}; fila alta con rotulo a la derecha, compacta = solo swatch. */
    public void amostra(int[] r, String hex, boolean ativo, float hv, String rotulo) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The square swatch is h-4 px, leaving a 2 px frame inside the plate.
        int q = h - 4;
        plate(x, y, w, h, 2, mix(0xC8192937, 0xF02B4253, hv));
        if (rotulo != null) {
            // An invalid hex string shows as white.
            fill(x + 2, y + 2, x + 2 + q, y + 2 + q, hex(hex));
            text(fit(rotulo, w - q - 8), x + q + 6, y + Math.round((h - 8) / 2f), ativo ? BRANCO : TEXT, true);
        } else {
            fill(x + 2, y + 2, x + w - 2, y + h - 2, hex(hex));
        }
        // The active state takes priority over hover for the outline.
        if (ativo) focusRing(x, y, w, h, 2, alpha(GOLD, 0.95f));
        else if (hv > 0.02f) focusRing(x, y, w, h, 2, alpha(CYAN, 0.7f * hv));
    }

    /** Slider: track (degradé, matiz o linea con relleno a la izq) + marcador en la posicion k. */
    public void trilho(int[] r, float k, boolean matiz, int c0, int c1, boolean degrade) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // k is clamped to 0..1 so the marker never leaves the track.
        k = Math.max(0f, Math.min(1f, k));
        if (matiz) {
            // The hue strip uses at most 60 bands, each a fully saturated, fully bright HSB hue.
            int n = Math.min(w, 60);
            for (int i = 0; i < n; i++)
                fill(x + w * i / n, y, x + w * (i + 1) / n, y + h,
                        0xFF000000 | Color.HSBtoRGB(i / (float) n, 1f, 1f));
        } else if (degrade) {
            gradH(x, y, x + w, y + h, c0, c1);
        } else {
            int m = y + h / 2;
            // Line mode draws a 2 px dark line through the middle, then a cyan fill up to k.
            fill(x, m - 1, x + w, m + 1, 0xC0101820);
            fill(x, m - 1, x + Math.round(w * k), m + 1, alpha(CYAN, 0.85f));
        }
        // Using w-3 keeps the 3 px marker inside the track, e.g. k 1 places it at x+w-3 to x+w.
        int px = x + Math.round(k * (w - 3));
        fill(px, y - 1, px + 3, y + h + 1, BRANCO);
        fill(px + 1, y, px + 2, y + h, 0xFF101820);
    }

    /** Interruptor on/off com rotulo. */
    public void chave(int[] r, boolean on, float hv, String rotulo) {
        int x = r[0], y = r[1], w = r[2], h = r[3];
        // The switch is 12 px wide and 6 px tall, vertically centred on the row.
        int sw = 12;
        int sy = y + Math.round((h - 6) / 2f);
        plate(x, y, w, h, 2, mix(0xC8192937, 0xF02B4253, hv));
        // The label is fitted to leave room for the switch and padding, and it gets a shadow when
        // on.
        text(fit(rotulo, w - sw - 12), x + 5, y + Math.round((h - 8) / 2f), on ? BRANCO : TEXT, on);
        fill(x + w - sw - 4, sy, x + w - 4, sy + 6, on ? alpha(GOLD, 0.45f) : 0xC0101820);
        // The 6 px knob sits at the right end when on and at the left end when off.
        fill(on ? x + w - 10 : x + w - sw - 4, sy, on ? x + w - 4 : x + w - sw + 2, sy + 6,
                on ? GOLD : alpha(MUTED, 0.9f));
    }

    /** Botao com glifo centralizado. */
    public void botaoGlifo(int[] r, float hv, String nome) {
        plate(r[0], r[1], r[2], r[3], 2, mix(0xC8192937, 0xF02B4253, hv));
        // The 16 px glyph is centred by offsetting 8 px from the button's centre.
        glifo(nome, r[0] + r[2] / 2 - 8, r[1] + r[3] / 2 - 8, mix(MUTED, CYAN, hv), 1);
    }

    /** Emblema principal (marca). r = {x,y,w,h}. */
    public void emblema(int[] r, float alfa) {
        // The whole 403x512 texture is scaled into r, with alfa applied as a white tint's alpha.
        tex(EMBLEMA, r[0], r[1], r[2], r[3], 0, 0, 403, 512, 403, 512, alpha(BRANCO, alfa));
    }
}
