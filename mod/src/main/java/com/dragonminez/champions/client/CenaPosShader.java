/*
 * adiar() tells callers whether to defer a level-stage draw while an Iris shader pack is active,
 * and adiar(evento, desenho) queues the callback with copies of its matrices, camera, frustum and
 * fog. repetir() later replays the queue with that captured state. During the replay it sets
 * repetindo, which stops adiar() from queuing again and makes soCeu() pin sky drawing to the far
 * plane, and fimCeu() undoes that after each pass. The queue is cleared at the start of every
 * render frame. After the passes, repetir() restores projection, fog and model-view and sets fixed
 * defaults for depth, blend, cull and colour.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class CenaPosShader {

	public static final VertexFormat FORMATO_NUVEM = new VertexFormat(
			ImmutableMap.<String, VertexFormatElement>builder()
					.put("Position", DefaultVertexFormat.f_85804_)
					.put("Color", DefaultVertexFormat.f_85805_)
					.put("UV0", DefaultVertexFormat.f_85806_)
					.put("UV2", DefaultVertexFormat.f_85808_)
					.put("Normal", DefaultVertexFormat.f_85809_)
					.put("FolgaNuvem", DefaultVertexFormat.f_85810_)
					.build());

	/**
	 * Only the value "false", in any letter case, turns replay off; an unset property or any other
	 * value leaves it on.
	 */
	public static final boolean LIGADO = !"false".equalsIgnoreCase(
			System.getProperty("dragonminez.champions.cenaPosShader", "true"));

	private CenaPosShader() {
	}

	/**
	 * Snapshot of one deferred pass; matrices and fog colour are copies, so later changes to the
	 * live PoseStack or fog array do not alter it.
	 */
	private record Adiado(
			RenderLevelStageEvent.Stage estagio,
			LevelRenderer nivel,
			Matrix4f pose,
			Matrix3f normal,
			Matrix4f projecao,
			int tick,
			float parcial,
			Camera camera,
			Frustum frustum,
			Consumer<RenderLevelStageEvent> desenho,
			float fogInicio,
			float fogFim,
			FogShape fogForma,
			float[] fogCor
	) {
	}

	private static final List<Adiado> FILA = new ArrayList<>();

	/**
	 * True only inside repetir(); draw callbacks read it through repetindo() to tell a replay from
	 * a live pass.
	 */
	private static boolean repetindo;

	/**
	 * Set by soCeu() during a replay so that fimCeu() knows the depth range must be reset.
	 */
	private static boolean ceuSo;

	/**
	 * Counts repetir() calls that reached the end of the queue with a level loaded, not individual
	 * passes.
	 */
	public static long repetidos;

	public static boolean adiar() {
		// The repetindo check keeps replayed passes from being queued again, and shadow passes are
		// never deferred.
		return LIGADO
				&& !repetindo
				&& IrisCompat.isShaderPackInUse()
				&& !IrisCompat.isRenderingShadowPass();
	}

	public static void adiar(RenderLevelStageEvent evento, Consumer<RenderLevelStageEvent> desenho) {
		// Entries are added while the size is at most 16, so one frame holds up to 17 passes and
		// later ones are silently dropped.
		if (FILA.size() > 16) {
			return;
		}
		// Fog is read from RenderSystem at capture time because repetir() sets it back for each
		// pass.
		FILA.add(new Adiado(
				evento.getStage(),
				evento.getLevelRenderer(),
				new Matrix4f(evento.getPoseStack().m_85850_().m_252922_()),
				new Matrix3f(evento.getPoseStack().m_85850_().m_252943_()),
				new Matrix4f(evento.getProjectionMatrix()),
				evento.getRenderTick(),
				evento.getPartialTick(),
				evento.getCamera(),
				evento.getFrustum(),
				desenho,
				RenderSystem.getShaderFogStart(),
				RenderSystem.getShaderFogEnd(),
				RenderSystem.getShaderFogShape(),
				RenderSystem.getShaderFogColor().clone()));
	}

	public static boolean repetindo() {
		return repetindo;
	}

	public static void soCeu() {
		// Outside a replay the sky is drawn with depth testing off instead.
		if (!repetindo) {
			RenderSystem.disableDepthTest();
			return;
		}
		// na repetição desenha no plano mais distante: só aparece onde o depth ainda está limpo
		ceuSo = true;
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(GL11.GL_LEQUAL);
		GL11.glDepthRange(1.0, 1.0);
	}

	public static void fimCeu() {
		// Does nothing unless soCeu() pinned the range during a replay, so calling it after a live
		// pass leaves the depth range alone.
		if (!ceuSo) {
			return;
		}
		ceuSo = false;
		GL11.glDepthRange(0.0, 1.0);
	}

	public static void repetir() {
		if (FILA.isEmpty()) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// The queue is copied and cleared before the level check, so with no level loaded the
		// queued passes are discarded rather than kept.
		List<Adiado> lista = new ArrayList<>(FILA);
		FILA.clear();
		if (mc.f_91073_ == null) {
			return;
		}
		// The live projection, vertex sorting and fog are saved so the finally block can put them
		// back after the replayed passes change them.
		Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
		VertexSorting ordemAntes = RenderSystem.getVertexSorting();
		float fogI = RenderSystem.getShaderFogStart();
		float fogF = RenderSystem.getShaderFogEnd();
		FogShape fogS = RenderSystem.getShaderFogShape();
		float[] fogC = RenderSystem.getShaderFogColor().clone();
		PoseStack mv = RenderSystem.getModelViewStack();
		// Pushes a model-view entry that the finally block pops, which keeps the stack balanced
		// even when a pass throws.
		mv.m_85836_();
		repetindo = true;
		try {
			mc.m_91385_().m_83947_(true);
			mv.m_166856_();
			RenderSystem.applyModelViewMatrix();
			for (Adiado adiado : lista) {
				// Each pass gets its own captured projection and fog before its event is rebuilt.
				RenderSystem.setProjectionMatrix(adiado.projecao(), VertexSorting.f_276450_);
				RenderSystem.setShaderFogStart(adiado.fogInicio());
				RenderSystem.setShaderFogEnd(adiado.fogFim());
				RenderSystem.setShaderFogShape(adiado.fogForma());
				RenderSystem.setShaderFogColor(adiado.fogCor()[0], adiado.fogCor()[1], adiado.fogCor()[2], adiado.fogCor()[3]);
				// A fresh PoseStack is filled from the captured matrices, so the callback sees the
				// pose it was queued with.
				PoseStack ps = new PoseStack();
				ps.m_85850_().m_252922_().set(adiado.pose());
				ps.m_85850_().m_252943_().set(adiado.normal());
				RenderLevelStageEvent ev = new RenderLevelStageEvent(adiado.estagio(), adiado.nivel(), ps,
						adiado.projecao(), adiado.tick(), adiado.parcial(), adiado.camera(), adiado.frustum());
				try {
					adiado.desenho().accept(ev);
				} catch (RuntimeException falha) {
					LogUtil.warn(Env.CLIENT,
							"Cena com shaderpack: um passe pulou: {}", falha.toString());
				} finally {
					// restaura o depth range mesmo se o passe falhar
					fimCeu();
				}
			}
			repetidos++;
		} finally {
			repetindo = false;
			RenderSystem.setShaderFogStart(fogI);
			RenderSystem.setShaderFogEnd(fogF);
			RenderSystem.setShaderFogShape(fogS);
			RenderSystem.setShaderFogColor(fogC[0], fogC[1], fogC[2], fogC[3]);
			// devolve o estado de render ao padrão
			GL11.glDepthRange(0.0, 1.0);
			RenderSystem.depthFunc(GL11.GL_LEQUAL);
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.enableCull();
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
			mv.m_85849_();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.setProjectionMatrix(projAntes, ordemAntes);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void inicioDoQuadro(TickEvent.RenderTickEvent evento) {
		// Runs at highest priority at the start of each frame, so passes queued but not replayed
		// in the previous frame are never replayed with that frame's state.
		if (evento.phase == TickEvent.Phase.START) {
			FILA.clear();
		}
	}
}
