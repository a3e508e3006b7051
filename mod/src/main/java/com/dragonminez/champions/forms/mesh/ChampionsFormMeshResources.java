package com.dragonminez.champions.forms.mesh;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

/**
 * Los datos de la tabla + la plomería de recursos (cachés invalidadas por generación de
 * recarga). Una tabla que no se puede leer se degrada a cero mallas.
 */
public final class ChampionsFormMeshResources {

	private ChampionsFormMeshResources() {}
	public static final ResourceLocation TABELA = ResourceLocation.fromNamespaceAndPath("dragonminez", "forms/tabela_formas.json");
	public static final ResourceLocation BRANCA = ResourceLocation.fromNamespaceAndPath("dragonminez", "dynamic/champions_form_mesh_white");
	/** Una lectura íntegra de la tabla y de sus specs. */
	public record Dados(int geracao, ChampionsFormMeshRules.Tabela tabela, Map<String, JsonObject> specs) {}
	private static final AtomicInteger GERACAO = new AtomicInteger();
	private static volatile Dados dados;
	/** Clave spec, o spec + caja cuando la spec se mide contra la caja del hueso. */
	private static final Map<String, ChampionsFormMeshes.MalhaJogo[]> MALHAS = new ConcurrentHashMap<>();
	private static final Map<String, float[]> TEXELS = new ConcurrentHashMap<>();
	private static final Set<String> LENDO = ConcurrentHashMap.newKeySet();
	private static final Set<String> AVISOS = ConcurrentHashMap.newKeySet();
	private static boolean brancaPronta;

	public static Dados dados() {
		Dados d = dados;
		// Lazy first read when no reload has happened yet. Two threads can both read, and the last
		// assignment wins.
		if (d == null) { d = ler(Minecraft.m_91087_().m_91098_(), GERACAO.incrementAndGet()); dados = d; }
		return d;
	}

	/** Recarga del gestor de recursos: vacía las cachés y vuelve a leer la tabla. */
	public static void recarregar(ResourceManager rm) {
		// The generation is bumped before the caches are cleared, so a texel read already in
		// flight sees a changed generation and drops its result instead of refilling the fresh
		// cache.
		int geracao = GERACAO.incrementAndGet();
		MALHAS.clear();
		TEXELS.clear();
		// Clearing the in-progress set lets every texel be requested again after a reload,
		// including ones whose old read is discarded.
		LENDO.clear();
		// Warnings are once per key, so clearing them lets each problem be logged again once per
		// reload.
		AVISOS.clear();
		dados = ler(rm, geracao);
	}

	private static Dados ler(ResourceManager rm, int geracao) {
		try {
			JsonObject raiz = json(rm, TABELA);
			if (raiz == null) {
				avisar("tabela", "Champions form meshes: {} not found, no smooth meshes", TABELA);
				return new Dados(geracao, ChampionsFormMeshRules.Tabela.vazia(), Map.of());
			}
			ChampionsFormMeshRules.Tabela t = ChampionsFormMeshRules.lerTabela(raiz, chave -> baseExterna(rm, chave));
			Map<String, JsonObject> specs = new HashMap<>();
			for (String s : t.specs()) {
				// Embudo por ARCHIVO: una spec rota se pierde sola, no arrastra a las demás.
				ResourceLocation loc = ResourceLocation.m_135820_(s);
				JsonObject spec = null;
				try { spec = loc != null ? json(rm, loc) : null; }
				catch (RuntimeException e) { avisar("spec:" + s, "Champions form meshes: bad spec {}: {}", s, e.toString()); }
				if (spec != null) specs.put(s, spec);
				else avisar("spec:" + s, "Champions form meshes: spec {} not found", s);
			}
			return new Dados(geracao, t, Map.copyOf(specs));
		} catch (RuntimeException e) {
			// Fallo de la tabla: se degrada a una tabla vacía.
			avisar("tabela", "Champions form meshes: could not read {}: {}", TABELA, e.toString());
			return new Dados(geracao, ChampionsFormMeshRules.Tabela.vazia(), Map.of());
		}
	}

	private static JsonObject baseExterna(ResourceManager rm, String chave) {
		try {
			JsonObject t = json(rm, ResourceLocation.fromNamespaceAndPath("dragonminez", "forms/tabela_" + chave + ".json"));
			JsonElement b = t != null ? t.get("base") : null;
			return b != null && b.isJsonObject() ? b.getAsJsonObject() : null;
		} catch (RuntimeException e) { return null; }
	}

