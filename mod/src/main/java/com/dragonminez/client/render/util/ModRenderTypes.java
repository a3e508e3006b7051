/*
 * Builds four kinds of render type, each per texture, and passes every built type through
 * remember. remember records the type with its texture in a shared weak map. sourceTexture reads
 * that map first. When the type is not in the map, it falls back to parsing the texture out of the
 * type's string form, so types made elsewhere can also report their texture.
 */
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's own render types: skin overlays drawn over a body with depth equal (translucent and
 * cutout), the custom lightning type of the ki shaders and the glass of the duel effects. Each
 * remembers the texture it was made with, which {@link #sourceTexture} hands back.
 */
public final class ModRenderTypes extends RenderType {
    /**
     * Keyed weakly by render type, so an entry goes once nothing else holds the type; WeakHashMap
     * is not thread-safe, so every read and write here happens inside a block synchronized on this
     * map.
     */
    private static final Map<RenderType, ResourceLocation> SOURCES = new WeakHashMap<>();

    /**
     * Each factory creates a quad type with a 256-entry buffer, crumbling and sort-on-upload both
     * true, and hands it with its texture to remember so sourceTexture can find it later.
     */
    private static final Function<ResourceLocation, RenderType> SKIN_OVERLAY_TRANSLUCENT = Util.m_143827_(texture ->
            remember(m_173215_("dragonminez_skin_overlay_translucent", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173066_)
                            .m_173290_(new TextureStateShard(texture, false, false))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110669_(f_110118_)
                            .m_110691_(true)), texture));

    /**
     * Same build as the translucent overlay, but sortOnUpload is false and other state shards are
     * chosen.
     */
    private static final Function<ResourceLocation, RenderType> SKIN_OVERLAY_CUTOUT = Util.m_143827_(texture ->
            remember(m_173215_("dragonminez_skin_overlay_cutout", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, false,
                    CompositeState.m_110628_()
                            .m_173292_(f_173073_)
                            .m_173290_(new TextureStateShard(texture, false, false))
                            .m_110685_(f_110134_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110669_(f_110118_)
                            .m_110691_(true)), texture));

    /**
     * Uses a different vertex format from the other three, and it is the only one created with
     * affectsCrumbling false.
     */
    private static final Function<ResourceLocation, RenderType> CUSTOM_LIGHTNING = Util.m_143827_(texture ->
            remember(m_173215_("dragonminez_custom_lightning", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 256, false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173091_)
                            .m_173290_(new TextureStateShard(texture, false, false))
                            .m_110685_(f_110136_)
                            .m_110687_(f_110115_)
                            .m_110661_(f_110110_)
                            .m_110691_(false)), texture));

    private static final Function<ResourceLocation, RenderType> DUEL_FX_GLASS = Util.m_143827_(texture ->
            remember(m_173215_("dragonminez_duel_fx_glass", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_173290_(new TextureStateShard(texture, false, false))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110671_(f_110152_)
                            .m_110677_(f_110154_)
                            .m_110687_(f_110115_)
                            .m_110691_(true)), texture));

    private ModRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                           boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
    }

    /**
     * Returns the type it was given, so the create call can be wrapped inline inside each factory
     * lambda; a later put for the same type replaces its texture.
     */
    private static RenderType remember(RenderType type, ResourceLocation texture) {
        synchronized (SOURCES) {
            SOURCES.put(type, texture);
        }
        return type;
    }

    public static RenderType skinOverlayTranslucent(ResourceLocation texture) {
        return SKIN_OVERLAY_TRANSLUCENT.apply(texture);
    }

    public static RenderType skinOverlayCutout(ResourceLocation texture) {
        return SKIN_OVERLAY_CUTOUT.apply(texture);
    }

    public static RenderType getCustomLightning(ResourceLocation texture) {
        return CUSTOM_LIGHTNING.apply(texture);
    }

    public static RenderType duelFxGlass(ResourceLocation texture) {
        return DUEL_FX_GLASS.apply(texture);
    }

    /**
     * The texture a render type draws with: the one this class made it with, else the texture
     * named in the type's description ({@code name[namespace:path]}); null for an untextured type.
     */
    public static ResourceLocation sourceTexture(RenderType type) {
        // A null type has no texture, so null is returned before the map is touched.
        if (type == null) {
            return null;
        }
        synchronized (SOURCES) {
            ResourceLocation known = SOURCES.get(type);
            if (known != null) {
                return known;
            }
        }
        // Not made here: for example "foo[ns:tex/a.png]" gives open 3, inside "ns:tex/a.png",
        // colon 2, so it parses to ns:tex/a.png.
        return textureInName(type.toString());
    }

    /** The resource location between the first '[' and the matching ']' of a name, if it parses. */
    static ResourceLocation textureInName(String name) {
        if (name == null) {
            return null;
        }
        int open = name.indexOf('[');
        // When there is no '[' the search starts at 0, but the open < 0 check below still rejects
        // the name.
        int close = name.indexOf(']', open + 1);
        if (open < 0 || close < 0) {
            return null;
        }
        // Only the first bracket pair is read; trimming lets "[ ns:a ]" parse as ns:a.
        String inside = name.substring(open + 1, close).trim();
        int colon = inside.indexOf(':');
        // Rejects an empty namespace (colon at 0), an empty path (colon last) and a
        // comma-separated list such as "[ns:a, ns:b]", whose whole text would not name one
        // texture.
        if (colon <= 0 || colon == inside.length() - 1 || inside.indexOf(',') >= 0) {
            return null;
        }
        // tryParse returns null instead of throwing when the text holds characters a resource
        // location does not allow.
        return ResourceLocation.tryParse(inside);
    }
}
