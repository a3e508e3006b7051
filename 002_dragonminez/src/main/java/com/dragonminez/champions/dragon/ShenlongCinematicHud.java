package com.dragonminez.champions.dragon;

import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.config.ConfigManager;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Screen overlays for the Shenlong invocation: white flash, cinematic letterbox bars and the name card.
 *
 * <p>All text is a translation key. Typography reuses the menu's feathered {@link ChampionsTitleText}
 * for scales from its 1.5 cap up to 4, and plain {@code PoseStack} scaling below.
 */
public final class ShenlongCinematicHud {

    /**
     * Colours are ARGB; ChampionsMenuTheme.alpha rescales the alpha byte when each is drawn.
     */
    private static final int TEXT = 0xFFE4EDF3;
    private static final int MUTED = 0xFF8C9DAC;
    private static final int GOLD = 0xFFEBC568;
    /**
     * Shared by w and draw, so the measured width and the rendering path always agree for a given
     * scale.
     */
    private static final float TITLE = 1.5F;                // ChampionsTitleText threshold

    private ShenlongCinematicHud() {
    }

    private static MutableComponent txt(Component c) {
        return c.copy().setStyle(Style.EMPTY.withFont(ChampionsMenuTheme.font()));
    }

    private static MutableComponent tr(String key, Object... args) {
        return txt(Component.translatable(key, args));
    }

    /** Width to which {@link #draw} lays a text at {@code scale} (the title scaler past its cap). */
    private static int w(Font f, Component c, float scale) {
        // Below the title threshold the width is the plain font width times scale, rounded: 100 px
        // at 0.8 gives 80.
        return scale >= TITLE ? ChampionsTitleText.width(f, c, scale) : Math.round(f.width(c) * scale);
    }

    /**
     * Draw {@code c} at {@code (x,y)}: feathered title text for {@code scale ≥ 1.5}, otherwise plain
     * text scaled by {@code PoseStack.scale}, with an optional four-tap {@code glow} outline.
     * {@code shadow} only applies on the non-feathered path.
     */
    private static void draw(GuiGraphics g, Component c, float x, float y, int color, float a, float scale,
                             int glow, boolean shadow) {
        // Near-invisible text is skipped outright, which also skips the glow passes.
        if (a < 0.02F) return;
        if (scale >= TITLE) {
            ChampionsTitleText.title(g, c, x, y, color, a, scale, glow);
            return;
        }
        Font f = Minecraft.getInstance().font;
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(x, y, 0);
        ps.scale(scale, scale, 1F);
        if (glow != 0) {
            // One-pixel offsets in unscaled font units, so the outline thickens with scale; drawn
            // first at 55% of the text alpha so the text sits on top.
            for (int[] o : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                g.drawString(f, c, o[0], o[1], ChampionsMenuTheme.alpha(glow, a * 0.55F), false);
            }
        }
        g.drawString(f, c, 0, 0, ChampionsMenuTheme.alpha(color, a), shadow);
        ps.popPose();
    }

