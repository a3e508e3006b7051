/*
 * Draws the 2D overlay for the Shenlong summoning cinematic: a screen flash, black bars at the top
 * and bottom, an animated title card and a skip hint. The two public entry points differ only in
 * where their animation levels come from. draw reads the flash, bar and card levels from
 * ShenlongCinematicTimeline at time t. drawV2 takes them from an InvocacaoV2.Estado and can also
 * retract the bars near the menu. Both pass the card level to card, which lays out the panel. All
 * text goes through the private draw helper, which sends large scales to ChampionsTitleText and
 * small ones to plain font rendering with an optional glow.
 */
package com.dragonminez.champions.dragon;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.dragon.invocacao.InvocacaoV2;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class ShenlongCinematicHud {
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int GOLD = 0xFFEBC568;
    /**
     * Scale threshold: text at 1.5 or larger is both measured and drawn by ChampionsTitleText, and
     * smaller text uses the plain font, so w and draw must agree on this same cutoff.
     */
    private static final float TITLE = 1.5F;

    private ShenlongCinematicHud() {
    }

    /**
     * Restyles the component with the font from ChampionsMenuTheme; every string the HUD draws
     * passes through this or tr.
     */
    private static MutableComponent txt(final Component component) {
        return component.m_6881_().m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    private static MutableComponent tr(final String key, final Object... args) {
        return txt(Component.m_237110_(key, args));
    }

    /**
     * Below title scale the unscaled font width is multiplied by s and rounded, e.g. 50 px at 1.2
     * gives 60.
     */
    private static int w(final Font font, final Component text, final float s) {
        return s >= TITLE ? ChampionsTitleText.width(font, text, s) : Math.round(font.m_92852_(text) * s);
    }

    private static void draw(
            final GuiGraphics graphics,
            final Component text,
            final float x,
            final float y,
            final int color,
            final float alpha,
            final float scale,
            final int glowColor,
            final boolean forceShadow) {
        // Nearly invisible text is skipped on both the title and plain paths.
        if (alpha < 0.02F) {
            return;
        }
        if (scale >= TITLE) {
            ChampionsTitleText.title(graphics, text, x, y, color, alpha, scale, glowColor);
            return;
        }

        final Font font = Minecraft.m_91087_().f_91062_;
        final PoseStack pose = graphics.m_280168_();
        // The offset and scale apply only until the pose is restored below, so the text itself is
        // drawn at local 0,0.
        pose.m_85836_();
        pose.m_252880_(x, y, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        // A glowColor of 0 means no glow; otherwise four copies offset one pixel left, right, down
        // and up are drawn first at 55% of the alpha, so the main text sits on top.
        if (glowColor != 0) {
            for (final int[] o : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                graphics.m_280614_(font, text, o[0], o[1], FadeAlpha.text(glowColor, alpha * 0.55F), false);
            }
        }
        graphics.m_280614_(font, text, 0, 0, FadeAlpha.text(color, alpha), forceShadow);
        pose.m_85849_();
    }

    /**
     * Cubic ease-out on the input clamped to 0..1, so 0.5 gives 1-0.125=0.875: it rises fast and
     * settles at 1.
     */
    private static float eout(final float x) {
        final float v = Math.max(0.0F, Math.min(1.0F, x));
        return 1.0F - (1.0F - v) * (1.0F - v) * (1.0F - v);
    }

    static void draw(final GuiGraphics graphics, final float t, final float weight, final String summoner) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_) {
            return;
        }
        final int W = minecraft.m_91268_().m_85445_();
        final int H = minecraft.m_91268_().m_85446_();
        final boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
        final float flash = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.FLASH, t);
        // Bars are clamped at zero because their pixel height and the hint alpha are derived from
        // this value.
        final float bars = Math.max(0.0F, ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BARS, t));
        final float card = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.CARD, t);

        // The full-screen tint is scaled by ChampionsFlash.k(). It is drawn only when cinematic
        // screen effects are on in the user config and the flash exceeds 0.002.
        if (effects && flash > 0.002F) {
            graphics.m_280509_(0, 0, W, H, ChampionsMenuTheme.alpha(0xFFFFFAEC, flash * ChampionsFlash.k()));
        }

        // Each bar is up to 8.5% of the screen height; at H=480 and bars=1 that is round(40.8)=41
        // px.
        final int bh = Math.round(H * 0.085F * bars);
        if (bh > 0) {
            graphics.m_280509_(0, 0, W, bh, 0xFF020306);
            graphics.m_280509_(0, H - bh, W, H, 0xFF020306);
        }

        // The card is drawn after the bars so it overlaps them.
        card(graphics, W, H, card, summoner);

        if (bh > 0) {
            // The hint is right-aligned 12 px from the edge and centred in the bottom bar, but
            // kept at least 12 px above the bottom; with 41 px bars its y is H-max(12, 20+4)=H-24.
            final MutableComponent hint = tr("gui.dragonminez.shenlong.skip", minecraft.f_91066_.f_92090_.m_90863_());
            draw(
                    graphics,
                    hint,
                    W - 12 - w(minecraft.f_91062_, hint, 1.0F),
                    H - Math.max(12, bh / 2 + 4),
                    MUTED,
                    bars * 0.8F,
                    1.0F,
                    0,
                    false);
        }
    }

    /**
     * Same layout as draw, but the levels come from InvocacaoV2.estado, which also receives tAdeus
     * and the reduced-motion setting.
     */
    static void drawV2(final GuiGraphics graphics, final float t, final float tAdeus, final float weight, final String summoner, final boolean invocador) {
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_) {
            return;
        }
        final int W = minecraft.m_91268_().m_85445_();
        final int H = minecraft.m_91268_().m_85446_();
        final InvocacaoV2.Estado e = InvocacaoV2.estado(t, tAdeus, ManagedDragonPresentation.reducedMotion());
        final boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
        // When invocador is set and tAdeus is still negative, menu eases from 0 to 1 between 59.75
        // and 60.4 s; the bars shrink by 1-menu until they are gone.
        final float menu = invocador && tAdeus < 0.0F ? InvocacaoV2.suave(59.75F, 60.4F, t) : 0.0F;
        // weight*1.2, capped at 1, scales the bars, so a weight of 0.5 gives 60% height and any
        // weight from about 0.83 up gives full height.
        final float bars = Math.max(0.0F, e.barras() * Math.min(1.0F, weight * 1.2F) * (1.0F - menu));

        if (effects && e.flash() > 0.002F) {
            graphics.m_280509_(0, 0, W, H, ChampionsMenuTheme.alpha(0xFFFFD48A, e.flash() * ChampionsFlash.k()));
        }

        final int bh = Math.round(H * 0.085F * bars);
        if (bh > 0) {
            graphics.m_280509_(0, 0, W, bh, 0xFF020306);
            graphics.m_280509_(0, H - bh, W, H, 0xFF020306);
        }

        card(graphics, W, H, e.cartao(), summoner);

        // The skip hint disappears once tAdeus is non-negative.
        if (bh > 0 && tAdeus < 0.0F) {
            final MutableComponent hint = tr("gui.dragonminez.shenlong.skip", minecraft.f_91066_.f_92090_.m_90863_());
            draw(
                    graphics,
                    hint,
                    W - 12 - w(minecraft.f_91062_, hint, 1.0F),
                    H - Math.max(12, bh / 2 + 4),
                    MUTED,
                    bars * 0.8F,
                    1.0F,
                    0,
                    false);
        }
    }

    /**
     * a is the card's reveal level; at 0.01 or below nothing is drawn.
     */
    private static void card(final GuiGraphics graphics, final int W, final int H, final float a, final String summoner) {
        if (a <= 0.01F) {
            return;
        }
        final Font font = Minecraft.m_91087_().f_91062_;
        final MutableComponent kicker = tr("gui.dragonminez.shenlong.kicker");
        final MutableComponent title = tr("gui.dragonminez.shenlong.title");
        final MutableComponent sub = tr("gui.dragonminez.shenlong.subtitle");
        // A null or empty summoner gives an empty last line, so the 84 px panel height stays
        // fixed.
        final MutableComponent by = summoner == null || summoner.isEmpty()
                ? txt(Component.m_237119_())
                : tr("gui.dragonminez.shenlong.summoner", summoner);

        // The title scale aims for 62% of the screen width minus 40 px and is clamped to 1.5..4,
        // so the title always uses the title renderer. For example, W=640 with a 60 px title gives
        // (396.8-40)/60≈5.9, which is clamped to 4. max(1, …) guards against an empty title.
        final float esc = Math.min(4.0F, Math.max(TITLE, (W * 0.62F - 40.0F) / Math.max(1, font.m_92852_(title))));
        final int tw = w(font, title, esc);
        // The panel fits the widest of the four lines plus 28 px of padding.
        final int width = Math.max(Math.max(tw, w(font, kicker, 1.0F)), Math.max(w(font, sub, 1.0F), w(font, by, 1.0F))) + 28;
        final int height = 84;
        // The panel slides in from 18 px left of its resting x, which is 6% of W but at least 16,
        // as eout(a) reaches 1. The 84 px panel is centred at 62% of the height.
        final int x0 = Math.round(Math.max(16.0F, W * 0.06F) - 18.0F * (1.0F - eout(a)));
        final int y0 = Math.round(H * 0.62F - height / 2.0F);
        // The title starts 25% larger and shrinks to normal; because a is multiplied by 1.8 the
        // shrink ends at a≈0.56.
        final float scale = 1.0F + 0.25F * (1.0F - eout(Math.min(1.0F, a * 1.8F)));

        ChampionsMenuTheme.panel(graphics, x0, y0, width, height, GOLD, a * 0.88F);
        draw(graphics, kicker, x0 + 12, y0 + 8, GOLD, a, 1.0F, 0, false);

        final PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(x0 + 12, y0 + 34, 0.0F);
        pose.m_85841_(scale, scale, 1.0F);
        // The y offset 3-4*esc lifts larger titles to keep their placement roughly stable, and the
        // outer scale multiplies esc.
        draw(graphics, title, 0.0F, 3.0F - 4.0F * esc, 0xFFFFFFFF, a, esc, GOLD, false);
        pose.m_85849_();

        draw(graphics, sub, x0 + 12, y0 + height - 30, TEXT, a, 1.0F, 0, false);
        draw(graphics, by, x0 + 12, y0 + height - 17, MUTED, a, 1.0F, 0, false);

        // The two gold rails grow with eout(a*1.4) to width+60 and 55% of that; the lower rail
        // uses 70% alpha.
        final float rail = (width + 60) * eout(a * 1.4F);
        graphics.m_280509_(x0 + 6, y0 - 5, Math.round(x0 + 6 + rail), y0 - 4, ChampionsMenuTheme.alpha(GOLD, a));
        graphics.m_280509_(x0 + 6, y0 + height + 4, Math.round(x0 + 6 + rail * 0.55F), y0 + height + 5, ChampionsMenuTheme.alpha(GOLD, a * 0.7F));
    }
}
