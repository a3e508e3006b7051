/*
 * Collects effect primitives (ribbons, points, glows, shards, puffs, smoke, shells, blocks, grids,
 * windows and cracks) as quads positioned relative to the camera eye, then draws them in one
 * frame. Each FxSaida call converts scene points through PonteDasCenas and appends a quad to one
 * of two Pilha batches: lote for general effects, vidros for windows. Crack records are kept apart
 * in rachas. The owner then calls desenharFundo and desenhar; each binds its shader, sorts its
 * batch far-to-near and uploads it. Those draws also reset the model-view matrix and GL state, and
 * they read sprite and lighting data that bloco caches lazily.
 */
package com.dragonminez.champions.ultimates.divinas.cenas.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.ultimates.divinas.cenas.FxLib;
import com.dragonminez.champions.ultimates.divinas.cenas.FxSaida;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.PonteDasCenas;
import com.dragonminez.champions.ultimates.divinas.diretor.cliente.ProgramasDosLugares;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/** Junta primitivas de efeito em quads relativos a camera e os desenha ordenados por distancia. */
final class FxLote implements FxSaida {
	/**
	 * Type codes written into each quad's first meta value. CACO and MALHA add 16 times the scene
	 * number, so CACO with cena 2 is sent as 36.
	 */
	private static final int FITA = 0, PONTO = 1, BRILHO = 2, ESTRELA = 3, CACO = 4, SOPRO = 5, FUMO = 6, CASCA = 7, BLOCO = 8, MALHA = 9;

	private final Vec3 olho;
	private final Vec3 direita;
	private final Vec3 cima;
	private final Vec3 eixoX;
	private final Vec3 eixoZ;
	private final Vec3 olhoCena;
	/**
	 * World width of one pixel per unit of distance. fita and ponto multiply it by the eye
	 * distance to get their minimum size.
	 */
	private final double porPx;
	/**
	 * Floor height of the scene, used only when sampling blocks in sprites().
	 */
	private final double chao;
	/**
	 * General batch capped at 9000 quads; vidros holds at most 40 window quads, drawn with their
	 * own shader.
	 */
	private final Pilha lote = new Pilha(9000);
	private final Pilha vidros = new Pilha(40);
	/**
	 * Room for two crack records; racha drops any call beyond that.
	 */
	private final float[][] rachas = new float[2][];
	private int nRachas;
	/**
	 * Filled once by sprites(), which also sets luzDoLugar; until then the light factor stays 1.
	 */
	private TextureAtlasSprite[] blocos;
	private float luzDoLugar = 1;

	FxLote(RenderLevelStageEvent evt) {
		olho = evt.getCamera().m_90583_();
		direita = new Vec3(evt.getCamera().m_252775_()).m_82490_(-1);
		cima = new Vec3(evt.getCamera().m_253028_());
		eixoX = PonteDasCenas.direcao(new Vec3(1, 0, 0));
		eixoZ = PonteDasCenas.direcao(new Vec3(0, 0, 1));
		olhoCena = PonteDasCenas.cena(olho);
		chao = PonteDasCenas.chao();
		// 2 / m11 is the view height at unit distance, which is divided by a window dimension to
		// give one pixel. Both clamps keep the divisors away from zero.
		porPx = 2 / Math.max(0.05, evt.getProjectionMatrix().m11()) / Math.max(1, Minecraft.m_91087_().m_91385_().f_83916_);
	}

	Vec3 olhoCena() { return olhoCena; }

	// Converte um ponto da cena em posicao relativa ao olho.
	private Vec3 rel(Vec3 local) { return PonteDasCenas.mundo(local).m_82546_(olho); }

	// Gira um vetor da cena para os eixos do mundo.
	private Vec3 dir(Vec3 local) {
		return eixoX.m_82490_(local.f_82479_).m_82520_(0, local.f_82480_, 0).m_82549_(eixoZ.m_82490_(local.f_82481_));
	}

