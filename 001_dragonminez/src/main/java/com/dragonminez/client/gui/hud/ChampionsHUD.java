/*
 * Draws the Champions-style player HUD as a Forge overlay. HUD_CHAMPIONS reads the player's stats
 * capability and turns health, ki, stamina, power release and action charge into 0–1 ratios. It
 * eases static display fractions toward those ratios once per player tick, then paints textured
 * gauges with drawLayer and text with drawValues inside a translated and scaled pose. Ratios come
 * either from float stats or, in exact mode, from a BigDecimal snapshot in
 * ChampionsNumericDisplayClientState, which is re-requested when missing. The eased fractions are
 * shared static state, reset on the first frame or when the player UUID changes.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.champions.sintonia.cliente.SintoniaTelaLimpa;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.config.HudStyle;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.mojang.blaze3d.systems.RenderSystem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public final class ChampionsHUD {
    private static final int FILL_LEFT_TO_RIGHT = 0;
    private static final int FILL_RIGHT_TO_LEFT = 1;
    private static final int FILL_BOTTOM_TO_TOP = 2;
    /**
     * Package-visible fill direction for the ki bar, passed to drawLayer; it currently fills left
     * to right.
     */
    static final int ENERGY_FILL_MODE = FILL_LEFT_TO_RIGHT;
    private static final int HP_VALUE_COLOR = 0xFF5DFF84, KI_VALUE_COLOR = 0xFF5CE8FF;
    private static final int STAMINA_VALUE_COLOR = 0xFFFFD75E, RELEASE_VALUE_COLOR = 0xFFFFC8F7;
    private static final int RESOURCE_VALUE_GAP = 10;
    private static final int KI_VALUE_TOP = 47;
    private static final int STAMINA_VALUE_TOP = 57;
    private static final ResourceLocation BACKGROUND = texture("background");
    private static final ResourceLocation HEALTH = texture("health"), ENERGY = texture("energy");
    private static final ResourceLocation STAMINA = texture("stamina"), TRANSFORM = texture("transform");
    private static final ResourceLocation RELEASE = texture("release");
    /**
     * Eased fractions that the gauges actually draw. They lag the target ratios, while drawValues
     * gets the unsmoothed ratios, so the numbers change at once while the bars slide.
     */
    private static float hp, ki, stamina, release, transform;
    /**
     * Integer.MIN_VALUE means no frame has been drawn yet and forces the reset branch. Afterwards
     * it holds the last seen player tick counter, so easing steps once per tick rather than once
     * per rendered frame.
     */
    private static int lastTick = Integer.MIN_VALUE;
    private static UUID lastPlayer;

    private ChampionsHUD() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/hud/champions/" + name + ".png");
    }

    /**
     * Divides by at least 1 and clamps to [0, 1]. For example, 30 of 120 gives 0.25, and 50 with a
     * max of 0 is divided by 1 and clamped to 1.
     */
    private static float fraction(float value, float max) {
        return Mth.m_14036_(value / Math.max(1f, max), 0f, 1f);
    }

    /**
     * Expects each sheet to be 256x256, with the empty gauge at v=0 and the full gauge right below
     * it at v=height. It draws the whole empty frame, then overlays only the visible slice of the
     * full frame on top.
     */
    static void drawLayer(GuiGraphics g, ResourceLocation texture, int x, int y, int width, int height, int mode, float percent) {
        float p = Mth.m_14036_(percent, 0f, 1f);
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, x, y, width, height);
        g.m_280163_(texture, x, y, 0, 0, width, height, 256, 256);
        int fillWidth = visiblePixels(width, p);
        int fillHeight = visiblePixels(height, p);
        // Left-to-right copies the first fillWidth columns at the same origin. Mode 3 copies the
        // first fillHeight rows, so it grows downward from the top edge.
        if (mode == FILL_LEFT_TO_RIGHT && fillWidth > 0)
            g.m_280163_(texture, x, y, 0, height, fillWidth, height, 256, 256);
        else if (mode == FILL_RIGHT_TO_LEFT && fillWidth > 0) {
            // The offset moves both the screen position and the source column, so the slice stays
            // anchored to the right edge.
            int offset = sourceOffset(width, fillWidth, mode);
            g.m_280163_(texture, x + offset, y, offset, height, fillWidth, height, 256, 256);
        } else if (mode == FILL_BOTTOM_TO_TOP && fillHeight > 0) {
            // Example: a 30-pixel bar at 0.4 shows 12 rows, giving offset 18. It draws at y+18
            // from source row 30+18=48, so it grows upward from the bottom.
            int offset = sourceOffset(height, fillHeight, mode);
            g.m_280163_(texture, x, y + offset, 0, height + offset, width, fillHeight, 256, 256);
        } else if (mode == 3 && fillHeight > 0)
            g.m_280163_(texture, x, y, 0, height, width, fillHeight, 256, 256);
    }

    /**
     * Converts a normalized gauge percentage into the number of texture pixels
     * that belong to the visible portion of its fixed mask rectangle.
     *
     * @param size the full width or height assigned to the gauge mask
     * @param percent normalized fill percentage (values outside {@code [0, 1]}
     *        are clamped)
     * @return a value in the inclusive range {@code [0, size]}
     */
    static int visiblePixels(int size, float percent) {
        // Example: a size of 131 at 0.5 gives 65.5, which rounds to 66. The outer clamp keeps the
        // rounded product inside [0, size].
        return Mth.m_14045_(Math.round(size * Mth.m_14036_(percent, 0f, 1f)), 0, size);
    }

    /**
     * Returns the offset of the visible part of a partial gauge for layers that
     * fill from the far edge.
     *
     * @param size the full logical gauge dimension
     * @param fillSize the visible pixel count produced by {@link #visiblePixels}
     * @param mode the Champions gauge fill direction
     * @return the hidden size for right-to-left and bottom-to-top layers,
     *         otherwise {@code 0}
     */
    static int sourceOffset(int size, int fillSize, int mode) {
        // Example: size 20 with 14 visible gives 6 for the far-edge modes and 0 for the others.
        return (mode == FILL_RIGHT_TO_LEFT || mode == FILL_BOTTOM_TO_TOP) ? size - fillSize : 0;
    }

    /**
     * Text always uses the target ratios, never the eased fractions. In exact mode it uses the
     * snapshot BigDecimals, any of which may be null.
     */
    private static void drawValues(GuiGraphics g, Minecraft mc, StatsData d, float hpRatio, float energyRatio, float staminaRatio, float releaseRatio, BigDecimal currentHealth, BigDecimal maxHealth, BigDecimal currentEnergy, BigDecimal maxEnergy, BigDecimal currentStamina, BigDecimal maxStamina, BigDecimal battlePower, boolean exact) {
        GeneralUserConfig cfg = ConfigManager.getUserConfig();
        // Returns early when numbers are hidden or advanced description is off, so the gauges draw
        // without text.
        if (cfg.getHideHudNumbers() || !cfg.getAdvancedDescription()) return;
        boolean percent = cfg.getAdvancedDescriptionPercentage();
        // The width limits 64, 52 and 52 are handed to valueWithMaximum only in exact mode. The
        // float path has no width limit.
        String hpText = exact ? exactValueText(currentHealth, maxHealth, percent, mc.f_91062_, 64)
                : valueText(hpRatio, mc.f_91074_.m_21223_(), d.getMaxHealth(), percent);
        String kiText = exact ? exactValueText(currentEnergy, maxEnergy, percent, mc.f_91062_, 52)
                : valueText(energyRatio, d.getResources().getCurrentEnergy(), d.getMaxEnergy(), percent);
        String staminaText = exact ? exactValueText(currentStamina, maxStamina, percent, mc.f_91062_, 52)
                : valueText(staminaRatio, d.getResources().getCurrentStamina(), d.getMaxStamina(), percent);
        // The x and width given to textLeftOutside match each bar's drawLayer rectangle: health
        // 56/131, ki 64/98, stamina 56/79.
        int resourceTextX = ChampionsHudLayout.textLeftOutside(56, 131, RESOURCE_VALUE_GAP);
        drawStringOutside(g, mc, hpText, resourceTextX, ChampionsHudLayout.textY(31, 7, mc.f_91062_.f_92710_), HP_VALUE_COLOR);
        if (!SintoniaTelaLimpa.semKi())
            drawStringOutside(g, mc, kiText, ChampionsHudLayout.textLeftOutside(64, 98, RESOURCE_VALUE_GAP), ChampionsHudLayout.textY(KI_VALUE_TOP, 7, mc.f_91062_.f_92710_), KI_VALUE_COLOR);
        drawStringOutside(g, mc, staminaText, ChampionsHudLayout.textLeftOutside(56, 79, RESOURCE_VALUE_GAP), ChampionsHudLayout.textY(STAMINA_VALUE_TOP, 7, mc.f_91062_.f_92710_), STAMINA_VALUE_COLOR);
        // Release is always shown as a rounded percent, whatever the percentage setting. For
        // example, 0.456 shows "46%".
        drawCentered(g, mc, Math.round(releaseRatio * 100) + "%", ChampionsHudLayout.barCenter(56, 131), 17, RELEASE_VALUE_COLOR);
        String label = ComponentText.text("gui.dragonminez.character_stats.battle_power");
        // In exact mode the snapshot value is used, or the unavailable text if there is no
        // snapshot. Otherwise the float battle power is formatted.
        String power = exact ? battlePower == null ? ChampionsExactDisplay.unavailableText()
                : ChampionsExactDisplay.compact(battlePower) : formatBattlePower(d.getBattlePowerExact());
        drawCentered(g, mc, label, 99, 73, 0xFFB8EFFF);
        drawCentered(g, mc, power, 99, 84, 0xFFFFFFFF);
    }

    /**
     * In percentage mode 0.25 becomes "25%". Otherwise it shows "current/max" using
     * compactResourceNumber for both sides.
     */
    private static String valueText(float percent, float absolute, float max, boolean percentageMode) {
        return percentageMode ? Math.round(percent * 100f) + "%"
                : compactResourceNumber(absolute) + "/" + compactResourceNumber(Math.max(0f, max));
    }

    private static String exactValueText(BigDecimal current, BigDecimal maximum, boolean percentageMode,
            Font font, int maxWidth) {
        return current == null || maximum == null ? ChampionsExactDisplay.unavailableText()
                : ChampionsExactDisplay.valueWithMaximum(current, maximum, percentageMode, font, maxWidth);
    }

    static String compactExactNumber(BigDecimal value) {
        return ChampionsExactDisplay.compact(value);
    }

    static String compactResourceNumber(double value) {
        // NaN, infinities, zero and negatives all show "0".
        if (!Double.isFinite(value) || value <= 0.0)
            return "0";
        // Values below 1000 (e.g. 999.9) use the 4 / RoundingMode.DOWN arguments, while 1000 and
        // above use 2 / HALF_UP.
        return value < 1000.0d
                ? ChampionsExactDisplay.compact(BigDecimal.valueOf(value), 4, RoundingMode.DOWN)
                : ChampionsExactDisplay.compact(BigDecimal.valueOf(value), 2, RoundingMode.HALF_UP);
    }

    private static void drawStringOutside(GuiGraphics g, Minecraft mc, String text, int x, int y, int color) {
        // The reported rectangle is 1 pixel larger on each side to cover the border that
        // drawStringWithBorder adds.
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, x - 1, y - 1, mc.f_91062_.m_92895_(text) + 2,
                mc.f_91062_.f_92710_ + 2);
        TextUtil.drawStringWithBorder(g, mc.f_91062_, text, x, y, color);
    }

    private static void drawCentered(GuiGraphics g, Minecraft mc, String text, int centerX, int y, int color) {
        // Centers the reported box by subtracting half the text width from centerX, keeping the
        // same 1-pixel margin.
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, centerX - mc.f_91062_.m_92895_(text) / 2.0f - 1,
                y - 1, mc.f_91062_.m_92895_(text) + 2, mc.f_91062_.f_92710_ + 2);
        TextUtil.drawCenteredStringWithBorder(g, mc.f_91062_, text, centerX, y, color);
    }

    private static String formatBattlePower(double v) {
        // Negative, NaN or infinite battle power falls back to "0".
        return Double.isFinite(v) && v >= 0 ? ChampionsExactDisplay.compact(BigDecimal.valueOf(v)) : "0";
    }
    /**
     * Moves a fixed share of the remaining gap each step and snaps once the gap is under 0.002.
     * Example: from 0.5 toward 1.0 at 0.22 gives 0.61.
     */
    private static float approach(float current, float target, float speed) { return Math.abs(target - current) < 0.002f ? target : current + (target - current) * speed; }
    /**
     * Resolves a translation key to its localized string for the battle-power label.
     */
    private static final class ComponentText { private static String text(String key) { return Component.m_237115_(key).getString(); } }

    public static final IGuiOverlay HUD_CHAMPIONS = (gui, g, partialTick, screenWidth, screenHeight) -> {
        Minecraft minecraft = Minecraft.m_91087_();
        // Does nothing while f_92063_ is set, when no player exists, or when another HUD style is
        // selected.
        if (minecraft.f_91066_.f_92063_ || minecraft.f_91074_ == null || ConfigManager.getUserConfig().getHudStyle() != HudStyle.CHAMPIONS) return;
        StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).ifPresent(data -> {
            // Skips players without a created character, leaving the smoothing state untouched.
            if (!data.getStatus().isHasCreatedCharacter())
                return;
            Resources r = data.getResources();
            boolean exactIntegerDisplay = ChampionsExactDisplay.exact(minecraft.f_91074_);
            ChampionsNumericDisplayClientState.View displaySnapshot = ChampionsNumericDisplayClientState.get(minecraft.f_91074_);
            // A snapshot not flagged exact is treated as absent.
            if (displaySnapshot != null && !displaySnapshot.exact())
                displaySnapshot = null;
            // In exact mode, a missing or unavailable snapshot triggers a resync request. The
            // frame then renders with null values, which the text shows as unavailable.
            if (exactIntegerDisplay && (displaySnapshot == null
                    || ChampionsNumericDisplayClientState.isSnapshotUnavailable(minecraft.f_91074_))) {
                ChampionsNumericDisplayClientState.requestResync(minecraft.f_91074_);
                displaySnapshot = null;
            }
            // In exact mode these maxima are unused, because the ratios come from the snapshot.
            // The float path floors them at 1.
            float mh = exactIntegerDisplay ? 1f : Math.max(1f, (float) minecraft.f_91074_.m_21133_(Attributes.f_22276_));
            float mk = exactIntegerDisplay ? 1f : Math.max(1f, data.getMaxEnergy());
            float ms = exactIntegerDisplay ? 1f : Math.max(1f, data.getMaxStamina());
            BigDecimal displayMaxHealth = displaySnapshot == null ? null : displaySnapshot.maxHealth();
            BigDecimal displayCurrentHealth = displaySnapshot == null ? null : displaySnapshot.currentHealth();
            BigDecimal displayMaxKi = displaySnapshot == null ? null : displaySnapshot.maxKi();
            BigDecimal displayCurrentKi = displaySnapshot == null ? null : displaySnapshot.currentKi();
            BigDecimal displayMaxStamina = displaySnapshot == null ? null : displaySnapshot.maxStamina();
            BigDecimal displayCurrentStamina = displaySnapshot == null ? null : displaySnapshot.currentStamina();
            BigDecimal displayBattlePower = displaySnapshot == null ? null : displaySnapshot.battlePower();
            float hpR = exactIntegerDisplay
                    ? ChampionsExactDisplay.ratio(displayCurrentHealth, displayMaxHealth)
                    : fraction(minecraft.f_91074_.m_21223_(), mh);
            float kiR = exactIntegerDisplay ? ChampionsExactDisplay.ratio(displayCurrentKi, displayMaxKi)
                    : fraction(r.getCurrentEnergy(), mk);
            float staminaR = exactIntegerDisplay ? ChampionsExactDisplay.ratio(displayCurrentStamina, displayMaxStamina)
                    : fraction(r.getCurrentStamina(), ms);
            // Power release and action charge are read on a 0–100 scale. For example, 75 becomes
            // 0.75 after clamping.
            float releaseR = Mth.m_14036_(r.getPowerRelease() / 100f, 0f, 1f);
            float transformR = Mth.m_14036_(r.getActionCharge() / 100f, 0f, 1f);

            // On the first frame or a new player UUID, the bars jump straight to the targets
            // instead of animating from the previous player's values.
            if (!minecraft.f_91074_.m_20148_().equals(lastPlayer) || lastTick == Integer.MIN_VALUE) {
                hp = hpR;
                ki = kiR;
                stamina = staminaR;
                release = releaseR;
                transform = transformR;
                lastPlayer = minecraft.f_91074_.m_20148_();
            } else if (lastTick != minecraft.f_91074_.f_19797_) {
                float speed = 0.22f;
                hp = approach(hp, hpR, speed);
                ki = approach(ki, kiR, speed);
                stamina = approach(stamina, staminaR, speed);
                release = approach(release, releaseR, 0.18f);
                transform = approach(transform, transformR, 0.18f);
            }
            lastTick = minecraft.f_91074_.f_19797_;

            // The user scale is clamped to 0.5–3.0 before the density factor multiplies it, so the
            // final scale can fall outside that range.
            float scale = Mth.m_14036_(ConfigManager.getUserConfig().getChampionsHudScale(), 0.5f, 3.0f) * ChampionsHudDensity.factor();
            int x = ConfigManager.getUserConfig().getChampionsHudPosX();
            int y = ConfigManager.getUserConfig().getChampionsHudPosY();

            // The push here must be matched by the pop at the end. Everything below is drawn in
            // HUD-local coordinates from (x, y).
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0);
            g.m_280168_().m_85841_(scale, scale, 1);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1, 1, 1, 1);

            // The background goes first so gauges and text draw over it. Its reported bounds are
            // narrower than the 256x256 texture.
            g.m_280163_(BACKGROUND, 0, 0, 0, 0, 256, 256, 256, 256);
            ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, 0, 9, 198, 74);

            // Renderer fill progression contracts:
            // Health = 0, Ki = ENERGY_FILL_MODE, Stamina = 0, Transform = 2, Release = 2
            drawLayer(g, HEALTH, 56, 20, 131, 20, FILL_LEFT_TO_RIGHT, hp);
            // When SintoniaTelaLimpa.semKi() returns true, both the ki gauge and the ki text are
            // skipped.
            if (!SintoniaTelaLimpa.semKi())
                drawLayer(g, ENERGY, 64, 24, 98, 24, ENERGY_FILL_MODE, ki);
            drawLayer(g, STAMINA, 56, 29, 79, 29, FILL_LEFT_TO_RIGHT, stamina);
            drawLayer(g, TRANSFORM, 7, 51, 23, 30, FILL_BOTTOM_TO_TOP, transform);
            drawLayer(g, RELEASE, 1, 0, 64, 68, FILL_BOTTOM_TO_TOP, release);
            // Drawn last, so the text sits above every gauge layer.
            drawValues(g, minecraft, data, hpR, kiR, staminaR, releaseR, displayCurrentHealth, displayMaxHealth,
                    displayCurrentKi, displayMaxKi, displayCurrentStamina, displayMaxStamina, displayBattlePower,
                    exactIntegerDisplay);

            // Restores blend and pose state so later overlays are not drawn scaled or translated.
            RenderSystem.disableBlend();
            g.m_280168_().m_85849_();
        });
    };
}
