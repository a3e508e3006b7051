/*
 * Scales and draws full-screen colour washes for fight flashes, and decides whether an impact
 * frame may be claimed. wash() clamps an alpha to 1, returns zero when the user config turns
 * cinematic screen effects off, and then multiplies by k(). k() drops to HIDDEN_CAP when hidden()
 * or the fight camera's reduced motion is on. fullScreen() turns that strength into an alpha byte
 * and fills a rectangle from the origin. Exceptions from the fight, impact-frame and config code
 * become fixed fallback values instead of propagating.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.fight.client.FightScreen;
import com.dragonminez.client.systems.impactframes.ImpactFramesHandler;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class ChampionsFlash {

    /**
     * Plain 24-bit RGB with no alpha byte; fullScreen() supplies the alpha.
     */
    public static final int WARM_WHITE = 0xFFFAEC;
    public static final float HIDDEN_CAP = 0.30F;

    private ChampionsFlash() {
    }

    public static boolean hidden() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91066_ != null && mc.f_91066_.m_231935_().m_231551_();
    }

    /** Flash strength multiplier, capped when hidden() or reduced motion is active. */
    public static float k() {
        // Example: hidden() true and alpha 0.5 gives 0.5 × 0.30 = 0.15.
        return hidden() || movimentoReduzido() ? HIDDEN_CAP : 1.0F;
    }

    private static boolean movimentoReduzido() {
        try {
            // Only RuntimeException is caught here, unlike frameAllowed(), so a failure counts as
            // reduced motion being off and strength stays at 1.0.
            return FightCamera.reducedMotion();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean frameAllowed() {
        try {
            return FightScreen.impactFramesOn();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean claimFrame() {
        if (!frameAllowed()) {
            return false;
        }

        try {
            // A failed yield is ignored, so claimFrame() still returns true whenever
            // frameAllowed() did.
            ImpactFramesHandler.yieldToFightFrame();
        } catch (RuntimeException | LinkageError ignored) {
        }

        return true;
    }

    public static float wash(float alpha) {
        // Written as a negation so that NaN is also rejected along with zero and negatives.
        if (!(alpha > 0.0F)) {
            return 0.0F;
        }

        boolean effects;
        try {
            effects = ConfigManager.getUserConfig().getCinematicScreenEffects();
        } catch (RuntimeException ignored) {
            // An unreadable config counts as effects being on.
            effects = true;
        }
        if (!effects) {
            return 0.0F;
        }

        return Math.min(1.0F, alpha) * k();
    }

    public static void fullScreen(GuiGraphics g, float alpha, int rgb) {
        float strength = wash(alpha);
        // Example: alpha 0.5 with the 0.30 cap gives 0.15 × 255 = 38.25, which rounds to 38
        // (0x26), so WARM_WHITE is drawn as 0x26FFFAEC.
        int alphaByte = Math.round(strength * 255.0F);
        if (alphaByte <= 0) {
            return;
        }

        // rgb is masked to 24 bits, so any alpha passed in by the caller is replaced by the
        // computed byte.
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), (alphaByte << 24) | (rgb & 0xFFFFFF));
    }
}