	/**
	 * Structure-of-arrays store, indexed by quad number q: 20 vertex floats (4 corners of xyz plus
	 * uv), 3 normal floats, 4 colours, 8 light shorts, 2 meta shorts and 1 sort key. The initial
	 * arrays fit 256 quads.
	 */
	private static final class Pilha {
		final int teto;
		float[] vertices = new float[5120];
		float[] normais = new float[768];
		int[] cores = new int[1024];
		short[] luzes = new short[2048];
		short[] meta = new short[512];
		long[] ordem = new long[256];
		int count;

		Pilha(int teto) { this.teto = teto; }

		/**
		 * Opens a quad and returns false when teto is reached; callers must then write no
		 * vertices. Capacity doubles up to teto, so a batch at 256 quads grows to 512.
		 */
		boolean novo(double distancia, int tipo, double fase, Vec3 normal) {
			if (count >= teto) return false;
			if (count >= ordem.length) {
				int cap = Math.min(teto, count * 2);
				vertices = Arrays.copyOf(vertices, 20 * cap);
				normais = Arrays.copyOf(normais, 3 * cap);
				cores = Arrays.copyOf(cores, 4 * cap);
				luzes = Arrays.copyOf(luzes, 8 * cap);
				meta = Arrays.copyOf(meta, 2 * cap);
				ordem = Arrays.copyOf(ordem, cap);
			}
			meta[2 * count] = (short) tipo;
			// Phase is stored in sixteenths and wraps at 32000, so a phase of 2.5 becomes 40.
			meta[2 * count + 1] = (short) (Math.round(fase * 16) % 32000);
			normais[3 * count] = normal == null ? 0 : (float) normal.f_82479_;
			normais[3 * count + 1] = normal == null ? 1 : (float) normal.f_82480_;
			normais[3 * count + 2] = normal == null ? 0 : (float) normal.f_82481_;
			// The high half holds the float bits of the distance and the low half holds the index.
			// Non-negative float bits order the same as their values, so sorting the longs sorts
			// by distance, and casting to int recovers q.
			ordem[count] = (long) Float.floatToIntBits((float) distancia) << 32 | count;
			count++;
			return true;
		}

		/**
		 * Fills corner i (0 to 3) of the quad most recently opened by a successful novo.
		 */
		void vertice(int i, double x, double y, double z, double u, double v, int cor, double luzA, double luzB) {
			int q = count - 1;
			int v0 = 20 * q + 5 * i;
			vertices[v0] = (float) x;
			vertices[v0 + 1] = (float) y;
			vertices[v0 + 2] = (float) z;
			vertices[v0 + 3] = (float) u;
			vertices[v0 + 4] = (float) v;
			cores[4 * q + i] = cor;
			luzes[8 * q + 2 * i] = mil(luzA);
			luzes[8 * q + 2 * i + 1] = mil(luzB);
		}

		void vertice(int i, Vec3 local, double u, double v, int cor, double luzA, double luzB) {
			vertice(i, local.f_82479_, local.f_82480_, local.f_82481_, u, v, cor, luzA, luzB);
		}

		// Longe primeiro, para a mistura com transparencia sair na ordem certa.
		void escrever(BufferBuilder vb) {
			// The ascending sort is walked backwards, so the farthest quad is written first.
			Arrays.sort(ordem, 0, count);
			for (int i = count - 1; i >= 0; i--) {
				int q = (int) ordem[i];
				for (int j = 0; j < 4; j++) {
					int v0 = 20 * q + 5 * j;
					int cor = cores[4 * q + j];
					vb.m_5483_(vertices[v0], vertices[v0 + 1], vertices[v0 + 2])
							.m_6122_(cor >> 16 & 255, cor >> 8 & 255, cor & 255, cor >>> 24)
							.m_7421_(vertices[v0 + 3], vertices[v0 + 4])
							.m_7122_(meta[2 * q], meta[2 * q + 1])
							.m_7120_(luzes[8 * q + 2 * j], luzes[8 * q + 2 * j + 1])
							.m_5601_(normais[3 * q], normais[3 * q + 1], normais[3 * q + 2])
							.m_5752_();
				}
			}
		}
	}

