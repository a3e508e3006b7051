/*
 * Draws the room sky from a view that keeps only the camera's rotation: a textured sphere shell,
 * additive star sprites, sun, moon and glow sprites, and a cloud band turning with game time.
 * desenhar is the entry point; it changes render state, draws the old and new skies together while
 * a swap runs, then puts the state back in a finally block. Each layer opens a batch with comecar,
 * feeds vertices through vt, vtR or sprite into the shared static buffer, and closes it with fim,
 * so one batch must be closed before the next one opens.
 */
package com.dragonminez.champions.ceusala.cliente;

import com.dragonminez.champions.ceusala.comum.CeuSalaCalc;
import com.dragonminez.champions.ceusala.comum.CeuSalaPerfil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.util.ScopedModelView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renderizador do céu da sala: domo (skybox esférica), estrelas, astros, nuvens.
 *
 * Vista fixa: só a rotação da câmera, sem translação.
 */
@OnlyIn(Dist.CLIENT)
final class CeuSalaDesenho {

	private CeuSalaDesenho() {
	}

	static final float RAIO = 100f;
	static final float GRAU = (float) (Math.PI / 180.0);
	/** divisões em longitude */
	static final int LON = 64;
	/** divisões em latitude do domo */
	static final int LAT = 48;
	/** faixas de elevação das nuvens */
	static final int LAT_NUVEM = 10;

	/**
	 * Shared view matrix, rebuilt at the start of every desenhar; all vertex helpers transform
	 * through it, so it has to be set before any batch is filled.
	 */
	private static final Matrix4f VISTA = new Matrix4f();

	static void desenhar(CeuSalaTexturas.Assado de, CeuSalaTexturas.Assado para,
			CeuSalaPerfil perfilDe, CeuSalaPerfil perfilPara, CeuSalaPerfil atual,
			float k, float u, double tempoJogo) {
		// The inverse view rotation is inverted back into a plain rotation and loaded into VISTA
		// with no translation, so the dome stays centred on the eye wherever the player stands.
		Matrix3f girada = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
		VISTA.identity().set(new Matrix3f(girada).invert());

		CeuSalaTexturas.sprites();

		// Depth writes and the depth test are off so the layers stack purely in call order, and
		// culling is off because the dome is seen from inside.
		RenderSystem.depthMask(false);
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();
		try (ScopedModelView mv = new ScopedModelView(new Matrix4f())) {
			// A swap is under way only when an old sky exists and u is below 1. Example with k=1,
			// u=0.25: old dome alpha 1, new dome 0.25, old clouds 0.75, new clouds 0.25.
			boolean cruzado = de != null && u < 1f;
			// durante a troca, o céu antigo vai por baixo
			if (cruzado) {
				domo(de.locDomo, k);
			}
			domo(para.locDomo, cruzado ? k * u : k);

			// Star brightness blends by u only while crossing; otherwise 1 makes the new sky's
			// brightness apply as it is.
			estrelas(de, para, perfilDe, perfilPara, atual, cruzado ? u : 1f, k, tempoJogo);
			astros(atual, k);

			if (cruzado && de.locNuvens != null) {
				nuvens(de.locNuvens, k * (1f - u), giro(perfilDe, tempoJogo));
			}
			if (para.locNuvens != null) {
				nuvens(para.locNuvens, cruzado ? k * u : k, giro(perfilPara, tempoJogo));
			}
		} finally {
			// devolve o estado de render
			fim();
			RenderSystem.enableCull();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
			ChampionsBlend.restoreVanillaCache();
		}
	}

	static float giro(CeuSalaPerfil p, double tempoJogo) {
		// Degrees grow with game time times cloud speed and wrap at 360; a null profile gives no
		// turn. Example: tempoJogo 100, speed 5 gives 500 % 360 = 140.
		return p == null ? 0f : (float) ((tempoJogo * p.nuvensVelocidade) % 360.0);
	}

	/** a casca do céu (LON x LAT) */
	static void domo(ResourceLocation textura, float k) {
		// A near-zero alpha skips the whole batch, so nothing is uploaded.
		if (textura == null || k <= 0.002f) {
			return;
		}
		comecar(textura, false);
		float[] a = new float[3];
		float[] b = new float[3];
		float[] c = new float[3];
		float[] d = new float[3];
		// Each of the LAT by LON cells becomes one quad, 48 x 64 = 3072 quads; v maps to elevation
		// through elevacaoDoV and u to azimuth 0 to 360.
		for (int iv = 0; iv < LAT; iv++) {
			float v0 = iv / (float) LAT;
			float v1 = (iv + 1) / (float) LAT;
			float el0 = CeuSalaCalc.elevacaoDoV(v0);
			float el1 = CeuSalaCalc.elevacaoDoV(v1);
			for (int iu = 0; iu < LON; iu++) {
				float u0 = iu / (float) LON;
				float u1 = (iu + 1) / (float) LON;
				CeuSalaCalc.dir(u0 * 360f, el0, a);
				CeuSalaCalc.dir(u1 * 360f, el0, b);
				CeuSalaCalc.dir(u1 * 360f, el1, c);
				CeuSalaCalc.dir(u0 * 360f, el1, d);
				// V da textura invertido em relação a v
				vt(a, u0, 1f - v0, 1f, 1f, 1f, k);
				vt(b, u1, 1f - v0, 1f, 1f, 1f, k);
				vt(c, u1, 1f - v1, 1f, 1f, 1f, k);
				vt(d, u0, 1f - v1, 1f, 1f, 1f, k);
			}
		}
		fim();
	}

