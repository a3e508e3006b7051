package com.dragonminez.champions.armas.cliente.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Registro dos shaders próprios da FX pipeline (armas). Cada programa usa uma
 * {@link VertexFormat} que já existe no jogo.
 *
 * <p>O Forge entrega o {@code ShaderInstance} compilado pelo callback do registro,
 * que o guarda no array {@link #PROGRAMAS}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FxShaders {
    private FxShaders() {
    }
    private static final Logger LOG = LogUtils.getLogger();

    // Índices estáveis: a ordem é parte do contrato com as classes consumidoras.
    public static final int LAMINA = 0;
    public static final int BRILHO = 1;
    public static final int ERUPCAO = 2;
    public static final int ESFERA = 3;
    public static final int RASTRO = 4;
    public static final int CRES = 5;
    public static final int ESTILHA = 6;
    public static final int BOLHA = 7;
    public static final int ANEL = 8;
    public static final int NUCLEO = 9;
    public static final int PILAR = 10;
    public static final int FX = 11;
    public static final int RACHA = 12;
    /**
     * N sizes PROGRAMAS and bounds the registration loop; NOMES and FORMATOS must each hold at
     * least N entries, 13 here.
     */
    public static final int N = 13;

    /** Nomes dos JSON em {@code assets/dragonminez/shaders/core/}. */
    public static final String[] NOMES = {
            "armas_ki_lamina", "armas_ki_brilho", "armas_ki_erupcao",
            "armas_ki_esfera", "armas_ki_rastro", "armas_ki_cres",
            "armas_ki_estilha", "armas_ki_bolha", "armas_ki_anel",
            "armas_ki_nucleo", "armas_ki_pilar", "armas_fx",
            "armas_racha"};

    /**
     * Formato de vértice por shader, na MESMA ordem do {@link #NOMES}.
     */
    public static final VertexFormat[] FORMATOS = {
            DefaultVertexFormat.f_85814_,   // lamina
            DefaultVertexFormat.f_85814_,   // brilho
            DefaultVertexFormat.f_85814_,   // erupcao
            DefaultVertexFormat.f_85814_,   // esfera
            DefaultVertexFormat.f_85817_,   // rastro
            DefaultVertexFormat.f_85814_,   // cres
            DefaultVertexFormat.f_85814_,   // estilha
            DefaultVertexFormat.f_85815_,   // bolha
            DefaultVertexFormat.f_85814_,   // anel
            DefaultVertexFormat.f_85814_,   // nucleo
            DefaultVertexFormat.f_85814_,   // pilar
            DefaultVertexFormat.f_85818_,   // fx
            DefaultVertexFormat.f_85817_};  // racha

    private static final ShaderInstance[] PROGRAMAS = new ShaderInstance[N];
    /**
     * Only ever increases, so a caller compares it against the value it saved to notice that a
     * program was recompiled.
     */
    private static int geracao;

    /** Programa pronto, ou {@code null} se o índice é inválido ou o shader não carregou. */
    public static ShaderInstance programa(int indice) {
        // An out-of-range index returns null instead of throwing, so callers handle it the same
        // way as a shader that failed to load.
        return indice < 0 || indice >= N ? null : PROGRAMAS[indice];
    }

    /** Soma a cada shader compilado, para o chamador refazer o que guardou. */
    public static int geracao() {
        return geracao;
    }

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent event) {
        // Um recarregamento de shaders também reabre o pós-efeito da tela.
        FxTela.recarregou();
        for (int i = 0; i < N; i++) {
            // The callback lambda needs an effectively final copy of the loop index.
            final int k = i;
            PROGRAMAS[k] = null;   // sem cópia velha enquanto espera
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "dragonminez", NOMES[k]);
            // The catch covers only this index: one failing shader is logged and the loop goes on
            // to the next one.
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(), id, FORMATOS[k]),
                        compilado -> {
                            PROGRAMAS[k] = compilado;
                            // One increment per compiled program, so a full reload in which all 13
                            // compile adds 13.
                            geracao++;
                        });
            } catch (IOException | RuntimeException e) {
                // Um shader a menos tira o desenho daquela peça e os outros
                // continuam sendo registrados.
                PROGRAMAS[k] = null;
                LOG.error("[armas] o shader {} não carregou (a peça dele fica sem desenho): {}",
                        id, e.toString());
            }
        }
    }

}
