/*
 * Rebuilds the Champions form meshes on each client resource reload by registering, on the
 * client-side mod event bus, a listener that passes the reload's resource manager to
 * ChampionsFormMeshResources.recarregar.
 */
package com.dragonminez.champions.forms.mesh;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registra o recarregamento dos meshes no reload de resources do cliente. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ChampionsFormMeshReload {
    private ChampionsFormMeshReload() {}

    @SubscribeEvent
    public static void registrar(RegisterClientReloadListenersEvent event) {
        // The cast makes the lambda a ResourceManagerReloadListener, so it receives the resource
        // manager during the reload's apply stage.
        event.registerReloadListener((ResourceManagerReloadListener)
                manager -> ChampionsFormMeshResources.recarregar(manager));
    }
}
