/*
 * Loads the two scene-effect shaders on each shader registration event and keeps them in package
 * fields for the renderers. FORMATO is handed to ProgramasDosLugares before loading, and each
 * shader's field is set only through the callback when its load succeeds.
 */
package com.dragonminez.champions.ultimates.divinas.cenas.cliente;

import com.dragonminez.champions.ultimates.divinas.diretor.cliente.ProgramasDosLugares;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Os dois shaders dos efeitos das cenas: `ud_fx`, com o formato de vértice próprio, e `ud_racha`, com um formato padrão do jogo. Se um não carregar, o erro vai pro log e o efeito fica de fora. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FxShaders {

    private FxShaders() {}

    /**
     * A custom vertex layout made of the standard position, colour, three UV, normal and padding
     * elements, in the order the shader expects them.
     */
    static final VertexFormat FORMATO = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_).put("Color", DefaultVertexFormat.f_85805_)
            .put("UV0", DefaultVertexFormat.f_85806_).put("UV1", DefaultVertexFormat.f_85807_)
            .put("UV2", DefaultVertexFormat.f_85808_).put("Normal", DefaultVertexFormat.f_85809_)
            .put("Padding", DefaultVertexFormat.f_85810_).build());
    /**
     * Both fields stay null until registration succeeds, so readers must handle null.
     */
    static ShaderInstance fx;
    static ShaderInstance racha;

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent event) {
        // Clearing first means that a reload where a shader fails leaves null instead of the
        // previous instance.
        racha = null; fx = null;
        ProgramasDosLugares.formatoDaJanela(FORMATO);
        um(event, "ud_fx", FORMATO, s -> fx = s);
        um(event, "ud_racha", DefaultVertexFormat.f_85814_, s -> racha = s);
    }

    private static void um(RegisterShadersEvent ev, String id, VertexFormat formato,
                           Consumer<ShaderInstance> salvar) {
        try {
            ev.registerShader(new ShaderInstance(ev.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", id),
                    formato), salvar);
        } catch (IOException | RuntimeException err) {
            LogUtils.getLogger().error(
                    "[Cenas] o shader {} não carregou (o efeito fica de fora): {}", id, err.toString());
        }
    }
}
