/*
 * Draws a player's visible cosmetic entries on the GeckoLib bones they attach to, handing each
 * entry to the renderer registered for its provider id. A static registry maps provider ids to
 * ProviderRenderer instances, and every registration rebuilds the union of attachment bones, so
 * renderForBone can drop other bones at once. For each matching bone it builds one Context (pose,
 * buffers, light, preview flag, squared camera distance) and passes it to each matching provider.
 * Provider renderers use the static helpers resource, color, drawGlow and draw to load assets,
 * tint and draw a baked model with an optional glow pass.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.client.CosmeticRenderHooks.RenderEntry;
import com.dbchampions.core.cosmetics.client.CosmeticsClientApi;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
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

public final class CosmeticsNativeLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    /**
     * Built once per renderForBone call and shared by every entry drawn on that bone;
     * cameraDistanceSqr is 0.0 in preview or when the camera test in renderForBone is false, so
     * drawGlow's range check then passes.
     */
    public record Context(AbstractClientPlayer player, GeoRenderer<?> renderer,
                          ResourceLocation playerGeometry, PoseStack pose, GeoBone bone, RenderType playerRenderType,
                          MultiBufferSource buffers, float partial, int light, int overlay,
                          boolean preview, double cameraDistanceSqr) {}
	    /**
	     * attachmentBones decides which bones a renderer is called for, both in the layer-wide
	     * filter and per entry; hidesHair defaults to false.
	     */
	    public interface ProviderRenderer {
	        Set<String> attachmentBones();
	        void render(Context context, RenderEntry entry);
	        default boolean hidesHair(AbstractClientPlayer player, RenderEntry entry) { return false; }
	    }
    /**
     * Compared squared in drawGlow: 24 * 24 = 576.
     */
    public static final double GLOW_DISTANCE = 24.0;
    private static final Logger LOG = Logger.getLogger("ChampionsCosmeticsNative");
    /**
     * Keyed by the id matched against entry.item().provider(); registering an id again replaces
     * its renderer.
     */
    private static final Map<String, ProviderRenderer> PROVIDERS = new LinkedHashMap<>();
    /**
     * Item ids already warned about; nothing here removes from it, so each failing item is logged
     * once.
     */
    private static final Set<String> FAILED = new HashSet<>();
    /**
     * Union of every registered renderer's attachment bones, replaced with an immutable copy on
     * each registration.
     */
    private static Set<String> attachments = Set.of();
    static {
        // Registered at class load under "champions:native", the same id renderForBone checks when
        // collecting accessories.
        registerProviderRenderer("champions:native", new BuiltInCosmeticRenderer());
    }
    public CosmeticsNativeLayer(GeoRenderer<T> renderer) { super(renderer); }
	    /**
	     * requireNonNull throws before put, so a null renderer is never stored; the union is
	     * rebuilt from all providers, so replacing a renderer also drops bones only the old one
	     * used.
	     */
	    public static void registerProviderRenderer(String provider, ProviderRenderer renderer) {
	        Cosmetics.id(provider);
	        PROVIDERS.put(provider, Objects.requireNonNull(renderer));
        Set<String> names = new HashSet<>();
        for (ProviderRenderer candidate : PROVIDERS.values()) names.addAll(candidate.attachmentBones());
        attachments = Set.copyOf(names);
    }
    /**
     * Fetched fresh on every call; hidesHair calls it twice.
     */
    private static List<RenderEntry> entries(AbstractClientPlayer player) {
        return CosmeticsClientApi.visible(player.m_20148_());
    }
	    /**
	     * Returns true only when some visible entry's provider hides hair, after early exits for
	     * no entries, hidden body, first person and transformation; unlike renderForBone there is
	     * no preview exemption.
	     */
	    public static boolean hidesHair(AbstractClientPlayer player) {
	        if (entries(player).isEmpty()) return false;
	        // This static method gets no partial value, so it reads one from the client instance.
	        float partial = Minecraft.m_91087_().m_91296_();
	        if (CosmeticosVisibilidade.corpoOculto(player, partial)
	                || CosmeticosVisibilidade.primeiraPessoa(player)) return false;
	        if (CosmeticosVisibilidade.emTransformacao(player)) return false;
	        for (RenderEntry e : entries(player)) {
	            ProviderRenderer provider = PROVIDERS.get(e.item().provider());
	            if (provider != null && provider.hidesHair(player, e)) return true;
	        }
	        return false;
	    }
    @Override
    public void renderForBone(PoseStack pose, T player, GeoBone bone, RenderType renderType,
                              MultiBufferSource buffers, VertexConsumer ignored,
                              float partial, int light, int overlay) {
        // Cheapest rejection first, before the cosmetic list is fetched.
        if (!attachments.contains(bone.getName()) || bone.isHidden()) return;
        List<RenderEntry> visible = entries(player);
        if (visible.isEmpty()) return;
        // In preview the hidden-body and first-person checks are skipped.
        boolean preview = CosmeticosVisibilidade.retrato(player);
        if (!preview && (CosmeticosVisibilidade.corpoOculto(player, partial)
                || CosmeticosVisibilidade.primeiraPessoa(player))) return;
        ResourceLocation model = getRenderer().getGeoModel().getModelResource(player);
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        double distance = preview || !camera.m_90593_() ? 0.0
                : camera.m_90583_().m_82557_(player.m_20318_(partial));
        Context context = new Context(player, getRenderer(), model, pose, bone, renderType, buffers,
                partial, light, overlay, preview, distance);
        // Runs only for the body bone, so accessories are reported once per player render; keyed
        // by category id, so a later entry in the same category overwrites an earlier one, and an
        // empty map is still passed to the animator.
        if ("body".equals(bone.getName())) {
            Map<String, String> accessories = new LinkedHashMap<>();
            for (RenderEntry e : visible) if ("champions:native".equals(e.item().provider())
                    && "accessory".equals(e.item().assets().get("kind"))) {
                accessories.put(e.item().categoryId(), e.item().id());
            }
            CosmeticAccessoryAnimator.retain(player.m_20148_(), preview, accessories);
        }
        // An entry is drawn only if its provider is registered and attaches to this bone; the call
        // runs inside AuraSilhuetaApi.foraDaCaptura.
        for (RenderEntry entry : visible) {
	            ProviderRenderer provider = PROVIDERS.get(entry.item().provider());
	            if (provider == null || !provider.attachmentBones().contains(bone.getName())) continue;
	            try {
	                AuraSilhuetaApi.foraDaCaptura(() -> provider.render(context, entry));
	            } catch (RuntimeException | LinkageError error) {
                if (FAILED.add(entry.item().id())) {
                    LOG.log(Level.WARNING, "Cosmetic renderer failed: " + entry.item().id(), error);
                }
            }
        }
    }
    /**
     * True only when the model has an "alas" bone that is not hidden; a missing bone or a runtime
     * exception gives false.
     */
    static boolean naturalWingsVisible(Context context) {
        try {
            return (Boolean) context.renderer().getGeoModel().getBone("alas")
                    .map(bone -> !bone.isHidden()).orElse(false);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
    /**
     * Returns null for a missing or blank asset id.
     */
    static ResourceLocation resource(Map<String, String> assets, String key) {
        String id = assets.get(key);
        return id == null || id.isBlank() ? null : ResourceLocation.m_135820_(id);
    }
    /**
     * The selection's tint is used only when the item is tintable and a tint is set, otherwise the
     * asset "color", defaulting to "#FFFFFF"; "#FF8000" gives 0xFF8000 and {1.0, 0.502, 0.0}. Text
     * that does not parse, such as "80FF0000", which exceeds int range, falls back to white.
     */
    static float[] color(RenderEntry entry) {
        String value = entry.item().tintable() && entry.selection().tint() != null
                ? entry.selection().tint() : entry.item().assets().getOrDefault("color", "#FFFFFF");
        try {
            int rgb = Integer.parseInt(value.replace("#", ""), 16);
            return new float[]{((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f};
        } catch (NumberFormatException ignored) { return new float[]{1f, 1f, 1f}; }
    }
    /**
     * True when a glow texture exists, the view is a preview or within 24 blocks (squared distance
     * 600 fails, 500 passes), and CosmeticNativeResources.glowLit accepts it.
     */
    static boolean drawGlow(Context context, ResourceLocation glow) {
        return glow != null && (context.preview() || context.cameraDistanceSqr() <= GLOW_DISTANCE * GLOW_DISTANCE)
                && CosmeticNativeResources.glowLit(glow);
    }
    static void draw(Context context, BakedGeoModel model, ResourceLocation texture, ResourceLocation glow,
                     boolean translucent, float[] rgb) {
        // The translucent flag chooses between two RenderType factories for the same texture.
        RenderType type = translucent ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
        try {
            // Each top-level bone is rendered recursively with the tint at full alpha; the buffer
            // is fetched again for every root.
            for (GeoBone root : model.topLevelBones()) ((GeoRenderer) context.renderer()).renderRecursively(context.pose(),
                    (GeoAnimatable) context.player(), root, type, context.buffers(), context.buffers().m_6299_(type),
                    true, context.partial(), context.light(), OverlayTexture.f_118083_, rgb[0], rgb[1], rgb[2], 1f);
            // The glow pass redraws the same bones with an emissive type and a fixed light value
            // instead of context.light().
            if (drawGlow(context, glow)) {
                RenderType emissive = RenderType.m_234338_(glow);
                for (GeoBone root : model.topLevelBones()) ((GeoRenderer) context.renderer()).renderRecursively(context.pose(),
                        (GeoAnimatable) context.player(), root, emissive, context.buffers(), context.buffers().m_6299_(emissive),
                        true, context.partial(), 15728640, OverlayTexture.f_118083_,
                        rgb[0], rgb[1], rgb[2], 1f);
            }
        } finally {
            // Re-select the player's render type so the buffer source continues with it.
            if (context.playerRenderType() != null) context.buffers().m_6299_(context.playerRenderType());
        }
    }
}
