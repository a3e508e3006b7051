package com.dragonminez.champions.rostos.client;

import com.dragonminez.champions.rostos.camadas.CamadasCompositor;
import com.dragonminez.champions.rostos.camadas.CamadasConjunto;
import com.dragonminez.champions.rostos.camadas.CamadasEstado;
import com.dragonminez.champions.rostos.camadas.CamadasPaleta;
import com.dragonminez.champions.rostos.camadas.IrisVisivel;
import com.dragonminez.champions.ultimates.divinas.diretor.Quadro;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Reflexo especular: cada linha da máscara visível da íris vira um retângulo sobre o plano do rosto,
 * vestido com um quadro da textura animada do reflexo.
 */
final class RostoReflexo {

	private RostoReflexo() {}

	/** Afastamento mínimo da superfície, proporcional ao tamanho do rosto. */
	private static final float FOLGA = 0.0022f;

	private static final float[] BRANCO = {1f, 1f, 1f};

	private static final RostoDesenho.Captura CAPTURA = new RostoDesenho.Captura();
	private static final RostoDesenho.Plano PLANO = new RostoDesenho.Plano();

	private static final Object NADA = new Object();

	/** Cache LRU (até 64 entradas) da íris visível por chave; NADA marca chave sem íris. */
	private static final Map<CamadasDesenho.Chave, Object> IRIS = new LinkedHashMap<>(32, 0.75f, true) {
		// Evicts the least recently used key once a put pushes the size past 64.
		@Override protected boolean removeEldestEntry(Map.Entry<CamadasDesenho.Chave, Object> ancora) {
			return size() > 64;
		}
	};

	// Rascunhos reaproveitados entre composições; recriados quando a célula muda.
	private static CamadasCompositor.Rascunho rascunho, auxiliar;
	private static int cel;

