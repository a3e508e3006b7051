/*
 * Thin entry points returning the light render types built by PecaRenderTypes for a given texture
 * location, each a direct delegation.
 */
package com.dragonminez.champions.divino.visual.peca;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class LuzTipos {

    private LuzTipos() {
    }

    public static RenderType naOrdem(ResourceLocation lumen) {
        return PecaRenderTypes.luzNaOrdem(lumen);
    }

    public static RenderType soma(ResourceLocation lumen) {
        return PecaRenderTypes.luzSoma(lumen);
    }
}