	/**
	 * Clamps to ±32 and stores thousandths: 1.5 becomes 1500 and 40 becomes 32000.
	 */
	private static short mil(double v) {
		return (short) (int) Math.round(Math.max(-32, Math.min(32, v)) * 1000);
	}

	/**
	 * Maps [0,1] to a byte, so 0.5 gives 128; values out of range are clamped.
	 */
	private static int oito(double v) {
		return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
	}

	/**
	 * Packs alpha into the top byte, followed by red, green and blue.
	 */
	private static int cor(float[] rgb, double alfa) {
		return oito(alfa) << 24 | oito(rgb[0]) << 16 | oito(rgb[1]) << 8 | oito(rgb[2]);
	}

	/**
	 * A single value applies to every index, and a short array repeats its last entry.
	 */
	private static double um(double[] valores, int i) {
		return valores.length == 1 ? valores[0] : valores[Math.min(i, valores.length - 1)];
	}

	// Quad virado para a camera, girado por angulo no plano da tela.
	private void chapa(Vec3 centro, double meiaL, double meiaA, double angulo, int tipo, double fase, int cor, double luzA, double luzB) {
		chapa(centro, meiaL, meiaA, angulo, tipo, fase, cor, luzA, luzB, null);
	}

	/**
	 * Corners run (-1,-1), (1,-1), (1,1), (-1,1), and t and a double as uv. The offsets are
	 * rotated by angulo in the right/up plane of the camera. The call does nothing when the batch
	 * is full.
	 */
	private void chapa(Vec3 centro, double meiaL, double meiaA, double angulo, int tipo, double fase, int cor, double luzA, double luzB, Vec3 normal) {
		if (!lote.novo(centro.m_82556_(), tipo, fase, normal)) return;
		double ca = Math.cos(angulo);
		double sa = Math.sin(angulo);
		for (int i = 0; i < 4; i++) {
			double t = i == 1 || i == 2 ? 1 : -1;
			double a = i >= 2 ? 1 : -1;
			double cx = t * meiaL;
			double cy = a * meiaA;
			double l = cx * ca - cy * sa;
			double p = cx * sa + cy * ca;
			lote.vertice(i, centro.f_82479_ + direita.f_82479_ * l + cima.f_82479_ * p,
					centro.f_82480_ + direita.f_82480_ * l + cima.f_82480_ * p,
					centro.f_82481_ + direita.f_82481_ * l + cima.f_82481_ * p, t, a, cor, luzA, luzB);
		}
	}

	@Override
	public void fita(Vec3[] pontos, double[] larguras, double[] alfas, float[] rgb, boolean cicatriz, boolean recuo) {
		int n = pontos.length;
		if (n < 2) return;
		int total = cicatriz ? n + 1 : n;
		Vec3[] v = new Vec3[n];
		for (int i = 0; i < n; i++) v[i] = rel(pontos[i]);
		Vec3 l0 = null;
		Vec3 r0 = null;
		int c0 = 0;
		// Each pass computes the edge pair e/d at point i. From the second pass onward it joins
		// that pair to the previous pair l0/r0, so n points give n-1 quads, or n quads when
		// closed.
		for (int k = 0; k < total; k++) {
			int i = k % n;
			Vec3 ant = v[cicatriz ? (i - 1 + n) % n : Math.max(0, i - 1)];
			Vec3 prox = v[cicatriz ? (i + 1) % n : Math.min(n - 1, i + 1)];
			Vec3 p = v[i];
			// The side direction comes from the two neighbours. An open ribbon's endpoints use
			// themselves as a neighbour, and a degenerate direction falls back to cima.
			Vec3 t = prox.m_82546_(ant).m_82537_(p.m_82490_(-1));
			double tam = t.m_82553_();
			double dist = p.m_82553_();
			double largura = um(larguras, i);
			double alfa = um(alfas, i);
			double minima = porPx * dist;
			Vec3 tg = tam < 1.0E-9 ? cima : t.m_82490_(1 / tam);
			// Abaixo de um pixel a fita alarga ate o minimo e compensa na opacidade.
			if (largura < minima && largura > 0) {
				// For example, width 0.01 against a 0.02 minimum halves alpha and draws at 0.02.
				alfa *= largura / minima;
				largura = minima;
			}
			int cor = cor(rgb, alfa);
			Vec3 e = p.m_82549_(tg.m_82490_(-largura * 0.5));
			Vec3 d = p.m_82549_(tg.m_82490_(largura * 0.5));
			// O segmento so entra se uma das pontas for visivel.
			if (k > 0 && (cor >>> 24 > 0 || c0 >>> 24 > 0)
					&& lote.novo(l0.m_82549_(d).m_82490_(0.5).m_82556_(), FITA, 0, null)) {
				// The quad is keyed by the distance of the midpoint between l0 and d.
				double fase = recuo ? 1 : 0;
				lote.vertice(0, l0, -1, fase, c0, 0, 0);
				lote.vertice(1, e, -1, fase, cor, 0, 0);
				lote.vertice(2, d, 1, fase, cor, 0, 0);
				lote.vertice(3, r0, 1, fase, c0, 0, 0);
			}
			l0 = e;
			r0 = d;
			c0 = cor;
		}
	}

