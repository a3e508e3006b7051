package com.dragonminez.champions.client.aura.silhueta;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Resolves aura palettes from code registrations, from paletas.json and from built-in reserves, in
 * that order, and keeps small caches of palettes derived from a colour.
 */
public final class AuraSilhuetaPaletas {

	private AuraSilhuetaPaletas() {}

	public static final ResourceLocation ARQUIVO = ResourceLocation.fromNamespaceAndPath("dragonminez", "aura_silhueta/paletas.json");

	private static final Map<String, AuraSilhuetaPaleta> DO_ARQUIVO = new ConcurrentHashMap<>();

	// Paletas registradas pelo código; têm prioridade sobre as do arquivo.
	private static final Map<String, AuraSilhuetaPaleta> DO_CODIGO = new ConcurrentHashMap<>();

	private static volatile boolean carregado;

	// Reservas usadas quando o paletas.json não traz a entrada.
	public static final AuraSilhuetaPaleta SINAL_RESERVA = new AuraSilhuetaPaleta(
			"instinto_sinal",
			new float[]{0.28f, 0.40f, 1.0f, 0.55f}, new float[]{0.42f, 0.64f, 1.0f, 0.22f},
			new float[]{0.88f, 0.94f, 1.0f, 0.85f}, new float[]{0.84f, 0.92f, 1.0f, 0.95f},
			new float[]{0.55f, 0.62f, 1.0f, 0.90f}, new float[]{0.24f, 0.14f, 0.92f, 0.62f},
			new float[]{0.55f, 0.20f, 1.0f, 0.90f}, new float[]{0.34f, 0.21f, 0.55f},
			new float[]{1.0f, 0.80f, 0.55f, 0.65f}, new float[]{0.80f, 0.62f},
			0.85f, 0.0f, 0.55f, 1.0f, 0.30f,
			new float[]{0.62f, 0.74f, 1.0f}, 26, "envelope");

	public static final AuraSilhuetaPaleta DOMINADO_RESERVA = new AuraSilhuetaPaleta(
			"instinto_dominado",
			new float[]{0.56f, 0.72f, 1.0f, 0.46f}, new float[]{0.66f, 0.86f, 1.0f, 0.24f},
			new float[]{0.96f, 0.99f, 1.0f, 0.90f}, new float[]{1.0f, 1.0f, 1.0f, 1.0f},
			new float[]{0.80f, 0.86f, 1.0f, 0.95f}, new float[]{0.50f, 0.52f, 1.0f, 0.60f},
			new float[]{0.74f, 0.40f, 1.0f, 0.90f}, new float[]{0.36f, 0.22f, 0.40f},
			new float[]{1.0f, 0.70f, 0.0f, 0.60f}, new float[]{0.86f, 0.66f},
			0.90f, 0.06f, 1.0f, 1.15f, 0.38f,
			new float[]{0.90f, 0.94f, 1.0f}, 30, "envelope");

	// Dados divinos da aura dourada ("deus").
	public static final AuraSilhuetaDivina DEUS_DADOS = new AuraSilhuetaDivina(
			new float[][]{
					{1.000f, 0.941f, 0.690f, 0.85f}, {1.000f, 0.780f, 0.227f, 0.72f},
					{1.000f, 0.486f, 0.204f, 1.00f}, {0.847f, 0.204f, 0.102f, 0.55f}},
			new float[]{0.550f, 0.040f, 0.100f, 0.18f}, new float[]{1.0f, 0.604f, 0.227f, 0.42f},
			new float[]{1.000f, 0.843f, 0.416f, 1.00f}, new float[]{1.000f, 0.914f, 0.659f, 0.70f},
			new float[]{1.000f, 0.886f, 0.478f, 0.00f}, new float[]{1.000f, 0.700f, 0.620f, 0.95f},
			new float[]{1.000f, 0.800f, 0.400f, 0.15f}, new float[]{1.650f, 0.620f, 0.800f},
			new float[]{4.8f, 0.25f, 1.10f, 0.85f}, new float[]{0f, 0f, 0f, 0.50f}, new float[]{0.85f, 0f, 0f, 0.0f},
			new float[]{0.95f, 0.85f}, 1.0f, 0.65f, 0.0f, 1.0f, 0.12f, 0.85f, new float[]{1.0f, 0.62f, 0.20f},
			30, "brasa", new float[]{6.0f, 0.0f, 1.00f, 0.30f}, new float[]{0f, 0.012f, 0.10f, 0f}, 1.30f,
			new AuraSilhuetaDivina.Carga(new float[][]{
					{1.000f, 0.970f, 0.820f, 0.88f}, {1.000f, 0.840f, 0.260f, 0.72f},
					{1.000f, 0.520f, 0.180f, 1.05f}, {0.860f, 0.210f, 0.100f, 0.55f}},
					0.25f, new float[]{1.0f, 0.886f, 0.478f, 0.00f}, 0.0f, new float[]{1.0f, 1.2f}),
			new float[]{0, 0, 0, 0}, new float[]{1.0f, 1.0f, 1.0f, 0.18f}, new float[]{0, 0, 0, 0});

