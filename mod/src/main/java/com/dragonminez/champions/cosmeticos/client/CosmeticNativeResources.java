/*
 * Caches client-side cosmetic data in static maps: animation samplers per resource id, whether a
 * glow texture has any pixel with a nonzero top byte, and wing anchors read from one JSON file and
 * keyed by model file name and variant. Load failures give an empty sampler, false or an empty
 * anchor set instead of throwing, and animation and anchor failures are logged. The single
 * INSTANCE is the reload listener: its callback clears both caches, resets the four per-player
 * effect classes and reloads anchors at once. anchor() loads them lazily whenever the loaded flag
 * is false.
 */
package com.dragonminez.champions.cosmeticos.client;

import com.dbchampions.core.cosmetics.client.animation.NumericPoseSampler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/** Caches parsed cosmetic asset data across renders; cleared on resource reload. */
public final class CosmeticNativeResources implements ResourceManagerReloadListener {
    /**
     * Cache cap; once it is full, ids not yet cached get an empty sampler that is not stored,
     * until resetAll clears the map.
     */
    private static final int MAX_ANIMATIONS = 64;
    /**
     * Limit on top-level entries under "models"; one more aborts the whole load.
     */
    private static final int MAX_ANCHOR_MODELS = 128;
    public static final ResourceLocation WING_ANCHORS = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "cosmeticos/wing_anchors.json");
    public static final CosmeticNativeResources INSTANCE = new CosmeticNativeResources();

    private static final Logger LOG = Logger.getLogger("ChampionsCosmeticsNative");
    private static final Map<ResourceLocation, NumericPoseSampler> ANIMATIONS = new HashMap<>();
    private static final Map<ResourceLocation, Boolean> GLOW_LIT = new HashMap<>();
    /**
     * Replaced wholesale with an immutable map and never mutated in place.
     */
    private static Map<String, Map<String, Anchor>> anchors = Map.of();
    /**
     * Set before parsing starts, so a failed load is not retried until resetAll clears it.
     */
    private static boolean anchorsLoaded;

    /** Wing anchor for one player model variant. */
    public record Anchor(double x, double y, double z, double scale, String fold) {
        /**
         * The sum test rejects NaN or infinity in any of the four numbers at once. Coordinates
         * must lie within 128 of zero and scale in (0, 8], so a scale of 0 or 8.5 throws; fold is
         * not checked.
         */
        public Anchor {
            if (!Double.isFinite(x + y + z + scale) || Math.abs(x) > 128.0
                    || Math.abs(y) > 128.0 || Math.abs(z) > 128.0
                    || scale <= 0.0 || scale > 8.0) throw new IllegalArgumentException("Invalid wing anchor");
        }
    }

    private CosmeticNativeResources() {
    }

    public static NumericPoseSampler animations(ResourceLocation id) {
        // A null id returns an empty sampler without touching the cache.
        if (id == null) return NumericPoseSampler.empty();
        NumericPoseSampler cached = ANIMATIONS.get(id);
        if (cached != null) return cached;
        if (ANIMATIONS.size() >= MAX_ANIMATIONS) return NumericPoseSampler.empty();
        return ANIMATIONS.computeIfAbsent(id, key -> {
            try (Reader reader = Minecraft.m_91087_().m_91098_().m_215593_(key).m_215508_()) {
                return NumericPoseSampler.readAccessory(reader);
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Cannot load cosmetic animation " + key, ex);
                // The fallback is returned through computeIfAbsent, so it is stored like a success
                // and the resource is not reread until resetAll.
                return NumericPoseSampler.empty();
            }
        });
    }

    public static boolean glowLit(ResourceLocation glow) {
        if (glow == null) return false;
        Boolean cached = GLOW_LIT.get(glow);
        if (cached != null) return cached;
        // A full cache answers true without reading or storing anything, unlike the empty result
        // of animations().
        if (GLOW_LIT.size() >= 256) return true;
        boolean lit = true;
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215593_(glow).m_215507_();
             NativeImage image = NativeImage.m_85058_(in)) {
            // Once the image is open, it counts as unlit until some pixel has a nonzero top byte.
            // The labelled break stops at the first such pixel, so only an image whose every pixel
            // has top byte zero is scanned to the end.
            lit = false;
            scan:
            for (int y = 0; y < image.m_85084_(); y++)
                for (int x = 0; x < image.m_84982_(); x++)
                    if ((image.m_84985_(x, y) >>> 24 & 0xFF) != 0) { lit = true; break scan; }
        } catch (IOException | RuntimeException ignored) {
            lit = false; // An unreadable glow texture counts as unlit.
        }
        // Results that get past the cap check are cached, including false from a read failure, so
        // a bad texture is not reread until resetAll.
        GLOW_LIT.put(glow, lit);
        return lit;
    }

    /**
     * Triggers the lazy load first, even when playerGeometry is null. Only the text after the last
     * '/' in the m_135815_ string is matched, and a string without '/' is used whole. An unknown
     * file or variant gives an empty result.
     */
    public static Optional<Anchor> anchor(ResourceLocation playerGeometry, String variant) {
        if (!anchorsLoaded) loadAnchors(Minecraft.m_91087_().m_91098_());
        if (playerGeometry == null) return Optional.empty();
        String file = playerGeometry.m_135815_().substring(playerGeometry.m_135815_().lastIndexOf('/') + 1);
        return Optional.ofNullable(anchors.getOrDefault(file, Map.of()).get(variant));
    }

    /**
     * Expects {"models": {file: {variant: {"position": [x, y, z], "scale": s, "fold": f}}}}.
     * Anchors are built into a local map and published only after every entry parses, so one
     * missing field, a short position array or an out-of-range Anchor leaves no anchors at all.
     */
    private static void loadAnchors(ResourceManager manager) {
        anchorsLoaded = true;
        Map<String, Map<String, Anchor>> result = new LinkedHashMap<>();
        try (Reader reader = manager.m_215593_(WING_ANCHORS).m_215508_()) {
            JsonObject models = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("models");
            // Thrown as IOException so that the shared catch below handles it like a read failure.
            if (models.size() > MAX_ANCHOR_MODELS) throw new IOException("Anchor model budget");
            for (Map.Entry<String, JsonElement> model : models.entrySet()) {
                Map<String, Anchor> variants = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : model.getValue().getAsJsonObject().entrySet()) {
                    JsonObject anchorJson = entry.getValue().getAsJsonObject();
                    JsonArray position = anchorJson.getAsJsonArray("position");
                    variants.put(entry.getKey(), new Anchor(position.get(0).getAsDouble(),
                            position.get(1).getAsDouble(), position.get(2).getAsDouble(),
                            anchorJson.get("scale").getAsDouble(), anchorJson.get("fold").getAsString()));
                }
                result.put(model.getKey(), Map.copyOf(variants));
            }
            anchors = Map.copyOf(result);
        } catch (IOException | RuntimeException ex) {
            anchors = Map.of();
            LOG.log(Level.WARNING, "Wing anchors unavailable; using measured torso fallback", ex);
        }
    }

    /**
     * Resets only per-player state in the effect classes; the caches stay.
     */
    public static void resetPlayers() {
        CosmeticWingAnimator.reset();
        CosmeticTrailRenderer.reset();
        CosmeticCompanionRenderer.reset();
        CosmeticAccessoryAnimator.reset();
    }

    /**
     * Clearing the flag makes the next anchor() call reload the file.
     */
    public static void resetAll() {
        ANIMATIONS.clear();
        GLOW_LIT.clear();
        anchorsLoaded = false;
        resetPlayers();
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        resetAll();
        loadAnchors(manager);
    }
}
