package com.dragonminez.client.gui.hud;

/**
 * The charge overlay of a technique being charged: how full the charge is shown, eased towards
 * the real charge so it fills smoothly.
 */
public final class TechniqueChargeOverlay {
    /** Share of the gap closed each frame. */
    public static final float EASE = 0.25F;

    private static float shown;
    private static float flash;

    private TechniqueChargeOverlay() {
    }

    /** Moves the shown charge towards the real one (0 to 1); a full charge flashes once. */
    public static float update(float charge) {
        float target = Math.max(0.0F, Math.min(1.0F, charge));
        if (target >= 1.0F && shown < 1.0F) {
            flash = 1.0F;
        }
        shown += (target - shown) * EASE;
        if (Math.abs(target - shown) < 0.001F) {
            shown = target;
        }
        flash *= 0.85F;
        return shown;
    }

    public static float shown() {
        return shown;
    }

    public static float flash() {
        return flash;
    }

    /** Drops the shown charge and flash, as a cinematic takes over the screen. */
    public static void resetPresentation() {
        shown = 0.0F;
        flash = 0.0F;
    }
}
