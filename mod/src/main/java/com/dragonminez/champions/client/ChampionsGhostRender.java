/*
 * Wraps a MultiBufferSource so everything drawn through it is tinted, for entities shown as ghosts
 * or as corpse mannequins. filter decides per entity: mannequins get the corpse tint, ghosts
 * reported by ChampionsGhostBridge get the ghost tint plus a translucent render type, and others
 * keep the source unchanged. Each vertex consumer request passes through Filtered, which may swap
 * the render type for a cached translucent equivalent, and then through Tint, which scales vertex
 * colours. Wrapping starts from the unwrapped source, so tints do not stack.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.render.util.ModRenderTypes;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Buffer source wrapper for the optional DBChampions ghost pass and corpse mannequins. */
public final class ChampionsGhostRender {
    /**
     * Names of render types eligible for the translucent remap; any other type is drawn with its
     * own type.
     */
    private static final Set<String> OPAQUE = Set.of(
            "entity_solid", "entity_cutout", "entity_cutout_no_cull", "entity_cutout_no_cull_z_offset",
            "entity_smooth_cutout", "armor_cutout_no_cull", "dmz_skin_overlay_cutout");
    /**
     * Holds each remap result, including results equal to the input, with render types as weak
     * keys.
     */
    private static final Map<RenderType, RenderType> TRANSLUCENT = new WeakHashMap<>();

    private ChampionsGhostRender() {}

    /**
     * Mannequins are checked first, so a mannequin never gets the ghost tint; a null entity leaves
     * the source untouched.
     */
    public static MultiBufferSource filter(Entity entity, MultiBufferSource source) {
        if (entity == null) return source;
        if (ChampionsCorpseRender.isMannequin(entity)) return corpse(source);
        return isGhost(entity) ? ghost(source) : source;
    }

    /**
     * Example: a vertex coloured 200, 200, 200, 255 comes out as 128, 172, 200, 128.
     */
    public static MultiBufferSource ghost(MultiBufferSource source) {
        return wrap(source, 0.64f, 0.86f, 1.0f, 0.5f, true);
    }

    public static MultiBufferSource corpse(MultiBufferSource source) {
        // Keep the authored mannequin alpha intact.
        return wrap(source, 0.70f, 0.72f, 0.79f, 1f, false);
    }

    /**
     * Unwraps first so wrapping an already filtered source replaces its tint instead of
     * multiplying it; ghost followed by corpse gives only the corpse tint.
     */
    public static MultiBufferSource wrap(MultiBufferSource source, float red, float green, float blue, float alpha, boolean translucent) {
        return new Filtered(unwrap(source), red, green, blue, alpha, translucent);
    }

    /**
     * Removes one layer, which suffices because wrap never builds a Filtered around another
     * Filtered.
     */
    public static MultiBufferSource unwrap(MultiBufferSource source) {
        return source instanceof Filtered filtered ? filtered.source() : source;
    }

    /**
     * Mannequins are excluded before the bridge is asked about the entity.
     */
    public static boolean isGhost(Entity entity) {
        return entity != null && !ChampionsCorpseRender.isMannequin(entity)
                && ChampionsGhostBridge.isGhost(entity.m_20148_());
    }

    private record Filtered(MultiBufferSource source, float red, float green, float blue, float alpha, boolean translucent) implements MultiBufferSource {
        /**
         * The render type is swapped only when translucent is set, so the corpse wrapper keeps the
         * original type.
         */
        @Override public VertexConsumer m_6299_(RenderType renderType) {
            return new Tint(source.m_6299_(translucent ? ChampionsGhostRender.translucent(renderType) : renderType), red, green, blue, alpha);
        }
    }

    /** Public access to the cached translucent remap. */
    public static RenderType translucentOf(RenderType renderType) { return translucent(renderType); }

    /**
     * The remap runs once per render type and is reused afterwards.
     */
    private static RenderType translucent(RenderType renderType) {
        RenderType mapped = TRANSLUCENT.get(renderType);
        if (mapped == null) {
            mapped = remap(renderType);
            TRANSLUCENT.put(renderType, mapped);
        }
        return mapped;
    }

    private static RenderType remap(RenderType original) {
        // Only types using DefaultVertexFormat.f_85812_ are candidates.
        if (original.m_110508_() != DefaultVertexFormat.f_85812_) return original;
        String text = original.toString();
        // The type name is read from its string form, between the first [ and the following colon;
        // if there is no [ or no such colon, the type is returned unchanged.
        int left = text.indexOf('[');
        int colon = text.indexOf(':', left + 1);
        if (left < 0 || colon < 0 || !OPAQUE.contains(text.substring(left + 1, colon))) return original;
        // A type whose texture ModRenderTypes cannot report stays as it is.
        ResourceLocation texture = ModRenderTypes.sourceTexture(original);
        if (texture == null) return original;
        // The skin-overlay type gets its own translucent counterpart; every other listed type maps
        // to RenderType.m_110473_ with the same texture.
        return text.startsWith("RenderType[dmz_skin_overlay_cutout")
                ? ModRenderTypes.skinOverlayTranslucent(texture)
                : RenderType.m_110473_(texture);
    }

    /**
     * Forwards every vertex call to the target; only colour arguments are changed.
     */
    private static final class Tint implements VertexConsumer {
        private final VertexConsumer target; private final float red; private final float green; private final float blue; private final float alpha;
        Tint(VertexConsumer target, float red, float green, float blue, float alpha) { this.target = target; this.red = red; this.green = green; this.blue = blue; this.alpha = alpha; }
        /**
         * Rounds and clamps to 0–255, e.g. 250 with multiplier 1.1 gives 255.
         */
        private static int scale(int value, float multiplier) { return Math.max(0, Math.min(255, Math.round(value * multiplier))); }
        @Override public VertexConsumer m_5483_(double x, double y, double z) { target.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { target.m_6122_(scale(r, red), scale(g, green), scale(b, blue), scale(a, alpha)); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { target.m_7421_(u, v); return this; }
        @Override public VertexConsumer m_7122_(int u, int v) { target.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { target.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { target.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { target.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { target.m_7404_(scale(r, red), scale(g, green), scale(b, blue), scale(a, alpha)); }
        @Override public void m_141991_() { target.m_141991_(); }
        /**
         * This path multiplies the float colour directly, without the rounding and clamping used
         * for integer colours.
         */
        @Override public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                                     int overlay, int light, float nx, float ny, float nz) {
            target.m_5954_(x, y, z, r * red, g * green, b * blue, a * alpha, u, v, overlay, light, nx, ny, nz);
        }
    }
}
