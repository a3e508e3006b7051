/*
 * Loads the silhouette aura's shader programs from Forge's mod event bus and exposes them as
 * static fields. The aura code checks these fields before drawing. Each program is registered on
 * its own, so one that fails leaves only its field null and does not block the rest. prontos()
 * gates the base effect on five programs, and divinaPronta and corpoLuzPronto add the extras their
 * variants need. A reload listener also reloads the palettes and re-reads the frame config, so a
 * resource reload picks up edits to the JSON file.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AuraSilhuetaShaders {

    /**
     * Written by the registration callbacks and set to null when loading fails, so readers must
     * null-check or use the readiness methods.
     */
    public static ShaderInstance mascara;

    public static ShaderInstance reduz;

    public static ShaderInstance borrao;

    public static ShaderInstance composicao;

    public static ShaderInstance faisca;
    /**
     * Not required by prontos, so it can be null while the base effect runs.
     */
    public static ShaderInstance poca;

    public static ShaderInstance divina;

    public static ShaderInstance vasto;

    /**
     * No readiness method here checks mistura or the flight and polished composition variants, so
     * their users must test for null.
     */
    public static ShaderInstance mistura;

    public static ShaderInstance composicaoVoo;

    public static ShaderInstance divinaVoo;

    public static ShaderInstance composicaoPolida;
    public static ShaderInstance composicaoPolidaVoo;

    public static ShaderInstance corpoLuz;

    private AuraSilhuetaShaders() {}

    /**
     * Minimum set for the base effect; AuraSilhuetaQuadro.decidir draws nothing without it.
     */
    public static boolean prontos() {
        return mascara != null && reduz != null && borrao != null && composicao != null
                && faisca != null;
    }

    public static boolean divinaPronta() {
        return prontos() && divina != null && vasto != null;
    }

    /**
     * Registers fourteen programs under the dragonminez namespace, each through registrar so that
     * one failure stays isolated.
     */
    @SubscribeEvent
    public static void aoRegistrar(RegisterShadersEvent event) {
        registrar(event, "aura_silhueta_mascara", DefaultVertexFormat.f_85812_,
                s -> mascara = s);
        registrar(event, "aura_silhueta_reduz", DefaultVertexFormat.f_85817_,
                s -> reduz = s);
        registrar(event, "aura_silhueta_borrao", DefaultVertexFormat.f_85817_,
                s -> borrao = s);
        registrar(event, "aura_silhueta_composicao", DefaultVertexFormat.f_85817_,
                s -> composicao = s);
        registrar(event, "aura_silhueta_faisca", DefaultVertexFormat.f_85818_,
                s -> faisca = s);
        registrar(event, "aura_silhueta_poca", DefaultVertexFormat.f_85818_,
                s -> poca = s);
        registrar(event, "aura_silhueta_divina", DefaultVertexFormat.f_85817_,
                s -> divina = s);
        registrar(event, "aura_silhueta_vasto", DefaultVertexFormat.f_85817_,
                s -> vasto = s);
        registrar(event, "aura_silhueta_mistura", DefaultVertexFormat.f_85817_,
                s -> mistura = s);
        registrar(event, "aura_silhueta_composicao_voo",
                DefaultVertexFormat.f_85817_, s -> composicaoVoo = s);
        registrar(event, "aura_silhueta_divina_voo",
                DefaultVertexFormat.f_85817_, s -> divinaVoo = s);
        registrar(event, "aura_silhueta_composicao_polida",
                DefaultVertexFormat.f_85817_, s -> composicaoPolida = s);
        registrar(event, "aura_silhueta_composicao_polida_voo",
                DefaultVertexFormat.f_85817_, s -> composicaoPolidaVoo = s);
        registrar(event, "aura_silhueta_corpo_luz",
                DefaultVertexFormat.f_85817_, s -> corpoLuz = s);
    }

    public static boolean corpoLuzPronto() {
        return prontos() && corpoLuz != null;
    }

    // Shaders cuja falha já foi registrada no log, para não repetir a cada recarga
    private static final Set<String> FALHARAM =
            ConcurrentHashMap.newKeySet();

    /**
     * Builds the ShaderInstance and hands it to Forge, which passes it to alvo once loaded. On any
     * failure, including linkage errors, the field is nulled so an earlier instance is not kept.
     * The error is logged only the first time for each name; a later success removes the name, so
     * a new failure logs again.
     */
    private static void registrar(RegisterShadersEvent event, String nome,
                                  VertexFormat formato,
                                  Consumer<ShaderInstance> alvo) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", nome), formato),
                    alvo);
            FALHARAM.remove(nome);
        } catch (Exception | LinkageError erro) {
            alvo.accept(null);
            if (FALHARAM.add(nome)) {
                LogUtil.error(Env.CLIENT, "Aura de silhueta: o shader {} não carregou (a"
                        + " aura do DMZ fica): {}", nome, erro.toString());
            }
        }
    }

    /**
     * Runs on each client resource reload: the palettes are reloaded from the new resources and
     * the JSON limits are re-read, which replaces any limits set by definirLimites.
     */
    @SubscribeEvent
    public static void aoRegistrarRecarga(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(
                (ResourceManagerReloadListener) recursos -> {
                    AuraSilhuetaPaletas.recarregar(recursos);
                    AuraSilhuetaQuadro.recarregarConfig();
                });
    }
}
