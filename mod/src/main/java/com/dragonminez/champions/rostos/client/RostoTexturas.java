package com.dragonminez.champions.rostos.client;

import com.dragonminez.champions.rostos.RostoAnalise;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Análise das texturas de rosto do DMZ, com cache. Reconhece as convenções de nomes de olho
 * (legado, QoL, demônio, bio, janemba e únicos) e expande cada uma no seu conjunto de camadas,
 * com papel 0, 1 ou 2 por camada. Cada conjunto é analisado de forma assíncrona e cacheado;
 * resultado negativo também é cacheado. Os dois perfis de face ficam em entradas separadas;
 * as bocas cacheiam caixa+dimensão.
 */
public final class RostoTexturas {

    private RostoTexturas() {}

    /** Conjunto das camadas de um olho já analisado, com atlas preguiçoso. */
    public static final class Conjunto {
		public final RostoAnalise.Resultado analise;
		public final String[] caminhos;      // camadas, alinhadas a papeis
		public final int[] papeis;           // papel de cada camada
		ResourceLocation atlas;

		Conjunto(RostoAnalise.Resultado analise, String[] caminhos, int[] papeis) {
			this.analise = analise;
			this.caminhos = caminhos;
			this.papeis = papeis;
		}

		/** Índice de camada por caminho, ou -1. */
		public int indice(String caminho) {
			for (int i = 0; i < caminhos.length; i++) if (caminhos[i].equals(caminho)) return i;
			return -1;
		}

		/** Atlas com vermelho e azul trocados, registrado uma única vez (null se a análise não tem atlas). */
		public ResourceLocation atlas() {
			// Built and registered at most once per set. Later calls return the same location.
			if (atlas == null && analise.atlas != null) {
				NativeImage imagem = new NativeImage(analise.atlasW, analise.atlasH, false);
				for (int y = 0; y < analise.atlasH; y++) for (int x = 0; x < analise.atlasW; x++) {
					int a = analise.atlas[y * analise.atlasW + x];
					// Swaps the low and high colour bytes and keeps alpha and green: 0xFF112233
					// becomes 0xFF332211. The sign extension from >> is masked off.
					imagem.m_84988_(x, y, (a & 0xFF00FF00) | ((a >> 16) & 0xFF) | ((a & 0xFF) << 16));
				}
				atlas = ResourceLocation.fromNamespaceAndPath(
						"dragonminez", "rostos/atlas_" + (contador++));
				Minecraft.m_91087_().m_91097_()
						.m_118495_(atlas, new DynamicTexture(imagem));
			}
			return atlas;
		}
	}

	/** Textura neutra das raças, usada para capturar a geometria do rosto. */
	public static final ResourceLocation BRANCO = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/entity/races/null.png");

	private static final Object FALHOU = new Object();
	private static final Map<String, Object> CONJUNTOS = new ConcurrentHashMap<>();
	private static final Map<String, Object> BOCAS = new ConcurrentHashMap<>();
	private static final Map<String, Integer> PAPEL_EXTRA = new ConcurrentHashMap<>();
	private static int contador;

