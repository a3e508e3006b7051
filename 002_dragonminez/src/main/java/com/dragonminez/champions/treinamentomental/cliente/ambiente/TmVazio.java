/*
 * Builds and draws the mental training void: a sky sphere tinted by a nebula texture, three star
 * layers, a floor quad with puddles, waves and beams, mirrored stars, glow sprites and floating
 * motes. Other client code fills the shared ESTADO and sets ativo, and desenharFundo and
 * desenharMotas return early while it is false. Both call garantir first. It rebuilds the static
 * vertex buffers whenever the visual data version changes, and on a runtime error it stops drawing
 * instead of throwing. The nebula image is computed off the render thread and uploaded once ready;
 * until then the sky samples the missing-texture sprite.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * O VAZIO: céu, estrelas, chão espelhado e motas do treino mental. O que é desenhado vem dos
 * dados visuais; as malhas geram-se uma vez por versão de dados; dados inválidos => o fundo
 * deixa de ser desenhado, sem crash.
 */
public final class TmVazio {

	/**
	 * Only static members; never instantiated.
	 */
	private TmVazio() {}

	/** Sprite de brilho em espaço do mundo. */
	public record Sprite(double x, double y, double z, float largura, float altura,
						 float r, float g, float b, float forca) {}

	/** Estado partilhado do fundo, preenchido pelo resto do cliente e lido ao desenhar. */
	public static final class Estado {
		/** Centro do chão (x, y, z em coordenadas do mundo). */
		public final double[] origem = new double[3];
		public double yaw;
		/**
		 * World Y of the floor plane. The floor quad, the star mirror and the mote origin are all
		 * placed relative to it.
		 */
		public double chaoY = 64;
		/**
		 * Four puddle slots of four floats each. Row i goes to the Poca{i} uniform, and likewise
		 * for pocaCor, pocaLut and pocaTinta, so the first dimension must stay equal to the loop
		 * count in chao.
		 */
		public final float[][] poca = new float[4][4];
		public final float[][] pocaCor = new float[4][4];
		public final float[][] pocaLut = new float[4][4];
		public final float[][] pocaTinta = new float[4][4];
		/**
		 * Eight wave slots sent as Onda0 to Onda7. feixeA, feixeB and feixeCor hold two beams,
		 * sent as FeixeA0/FeixeA1 and so on.
		 */
		public final float[][] onda = new float[8][4];
		public final float[][] feixeA = new float[2][4];
		public final float[][] feixeB = new float[2][4];
		public final float[][] feixeCor = new float[2][4];
		public String eco = "";
		public float ecoForca;
		/**
		 * Defaults to straight up. It is sent with pulsoAng as one four-component uniform to both
		 * the sky and star shaders.
		 */
		public final float[] pulsoDir = {0f, 1f, 0f};
		public float pulsoAng;
		public float pulsoForca;
		/** Apagamento do fundo: 0 = visível → 1 = preto. */
		public float apaga;
		/**
		 * Flash amount, passed as Clarao to the sky and floor shaders.
		 */
		public float clarao;
		/** Força das estrelas: 1 = o céu inteiro. */
		public float estrelas = 1f;
		/** Ponto de atração das motas (xyz) e força (w). */
		public final float[] atrai = new float[4];
		/**
		 * Wave tint; limpar restores these same three defaults.
		 */
		public final float[] ondaCor = {0.75f, 0.82f, 1f};
		/** Reflexos do chão, desenhados sobre o espelho. */
		public final List<Sprite> reflexos = new ArrayList<>();
		/**
		 * Drawn right after reflexos, in the same additive pass.
		 */
		public final List<Sprite> contraluz = new ArrayList<>();
		/**
		 * While false, neither desenharFundo nor desenharMotas draws anything.
		 */
		public boolean ativo;

		/**
		 * Resets the effect values to their defaults and deactivates. origem, yaw, chaoY and
		 * pulsoDir keep their current values.
		 */
		public void limpar() {
			for (float[][] a : new float[][][]{poca, pocaCor, pocaLut, pocaTinta, onda, feixeA, feixeB, feixeCor})
				for (float[] v : a) java.util.Arrays.fill(v, 0f);
			eco = "";
			ecoForca = 0f;
			pulsoForca = 0f;
			pulsoAng = 0f;
			apaga = 0f;
			clarao = 0f;
			estrelas = 1f;
			java.util.Arrays.fill(atrai, 0f);
			ondaCor[0] = 0.75f;
			ondaCor[1] = 0.82f;
			ondaCor[2] = 1f;
			reflexos.clear();
			contraluz.clear();
			ativo = false;
		}
	}

	/**
	 * The single shared state, read by both draw methods and by the uniform helpers.
	 */
	public static final Estado ESTADO = new Estado();

