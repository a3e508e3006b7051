/*
 * Draws the Champions-style status HUD as a Forge overlay. HUD_CHAMPIONS checks that the GUI is
 * shown and the Champions style is selected, then passes the player's stats to renderChampions.
 * That method takes either live float stats or an exact BigDecimal snapshot from
 * ChampionsNumericDisplayClientState and turns them into 0–1 fill targets. It eases static fill
 * fractions toward those targets once per player tick. Bar layers are drawn through drawLayer and
 * text through drawValues, all under one translated and scaled pose, and each textured layer and
 * text box is reported to ChampionsHudBounds as a screen-space rectangle.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsHudDensity;
import com.dragonminez.champions.client.ChampionsNumericDisplayClientState;
import com.dragonminez.client.util.ChampionsExactDisplay;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralUserConfig;
import com.dragonminez.common.config.HudStyle;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Status;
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
    static final int ENERGY_FILL_MODE = FILL_LEFT_TO_RIGHT;
    private static final int HP_VALUE_COLOR = 0xFF5DFF84;
    private static final int KI_VALUE_COLOR = 0xFF5CE8FF;
    private static final int STAMINA_VALUE_COLOR = 0xFFFFD75E;
    private static final int RELEASE_VALUE_COLOR = 0xFFFFC8F7;
    private static final int RESOURCE_VALUE_GAP = 10;
    /**
     * The ki text row's top is 47 and the stamina row's top is 10 below it, at 57; both are passed
     * to textY as the bar's opaque top.
     */
    private static final int KI_VALUE_TOP = 31 + 16;
    private static final int STAMINA_VALUE_TOP = KI_VALUE_TOP + 10;
    private static final ResourceLocation BACKGROUND = texture("background");
    private static final ResourceLocation HEALTH = texture("health");
    private static final ResourceLocation ENERGY = texture("energy");
    private static final ResourceLocation STAMINA = texture("stamina");
    private static final ResourceLocation TRANSFORM = texture("transform");
    private static final ResourceLocation RELEASE = texture("release");
    /**
     * These are the displayed fill fractions (0–1), kept between frames so that bars ease toward
     * their targets; lastTick and lastPlayer decide whether to ease or snap.
     */
    private static float hp;
    private static float ki;
    private static float stamina;
    private static float release;
    private static float transform;
    /**
     * Integer.MIN_VALUE means no frame has been rendered yet, which forces the first render to
     * snap.
     */
    private static int lastTick = Integer.MIN_VALUE;
    private static UUID lastPlayer;

    private ChampionsHUD() {}

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/hud/champions/" + name + ".png");
    }

    /**
     * Divides by at least 1, so a zero or negative maximum cannot give infinity or NaN; e.g. 15 of
     * 20 gives 0.75, while 5 of 0 gives 5/1, clamped to 1.
     */
    private static float fraction(float value, float max) {
        return Mth.clamp(value / Math.max(1.0F, max), 0.0F, 1.0F);
    }

    /**
     * Each layer texture holds a base image in rows 0..height-1 and a fill image directly below
     * it, starting at row height; the base is always drawn whole, then a strip of the fill is
     * drawn over the same spot.
     */
    static void drawLayer(GuiGraphics g, ResourceLocation texture, int x, int y, int width, int height,
                          int fillMode, float fraction) {
        float safe = Mth.clamp(fraction, 0.0F, 1.0F);
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, x, y, width, height);
        g.blit(texture, x, y, 0.0F, 0.0F, width, height, 256, 256);
        int visible = visiblePixels(width, safe);
        int visibleHeight = visiblePixels(height, safe);
        // Fill modes: 0 shows the left part of the fill image, 1 the right part, 2 the bottom part
        // and 3 the top part. Any other value, or a fraction that rounds to zero pixels, leaves
        // only the base image.
        if (fillMode == FILL_LEFT_TO_RIGHT && visible > 0) {
            g.blit(texture, x, y, 0.0F, height, visible, height, 256, 256);
        } else if (fillMode == FILL_RIGHT_TO_LEFT && visible > 0) {
            int offset = sourceOffset(width, visible, fillMode);
            g.blit(texture, x + offset, y, offset, height, visible, height, 256, 256);
        } else if (fillMode == FILL_BOTTOM_TO_TOP && visibleHeight > 0) {
            int offset = sourceOffset(height, visibleHeight, fillMode);
            // Example: a 30-pixel-tall transform layer at fraction 0.5 has visibleHeight 15 and
            // offset 15, so screen rows 15–29 are drawn from source rows 45–59.
            g.blit(texture, x, y + offset, 0.0F, height + offset, width, visibleHeight, 256, 256);
        } else if (fillMode == (FILL_BOTTOM_TO_TOP + 1) && visibleHeight > 0) {
            g.blit(texture, x, y, 0.0F, height, width, visibleHeight, 256, 256);
        }
    }

    /**
     * Rounds span × fraction to the nearest pixel and clamps it to 0..span; e.g. the 131-pixel
     * health bar at 0.5 shows 66 pixels, because 65.5 rounds up.
     */
    static int visiblePixels(int span, float fraction) {
        return net.minecraft.util.Mth.clamp(Math.round(span * net.minecraft.util.Mth.clamp(fraction, 0.0F, 1.0F)),
                0, span);
    }

    /**
     * For right- or bottom-anchored fills, the drawn strip starts span − visible pixels in, so it
     * ends flush with the far edge; all other modes start at 0.
     */
    static int sourceOffset(int span, int visible, int fillMode) {
        return fillMode == FILL_RIGHT_TO_LEFT || fillMode == FILL_BOTTOM_TO_TOP ? span - visible : 0;
    }

    private static void drawValues(GuiGraphics g, Minecraft mc, StatsData data, float hp, float ki, float stamina,
                                   float release, BigDecimal exactHp, BigDecimal exactMaxHp, BigDecimal exactKi,
                                   BigDecimal exactMaxKi, BigDecimal exactStamina, BigDecimal exactMaxStamina,
                                   BigDecimal exactBattlePower, boolean exact) {
        GeneralUserConfig user = ConfigManager.getUserConfig();
        // Nothing is drawn when numbers are hidden or advanced descriptions are off; the
        // percentage flag then chooses between percent text and current/max text.
        if (user.getHideHudNumbers() || !user.getAdvancedDescription()) return;

        boolean percent = user.getAdvancedDescriptionPercentage();
        // In exact mode, snapshot values are formatted with a pixel width handed to
        // valueWithMaximum (64 for health, 52 for ki and stamina); otherwise the live float stats
        // are used.
        String hpText = exact ? exactValueText(exactHp, exactMaxHp, percent, mc.font, 64)
                : valueText(hp, mc.player.getHealth(), data.getMaxHealth(), percent);
        String kiText = exact ? exactValueText(exactKi, exactMaxKi, percent, mc.font, 52)
                : valueText(ki, data.getResources().getCurrentEnergy(), data.getMaxEnergy(), percent);
        String staminaText = exact ? exactValueText(exactStamina, exactMaxStamina, percent, mc.font, 52)
                : valueText(stamina, data.getResources().getCurrentStamina(), data.getMaxStamina(), percent);

        // Each value sits 10 pixels right of its bar's end and is centred on a 7-pixel band; e.g.
        // health text starts at x 56+131+10 = 197, and with a 9-pixel line height its y is 31 +
        // floorDiv(-2, 2) = 30.
        drawStringOutside(g, mc, hpText,
                ChampionsHudLayout.textLeftOutside(56, 131, RESOURCE_VALUE_GAP),
                ChampionsHudLayout.textY(31, 7, mc.font.lineHeight), HP_VALUE_COLOR);
        drawStringOutside(g, mc, kiText,
                ChampionsHudLayout.textLeftOutside(64, 98, RESOURCE_VALUE_GAP),
                ChampionsHudLayout.textY(KI_VALUE_TOP, 7, mc.font.lineHeight), KI_VALUE_COLOR);
        drawStringOutside(g, mc, staminaText,
                ChampionsHudLayout.textLeftOutside(56, 79, RESOURCE_VALUE_GAP),
                ChampionsHudLayout.textY(STAMINA_VALUE_TOP, 7, mc.font.lineHeight), STAMINA_VALUE_COLOR);
        // Power release is shown as a rounded percentage, centred above the health bar at x 56 +
        // 65 = 121.
        drawCentered(g, mc, Math.round(release * 100) + "%",
                ChampionsHudLayout.barCenter(56, 131), 17, RELEASE_VALUE_COLOR);

        String label = ComponentText.text("gui.dragonminez.character_stats.battle_power");
        // A missing snapshot battle power shows the unavailable text instead of falling back to
        // the float value.
        String battlePower = exact
                ? exactBattlePower == null ? ChampionsExactDisplay.unavailableText()
                        : ChampionsExactDisplay.compact(exactBattlePower)
                : formatBattlePower(data.getBattlePowerExact());
        drawCentered(g, mc, label, 99, 73, 0xFFB8EFFF);
        drawCentered(g, mc, battlePower, 99, 84, 0xFFFFFFFF);
    }

    /**
     * Percent mode uses the clamped fill fraction, so a value above its maximum still reads 100%;
     * the count form floors the maximum at 0.
     */
    private static String valueText(float fraction, float current, float max, boolean percent) {
        return percent ? Math.round(fraction * 100) + "%"
                : compactResourceNumber(current) + "/" + compactResourceNumber(Math.max(0.0F, max));
    }

    private static String exactValueText(BigDecimal current, BigDecimal maximum, boolean percent,
                                          Font font, int width) {
        return current == null || maximum == null ? ChampionsExactDisplay.unavailableText()
                : ChampionsExactDisplay.valueWithMaximum(current, maximum, percent, font, width);
    }

    static String compactExactNumber(BigDecimal value) {
        return ChampionsExactDisplay.compact(value);
    }

    /**
     * Non-finite, zero and negative values all read "0". Values below 1000 go to compact with 4
     * and RoundingMode.DOWN, and larger ones with 2 and RoundingMode.HALF_UP.
     */
    static String compactResourceNumber(double value) {
        if (!Double.isFinite(value) || value <= 0.0D) return "0";
        return value < 1_000.0D
                ? ChampionsExactDisplay.compact(BigDecimal.valueOf(value), 4, RoundingMode.DOWN)
                : ChampionsExactDisplay.compact(BigDecimal.valueOf(value), 2, RoundingMode.HALF_UP);
    }

    private static void drawStringOutside(GuiGraphics g, Minecraft mc, String value, int x, int y, int color) {
        // The reported box is padded by one pixel on each side to take in the text border.
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, x - 1, y - 1,
                mc.font.width(value) + 2, mc.font.lineHeight + 2);
        TextUtil.drawStringWithBorder(g, mc.font, value, x, y, color);
    }

    private static void drawCentered(GuiGraphics g, Minecraft mc, String value, int center, int y, int color) {
        // The left edge is the centre minus half the measured text width, computed in float so
        // that odd widths keep their half pixel, then padded by one pixel.
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, center - mc.font.width(value) / 2.0F - 1.0F,
                y - 1, mc.font.width(value) + 2, mc.font.lineHeight + 2);
        TextUtil.drawCenteredStringWithBorder(g, mc.font, value, center, y, color);
    }

    /**
     * Negative or non-finite battle power reads "0".
     */
    private static String formatBattlePower(double value) {
        return Double.isFinite(value) && value >= 0.0D ? ChampionsExactDisplay.compact(BigDecimal.valueOf(value)) : "0";
    }

    /**
     * Moves the given share of the remaining gap on each call and snaps to the target once within
     * 0.002; e.g. from 0 toward 1 at 0.22, the value goes to 0.22, then 0.3916.
     */
    private static float approach(float current, float target, float amount) {
        return Math.abs(target - current) < 0.002F ? target : current + (target - current) * amount;
    }

    private static void renderChampions(Minecraft mc, GuiGraphics g, StatsData data) {
        Status status = data.getStatus();
        // No HUD is drawn until the character has been created.
        if (!status.isHasCreatedCharacter()) return;
        Resources r = data.getResources();
        boolean exact = ChampionsExactDisplay.exact(mc.player);
        var receivedView = ChampionsNumericDisplayClientState.get(mc.player);
        var exactView = receivedView != null && receivedView.exact() ? receivedView : null;
        // In exact mode, a snapshot that is missing, not marked exact, or flagged unavailable
        // triggers a resync request. The exact values then stay null, so the text shows the
        // unavailable form.
        if (exact && (exactView == null
                || ChampionsNumericDisplayClientState.isSnapshotUnavailable(mc.player))) {
            ChampionsNumericDisplayClientState.requestResync(mc.player);
            exactView = null;
        }
        // In exact mode these float maxima are set to 1 and the bars take their ratios from the
        // snapshot instead; otherwise each maximum is floored at 1.
        float maxHp = exact ? 1.0F : Math.max(1.0F, (float) mc.player.getAttributeValue(Attributes.MAX_HEALTH));
        float maxKi = exact ? 1.0F : Math.max(1.0F, data.getMaxEnergy());
        float maxStamina = exact ? 1.0F : Math.max(1.0F, data.getMaxStamina());
        BigDecimal exactMaxHp = exactView == null ? null : exactView.maxHealth();
        BigDecimal exactHp = exactView == null ? null : exactView.currentHealth();
        BigDecimal exactMaxKi = exactView == null ? null : exactView.maxKi();
        BigDecimal exactKi = exactView == null ? null : exactView.currentKi();
        BigDecimal exactMaxStamina = exactView == null ? null : exactView.maxStamina();
        BigDecimal exactStamina = exactView == null ? null : exactView.currentStamina();
        float hpTarget = exact ? ChampionsExactDisplay.ratio(exactHp, exactMaxHp)
                : fraction(mc.player.getHealth(), maxHp);
        float kiTarget = exact ? ChampionsExactDisplay.ratio(exactKi, exactMaxKi)
                : fraction(r.getCurrentEnergy(), maxKi);
        float staminaTarget = exact ? ChampionsExactDisplay.ratio(exactStamina, exactMaxStamina)
                : fraction(r.getCurrentStamina(), maxStamina);
        // Power release and action charge are read as percentages, so 50 becomes 0.5, and values
        // outside 0–100 are clamped.
        float releaseTarget = Mth.clamp(r.getPowerRelease() / 100.0F, 0.0F, 1.0F);
        float transformTarget = Mth.clamp(r.getActionCharge() / 100.0F, 0.0F, 1.0F);

        // Easing continues only for the same player after an earlier frame; the first frame, or a
        // different player, snaps every fraction straight to its target.
        if (mc.player.getUUID().equals(lastPlayer) && lastTick != Integer.MIN_VALUE) {
            // Stepping only when tickCount changes ties the easing speed to game ticks rather than
            // frame rate. Resource bars close 22% of the gap per tick, while release and transform
            // close 18%.
            if (lastTick != mc.player.tickCount) {
                hp = approach(hp, hpTarget, 0.22F);
                ki = approach(ki, kiTarget, 0.22F);
                stamina = approach(stamina, staminaTarget, 0.22F);
                release = approach(release, releaseTarget, 0.18F);
                transform = approach(transform, transformTarget, 0.18F);
            }
        } else {
            hp = hpTarget;
            ki = kiTarget;
            stamina = staminaTarget;
            release = releaseTarget;
            transform = transformTarget;
            lastPlayer = mc.player.getUUID();
        }
        lastTick = mc.player.tickCount;

        // The user scale is clamped to 0.5–3, then multiplied by the density factor. Translating
        // before scaling keeps the configured position in unscaled screen pixels, while every HUD
        // coordinate below is scaled.
        float scale = Mth.clamp(ConfigManager.getUserConfig().getChampionsHudScale(), 0.5F, 3.0F)
                * ChampionsHudDensity.factor();
        int x = ConfigManager.getUserConfig().getChampionsHudPosX();
        int y = ConfigManager.getUserConfig().getChampionsHudPosY();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The shader colour is reset to opaque white so that an earlier tint does not colour the
        // layers.
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

        // The background blits the full 256×256 texture, but only the 198×74 region at (0, 9) is
        // reported as occupied.
        g.blit(BACKGROUND, 0, 0, 0.0F, 0.0F, 256, 256, 256, 256);
        ChampionsHudBounds.report(HudStyle.CHAMPIONS, g, 0, 9, 198, 74);
        drawLayer(g, HEALTH, 56, 20, 131, 20, FILL_LEFT_TO_RIGHT, hp);
        drawLayer(g, ENERGY, 64, 24, 98, 24, ENERGY_FILL_MODE, ki);
        drawLayer(g, STAMINA, 56, 29, 79, 29, FILL_LEFT_TO_RIGHT, stamina);
        drawLayer(g, TRANSFORM, 7, 51, 23, 30, FILL_BOTTOM_TO_TOP, transform);
        drawLayer(g, RELEASE, 1, 0, 64, 68, FILL_BOTTOM_TO_TOP, release);
        // Text gets the unsmoothed targets, so numbers and percentages change at once while the
        // bars are still easing.
        drawValues(g, mc, data, hpTarget, kiTarget, staminaTarget, releaseTarget,
                exactHp, exactMaxHp, exactKi, exactMaxKi, exactStamina, exactMaxStamina,
                exactView == null ? null : exactView.battlePower(), exact);
        RenderSystem.disableBlend();
        // Popping the pose keeps this translation and scale from carrying into later drawing.
        g.pose().popPose();
    }

    private static final class ComponentText {
        private static String text(String key) {
            return Component.translatable(key).getString();
        }
    }

    /**
     * Skips rendering when the GUI is hidden, there is no player, or another HUD style is
     * selected; a player without the stats capability gets nothing drawn.
     */
    public static final IGuiOverlay HUD_CHAMPIONS = (gui, guiGraphics, partialTick, w, h) -> {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null
                || ConfigManager.getUserConfig().getHudStyle() != HudStyle.CHAMPIONS) return;
        StatsProvider.get(StatsCapability.INSTANCE, mc.player).ifPresent(data -> renderChampions(mc, guiGraphics, data));
    };
}