	// Convenções reconhecidas:
	//  - legado:  <raca>_eye_NN_P.png, P em 0..3
	//  - QoL:     NN_eyes_{sclera,base,left,right,skin}.png
	//  - demônio: eyes_hd_NN_{base,left,right}.png
	//  - bio:     *_eye_layer{0,1}.png
	//  - janemba: janemba_eye_{0,1}.png
	//  - únicos:  eyes_calm / eyes_feline / eyes_pupilless
	//  - extras:  ssj4_eyes_NN, ssj3eyebrows_eye_NN, shiyoken_eye0/1
	private static final Pattern LEGADO = Pattern.compile(
			"^(.*/([a-z]+)_eye_\\d+)_([0-3])\\.png$");
	private static final Pattern QOL = Pattern.compile(
			"^(.*/\\d+_eyes)_(base|left|right|sclera|skin)\\.png$");
	private static final Pattern DEMONIO = Pattern.compile(
			"^(.*/eyes_hd_\\d+)_(base|left|right)\\.png$");
	private static final Pattern BIO = Pattern.compile(
			"^(.*/[a-z]+_eye_layer)([01])\\.png$");
	private static final Pattern JANEMBA = Pattern.compile(
			"^(.*/janemba_eye)_([01])\\.png$");
	private static final Pattern UNICO = Pattern.compile(
			"^.*/(eyes_calm|eyes_feline|eyes_pupilless)\\.png$");
	private static final Pattern EXTRA = Pattern.compile(
			"(ssj4_eyes_\\d+|ssj3eyebrows_eye_\\d+|shiyoken_eye[01])\\.png$");
	private static final Pattern BOCA = Pattern.compile("(mouth|muzzle(_fangs)?_mouth)[^/]*\\.png$");
	// Nariz numerado de raça (<raca>_nose_N.png).
	private static final Pattern NARIZ = Pattern.compile(
			"(^|/)[a-z]+_nose_\\d+\\.png$");

    /** Arquivo é olho compreendido pelo motor (legado, QoL, demônio, bio, janemba ou único). */
    public static boolean ehOlho(String caminho) {
		return LEGADO.matcher(caminho).matches() || QOL.matcher(caminho).matches()
				|| DEMONIO.matcher(caminho).matches() || BIO.matcher(caminho).matches()
				|| JANEMBA.matcher(caminho).matches() || UNICO.matcher(caminho).matches();
	}
	/** Olhos extras: ssj4, ssj3 com sobrancelhas e shiyoken. */
	public static boolean ehExtra(String caminho) { return EXTRA.matcher(caminho).find(); }
	/** É uma textura de nariz numerado, fora da pasta qol. */
	public static boolean ehNariz(String caminho) {
		return NARIZ.matcher(caminho).find() && !caminho.contains("/qol/");
	}
	/** É uma textura de boca do DMZ, fora da pasta rostos. */
	public static boolean ehBoca(String caminho) {
		return BOCA.matcher(caminho).find() && !caminho.contains("/rostos/"); }