	private static JsonObject json(ResourceManager rm, ResourceLocation loc) {
		Optional<Resource> r = rm.m_213713_(loc);
		if (r.isEmpty()) return null;
		try (Reader rd = r.get().m_215508_()) {
			JsonElement e = JsonParser.parseReader(rd);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (IOException e) { throw new IllegalStateException(e); }
	}

	/** Malla construida de una spec, medida contra la caja del hueso si la spec lo pide.
	 *  {@code null}: el hueso no tiene cubos o la malla no se pudo construir (una vez, con aviso). */
	public static ChampionsFormMeshes.MalhaJogo[] malha(String specId, JsonObject spec, GeoBone osso) {
		final ChampionsFormMeshes.Caixa caixa;
		final String chave;
		if (ChampionsFormMeshes.precisaCaixa(spec)) {
			caixa = caixaDoOsso(osso);
			if (caixa == null) { avisar("caixa:" + specId + ":" + osso.getName(), "Champions form meshes: bone {} has no cubes for {}", osso.getName(), specId); return null; }
			// The box is part of the key, so one spec on bones of different sizes builds
			// separately.
			chave = specId + "@" + caixa.chave();
		} else { caixa = null; chave = specId; }
		ChampionsFormMeshes.MalhaJogo[] m = MALHAS.computeIfAbsent(chave, k -> {
			try { return ChampionsFormMeshes.construirParaJogo(spec, caixa); }
			catch (RuntimeException e) { avisar("montar:" + specId, "Champions form meshes: could not build {}: {}", specId, e.toString()); return new ChampionsFormMeshes.MalhaJogo[0]; }
		});
		return m.length > 0 ? m : null;
	}

	/** Caja del hueso en píxeles, sacada de los vértices de sus cubos. {@code null} si no tiene ninguno. */
	public static ChampionsFormMeshes.Caixa caixaDoOsso(GeoBone osso) {
		double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
		double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
		boolean algum = false;
		for (GeoCube cubo : osso.getCubes()) for (GeoQuad q : cubo.quads()) {
			if (q == null) continue;
			for (GeoVertex v : q.vertices()) {
				// Vertex positions are scaled by 16 into pixels: 0.25 becomes 4.
				double[] p = { v.position().x() * 16, v.position().y() * 16, v.position().z() * 16 };
				for (int i = 0; i < 3; i++) { min[i] = Math.min(min[i], p[i]); max[i] = Math.max(max[i], p[i]); }
				algum = true;
			}
		}
		// Example: X spans 2 to 6 and becomes -6 to -2, so min stays below max.
		if (!algum) return null;
		// Eje X negado: la caja queda en espejo.
		return new ChampionsFormMeshes.Caixa(new double[] { -max[0], min[1], min[2] }, new double[] { -min[0], max[1], max[2] });
	}

	/** Color de la textura en ese texel. Null: aún no leído (se lee en segundo plano).
	 *  Sin textura, o si no se puede leer: blanco. */
	public static float[] texel(ResourceLocation textura, double u, double v) {
		if (textura == null) return BRANCO;
		// The key uses the exact double values, so every distinct u,v pair is sampled and cached
		// on its own.
		String k = textura + "@" + u + "," + v;
		float[] c = TEXELS.get(k);
		// Only the first caller for a key starts a read. Callers get null until the result lands.
		if (c == null && LENDO.add(k)) {
			ResourceManager rm = Minecraft.m_91087_().m_91098_();
			int geracao = GERACAO.get();
			CompletableFuture.supplyAsync(() -> amostrar(rm, textura, u, v), Util.m_183991_()).whenComplete((cor, erro) -> {
				// Only results from the generation that started the read are stored. A failed
				// read, where cor is null, stores white.
				if (geracao == GERACAO.get()) TEXELS.put(k, cor != null ? cor : BRANCO);
			});
			return null;
		}
		return c;
	}

	private static float[] amostrar(ResourceManager rm, ResourceLocation textura, double u, double v) {
		try {
			Optional<Resource> r = rm.m_213713_(textura);
			if (r.isEmpty()) return BRANCO;
			try (InputStream in = r.get().m_215507_(); NativeImage img = NativeImage.m_85058_(in)) {
				int[] px = ChampionsFormMeshRules.pixelDoTexel(img.m_84982_(), img.m_85084_(), u, v);
				int abgr = img.m_84985_(px[0], px[1]);
				// The low byte is taken as red and bit 16 upward as blue. Alpha is ignored.
				return new float[] { (abgr & 0xFF) / 255f, ((abgr >> 8) & 0xFF) / 255f, ((abgr >> 16) & 0xFF) / 255f };
			}
		} catch (Exception e) { avisar("texel:" + textura, "Champions form meshes: could not sample {}: {}", textura, e.toString()); return BRANCO; }
	}

	private static final float[] BRANCO = { 1, 1, 1 };

	/** Textura blanca 1×1, registrada la primera vez bajo {@link #BRANCA}. */
	public static ResourceLocation branca() {
		// The flag is set only after registration, so a failed registration is tried again on the
		// next call.
		if (!brancaPronta) {
			NativeImage img = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
			img.m_84988_(0, 0, 0xFFFFFFFF);
			Minecraft.m_91087_().m_91097_().m_118495_(BRANCA, new DynamicTexture(img));
			brancaPronta = true;
		}
		return BRANCA;
	}

	static void avisar(String chave, String msg, Object... args) {
		if (AVISOS.add(chave)) LogUtil.warn(Env.CLIENT, msg, args);
	}
}
