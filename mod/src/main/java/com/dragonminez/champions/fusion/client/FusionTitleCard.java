/*
 * Draws an animated fusion title card. It has a dark cut-corner plate, accent lines, a passing
 * shine, a subtitle naming the fusion kind and the fused name. The whole animation is driven by an
 * age value (idade) and an opacity (alfa). Two layouts exist: a centered card above the bottom
 * band that widens from its middle, and a lateral card at the left that slides in. The layout is
 * chosen from a system property or an override field. All timing constants are fractions of idade,
 * so each element's entry is staggered against the others.
 */
package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class FusionTitleCard {
    /**
     * Read once when the class loads. Only "B", in any case, selects the lateral layout; any other
     * value, including the default "A", gives the centered one.
     */
    private static final String VARIANT = System.getProperty("dragonminez.champions.fusionTitleCard", "A");

    /**
     * When non-null, this replaces VARIANT on every lateral() call, so the layout can be switched
     * at runtime without restarting.
     */
    public static volatile String auditVariant;

    /**
     * These are spans of idade over which each effect eases in. PULO is the extra scale the name
     * starts with, so it shrinks from 1.35 to 1.
     */
    private static final float ABRE = 0.18f;
    private static final float NOME_ATE = 0.30f;
    private static final float REGUA = 0.45f;
    private static final float BRILHO_DE = 0.12f;
    private static final float BRILHO = 0.55f;
    private static final float PULO = 0.35f;
    /**
     * CORTE is the corner cut passed to the plate and also the inset of the accent lines. MX and
     * MY are the inner margins.
     */
    private static final int CORTE = 7;
    private static final int MX = 16;
    private static final int MY = 7;

    private FusionTitleCard() {}

    static boolean lateral() {
        String v = auditVariant != null ? auditVariant : VARIANT;
        return "B".equalsIgnoreCase(v);
    }

    private static MutableComponent text(Component c) {
        return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    /**
     * Cubic ease-out with its input clamped to 0..1. For example, x = 0.5 gives 1 − 0.125 = 0.875.
     */
    private static float eout(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return 1f - (1f - x) * (1f - x) * (1f - x);
    }

    static void draw(GuiGraphics g, int w, int h, int faixa, FusionCinematicClient.Session s, float idade, float alfa) {
        // Nothing is drawn before the card starts or once it is nearly invisible.
        if (idade < 0f || alfa < 0.02f) return;

        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        // ORing in 0xFF000000 forces the accent fully opaque. Later fills then scale its alpha
        // themselves.
        int acento = 0xFF000000 | FusionFxSoft.lighten(FusionFxSoft.palette(s).prim(), 0.15f);
        // Past idade 1.2 with alfa below 1, the card is leaving, so it follows the smoothed alfa.
        // Before that it fades in over the first 0.08 of idade; for example, idade 0.04 gives 0.5.
        boolean saindo = idade > 1.2f && alfa < 0.999f;
        float fade = saindo ? FightScreen.smooth(alfa) : Math.min(1f, idade / 0.08f);

        Component nome = text(Component.m_237113_(s.name == null ? "" : s.name));
        Component chamada = text(Component.m_237115_("gui.dragonminez.fusion.title")
                .m_130946_(" · ")
                .m_7220_(Component.m_237115_(s.type == 0
                        ? "gui.dragonminez.fusion.metamoru"
                        : "gui.dragonminez.fusion.potara"))
                .m_130938_(st -> st.m_131136_(false)));
        // Type 0 adds a third subtitle segment after the title and fusion kind.
        if (s.type == 0) {
            chamada = text(chamada.m_6881_().m_130946_(" · ")
                    .m_7220_(Component.m_237115_("gui.dragonminez.fusion.sync_perfect")));
        }
        // The name height aims at 12% of the screen height in 9-pixel glyph units, rounded to half
        // steps and clamped to 2–7. For example, h = 480 gives 6.4, which rounds to 6.5.
        float size = Math.max(2f, Math.min(7f,
                Math.round(h * 0.12f / 9f * 2f) / 2f));
        int sala = (int) (w * (lateral() ? 0.38f : 0.70f));
        while (size > 1.5f && ChampionsTitleText.width(font, nome, size) > sala) size -= 0.5f;

        int largNome = ChampionsTitleText.width(font, nome, size);
        int altNome = Math.round(9f * size);
        int largCh = font.m_92852_(chamada);
        // The width fits the wider of the name or the subtitle plus 40, adds 32 of padding, and is
        // never under 150.
        int pw = Math.max(Math.max(largNome, largCh + 40) + 32, 150);
        // The height is three 7-pixel rows, the name height, and 9 more for the underline.
        int ph = 7 * 3 + altNome + 7 + 2;
        int px;
        int py;
        if (lateral()) {
            px = Math.round(w * 0.06f);
            py = Math.round(h * 0.47f - ph / 2f);
        } else {
            // The card's bottom sits 18 pixels above the bottom band, so it never covers it.
            int piso = h - faixa - 6 - 12;
            px = (w - pw) / 2;
            py = piso - ph;
        }

        // While leaving, the card sinks by up to 6 pixels.
        float desce = saindo ? 6f * (1f - FightScreen.smooth(alfa)) : 0f;
        float abre = eout(idade / ABRE);
        // The lateral card starts shifted left by 60% of its width and eases to its place over
        // 0.28.
        float desliza = lateral() ? -(1f - eout(idade / 0.28f)) * (pw * 0.60f) : 0f;

        int ow;
        int ox;
        if (lateral()) {
            ow = pw;
            ox = Math.round(px + desliza);
        } else {
            // The centered card opens from its middle. It starts at MX wide and grows to the full
            // width.
            ow = Math.max(MX, Math.round(pw * abre));
            ox = px + (pw - ow) / 2;
        }
        int oy = Math.round(py + desce);
        int cx = ox + ow / 2;

        // Two flash lines above and below the plate spread outward by up to 8 pixels and fade out
        // over the first 0.35.
        float bate = 1f - Math.min(1f, idade / 0.35f);
        if (bate > 0.01f) {
            int spread = Math.round(8f * (1f - bate));
            int col = ChampionsMenuTheme.alpha(acento, 0.55f * bate * fade);
            g.m_280509_(ox - spread, oy - spread, ox + ow + spread, oy - spread + 1, col);
            g.m_280509_(ox - spread, oy + ph + spread - 1, ox + ow + spread, oy + ph + spread, col);
        }

        ChampionsMenuTheme.plate(g, ox, oy, ow, ph, CORTE,
                ChampionsMenuTheme.alpha(0x101B27, 0.88f * fade));
        brilho(g, ox, oy, ow, ph, idade, fade, acento);

        g.m_280509_(ox + CORTE + 2, oy, ox + ow - 4, oy + 1, ChampionsMenuTheme.alpha(acento, 0.24f * fade));
        // A brighter segment runs along the top edge from the corner cut, ending at most 41 pixels
        // in.
        g.m_280509_(ox + CORTE, oy, ox + Math.min(ow - 5, 41), oy + 1, ChampionsMenuTheme.alpha(acento, 0.85f * fade));
        g.m_280509_(ox + 2, oy + CORTE, ox + 3, oy + ph - 4, ChampionsMenuTheme.alpha(acento, 0.70f * fade));

        // The underline starts growing from the center at idade 0.10. It is clamped inside the
        // plate's edges, so it is skipped while empty.
        float regua = eout((idade - 0.10f) / REGUA);
        int meia = Math.round((ow - 10) / 2f * regua);
        int r0 = Math.max(ox + 3, cx - meia);
        int r1 = Math.min(ox + ow - 7, cx + meia);
        if (r1 > r0) g.m_280509_(r0, oy + ph - 2, r1, oy + ph - 1, ChampionsMenuTheme.alpha(acento, 0.95f * fade));

        // The subtitle begins appearing at idade 0.08 and reaches full opacity 0.20 later.
        float aCh = fade * FightScreen.smooth((idade - 0.08f) / 0.20f);
        int y = oy + MY;
        // In the lateral layout, 22 extra pixels leave room for the dash to the left of the
        // subtitle.
        int kx = lateral() ? ox + MX + 22 : cx - largCh / 2;
        if (aCh > 0.02f) {
            // The dashes grow with the underline, up to MX pixels long. Only the centered layout
            // mirrors one on the right.
            int traco = Math.round(MX * regua);
            int ly = y + 3;
            g.m_280614_(font, chamada, kx, y,
                    FadeAlpha.text(FusionFxSoft.lighten(acento & 0xFFFFFF, 0.35f), 0.95f * aCh), false);
            if (traco > 0) {
                g.m_280509_(kx - 6 - traco, ly, kx - 6, ly + 1, ChampionsMenuTheme.alpha(acento, 0.75f * aCh));
                if (!lateral()) {
                    g.m_280509_(kx + largCh + 5, ly, kx + largCh + 5 + traco, ly + 1,
                            ChampionsMenuTheme.alpha(acento, 0.75f * aCh));
                }
            }
        }

        y += 7 * 2;
        float pNome = idade / NOME_ATE;
        // The name reaches full opacity once pNome is 1/1.6, sooner than its scale settles.
        float aNome = fade * FightScreen.smooth(pNome * 1.6f);
        float pulo = 1f + PULO * (1f - eout(pNome));
        float nx = lateral() ? ox + MX : (float) cx - largNome / 2f;
        if (aNome > 0.02f) {
            float ax = lateral() ? nx : (float) cx;
            float my = y + altNome / 2f;
            // Translating to the pivot, scaling, and translating back makes the pop scale about
            // the name's center, or about its left edge in the lateral layout. Pop restores the
            // matrix for later drawing.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(ax, my, 0f);
            g.m_280168_().m_85841_(pulo, pulo, 1f);
            g.m_280168_().m_252880_(-ax, -my, 0f);
            ChampionsTitleText.title(g, nome, nx, y, 0xFFF3F5FC, aNome, size, acento);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Sweeps a slanted band of light across the plate from BRILHO_DE until BRILHO later. Its
     * strength follows sin(t·π), so it is brightest halfway across. The band is two quads that
     * fade from a bright center line to fully transparent outer edges.
     */
    private static void brilho(GuiGraphics g, int ox, int py, int ow, int ph, float idade, float alfa, int acento) {
        float t = (idade - BRILHO_DE) / BRILHO;
        if (t <= 0f || t >= 1f) return;
        float meia = 10f, inclina = 5f;
        float x0 = ox + CORTE + meia + inclina;
        float x1 = ox + ow - CORTE - meia - inclina;
        // While the centered plate is still opening, it can be too narrow for the band, so nothing
        // is drawn.
        if (x1 <= x0) return;
        float gx = x0 + (x1 - x0) * t;
        float y0 = py + 1, y1 = py + ph - 1;
        int luz = FightScreen.argb(0.18f * alfa * (float) Math.sin(t * Math.PI),
                ChampionsMenuTheme.mix(0xFFFFFFFF, acento, 0.35f));
        int nada = luz & 0xFFFFFF;
        // The same color with zero alpha forms the soft edges. The band is skipped when its alpha
        // byte is below 2.
        if ((luz >>> 24) < 2) return;
        FightScreen.quad(g,
                gx - meia + inclina, y0, nada,
                gx + inclina, y0, luz,
                gx - inclina, y1, luz,
                gx - meia - inclina, y1, nada);
        FightScreen.quad(g,
                gx + inclina, y0, luz,
                gx + meia + inclina, y0, nada,
                gx + meia - inclina, y1, nada,
                gx - inclina, y1, luz);
    }
}
