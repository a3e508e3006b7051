/*
 * Static drawing and formatting helpers for client screens, holding no state of their own. They
 * provide a colour palette, text helpers that measure, align, wrap and shorten components, and
 * shapes built from filled rectangles, mostly one pixel tall. There are also textured blits for
 * icons, a space backdrop and universe glyphs, plus string formatters for Roman numerals,
 * remaining time and local dates. Styling such as alpha, mixing, plates and panels is delegated to
 * ChampionsMenuTheme. Blits that tint through the shader colour reset it to opaque white
 * afterwards; blending is turned on before translucent drawing and never turned off here.
 */
package com.dragonminez.champions.mundo.cliente;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.systems.RenderSystem;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MundoPincel {

    public static final int TEXT = 0xFFE4EDF3;
    public static final int MUTED = 0xFF8C9DAC;
    public static final int GOLD = 0xFFEBC568;
    public static final int VERDE = 0xFF8EDB8C;
    public static final int SALMAO = 0xFFEB9B7D;
    public static final int LOCK = 0xFF56636F;
    public static final int LEG = 0xFFF2C46B;
    public static final int GOLD_HI = 0xFFFFE7A6;

    public static final int UNI = 0xFF9FE6C8;
    public static final int DIV = 0xFFD7B8FF;
    public static final int FZ = 0xFFFF9A4D;
    public static final int FF = 0xFFB98CFF;
    public static final int PAT = 0xFF6FC3FF;

    /**
     * Six style colours; est picks one and clamps the index.
     */
    public static final int[] EST = {
            0xFFEBC568, 0xFFF29B5C, 0xFFE36FA8, 0xFFA88BFF, 0xFF6FC3FF, 0xFF8EF0D0
    };
    /**
     * Out-of-range indexes clamp to the ends instead of throwing, e.g. est(-2) gives EST[0] and
     * est(9) gives EST[5].
     */
    public static int est(int e) { return EST[Math.max(0, Math.min(EST.length - 1, e))]; }

    /**
     * Backdrop used by espaco, which assumes a 1774×887 texture when cropping it.
     */
    public static final ResourceLocation ESPACO =
            new ResourceLocation("dragonminez", "textures/cosmos/champions_space_360.png");

    private MundoPincel() {}

    public static int a(int rgb, float a) { return ChampionsMenuTheme.alpha(rgb, a); }
    public static int mix(int a, int b, float t) { return ChampionsMenuTheme.mix(a, b, t); }
    /**
     * A null string becomes an empty literal before cleaning, so callers may pass unchecked text.
     */
    public static Component c(String s) { return ChampionsMenuTheme.clean(Component.m_237113_(s == null ? "" : s)); }
    public static Component t(String key, Object... args) {
        return ChampionsMenuTheme.clean(Component.m_237110_(key, args));
    }
    public static int w(Font font, Component c) { return font.m_92852_(c); }
    /**
     * Returns the drawn width so callers can chain pieces on one line by adding it to x.
     */
    public static int escreve(GuiGraphics g, Font f, Component c, int x, int y, int cor, boolean sombra) {
        g.m_280614_(f, c, x, y, cor, sombra); return f.m_92852_(c);
    }
    /**
     * Right-aligns so the text ends at x.
     */
    public static void escreveR(GuiGraphics g, Font f, Component c, int x, int y, int cor, boolean sombra) {
        g.m_280614_(f, c, x - f.m_92852_(c), y, cor, sombra);
    }
    /**
     * Centres on cx; integer halving shifts odd widths half a pixel left.
     */
    public static void escreveC(GuiGraphics g, Font f, Component c, int cx, int y, int cor, boolean sombra) {
        g.m_280614_(f, c, cx - f.m_92852_(c) / 2, y, cor, sombra);
    }
    public static Component caber(Font font, Component component, int maxWidth) {
        return ChampionsMenuTheme.fit(font, component, maxWidth);
    }
    public static int paragrafo(GuiGraphics g, Font f, Component texto, int x, int y,
                                int maxW, int cor, int espacoLinha, int maxLinhas) {
        List<FormattedCharSequence> linhas = f.m_92923_(texto, Math.max(10, maxW));
        int n = Math.min(linhas.size(), Math.max(1, maxLinhas));
        for (int i = 0; i < n; i++) {
            if (i == n - 1 && linhas.size() > n) {
                // last visible line absorbs the remaining lines and gets truncated to fit
                StringBuilder sb = new StringBuilder();
                for (int k = i; k < linhas.size(); k++) {
                    if (k > i) sb.append(' ');
                    // Copies every code point of the wrapped line through the visitor, which
                    // returns true to keep going; styling is lost, so the rebuilt line is plain
                    // text.
                    linhas.get(k).m_13731_((pos, st, cp) -> { sb.appendCodePoint(cp); return true; });
                }
                g.m_280614_(f, caber(f, c(sb.toString()), maxW), x, y + i * espacoLinha, cor, false);
            } else {
                g.m_280649_(f, linhas.get(i), x, y + i * espacoLinha, cor, false);
            }
        }
        return n;
    }
    /**
     * Uses the same 10-pixel floor as paragrafo, so its count matches what paragrafo would wrap.
     */
    public static int linhas(Font f, Component texto, int maxW) {
        return f.m_92923_(texto, Math.max(10, maxW)).size();
    }
    /**
     * Returns the first variant that is non-null, non-empty and no wider than maxW. If none fits,
     * returns the last variant shortened by caber, or an empty component when no variants are
     * given. Callers should list variants from longest to shortest.
     */
    public static Component melhor(Font f, int maxW, Component... variantes) {
        for (Component v : variantes) if (v != null && !v.getString().isEmpty() && f.m_92852_(v) <= maxW) return v;
        return variantes.length == 0 ? Component.m_237119_() : caber(f, variantes[variantes.length - 1], maxW);
    }
    public static boolean cabe(Font f, Component c, int maxW, int maxLinhas) {
        return linhas(f, c, maxW) <= maxLinhas;
    }
    public static Component frases(Font f, Component c, int maxW, int maxLinhas) {
        return frases(f, c, maxW, maxLinhas, false);
    }
    /**
     * Shortens c by dropping whole sentences or clauses from the end until it wraps into maxLinhas
     * lines; a null c returns null. Delimiters are tried in order. For each one the text is cut at
     * its last occurrence, then the one before, and so on. The first cut that fits is returned as
     * plain text. If no cut fits, the cleaned original is returned even though it overflows.
     * Example: "One. Two. Three" tries "One. Two." and then "One.".
     */
    public static Component frases(Font f, Component c, int maxW, int maxLinhas, boolean soPeriodo) {
        if (c == null) return null;
        c = ChampionsMenuTheme.clean(c);
        if (cabe(f, c, maxW, maxLinhas)) return c;
        String s = c.getString();
        // soPeriodo restricts cuts to sentence ends; otherwise colons and middle-dot separators
        // may also end the text.
        String[] delims = soPeriodo
                ? new String[]{". ", "! ", "? "}
                : new String[]{". ", "! ", "? ", ": ", "  \u00b7  ", " \u00b7 "};
        for (String d : delims) {
            String corte = s;
            int at;
            // The test is > 0, so a delimiter at the very start never cuts, which would leave only
            // a punctuation mark.
            while ((at = corte.lastIndexOf(d)) > 0) {
                // Sentence delimiters keep their mark and drop the space; colon and middle-dot
                // separators are removed entirely.
                corte = corte.substring(0, at) + (d.charAt(0) == '.' || d.charAt(0) == '!' || d.charAt(0) == '?'
                        ? d.substring(0, 1) : "");
                Component tentativa = c(corte);
                if (cabe(f, tentativa, maxW, maxLinhas)) return tentativa;
            }
        }
        return c;
    }

    public static void plate(GuiGraphics g, int x, int y, int w, int h, int r, int cor) {
        ChampionsMenuTheme.plate(g, x, y, w, h, r, cor);
    }
    /**
     * The title is clipped to w - 16, leaving 8 px on each side, and drawn in the accent at 95%
     * alpha.
     */
    public static void card(GuiGraphics g, Font f, int x, int y, int w, int h, int ea, Component titulo) {
        ChampionsMenuTheme.panel(g, x, y, w, h, ea, 1f);
        if (titulo != null) escreve(g, f, caber(f, titulo, w - 16), x + 8, y + 6, a(ea, .95f), false);
    }
    /**
     * frac is clamped to 0..1 and scaled over the inner width w - 2 inside a 1-pixel border. For
     * example, w 52 and frac 0.5 fill 25 px. Corner radius is capped at 2 and at half the height.
     * A one-pixel white line along the top of the fill gives a highlight. A fill that rounds to
     * zero width draws nothing.
     */
    public static void barra(GuiGraphics g, int x, int y, int w, int h, float frac, int cor) {
        plate(g, x, y, w, h, Math.min(2, h / 2), 0xFF101A24);
        int p = Math.round((w - 2) * Math.max(0f, Math.min(1f, frac)));
        if (p > 0) {
            plate(g, x + 1, y + 1, p, h - 2, Math.min(2, (h - 2) / 2), cor);
            g.m_280509_(x + 1, y + 1, x + 1 + p, y + 2, a(0xFFFFFF, .25f));
        }
    }
    /**
     * Width is the text width plus 8, i.e. 4 px padding per side, and height is 11. Outline mode
     * draws a near-opaque accent plate with dark text. Otherwise it draws a faint plate with an
     * accent underline and accent text. Returns the width so chips can be laid out in a row.
     */
    public static int chip(GuiGraphics g, Font f, int x, int y, Component c, int ea, boolean outline) {
        int w = f.m_92852_(c) + 8;
        plate(g, x, y, w, 11, 3, outline ? a(ea, .92f) : a(ea, .16f));
        if (!outline) g.m_280509_(x + 3, y + 10, x + w - 3, y + 11, a(ea, .6f));
        g.m_280614_(f, c, x + 4, y + 2, outline ? 0xFF0B1117 : ea, false);
        return w;
    }

    /**
     * Fills the disc one row at a time. For each integer offset y within ±ceil(raio), the
     * half-width is sqrt(raio² - y²). Example: raio 3 gives zero width at y = ±3, which is
     * skipped, and spans cx ± 3 at y = 0. Fully transparent colours and non-positive radii draw
     * nothing.
     */
    public static void disco(GuiGraphics g, float cx, float cy, float raio, int cor) {
        if (cor >>> 24 == 0 || raio <= 0) return;
        int y0 = (int) -Math.ceil(raio), y1 = (int) Math.ceil(raio);
        for (int y = y0; y <= y1; y++) {
            float wd = (float) Math.sqrt(Math.max(0f, raio * raio - y * y));
            if (wd <= 0) continue;
            int iy = Math.round(cy + y);
            g.m_280509_(Math.round(cx - wd), iy, Math.round(cx + wd), iy + 1, cor);
        }
    }

    /**
     * Imitates a radial glow by stacking translucent discs from largest to smallest, so the
     * centre, covered by every disc, builds up the most alpha. The band count is raio/4 clamped to
     * 6..12. Example: raio 40 gives 10 discs with base alpha 0.06 × intensidade. That base is
     * scaled by 1.15 - 0.3t, with t running from 1 at the outer disc (factor 0.85) down to 0.1
     * (factor 1.12).
     */
    public static void halo(GuiGraphics g, float cx, float cy, float raio, int cor, float intensidade) {
        if (intensidade <= 0.01f || raio <= 0) return;
        RenderSystem.enableBlend();
        int faixas = Math.max(6, Math.min(12, Math.round(raio / 4)));
        float a0 = intensidade * 0.6f / faixas;
        for (int i = faixas; i >= 1; i--) {
            float t = (float) i / faixas;
            disco(g, cx, cy, raio * t, a(cor, a0 * (1.15f - 0.3f * t)));
        }
    }

    /**
     * Three nested rectangles grow outward by 2, 4 and 6 px vertically and 0, 2 and 4 px
     * horizontally. They are drawn outermost first with alpha factors 0.04, 0.08 and 0.12 times
     * intensidade. The overlaps make the glow densest near the rectangle.
     */
    public static void brilhoRet(GuiGraphics g, int x, int y, int w, int h, int cor, float intensidade) {
        if (intensidade <= 0.01f) return;
        RenderSystem.enableBlend();
        for (int i = 3; i >= 1; i--) {
            int m = i * 2;
            g.m_280509_(x - m + 2, y - m, x + w + m - 2, y + h + m, a(cor, intensidade * (0.16f - 0.04f * i)));
        }
    }

    /**
     * Plots single pixels at evenly spaced angles: at least 48 samples, or 12 per unit of radius
     * (raio 11 gives 132). A sample that lands on the same pixel as the previous one is skipped,
     * so translucent rings do not stack alpha there.
     */
    public static void anel(GuiGraphics g, float cx, float cy, float raio, int cor) {
        int steps = Math.max(48, (int) (raio * 12));
        int lx = Integer.MIN_VALUE, ly = Integer.MIN_VALUE;
        for (int i = 0; i < steps; i++) {
            double ang = Math.PI * 2 * i / steps;
            int px = (int) Math.round(cx + Math.cos(ang) * raio);
            int py = (int) Math.round(cy + Math.sin(ang) * raio);
            if (px != lx || py != ly) { g.m_280509_(px, py, px + 1, py + 1, cor); lx = px; ly = py; }
        }
    }

    /**
     * Draws a glow 2.2 times tam around a shaded diamond in the universe style colour, then draws
     * texto in a dark colour over it. The text sits one pixel right of true centre, with its top 4
     * px above cy.
     */
    public static void selo(GuiGraphics g, Font f, int cx, int cy, int tam, int estiloUniverso, String texto) {
        int cor = est(estiloUniverso);
        halo(g, cx, cy, tam * 2.2F, cor, 0.9f);
        losango(g, cx, cy, tam, cor);
        if (texto != null) {
            Component c = c(texto);
            g.m_280614_(f, c, cx - f.m_92852_(c) / 2 + 1, cy - 4, 0xFF1A1206, false);
        }
    }

    /**
     * Rows span 1.25r above and below the centre while the half-width tapers linearly from r to 0,
     * so the diamond is taller than wide. For example, r 8 gives re 10 and half-width 4 at y = ±5.
     * Row colour blends from the colour lightened 45% toward white at the top to darkened 45%
     * toward black at the bottom. Rows above the centre also get a faint white overlay on their
     * right half.
     */
    public static void losango(GuiGraphics g, int cx, int cy, int r, int cor) {
        int re = Math.round(r * 1.25f);
        for (int y = -re; y <= re; y++) {
            int hw = Math.round(r * (1f - Math.abs(y) / (float) re));
            if (hw <= 0) continue;
            int corLinha = mix(mix(cor, 0xFFFFFFFF, .45f), mix(cor, 0xFF000000, .45f), (y + re) / (float) (2 * re));
            g.m_280509_(cx - hw, cy + y, cx + hw, cy + y + 1, corLinha);
            if (y < 0) g.m_280509_(cx, cy + y, cx + hw, cy + y + 1, a(0xFFFFFF, .18f));
        }
    }

    /**
     * Passes 64×64 as both the source region and the texture size, so the whole image is scaled
     * into a px-by-px square.
     */
    public static void icone(GuiGraphics g, ResourceLocation png, int x, int y, int px) {
        RenderSystem.enableBlend();
        g.m_280411_(png, x, y, px, px, 0, 0, 64, 64, 64, 64);
    }
    /**
     * Tints through the global shader colour, so it must be reset afterwards or every later draw
     * would inherit the alpha.
     */
    public static void icone(GuiGraphics g, ResourceLocation png, int x, int y, int px, float alpha) {
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        icone(g, png, x, y, px);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
    /**
     * Crops a window of the backdrop and stretches it over w×h. Window width is 42% of the texture
     * divided by zoom, with zoom floored at 0.2 and width at least 16. Window height follows the
     * target's aspect ratio. The window centres at 70% across and 45% down, clamped to stay inside
     * the texture. Example: zoom 1 over 400×200 gives cw 745, ch 373, cu 869 and cv 213.
     */
    public static void espaco(GuiGraphics g, int x, int y, int w, int h, float opacidade, float zoom) {
        if (w <= 0 || h <= 0) return;
        int tw = 1774, th = 887;
        int cw = Math.max(16, Math.round(tw * 0.42f / Math.max(0.2f, zoom)));
        int ch = Math.max(8, Math.round(cw * h / (float) w));
        int cu = Math.max(0, Math.min(tw - cw, Math.round(tw * 0.7f - cw / 2f)));
        int cv = Math.max(0, Math.min(th - ch, Math.round(th * 0.45f - ch / 2f)));
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, opacidade);
        g.m_280411_(ESPACO, x, y, w, h, cu, cv, cw, ch, tw, th);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }
    /**
     * Only universes 1 to 12 draw. One-digit numbers use a 16-wide source and two-digit numbers a
     * 24-wide one, both 16 tall. The glyph is drawn at half size: 8 or 12 wide, 8 tall.
     */
    public static void glifoUniverso(GuiGraphics g, int universo, int x, int y) {
        if (universo < 1 || universo > 12) return;
        int w = universo < 10 ? 16 : 24;
        RenderSystem.enableBlend();
        g.m_280411_(new ResourceLocation("dragonminez", "textures/font/mundo/universo_" + universo + ".png"),
                x, y, w / 2, 8, 0, 0, w, 16, w, 16);
    }
    /**
     * Same source as glifoUniverso, drawn at its full 16-pixel height.
     */
    public static void glifoUniverso2x(GuiGraphics g, int universo, int x, int y) {
        if (universo < 1 || universo > 12) return;
        int w = universo < 10 ? 16 : 24;
        RenderSystem.enableBlend();
        g.m_280411_(new ResourceLocation("dragonminez", "textures/font/mundo/universo_" + universo + ".png"),
                x, y, w, 16, 0, 0, w, 16, w, 16);
    }
    /**
     * An 8×10 padlock: a shackle made of three rectangles over a rounded body, with a dark 2×2
     * keyhole.
     */
    public static void cadeado(GuiGraphics g, int x, int y, int cor) {
        g.m_280509_(x + 2, y, x + 6, y + 1, cor);
        g.m_280509_(x + 1, y + 1, x + 2, y + 4, cor);
        g.m_280509_(x + 6, y + 1, x + 7, y + 4, cor);
        plate(g, x, y + 4, 8, 6, 1, cor);
        g.m_280509_(x + 3, y + 6, x + 5, y + 8, 0xFF0B1117);
    }
    /**
     * A 9×9 box. When ok, five overlapping 1×2 strokes form a green tick; otherwise a short
     * horizontal dash is drawn in the lock colour.
     */
    public static void check(GuiGraphics g, int x, int y, boolean ok) {
        int cor = ok ? VERDE : LOCK;
        plate(g, x, y, 9, 9, 2, a(cor, ok ? .25f : .18f));
        if (ok) {
            g.m_280509_(x + 2, y + 4, x + 3, y + 6, cor);
            g.m_280509_(x + 3, y + 5, x + 4, y + 7, cor);
            g.m_280509_(x + 4, y + 4, x + 5, y + 6, cor);
            g.m_280509_(x + 5, y + 3, x + 6, y + 5, cor);
            g.m_280509_(x + 6, y + 2, x + 7, y + 4, cor);
        } else {
            g.m_280509_(x + 3, y + 4, x + 6, y + 5, cor);
        }
    }
    /**
     * An exclamation mark: a 4-pixel stem, a one-pixel gap, then a dot, on a faint gold plate.
     */
    public static void alerta(GuiGraphics g, int x, int y) {
        plate(g, x, y, 9, 9, 2, a(GOLD, .25f));
        g.m_280509_(x + 4, y + 2, x + 5, y + 6, GOLD);
        g.m_280509_(x + 4, y + 7, x + 5, y + 8, GOLD);
    }
    public static void pessoa(GuiGraphics g, int x, int y, int cor) {
        plate(g, x + 2, y, 3, 3, 1, cor);
        plate(g, x, y + 4, 7, 4, 1, cor);
    }
    /**
     * A plus sign with arms of length r and a thickened 3×3 centre.
     */
    public static void estrela(GuiGraphics g, int cx, int cy, int r, int cor) {
        g.m_280509_(cx, cy - r, cx + 1, cy + r + 1, cor);
        g.m_280509_(cx - r, cy, cx + r + 1, cy + 1, cor);
        g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, cor);
    }
    /**
     * Four columns 7, 5, 3 and 1 pixels tall, each starting one row lower, form a triangle. By
     * default the short tip is on the right; esquerda mirrors the columns so it points left.
     */
    public static void seta(GuiGraphics g, int x, int y, boolean esquerda, int cor) {
        for (int i = 0; i < 4; i++) {
            int lado = 7 - 2 * i;
            int col = esquerda ? x + 3 - i : x + i;
            g.m_280509_(col, y + i, col + 1, y + i + lado, cor);
        }
    }
    /**
     * Each row's half-width is the lesser of 0.87·size and 1.15·(size - |dy|). This gives straight
     * sides through the middle tapering to points, an elongated hexagon. The outermost drawn row
     * at each end is filled with frio; the other rows are dark with frio edge pixels. Three frio
     * bars, esp apart, cross the centre.
     */
    public static void insigniaPat(GuiGraphics g, int cx, int cy, int size, int frio) {
        for (int dy = -size; dy <= size; dy++) {
            int hw = Math.round(size * 0.87f);
            int extra = Math.round((size - Math.abs(dy)) * 1.15f);
            int w = Math.max(0, Math.min(hw, extra));
            if (w <= 0) continue;
            g.m_280509_(cx - w, cy + dy, cx + w, cy + dy + 1, Math.abs(dy) >= size - 1 ? frio : 0xFF12263A);
            g.m_280509_(cx - w, cy + dy, cx - w + 1, cy + dy + 1, frio);
            g.m_280509_(cx + w - 1, cy + dy, cx + w, cy + dy + 1, frio);
        }
        int h = Math.max(2, Math.round(size * 0.45f));
        int esp = Math.max(2, Math.round(size * 0.3f));
        for (int r = -1; r <= 1; r++) {
            g.m_280509_(cx - h, cy + r * esp, cx + h, cy + r * esp + 1, frio);
        }
    }
    /**
     * estado selects the ring colour. State 1 uses UNI with a halo that grows with pulse; state 2
     * uses GOLD_HI with a fixed gold halo; state 3 uses a dimmed muted ring. Any other value gets
     * an 85% blend of UNI and MUTED. Boss nodes use radius 14 instead of 11. The number is dimmed
     * for states 0 and 3, and ativo adds a gold star at the ring's top-right.
     */
    public static void noUniverso(GuiGraphics g, Font f, int cx, int cy, int numero, int estado,
                                  boolean boss, float pulse, boolean ativo) {
        int ring = estado == 1 ? UNI : estado == 2 ? GOLD_HI : estado == 3 ? a(MUTED, .55f)
                : a(mix(UNI, MUTED, .55f), .85f);
        int r = boss ? 14 : 11;
        if (estado == 1) halo(g, cx, cy, r * 2.2f + 3 * pulse, UNI, .5f);
        if (estado == 2) halo(g, cx, cy, r * 2.0f, GOLD, .5f);
        disco(g, cx, cy, r - 1, a(0xFF0B141C, .9f));
        anel(g, cx, cy, r, ring);
        anel(g, cx, cy, r - 2, a(ring, .35f));
        if (boss) {
            // corner brackets around the node
            for (int q = 0; q < 4; q++) {
                // q selects the corner: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. dx
                // and dy point each 5-pixel arm back toward the node.
                int px = cx + (q % 2 == 0 ? -r - 4 : r + 4), py = cy + (q < 2 ? -r - 4 : r + 4);
                int dx = q % 2 == 0 ? 1 : -1, dy = q < 2 ? 1 : -1;
                // min and max keep the rectangle's corners ordered whichever way the arm points.
                g.m_280509_(Math.min(px, px + dx * 4), py, Math.max(px, px + dx * 4) + 1, py + 1, TEXT);
                g.m_280509_(px, Math.min(py, py + dy * 4), px + 1, Math.max(py, py + dy * 4) + 1, TEXT);
            }
        }
        Component n = c(String.valueOf(numero));
        g.m_280614_(f, n, cx - f.m_92852_(n) / 2 + 1, cy - 4,
                estado == 0 || estado == 3 ? a(TEXT, .7f) : TEXT, true);
        if (ativo) {
            halo(g, cx + r - 1, cy - r + 1, 5, GOLD, .9f);
            estrela(g, cx + r - 1, cy - r + 1, 2, GOLD_HI);
        }
    }

    /**
     * Greedy subtraction over the value table, e.g. 14 takes X then IV to give XIV. Zero and
     * negatives return "0", and values of 4000 or more simply repeat M.
     */
    public static String romano(int n) {
        if (n <= 0) return "0";
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] s = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < v.length; i++) while (n >= v[i]) { r.append(s[i]); n -= v[i]; }
        return r.toString();
    }
    /**
     * Smoothstep on the input clamped to 0..1, e.g. 0.25 gives 0.15625.
     */
    public static float suave(float x) { x = Math.max(0f, Math.min(1f, x)); return x * x * (3f - 2f * x); }
    /**
     * Shows the two largest units: days and hours, hours and minutes, or minutes alone. Anything
     * under a minute still shows 1min, and non-positive input shows 0min. Example: 90,000,000 ms
     * is 1500 min, 25 h, and shows "1d 1h".
     */
    public static String falta(long ms) {
        if (ms <= 0) return "0min";
        long min = ms / 60000L, h = min / 60, d = h / 24;
        if (d > 0) return d + "d " + h % 24 + "h";
        if (h > 0) return h + "h " + min % 60 + "min";
        return Math.max(1, min) + "min";
    }
    /**
     * Converts in the system default zone, so the output depends on the local machine's time zone.
     */
    public static String data(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM"));
    }
    public static String dataHora(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
    }
    public static String hora(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));
    }
}
