package com.dragonminez.champions.transformation.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.ChampionsFlash;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.TransformacaoCenas;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Inverte as cores da tela inteira depois do mundo, na força pedida pelo canal <tt>negativo</tt> da cena. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TransformacaoNegativo {

	/** Abaixo disso não desenha. */
	static final double MINIMO = 0.003;
	/** Um buffer só, reaproveitado em todo frame. */
	private static final BufferBuilder QUADRO = new BufferBuilder(256);
	/**
	 * Set after the first failure and never reset, so later failures are not logged.
	 */
	private static boolean avisou;

	private TransformacaoNegativo() {
	}

	/** A força do negativo agora, 0…1. 0 sem sessão, sem câmera no jogador, fora do mundo ou em frame não permitido. */
	static double agora(Minecraft mc, float parcial) {
		// Nothing is drawn when the camera is not on the local player, for example when spectating
		// another entity.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) {
			return 0;
		}
		if (ChampionsFlash.frameAllowed() == false) {
			return 0;
		}
		TransformacaoClient.Sessao s = TransformacaoClient.sessaoLocal();
		if (s == null || s.cameraQuer() == false) {
			return 0;
		}
		TransformacaoCenas.Tela t = s.amostraDono(mc.f_91074_, parcial).tela();
		return t == null ? 0 : TransformacaoClient.clamp01(t.negativo());
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void depoisDoMundo(RenderLevelStageEvent e) {
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
			return;
		}
		if (IrisCompat.isRenderingShadowPass() /* passada de sombras do Iris */) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		try {
			double k = agora(mc, e.getPartialTick());
			if (k > MINIMO) {
				inverter(mc, (float) k);
			}
		} catch (RuntimeException falha) {
			if (avisou == false) { /* loga só uma vez */
				LogUtil.error(Env.CLIENT, "Transformation negative screen failed: {}", falha.toString());
			}
			avisou = true;
		}
	}

	private static void inverter(Minecraft mc, float k) {
		// Projection and sorting are copied here so the finally block can put back the exact state
		// the frame had.
		Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting ordem = RenderSystem.getVertexSorting();
		PoseStack mv = RenderSystem.getModelViewStack();
		mv.m_85836_();
		mv.m_166856_(); /* matriz identidade: o quad de ±1 cobre a tela toda */
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_); /* projeção identidade: coordenadas de clip */
		try {
			// false keeps the main target's viewport as it is.
			mc.m_91385_().m_83947_(false); /* desenha no alvo principal */
			RenderSystem.disableDepthTest();
			// The full-screen quad must neither be hidden by the depth buffer nor write into it.
			RenderSystem.depthMask(false);
			RenderSystem.disableCull();
			ChampionsBlend.restoreVanillaCache();
			RenderSystem.enableBlend();
			/* cor = c·(1 − dst) + dst·(1 − c): com c = 1 a tela se inverte; alpha mantém o destino */
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
					GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ZERO,
					GlStateManager.DestFactor.ONE);
			RenderSystem.setShaderColor(1, 1, 1, 1);
			RenderSystem.setShader(GameRenderer::m_172811_);
			// k maps to a grey level: k = 0.5 gives c = 128. By the blend, that turns every
			// channel into about 0.5, a flat grey. Only k = 1 fully inverts.
			int c = Math.round(Math.max(0, Math.min(1, k)) * 255);
			// If an earlier frame threw while building, the builder may still be open, and
			// starting a new build on it would fail.
			if (QUADRO.m_85732_()) {
				QUADRO.m_231175_().m_231200_(); /* descarta um quadro pendente antes de abrir outro */
			}
			QUADRO.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
			QUADRO.m_5483_(-1, -1, 0).m_6122_(c, c, c, 255).m_5752_();
			QUADRO.m_5483_(1, -1, 0).m_6122_(c, c, c, 255).m_5752_();
			QUADRO.m_5483_(1, 1, 0).m_6122_(c, c, c, 255).m_5752_();
			QUADRO.m_5483_(-1, 1, 0).m_6122_(c, c, c, 255).m_5752_();
			BufferUploader.m_231202_(QUADRO.m_231175_());
		} finally {
			mv.m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.setProjectionMatrix(projecao, ordem);
			RenderSystem.defaultBlendFunc();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
			GalacticDraw.restaurar();
		}
	}
}
