/*
 * Creates the eleven ki shader programs when the client registers shaders and keeps them in a
 * table that the renderer reads by index. Each program uses the vertex format at its index in
 * FORMATOS, the same format the renderer uploads that mesh in. A slot is filled only by the
 * registration callback, which also raises geracao, so renderers compare geracao with a cached
 * value to know when to look up uniforms again.
 */
package com.dragonminez.champions.client.ki;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class KiShaders {
    private KiShaders() {}

    public static final int BOLHA = 0;
    public static final int DETRITO = 1;
    public static final int CHAO = 2;
    public static final int DENTRO = 3;
    public static final int BOLA = 4;
    public static final int FEIXE = 5;
    public static final int TIRAS = 6;
    public static final int RISCO = 7;
    public static final int CHOQUE = 8;
    public static final int ESTRELA = 9;
    public static final int BRASA = 10;
    /**
     * The index constants run from 0 to N - 1 and match positions in NOMES and FORMATOS.
     */
    public static final int N = 11;

    public static final String[] NOMES = {
            "ki_bolha", "ki_detrito", "ki_chao", "ki_dentro", "ki_bola", "ki_feixe",
            "ki_tiras", "ki_risco", "ki_choque", "ki_estrela", "ki_brasa"
    };

    public static final VertexFormat[] FORMATOS = {
            DefaultVertexFormat.f_85815_,
            DefaultVertexFormat.f_166851_,
            DefaultVertexFormat.f_85814_,
            DefaultVertexFormat.f_85814_,
            DefaultVertexFormat.f_85815_,
            DefaultVertexFormat.f_85814_,
            DefaultVertexFormat.f_85815_,
            DefaultVertexFormat.f_85814_,
            DefaultVertexFormat.f_85814_,
            DefaultVertexFormat.f_85814_,
            DefaultVertexFormat.f_85815_,
    };

    private static final ShaderInstance[] PROGRAMAS = new ShaderInstance[N];
    private static int geracao;

    public static ShaderInstance programa(int i) { return PROGRAMAS[i]; }

    public static int geracao() { return geracao; }

    /**
     * One failed shader is enough to stop the whole effect from drawing.
     */
    public static boolean prontos() {
        for (ShaderInstance s : PROGRAMAS) if (s == null) return false;
        return true;
    }

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent event) {
        for (int i = 0; i < N; i++) {
            final int k = i;
            // Cleared first so that during a reload prontos stays false until the new program
            // arrives.
            PROGRAMAS[k] = null;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", NOMES[k]);
            try {
                // Each successful load adds one to geracao, so a reload where all programs load
                // raises it by eleven.
                event.registerShader(new ShaderInstance(event.getResourceProvider(), id, FORMATOS[k]),
                        s -> { PROGRAMAS[k] = s; geracao++; });
            } catch (IOException | RuntimeException exception) {
                // On failure the slot stays empty and the resource id is logged.
                PROGRAMAS[k] = null;
                LogUtil.error(Env.CLIENT, "Could not register the ki ultimate shader {} (the old ultimate beam stays): {}", id, exception.toString());
            }
        }
    }

}
