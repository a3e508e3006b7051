/*
 * Connects the client cosmetics pieces and forwards client events to them. instalar hooks portrait
 * rendering, a player listener that resets native resources when it receives null, the
 * flight-trail substitute, the aura resolver and the Armourers integration. tick, render and
 * recursos pass client tick, level render and resource reload events on to the renderers and the
 * resource registry.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCosmetica;
import com.dragonminez.champions.cosmeticos.CosmeticosRastroDeVoo;
import com.dragonminez.client.render.PortraitRenderContext;

import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

final class CosmeticosNucleo {
    private static boolean instalado;
    private CosmeticosNucleo() {}

    static void instalar() {
        // Only the first call registers anything, so the hooks and listener are not added twice.
        if (instalado) return;
        instalado = true;
        CosmeticsClientApi.portraitRunner(PortraitRenderContext::run);
        CosmeticsClientApi.addListener(player -> {
            if (player == null) CosmeticNativeResources.resetPlayers();
        });
        CosmeticosRastroDeVoo.instalar(CosmeticTrailRenderer::substitui);
        AuraSilhuetaCosmetica.registrar(CosmeticAuraResolver::aura);
        ArmourersCosmeticosCliente.instalar();
    }

    static void tick(TickEvent.ClientTickEvent event) {
        CosmeticTrailRenderer.tick(event);
        CosmeticCompanionRenderer.tick(event);
    }

    static void render(RenderLevelStageEvent event) {
        CosmeticCompanionRenderer.render(event);
        CosmeticTrailRenderer.render(event);
    }

    /**
     * The native resources instance is registered for reloads, so its data is refreshed whenever
     * client resources reload.
     */
    static void recursos(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(CosmeticNativeResources.INSTANCE);
    }
}
