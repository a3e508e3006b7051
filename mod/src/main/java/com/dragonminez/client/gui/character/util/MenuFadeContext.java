package com.dragonminez.client.gui.character.util;

import com.mojang.blaze3d.systems.RenderSystem;

/** Thread-local opacity for fading menu rendering. */
public final class MenuFadeContext {
    /**
     * Per thread, so a fade set on one thread never dims rendering on another.
     */
    private static final ThreadLocal<Float> OPACITY = ThreadLocal.withInitial(() -> 1F);
    private static final ThreadLocal<Boolean> OPAQUE_SCOPE = ThreadLocal.withInitial(() -> false);

    private MenuFadeContext() {
    }

    public static void begin(float opacity) {
        OPACITY.set(Math.max(0F, Math.min(1F, opacity)));
    }

    public static void end() {
        // Removing the value restores the default opacity of 1.
        OPACITY.remove();
    }

    public static float apply(float alpha) {
        return OPAQUE_SCOPE.get() ? alpha : alpha * OPACITY.get();
    }

    /**
     * Runs the render with the shader color alpha forced to 1 and {@link #apply(float)} leaving alpha unchanged,
     * then restores the previous shader color and scope.
     */
    public static void runOpaque(Runnable render) {
        if (render == null) {
            return;
        }
        boolean wasOpaque = OPAQUE_SCOPE.get();
        // Copied so the restore uses the color from before the render, whatever the render
        // changes.
        float[] previous = RenderSystem.getShaderColor().clone();
        OPAQUE_SCOPE.set(true);
        try {
            RenderSystem.setShaderColor(previous[0], previous[1], previous[2], 1F);
            render.run();
        } finally {
            RenderSystem.setShaderColor(previous[0], previous[1], previous[2], previous[3]);
            // Restores the outer scope, so nested calls stay opaque until the outermost one ends.
            if (wasOpaque) {
                OPAQUE_SCOPE.set(true);
            } else {
                OPAQUE_SCOPE.remove();
            }
        }
    }
}