	@Override
	public void ponto(Vec3 local, float[] rgb, double alfa, double diametro) {
		// The negated test also rejects NaN.
		if (!(alfa > 0.004)) return;
		Vec3 v = rel(local);
		// Points keep at least 1.5 pixels and fade in proportion below that.
		double minimo = porPx * v.m_82553_() * 1.5;
		if (diametro < minimo) {
			alfa *= diametro / minimo;
			diametro = minimo;
		}
		chapa(v, diametro * 0.5, diametro * 0.5, 0, PONTO, 0, cor(rgb, alfa), 0, 0);
	}

	@Override
	public void brilho(Vec3 local, double largura, double altura, double angulo, float[] rgb, double alfa) {
		if (!(alfa > 0.004)) return;
		chapa(rel(local), largura * 0.5, altura * 0.5, angulo, BRILHO, 0, cor(rgb, alfa), 0, 0);
	}

	@Override
	public void estrela(Vec3 local, double largura, double altura, double angulo, float[] rgb, double alfa) {
		if (!(alfa > 0.004)) return;
		chapa(rel(local), largura * 0.5, altura * 0.5, angulo, ESTRELA, 0, cor(rgb, alfa), 0, 0);
	}

	@Override
	public void caco(Vec3 centro, Vec3 eixoT, Vec3 c, int cena, double fase, double alfaSombra, double alfa, float[] rgbLuz, float[] rgbSombra) {
		Vec3 v = rel(centro);
		Vec3 t0 = dir(eixoT);
		Vec3 c0 = dir(c);
		Vec3 normal = t0.m_82537_(c0);
		double tam = normal.m_82553_();
		// Parallel or zero axes give no normal and no quad. The axes are not normalised, so their
		// lengths are the half-extents.
		if (tam < 1.0E-9 || !lote.novo(v.m_82556_(), CACO + 16 * cena, fase, normal.m_82490_(1 / tam))) return;
		// Scenes 10 and above use the light colour. Below that, the shadow colour is used, or
		// black when it is null; the second light value then flags whether a shadow colour was
		// given.
		int cor = cena >= 10 ? cor(rgbLuz, alfa) : cor(rgbSombra == null ? PRETO : rgbSombra, alfa);
		for (int i = 0; i < 4; i++) {
			double t = i == 1 || i == 2 ? 1 : -1;
			double a = i >= 2 ? 1 : -1;
			lote.vertice(i, v.f_82479_ + t0.f_82479_ * t + c0.f_82479_ * a,
					v.f_82480_ + t0.f_82480_ * t + c0.f_82480_ * a,
					v.f_82481_ + t0.f_82481_ * t + c0.f_82481_ * a, t, a, cor, alfaSombra, rgbSombra == null ? 0 : 1);
		}
	}

	private static final float[] PRETO = {0, 0, 0};

