/*
 * Registers two shaders on the client mod bus, each in its own try block, and stores each loaded
 * instance in a static field through the event's callback. Readers such as CenarioBillsFundo copy
 * a field and skip drawing while it is null.
 */
package com.dragonminez.champions.planetabills.cenario.cliente;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Os shaders do cen\u00e1rio: {@code ceu} desenha o c\u00e9u e {@code fundo} desenha a base e os fragmentos. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT, modid = "dragonminez")
public final class CenarioBillsShaders {

    private CenarioBillsShaders() {}

    /**
     * Null until the registration callback runs, and reset to null when loading fails.
     */
    public static volatile ShaderInstance ceu;
    public static volatile ShaderInstance fundo;

    /** Registra os dois shaders; a falha de um deixa s\u00f3 ele desligado, sem impedir o outro. */
    @SubscribeEvent
    public static void registrar(RegisterShadersEvent evento) {
        try {
            evento.registerShader(new ShaderInstance(evento.getResourceProvider(),
                            new ResourceLocation("dragonminez", "planeta_bills_ceu"), DefaultVertexFormat.f_85817_),
                    eld -> ceu = eld);
        } catch (Exception | LinkageError erro) {
            // Clearing the field stops readers from keeping an instance from an earlier
            // registration after this load has failed.
            ceu = null;
            CenarioBillsCliente.LOG.error("[PlanetaBills] o shader planeta_bills_ceu n\u00e3o carregou (o c\u00e9u do cen\u00e1rio fica desligado): {}", erro.toString());
        }
        try {
            // This format must match the one CenarioBillsFundo.subir uses to fill its vertex
            // buffers, or the shader reads the vertex data wrongly.
            evento.registerShader(new ShaderInstance(evento.getResourceProvider(),
                            new ResourceLocation("dragonminez", "planeta_bills_fundo"), DefaultVertexFormat.f_85812_),
                    eld -> fundo = eld);
        } catch (Exception | LinkageError erro) {
            fundo = null;
            CenarioBillsCliente.LOG.error("[PlanetaBills] o shader planeta_bills_fundo n\u00e3o carregou (a base e os fragmentos ficam desligados): {}", erro.toString());
        }
    }
}
