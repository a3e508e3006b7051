/*
 * Client-only listener on the mod event bus that registers the renderer for the
 * ArmasRegistro.CRESCENTE entity. It builds the renderer through a replaceable factory, and
 * registration is skipped entirely when ArmasRegistro.pronto() is false.
 */
package com.dragonminez.champions.armas;

import com.dragonminez.champions.armas.servidor.ArmasCrescente;
import com.dragonminez.champions.armas.servidor.ArmasRegistro;

import java.util.function.Function;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ArmasEntidadesCliente {

    private ArmasEntidadesCliente() {}

    /**
     * Factory for the renderer, defaulting to NoopRenderer. It is volatile so that a replacement
     * assigned on another thread is seen when renderers are built.
     */
    public static volatile Function<EntityRendererProvider.Context, EntityRenderer<ArmasCrescente>> RENDERIZADOR =
            NoopRenderer::new;

    @SubscribeEvent
    public static void renderizadores(EntityRenderersEvent.RegisterRenderers e) {
        if (ArmasRegistro.pronto()) {
            // The lambda reads RENDERIZADOR each time a renderer is created rather than capturing
            // it now, so a factory assigned after this registration still takes effect.
            e.registerEntityRenderer(
                    ArmasRegistro.CRESCENTE.get(), ctx -> RENDERIZADOR.apply(ctx));
        }
    }
}