	// Dados divinos da aura azul ("blue"), sem carga.
	public static final AuraSilhuetaDivina BLUE_DADOS = new AuraSilhuetaDivina(
			new float[][]{
					{0.259f, 0.922f, 0.980f, 0.95f}, {0.208f, 0.914f, 0.965f, 0.22f},
					{0.173f, 0.678f, 0.965f, 1.25f}, {0.122f, 0.557f, 0.957f, 0.45f}},
			new float[]{0.102f, 0.267f, 0.976f, 0.10f}, new float[]{0.17f, 0.82f, 0.98f, 0.85f},
			new float[]{0.933f, 1.0f, 0.992f, 1.0f}, new float[]{0.886f, 1.0f, 1.0f, 0.85f},
			new float[]{0.518f, 0.969f, 1.0f, 0.95f}, new float[]{0.624f, 0.953f, 1.0f, 1.00f},
			new float[]{0.918f, 1.0f, 1.0f, 1.00f}, new float[]{0.66f, 0.52f, 0.60f},
			new float[]{6.0f, 0.62f, 1.40f, 0.72f}, new float[]{0.65f, 0.25f, 1.00f, 0.80f},
			new float[]{0.0f, 1.0f, 1.20f, 1.60f}, new float[]{1.05f, 0.95f}, 0.60f, 0.8f, 0.0f, 1.0f, 0.45f,
			1.15f, new float[]{0.80f, 0.97f, 1.0f}, 36, "glitter",
			new float[]{12.0f, 0.00f, 1.00f, 0.30f}, new float[]{0.55f, 0.016f, 0.25f, 0.65f}, 2.2f,
			null,
			new float[]{0.70f, 0.95f, 0.90f, 0.40f}, new float[]{0f, 1.25f, 1.0f, 0.25f}, new float[]{0.45f, 0.45f, 0f, 0f});

	// Shells divinos de reserva para os ids "deus", "blue" e "divina"; uma entrada do
	// arquivo com o mesmo id tem precedência.
	public static final AuraSilhuetaPaleta DEUS_RESERVA = AuraSilhuetaPaleta.divina("deus", DEUS_DADOS, "envelope");
	public static final AuraSilhuetaPaleta BLUE_RESERVA = AuraSilhuetaPaleta.divina("blue", BLUE_DADOS, "envelope");
	public static final AuraSilhuetaPaleta DIVINA_RESERVA =
			AuraSilhuetaPaleta.divina("divina", AuraSilhuetaDivina.PADRAO, "envelope");

