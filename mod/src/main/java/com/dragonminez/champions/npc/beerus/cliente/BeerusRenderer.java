package com.dragonminez.champions.npc.beerus.cliente;

import com.dragonminez.champions.client.NpcOcultoCliente;
import com.dragonminez.champions.npc.beerus.BeerusEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

public class BeerusRenderer extends GeoEntityRenderer<BeerusEntity> {

	/** Textura com os sprites de FX do Beerus. */
	public static final ResourceLocation FX = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/entity/master/master_beerus_fx.png");

	/**
	 * Sprite de cada bone FX: col e row do tile numa grade 4x2 da textura, e o tamanho em pixels do modelo.
	 */
	static final Map<String, float[]> SPRITES = Map.ofEntries(
			Map.entry("fx_hakai", new float[]{2f, 0f, 7.5f}),
			Map.entry("fx_dedo", new float[]{1f, 1f, 2.6f}),
			Map.entry("fx_sol", new float[]{0f, 0f, 24f}),
			Map.entry("fx_destruicao", new float[]{1f, 0f, 20f}),
			Map.entry("fx_orbe1", new float[]{0f, 1f, 4.6f}),
			Map.entry("fx_orbe2", new float[]{0f, 1f, 4.6f}),
			Map.entry("fx_orbe3", new float[]{0f, 1f, 4.6f}),
			Map.entry("fx_orbe4", new float[]{0f, 1f, 4.6f}),
			Map.entry("fx_orbe5", new float[]{0f, 1f, 4.6f}),
			Map.entry("fx_orbe6", new float[]{0f, 1f, 4.6f}));

	public BeerusRenderer(EntityRendererProvider.Context context) {
		super(context, new BeerusModel());
		addRenderLayer(new Brilho(this));
		// Base shadow radius; m_7392_ rescales it by the entity scale every frame.
		this.f_114477_ = 0.4f; // raio da sombra
	}

	@Override
	public RenderType getRenderType(BeerusEntity entity, ResourceLocation tex, @Nullable MultiBufferSource buffers, float partial) {
		return RenderType.m_110452_(tex);
	}

	@Override
	public void m_7392_(BeerusEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
		// escala da entidade aplicada no desenho e na sombra
		float escala = entity.m_6134_();
		// For example, a scale of 2 gives a shadow radius of 0.8.
		this.f_114477_ = 0.4f * escala;
		BakedGeoModel modelo = null;
		try {
			// Any RuntimeException here leaves modelo null. The FX are then skipped, but the body
			// is still drawn.
			modelo = this.getGeoModel().getBakedModel(this.getGeoModel().getModelResource(entity));
			// os bones de FX precisam das matrizes de mundo para desenhar os sprites depois
			for (String s : SPRITES.keySet()) {
				// Tracking must be on before super draws, so the bones get world positions during
				// this same frame.
				modelo.getBone(s).ifPresent(b -> b.setTrackingMatrices(true));
			}
		} catch (RuntimeException ignorado) {
		}
		// o corpo é desenhado dentro da captura da aura, quando disponível
		MultiBufferSource bufferDoCorpo = BeerusAuraPonte.envolver(entity, buffers, pose, partial);
		try {
			pose.m_85836_();
			pose.m_85841_(escala, escala, escala);
			super.m_7392_(entity, yaw, partial, pose, bufferDoCorpo, light);
			pose.m_85849_();
		} finally {
			BeerusAuraPonte.terminar(entity);
		}
		// os sprites de FX saem fora da aura, com os buffers originais
		if (modelo != null) {
			// The original buffers are used, not bufferDoCorpo, so the FX stay out of the aura
			// capture.
			desenharFx(entity, modelo, partial, pose, buffers);
		}
	}

