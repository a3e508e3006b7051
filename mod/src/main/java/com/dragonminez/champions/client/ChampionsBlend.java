/*
 * Helpers that bind a shader and set a blend mode for overlay drawing. prime binds the supplier's
 * shader and applies a default BlendMode. The additive, additiveSeparate, translucent and invert
 * helpers each call prime first, then enable blending and set their own function.
 * restoreVanillaCache leaves blending disabled and sets the standard source-alpha blend function.
 */
package com.dragonminez.champions.client;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;

public final class ChampionsBlend {
    private ChampionsBlend() {
    }

    /**
     * Returns the shader that ends up bound, which may be null. In that case the two per-instance
     * calls are skipped.
     */
    public static ShaderInstance prime(Supplier<ShaderInstance> shader) {
        RenderSystem.setShader(shader);
        ShaderInstance instance = RenderSystem.getShader();
        new BlendMode().m_85526_();
        if (instance != null) {
            instance.m_173363_();
            instance.m_173362_();
        }
        return instance;
    }

    public static ShaderInstance additive(Supplier<ShaderInstance> shader) {
        ShaderInstance instance = prime(shader);
        RenderSystem.enableBlend();
        // GL_SRC_ALPHA, GL_ONE
        RenderSystem.blendFunc(770, 1);
        return instance;
    }

    public static ShaderInstance additiveSeparate(Supplier<ShaderInstance> shader) {
        ShaderInstance instance = prime(shader);
        RenderSystem.enableBlend();
        // colour: GL_SRC_ALPHA, GL_ONE; alpha: GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        RenderSystem.blendFuncSeparate(770, 1, 1, 771);
        return instance;
    }

    public static ShaderInstance translucent(Supplier<ShaderInstance> shader) {
        ShaderInstance instance = prime(shader);
        RenderSystem.enableBlend();
        // Uses the default source-alpha / one-minus-source-alpha function.
        RenderSystem.defaultBlendFunc();
        return instance;
    }

    public static void restoreVanillaCache() {
        // The default BlendMode is applied first, then the explicit alpha-blend mode, before the
        // RenderSystem function is reset and blending is turned off.
        new BlendMode().m_85526_();
        // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD
        new BlendMode(770, 771, 32774).m_85526_();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    // Blends as source * (1 - destination colour) with the destination discarded,
    // inverting the colour beneath a white source.
    public static ShaderInstance invert() {
        ShaderInstance instance = prime(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(775, 0);
        return instance;
    }
}