	@Override
	public void sopro(Vec3 local, double diametro, float[] rgb, double alfa, double angulo, double fase, double chao, double recuo) {
		if (alfa <= 0.004) return;
		Vec3 centro = rel(local);
		if (!lote.novo(centro.m_82556_(), SOPRO, fase, null)) return;
		double c = Math.cos(angulo);
		double s = Math.sin(angulo);
		double raio = diametro * 0.5;
		int cor = cor(rgb, alfa);
		for (int i = 0; i < 4; i++) {
			double t = i == 1 || i == 2 ? 1 : -1;
			double a = i >= 2 ? 1 : -1;
			double cx = raio * (t * c - a * s);
			double cy = raio * (t * s + a * c);
			// Vertical world offset of this corner, reused for the height above the floor.
			double py = direita.f_82480_ * cx + cima.f_82480_ * cy;
			// Altura do vertice acima do chao, medida em unidades de recuo; chao abaixo de -900 desliga.
			lote.vertice(i, centro.f_82479_ + direita.f_82479_ * cx + cima.f_82479_ * cy,
					centro.f_82480_ + py,
					centro.f_82481_ + direita.f_82481_ * cx + cima.f_82481_ * cy, t, a, cor,
					chao < -900 ? 10 : (local.f_82480_ + py - chao) / Math.max(0.08, recuo), 0);
		}
	}

	@Override
	public void fumo(Vec3 local, double diametro, float[] rgb, float[] normalRgb, double sombra, double fase, double alfa) {
		// Only partly transparent smoke larger than 0.01 is drawn. Vertex alpha is fixed at 1, and
		// alfa and sombra travel in the light slots instead.
		if (!(alfa < 0.999 && diametro > 0.01)) return;
		// The normal is decoded from 0..1 to -1..1, so a channel of 0.5 gives 0.
		chapa(rel(local), diametro * 1.42, diametro * 1.42, 0, FUMO, fase, cor(rgb, 1), alfa, sombra,
				new Vec3(normalRgb[0] * 2 - 1, normalRgb[1] * 2 - 1, normalRgb[2] * 2 - 1));
	}

	@Override
	public void malha(Vec3[] locais, Vec3[] normais, int colunas, double[] u, double[] v, double[] alfa, double[] sombra, float[] rgbLuz, double alfaCorte, int cena, double fase) {
		// Row-major grid colunas wide; entries past the last full row are ignored. For example, 10
		// points with 4 columns give 2 rows and use 8 points.
		int linhas = colunas < 2 ? 0 : locais.length / colunas;
		if (linhas < 2 || alfaCorte <= 0.004) return;
		Vec3[] p = new Vec3[colunas * linhas];
		int[] cor = new int[colunas * linhas];
		for (int i = 0; i < p.length; i++) {
			p[i] = rel(locais[i]);
			Vec3 n = dir(normais[i]);
			// The colour channels carry the world normal mapped to 0..1, and alpha carries
			// alfaCorte.
			cor[i] = oito(alfaCorte) << 24 | oito(n.f_82479_ * 0.5 + 0.5) << 16 | oito(n.f_82480_ * 0.5 + 0.5) << 8 | oito(n.f_82481_ * 0.5 + 0.5);
		}
		Vec3 normalLuz = new Vec3(rgbLuz[0] * 2 - 1, rgbLuz[1] * 2 - 1, rgbLuz[2] * 2 - 1);
		for (int y = 0; y + 1 < linhas; y++) for (int x = 0; x + 1 < colunas; x++) {
			int a = y * colunas + x;
			int b = a + colunas;
			// A full batch abandons all remaining cells of the grid.
			if (!lote.novo(p[a].m_82549_(p[b + 1]).m_82490_(0.5).m_82556_(), MALHA + 16 * cena, fase, normalLuz)) return;
			lote.vertice(0, p[a], u[a], v[a], cor[a], alfa[a], sombra[a]);
			lote.vertice(1, p[a + 1], u[a + 1], v[a + 1], cor[a + 1], alfa[a + 1], sombra[a + 1]);
			lote.vertice(2, p[b + 1], u[b + 1], v[b + 1], cor[b + 1], alfa[b + 1], sombra[b + 1]);
			lote.vertice(3, p[b], u[b], v[b], cor[b], alfa[b], sombra[b]);
		}
	}

