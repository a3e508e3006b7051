/*
 * Gives an NPC that is in a form a recoloured body texture and the matching model. It finds the
 * NPC's form and the visual rule for its entity type, tints the body and head textures with the
 * form's hair and eye colours, and uploads the result as a dynamic texture. Built textures are
 * cached per form and visual and rebuilt when the colours change. All of them are released when
 * the visual resources version changes. A null result means the NPC keeps its usual look: the
 * feature is off, there is no form or rule, or the build failed.
 */
package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.aura.npc.NpcAuraRegras;
import com.dragonminez.champions.aura.npc.NpcFormaRef;
import com.dragonminez.champions.aura.npc.NpcFormaTintura;
import com.dragonminez.champions.divino.visual.cliente.VisualRecursos;
import com.dragonminez.common.config.FormConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.registries.ForgeRegistries;

public final class NpcFormaVisual {

	private NpcFormaVisual() {
	}

	/**
	 * Any value of the system property other than "false", in any letter case, leaves the feature
	 * on. It is also on when the property is unset.
	 */
	public static final boolean LIGADO = !"false".equalsIgnoreCase(
		System.getProperty("dragonminez.champions.auraNpcCorpo", "true"));

	@Nullable
	public static ResourceLocation modelo(@Nullable Entity entity) {
		NpcAuraRegras.Visual visual = visual(entity);
		// The geo model is returned only when textura also yields a texture, so the NPC does not
		// get the new model with its old texture.
		return visual != null && textura(entity) != null ? geo(visual.geo()) : null;
	}

	@Nullable
	public static ResourceLocation textura(@Nullable Entity entity) {
		NpcFormaRef forma = LIGADO ? AuraFormaNpc.de(entity) : null;
		NpcAuraRegras.Visual visual = forma == null ? null : visual(entity);
		if (visual == null) {
			return null;
		}
		// Checked before the lookup, so entries built from older resources are released and never
		// returned.
		conferirRecursos();
		FormConfig.FormData dados = AuraFormaNpc.dados(forma);
		// -1 stands for no colour. With neither colour there is nothing to tint.
		int hair = dados == null ? -1 : NpcFormaTintura.cor(dados.getHairColor());
		int eye = dados == null ? -1 : NpcFormaTintura.cor(dados.getEye1Color());
		if (hair < 0 && eye < 0) {
			return null;
		}
		// The key joins the form and the three visual ids, so the same form on two models gets
		// separate textures.
		String chave = forma.chave() + '|' + visual.geo() + '|' + visual.cabeca() + '|' + visual.corpo();
		Feito feito = FEITOS.get(chave);
		// The texture is rebuilt when the cached colours differ. A failed build is cached with a
		// null texture and is not retried until the colours or the resources change.
		if (feito == null || feito.cabelo != hair || feito.olho != eye) {
			FEITOS.put(chave, feito = montar(visual, hair, eye, feito));
		}
		return feito.textura;
	}

	@Nullable
	private static NpcAuraRegras.Visual visual(@Nullable Entity entity) {
		if (!LIGADO || entity == null) {
			return null;
		}

		NpcFormaRef forma = AuraFormaNpc.de(entity);
		if (forma == null) {
			return null;
		}
		ResourceLocation entidade = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		return entidade == null ? null : AuraSilhuetaNpc.padrao().visual(forma.chave(), entidade.toString());
	}

	private record Feito(@Nullable ResourceLocation textura, int cabelo, int olho) {
	}

	/**
	 * Cache keyed as above. versao holds the resource version the cache belongs to, and numero
	 * gives each built texture a new name.
	 */
	private static final Map<String, Feito> FEITOS = new HashMap<>();
	private static int versao = -1;
	private static int numero;

