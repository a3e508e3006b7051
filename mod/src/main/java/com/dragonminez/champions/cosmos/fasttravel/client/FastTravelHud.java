/*
 * Draws the fast-travel overlay each frame from the session's timeline values: t for the call and
 * sx for the landing, with sx being NaN until the landing starts. desenhar paints its layers in a
 * fixed order, so later ones sit on top: a charge vignette, speed lines, a tinted full-screen
 * flash, cinema bars, the destination card (through cartao, only once sx is a number) and the key
 * hint. Bar height comes from faixas scaled by the timeline's bar factor. The card places its text
 * relative to the bar height.
 */
package com.dragonminez.champions.cosmos.fasttravel.client;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.cosmos.fasttravel.FastTravelTimeline;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Screen overlay of the fast-travel sequence: black bars, vignette, speed lines, flashes, the
 * destination card and the skip/cancel hint.
 */
final class FastTravelHud {
    private FastTravelHud() {}

    /** Cinema bar height: enough for a 2.35:1 frame, at least 8.5% of the screen height. */
    static float faixas(int w, int h) {
        // For 1920x1080, 1920/2.35 is about 817, so the bars are (1080-817)/2 = 131.5; 1080*0.085
        // = 91.8 is the floor. On screens narrower than 2.35:1 height-wise the first term goes
        // negative and the floor wins.
        return Math.max((h - w / 2.35f) / 2f, h * 0.085f);
    }