	/** @param forca multiplicador da intensidade do reflexo. */
	static void desenhar(Quadro.Reflexo reflexo, DMZPlayerRenderer renderer, BakedGeoModel osso, PoseStack pose,
						 MultiBufferSource bufferSource, AbstractClientPlayer jogador, float parcial,
						 int luzModelo, int sobreposicao, float forca, CamadasDesenho.Chave chave,
						 CamadasConjunto conjunto, CamadasEstado.Saida estado, CamadasPaleta paleta,
						 boolean rostoEspelhado, boolean finosRostoPerfil, boolean boca_qol_esp) {

		// Access-ordered map, so this get also marks the key as most recently used. Null means
		// never computed; NADA means computed with no visible iris, so that result is not rebuilt
		// every frame.
		Object memoria = IRIS.get(chave);
		if (memoria == null) {
			// Scratch buffers are sized by cell, so they are rebuilt whenever the set's cell
			// differs from the one they were made for.
			if (rascunho == null || cel != conjunto.cel) {
				rascunho = new CamadasCompositor.Rascunho(conjunto.cel);
				auxiliar = new CamadasCompositor.Rascunho(conjunto.cel);
				cel = conjunto.cel;
			}
			// O reflexo usa somente a máscara visível da íris no estado atual.
			IrisVisivel visivel = IrisVisivel.de(conjunto, estado.quadro, estado.iris, estado.dx, estado.dy, estado.nariz, estado.narizSobe, estado.boca, paleta, rostoEspelhado, finosRostoPerfil, boca_qol_esp, rascunho, auxiliar);
			IRIS.put(chave, memoria = visivel != null ? visivel : NADA);
		}
		if (!(memoria instanceof IrisVisivel visivel)) return;

		// Reset before capturing, so the plane is built only from vertices emitted by this render.
		CAPTURA.zerar();
		renderer.renderRaceDetail("champions_qol_face", osso, pose, CAPTURA, jogador,
				RenderType.m_110458_(RostoTexturas.BRANCO), parcial, luzModelo, sobreposicao,
				BRANCO, 1f);
		// No usable face plane was captured, so nothing is drawn.
		if (!CAPTURA.escolher(false, PLANO)) return;

		VertexConsumer consumo = bufferSource.m_6299_(ModRenderTypes.skinOverlayTranslucent(reflexo.textura()));
		float cel = conjunto.cel;
		float alfa = (float) reflexo.forca() * forca;
		// Frames are stacked vertically. With quadro 2 of 4 quadros, the base is 0.5 and the step
		// 0.25, so v stays within 0.5..0.75.
		float quadroBase = (float) reflexo.quadro() / reflexo.quadros();
		float quadroPasso = 1f / reflexo.quadros();
		float zoom = (float) reflexo.zoom();
		// Cada linha traz {u inicial, u final, v, índice do olho}; o UV é centrado na íris desse
		// olho e escalado pelo raio e pelo zoom do reflexo.
		for (int i = 0; i < visivel.quantas; i++) {
			int u0 = visivel.linhas[i * 4], u1 = visivel.linhas[i * 4 + 1];
			int linha = visivel.linhas[i * 4 + 2], f = visivel.linhas[i * 4 + 3];
			// Maps iris pixels to texture space. With radius 4 and zoom 1 the scale is 1/8, so
			// cx-4 gives 0.0 and cx+4 gives 1.0 before the offset and clamp.
			float raio = 1f / (2f * visivel.raio[f] * zoom);
			float s0 = limitar(0.5f + (u0 - visivel.cx[f]) * raio + (float) reflexo.dx());
			float s1 = limitar(0.5f + (u1 - visivel.cx[f]) * raio + (float) reflexo.dx());
			float t0 = quadroBase + quadroPasso * limitar(0.5f + (linha - visivel.cy[f]) * raio + (float) reflexo.dy());
			float t1 = quadroBase + quadroPasso * limitar(0.5f + (linha + 1 - visivel.cy[f]) * raio + (float) reflexo.dy());

			// When the plane is flagged inverted, the same quad is emitted in reverse vertex
			// order.
			if (!PLANO.inverter) {
				// Pixel coordinates are divided by cel to give 0..1 positions along the plane's
				// axes.
				ponto(consumo, u0 / cel, linha / cel, s0, t0, alfa);
				ponto(consumo, u0 / cel, (linha + 1) / cel, s0, t1, alfa);
				ponto(consumo, u1 / cel, (linha + 1) / cel, s1, t1, alfa);
				ponto(consumo, u1 / cel, linha / cel, s1, t0, alfa);
			} else {
				ponto(consumo, u1 / cel, linha / cel, s1, t0, alfa);
				ponto(consumo, u1 / cel, (linha + 1) / cel, s1, t1, alfa);
				ponto(consumo, u0 / cel, (linha + 1) / cel, s0, t1, alfa);
				ponto(consumo, u0 / cel, linha / cel, s0, t0, alfa);
			}
		}
	}

	/** Mantém a coordenada de textura dentro das bordas do quadro. */
	private static float limitar(float v) {
		// The margin keeps samples off the frame's edge, so adjacent stacked frames do not bleed
		// in.
		return Math.max(0.002f, Math.min(0.998f, v));
	}

	private static void ponto(VertexConsumer buffer, float cx, float cy, float u, float v, float alfa) {
		RostoDesenho.Plano plano = PLANO;
		// Lifts the quad off the face along the normal so it does not coincide with the face
		// surface.
		float recuo = FOLGA * plano.rosto;
		buffer.m_5954_(plano.ox + cx * plano.eux + cy * plano.evx + plano.nx * recuo,
				plano.oy + cx * plano.euy + cy * plano.evy + plano.ny * recuo,
				plano.oz + cx * plano.euz + cy * plano.evz + plano.nz * recuo,
				1f, 1f, 1f, alfa, u, v,
				plano.overlay, 15728880, plano.nx, plano.ny, plano.nz);
	}
}