	@Override
	public void casca(Vec3 local, double raio, float[] rgb, double alfa) {
		Vec3 v = rel(local);
		// Skipped when the eye lies within 1.02 radii of the centre.
		if (!(alfa > 0.004 && v.m_82553_() > raio * 1.02)) return;
		chapa(v, raio, raio, 0, CASCA, 0, cor(rgb, alfa), 0, 0);
	}

	@Override
	public void bloco(int tipo, Vec3 local, Vec3 angulos, double tamanho, double alfa) {
		if (tamanho < 0.01 || alfa <= 0.01) return;
		// floorMod keeps negative types in range, so -1 picks sprite 2.
		TextureAtlasSprite sprite = sprites()[Math.floorMod(tipo, 3)];
		Vec3 centro = rel(local);
		double xr = Math.cos(angulos.f_82479_);
		double xs = Math.sin(angulos.f_82479_);
		double yr = Math.cos(angulos.f_82480_);
		double ys = Math.sin(angulos.f_82480_);
		double zr = Math.cos(angulos.f_82481_);
		double zs = Math.sin(angulos.f_82481_);
		// Eixos do cubo apos a rotacao pelos angulos em X, Y e Z.
		Vec3[] ejes = {
				new Vec3(yr * zr, xs * ys * zr + xr * zs, xs * zs - xr * ys * zr),
				new Vec3(-yr * zs, xr * zr - xs * ys * zs, xr * ys * zs + xs * zr),
				new Vec3(ys, -xs * yr, xr * yr)};
		double medio = tamanho * 0.5;
		for (int f = 0; f < 6; f++) {
			// Face f uses axis f>>1, with a positive sign for even f. a0 is the next axis
			// cyclically, and b0 completes the face frame.
			Vec3 n = ejes[f >> 1].m_82490_((f & 1) == 0 ? 1 : -1);
			Vec3 a0 = ejes[(f >> 1) + 1 > 2 ? 0 : (f >> 1) + 1];
			Vec3 b0 = n.m_82537_(a0);
			Vec3 q = centro.m_82549_(n.m_82490_(medio));
			// q is relative to the eye, so a non-negative dot product means the face looks away
			// and is culled.
			if (n.m_82526_(q) >= 0) continue;
			if (!lote.novo(q.m_82556_(), BLOCO, 0, n)) return;
			// Fixed shade per face: top 1, bottom 0.5, faces along z 0.8, faces along x 0.6.
			double fixo = n.f_82480_ > 0.5 ? 1 : n.f_82480_ < -0.5 ? 0.5 : Math.abs(n.f_82481_) > Math.abs(n.f_82479_) ? 0.8 : 0.6;
			// Sombreamento fixo por face misturado com uma difusa simples, escalado pela luz do lugar.
			double luz = (fixo + (0.5 * n.f_82480_ + 0.72 + 0.12 * n.f_82479_ - fixo) * 0.6) * luzDoLugar;
			// For a top face with luzDoLugar 1, luz = 1 + (0.5 + 0.72 - 1) * 0.6 = 1.132, which
			// oito clamps to full white.
			int cor = cor(new float[]{(float) luz, (float) luz, (float) luz}, alfa);
			for (int i = 0; i < 4; i++) {
				double t = i == 1 || i == 2 ? 1 : -1;
				double a = i >= 2 ? 1 : -1;
				lote.vertice(i, q.m_82549_(a0.m_82490_(t * medio)).m_82549_(b0.m_82490_(a * medio)),
						sprite.m_118367_((t + 1) * 8), sprite.m_118393_((a + 1) * 8), cor, 0, 0);
			}
		}
	}