	/**
	 * Desenha um sprite voltado para a câmera na posição de mundo de cada bone FX visível, no tamanho do
	 * sprite vezes a escala do bone e da entidade.
	 */
	private void desenharFx(BeerusEntity entity, BakedGeoModel modelo,
							float partial, PoseStack pose, MultiBufferSource buffers) {
		Vec3 referencia = entity.m_20182_();
		float escala = entity.m_6134_();
		VertexConsumer vc = null;
		for (Map.Entry<String, float[]> bone : SPRITES.entrySet()) {
			GeoBone b = modelo.getBone(bone.getKey()).orElse(null);
			if (b == null || b.isHidden()) continue;
			// bone encolhido a zero: FX desligado
			float jacto = Math.max(b.getScaleX(), b.getScaleY());
			// A bone scaled below 0.01 on both X and Y counts as switched off.
			if (jacto < 0.01f) continue;
			Vector3d mundo = b.getWorldPosition();
			// An all-zero world position is treated as not tracked yet and is skipped.
			if (mundo == null || (mundo.x == 0 && mundo.y == 0 && mundo.z == 0)) continue;
			if (vc == null) {
				// The FX buffer is only fetched once at least one sprite will actually be drawn.
				vc = buffers.m_6299_(RenderType.m_234338_(FX));
			}
			float[] sp = bone.getValue();
			// This is the half side of the quad. For fx_hakai at unit scale: 7.5 × 1 × 1 / 16 ×
			// 0.5 ≈ 0.234, so the quad is about 0.47 blocks wide.
			float tamanho = sp[2] * jacto * escala / 16f * 0.5f;
			pose.m_85836_();
			// desloca da posição da entidade até a do bone, na escala da entidade
			pose.m_85837_((mundo.x - referencia.f_82479_) * escala,
					(mundo.y - referencia.f_82480_) * escala,
					(mundo.z - referencia.f_82481_) * escala);
			// Rotation from f_114476_, which makes the quad face the camera as the method doc
			// says.
			pose.m_252781_(this.f_114476_.m_253208_());
			Matrix4f mat = pose.m_85850_().m_252922_();
			Matrix3f normal = pose.m_85850_().m_252943_();
			// The 4x2 grid gives tiles 0.25 wide and 0.5 tall. fx_hakai, at col 2 row 0, maps to u
			// 0.5–0.75 and v 0–0.5.
			float u0 = sp[0] * 0.25f, v0 = sp[1] * 0.5f;
			quad(vc, mat, normal, tamanho, u0, v0, u0 + 0.25f, v0 + 0.5f);
			pose.m_85849_();
		}
	}

	private static void quad(VertexConsumer vc, Matrix4f mat, Matrix3f normal, float meio, float u0, float v0, float u1, float v1) {
		// Fixed packed light for every vertex, so the sprites ignore world light.
		int luz = 0xF000F0;
		// The bottom corners take v1 and the top corners v0, because texture v grows downward.
		vc.m_252986_(mat, -meio, -meio, 0f).m_6122_(255, 255, 255, 255).m_7421_(u0, v1)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(normal, 0, 0, 1).m_5752_();
		vc.m_252986_(mat, meio, -meio, 0f).m_6122_(255, 255, 255, 255).m_7421_(u1, v1)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(normal, 0, 0, 1).m_5752_();
		vc.m_252986_(mat, meio, meio, 0f).m_6122_(255, 255, 255, 255).m_7421_(u1, v0)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(normal, 0, 0, 1).m_5752_();
		vc.m_252986_(mat, -meio, meio, 0f).m_6122_(255, 255, 255, 255).m_7421_(u0, v0)
				.m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(normal, 0, 0, 1).m_5752_();
	}

	@Override
	public boolean m_5523_(BeerusEntity entity, Frustum frustum, double x, double y, double z) {
		// Hidden NPCs are never rendered, whatever the frustum.
		if (NpcOcultoCliente.oculto(entity)) return false;
		if (!entity.m_6000_(x, y, z)) return false;
		// caixa ampliada pela escala para cobrir o corpo e os FX
		double sc = Math.max(1.0, entity.m_6134_());
		// sc is never below 1. For example, scale 2 widens the box by 7.6 on each horizontal side
		// and raises it by 8.4.
		return frustum.m_113029_(entity.m_20191_().m_82377_(3.8 * sc, 0, 3.8 * sc).m_82363_(0, 4.2 * sc, 0));
	}

	@Override
	public int getPackedOverlay(BeerusEntity entity, float u, float v) {
		return OverlayTexture.f_118083_; // sem overlay de dano
	}

	@Override
	public int getPackedOverlay(BeerusEntity entity, float partialTick) {
		// Same as the other overload, so neither path tints damage.
		return OverlayTexture.f_118083_;
	}

	static final class Brilho extends AutoGlowingGeoLayer<BeerusEntity> {
		Brilho(BeerusRenderer renderizador) {
			super(renderizador);
		}

		/**
		 * The glow layer runs outside the aura capture, so the aura never wraps the glowing parts.
		 */
		@Override
		public void render(PoseStack pose, BeerusEntity entity, BakedGeoModel modelo,
						   RenderType tipo, MultiBufferSource buffers, VertexConsumer buffer, float partial, int light, int overlay) {
			// a camada de brilho é desenhada fora da captura da aura
			BeerusAuraPonte.foraDaAura(
					() -> super.render(pose, entity, modelo, tipo, buffers, buffer, partial, light, overlay));
		}
	}
}
