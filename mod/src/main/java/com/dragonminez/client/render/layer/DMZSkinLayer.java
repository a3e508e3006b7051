package com.dragonminez.client.render.layer;

import com.dragonminez.champions.rostos.client.RostoDesenho;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The skin layers over a player's race model: the body's base layers, a Super Saiyan 4's fur,
 * the android parts, tattoos and effect marks, each in its own colour, fading in and out.
 */
public class DMZSkinLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
	/** Set while a menu preview draws a model: layers show at once, without fading. */
	public static boolean PREVIEW_MODE = false;

	/** The texture drawn when a layer's own is missing. */
	public static final ResourceLocation MISSING = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/null.png");

	/** The fur overlay of a Super Saiyan 4: its texture key, colour and target opacity. */
	public record Ssj4Overlay(String key, float[] color, float target) {
	}

	/** Each player's own fades, so players drawn in one frame keep their own opacities and timing. */
	private final Map<UUID, BodyLayerFadeTracker> fades = new HashMap<>();

	public DMZSkinLayer(GeoRenderer<T> renderer) {
		super(renderer);
	}

	/** The texture if the resources hold it, else the blank one. */
	public static ResourceLocation getSafeTexture(ResourceLocation texture) {
		return getSafeTexture(texture, MISSING);
	}

	/** The texture if the resources hold it, else the fallback. */
	public static ResourceLocation getSafeTexture(ResourceLocation texture, ResourceLocation fallback) {
		if (texture == null) {
			return fallback;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.m_91098_() == null) {
			return texture;
		}
		return mc.m_91098_().m_213713_(texture).isPresent() ? texture : fallback;
	}

	/** Linear mix of two colours: t 0 gives a, 1 gives b (t clamped). */
	public static float[] lerpColor(float t, float[] a, float[] b) {
		float k = Math.max(0.0F, Math.min(1.0F, t));
		float[] out = new float[3];
		for (int i = 0; i < 3; i++) {
			float x = a != null && a.length > i ? a[i] : 1.0F;
			float y = b != null && b.length > i ? b[i] : 1.0F;
			out[i] = x + (y - x) * k;
		}
		return out;
	}

	/** The form whose tint colours the skin: the stack form if it tints, else the main form; null if none tints. */
	public static FormConfig.FormData resolveTintForm(StatsData stats) {
		if (stats == null) {
			return null;
		}
		Character c = stats.getCharacter();
		FormConfig.FormData stack = c.hasActiveStackForm() ? c.getActiveStackFormData() : null;
		if (stack != null && stack.getTintIntensity() > 0.0) {
			return stack;
		}
		FormConfig.FormData form = c.hasActiveForm() ? c.getActiveFormData() : null;
		return form != null && form.getTintIntensity() > 0.0 ? form : null;
	}

	/** The fur of a Saiyan in a Super Saiyan 4 form: its key by build, in the form's hair colour; null otherwise. */
	public static Ssj4Overlay resolveSsj4Overlay(StatsData stats) {
		if (stats == null) {
			return null;
		}
		Character c = stats.getCharacter();
		String race = c.getRaceName() == null ? "" : c.getRaceName().toLowerCase(Locale.ROOT);
		String form = c.getActiveForm() == null ? "" : c.getActiveForm().toLowerCase(Locale.ROOT);
		if (!race.contains("saiyan") || !form.contains("ssj4")) {
			return null;
		}
		boolean female = "female".equalsIgnoreCase(c.getGender());
		FormConfig.FormData data = c.getActiveFormData();
		float[] color = data != null && data.getRgbHairColor() != null ? data.getRgbHairColor() : c.getRgbHairColor();
		return new Ssj4Overlay(female ? "ssj4fur_female" : "ssj4fur_male", color, 1.0F);
	}

	@Override
	public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
					   MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, animatable).orElse(null);
		if (stats == null || bakedModel == null) {
			return;
		}
		long now = System.nanoTime();
		SkinGathererProvider.BodyLayerSink sink = new SkinGathererProvider.BodyLayerSink() {
			@Override
			public void base(ResourceLocation texture, float[] rgb) {
				draw(poseStack, animatable, bakedModel, bufferSource, texture, rgb, 1.0F, partialTick, packedLight, packedOverlay);
			}

			@Override
			public void fading(String group, ResourceLocation texture, float[] rgb, float alpha) {
				float shown = PREVIEW_MODE ? alpha : fades.computeIfAbsent(animatable.m_20148_(), id -> new BodyLayerFadeTracker()).update(group, alpha, now);
				if (shown > 0.004F) {
					draw(poseStack, animatable, bakedModel, bufferSource, texture, rgb, shown, partialTick, packedLight, packedOverlay);
				}
			}
		};
		SkinGathererProvider provider = SkinGathererProvider.INSTANCE;
		// The face overlays take the eye, extra and mouth layers over; the others are drawn here.
		RostoDesenho.inicio(animatable, DMZPlayerRenderer.bodyColor(animatable), partialTick, false);
		try {
			provider.gatherBodyLayers(animatable, stats, partialTick, sink);
			Ssj4Overlay ssj4 = resolveSsj4Overlay(stats);
			if (ssj4 != null) {
				sink.fading("ssj4fur", getSafeTexture(SkinGathererProvider.getCachedTexture("textures/entity/races/humansaiyan/"
						+ ssj4.key() + "_layer1.png")), ssj4.color(), ssj4.target());
			}
			provider.gatherAndroidLayers(animatable, stats, partialTick, sink);
			provider.gatherTattooLayers(animatable, stats, partialTick, sink);
			provider.gatherEffectLayers(animatable, stats, partialTick, sink);
		} finally {
			RostoDesenho.fim();
		}
	}

	private void draw(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource buffers, ResourceLocation texture,
					  float[] rgb, float alpha, float partialTick, int light, int overlay) {
		if (texture == null) {
			return;
		}
		RenderType type = alpha < 1.0F ? ModRenderTypes.skinOverlayTranslucent(texture) : ModRenderTypes.skinOverlayCutout(texture);
		float[] c = rgb == null || rgb.length < 3 ? new float[]{1.0F, 1.0F, 1.0F} : rgb;
		if (RostoDesenho.camada(getRenderer(), model, poseStack, animatable, buffers, null, texture.m_135815_(), c, partialTick,
				light, overlay, alpha)) {
			return;
		}
		getRenderer().reRender(model, poseStack, buffers, animatable, type, buffers.m_6299_(type), partialTick, light, overlay,
				c[0], c[1], c[2], alpha);
	}
}