	/**
	 * Samples three spots near the scene origin at floor level, spaced 2 apart in x and 1 apart in
	 * z. Each spot probes up to four positions and keeps the first state that passes the test;
	 * otherwise the default state is used.
	 */
	private TextureAtlasSprite[] sprites() {
		if (blocos != null) return blocos;
		blocos = new TextureAtlasSprite[3];
		Minecraft mc = Minecraft.m_91087_();
		Vec3 no = PonteDasCenas.mundo(Vec3.f_82478_);
		for (int i = 0; i < 3; i++) {
			BlockState estado = Blocks.f_50069_.m_49966_();
			if (mc.f_91073_ != null) {
				BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(Mth.m_14107_(no.f_82479_) + (i - 1) * 2, Mth.m_14107_(chao + 0.1), Mth.m_14107_(no.f_82481_) + i);
				for (int d = 0; d < 4; d++) {
					BlockState acima = mc.f_91073_.m_8055_(p.m_122184_(0, -1, 0));
					if (acima.m_60804_(mc.f_91073_, p)) { estado = acima; break; }
				}
				// Light level 15 gives 1 and level 0 gives 0.4. This only runs while a world is
				// loaded; otherwise the factor stays 1.
				luzDoLugar = 0.4f + 0.6f * mc.f_91073_.m_46803_(BlockPos.m_274561_(no.f_82479_, chao + 1, no.f_82481_)) / 15f;
			}
			blocos[i] = mc.m_91289_().m_110907_().m_110882_(estado);
		}
		return blocos;
	}

	@Override
	public void janela(Vec3 centro, Vec3 eixoW, double mesoW, double lado, double alto, int seed, double fase, double aberturaA, double aberturaB, double largura, double zoom) {
		Vec3 v = rel(centro);
		Vec3[] axes = FxLib.eixos(eixoW, mesoW);
		Vec3 l = dir(axes[0]).m_82490_(lado);
		Vec3 a = dir(axes[1]).m_82490_(alto);
		if (!vidros.novo(v.m_82556_(), seed, fase, dir(eixoW).m_82541_())) return;
		int cor = 255 << 24 | oito(zoom / 2) << 16 | oito(largura / 2) << 8 | oito(lado / Math.max(0.01, alto) / 4);
		for (int i = 0; i < 4; i++) {
			double t = i == 1 || i == 2 ? 1 : -1;
			double f = i >= 2 ? 1 : -1;
			vidros.vertice(i, v.m_82549_(l.m_82490_(t)).m_82549_(a.m_82490_(f)), t, f, cor, aberturaA, aberturaB);
		}
	}

	@Override
	public void racha(Vec3 local, double cena, double fase, double unidade, double parte, double alfa) {
		// Stores the position, phase, scene, unit, part and alpha as floats for later uniforms.
		if (nRachas >= rachas.length) return;
		rachas[nRachas++] = new float[]{(float) local.f_82479_, (float) local.f_82480_,
				(float) local.f_82481_, (float) fase, (float) cena, (float) unidade, (float) parte, (float) alfa};
	}

	/**
	 * Each crack is drawn as its own ±10 cube, with its record sent as uniforms, so it needs a
	 * separate upload.
	 */
	void desenharFundo(RenderLevelStageEvent evt, float tempo) {
		if (nRachas == 0 || FxShaders.racha == null) return;
		PoseStack rotacao = comecar(evt);
		try (ScopedRenderState ignored = new ScopedRenderState()) {
			ShaderInstance shader = estado(FxShaders.racha, false);
			shader.m_173356_("Tempo").m_5985_(tempo);
			eixos(shader);
			for (int r = 0; r < nRachas; r++) {
				float[] d = rachas[r];
				shader.m_173356_("Dir").m_5805_(d[0], d[1], d[2], d[3]);
				shader.m_173356_("Forma").m_5805_(d[4], d[5], d[6], d[7]);
				BufferBuilder vb = Tesselator.m_85913_().m_85915_();
				vb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
				// Six faces of four corners each; n fixes the coordinate on the face's axis.
				for (int f = 0; f < 6; f++) for (int i = 0; i < 4; i++) {
					float t = i == 1 || i == 2 ? 10 : -10;
					float a = i >= 2 ? 10 : -10;
					float n = (f & 1) == 0 ? 10 : -10;
					switch (f >> 1) {
						case 0: vb.m_5483_(n, t, a); break;
						case 1: vb.m_5483_(t, n, a); break;
						default: vb.m_5483_(t, a, n);
					}
					vb.m_5752_();
				}
				BufferUploader.m_231202_(vb.m_231175_());
			}
		} finally { acabar(rotacao); }
	}