	/**
	 * GPU meshes built lazily by garantir; null means not built yet or already freed.
	 */
	private static VertexBuffer ceuMalha, domo, fortes, meio, motas;
	private static DynamicTexture nebulosa;
	/**
	 * The pending nebula bake. It is non-null only between scheduling and the frame that picks up
	 * its result.
	 */
	private static CompletableFuture<NativeImage> assando;
	/**
	 * Data version the meshes were built from; -1 until garantir records one.
	 */
	private static int versaoDados = -1;
	/**
	 * Session seed mixed into star placement; Long.MIN_VALUE marks that no seed has been set.
	 */
	private static long semente = Long.MIN_VALUE;
	/**
	 * Set after a build error and makes garantir return false, so nothing is drawn.
	 */
	private static boolean falhou;

	/**
	 * Only a changed seed frees the star layers. garantir then rebuilds all three on its next call
	 * because domo is null. The sky, motes and nebula are left untouched.
	 */
	public static void semente(long s) {
		if (s == semente) return;
		semente = s;
		liberarEstrelas();
	}

	/**
	 * Frees every GPU resource and resets versaoDados and falhou, so the next garantir starts from
	 * scratch.
	 */
	public static void liberar() {
		liberarEstrelas();
		for (VertexBuffer b : new VertexBuffer[]{ceuMalha, motas})
			if (b != null) b.close();
		motas = null; ceuMalha = null;
		if (nebulosa != null) nebulosa.close(); nebulosa = null;
		// A bake still running is not cancelled, so its image is closed when it completes. assando
		// is dropped, so that result never becomes a texture.
		if (assando != null) assando.thenAccept(img -> { if (img != null) img.close(); });
		assando = null; versaoDados = -1; falhou = false;
	}

	private static void liberarEstrelas() {
		for (VertexBuffer b : new VertexBuffer[]{domo, fortes, meio})
			if (b != null) b.close();
		// Nulling all three together is what makes garantir regenerate them as a set.
		domo = fortes = meio = null;
	}

	/**
	 * Builds whatever is missing and reports whether drawing may go ahead.
	 */
	private static boolean garantir() {
		// This return comes before the version check, so while falhou is set only an explicit
		// liberar() clears the failure.
		if (falhou) return false;
		if (versaoDados != TmDadosVisuais.versao()) {
			// liberar resets versaoDados to -1, so the new version is stored after it.
			liberar();
			versaoDados = TmDadosVisuais.versao();
		}
		try {
			JsonObject A = TmDadosVisuais.ambiente();
			if (ceuMalha == null) ceuMalha = esfera(100f, 32, 16);
			if (domo == null) {
				// Folds the 64-bit seed into an int by xoring its high and low halves. The initial
				// Long.MIN_VALUE folds to Integer.MIN_VALUE.
				int sm = (int) (semente ^ (semente >>> 32));
				domo = estrelas(TmJson.obj(A, "estrelas.domo"), "domo", sm);
				fortes = estrelas(TmJson.obj(A, "estrelas.fortes"), "fortes", sm);
				meio = estrelas(TmJson.obj(A, "estrelas.meio"), "meio", sm);
			}
			if (motas == null) motas = motas(TmJson.obj(A, "motas"));
			// A nebulosa assa-se fora da thread de render; a textura só entra quando a imagem fica pronta.
			if (nebulosa == null && assando == null) {
				JsonObject neb = TmJson.obj(A, "ceu.nebulosa");
				// neb is captured now, so a running bake keeps its own settings. 1024 by 512 gives
				// the 2:1 shape of an equirectangular map.
				assando = CompletableFuture.supplyAsync(
						() -> assarNebulosa(neb, 1024, 512), Util.m_183991_());
			}
			// Polled once per call. getNow cannot block because isDone was checked first. A bake
			// that threw surfaces here as a CompletionException, which the catch below turns into
			// falhou.
			if (nebulosa == null && assando != null && assando.isDone()) {
				NativeImage img = assando.getNow(null);
				assando = null;
				// A null image leaves both nebulosa and assando null, so the next call schedules a
				// fresh bake.
				if (img != null) {
					nebulosa = new DynamicTexture(img);
					nebulosa.m_117960_(true, false);
				}
			}
			return true;
		} catch (RuntimeException e) {
			falhou = true;
			LogUtils.getLogger().warn("[TreinoMental] o vazio não montou: {}", e.toString());
			return false;
		}
	}

