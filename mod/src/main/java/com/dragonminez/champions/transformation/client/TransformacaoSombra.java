package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.ShaderSceneBridge;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shader da silhueta preta do corpo do jogador durante a transformacao
 * e a forca com que ela e aplicada.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TransformacaoSombra {
    /** Nulo se o registro falhou. */
    public static ShaderInstance shader;

    private TransformacaoSombra() {}

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent event) {
        // Zera antes, para nao manter um shader antigo se o registro falhar.
        shader = null;
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", "transformacao_sombra"),
                            DefaultVertexFormat.f_85817_), s -> shader = s);
        } catch (Exception | LinkageError erro) {
            // Nao propaga: a sombra some e a transformacao continua.
            LogUtil.error(Env.CLIENT,
                    "Transformation black silhouette shader unavailable: {}", erro.toString());
        }
    }

    /**
     * Forca da silhueta (0 = sem silhueta). Com shaderpack, so conta quando o
     * fundo ja foi desenhado.
     */
    public static float forca(Entity corpo, float partial) {
        // With a shader pack, strength is 0 until the background has been drawn this frame.
        // Capture code calls forcaCaptura to skip that check.
        if (IrisCompat.isShaderPackInUse() && !ShaderSceneBridge.backgroundDrawn()) {
            return 0;
        }
        return forcaCaptura(corpo, partial);
    }

    /** Forca da silhueta sem depender do fundo ja desenhado. */
    public static float forcaCaptura(Entity corpo, float partial) {
        if (shader == null) return 0;
        Minecraft mc = Minecraft.m_91087_();
        // So o proprio jogador, quando ele e a entidade da camera.
        if (corpo == null || corpo != mc.f_91074_
                || mc.f_91073_ == null || mc.m_91288_() != corpo) return 0;
        if (IrisCompat.isShaderPackInUse() && !ShaderSceneBridge.available()) return 0;
        TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
        // Requires a local session that wants the camera and a scene-plane camera.
        if (s == null || !s.cameraQuer() || !TransformacaoCamera.planoDaCena()) return 0;
        // Only this one scene uses the silhouette.
        if (!"instinto_superior_sinal".equals(s.cena)) return 0;

        // Strength follows how much of the background is on screen this frame.
        return (float) TfRegras.sombraCorpo(TransformacaoFundo.naTela(mc, partial));
    }
}
