/*
 * Installs the core's client callbacks once and fans tick, render and reload events out to the
 * trail and companion renderers and the native resources. CosmeticosCliente reaches it only after
 * its core check.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaCosmetica;
import com.dragonminez.champions.cosmeticos.CosmeticosRastroDeVoo;
import com.dragonminez.client.render.PortraitRenderContext;

import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;

/** Wiring dos registros client-side do core — montado só com o core presente. */
final class CosmeticosNucleo {
    /**
     * Makes instalar idempotent, so a second call does not register the runner, listener or hooks
     * again.
     */
    private static boolean instalado;

    private CosmeticosNucleo() {
    }

    static void instalar() {
        if (instalado) {
            return;
        }
        instalado = true;
        CosmeticsClientApi.portraitRunner(PortraitRenderContext::run);
        // Only a null player from the core listener triggers
        // CosmeticNativeResources.resetPlayers(); non-null players are ignored here.
        CosmeticsClientApi.addListener(player -> {
            if (player == null) {
                CosmeticNativeResources.resetPlayers();
            }
        });
        CosmeticosRastroDeVoo.instalar(CosmeticTrailRenderer::substitui);
        AuraSilhuetaCosmetica.registrar(CosmeticAuraResolver::aura);
    }

    static void tick(TickEvent.ClientTickEvent event) {
        // Ticks trail before companion, while render runs companion before trail.
        CosmeticTrailRenderer.tick(event);
        CosmeticCompanionRenderer.tick(event);
    }

    static void render(RenderLevelStageEvent event) {
        CosmeticCompanionRenderer.render(event);
        CosmeticTrailRenderer.render(event);
    }

    static void recursos(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(CosmeticNativeResources.INSTANCE);
    }
}
