/*
 * Holds a per-thread opacity that menu code multiplies into its alpha through apply; begin sets it
 * and end resets it to 1. runOpaque opens a scope in which apply returns alpha untouched and the
 * shader alpha is forced to 1. Both are restored afterwards, including the outer flag when scopes
 * are nested.
 */
package com.dragonminez.client.gui.character.util;

import com.mojang.blaze3d.systems.RenderSystem;

public final class MenuFadeContext {

    private static final ThreadLocal<Float> OPACITY = ThreadLocal.withInitial(() -> 1.0F);
    private static final ThreadLocal<Boolean> OPAQUE_SCOPE = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private MenuFadeContext() {}

    public static void begin(float fade) {
        // The fade is clamped to 0..1, so 1.4 is stored as 1.0.
        OPACITY.set(Math.max(0.0F, Math.min(1.0F, fade)));
    }

    public static void end() {
        OPACITY.remove();
    }

    public static float apply(float alpha) {
        return OPAQUE_SCOPE.get() ? alpha : alpha * OPACITY.get();
    }

    public static void runOpaque(Runnable render) {
        if (render == null) {
            return;
        }
        boolean wasOpaque = OPAQUE_SCOPE.get();
        float[] previous = RenderSystem.getShaderColor().clone();
        OPAQUE_SCOPE.set(true);
        try {
            RenderSystem.setShaderColor(previous[0], previous[1], previous[2], 1.0F);
            render.run();
        } finally {
            RenderSystem.setShaderColor(previous[0], previous[1], previous[2], previous[3]);
            if (wasOpaque) {
                OPAQUE_SCOPE.set(true);
            } else {
                OPAQUE_SCOPE.remove();
            }
        }
    }
}
