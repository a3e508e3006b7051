package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registra o ShaderInstance do colosso. Se o carregamento falhar, o erro é
 * logado e o shader fica nulo, sem interromper o resto do registro.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FaunaColossosShader {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaColossos");

    /** Programa do colosso, válido após o {@code RegisterShadersEvent}; {@code null} se
     *  não carregou. */
    static volatile ShaderInstance colosso;

    private FaunaColossosShader() {}

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent ev) {
        try {
            ev.registerShader(
                    new ShaderInstance(ev.getResourceProvider(),
                            new ResourceLocation("dragonminez", "fauna_colosso"), ColossoFormato.FORMATO),
                    s -> colosso = s);
        } catch (IOException | RuntimeException e) {
            // Clears a shader left from an earlier registration, so the last failed load is what
            // counts.
            colosso = null;
            LOG.error("[fauna] shader fauna_colosso não registrou; os colossos não aparecem: {}", e.toString());
        }
    }
}
