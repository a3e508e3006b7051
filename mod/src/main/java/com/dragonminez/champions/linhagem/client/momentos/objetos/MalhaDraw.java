package com.dragonminez.champions.linhagem.client.momentos.objetos;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Despeja uma Parte lida em LinhagemMalhas no VertexConsumer, com a cor de cada vertice.
 * Cada triangulo vira um quad com o ultimo vertice repetido.
 */
public final class MalhaDraw {

	private MalhaDraw() {}

	/** A cor de cada vertice: entra o indice do vertice e sai o ARGB cru. */
	@FunctionalInterface
	public interface Cor {
		int argb(int indice);
	}

	/** Cor solida vezes forca, com o tom por vertice se pedido; {@code pos == null} desenha as posicoes do molde. */
	public static void desenhar(LinhagemMalhas.Parte p, float[] pos, PoseStack.Pose pose, VertexConsumer vc,
			int rgb, float forca, float su, float du, int luz, boolean tom) {
		// forca scales the color. Channels above 1 are clamped to 255 by c, and alpha is always
		// 255.
		float r = ((rgb >> 16) & 0xFF) / 255F * forca;
		float g = ((rgb >> 8) & 0xFF) / 255F * forca;
		float b = (rgb & 0xFF) / 255F * forca;
		desenhar(p, pos, pose, vc, i -> {
			float k = tom ? p.tom()[i] : 1F;
			return 0xFF000000 | (c(r * k) << 16) | (c(g * k) << 8) | c(b * k);
		}, su, du, luz);
	}

	public static void desenhar(LinhagemMalhas.Parte p, float[] pos, PoseStack.Pose pose, VertexConsumer vc,
			Cor cor, float su, float du, int luz) {
		float[] posicoes = pos == null ? p.pos() : pos;
		float[] normais = p.nor();
		float[] uvs = p.uv();
		int[] indices = p.idx();
		Matrix4f matriz = pose.m_252922_();
		Matrix3f normal = pose.m_252943_();

		// A trailing incomplete triangle in idx is skipped.
		for (int t = 0; t + 2 < indices.length; t += 3) {
			for (int k = 0; k < 4; k++) {
				// k = 0, 1, 2, 3 reads corners 0, 1, 2, 2, which makes the degenerate quad.
				int i = indices[t + Math.min(k, 2)];
				int cr = cor.argb(i);
				vc.m_252986_(matriz, posicoes[i * 3], posicoes[i * 3 + 1], posicoes[i * 3 + 2])
						.m_6122_((cr >> 16) & 0xFF, (cr >> 8) & 0xFF, cr & 0xFF, (cr >>> 24) & 0xFF)
						.m_7421_(uvs[i * 2] * su + du, uvs[i * 2 + 1])
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(luz)
						.m_252939_(normal, normais[i * 3], normais[i * 3 + 1], normais[i * 3 + 2])
						.m_5752_();
			}
		}
	}

	static int c(float x) {
		// 0.5 gives 128. Values outside 0..1 clamp to 0 or 255.
		return Math.max(0, Math.min(255, Math.round(x * 255F)));
	}
}
