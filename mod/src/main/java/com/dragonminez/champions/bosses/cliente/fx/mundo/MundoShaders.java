package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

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
 * Os shaders do {@link PincelGl}. Cada um é registrado à parte: o que não carrega fica
 * {@code null} e a passada que o usa é pulada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
final class MundoShaders {

    private MundoShaders() {
    }

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Bosses");

    /** Três floats por vértice: os sinais do canto (x, y) e a suavização da borda. */
    private static final VertexFormatElement F3 =
            new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 3);

    /**
     * Sopros: posição, cor, UV do atlas, emissão (rgb) com brilho (alfa) e o canto com a
     * suavização; a ordem é a que {@code PincelGl.canto} escreve.
     */
    static final VertexFormat F_SOPRO = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_).put("Color", DefaultVertexFormat.f_85805_)
            .put("UV0", DefaultVertexFormat.f_85806_).put("Emissao", DefaultVertexFormat.f_85805_)
            .put("Canto", F3).build());

    /** Fita dupla: posição, cor primária com alfa, cor secundária e (lado, v). */
    static final VertexFormat F_DUPLA = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_).put("Color", DefaultVertexFormat.f_85805_)
            .put("Cor2", DefaultVertexFormat.f_85805_).put("UV0", DefaultVertexFormat.f_85806_).build());

    static ShaderInstance sopro;
    static ShaderInstance fitaDupla;
    static ShaderInstance nucleo;
    static ShaderInstance cratera;

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent ev) {
        // Cleared first, so a program that fails to load this time stays null.
        sopro = null;
        fitaDupla = null;
        nucleo = null;
        cratera = null;
        um(ev, "mundo_sopro", F_SOPRO, s -> sopro = s);
        um(ev, "mundo_fita_dupla", F_DUPLA, s -> fitaDupla = s);
        um(ev, "mundo_nucleo", DefaultVertexFormat.f_85814_, s -> nucleo = s);
        um(ev, "mundo_cratera", DefaultVertexFormat.f_85818_, s -> cratera = s);
    }

    private static void um(RegisterShadersEvent ev, String id, VertexFormat formato,
                           Consumer<ShaderInstance> guardar) {
        try {
            ev.registerShader(new ShaderInstance(ev.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", id), formato), guardar);
        } catch (IOException | RuntimeException e) {
            LOG.error("shader {} não carregou (o efeito fica de fora): {}", id, e.toString());
        }
    }
}