	/** Gera a imagem equirretangular da nebulosa (W×H) a partir de ruído fbm. */
	static NativeImage assarNebulosa(JsonObject neb, int W, int H) {
		float[] c1 = TmJson.cor(neb, "cor1", 0.2f, 0.07f, 0.42f);
		float[] c2 = TmJson.cor(neb, "cor2", 0.05f, 0.1f, 0.36f);
		double e = TmJson.num(neb, "escala", 1.7);
		double[] lim = TmJson.nums(neb, "limiar");
		// Both thresholds fall back together unless limiar has at least two entries. l0 and l1
		// must differ, since k divides by their gap.
		double l0 = lim != null && lim.length > 1 ? lim[0] : 0.54, l1 = lim != null && lim.length > 1 ? lim[1] : 0.9;
		int s = TmJson.i(neb, "semente", 1207);
		NativeImage img = new NativeImage(NativeImage.Format.RGBA, W, H, false);
		for (int j = 0; j < H; j++) {
			// Samples pixel centres, so rows span latitude from just above -pi/2 to just below
			// pi/2. For H=512, j=0 gives about -1.5677 rad.
			double lat = ((j + 0.5) / H - 0.5) * Math.PI;
			double cy = Math.sin(lat), cr = Math.cos(lat);
			for (int i = 0; i < W; i++) {
				// Columns span longitude -pi to pi. x, y=cy and z form a unit-sphere point, so
				// noise sampled there meets itself across the left and right image edges.
				double lon = ((i + 0.5) / W - 0.5) * 2 * Math.PI;
				double x = Math.cos(lon) * cr, z = Math.sin(lon) * cr;
				double n = TmCurvas.fbm3(x * e + 11.3, cy * e * 1.6 + 3.1, z * e - 7.7, 4, s);
				// The first factor ramps density through the l0..l1 window: with the defaults,
				// n=0.72 gives (0.72-0.54)/0.36 = 0.5. The second factor fades the nebula away
				// from the equator; its argument is 0 at |cy|=0.1 and 1 at |cy|=0.65.
				double k = TmCurvas.smooth((n - l0) / (l1 - l0))
						* (1 - TmCurvas.smooth((Math.abs(cy) - 0.1) / 0.55));
				// A finer noise field seeded with s+1 picks the mix between cor1 and cor2. Its
				// smoothing argument runs from 0 at m=0.35 to 1 at m=0.65.
				double m = TmCurvas.fbm3(x * e * 2.1 + 5.2, cy * e * 2.1, z * e * 2.1 - 1.9, 3, s + 1);
				double mm = TmCurvas.smooth((m - 0.35) / 0.3);
				int r = (int) Math.round(255 * TmCurvas.clamp(TmCurvas.lerp(c1[0], c2[0], mm) * k, 0, 1));
				int g = (int) Math.round(255 * TmCurvas.clamp(TmCurvas.lerp(c1[1], c2[1], mm) * k, 0, 1));
				int b = (int) Math.round(255 * TmCurvas.clamp(TmCurvas.lerp(c1[2], c2[2], mm) * k, 0, 1));
				// Red goes in the lowest byte, then green, then blue at bits 16-23, with alpha
				// forced to 255. Colour is already scaled by k, so sky without nebula stays black.
				img.m_84988_(i, j, 0xFF000000 | (b << 16) | (g << 8) | r);
			}
		}
		return img;
	}

	/** Casca esférica de triângulos, só com posição, para o shader do céu. */
	private static VertexBuffer esfera(float R, int nLon, int nLat) {
		// Latitude bands run from -pi/2 to pi/2 and longitude from 0 to 2pi. Each cell becomes two
		// triangles, so 32 by 16 cells make 3072 vertices. Culling is off when the sky is drawn,
		// so winding does not matter.
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
		for (int j = 0; j < nLat; j++) {
			double a0 = Math.PI * j / nLat - Math.PI / 2, a1 = Math.PI * (j + 1) / nLat - Math.PI / 2;
			for (int i = 0; i < nLon; i++) {
				double o0 = 2 * Math.PI * i / nLon, o1 = 2 * Math.PI * (i + 1) / nLon;
				float[] p00 = ponto(R, a0, o0), p10 = ponto(R, a0, o1), p01 = ponto(R, a1, o0), p11 = ponto(R, a1, o1);
				for (float[] p : new float[][]{p00, p10, p11, p00, p11, p01})
					b.m_5483_(p[0], p[1], p[2]).m_5752_();
			}
		}
		return enviar(b);
	}

	/**
	 * Y is up: lat is elevation and lon turns in the x-z plane.
	 */
	private static float[] ponto(float R, double lat, double lon) {
		return new float[]{
				(float) (R * Math.cos(lat) * Math.cos(lon)), (float) (R * Math.sin(lat)),
				(float) (R * Math.cos(lat) * Math.sin(lon))
		};
	}