	/** faixa de nuvens um pouco dentro do domo, girando em u */
	static void nuvens(ResourceLocation textura, float k, float girar) {
		if (textura == null || k <= 0.002f) {
			return;
		}
		comecar(textura, false);
		// faixa de elevação das nuvens, em graus
		float elFundo = -2.0f;
		// Band runs from -2 to 42 degrees in LAT_NUVEM steps of 4.4 degrees each.
		float elTopo = 42.0f;
		float[] a = new float[3];
		float[] b = new float[3];
		float[] c = new float[3];
		float[] d = new float[3];
		// u da arte + giro horizontal
		float giroU = girar / 360f;
		for (int iv = 0; iv < LAT_NUVEM; iv++) {
			float el0 = elFundo + (elTopo - elFundo) * iv / LAT_NUVEM;
			float el1 = elFundo + (elTopo - elFundo) * (iv + 1) / LAT_NUVEM;
			// v da textura: 1 no fundo, 0 no topo
			float a0 = (elTopo - el0) / (elTopo - elFundo);
			float a1 = (elTopo - el1) / (elTopo - elFundo);
			for (int iu = 0; iu < LON; iu++) {
				float u0 = iu / (float) LON;
				float u1 = (iu + 1) / (float) LON;
				CeuSalaCalc.dir(u0 * 360f, el0, a);
				CeuSalaCalc.dir(u1 * 360f, el0, b);
				CeuSalaCalc.dir(u1 * 360f, el1, c);
				CeuSalaCalc.dir(u0 * 360f, el1, d);
				// raio ×0.985: nuvens ficam por dentro do domo
				vtR(a, 0.985f, u0 - giroU, a0, k);
				vtR(b, 0.985f, u1 - giroU, a0, k);
				vtR(c, 0.985f, u1 - giroU, a1, k);
				vtR(d, 0.985f, u0 - giroU, a1, k);
			}
		}
		fim();
	}

	/** estrelas em lote aditivo; brilho interpolado entre o céu antigo e o novo */
	static void estrelas(CeuSalaTexturas.Assado de, CeuSalaTexturas.Assado para,
			CeuSalaPerfil perfilDe, CeuSalaPerfil perfilPara, CeuSalaPerfil atual,
			float u, float k, double tempoJogo) {
		float[] brilhoPara = para.estrelas;
		float[] brilhoDe = de == null ? null : de.estrelas;
		if (brilhoPara == null) {
			return;
		}
		// Star count is the larger of the two profiles' counts, with the old profile counted only
		// when its brightness array exists; the loop is also capped by the length of the new
		// array.
		int quant = Math.round(Math.max(
				perfilPara == null ? 0f : perfilPara.estrelas,
				perfilDe == null || brilhoDe == null ? 0f : perfilDe.estrelas));
		if (quant <= 0) {
			return;
		}
		comecar(CeuSalaTexturas.PONTO, true);
		float[] cor = new float[3];
		float[] eixos = new float[6];
		for (int i = 0; i < quant && i < brilhoPara.length; i++) {
			// Example: old 0.2, new 0.8, u 0.5 gives 0.5.
			float b = brilhoDe == null ? brilhoPara[i]
					: brilhoDe[i] + (brilhoPara[i] - brilhoDe[i]) * u; // interpolação linear do brilho
			if (b <= 0.01f) {
				continue;
			}
			float piscada = CeuSalaCalc.pisca(i, tempoJogo, atual.estrelasPisca);
			float alfa = k * b * piscada;
			if (alfa <= 0.01f) {
				continue;
			}
			// Direction, colour and half size come from index i alone, so star i keeps the same
			// place and look across profiles.
			float[] dir = CeuSalaCalc.ESTRELAS[i];
			CeuSalaCalc.corEstrela(i, cor);
			float m = CeuSalaCalc.meioEstrela(i);
			// Radius fraction 0.995 sets stars just inside the dome shell.
			sprite(dir[0], dir[1], dir[2], 0.995f, m, m, eixos, cor[0], cor[1], cor[2],
					Math.min(1f, alfa));
		}
		fim();
	}