    /**
     * Cubic ease-out, clamped to [0,1]: 0.5 gives 0.875, so motion is mostly done by mid-fade.
     */
    private static float eout(float x) {
        x = Math.max(0, Math.min(1, x));
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    /** Draws the cinematic overlay for the current ritual t. */
    static void draw(GuiGraphics g, float t, float weight, String summoner) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden GUI suppresses the whole overlay, flash included.
        if (mc.options.hideGui) return;
        int W = mc.getWindow().getGuiScaledWidth();
        int H = mc.getWindow().getGuiScaledHeight();
        boolean effects = ConfigManager.getUserConfig().getCinematicScreenEffects();

        float flash = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.FLASH, t);
        // Bars are clamped at 0 so a negative curve value can't give a negative bar height; flash
        // and card rely on their own thresholds instead.
        float bars = Math.max(0, ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.BARS, t));
        float card = ShenlongCinematicTimeline.scalar(ShenlongCinematicTimeline.CARD, t);

        // Full-screen white flash, only when screen effects are enabled.
        if (effects && flash > 0.002F) {
            g.fill(0, 0, W, H, ChampionsMenuTheme.alpha(0xFFFFFAEC, flash * ChampionsFlash.k()));
        }

        // Letterbox: horizontal bars up to ~8.5% of screen height.
        int bh = Math.round(H * 0.085F * bars);
        if (bh > 0) {
            g.fill(0, 0, W, bh, 0xFF020306);
            g.fill(0, H - bh, W, H, 0xFF020306);
        }

        // Drawn after the bars so the card covers them; the skip hint comes last.
        card(g, W, H, card, summoner);

        if (bh > 0) {
            MutableComponent hint = tr("gui.dragonminez.shenlong.skip", mc.options.keyShift.getTranslatedKeyMessage());
            // Right-aligned 12 px from the edge and roughly centred in the bottom bar (bh = 20
            // gives H - 14), never closer than 12 px to the bottom.
            draw(g, hint, W - 12 - w(mc.font, hint, 1), H - Math.max(12, bh / 2 + 4),
                    MUTED, bars * 0.8F, 1F, 0, false);
        }
    }

    private static void card(GuiGraphics g, int W, int H, float a, String summoner) {
        if (a <= 0.01F) return;
        Font f = Minecraft.getInstance().font;
        MutableComponent kicker = tr("gui.dragonminez.shenlong.kicker");
        MutableComponent title = tr("gui.dragonminez.shenlong.title");
        MutableComponent sub = tr("gui.dragonminez.shenlong.subtitle");
        // An absent or empty summoner yields an empty line, so it adds no width.
        MutableComponent by = (summoner != null && !summoner.isEmpty())
                ? tr("gui.dragonminez.shenlong.summoner", summoner) : txt(Component.empty());

        // Title scale fits about 62% of screen width, clamped to [1.5, 4].
        float esc = Math.min(4F, Math.max(TITLE, (W * 0.62F - 40F) / Math.max(1, f.width(title))));
        int tw = w(f, title, esc);
        // Card width is the widest of the four lines plus 28 px of padding.
        int width = Math.max(Math.max(tw, w(f, kicker, 1)), Math.max(w(f, sub, 1), w(f, by, 1))) + 28;
        int height = 84;
        // Left margin is at least 16 px; the card slides in from 18 px further left as it fades
        // in.
        int x0 = Math.round(Math.max(16, W * 0.06F) - 18F * (1 - eout(a)));
        // The fixed 84 px card is centred on 62% of screen height.
        int y0 = Math.round(H * 0.62F - height / 2F);

        // The title settles from 1.25x to 1x as the card fades in.
        float scale = 1F + 0.25F * (1 - eout(Math.min(1F, a * 1.8F)));
        ChampionsMenuTheme.panel(g, x0, y0, width, height, GOLD, a * 0.88F);
        draw(g, kicker, x0 + 12, y0 + 8, GOLD, a, 1F, 0, false);

        // The title is lifted in proportion to its scale so it keeps its place above the baseline.
        PoseStack ps = g.pose();
        ps.pushPose();
        ps.translate(x0 + 12, y0 + 34, 0);
        ps.scale(scale, scale, 1F);
        // Drawn inside the settle transform, so the feathered title is scaled by esc and then by
        // scale. Example: esc = 2 gives y = -5.
        draw(g, title, 0, 3 - 4 * esc, 0xFFFFFFFF, a, esc, GOLD, false);
        ps.popPose();

        draw(g, sub, x0 + 12, y0 + height - 30, TEXT, a, 1F, 0, false);
        draw(g, by, x0 + 12, y0 + height - 17, MUTED, a, 1F, 0, false);

        // Gold rails sweep out from just left of the text origin.
        float rail = (width + 60) * eout(a * 1.4F);
        g.fill(x0 + 6, y0 - 5, Math.round(x0 + 6 + rail), y0 - 4, ChampionsMenuTheme.alpha(GOLD, a));
        g.fill(x0 + 6, y0 + height + 4, Math.round(x0 + 6 + rail * 0.55F), y0 + height + 5, ChampionsMenuTheme.alpha(GOLD, a * 0.7F));
    }
}
