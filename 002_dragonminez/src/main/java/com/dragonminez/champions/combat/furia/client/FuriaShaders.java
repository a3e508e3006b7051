/*
 * Loads the client shader "furia_traco" each time the shader registration event fires on the mod
 * bus, and stores it in a static field that other client code reads. Success sets the field
 * through the registration callback. Failure leaves it null and logs a single error.
 */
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
 * Os shaders da Fúria, registrados no barramento mod.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FuriaShaders {

    // O shader do traço; nulo se não carregou.
    public static ShaderInstance traco;

    /**
     * Starts false and becomes true after the first failure, so later failed loads skip the log
     * line.
     */
    private static boolean avisou;

    private FuriaShaders() { }

    @SubscribeEvent
    public static void aoRegistrar(RegisterShadersEvent event) {
        try {
            // The field is set only inside the callback, which runs once the event accepts the new
            // instance.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            ResourceLocation.fromNamespaceAndPath("dragonminez", "furia_traco"),
                            DefaultVertexFormat.f_85817_),
                    s -> traco = s);
        } catch (Exception | LinkageError erro) {
            // Drops any shader kept from an earlier successful load, so readers get null instead
            // of a stale instance.
            traco = null;
            // Avisa uma vez só.
            if (!avisou) LogUtil.error(Env.CLIENT,
                    "Fúria: o shader furia_traco não carregou (o traço fica na casca invertida): {}", erro.toString());
            avisou = true;
        }
    }
}
