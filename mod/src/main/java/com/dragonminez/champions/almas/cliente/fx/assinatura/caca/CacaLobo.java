/*
 * Draws the wolf model with GeckoLib at a pose set by the caller, showing one clip frozen at a
 * chosen tick. The caller first calls amostra to store the clip, the tick within it and the
 * current time, then desenhar to build the pose and render. The animation controller plays the
 * stored clip, and its adjustTick swaps the running tick for the stored one, clamped to the clip's
 * length. The renderer and vertex buffer are static and shared by every wolf.
 */
package com.dragonminez.champions.almas.cliente.fx.assinatura.caca;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

final class CacaLobo implements GeoAnimatable {

	private static final ResourceLocation MODELO = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "geo/entity/skills/sp_wolffang.geo.json");
	private static final ResourceLocation TEXTURA = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "textures/entity/skills/sp_wolffang.png");
	private static final ResourceLocation CLIPES = ResourceLocation.fromNamespaceAndPath(
			"dragonminez", "animations/entity/skills/sp_wolffang.animation.json");

	/**
	 * howl, leap and bite hold their last frame and run loops; amostra accepts only these keys and
	 * falls back to howl for any other name.
	 */
	private static final Map<String, RawAnimation> TRECHOS = Map.of(
			"howl", RawAnimation.begin().thenPlayAndHold("howl"),
			"run", RawAnimation.begin().thenLoop("run"),
			"leap", RawAnimation.begin().thenPlayAndHold("leap"),
			"bite", RawAnimation.begin().thenPlayAndHold("bite"));

	/* Duração de cada trecho, em ticks: o tick pedido é limitado a ela. */
	private static final Map<String, Double> TAMANHOS = Map.of(
			"howl", 20.0, "run", 8.0, "leap", 24.0, "bite", 12.0);

	private static final class Modelo extends GeoModel<CacaLobo> {
		@Override public ResourceLocation getModelResource(CacaLobo lobo) { return MODELO; }
		@Override public ResourceLocation getTextureResource(CacaLobo lobo) { return TEXTURA; }
		@Override public ResourceLocation getAnimationResource(CacaLobo lobo) { return CLIPES; }
	}

	private static final class Desenhista extends GeoObjectRenderer<CacaLobo> {
		Desenhista() { super(new Modelo()); }

		@Override
		public void preRender(PoseStack poseStack, CacaLobo animatable, BakedGeoModel model,
				MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
				float partialTick, int packedLight, int packedOverlay,
				float red, float green, float blue, float alpha) {
			/* Usa a pose já montada pela cena, sem as translações padrão do renderizador. */
			objectRenderTranslations = new Matrix4f(poseStack.m_85850_().m_252922_());
		}

		/**
		 * Only the texture decides the render type, matching the one passed to render in desenhar.
		 */
		@Override
		public RenderType getRenderType(CacaLobo animatable, ResourceLocation texture,
				MultiBufferSource bufferSource, float partialTick) {
			return RenderType.m_110458_(texture);
		}
	}

	/**
	 * Built on the first draw and then reused by every instance.
	 */
	private static Desenhista desenhista;
	/* Buffer próprio do lobo, desenhado e descarregado na hora. */
	private static final BufferBuilder BUFFER = new BufferBuilder(65536);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	private String clipe = "howl";
	/**
	 * Position inside the clip, in ticks, that adjustTick returns in place of the running tick.
	 */
	private double tick;
	/**
	 * Returned by getTick as the animation time, so the scene's clock drives GeckoLib rather than
	 * the game's.
	 */
	private double tempo;

	/** O trecho, o tick dentro dele e o tempo atual; valores não finitos viram 0. */
	void amostra(String clipe, double tick, double tempo) {
		this.clipe = TRECHOS.containsKey(clipe) ? clipe : "howl";
		this.tick = Double.isFinite(tick) ? tick : 0;
		this.tempo = Double.isFinite(tempo) ? tempo : 0;
	}

	/**
	 * Desenha o lobo na posição dada, virado para a direção dada, inclinado
	 * ({@code inclina} em graus) e na escala pedida.
	 */
	void desenhar(PoseStack pose, Vec3 em, Vec3 dir, double inclina, float escala) {
		if (escala <= 0.001f) return;   /* escala nula ou negativa: nada a desenhar */
		if (desenhista == null) desenhista = new Desenhista();
		pose.m_85836_();
		try {
			pose.m_85837_(em.f_82479_, em.f_82480_, em.f_82481_);
			// The first angle is atan2 in radians and turns the model toward dir; for example dir
			// (0,0,-1) gives atan2(-0, 1) = 0, so no turn, and dir (1,0,0) gives atan2(-1, -0) =
			// -π/2. The tilt that follows takes inclina in degrees.
			pose.m_252781_(Axis.f_252436_.m_252961_((float) Math.atan2(-dir.f_82479_, -dir.f_82481_)));
			pose.m_252781_(Axis.f_252529_.m_252977_((float) inclina));
			pose.m_85841_(escala, escala, escala);
			// Wraps the wolf's own buffer and flushes it at once, so its vertices are drawn while
			// this pose is still on the stack.
			MultiBufferSource.BufferSource buffers = MultiBufferSource.m_109898_(BUFFER);
			desenhista.render(pose, this, buffers, RenderType.m_110458_(TEXTURA),
					null, 0xF000F0);
			buffers.m_109911_();
		} finally {
			pose.m_85849_();
		}
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "lobo", 0, estado ->
				estado.setAndContinue(TRECHOS.get(clipe))) {
			@Override
			protected double adjustTick(double t) {
				// The reset flag is read before super.adjustTick runs, because super may clear it.
				// On a reset, or with no current animation, the normal tick is kept.
				boolean recomecando = shouldResetTick;
				double normal = super.adjustTick(t);
				if (recomecando || currentAnimation == null) return normal;
				// Clamps to [0, length - 0.001]; for example leap with tick 30 gives 23.999, and
				// run with tick 10 gives 7.999.
				return Math.max(0, Math.min(CacaLobo.this.tick,
						TAMANHOS.getOrDefault(CacaLobo.this.clipe, 1.0) - 1e-3));
			}
		});
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

	@Override
	public double getTick(Object objeto) { return tempo; }
}