	private static Feito montar(NpcAuraRegras.Visual visual, int cabelo, int olho, @Nullable Feito antes) {
		Minecraft mc = Minecraft.m_91087_();
		// The previous texture for this key is released before its replacement is built, even if
		// the build then fails.
		if (antes != null && antes.textura != null) {
			mc.m_91097_().m_118513_(antes.textura);
		}
		long inicio = System.nanoTime();
		try {
			ResourceManager resources = mc.m_91098_();
			NpcFormaTintura.Imagem corpo = ler(resources, png(visual.corpo()));
			NpcFormaTintura.Imagem cabeca = ler(resources, png(visual.cabeca()));
			NpcFormaTintura.Imagem composto = NpcFormaTintura.vestir(corpo,
				NpcFormaTintura.cabeca(json(resources, geo(visual.geoCorpo()))), cabeca,
				NpcFormaTintura.cabeca(json(resources, geo(visual.geo()))), cabelo, olho);
			NativeImage img = new NativeImage(composto.w(), composto.h(), false);
			// The composed pixels are swapped back with troca because ler swapped them on the way
			// in, and swapping twice restores the original order.
			for (int y = 0; y < composto.h(); y++) {
				for (int x = 0; x < composto.w(); x++) {
					img.m_84988_(x, y, troca(composto.em(x, y)));
				}
			}
			// numero grows on every build, so a rebuild never reuses the name of the texture it
			// released, for example _0 and then _1.
			ResourceLocation nome = ResourceLocation.fromNamespaceAndPath("dragonminez", "npc_forma/" + visual.cabeca() + "_" + (numero++));
			mc.m_91097_().m_118495_(nome, new DynamicTexture(img));
			LogUtil.debug(Env.CLIENT, "Forma no NPC: {} montada em {} ms ({}x{})", nome,
				(System.nanoTime() - inicio) / 1_000_000L, composto.w(), composto.h());
			return new Feito(nome, cabelo, olho);
		} catch (Exception | LinkageError ex) {
			LogUtil.warn(Env.CLIENT, "Forma no NPC ({}): fica o corpo de sempre ({})", visual.cabeca(), ex.toString());
			return new Feito(null, cabelo, olho);
		}
	}

	private static NpcFormaTintura.Imagem ler(ResourceManager resources, ResourceLocation id) throws IOException {
		try (InputStream stream = resources.m_215595_(id); NativeImage img = NativeImage.m_85058_(stream)) {
			// Pixels are stored row by row at index y * width + x. In a 4-wide image, (1, 2) is
			// index 9.
			int [] px = new int [img.m_84982_() * img.m_85084_()];
			for (int y = 0; y < img.m_85084_(); y++) {
				for (int x = 0; x < img.m_84982_(); x++) {
					px[y * img.m_84982_() + x] = troca(img.m_84985_(x, y));
				}
			}
			return new NpcFormaTintura.Imagem(img.m_84982_(), img.m_85084_(), px);
		}
	}

	// Swaps the red and blue channels, keeping alpha and green.
	private static int troca(int abgr) {
		// For example, 0x80112233 becomes 0x80332211. The right shift is masked to one byte, so
		// the sign bit does not spread.
		return (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF);
	}

	private static JsonObject json(ResourceManager resources, ResourceLocation id) throws IOException {
		try (InputStreamReader leitor = new InputStreamReader(
			resources.m_215595_(id), StandardCharsets.UTF_8)) {
			// A file that is not a JSON object throws here, and montar turns that into a failed
			// build.
			return JsonParser.parseReader(leitor).getAsJsonObject();
		}
	}

	private static ResourceLocation png(String id) {
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/sagas/" + id + ".png");
	}

	private static ResourceLocation geo(String id) {
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/sagas/" + id + ".geo.json");
	}

	private static void conferirRecursos() {
		int agora = VisualRecursos.versao();
		// The same version means the cache is still valid. Otherwise every built texture is
		// released and the cache is emptied, so all NPC textures are rebuilt on next use.
		if (agora == versao) {
			return;
		}
		versao = agora;
		for (Feito feito : FEITOS.values()) {
			if (feito.textura != null) {
				Minecraft.m_91087_().m_91097_().m_118513_(feito.textura);
			}
		}
		FEITOS.clear();
	}
}
