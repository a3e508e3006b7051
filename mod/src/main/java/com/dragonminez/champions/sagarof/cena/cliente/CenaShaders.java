/*
 * Loads the four scene shaders when Forge fires RegisterShadersEvent on the client mod bus, and
 * keeps them in package-visible static fields. Each reload first clears the fields and resets
 * CenaPos and AtorDesenho. It then registers rof_palco, rof_ator, rof_fx and rof_ceu, each with
 * its own vertex format.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CenaShaders {

    static ShaderInstance palco;
    static ShaderInstance ator;
    static ShaderInstance fx;

    static ShaderInstance ceu;

    private static final org.slf4j.Logger LOG = LogUtils.getLogger();

    private CenaShaders() {
    }

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent evento) {
        // Cleared first, so a shader that fails to load this time stays null instead of keeping
        // the previous instance.
        palco = null;
        ator = null;
        fx = null;
        ceu = null;

        CenaPos.recarregou();

        AtorDesenho.limpar();

        carregar(evento, "rof_palco", DefaultVertexFormat.f_85811_, sh -> palco = sh);
        carregar(evento, "rof_ator", DefaultVertexFormat.f_85812_, sh -> ator = sh);
        carregar(evento, "rof_fx", DefaultVertexFormat.f_85819_, sh -> fx = sh);
        carregar(evento, "rof_ceu", DefaultVertexFormat.f_85814_, sh -> ceu = sh);
    }

    private static void carregar(RegisterShadersEvent evento, String nome, VertexFormat formato,
                                 Consumer<ShaderInstance> guardar) {
        try {
            evento.registerShader(
                    new ShaderInstance(evento.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", nome), formato),
                    guardar);
        } catch (IOException | RuntimeException ex) {
            // A failure is logged and leaves only that shader null; the remaining shaders still
            // load.
            LOG.error("[sf9 cenas] shader {} não carregou: {}", nome, ex.toString());
        }
    }
}