	/** sol/lua/brilho, um lote por astro (texturas distintas) */
	static void astros(CeuSalaPerfil p, float k) {
		float[] eixos = new float[6];
		for (CeuSalaCalc.Astro a : CeuSalaCalc.astros(p)) {
			// tex 1 binds the sun, 2 the moon, anything else the glow; soma picks additive
			// blending. Each astro gets its own batch because the texture is bound per batch.
			comecar(a.tex() == 1 ? CeuSalaTexturas.SOL
					: a.tex() == 2 ? CeuSalaTexturas.LUA : CeuSalaTexturas.BRILHO, a.soma());
			sprite(a.x(), a.y(), a.z(), a.s(), a.meio(), a.meio(), eixos,
					a.cor()[0], a.cor()[1], a.cor()[2], Math.min(1f, k * a.alfa()));
			fim();
		}
	}

	// lote atual

	private static BufferBuilder buffer;
	private static int vertices;

	static void comecar(ResourceLocation textura, boolean aditivo) {
		// mistura aditiva ou translúcida, mesmo shader de posição/textura/cor
		if (aditivo) {
			ChampionsBlend.additive(GameRenderer::m_172820_);
		} else {
			ChampionsBlend.translucent(GameRenderer::m_172820_);
		}
		RenderSystem.setShaderTexture(0, textura);
		// Starts a fresh batch in the shared buffer and zeroes the count; the previous batch must
		// already be closed by fim, since the field is overwritten.
		buffer = Tesselator.m_85913_().m_85915_();
		buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
		vertices = 0;
	}

	static void fim() {
		if (buffer == null) {
			return;
		}
		// Ends the buffer, then draws it only if vertices were added, otherwise releases it;
		// nulling buffer afterwards makes a second fim a no-op, which the finally block in
		// desenhar relies on.
		BufferBuilder.RenderedBuffer pronto = buffer.m_231175_();
		if (vertices > 0) {
			BufferUploader.m_231202_(pronto);
		} else {
			pronto.m_231200_(); // lote vazio: só descarta
		}
		buffer = null;
		vertices = 0;
	}

	/** vértice na direção unitária {@code d}, no raio do domo */
	static void vt(float[] d, float u, float v, float r, float g, float b, float a) {
		buffer.m_252986_(VISTA, d[0] * RAIO, d[1] * RAIO, d[2] * RAIO).m_7421_(u, v)
				.m_85950_(r, g, b, a).m_5752_();
		// The count lets fim tell an empty batch from one worth drawing.
		vertices++;
	}

	/** vértice branco com o raio escalado (nuvens) */
	static void vtR(float[] d, float escala, float u, float v, float a) {
		buffer.m_252986_(VISTA, d[0] * RAIO * escala, d[1] * RAIO * escala, d[2] * RAIO * escala).m_7421_(u, v)
				.m_85950_(1f, 1f, 1f, a).m_5752_();
		vertices++;
	}

	/** sprite quadrado centrado na direção (astros, estrelas), virado pro olho. */
	static void sprite(float dx, float dy, float dz, float raioFrac, float meio0, float meio1,
			float[] eixos, float r, float g, float b, float a) {
		// The six floats are read as two axes: the first three scaled by meio0, the last three by
		// meio1; the corners are the centre plus or minus both, with UVs (0,1), (1,1), (1,0),
		// (0,0).
		CeuSalaCalc.eixos(dx, dy, dz, eixos);
		// Centre sits at the direction scaled by RAIO and the radius fraction, e.g. 0.995 x 100 =
		// 99.5 for stars.
		float cx = dx * RAIO * raioFrac;
		float cy = dy * RAIO * raioFrac;
		float cz = dz * RAIO * raioFrac;
		float rx = eixos[0] * meio0;
		float ry = eixos[1] * meio0;
		float rz = eixos[2] * meio0;
		float ux = eixos[3] * meio1;
		float uy = eixos[4] * meio1;
		float uz = eixos[5] * meio1;
		buffer.m_252986_(VISTA, cx - rx - ux, cy - ry - uy, cz - rz - uz).m_7421_(0f, 1f)
				.m_85950_(r, g, b, a).m_5752_();
		buffer.m_252986_(VISTA, cx + rx - ux, cy + ry - uy, cz + rz - uz).m_7421_(1f, 1f)
				.m_85950_(r, g, b, a).m_5752_();
		buffer.m_252986_(VISTA, cx + rx + ux, cy + ry + uy, cz + rz + uz).m_7421_(1f, 0f)
				.m_85950_(r, g, b, a).m_5752_();
		buffer.m_252986_(VISTA, cx - rx + ux, cy - ry + uy, cz - rz + uz).m_7421_(0f, 0f)
				.m_85950_(r, g, b, a).m_5752_();
		vertices += 4;
	}
}