    /**
     * Conjunto deste olho para o perfil pedido, disparando a análise se necessário. Retorna
     * {@code null} enquanto analisa ou quando o caminho não é olho; qualquer falha de
     * carregamento/análise vira resultado negativo em cache.
     */
    public static Conjunto conjunto(String caminho, boolean perfil) {
		String chave = chave(caminho);
		if (chave == null) return null;
		// The |p and |c suffixes keep the flat profile and the cube profile as separate entries.
		Object guardado = CONJUNTOS.get(chave + (perfil ? "|p" : "|c"));
		if (guardado instanceof Conjunto conjunto) return conjunto;
		// A pending mark or FALHOU both return null. A failure is not retried until limpar clears
		// the cache.
		if (guardado != null) return null;
		// Marked pending before the task starts, so repeated calls in later frames do not launch
		// it again.
		Object marca = new Object();
		CONJUNTOS.put(chave + (perfil ? "|p" : "|c"), marca);

		List<String> caminhos = new ArrayList<>();
		List<Integer> papeis = new ArrayList<>();
		irmaos(caminho, caminhos, papeis);
		CompletableFuture.runAsync(() -> {
			Object resultado = FALHOU;
			try {
				List<String> nomes = new ArrayList<>();
				List<Integer> pap = new ArrayList<>();
				List<int[]> pixels = new ArrayList<>();
				List<int[]> dims = new ArrayList<>();
				for (int i = 0; i < caminhos.size(); i++) {
					int[] wh = new int[2];
					int[] px = ler(caminhos.get(i), wh);
					// Unreadable layers are dropped, with their role dropped alongside to keep the
					// lists aligned.
					if (px != null) {
						nomes.add(caminhos.get(i)); pap.add(papeis.get(i));
						pixels.add(px); dims.add(wh);
					}
				}
				// Camada sem nenhum pixel com alfa acima de 16 é tratada como ausente.
					List<String> n2 = new ArrayList<>();
					List<int[]> p2 = new ArrayList<>(), d2 = new ArrayList<>();
					List<Integer> q2 = new ArrayList<>();
					int larguraAlvo = 0;
					for (int[] d : dims) larguraAlvo = Math.max(larguraAlvo, d[0]);
					for (int i = 0; i < nomes.size(); i++) {
						boolean vazia = true;
						// Unsigned shift gives alpha as 0..255.
						for (int argb : pixels.get(i)) if ((argb >>> 24) > 16) { vazia = false; break; }
						if (!vazia) { n2.add(nomes.get(i)); p2.add(pixels.get(i)); d2.add(dims.get(i));
							q2.add(pap.get(i)); }
					}
					// normalizar devolve {camadas, papéis, largura, altura}; a face é a textura inteira
					// no perfil plano ou a face da cabeça (8..16 de 64) no cubo.
					Object[] norm = n2.isEmpty() ? null
							: RostoAnalise.normalizar(p2, d2, q2);
					// Accepted only if normalizar kept every layer; otherwise its arrays would not
					// line up with n2.
					if (norm != null && ((int[][]) norm[0]).length == n2.size()) {
						int w = (Integer) norm[2], h = (Integer) norm[3];
						// For the cube profile at 64x64, the face is 8..16 on each axis. At
						// 128x128 it is 16..32.
						float fx0 = perfil ? 0f : 8f * w / 64f, fy0 = perfil ? 0f : 8f * h / 64f;
						float fx1 = perfil ? w : 16f * w / 64f, fy1 = perfil ? h : 16f * h / 64f;
						RostoAnalise.Resultado analise = RostoAnalise.analisar(
								(int[][]) norm[0], (int[]) norm[1], w, h,
								new float[] {fx0, fy0, fx1, fy1});
						if (analise.ok) resultado = new Conjunto(
								analise, n2.toArray(new String[0]), (int[]) norm[1]);
					}
			} catch (Throwable erro) {
				RostoCliente.avisar("análise de " + caminho + ": " + erro);
			}
			CONJUNTOS.replace(chave + (perfil ? "|p" : "|c"), marca, resultado);
		}, Util.m_183991_());
		return null;
	}

    /**
     * Caixa da boca do perfil pedido (ou {@code null} enquanto analisa / sem boca / negativo).
     */
    public static float[] caixaBoca(String caminho, boolean perfil) {
		String chave = caminho + (perfil ? "|p" : "|c");
		Object guardado = BOCAS.get(chave);
		if (guardado instanceof float[] caixa) return caixa;
		if (guardado != null) return null;
		Object marca = new Object();
		BOCAS.put(chave, marca);
		CompletableFuture.runAsync(() -> {
			Object resultado = FALHOU;
			try {
				int[] wh = new int[2];
				int[] px = ler(caminho, wh);
				if (px != null) {
						float fx0 = perfil ? 0f : 8f * wh[0] / 64f, fy0 = perfil ? 0f : 8f * wh[1] / 64f;
						float fx1 = perfil ? wh[0] : 16f * wh[0] / 64f, fy1 = perfil ? wh[1] : 16f * wh[1] / 64f;
						float[] caixa = RostoAnalise.boca(new int[][] {px}, wh[0], wh[1], new float[] {fx0, fy0, fx1, fy1});
					// Stored as the four box values followed by the source width and height.
					if (caixa != null) resultado = new float[] {caixa[0], caixa[1], caixa[2], caixa[3], wh[0], wh[1]};
				}
			} catch (Throwable erro) {
				RostoCliente.avisar("boca " + caminho + ": " + erro);
			}
			BOCAS.replace(chave, marca, resultado);
		}, Util.m_183991_());
		return null;
	}

