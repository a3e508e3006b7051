package com.dragonminez.champions.combat.furia.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registro dos core shaders da Fúria no cliente: o traço e a Fúria na HUD.
 *
 * <p>Os shaders são registrados no evento MOD {@link RegisterShadersEvent}. Se algum não carregar,
 * o campo fica {@code null} e o erro é registrado uma única vez.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FuriaShaders {

    /** Shader do traço ({@code furia_traco}). */
    public static ShaderInstance traco;

    /** Shader da Fúria na HUD ({@code furia_hud}). */
    public static ShaderInstance hud;

    /**
     * These are static, so each error is logged at most once per session even when shaders are
     * registered again.
     */
    private static boolean avisouHud, avisou;

    private FuriaShaders() { }

    @SubscribeEvent
    public static void aoRegistrar(RegisterShadersEvent event) {

        // Sem este shader, a Fúria na barra fica na versão em geometria.
        try {
            // The field is set by the callback once the event hands the shader back, not here.
            // Each shader has its own try, so one failure does not stop the other.
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", "furia_hud"),
                            DefaultVertexFormat.f_85817_),
                    s -> hud = s);
        } catch (Exception | LinkageError erro) {
            // Cleared on failure so a shader from an earlier registration is not kept.
            hud = null;
            if (!avisouHud) LogUtil.error(Env.CLIENT,
                    "[FURIA-HUD14] o shader furia_hud não carregou (a Fúria na barra fica "
                            + "na versão em geometria): {}", erro.toString());
            avisouHud = true;
        }

        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", "furia_traco"),
                            DefaultVertexFormat.f_85817_),
                    s -> traco = s);
        } catch (Exception | LinkageError erro) {
            // Sem este shader, o traço fica na casca invertida; o erro é avisado uma vez.
            traco = null;
            if (!avisou) LogUtil.error(Env.CLIENT,
                    "Fúria: o shader furia_traco não carregou (o traço fica na casca invertida): {}",
                    erro.toString());
            avisou = true;
        }
    }
}
