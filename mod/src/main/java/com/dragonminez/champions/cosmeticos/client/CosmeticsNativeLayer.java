/*
 * Draws each player's visible cosmetics on GeckoLib player models by handing every entry to a
 * renderer registered under the entry's provider id. A static registry maps provider ids to
 * renderers and keeps the union of their attachment bone names, so renderForBone can skip
 * unrelated bones cheaply. For an attachment bone, visibility checks and held-accessory filtering
 * trim the entries, a Context bundles the render state, and each matching provider draws outside
 * the aura silhouette capture. Shared helpers parse asset resources and tint colors and draw baked
 * models with an optional glow pass, then restore coverage state and the player's buffer.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.dragonminez.champions.multidao.client.MultidaoCobertura;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public final class CosmeticsNativeLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T>
{
	private static final Logger LOG = Logger.getLogger("ChampionsCosmeticsNative");
	private static final Map<String, ProviderRenderer> PROVIDERS = new LinkedHashMap<>();
	/**
	 * Item ids whose renderer has already thrown, so each failing cosmetic logs one warning and
	 * later failures stay silent.
	 */
	private static final Set<String> FAILED = new HashSet<>();
	/**
	 * Union of every registered provider's attachment bones, replaced with a new immutable set on
	 * each registration.
	 */
	private static Set<String> attachments = Set.of();

	static
	{
		registerProviderRenderer("champions:native", new BuiltInCosmeticRenderer());
	}

	public CosmeticsNativeLayer(GeoRenderer<T> renderer)
	{
		super(renderer);
	}

	/**
	 * Registering an existing id replaces its renderer, and the bone union is rebuilt from all
	 * current providers, so the replaced renderer's bones drop out. A null renderer throws
	 * NullPointerException after Cosmetics.id has already run.
	 */
	public static void registerProviderRenderer(String id, ProviderRenderer renderer)
	{
		Cosmetics.id(id);
		PROVIDERS.put(id, Objects.requireNonNull(renderer));
		Set<String> native_ = new HashSet<>();
		for (ProviderRenderer candidate : PROVIDERS.values()) native_.addAll(candidate.attachmentBones());
		attachments = Set.copyOf(native_);
	}

	private static List<CosmeticRenderHooks.RenderEntry> entries(AbstractClientPlayer player)
	{
		return CosmeticsClientApi.visible(player.m_20148_());
	}

	/**
	 * Returns false when nothing is visible or when the body is hidden, the view is first person
	 * or the player is transforming; otherwise true as soon as any entry's provider asks to hide
	 * hair.
	 */
	public static boolean hidesHair(AbstractClientPlayer player)
	{
		if (entries(player).isEmpty()) return false;
		if (CosmeticosVisibilidade.corpoOculto(player, Minecraft.m_91087_().m_91296_())
			|| CosmeticosVisibilidade.primeiraPessoa(player)
			|| CosmeticosVisibilidade.emTransformacao(player)) return false;
		for (CosmeticRenderHooks.RenderEntry entry : entries(player))
		{
			ProviderRenderer renderer = PROVIDERS.get(entry.item().provider());
			if (renderer != null && renderer.hidesHair(player, entry)) return true;
		}
		return false;
	}

	@Override
	public void renderForBone(final PoseStack stack,
		final T player,
		final GeoBone bone,
		final RenderType renderType,
		final MultiBufferSource buffers,
		final VertexConsumer buffer,
		final float partialTick,
		final int packedLight,
		final int packedOverlay)
	{
		// Passing this check only means some provider uses the bone; each provider's own bones are
		// checked again in the loop below.
		if (!attachments.contains(bone.getName()) || bone.isHidden()) return;
		List<CosmeticRenderHooks.RenderEntry> entries = entries(player);
		if (entries.isEmpty()) return;
		boolean preview = CosmeticosVisibilidade.retrato(player);
		if (!preview && (CosmeticosVisibilidade.corpoOculto(player, partialTick)
				|| CosmeticosVisibilidade.primeiraPessoa(player)))
			return;
		long now = System.currentTimeMillis();
		UUID playerId = player.m_20148_();
		// Outside the portrait preview, entries held by accessory rules are filtered out using one
		// timestamp for the whole check.
		if (!preview && CosmeticAccessoryRules.anyHeld(playerId, now))
		{
			// Held accessories are skipped outside the preview.
			entries = entries.stream()
				.filter(entry -> !CosmeticAccessoryRules.held(
					playerId, entry.item().id(), now))
				.toList();
			if (entries.isEmpty())
			{
				// If filtering leaves nothing, the body bone still reports an empty accessory map
				// to the animator before returning.
				if ("body".equals(bone.getName()))
					CosmeticAccessoryAnimator.retain(playerId, false, Map.of());
				return;
			}
		}
		ResourceLocation model = getRenderer().getGeoModel().getModelResource(player);
		net.minecraft.client.Camera cam = Minecraft.m_91087_().f_91063_.m_109153_();
		// Squared camera distance is computed only outside preview and when the camera check
		// passes; otherwise 0.0 is used, which drawGlow later passes to glowNear.
		double camDistSqr = !preview && cam.m_90593_()
			? cam.m_90583_().m_82557_(player.m_20318_(partialTick)) : 0.0d;
		Context context = new Context(player, getRenderer(), model, stack, bone,
			renderType, buffers, partialTick, packedLight, packedOverlay,
			preview, camDistSqr);
		// Only the body bone reports equipped accessories, so the animator is updated once per
		// body render rather than once per bone.
		if ("body".equals(bone.getName()))
		{
			// Keyed by category id, so a later native accessory in the same category overwrites an
			// earlier one.
			Map<String, String> equipped = new LinkedHashMap<>();
			for (CosmeticRenderHooks.RenderEntry entry : entries)
			{
				if ("champions:native".equals(entry.item().provider())
					&& "accessory".equals(entry.item().assets().get("kind")))
					equipped.put(entry.item().categoryId(), entry.item().id());
			}
			CosmeticAccessoryAnimator.retain(player.m_20148_(), preview, equipped);
		}
		for (CosmeticRenderHooks.RenderEntry entry : entries)
		{
			ProviderRenderer providerRenderer = PROVIDERS.get(entry.item().provider());
			if (providerRenderer == null || !providerRenderer.attachmentBones().contains(bone.getName()))
				continue;
			try
			{
				// Renderiza fora da captura da silhueta da aura.
				AuraSilhuetaApi.foraDaCaptura(() -> providerRenderer.render(context, entry));
			}
			catch (RuntimeException | LinkageError error)
			{
				// LinkageError is caught too, so a renderer built against missing classes cannot
				// stop the other entries on this bone from drawing.
				if (FAILED.add(entry.item().id()))
					LOG.log(Level.WARNING, "Cosmetic renderer failed: " + entry.item().id(), error);
			}
		}
	}

	/**
	 * Returns false when the model has no bone named "alas" or when the lookup throws.
	 */
	static boolean naturalWingsVisible(Context context)
	{
		try
		{
			return context.renderer().getGeoModel().getBone("alas")
				.map(wings -> !wings.isHidden()).orElse(false);
		}
		catch (RuntimeException ignored)
		{
			return false;
		}
	}

	/**
	 * Missing or blank asset values give null, which drawGlow treats as no glow texture.
	 */
	static ResourceLocation resource(Map<String, String> assets, String key)
	{
		String value = assets.get(key);
		return value == null || value.isBlank() ? null : ResourceLocation.m_135820_(value);
	}

	/**
	 * The selection's tint is used only for tintable items that have one; otherwise the asset
	 * "color" or white. Example: "#FF8000" parses to 0xFF8000, giving 1.0, 128/255 ≈ 0.502 and
	 * 0.0. An eight-digit value such as "80FF8000" overflows int, throws and falls back to white.
	 */
	static float[] color(CosmeticRenderHooks.RenderEntry entry)
	{
		String hex = entry.item().tintable() && entry.selection().tint() != null
			? entry.selection().tint()
			: entry.item().assets().getOrDefault("color", "#FFFFFF");
		try
		{
			int value = Integer.parseInt(hex.replace("#", ""), 16);
			return new float[] {
				((value >> 16) & 255) / 255.0F,
				((value >> 8) & 255) / 255.0F,
				(value & 255) / 255.0F
			};
		}
		catch (NumberFormatException ignored)
		{
			return new float[] { 1.0F, 1.0F, 1.0F };
		}
	}

	static boolean drawGlow(Context context, ResourceLocation glowTexture)
	{
		return drawGlow(context, glowTexture, GLOW_DISTANCE);
	}

	/**
	 * Short-circuits in order: a null texture skips the distance check, and glowLit is consulted
	 * only when the distance check passes.
	 */
	static boolean drawGlow(Context context, ResourceLocation glowTexture, double glowDistance)
	{
		return glowTexture != null
			&& CosmeticAccessoryRules.glowNear(
				context.preview(), context.cameraDistanceSqr(), glowDistance)
			&& CosmeticNativeResources.glowLit(glowTexture);
	}
	/**
	 * Default distance argument handed to glowNear by the overloads without an explicit one.
	 */
	public static final double GLOW_DISTANCE = 24.0D;

	static void draw(Context context,
		BakedGeoModel model,
		ResourceLocation texture,
		ResourceLocation glowTexture,
		boolean emissive,
		float[] tint)
	{
		draw(context, model, texture, glowTexture, emissive, tint, GLOW_DISTANCE);
	}

	/**
	 * Renders every top-level bone of the baked model through the player's GeoRenderer with the
	 * tint at full alpha, using the emissive or the plain render type for the texture, then
	 * repeats with the glow texture at a fixed packed light when drawGlow allows.
	 */
	static void draw(Context context,
		BakedGeoModel model,
		ResourceLocation texture,
		ResourceLocation glowTexture,
		boolean emissive,
		float[] tint,
		double glowDistance)
	{
		RenderType type = emissive
			? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
		// Coverage state is saved before the try so the finally block restores it even when
		// rendering throws.
		Object[] native_ = MultidaoCobertura.guardar();
		try
		{
			// Abre a cobertura dos cubos antes de renderizar o modelo.
			MultidaoCobertura.abrirCubos(model, type);
			for (GeoBone root : model.topLevelBones())
			{
				((GeoRenderer) context.renderer()).renderRecursively(context.pose(),
					(GeoAnimatable) context.player(), root, type, context.buffers(),
					context.buffers().m_6299_(type), true, context.partial(),
					context.light(), OverlayTexture.f_118083_,
					tint[0], tint[1], tint[2], 1.0F);
			}
			if (drawGlow(context, glowTexture, glowDistance))
			{
				RenderType glowType = RenderType.m_234338_(glowTexture);
				MultidaoCobertura.abrirCubos(model, glowType);
				for (GeoBone root : model.topLevelBones())
				{
					((GeoRenderer) context.renderer()).renderRecursively(context.pose(),
						(GeoAnimatable) context.player(), root, glowType, context.buffers(),
						context.buffers().m_6299_(glowType), true, context.partial(), 0xF00000, OverlayTexture.f_118083_,
						tint[0], tint[1], tint[2], 1.0F);
				}
			}
		}
		finally
		{
			MultidaoCobertura.voltar(native_);
			// Switch the shared buffers back to the player's render type.
			if (context.playerRenderType() != null)
				context.buffers().m_6299_(context.playerRenderType());
		}
	}

	/**
	 * Built per bone and frame; playerRenderType holds the layer's render type, and
	 * cameraDistanceSqr is 0.0 in preview.
	 */
	public record Context(
		AbstractClientPlayer player,
		GeoRenderer<?> renderer,
		ResourceLocation playerGeometry,
		PoseStack pose,
		GeoBone bone,
		RenderType playerRenderType,
		MultiBufferSource buffers,
		float partial,
		int light,
		int overlay,
		boolean preview,
		double cameraDistanceSqr)
	{}

	/**
	 * render is called only for bones listed by attachmentBones. That set is read at registration
	 * to build the union and read again on each render call, so changes after registration affect
	 * only the second check.
	 */
	public interface ProviderRenderer
	{
		void render(Context context,
			CosmeticRenderHooks.RenderEntry entry);

		Set<String> attachmentBones();

		default boolean hidesHair(AbstractClientPlayer player,
			CosmeticRenderHooks.RenderEntry entry)
		{
			return false;
		}
	}
}
