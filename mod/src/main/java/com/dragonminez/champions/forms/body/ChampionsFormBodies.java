/*
 * Keeps the current form-body table in one volatile field, so each reader sees either the whole
 * old table or the whole new one. recarregar rebuilds the table from a JSON resource and hands it
 * to definir, which swaps it in and then clears the bone memory, the render cache and the animator
 * transitions. Before parsing, a race object without its own "base" can take one from a separate
 * per-race file. ativa maps a character's race, form group and form to an entry, and parteOculta
 * and tipoOlhos build on it. Any read or parse failure leaves the empty table in place.
 */
package com.dragonminez.champions.forms.body;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public final class ChampionsFormBodies {

	public static final ResourceLocation TABELA = ResourceLocation.fromNamespaceAndPath("dragonminez", "forms/tabela_formas.json");

	/**
	 * ativa copies this field into a local once, so a reload in the middle of a call cannot mix
	 * two tables.
	 */
	private static volatile FormBodyTable tabela = FormBodyTable.VAZIA;

	private ChampionsFormBodies() {
	}

	public static FormBodyTable tabela() {
		return tabela;
	}

	/**
	 * The new table is built completely before it is published. A missing resource, or any
	 * exception from reading, parsing, merging or FormBodyTable.ler, installs the empty table, so
	 * entries from the previous load never survive. One example is a root that is not an object,
	 * which makes getAsJsonObject throw.
	 */
	public static void recarregar(ResourceManager recursos) {
		FormBodyTable nova = FormBodyTable.VAZIA;
		try {
			Optional<Resource> recurso = recursos.m_213713_(TABELA);
			if (recurso.isPresent()) {
				JsonObject raiz;
				try (Reader r = new InputStreamReader(recurso.get().m_215507_(), StandardCharsets.UTF_8)) {
					raiz = JsonParser.parseReader(r).getAsJsonObject();
				}
				// Must run before ler, because it adds "base" entries into raiz in place.
				basesDasTabelasPorRaca(recursos, raiz);
				nova = FormBodyTable.ler(raiz);
			} else {
				LogUtil.warn(Env.CLIENT, "Champions form bodies: {} not found (forms keep their old look)", TABELA);
			}
		} catch (Exception e) {
			LogUtil.error(Env.CLIENT, "Champions form bodies: could not read {} (forms keep their old look): {}", TABELA, e.toString());
			nova = FormBodyTable.VAZIA;
		}
		definir(nova);
	}

	/**
	 * Each race key is lowercased before it is used as a file name, so "Saiyan" reads
	 * forms/tabela_saiyan.json. Keys with characters outside [a-z0-9_] are skipped. A missing
	 * file, or one without an object "base", is silently ignored. A failing file only logs a
	 * warning and the remaining races still load.
	 */
	private static void basesDasTabelasPorRaca(ResourceManager recursos, JsonObject raiz) {
		JsonElement racas = raiz.get("racas");
		if (racas == null || !racas.isJsonObject()) return;
		for (Map.Entry<String, JsonElement> r : racas.getAsJsonObject().entrySet()) {
			if (!r.getValue().isJsonObject() || r.getValue().getAsJsonObject().has("base")) continue;
			String nome = r.getKey().toLowerCase(Locale.ROOT);
			if (!nome.matches("[a-z0-9_]+")) continue;
			ResourceLocation propria = ResourceLocation.fromNamespaceAndPath("dragonminez", "forms/tabela_" + nome + ".json");
			Optional<Resource> um = recursos.m_213713_(propria);
			if (um.isEmpty()) continue;
			try (Reader rr = new InputStreamReader(um.get().m_215507_(), StandardCharsets.UTF_8)) {
				JsonElement t = JsonParser.parseReader(rr);
				JsonElement b = t.isJsonObject() ? t.getAsJsonObject().get("base") : null;
				if (b != null && b.isJsonObject()) r.getValue().getAsJsonObject().add("base", b);
			} catch (Exception e) {
				LogUtil.warn(Env.CLIENT, "Champions form bodies: could not read the base of {}: {}", nome, e.toString());
			}
		}
	}

	/**
	 * A null table becomes the empty one. The caches are cleared after the swap so that they
	 * rebuild against the new entries.
	 */
	public static void definir(FormBodyTable nova) {
		tabela = nova == null ? FormBodyTable.VAZIA : nova;
		FormBoneMemory.limpar();
		FormBodyRender.limparCache();
		FormBodyAnimator.limpar();
	}

	/**
	 * Returns null when there is no character, the table is empty, there is no active form or no
	 * matching entry. It also returns null when the entry's tier differs from the form's champions
	 * tier: a tier 2 form against a tier 1 entry is rejected.
	 */
	public static FormBodyTable.Entrada ativa(com.dragonminez.common.stats.character.Character c) {
		FormBodyTable t = tabela;
		if (c == null || t.total() == 0) return null;
		if (!c.hasActiveForm()) return null;

		FormConfig.FormData forma = c.getActiveFormData();
		if (forma == null) return null;

		String raca = c.getRaceName();
		FormBodyTable.Entrada e = t.procurar(raca, c.getActiveFormGroup(), c.getActiveForm());

		if (e == null || forma.getChampionsTier() != e.tier()) return null;

		// The entry is kept only if guardaDoEditor accepts it together with the effective custom
		// model.
		return FormBodyTable.guardaDoEditor(e, customModelEfetivo(c, forma)) ? e : null;
	}

	public static FormBodyTable.Entrada ativa(Entity entidade) {

		com.dragonminez.common.stats.character.Character c = personagem(entidade);
		return c == null ? null : ativa(c);
	}

	/**
	 * Returns null for a null entity or one without the stats capability.
	 */
	public static com.dragonminez.common.stats.character.Character personagem(Entity entidade) {
		if (entidade == null) return null;
		return StatsProvider.get(StatsCapability.INSTANCE, entidade)
				.map(dados -> dados.getCharacter()).orElse(null);
	}

	public static FormBodyTable.Base base(com.dragonminez.common.stats.character.Character c) {
		return c == null ? null : tabela.base(c.getRaceName());
	}

	/**
	 * An active stack form's custom model wins over the active form's model, and both are
	 * lowercased with Locale.ROOT. Boolean.TRUE.equals treats a null flag as false. The result is
	 * "" when neither form has a custom model.
	 */
	static String customModelEfetivo(com.dragonminez.common.stats.character.Character c, FormConfig.FormData forma) {

		FormConfig.FormData stack = c.hasActiveStackForm() ? c.getActiveStackFormData() : null;
		if (stack != null && Boolean.TRUE.equals(stack.hasCustomModel())) {
			return stack.getCustomModel().toLowerCase(Locale.ROOT);
		}
		if (forma != null && Boolean.TRUE.equals(forma.hasCustomModel())) {
			return forma.getCustomModel().toLowerCase(Locale.ROOT);
		}
		return "";
	}

	public static boolean parteOculta(com.dragonminez.common.stats.character.Character c, String parte) {
		if (parte == null) return false;
		FormBodyTable.Entrada e = ativa(c);
		return e != null && e.partesOcultas().contains(parte);
	}

	/**
	 * Keeps the player's eye type unless the entry has a face whose olhos is zero or more; olhos
	 * -1 returns doJogador.
	 */
	public static int tipoOlhos(com.dragonminez.common.stats.character.Character c, int doJogador) {
		FormBodyTable.Entrada e = ativa(c);
		return (e == null || e.rosto() == null || e.rosto().olhos() < 0) ? doJogador : e.rosto().olhos();
	}
}