	/** Paletas divinas tingidas por cor, num cache LRU de até 64 entradas. */
	private static final Map<String, AuraSilhuetaPaleta> GENERICAS =
			Collections.synchronizedMap(new LinkedHashMap<String, AuraSilhuetaPaleta>(32, 0.75f, true) {
				// Access order is true, so gets count as use. The 65th entry evicts the least
				// recently used one.
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, AuraSilhuetaPaleta> e) {
					return size() > 64;
				}
			});

	private static volatile int versao;

	/**
	 * Registra uma paleta pelo código; ela tem precedência sobre a do arquivo com o mesmo id.
	 */
	public static void registrar(AuraSilhuetaPaleta p) {
		if (p != null && p.id != null) DO_CODIGO.put(p.id, p);
		versao++; // invalida o cache das recoloridas
	}

	// Cache circular de 8 posições das paletas recoloridas ("id#RRGGBB"); cada posição
	// só vale enquanto a versão em que foi gravada não mudar.
	private static final String[] RECOLORIDA_ID = new String[8];
	private static final int[] RECOLORIDA_VERSAO = new int[8];
	private static final AuraSilhuetaPaleta[] RECOLORIDA = new AuraSilhuetaPaleta[8];
	private static int proximaRecolorida;

	/** A paleta de um id: recolorida ("id#RRGGBB"), divina tingida pela cor, a paleta do id ou a neutra da cor. */
	public static AuraSilhuetaPaleta resolver(String id, float[] corForma) {
		// A null id or "forma" skips every lookup and goes straight to the neutral palette of the
		// form colour.
		if (id != null && !"forma".equals(id)) {
			// "alvo#RRGGBB": o molde do id com a cor do alvo.
			int cerca = id.indexOf('#');
			if (cerca > 0) {
				int v = versao;
				// The version is read once before the lookup, so a slot written while a reload
				// runs is tagged with the old version and is ignored on the next call.
				synchronized (RECOLORIDA) {
					for (int i = 0; i < RECOLORIDA.length; i++)
						if (RECOLORIDA[i] != null && RECOLORIDA_VERSAO[i] == v && id.equals(RECOLORIDA_ID[i]))
							return RECOLORIDA[i];
				}
				// cerca > 0 means a bare "#RRGGBB" with no id before it is not treated as a
				// recolour. The substring keeps the '#', which rgb strips.
				String hex = id.substring(cerca);
				AuraSilhuetaPaleta p = recolorida(id.substring(0, cerca), hex, corForma);
				// Only cache when the hex parses. Otherwise the result depends on corForma, which
				// is not part of the key.
				if (rgb(hex) != null) {
					synchronized (RECOLORIDA) {
						RECOLORIDA[proximaRecolorida] = p;
						RECOLORIDA_ID[proximaRecolorida] = id;
						RECOLORIDA_VERSAO[proximaRecolorida] = v;
						// Round robin over the slots: the ninth distinct id overwrites the first
						// slot.
						proximaRecolorida = (proximaRecolorida + 1) % RECOLORIDA.length;
					}
				}
				return p;
			}
			// A divina com a cor da forma vira a genérica tingida por essa cor.
			if ("divina".equals(id) && corForma != null && corForma.length >= 3)
				return generica(paleta("divina"), corForma);
			AuraSilhuetaPaleta p = paleta(id);
			if (p != null) return p;
		}
		return daCor(corForma);
	}

	@Nullable
	private static AuraSilhuetaPaleta paleta(String id) {
		// código primeiro, depois o arquivo, por fim as reservas
		AuraSilhuetaPaleta p = DO_CODIGO.get(id);
		if (p != null) return p;
		garantir();
		p = DO_ARQUIVO.get(id);
		if (p != null) return p;
		// Reserves are checked only after the file, so a file entry with the same id replaces
		// them.
		return switch (id) {
			case "instinto_sinal" -> SINAL_RESERVA;
			case "instinto_dominado" -> DOMINADO_RESERVA;
			case "deus" -> DEUS_RESERVA;
			case "blue" -> BLUE_RESERVA;
			case "divina" -> DIVINA_RESERVA;
			default -> null;
		};
	}

	/** O molde do id com a cor do alvo: a divina é retingida, as outras ficam como estão;
	 * sem molde, a neutra da cor. */
	private static AuraSilhuetaPaleta recolorida(String id, String hex, float[] corForma) {
		float[] cor = rgb(hex);
		// An unparsable hex falls back to the form colour. A mould that is not divine ignores the
		// colour entirely.
		if (cor == null) cor = corForma;
		AuraSilhuetaPaleta molde = paleta(id);
		if (molde != null && molde.ehDivina())
			return cor != null ? generica(molde, cor) : molde;
		return molde != null ? molde : daCor(cor);
	}

	/** Paleta divina com a rampa tingida por uma cor; sem molde divino usa a divina de reserva. */
	static AuraSilhuetaPaleta generica(@Nullable AuraSilhuetaPaleta molde, float[] cor) {
		// Example key: a mould with id "divina" and cor {1.0, 0.5, 0.0} gives "divina@<identity
		// hash>:255,128,0", because Math.round(127.5) is 128.
		AuraSilhuetaPaleta m = (molde != null && molde.ehDivina()) ? molde : DIVINA_RESERVA;
		// A chave leva a identidade do molde: moldes diferentes com o mesmo id não colidem.
		String chave = m.id + "@" + System.identityHashCode(m) + ":"
				+ Math.round(cor[0] * 255) + "," + Math.round(cor[1] * 255) + "," + Math.round(cor[2] * 255);
		AuraSilhuetaPaleta p = GENERICAS.get(chave);
		if (p == null) {
			p = AuraSilhuetaPaleta.divina(m.id,
					AuraSilhuetaDivina.daCor(cor, m.divina), m.formato);
			GENERICAS.put(chave, p);
		}
		return p;
	}

	/** A cor de um alvo ("#RRGGBB" ou hex puro), normalizada. */
	@Nullable
	static float[] rgb(String hex) {
		if (hex == null) return null;
		String s = hex.trim();
		if (s.startsWith("#")) s = s.substring(1);
		if (s.length() != 6) return null;
		try {
			int n = Integer.parseInt(s, 16);
			// Example: "#FF8000" gives {1.0, 0.502, 0.0}.
			return new float[]{(n >> 16 & 0xFF) / 255f, (n >> 8 & 0xFF) / 255f, (n & 0xFF) / 255f};
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// Cache circular de 8 paletas neutras, indexado pela cor.
	private static final AuraSilhuetaPaleta[] DA_COR = new AuraSilhuetaPaleta[8];
	private static final float[][] DA_COR_RGB = new float[8][];
	private static int proximaDaCor;

	/** Paleta neutra a partir de uma cor (sem cor válida, usa o ciano padrão). */
	public static AuraSilhuetaPaleta daCor(float[] c) {
		// A null or short array gives the default cyan (0.5, 1.0, 1.0).
		float r = c != null && c.length >= 3 ? c[0] : 0.5f;
		float g = c != null && c.length >= 3 ? c[1] : 1.0f;
		float b = c != null && c.length >= 3 ? c[2] : 1.0f;
		synchronized (DA_COR) {
			// Comparing by bits makes a NaN component match itself, and keeps 0.0 and -0.0 apart.
			for (int i = 0; i < DA_COR.length; i++)
				if (DA_COR_RGB[i] != null && Float.floatToIntBits(DA_COR_RGB[i][0]) == Float.floatToIntBits(r)
						&& Float.floatToIntBits(DA_COR_RGB[i][1]) == Float.floatToIntBits(g)
						&& Float.floatToIntBits(DA_COR_RGB[i][2]) == Float.floatToIntBits(b))
					return DA_COR[i];
		}
		// a conta fica fora do lock
		AuraSilhuetaPaleta p = daCorConta(r, g, b);
		synchronized (DA_COR) {
			DA_COR[proximaDaCor] = p;
			DA_COR_RGB[proximaDaCor] = new float[]{r, g, b};
			proximaDaCor = (proximaDaCor + 1) % DA_COR.length;
		}
		return p;
	}

	/** Monta a neutra de uma cor (a conta que a tabela guarda). */
	private static AuraSilhuetaPaleta daCorConta(float r, float g, float b) {
		// fundo na própria cor, camadas internas clareadas para o branco, vasto escurecido
		float[] franja = new float[]{r + (r * r - r) * 0.6f, g + (g * g - g) * 0.6f,
				b + (b * b - b) * 0.6f, 0.60f};
		return new AuraSilhuetaPaleta("forma",
				new float[]{r, g, b, 0.45f},
				branco(r, g, b, 0.45f, 0.18f),
				branco(r, g, b, 0.88f, 0.80f),
				branco(r, g, b, 0.78f, 0.90f),
				branco(r, g, b, 0.40f, 0.80f),
				new float[]{r * 0.8f, g * 0.8f, b * 0.8f, 0.5f},
				franja,
				new float[]{0.32f, 0.20f, 0.55f}, new float[]{1.0f, 0.60f, 0.20f, 0.5f},
				new float[]{0.74f, 0.60f},
				0.70f, 0.0f, 0.40f, 0.80f, 0.25f,
				rgbBranco(r, g, b, 0.60f),
				24, "envelope");
	}

	/**
	 * Mixes each channel toward white by k. For example, r = 0.2 with k = 0.45 gives 0.2 +
	 * 0.8·0.45 = 0.56. The fourth value is passed through as alpha.
	 */
	private static float[] branco(float r, float g, float b, float k, float forca) {
		return new float[]{r + (1 - r) * k, g + (1 - g) * k, b + (1 - b) * k, forca};
	}

	private static float[] rgbBranco(float r, float g, float b, float k) {
		return new float[]{r + (1 - r) * k, g + (1 - g) * k, b + (1 - b) * k};
	}

	/**
	 * Loads lazily on first lookup. Any RuntimeException, such as no client, still marks the data
	 * as loaded, so it is not retried until recarregar is called.
	 */
	private static void garantir() {
		if (carregado) return;
		try {
			recarregar(Minecraft.m_91087_().m_91098_());
		} catch (RuntimeException e) {
			carregado = true; // sem cliente: segue só com as reservas
		}
	}

	/** Lê o paletas.json dos recursos do cliente. */
	public static void recarregar(ResourceManager recursos) {
		// The new entries are collected apart and swapped in at the end. On a read or parse error,
		// entries parsed before the error are kept and the rest fall back to code registrations
		// and reserves.
		Map<String, AuraSilhuetaPaleta> novas = new ConcurrentHashMap<>();
		try {
			Optional<Resource> recurso = recursos.m_213713_(ARQUIVO);
			if (recurso.isPresent()) {
				try (Reader leitor = recurso.get().m_215508_()) {
					// A root that is not a JSON object throws here and ends up in the logged
					// catch.
					JsonObject raiz = JsonParser.parseReader(leitor).getAsJsonObject();
					for (Map.Entry<String, JsonElement> e : raiz.entrySet()) {
						// chaves com "_" na frente são ignoradas
						if (e.getKey().startsWith("_") || !e.getValue().isJsonObject()) continue;
						AuraSilhuetaPaleta p = ler(e.getKey(), e.getValue().getAsJsonObject());
						if (p != null) novas.put(e.getKey(), p);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.error(Env.CLIENT, "Aura de silhueta: o paletas.json n\u00e3o leu ({}); ficam as de reserva", e.toString());
		}
		DO_ARQUIVO.clear();
		DO_ARQUIVO.putAll(novas);
		// Tinted and recoloured palettes may be built from file entries, so both caches are
		// dropped. The neutral colour cache does not depend on the file.
		GENERICAS.clear(); // as derivadas podem ter mudado junto com o arquivo
		carregado = true;
		versao++; // invalida o cache das recoloridas
	}

	private static AuraSilhuetaPaleta ler(String id, JsonObject o) {
		// "tipo" is compared case-insensitively. Any other value, or none, reads a plain palette.
		if ("divina".equalsIgnoreCase(texto(o, "tipo"))) return lerDivina(id, o);
		float[] fundo = arr(o, "fundo", 4, new float[]{0.5f, 0.6f, 1.0f, 0.5f});
		// Missing colours are derived from the ones already read. The default fundo {0.5, 0.6,
		// 1.0, 0.5} gives vasto {0.4, 0.48, 1.0, 0.5}, and franja takes vasto's RGB with alpha 0.
		float[] vasto = arr(o, "vasto", 4, new float[]{fundo[0] * 0.8f, fundo[1] * 0.8f, fundo[2], 0.5f});
		float[] franja = arr(o, "franja", 4, new float[]{vasto[0], vasto[1], vasto[2], 0f});
		return new AuraSilhuetaPaleta(id, fundo, arr(o, "meio", 4, null), arr(o, "nucleo", 4, null),
				arr(o, "contorno", 4, null), arr(o, "aro", 4, null), vasto, franja,
				arr(o, "chama", 3, null), arr(o, "estilo", 4, null), arr(o, "campo", 2, null),
				num(o, "calor", 0.5f), num(o, "brilhoCorpo", 0f), num(o, "cabelo", 0.5f),
				num(o, "motas", 1.0f), num(o, "poca", 0.30f), arr(o, "faisca", 3, new float[]{1, 1, 1}),
				(int) num(o, "faiscas", 24), texto(o, "formato"));
	}

	private static AuraSilhuetaPaleta lerDivina(String id, JsonObject o) {
		AuraSilhuetaDivina P = AuraSilhuetaDivina.PADRAO;
		float[][] rampa = new float[4][];
		JsonArray ra = o.has("rampa") && o.get("rampa").isJsonArray()
				? o.getAsJsonArray("rampa") : null;
		for (int i = 0; i < 4; i++) {
			// Cloned so that overriding components never writes into PADRAO's rows.
			rampa[i] = P.rampa[i].clone(); // o padrão preenche o que o JSON não trouxe
			if (ra != null && i < ra.size() && ra.get(i).isJsonArray()) {
				JsonArray t = ra.get(i).getAsJsonArray();
				// Elements past the fourth are ignored. A non-numeric element throws and aborts
				// the whole file read in recarregar.
				for (int j = 0; j < 4 && j < t.size(); j++) rampa[i][j] = t.get(j).getAsFloat();
			}
		}
		AuraSilhuetaDivina d = new AuraSilhuetaDivina(rampa,
				arr(o, "vao", 4, P.vao), arr(o, "brilho", 4, P.brilho),
				arr(o, "aro", 4, P.aro), arr(o, "contorno", 4, P.contorno),
				arr(o, "linha", 4, P.linha), arr(o, "corCabelo", 4, P.corCabelo),
				arr(o, "particula", 4, P.particula), arr(o, "lingua", 3, P.lingua),
				arr(o, "fogo", 4, P.fogo), arr(o, "luz", 4, P.luz),
				arr(o, "particulas", 4, P.particulas), arr(o, "campo", 2, P.campo),
				num(o, "calor", P.calor), num(o, "poca", P.poca), num(o, "brilhoCorpo", P.brilhoCorpo),
				num(o, "respira", P.respira), num(o, "coluna", P.coluna), num(o, "cabelo", P.cabelo),
				arr(o, "faisca", 3, P.faisca), (int) num(o, "faiscas", P.faiscas),
				texto(o, "faiscaModo") != null ? texto(o, "faiscaModo") : P.faiscaModo,
				arr(o, "traco", 4, P.traco), arr(o, "borda", 4, P.borda), num(o, "cauda", P.cauda),
				carga(o), arr(o, "lobos", 4, P.lobos), arr(o, "bandas", 4, P.bandas),
				arr(o, "eletrico", 4, P.eletrico));
		return AuraSilhuetaPaleta.divina(id, d, texto(o, "formato"));
	}

	@Nullable
	private static AuraSilhuetaDivina.Carga carga(JsonObject o) {
		if (!o.has("carga") || !o.get("carga").isJsonObject()) return null;
		JsonObject c = o.getAsJsonObject("carga");
		float[][] rampa = null;
		if (c.has("rampa") && c.get("rampa").isJsonArray()) {
			JsonArray ra = c.getAsJsonArray("rampa");
			rampa = new float[4][];
			// Missing or non-array rows stay null. Missing components inside a present row become
			// 1.
			for (int i = 0; i < 4; i++)
				if (i < ra.size() && ra.get(i).isJsonArray()) {
					JsonArray t = ra.get(i).getAsJsonArray();
					rampa[i] = new float[4];
					for (int k = 0; k < 4; k++) rampa[i][k] = k < t.size() ? t.get(k).getAsFloat() : 1f;
				}
		}
		// NaN marks a number absent from the JSON.
		return new AuraSilhuetaDivina.Carga(rampa, num(c, "afiada", Float.NaN),
				arr(c, "linha", 4, null), num(c, "linhas", Float.NaN),
				arr(c, "alcance", 2, null));
	}

	/**
	 * Only primitives are read as text. Objects, arrays and read errors give null.
	 */
	private static String texto(JsonObject o, String k) {
		try {
			return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * A value that cannot be read as a float falls back to padrao instead of aborting the read.
	 */
	private static float num(JsonObject o, String k, float padrao) {
		try {
			return o.has(k) ? o.get(k).getAsFloat() : padrao;
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/**
	 * When the key is absent, the padrao array itself is returned, not a copy. When present, the
	 * result always has length n, with gaps taken from padrao or else 1.
	 */
	private static float[] arr(JsonObject o, String k, int n, float[] padrao) {
		if (!o.has(k) || !o.get(k).isJsonArray()) return padrao;
		JsonArray a = o.getAsJsonArray(k);
		float[] v = new float[n];
		for (int i = 0; i < n; i++)
			v[i] = i < a.size() ? a.get(i).getAsFloat() : (padrao != null && i < padrao.length ? padrao[i] : 1f);
		return v;
	}
}