	/** Estrelas como quads de centro repetido: uv = canto, uv2 = tamanho em px×64 e cintilação×1000. */
	private static VertexBuffer estrelas(JsonObject cfg, String tipo, int sessao) {
		// n defaults to 0, which uploads an empty buffer.
		int n = TmJson.i(cfg, "n", 0);
		// The session value is added to the per-layer seed, so a new session reshuffles every
		// layer.
		int s = TmJson.i(cfg, "semente", 1) + sessao;
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
		double[] tam = par(cfg, "tam", 1, 2), bri = par(cfg, "brilho", 0.2, 0.9), cin = par(cfg, "cintila", 0.3, 1.2);
		float[] corFixa = cfg.has("cor") ? TmJson.cor(cfg, "cor", 1f, 1f, 1f) : null;
		double azul = TmJson.num(cfg, "azul", 0), violeta = TmJson.num(cfg, "violeta", 0);
		for (int i = 0; i < n; i++) {
			double x, y, z, est = 1;
			// meio stores positions with a default radius of 45 to 110 and height of 1.5 to 60,
			// drawn with Domo=0. The other layers store unit directions on the upper hemisphere.
			if ("meio".equals(tipo)) {
				double[] rr = par(cfg, "raio", 45, 110), aa = par(cfg, "alto", 1.5, 60);
				// The sqrt of a uniform sample spreads stars evenly over the ring's area instead
				// of crowding its inner edge. The 1.6 power on height favours low stars.
				double r = TmCurvas.lerp(rr[0], rr[1], Math.sqrt(S(s, i * 9 + 1)));
				double a = S(s, i * 9 + 2) * 2 * Math.PI;
				x = Math.cos(a) * r; z = Math.sin(a) * r;
				y = TmCurvas.lerp(aa[0], aa[1], Math.pow(S(s, i * 9 + 3), 1.6));
			} else {
				// domo: a maioria espalhada no céu; uma parte vai para as faixas
				boolean faixa = "domo".equals(tipo) && S(s, i * 9 + 1) < TmJson.num(cfg, "faixaParte", 0.55);
				double lon = S(s, i * 9 + 2) * 2 * Math.PI, lat;
				if (faixa) {
					// f picks one of faixas bands. Inclination and phase are seeded per band, not
					// per star, so a band's stars share one sine path tilted up to 0.45 rad,
					// jittered by plus or minus faixaLargura and raised by 0.12.
					int f = (int) Math.floor(S(s, i * 9 + 3) * TmJson.i(cfg, "faixas", 3));
					double inclin = (TmCurvas.semente(s + 1, f) - 0.5) * 0.9;
					double fase = TmCurvas.semente(s + 2, f) * 2 * Math.PI;
					lat = Math.sin(lon + fase) * inclin
							+ (S(s, i * 9 + 4) - 0.5) * TmJson.num(cfg, "faixaLargura", 0.1) * 2 + 0.12;
				} else lat = Math.asin(Math.pow(S(s, i * 9 + 4), 0.85)) * ("fortes".equals(tipo) ? 0.7 : 1.0)
						+ ("fortes".equals(tipo) ? 0.08 : 0.0);
				// asin of a uniform value would spread directions evenly over the dome, and the
				// 0.85 power tilts them slightly upward. For u=0.5 that is asin(0.555) ≈ 0.588,
				// which fortes compresses to about 0.492. The clamp keeps every star just above
				// the horizon and short of the zenith.
				lat = TmCurvas.clamp(lat, 0.015, 1.45);
				x = Math.cos(lon) * Math.cos(lat); y = Math.sin(lat); z = Math.sin(lon) * Math.cos(lat);
				// Band stars get a stretch between 1 and estica, applied only to the first UV's x.
				if (faixa) est = 1 + S(s, i * 9 + 5) * (TmJson.num(cfg, "estica", 2.6) - 1);
			}
			// The exponents bias sizes and brightness toward the low end of their ranges.
			double tamPx = TmCurvas.lerp(tam[0], tam[1], Math.pow(S(s, i * 9 + 6), 2.2));
			double brilho = TmCurvas.lerp(bri[0], bri[1], Math.pow(S(s, i * 9 + 7), 1.8));
			double freq = TmCurvas.lerp(cin[0], cin[1], S(s, i * 9 + 8));
			float[] cor = new float[]{1f, 1f, 1f};
			if (corFixa != null) cor = corFixa;
			else {
				// azul and violeta act as cumulative probabilities. With 0.1 and 0.05, k below 0.1
				// is blue, 0.1 to 0.15 violet, above 0.94 warm, and anything else white.
				double k = S(s, i * 9 + 10);
				if (k < azul) cor = new float[]{0.7f, 0.8f, 1f};
				else if (k < azul + violeta) cor = new float[]{0.82f, 0.68f, 1f};
				else if (k > 0.94) cor = new float[]{1f, 0.92f, 0.8f};
			}
			// Size and twinkle rate are stored as integers in the second UV: 1.5 px becomes 96 and
			// a rate of 0.75 becomes 750.
			int u2x = (int) Math.round(tamPx * 64), u2y = (int) Math.round(freq * 1000);
			float a = (float) brilho;
			// All four vertices share the star position; the corner in the first UV lets the
			// shader expand the quad on screen.
			float[][] cantos = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
			for (float[] c : cantos)
				b.m_5483_(x, y, z).m_85950_(cor[0], cor[1], cor[2], a).m_7421_((float) (c[0] * est), c[1]).m_7120_(u2x, u2y).m_5752_();
		}
		return enviar(b);
	}

	/** Motas: quads com sementes aleatórias na posição e na cor; o shader coloca-as no mundo. */
	private static VertexBuffer motas(JsonObject M) {
		int n = TmJson.i(M, "n", 0);
		int s = TmJson.i(M, "semente", 31);
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
		for (int i = 0; i < n; i++) {
			// Four seeds per mote, from indices i*4 to i*4+3. Three fill the position and the
			// fourth the red channel, so the mesh holds only random numbers for the mote shader to
			// interpret.
			float s0 = (float) TmCurvas.semente(s, i * 4), s1 = (float) TmCurvas.semente(s, i * 4 + 1);
			float s2 = (float) TmCurvas.semente(s, i * 4 + 2), s3 = (float) TmCurvas.semente(s, i * 4 + 3);
			for (float[] c : new float[][]{{-1f, -1f}, {1f, -1f}, {1f, 1f}, {-1f, 1f}})
				b.m_5483_(s0, s1, s2).m_85950_(s3, 0f, 0f, 1f).m_7421_(c[0], c[1]).m_5752_();
		}
		return enviar(b);
	}

