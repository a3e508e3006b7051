/*
 * Draws the tuned-weapon tooltip block held in an ArmasSintoniaVista.Bloco: a title with a seal
 * beside it, a gradient progress bar with quarter marks, and coloured text lines below. The
 * height, width, text and bar methods all read the same pixel offsets below, so text and bar line
 * up. All text goes through tinta, so widths are measured in the same font and colour styling used
 * when drawing.
 */
package com.dragonminez.champions.armas.sintonia.cliente;

import com.dragonminez.champions.armas.sintonia.ArmasSintoniaVista;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.joml.Matrix4f;

public final class ArmasSintoniaBlocoRender implements ClientTooltipComponent {

    /**
     * Offsets from the block's top: title at 7, bar from 18 and 7 pixels tall (to 25), text lines
     * from 29, each PASSO pixels below the last.
     */
    private static final int TOPO_TITULO = 7;
    private static final int TOPO_BARRA = 18;
    private static final int ALT_BARRA = 7;
    private static final int TOPO_LINHAS = 29;
    private static final int PASSO = 10;
    private static final int LARGURA_MIN = 150;

    private final ArmasSintoniaVista.Bloco b;

    public ArmasSintoniaBlocoRender(ArmasSintoniaVista.Bloco b) {
        this.b = b;
    }

    private static MutableComponent tinta(Component c, int cor) {
        return c.m_6881_().m_130948_(Style.f_131099_
                .m_131150_(ChampionsMenuTheme.font())
                .m_131148_(TextColor.m_131266_(cor)));
    }

    @Override
    public int m_142103_() {
        // Everything down to TOPO_LINHAS, then PASSO per line, plus one pixel; with 3 lines that
        // is 29 + 30 + 1 = 60.
        return TOPO_LINHAS + b.linhas().size() * PASSO + 1;
    }

    @Override
    public int m_142069_(Font font) {
        // Widest of: title plus a 6-pixel gap plus the seal, or any single line, but never under
        // LARGURA_MIN; the bar later stretches to this same width.
        int w = font.m_92852_(tinta(b.titulo(), b.corTitulo()))
                + 6 + font.m_92852_(tinta(b.selo(), b.corSelo()));
        for (ArmasSintoniaVista.Linha l : b.linhas()) {
            w = Math.max(w, font.m_92852_(tinta(l.texto(), l.cor())));
        }
        return Math.max(LARGURA_MIN, w);
    }

    @Override
    public void m_142440_(Font font, int x, int y, Matrix4f m, MultiBufferSource.BufferSource buf) {
        Component t = tinta(b.titulo(), b.corTitulo());
        font.m_272077_(t, x, y + TOPO_TITULO, -1, true, m, buf, Font.DisplayMode.NORMAL, 0, 0x00F000F0);
        // The seal starts after the title's width plus the same 6-pixel gap used in the width sum,
        // so the measured width covers both.
        font.m_272077_(tinta(b.selo(), b.corSelo()), x + font.m_92852_(t) + 6, y + TOPO_TITULO,
                -1, true, m, buf, Font.DisplayMode.NORMAL, 0, 0x00F000F0);

        int ly = y + TOPO_LINHAS;
        for (ArmasSintoniaVista.Linha l : b.linhas()) {
            font.m_272077_(tinta(l.texto(), l.cor()), x, ly, -1, true, m, buf,
                    Font.DisplayMode.NORMAL, 0, 0x00F000F0);
            ly += PASSO;
        }
    }

    @Override
    public void m_183452_(Font font, int x, int y, GuiGraphics g) {
        int w = m_142069_(font);
        // A thin rule across the full width, just above the title.
        g.m_280509_(x, y + 2, x + w, y + 3, 0x804A6879);

        int by = y + TOPO_BARRA;
        // Outer plate as frame, then a darker plate inset by one pixel; the fill below starts two
        // pixels in, inside both.
        ChampionsMenuTheme.plate(g, x, by, w, ALT_BARRA, 2, 0xE6425562);
        ChampionsMenuTheme.plate(g, x + 1, by + 1, w - 2, ALT_BARRA - 2, 1, 0xF2050A10);

        // The fraction is clamped to 0..1; with w = 150, interno is 146 and f = 0.5 fills
        // round(73.0) = 73 one-pixel columns.
        double f = Math.max(0d, Math.min(1d, b.barra()));
        int interno = w - 4;
        // Any positive fraction shows at least one column: f = 0.001 gives round(0.146) = 0 but
        // one column is still drawn.
        int cheio = f <= 0 ? 0 : Math.max(1, (int) Math.round(interno * f));
        for (int i = 0; i < cheio; i++) {
            // The colour position runs over the full inner width, not the filled part, so a half
            // bar ends mid-gradient; the interno <= 1 guard avoids dividing by zero.
            float t = interno <= 1 ? 1f : (float) i / (interno - 1);
            g.m_280509_(x + 2 + i, by + 2, x + 3 + i, by + ALT_BARRA - 2,
                    0xFF000000 | mistura(b.barraA(), b.barraB(), t));
        }
        // Quarter marks are drawn after the fill, so they stay visible over it; with interno 146
        // the first sits at x + 2 + round(36.5) = x + 39.
        for (double marca : new double[] {0.25, 0.5, 0.75}) {
            int mx = x + 2 + (int) Math.round(interno * marca);
            g.m_280509_(mx, by + 1, mx + 1, by + ALT_BARRA - 1, 0xE6101B27);
        }
    }

    /**
     * Blends each RGB channel linearly and truncates; a = 0x000000, b = 0x0000FF, t = 0.5 gives
     * blue 127. Alpha is dropped, and the caller ORs in full opacity.
     */
    private static int mistura(int a, int b, float t) {
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * t);
        int gr = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (gr << 8) | bl;
    }
}