    /** The component in the menu theme's font. */
    static MutableComponent texto(Component c) {
        return c.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    static void desenhar(GuiGraphics g, FastTravelClient.Sessao s, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a session, after a skip, or when the options flag tested here
        // is set.
        if (s == null || mc.f_91066_.f_92062_ || s.pulou) return;
        int w = g.m_280182_();
        int h = g.m_280206_();
        boolean efeitos = ConfigManager.getUserConfig().getCinematicScreenEffects();
        double t = s.tv(pt);
        double sx = s.sx(pt);
        // Falls back to a fixed cyan when there is no player to read an aura colour from.
        int aura = mc.f_91074_ == null ? 0x52E6FF : TravessiaClient.corAura(mc.f_91074_);

        // aura-coloured vignette building up while the call charges
        if (efeitos && Double.isNaN(sx)) {
            // The first factor ramps up over t 0.92..1.42 and the second removes it over
            // 1.42..1.67, so the vignette peaks around 1.42 at 0.38 alpha.
            float carga = (float)(FastTravelTimeline.sm(0.92, 1.42, t)
                    * (1 - FastTravelTimeline.sm(1.42, 1.67, t)));
            if (carga > 0.01f) vinheta(g, w, h, 0xFF000000 | aura, 0.38f * carga);
        }

        if (efeitos && FightCamera.speedLinesOn()) {
            float linhas = 0;
            if (Double.isNaN(sx)) {
                if (!s.entrou()) {
                    // a burst at the peak of the call, then a steady rise
                    linhas = (float)(0.90 * FastTravelTimeline.soco(t, 1.42, 0.03, 0.35)
                            + 0.35 * FastTravelTimeline.sm(1.42, 1.86, t));
                } else linhas = 0.28f; // constant inside the tunnel
            } else {
                // During the landing the lines start with the punch at sx 0 and are cut by the
                // fade over 0.6..0.8.
                linhas = (float)(0.80
                        * FastTravelTimeline.soco(sx, 0, 0.03, 0.30)
                        * (1 - FastTravelTimeline.sm(0.6000000000000001, 0.8, sx)));
            }
            // Intensity is capped at 1 and then scaled to 0.75. The floored tick count changes the
            // line pattern once per tick rather than every frame.
            if (linhas > 0.01f)
                FightScreen.speedLines(
                        g, w, h, Math.min(1f, linhas) * 0.75f, (float) Math.floor((s.ticks + pt) / 1.0));
        }

        // full-screen flash, tinted slightly towards the aura colour
        float clarao = 0;
        // Landing, then tunnel, then call: the first phase that applies picks the flash. The
        // tunnel flash is timed from tt, and the call flash sits at t 1.81.
        if (!Double.isNaN(sx)) {
            clarao = (float) (0.90 * FastTravelTimeline.soco(sx, 0, 0.03, 0.14));
        } else if (s.entrou()) {
            clarao = (float) (0.85 * FastTravelTimeline.soco(s.tt(pt), 0, 0.02, 0.13));
        } else {
            clarao = (float) (0.50 * FastTravelTimeline.soco(t, 1.81, 0.05, 0.10));
        }
        if (clarao > 0.003f)
            ChampionsFlash.fullScreen(
                    g, clarao, ChampionsMenuTheme.mix(0xFFFFFBF2, 0xFF000000 | aura, 0.18f));

        // Rounded to whole pixels; a zero height skips both bars.
        int bh = Math.round(faixas(w, h) * (float) FastTravelTimeline.barras(t, sx));
        if (bh > 0) {
            g.m_280509_(0, 0, w, bh, 0xFF000000);
            g.m_280509_(0, h - bh, w, h, 0xFF000000);
        }

        if (!Double.isNaN(sx)) cartao(g, mc.f_91062_, w, h, bh, s, sx);

        // Fades in over t 0.20..0.50, fades out over sx 0.40..0.80 during the landing, and is
        // capped at 0.80; below 0.05 the hint is skipped.
        float a = (float) (FastTravelTimeline.sm(0.20, 0.50, t)
                * (Double.isNaN(sx) ? 1.0 : 1 - FastTravelTimeline.sm(0.40, 0.80, sx)))
                * 0.80f;
        if (a > 0.05f) {
            // A committed session offers a skip, otherwise a cancel. Either way the text takes a
            // key name from the options as its argument.
            String chave = s.comprometida()
                    ? "gui.dragonminez.fasttravel.skip"
                    : "gui.dragonminez.fasttravel.cancel_hint";
            MutableComponent dica =
                    texto(Component.m_237110_(chave, new Object[] {mc.f_91066_.f_92090_.m_90863_()}));
            int cor = ChampionsMenuTheme.alpha(0xFF8C9DAC, a);
            // Skips text whose alpha byte is under 4, which would be almost invisible.
            if ((cor >>> 24) >= 4)
                g.m_280614_(
                        mc.f_91062_,
                        dica,
                        w - mc.f_91062_.m_92852_(dica) - 12,
                        h - Math.max(12, bh / 2 + 4),
                        cor,
                        false);
        }
    }

    /** Destination card shown during the landing: the name, an underline and a caption plate. */
    private static void cartao(GuiGraphics g, Font font, int w, int h, int bh, FastTravelClient.Sessao s, double sx) {
        float entra = (float) FastTravelTimeline.sm(0.9, 1.25, sx);
        float sai = 1 - (float) FastTravelTimeline.sm(1.6500000000000001, 2.1, sx);
        // The card fades in over sx 0.9..1.25 and out over 1.65..2.1; it is drawn only while the
        // product exceeds 0.01.
        float a = entra * sai;
        if (a <= 0.01f) return;
        // A destination colour of 0 means none and uses a fixed accent; any other colour is mixed
        // 35% toward white.
        int destaque =
                s.corDestino == 0 ? 0xFF94CFE2 : ChampionsMenuTheme.mix(0xFF000000 | s.corDestino, 0xFFFFFFFF, 0.35f);
        float cx = w / 2f;
        float y = bh + h * 0.075f;

        MutableComponent t =
                texto(Component.m_237113_(espacado(s.nome.getString().toUpperCase(Locale.ROOT))));
        // Clamped between 1 and both 2.6 and w/260, and also limited so the title fits 90% of the
        // width. For w=520 with a 200 px title the limits are 2 and 2.34, giving 2. The max(1,
        // ...) prevents dividing by zero on an empty name.
        float esc = Math.max(
                1f,
                Math.min(
                        Math.min(2.6f, w / 260f),
                        w * 0.90f / Math.max(1, font.m_92852_(t))));
        float sobe = (1 - entra) * 6f; // the title rises into place as it fades in
        ChampionsTitleText.titleCentered(g, t, cx, y + sobe, 0xFFE4EDF3, a, esc, 0);

        float tw = ChampionsTitleText.width(font, t, esc);
        // The underline grows with entra and never exceeds 80% of the screen width.
        float larg = Math.min(w * 0.80f, tw + 30f) * entra;
        float ly = y + 10f * ChampionsTitleText.snap(esc) + 5f + sobe;
        g.m_280509_(Math.round(cx - larg / 2), Math.round(ly), Math.round(cx + larg / 2), Math.round(ly) + 1,
                ChampionsMenuTheme.alpha(destaque, 0.90f * a));
        // A second, fainter 1-px line runs under the left end of the underline, at most 14 px
        // long.
        g.m_280509_(Math.round(cx - larg / 2), Math.round(ly) + 1, Math.round(cx - larg / 2 + Math.min(larg, 14)),
                Math.round(ly) + 2, ChampionsMenuTheme.alpha(destaque, 0.55f * a));

        // caption on a plate below the underline
        MutableComponent st =
                texto(Component.m_237113_(espacado(Component.m_237115_("gui.dragonminez.fasttravel.card").getString()
                        .toUpperCase(Locale.ROOT))));
        int sw = font.m_92852_(st);
        // The plate pads the caption by 8 px on each side.
        int px = Math.round(cx - sw / 2f) - 8;
        int py = Math.round(ly + 6f);
        ChampionsMenuTheme.plate(g, px, py, sw + 16, 13, 3, ChampionsMenuTheme.alpha(0xFF101B27, 0.72f * a));
        int cor = ChampionsMenuTheme.alpha(0xFF8C9DAC, a);
        if (cor >>> 24 >= 4) g.m_280614_(font, st, px + 8, py + 3, cor, false);
    }

    /** Letter-spaces the text: one space between characters, three for each word gap. */
    private static String espacado(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ') b.append("   ");
            else {
                // Tracing "AB C" gives "A B   C": a space is inserted before a letter only when
                // the previous character is not a space, so word gaps stay at three.
                if (b.length() > 0 && b.charAt(b.length() - 1) != ' ') b.append(' ');
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Edge vignette: gradients at top and bottom, stepped bands fading inwards at the sides. */
    private static void vinheta(GuiGraphics g, int w, int h, int cor, float k) {
        int borda = ChampionsMenuTheme.alpha(cor, k);
        // Same colour at zero alpha, so the gradients fade to transparent rather than to black.
        int nada = cor & 0x00FFFFFF;
        int bw = Math.round(w * 0.22f);
        int bv = Math.round(h * 0.24f);
        g.m_280024_(0, 0, w, bv, borda, nada);
        g.m_280024_(0, h - bv, w, h, nada, borda);
        int passos = 12;
        for (int i = 0; i < passos; i++) {
            // Twelve bands cover 22% of the width on each side, with alpha k*(1-i/12)^2. The
            // outermost band gets the full k and band 6 gets k*0.25.
            float k2 = 1 - (float) i / passos;
            int c = ChampionsMenuTheme.alpha(cor, k * k2 * k2);
            int x0 = Math.round(bw * (float) i / passos);
            int x1 = Math.round(bw * (float) (i + 1) / passos);
            g.m_280509_(x0, 0, x1, h, c);
            g.m_280509_(w - x1, 0, w - x0, h, c);
        }
    }
}
