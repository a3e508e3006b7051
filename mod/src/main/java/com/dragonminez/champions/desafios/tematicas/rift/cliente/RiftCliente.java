/*
 * Registers the Rift client visuals on the mod event bus on the client side only. During client
 * setup, it attaches RiftClienteEstado.OUVINTE to DsCliente so that thematic cues from the server
 * update client state, then logs readiness. During renderer registration, it binds the sphere and
 * debris entity types to their renderers.
 */
package com.dragonminez.champions.desafios.tematicas.rift.cliente;

import com.dragonminez.champions.desafios.cliente.DsCliente;
import com.dragonminez.champions.desafios.tematicas.rift.RiftEntidades;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Cliente da temática Rift (A4): registra os renderers das duas entidades
 * (Esfera do Guardião, Destroço) e conecta o ouvinte em DsCliente que alimenta o
 * RiftClienteEstado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RiftCliente {

    private RiftCliente() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent evento) {
        // enqueueWork defers the listener hookup and the log to the main thread after parallel
        // setup has run.
        evento.enqueueWork(() -> {
            DsCliente.ouvir(RiftClienteEstado.OUVINTE);
            LogUtils.getLogger().info("[Desafios/A4] mecânicas temáticas da Rift: visual pronto");
        });
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers evento) {
        // Each entity type is checked for null and skipped when unset, so registerEntityRenderer
        // is never given a null type.
        if (RiftEntidades.ESFERA != null) {
            evento.registerEntityRenderer(RiftEntidades.ESFERA, EsferaGuardiaoRenderer::new);
        }
        if (RiftEntidades.DESTROCO != null) {
            evento.registerEntityRenderer(RiftEntidades.DESTROCO, DestrocoRenderer::new);
        }
    }
}