	void desenhar(RenderLevelStageEvent evt, float tempo) {
		// Windows are drawn before lote and write depth, so later effects are depth-tested against
		// them.
		ShaderInstance janela = vidros.count > 0 ? ProgramasDosLugares.janela(FxShaders.FORMATO) : null;
		if (janela != null) {
			PoseStack rotacao = comecar(evt);
			try (ScopedRenderState ignored = new ScopedRenderState()) {
				ShaderInstance shader = estado(janela, true);
				shader.m_173356_("Tempo").m_5985_(tempo);
				// The eye height sent to the shader is kept at least 0.02.
				shader.m_173356_("Olho").m_5805_((float) olhoCena.f_82479_, (float) Math.max(0.02, olhoCena.f_82480_), (float) olhoCena.f_82481_, tempo);
				eixos(shader);
				enviar(vidros);
			} finally { acabar(rotacao); }
		}
		if (lote.count > 0 && FxShaders.fx != null) {
			PoseStack rotacao = comecar(evt);
			try (ScopedRenderState ignored = new ScopedRenderState()) {
				estado(FxShaders.fx, false).m_173356_("Tempo").m_5985_(tempo);
				// Binds the block atlas, which provides the sprite uvs that bloco writes.
				RenderSystem.setShaderTexture(0, InventoryMenu.f_39692_);
				enviar(lote);
			} finally { acabar(rotacao); }
		}
	}

	private static void enviar(Pilha pilha) {
		BufferBuilder vb = Tesselator.m_85913_().m_85915_();
		vb.m_166779_(VertexFormat.Mode.QUADS, FxShaders.FORMATO);
		pilha.escrever(vb);
		BufferUploader.m_231202_(vb.m_231175_());
	}

	private void eixos(ShaderInstance shader) {
		shader.m_173356_("EixoX").m_5805_((float) eixoX.f_82479_, (float) eixoX.f_82480_, (float) eixoX.f_82481_, 0);
		shader.m_173356_("EixoZ").m_5805_((float) eixoZ.f_82479_, (float) eixoZ.f_82480_, (float) eixoZ.f_82481_, 0);
	}

	/**
	 * Pushes and replaces the model-view matrix; every caller pairs it with acabar in a finally
	 * block so the stack stays balanced.
	 */
	private static PoseStack comecar(RenderLevelStageEvent evt) {
		PoseStack model = RenderSystem.getModelViewStack();
		model.m_85836_();
		model.m_166856_();
		model.m_252931_(evt.getPoseStack().m_85850_().m_252922_());
		RenderSystem.applyModelViewMatrix();
		return model;
	}

	/**
	 * Enables blending with ONE and ONE_MINUS_SRC_ALPHA and a LEQUAL depth test. Depth writes are
	 * on only on request, and culling is off so quads of either winding appear.
	 */
	private static ShaderInstance estado(ShaderInstance shader, boolean zEscrevivel) {
		ShaderInstance pronto = ChampionsBlend.prime(() -> shader);
		RenderSystem.enableBlend();
		// GL_ONE, GL_ONE_MINUS_SRC_ALPHA
		RenderSystem.blendFunc(1, 771);
		RenderSystem.enableDepthTest();
		// GL_LEQUAL
		RenderSystem.depthFunc(515);
		RenderSystem.depthMask(zEscrevivel);
		RenderSystem.disableCull();
		return pronto;
	}

	private static void acabar(PoseStack rotacao) {
		rotacao.m_85849_();
		RenderSystem.applyModelViewMatrix();
		ChampionsBlend.restoreVanillaCache();
	}
}