	/**
	 * Finishes the builder, uploads it into a static GPU buffer and unbinds it, so later draws
	 * cannot touch it. The builder must already have been begun.
	 */
	private static VertexBuffer enviar(BufferBuilder b) {
		BufferBuilder.RenderedBuffer r = b.m_231175_();
		VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
		vb.m_85921_();
		vb.m_231221_(r);
		VertexBuffer.m_85931_();
		return vb;
	}

	/**
	 * Callers offset the index per attribute so each attribute gets its own sample.
	 */
	private static double S(int s, int i) { return TmCurvas.semente(s, i); }

	/**
	 * Needs at least two numbers; otherwise both defaults are used, never a mix.
	 */
	private static double[] par(JsonObject o, String k, double a, double b) {
		double[] v = TmJson.nums(o, k);
		return v != null && v.length >= 2 ? v : new double[]{a, b};
	}

	/**
	 * Draw order matters: the opaque sky first, then additive stars, then the floor blended over
	 * them, then mirrored stars and sprites added on top. pack switches depth testing and the
	 * sky's Fundo uniform.
	 */
	public static void desenharFundo(Matrix4f rotacao, Matrix4f proj, Vec3 cam, double tempo, boolean pack) {
		Estado E = ESTADO;
		if (!E.ativo) return;
		if (!garantir()) return;
		JsonObject A = TmDadosVisuais.ambiente();
		Minecraft mc = Minecraft.m_91087_();
		float W = mc.m_91268_().m_85441_(), H = mc.m_91268_().m_85442_();
		// Blend, depth test and depth writes are read back from GL so the finally block can
		// restore them. Depth writes stay off throughout, so later geometry is never depth-tested
		// against the background.
		boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
		boolean prof = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_DEPTH_TEST);
		boolean mascara = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
		try {
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			// Com pack, o fundo participa do teste de profundidade; sem pack, desenha-se sem ele.
			if (pack) { RenderSystem.enableDepthTest(); RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL); }
			else      { RenderSystem.disableDepthTest(); }
			ShaderInstance sc = TmShaders.ceu;
			if (sc != null && ceuMalha != null) {
				// With blending off, the sky fully overwrites the colour buffer.
				RenderSystem.disableBlend();
				ceuUniformes(sc, A, E, tempo, pack);
				// enquanto a nebulosa não está assada, usa-se a textura em falta
				RenderSystem.setShaderTexture(0, nebulosa != null ? nebulosa.m_117963_()
						: mc.m_91097_().m_118506_(net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.m_118071_()).m_117963_());
				ceuMalha.m_85921_();
				ceuMalha.m_253207_(rotacao, proj, sc);
				VertexBuffer.m_85931_();
			}
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
			// Reflected layers use forca times reflexo. With estrelas 1, apaga 0.25 and the
			// default 0.22, direct stars get 0.75 and reflections 0.165.
			float reflexo = TmJson.f(A, "estrelas.reflexo", 0.22);
			float forca = E.estrelas * (1f - E.apaga);
			Matrix4f vista = new Matrix4f(rotacao);
			// Arguments after the size are the domo flag, tipo, mirror flag, strength and radius.
			// meio passes radius 0, so estrela falls back to 380. When estrelas is 0 or apaga
			// reaches 1, every star pass is skipped.
			estrela(domo, vista, proj, cam, E, tempo, W, H, 1, 0, false, forca, 380f, 0);
			estrela(fortes, vista, proj, cam, E, tempo, W, H, 1, 1, false, forca, 300f, 0);
			estrela(meio, vista, proj, cam, E, tempo, W, H, 0, 0, false, forca, 0f, 0);
			// o CHÃO fica POR CIMA do céu e POR BAIXO dos reflexos (que vêm a seguir)
			chao(A, E, vista, proj, cam, pack);
			// chao switches to alpha blending, so additive blending is set again for the mirrored
			// passes.
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
			estrela(domo, vista, proj, cam, E, tempo, W, H, 1, 0, true, forca * reflexo, 380f, 0);
			estrela(fortes, vista, proj, cam, E, tempo, W, H, 1, 1, true, forca * reflexo, 300f, 0);
			estrela(meio, vista, proj, cam, E, tempo, W, H, 0, 0, true, forca * reflexo, 0f, 0);
			sprites(E.reflexos, vista, proj, cam);   // reflexos aditivos sobre o espelho
			sprites(E.contraluz, vista, proj, cam);
		} finally {
			// Culling is re-enabled and depthFunc set to LEQUAL whatever their earlier state.
			// Blend, depth test and depth writes return to the saved values.
			VertexBuffer.m_85931_();
			RenderSystem.defaultBlendFunc();
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
			if (prof) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
			RenderSystem.depthFunc(org.lwjgl.opengl.GL11.GL_LEQUAL);
			RenderSystem.depthMask(mascara);
			RenderSystem.enableCull();
		}
	}

	/**
	 * Absent colours use defaults. ceu.horizonte, chao.base and ceu.brilhoHorizonte are also sent
	 * to the floor shader with the same defaults, so both shaders agree.
	 */
	private static void ceuUniformes(ShaderInstance s, JsonObject A, Estado E, double tempo, boolean pack) {
		float[] topo = TmJson.cor(A, "ceu.topo", 0.004f, 0.004f, 0.012f);
		float[] hor = TmJson.cor(A, "ceu.horizonte", 0.02f, 0.016f, 0.05f);
		float[] base = TmJson.cor(A, "chao.base", 0.006f, 0.006f, 0.016f);
		float[] bh = TmJson.cor4(A, "ceu.brilhoHorizonte", 0.07f, 0.05f, 0.18f, 0.42f);
		float[] pc = TmJson.cor(A, "ceu.pulso.cor", 0.42f, 0.48f, 0.85f);
		// The breathing factor swings between 0.64 and 1.0 with period respiro. At tempo =
		// respiro/4 it is 1.0, so NebForca gets the full 0.55 by default.
		double resp = 0.82 + 0.18 * Math.sin(tempo * 2 * Math.PI / TmJson.num(A, "ceu.nebulosa.respiro", 11.0));
		TmShaders.set(s, "Topo", topo);
		TmShaders.set(s, "Horizonte", hor);
		TmShaders.set(s, "Baixo", base);
		TmShaders.set(s, "AltGrad", TmJson.f(A, "ceu.alturaGradiente", 0.42));
		TmShaders.set(s, "BrilhoHor", bh);
		TmShaders.set(s, "LargHor", TmJson.f(A, "ceu.larguraHorizonte", 5.0));
		TmShaders.set(s, "NebForca", (float) (TmJson.num(A, "ceu.nebulosa.forca", 0.55) * resp));
		TmShaders.set(s, "PulsoCor", pc);
		TmShaders.set(s, "Pulso", E.pulsoDir[0], E.pulsoDir[1], E.pulsoDir[2], E.pulsoAng);
		TmShaders.set(s, "PulsoForca", E.pulsoForca);
		TmShaders.set(s, "Clarao", E.clarao);
		TmShaders.set(s, "Apaga", E.apaga);
		TmShaders.set(s, "Tempo", (float) tempo);
		TmShaders.set(s, "Fundo", pack ? 1f : 0f);
		TmEcos.uniformesCeu(s, E);
	}

	/** Desenha uma camada de estrelas, direta ou espelhada no chão. */
	private static void estrela(VertexBuffer vb, Matrix4f vista, Matrix4f proj, Vec3 cam, Estado E,
									 double tempo, float W, float H, int domo, int tipo, boolean espelho,
									 float forca, float raio, int dummy) {
		ShaderInstance s = TmShaders.estrela;
		// A missing shader or buffer, or strength at or below 0.001, skips the pass.
		if (s == null || vb == null || forca <= 0.001f) return;
		// Floor height relative to the camera; Origem reuses it as its y component.
		float chaoRel = (float) (E.chaoY - cam.f_82480_);
		TmShaders.set(s, "Domo", domo);
		TmShaders.set(s, "Raio", raio > 0 ? raio : 380f);
		TmShaders.set(s, "Espelho", espelho ? 1f : 0f);
		TmShaders.set(s, "ChaoRel", chaoRel);
		TmShaders.set(s, "Origem", (float) (E.origem[0] - cam.f_82479_), chaoRel, (float) (E.origem[2] - cam.f_82481_));
		TmShaders.set(s, "Tempo", (float) tempo);
		TmShaders.set(s, "Forca", forca);
		TmShaders.set(s, "Tela", W, H);
		TmShaders.set(s, "Pulso", E.pulsoDir[0], E.pulsoDir[1], E.pulsoDir[2], E.pulsoAng);
		// Mirrored layers get half the pulse strength.
		TmShaders.set(s, "PulsoForca", espelho ? E.pulsoForca * 0.5f : E.pulsoForca);
		TmShaders.set(s, "Tipo", tipo);
		vb.m_85921_();
		vb.m_253207_(vista, proj, s);
		VertexBuffer.m_85931_();
	}

	/** O CHÃO: um quad largo à altura chaoY em volta da origem, pintado pelo shader (poças, ondas e feixes). */
	private static void chao(JsonObject A, Estado E, Matrix4f vista, Matrix4f proj, Vec3 cam, boolean pack) {
		ShaderInstance s = TmShaders.chao;
		if (s == null) return;
		// Half the quad's side: the default 260 gives a 520-block square.
		float R = TmJson.f(A, "chao.raio", 260);
		TmShaders.set(s, "Cam", (float) cam.f_82479_, (float) cam.f_82480_, (float) cam.f_82481_);
		TmShaders.set(s, "Base", TmJson.cor(A, "chao.base", 0.006f, 0.006f, 0.016f));
		// o mesmo horizonte do céu, para a borda do chão se fundir nele
		TmShaders.set(s, "Horizonte", TmJson.cor(A, "ceu.horizonte", 0.02f, 0.016f, 0.05f));
		TmShaders.set(s, "Fresnel", TmJson.cor4(A, "chao.fresnel", 0.035f, 0.03f, 0.09f, 5f));
		TmShaders.set(s, "Raio", R);
		TmShaders.set(s, "ChaoY", (float) E.chaoY);
		double[] halo = TmJson.nums(A, "pocas.halo");
		// halo needs two entries, or both defaults 2.3 and 0.14 are used.
		TmShaders.set(s, "PocaForma", TmJson.f(A, "pocas.nucleo", 0.78), TmJson.f(A, "pocas.borda", 0.22),
				halo != null && halo.length > 1 ? (float) halo[0] : 2.3f, halo != null && halo.length > 1 ? (float) halo[1] : 0.14f);
		// These loop counts match the Estado array sizes: 4 puddles, 8 waves, 2 beams.
		for (int i = 0; i < 4; i++) {
			TmShaders.set(s, "Poca" + i, E.poca[i]);
			TmShaders.set(s, "PocaCor" + i, E.pocaCor[i]);
			TmShaders.set(s, "PocaLut" + i, E.pocaLut[i]);
			TmShaders.set(s, "PocaTinta" + i, E.pocaTinta[i]);
		}
		for (int i = 0; i < 8; i++) TmShaders.set(s, "Onda" + i, E.onda[i]);
		TmShaders.set(s, "OndaCor", E.ondaCor);
		TmShaders.set(s, "OndaLarg", TmJson.f(A, "ondas.largura", 0.28));
		for (int i = 0; i < 2; i++) {
			TmShaders.set(s, "FeixeA" + i, E.feixeA[i]);
			TmShaders.set(s, "FeixeB" + i, E.feixeB[i]);
			TmShaders.set(s, "FeixeCor" + i, E.feixeCor[i]);
		}
		TmEcos.uniformesChao(s, E);
		TmShaders.set(s, "BrilhoHor", TmJson.cor4(A, "ceu.brilhoHorizonte", 0.07f, 0.05f, 0.18f, 0.42f));
		TmShaders.set(s, "Apaga", E.apaga);
		TmShaders.set(s, "Clarao", E.clarao);
		RenderSystem.enableBlend();
		// Colour uses ordinary alpha blending while alpha accumulates coverage, so the floor can
		// fade into the sky drawn beneath it.
		RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
				GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		RenderSystem.setShader(() -> s);
		// o quad está em coordenadas relativas à câmara: a vista entra no ModelViewStack
		RenderSystem.getModelViewStack().m_85836_();
		try {
			RenderSystem.getModelViewStack().m_166856_();
			RenderSystem.getModelViewStack().m_252931_(vista);
			RenderSystem.applyModelViewMatrix();
			// The current projection is saved here and put back right after the immediate draw.
			Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
			RenderSystem.setProjectionMatrix(proj, com.mojang.blaze3d.vertex.VertexSorting.f_276450_);
			BufferBuilder b = Tesselator.m_85913_().m_85915_();
			b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
			// The corners are relative to the camera, matching the identity-then-vista model view
			// set above.
			float x0 = (float) (E.origem[0] - cam.f_82479_), y0 = (float) (E.chaoY - cam.f_82480_), z0 = (float) (E.origem[2] - cam.f_82481_);
			b.m_5483_(x0 - R, y0, z0 - R).m_5752_();
			b.m_5483_(x0 - R, y0, z0 + R).m_5752_();
			b.m_5483_(x0 + R, y0, z0 + R).m_5752_();
			b.m_5483_(x0 + R, y0, z0 - R).m_5752_();
			BufferUploader.m_231202_(b.m_231175_());
			RenderSystem.setProjectionMatrix(projAntes, com.mojang.blaze3d.vertex.VertexSorting.f_276450_);
		} finally {
			RenderSystem.getModelViewStack().m_85849_();
			RenderSystem.applyModelViewMatrix();
		}
	}

	/** Desenha sprites do mundo, cada um num quad virado para a câmara no plano horizontal. */
	static void sprites(List<Sprite> lista, Matrix4f vista, Matrix4f proj, Vec3 cam) {
		ShaderInstance s = TmShaders.brilho;
		if (s == null || lista.isEmpty()) return;
		BufferBuilder b = Tesselator.m_85913_().m_85915_();
		b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
		int n = 0;
		for (Sprite p : lista) {
			// Sprites with forca at or below 0.002 contribute no quad.
			if (p.forca() <= 0.002f) continue;
			// direita voltada para a câmara, por sprite (no plano horizontal)
			double dx = cam.f_82479_ - p.x(), dz = cam.f_82481_ - p.z();
			// Horizontal distance is floored at 0.0001, so a camera straight above a sprite cannot
			// divide by zero.
			double l = Math.max(0.0001, Math.sqrt(dx * dx + dz * dz));
			// The right vector is the camera direction turned 90 degrees in x-z. With the camera
			// on +x (dx=1, dz=0) it is (0, 1), so the quad spans z and faces the camera while its
			// height stays vertical.
			float rx = (float) (-dz / l), rz = (float) (dx / l);
			float cx = (float) (p.x() - cam.f_82479_), cy = (float) (p.y() - cam.f_82480_), cz = (float) (p.z() - cam.f_82481_);
			float w = p.largura(), h = p.altura();
			float[][] k = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
			// forca 1 gives alpha 0.5, and 2 or more saturates at 1. Colour channels are capped at
			// 1.
			float a = Math.min(1f, p.forca() / 2f);
			for (float[] c : k)
				b.m_5483_(cx + rx * w * c[0], cy + h * c[1], cz + rz * w * c[0])
						.m_85950_(Math.min(1f, p.r()), Math.min(1f, p.g()), Math.min(1f, p.b()), a)
						.m_7421_(c[0], c[1]).m_7120_(0, 0).m_5752_();
			n++;
		}
		// When every sprite was skipped, the begun buffer must still be ended; its result is
		// released without drawing.
		if (n == 0) { b.m_231175_().m_231200_(); return; }
		desenhar(b, s, vista, proj);
	}

	/** Desenho comum de um shader de sprite: view no ModelViewStack, projeção restaurada. */
	static void desenhar(BufferBuilder b, ShaderInstance s, Matrix4f vista, Matrix4f proj) {
		// Unlike chao, this restores the projection inside finally.
		RenderSystem.setShader(() -> s);
		RenderSystem.getModelViewStack().m_85836_();
		Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
		try {
			RenderSystem.getModelViewStack().m_166856_();
			RenderSystem.getModelViewStack().m_252931_(vista);
			RenderSystem.applyModelViewMatrix();
			RenderSystem.setProjectionMatrix(proj, com.mojang.blaze3d.vertex.VertexSorting.f_276450_);
			BufferUploader.m_231202_(b.m_231175_());
		} finally {
			RenderSystem.setProjectionMatrix(projAntes, com.mojang.blaze3d.vertex.VertexSorting.f_276450_);
			RenderSystem.getModelViewStack().m_85849_();
			RenderSystem.applyModelViewMatrix();
		}
	}

	/** As motas (poeira), desenhadas de forma aditiva sem escrever profundidade. */
	public static void desenharMotas(Matrix4f vista, Matrix4f proj, Vec3 cam, double tempo) {
		Estado E = ESTADO;
		ShaderInstance s = TmShaders.mota;
		// garantir may build motas on this call; if it did not, or failed, nothing is drawn.
		if (!E.ativo || s == null || !garantir() || motas == null) return;
		JsonObject M = TmJson.obj(TmDadosVisuais.ambiente(), "motas");
		Minecraft mc = Minecraft.m_91087_();
		// alto and tam each need two entries, or both of their defaults are used.
		double[] alto = TmJson.nums(M, "alto"), tam = TmJson.nums(M, "tam");
		TmShaders.set(s, "Origem", (float) (E.origem[0] - cam.f_82479_), (float) (E.chaoY - cam.f_82480_), (float) (E.origem[2] - cam.f_82481_));
		TmShaders.set(s, "Tempo", (float) tempo);
		TmShaders.set(s, "Raio", TmJson.f(M, "raio", 15));
		TmShaders.set(s, "Alt0", alto != null && alto.length > 1 ? (float) alto[0] : 0.1f);
		TmShaders.set(s, "Alt1", alto != null && alto.length > 1 ? (float) alto[1] : 9f);
		TmShaders.set(s, "Sobe", TmJson.f(M, "sobe", 0.22));
		TmShaders.set(s, "Giro", TmJson.f(M, "giro", 0.05));
		TmShaders.set(s, "Tam0", tam != null && tam.length > 1 ? (float) tam[0] : 0.045f);
		TmShaders.set(s, "Tam1", tam != null && tam.length > 1 ? (float) tam[1] : 0.1f);
		TmShaders.set(s, "Tela", mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_());
		TmShaders.set(s, "Cor", TmJson.cor(M, "cor", 0.78f, 0.85f, 1f));
		TmShaders.set(s, "Brilho", TmJson.f(M, "brilho", 0.95));
		TmShaders.set(s, "Apaga", E.apaga);
		// Atrai: ponto de atração relativo à câmara (xyz) e a sua força (w)
		TmShaders.set(s, "Atrai", (float) (E.atrai[0] - cam.f_82479_), (float) (E.atrai[1] - cam.f_82480_),
				(float) (E.atrai[2] - cam.f_82481_), E.atrai[3]);
		// Only the blend state and depth writes are saved; depth testing stays enabled after this
		// draw.
		boolean blend = org.lwjgl.opengl.GL11.glIsEnabled(org.lwjgl.opengl.GL11.GL_BLEND);
		boolean mascara = org.lwjgl.opengl.GL11.glGetBoolean(org.lwjgl.opengl.GL11.GL_DEPTH_WRITEMASK);
		try {
			RenderSystem.enableBlend();
			// Additive blending without depth writes lets overlapping motes brighten each other
			// instead of hiding one another.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(false);
			motas.m_85921_();
			motas.m_253207_(vista, proj, s);
		} finally {
			VertexBuffer.m_85931_();
			RenderSystem.defaultBlendFunc();
			if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
			RenderSystem.depthMask(mascara);
		}
	}
}