    /** Chave do conjunto do olho, ou null quando não é olho reconhecido. */
    static String chave(String caminho) {
		Matcher m;
		// Group 1 drops the layer digit, so all four legacy layers of one eye share a key.
		if ((m = LEGADO.matcher(caminho)).matches()) return m.group(1);
		if ((m = QOL.matcher(caminho)).matches()) return m.group(1);
		if ((m = DEMONIO.matcher(caminho)).matches()) return m.group(1);
		if ((m = BIO.matcher(caminho)).matches()) return m.group(1);
		if ((m = JANEMBA.matcher(caminho)).matches()) return m.group(1);
		// Unique eyes have a single layer, so the full path is the key.
		if (UNICO.matcher(caminho).matches()) return caminho;
		return null;
	}

    /** Expande o caminho pedido no conjunto completo de camadas (papéis conforme a convenção). */
    private static void irmaos(String caminho, List<String> caminhos, List<Integer> papeis) {
		Matcher m;
		if ((m = LEGADO.matcher(caminho)).matches()) {
			// Legacy roles are 0,1,1,2. For majin, layer 2 also gets role 2.
			boolean majin = m.group(2).equals("majin");
			for (int i = 0; i < 4; i++) {
				caminhos.add(m.group(1) + "_" + i + ".png");
				papeis.add(i == 0 ? 0 : (i == 3 || (majin && i == 2)) ? 2 : 1);
			}
		} else if ((m = QOL.matcher(caminho)).matches()) {
			String[] sufixos = {"sclera", "base", "left", "right", "skin"};
			int[] papeisQol = {0, 0, 1, 1, 2};
			for (int i = 0; i < sufixos.length; i++) {
				caminhos.add(m.group(1) + "_" + sufixos[i] + ".png");
				papeis.add(papeisQol[i]);
			}
		} else if ((m = DEMONIO.matcher(caminho)).matches()) {
			caminhos.add(m.group(1) + "_base.png"); papeis.add(0);
			caminhos.add(m.group(1) + "_left.png"); papeis.add(1);
			caminhos.add(m.group(1) + "_right.png"); papeis.add(1);
		} else if ((m = BIO.matcher(caminho)).matches() || (m = JANEMBA.matcher(caminho)).matches()) {
			boolean bio = caminho.contains("_eye_layer");
			caminhos.add(m.group(1) + (bio ? "0" : "_0") + ".png"); papeis.add(0);
			caminhos.add(m.group(1) + (bio ? "1" : "_1") + ".png"); papeis.add(1);
		} else {
			caminhos.add(caminho); papeis.add(0); // único: 1 camada
		}
	}

    /**
     * Lê a imagem do resource como matriz ARGB (0xAARRGGBB) e informa as dimensões; null se falhar.
     */
    static int[] ler(String caminho, int[] dim) {
		try {
			ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
			Optional<Resource> recurso = Minecraft.m_91087_().m_91098_().m_213713_(id);
			if (recurso.isEmpty()) return null;
			try (InputStream stream = recurso.get().m_215507_(); NativeImage imagem = NativeImage.m_85058_(stream)) {
				int w = imagem.m_84982_(), h = imagem.m_85084_();
				dim[0] = w; dim[1] = h;
				int[] pixels = new int[w * h];
				for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
					int a = imagem.m_84985_(x, y);
					// Same byte swap as the atlas, turning the image's stored order into
					// 0xAARRGGBB.
					pixels[y * w + x] = (a & 0xFF00FF00) | ((a >> 16) & 0xFF) | ((a & 0xFF) << 16);
				}
				return pixels;
			}
		} catch (Exception erro) {
			// Missing or unreadable images return null, and callers skip that layer.
			return null;
		}
	}

    /** Libera atlases GPU e zera todos os caches. */
    public static void limpar() {
		// Registered atlases are released before the entries holding their locations are dropped.
		for (Object guardado : CONJUNTOS.values()) {
			if (guardado instanceof Conjunto conjunto && conjunto.atlas != null)
				Minecraft.m_91087_().m_91097_()
						.m_118513_(conjunto.atlas);
		}
		// Negative results are cleared too, so the next request analyses again.
		CONJUNTOS.clear();
		BOCAS.clear();
		PAPEL_EXTRA.clear();
	}
}
