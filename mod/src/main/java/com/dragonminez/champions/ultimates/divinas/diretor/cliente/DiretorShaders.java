/*
 * Loads the Diretor's seven shader programs on each shader registration and keeps them in
 * package-visible static fields that the renderer classes read; DiretorPintadas, for one, tests
 * pintada to choose between the shader and the game buffer. registrar first clears every field,
 * tells DiretorTela and DiretorPintadas to reload, then registers each program on its own through
 * um. A program that fails to load is logged and its field stays null.
 */
package com.dragonminez.champions.ultimates.divinas.diretor.cliente;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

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
 * Os shaders do Diretor. Cada um é registrado à parte: o que não carrega fica {@code null} sem
 * levar os outros junto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DiretorShaders {

    private DiretorShaders() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("DiretorDivino");

    /* Os programas carregados, ou null quando o carregamento falhou. */
    static ShaderInstance ceu;
    static ShaderInstance sombra;
    static ShaderInstance mascara;
    static ShaderInstance luz;
    static ShaderInstance fx;
    static ShaderInstance energia;
    static ShaderInstance pintada;

    /**
     * Esquece os programas antigos, avisa a tela e o pintor do recarregamento e registra os
     * programas de novo.
     */
    @SubscribeEvent
    public static void registrar(RegisterShadersEvent ev) {
        // Clearing first means a program that fails this time stays null rather than keeping the
        // previous instance, so callers take their fallback path.
        pintada = null;
        energia = null;
        fx = null;
        luz = null;
        mascara = null;
        sombra = null;
        ceu = null;
        DiretorTela.recarregou();
        // Bumps the painter's generation and starts the background reading of textures and meshes;
        // its next draw releases the old GPU meshes and tints.
        DiretorPintadas.recarregou();
        um(ev, "diretor_ceu", DefaultVertexFormat.f_85814_, programa -> ceu = programa);
        um(ev, "diretor_sombra", DefaultVertexFormat.f_85814_, programa -> sombra = programa);
        um(ev, "diretor_mascara", DefaultVertexFormat.f_85814_, programa -> mascara = programa);
        um(ev, "diretor_luz", DefaultVertexFormat.f_85822_, programa -> luz = programa);
        um(ev, "diretor_pintada", DefaultVertexFormat.f_85822_, programa -> pintada = programa);
        um(ev, "diretor_fx", DefaultVertexFormat.f_85819_, programa -> fx = programa);
        um(ev, "diretor_energia", DefaultVertexFormat.f_85814_, programa -> energia = programa);
    }

    private static void um(RegisterShadersEvent ev, String id, VertexFormat formato,
                            Consumer<ShaderInstance> guardar) {
        // Catching here keeps one failed program from stopping the registrations after it in
        // registrar.
        try {
            // The field is set only through guardar, the callback the event runs with the loaded
            // program.
            ev.registerShader(new ShaderInstance(ev.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", id), formato), guardar);
        } catch (IOException | RuntimeException e) {
            LOG.error("shader {} não carregou (o efeito fica de fora): {}", id, e.toString());
        }
    }
}
