/*
 * Registers the two stage shaders when the client's shader-registration event fires and keeps each
 * loaded instance in a package-visible static field. Each reload first clears both fields and
 * calls the recarregou hooks of DiretorPalco and ProgramasDosLugares, then builds each shader in
 * its own try so one failure can't stop the other.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registra os dois shaders do palco. Falhou algum, o efeito daquele shader fica de fora, o outro
 * segue.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PalcoShaders {

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    static ShaderInstance palco;
    static ShaderInstance volta;

    private PalcoShaders() {}

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent event) {
        // Clearing first means a shader that fails this time is left null, not holding the
        // instance from the previous load.
        volta = null;
        palco = null;
        DiretorPalco.recarregou();
        ProgramasDosLugares.recarregou();
        um(event, "diretor_palco", s -> palco = s);
        um(event, "diretor_palco_volta", s -> volta = s);
    }

    /**
     * The consumer goes to registerShader, which stores the instance; if the ShaderInstance
     * constructor throws, registerShader is never called and the field keeps the null set in
     * registrar.
     */
    private static void um(RegisterShadersEvent event, String nome, Consumer<ShaderInstance> guarda) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", nome), DefaultVertexFormat.f_85814_), guarda);
        } catch (IOException | RuntimeException e) {
            LOG.error("shader {} não carregou (o efeito fica de fora): {}", nome, e.toString());
        }
    }
}
