/*
 * Loads the silhouette aura shader programs when client shaders are registered and keeps each one
 * in a public static field that the render code reads. A shader that fails to load is stored as
 * null and does not stop the game, so the ready checks below turn off only the features whose
 * programs are missing. On each client resource reload it also refreshes the palettes and then the
 * frame config.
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

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AuraSilhuetaShaders {

	public static ShaderInstance mascara, reduz, borrao;

	public static ShaderInstance composicao;

	public static ShaderInstance faisca, poca;

	public static ShaderInstance divina, vasto, mistura;

	public static ShaderInstance composicaoVoo, divinaVoo;

	public static ShaderInstance composicaoPolida, composicaoPolidaVoo, corpoLuz, patamar, patamarVoo, frente;

	private AuraSilhuetaShaders() {
	}

	/**
	 * Requires only the five core programs. poca, mistura and the flight and polished variants are
	 * not checked here, so code using them must test those fields itself.
	 */
	public static boolean prontos() {
		return mascara != null && reduz != null && borrao != null && composicao != null && faisca != null;
	}

	public static boolean divinaPronta() {
		return prontos() && divina != null && vasto != null;
	}

	@SubscribeEvent
	public static void aoRegistrar(RegisterShadersEvent event) {
		registrar(event, "aura_silhueta_mascara", DefaultVertexFormat.f_85812_, s -> mascara = s);
		registrar(event, "aura_silhueta_reduz", DefaultVertexFormat.f_85817_, s -> reduz = s);
		registrar(event, "aura_silhueta_borrao", DefaultVertexFormat.f_85817_, s -> borrao = s);

		registrar(event, "aura_silhueta_composicao", DefaultVertexFormat.f_85817_, s -> composicao = s);

		registrar(event, "aura_silhueta_faisca", DefaultVertexFormat.f_85818_, s -> faisca = s);
		registrar(event, "aura_silhueta_poca", DefaultVertexFormat.f_85818_, s -> poca = s);

		registrar(event, "aura_silhueta_divina", DefaultVertexFormat.f_85817_, s -> divina = s);
		// Runs after the divina registration, so the failure set already holds this reload's
		// result for divina. The pulo class gets that flag and a setter that can overwrite divina.
		AuraSilhuetaPulo.depoisDaDivina(event, FALHARAM.contains("aura_silhueta_divina"), s -> divina = s);
		registrar(event, "aura_silhueta_vasto", DefaultVertexFormat.f_85817_, s -> vasto = s);

		registrar(event, "aura_silhueta_mistura", DefaultVertexFormat.f_85817_, s -> mistura = s);

		registrar(event, "aura_silhueta_composicao_voo", DefaultVertexFormat.f_85817_, s -> composicaoVoo = s);
		registrar(event, "aura_silhueta_divina_voo", DefaultVertexFormat.f_85817_, s -> divinaVoo = s);

		registrar(event, "aura_silhueta_composicao_polida", DefaultVertexFormat.f_85817_, s -> composicaoPolida = s);
		registrar(event, "aura_silhueta_composicao_polida_voo", DefaultVertexFormat.f_85817_, s -> composicaoPolidaVoo = s);
		registrar(event, "aura_silhueta_corpo_luz", DefaultVertexFormat.f_85817_, s -> corpoLuz = s);
		registrar(event, "aura_silhueta_patamar", DefaultVertexFormat.f_85817_, s -> patamar = s);
		registrar(event, "aura_silhueta_patamar_voo", DefaultVertexFormat.f_85817_, s -> patamarVoo = s);
		registrar(event, "aura_silhueta_frente", DefaultVertexFormat.f_85817_, s -> frente = s);
	}

	public static boolean corpoLuzPronto() {
		return prontos() && corpoLuz != null;
	}

	/**
	 * Holds the ids whose last load attempt failed. It lets each failure be logged once until the
	 * shader loads again, and the divina step above reads it.
	 */
	private static final Set<String> FALHARAM = ConcurrentHashMap.newKeySet();

	private static void registrar(RegisterShadersEvent event, String id, VertexFormat formato, Consumer<ShaderInstance> guardar) {
		try {
			event.registerShader(new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("dragonminez", id), formato), guardar);
			// A success clears the id, so a later failure of the same shader is logged again.
			FALHARAM.remove(id);
		} catch (Exception | LinkageError ex) {
			// Setting the field to null makes the ready checks return false and drops any program
			// left from an earlier load.
			guardar.accept(null);
			// add returns false when the id had already failed, so repeated reloads of a broken
			// shader write only one error.
			if (FALHARAM.add(id)) {
				LogUtil.error(Env.CLIENT,
					"Aura de silhueta: o shader {} não carregou (a aura do DMZ fica): {}", id, ex.toString());
			}
		}
	}

	@SubscribeEvent
	public static void aoRegistrarRecarga(RegisterClientReloadListenersEvent event) {
		// Runs on every client resource reload: the palettes are refreshed first, then the frame
		// config.
		event.registerReloadListener((ResourceManagerReloadListener) manager -> {
			AuraSilhuetaPaletas.recarregar(manager);
			AuraSilhuetaQuadro.recarregarConfig();
		});
	}
}
