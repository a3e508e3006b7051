/*
 * Parses one cosmos body from a JSON object into immutable fields, checking each value and filling
 * defaults that depend on the body kind or on values read earlier, such as the chain of radii, the
 * surface mode and story protection. The constructor is private, and simple and withDimension both
 * build JSON and pass it back through fromJson, so every instance goes through the same checks. A
 * normalized copy of the input is kept so that toJson can hand it back and withDimension can
 * rebuild from it. Bad values throw IllegalArgumentException. Tick counts, richness and cascade
 * radius are clamped into range instead.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

public final class CosmosBodyDefinition {
    private final String id;
    private final String name, translationKey, spacePodAlias, system, parentId;
    private final CosmosBodyKind kind;
    private final boolean landable, discoveredByDefault, protectedByStory;
    private final double x, y, z, visualRadius, collisionRadius, atmosphereRadius, entryRadius, gravity, surfaceX, surfaceY, surfaceZ;
    private final String dimension;
    private final CosmosSurfaceMode surfaceMode;
    private final CosmosDestructionPolicy destructionPolicy;
    private final BigDecimal destructionRequirement, celestialMultiplier;
    private final int detonationTicks, destabilizingTicks, criticalTicks, richnessDefault, cascadeRadius;
    private final String visualProfile, surfaceProfile, resourceProfile, scopeKey;
    private final Long visualSeedOverride;
    private final Integer visualGenerationVersionOverride;
    /**
     * Not final because fromJson sets it after the constructor returns. It keeps the normalized
     * input, with the id written in and scope_key trimmed or removed.
     */
    private JsonObject sourceJson;

    /**
     * Returns a deep copy, so a caller that edits the result, as withDimension does, leaves the
     * stored JSON unchanged.
     */
    public JsonObject toJson() { return sourceJson.deepCopy(); }

    /**
     * Builds a new definition by running the whole stored JSON back through fromJson with only
     * "dimension" replaced. The new dimension is therefore checked like any other input, and a
     * malformed one throws.
     */
    public CosmosBodyDefinition withDimension(String targetDimension) {
        // A null, blank or identical dimension returns this same instance. For example, asking for
        // the current dimension allocates nothing.
        if (targetDimension == null || targetDimension.isBlank() || targetDimension.equals(dimension)) return this;
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return this;
        JsonObject json = toJson();
        json.addProperty("dimension", targetDimension);
        // The key is only the fallback id here, because the copied JSON already holds "id". The id
        // therefore stays the same.
        return fromJson(key, json);
    }

    private CosmosBodyDefinition(String id, String name, String translationKey, String spacePodAlias, CosmosBodyKind kind,
                                 String system, String parentId, boolean landable, double x, double y, double z,
                                 double visual, double collision, double atmosphere, double entry, double gravity, String dimension,
                                 CosmosSurfaceMode surfaceMode, CosmosDestructionPolicy destruction,
                                 BigDecimal destructionRequirement, BigDecimal multiplier, int detonationTicks,
                                 int destabilizingTicks, int criticalTicks, boolean discovered, boolean protectedByStory,
                                 String visualProfile, String surfaceProfile, String resourceProfile, int richnessDefault, Long visualSeedOverride, Integer visualGenerationVersionOverride, int cascadeRadius, double surfaceX,
            double surfaceY, double surfaceZ, String scopeKey) {
        this.id = id; this.name = name; this.translationKey = translationKey; this.spacePodAlias = spacePodAlias; this.kind = kind; this.system = system;
        this.parentId = parentId; this.landable = landable; this.x = x; this.y = y; this.z = z; this.visualRadius = visual;
        this.collisionRadius = collision; this.atmosphereRadius = atmosphere; this.entryRadius = entry; this.gravity = gravity; this.dimension = dimension;
        this.surfaceX = surfaceX; this.surfaceY = surfaceY; this.surfaceZ = surfaceZ; this.surfaceMode = surfaceMode; this.destructionPolicy = destruction;
        this.destructionRequirement = destructionRequirement; this.celestialMultiplier = multiplier; this.detonationTicks = detonationTicks;
        this.destabilizingTicks = destabilizingTicks; this.criticalTicks = criticalTicks; this.discoveredByDefault = discovered;
        this.protectedByStory = protectedByStory; this.visualProfile = visualProfile; this.surfaceProfile = surfaceProfile; this.resourceProfile = resourceProfile;
        // The null guard means scopeKey() never returns null. fromJson already passes a trimmed,
        // non-null string.
        this.richnessDefault = richnessDefault; this.visualSeedOverride = visualSeedOverride; this.visualGenerationVersionOverride = visualGenerationVersionOverride; this.cascadeRadius = cascadeRadius; this.scopeKey = scopeKey == null ? "" : scopeKey;
    }

    public static CosmosBodyDefinition fromJson(ResourceLocation key, JsonObject json) {
        // An explicit "id" in the JSON takes precedence over the resource key it was loaded under.
        String id = text(json, "id", key.toString());
        // The namespace has 1 to 32 characters and the path 1 to 96, and each starts with a
        // lowercase letter or a digit. Only the path may contain '/'. For example,
        // "dragonminez:earth" passes, while "Earth" fails because it has uppercase letters and no
        // colon.
        if (!id.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,95}"))
            throw new IllegalArgumentException("Invalid cosmos body id: " + id);
        String name = text(json, "name", id);
        // An empty translation key means none is set. The pattern is checked only when a value
        // remains after trimming.
        String translationKey = text(json, "translation_key", "").trim();
        if (!translationKey.isEmpty() && !translationKey.matches("[a-z0-9_.-]{1,256}"))
            throw new IllegalArgumentException("Invalid cosmos translation key: " + translationKey);
        String spacePodAlias = text(json, "spacepod_alias", "").trim();
        if (!spacePodAlias.isEmpty() && !spacePodAlias.matches("[a-z0-9_.-]{1,128}"))
            throw new IllegalArgumentException("Invalid cosmos Space Pod alias: " + spacePodAlias);
        // enumValue trims and uppercases, so "moon" and " Moon " both give MOON. An unknown name
        // throws.
        CosmosBodyKind kind = enumValue(CosmosBodyKind.class, text(json, "kind", "PLANET"));
        String system = text(json, "system", "default");
        String parent = text(json, "parent_id", "").trim();
        if (!parent.isEmpty() && !parent.matches("[a-z0-9][a-z0-9_.-]{0,31}:[a-z0-9][a-z0-9_./-]{0,95}"))
            throw new IllegalArgumentException("Invalid cosmos parent_id: " + parent);
        boolean landable = bool(json, "landable", kind.landable());
        double x = finite(json, "x", 0);
        double y = finite(json, "y", 128);
        double z = finite(json, "z", 0);
        // Each radius default builds on the one before. For a PLANET with no radii given, visual
        // is 48, collision is 48 and atmosphere is 72. defaultEntry is then max(48, min(72, 48 +
        // 12)) = 60.
        double visual = positive(json, "visual_radius", kind == CosmosBodyKind.MOON ? 24 : 48);
        double collision = positive(json, "collision_radius", visual);
        double atmosphere = positive(json, "atmosphere_radius", collision + 24);
        double defaultEntry = Math.max(collision, Math.min(Math.max(collision, atmosphere), Math.max(visual, collision) + 12));
        double entry = positive(json, "entry_radius", defaultEntry);
        // An entry radius must lie between collision and max(collision, atmosphere). With
        // collision 48 and atmosphere 30, only exactly 48 is accepted.
        if (entry < collision || entry > Math.max(collision, atmosphere))
            throw new IllegalArgumentException("Invalid cosmos radius 'entry_radius'");
        double gravity = finite(json, "gravity", 1.0D);
        String dimension = text(json, "dimension", "dragonminez:planet_surface");
        ResourceLocation dimensionId = ResourceLocation.m_135820_(dimension);
        if (dimensionId == null) throw new IllegalArgumentException("Invalid cosmos dimension: " + dimension);
        double surfaceX = finite(json, "surface_x", 0);
        double surfaceY = finite(json, "surface_y", 64);
        double surfaceZ = finite(json, "surface_z", 0);
        // The default depends on kind.landable() and not on the parsed landable flag. A PLANET
        // marked "landable": false still defaults to SHARED_CELL.
        CosmosSurfaceMode surface = enumValue(CosmosSurfaceMode.class,
                text(json, "surface_mode", kind.landable() ? "SHARED_CELL" : "CANONICAL_DIMENSION"));
        CosmosDestructionPolicy destruction = enumValue(CosmosDestructionPolicy.class,
                text(json, "destruction_policy", "GLOBAL_PERSISTENT"));
        // A malformed number string makes the BigDecimal constructor throw NumberFormatException,
        // which is itself an IllegalArgumentException.
        BigDecimal requirement = decimal(json, "destruction_requirement", "0");
        BigDecimal multiplier = decimal(json, "celestial_multiplier", "1");
        // Zero is allowed for both values. Only a negative sign is rejected.
        if (requirement.signum() < 0 || multiplier.signum() < 0) throw new IllegalArgumentException("Cosmos numeric values cannot be negative");
        // Out-of-range ticks are clamped, not rejected. For example, detonation_ticks 5 becomes
        // 20, and 100000 becomes 36000.
        int detonation = clamp(json, "detonation_ticks", defaultDetonation(kind), 20, 36000);
        int destabilizing = clamp(json, "destabilizing_ticks", 200, 20, 72000);
        int critical = clamp(json, "critical_ticks", 100, 20, 36000);
        boolean discovered = bool(json, "discovered_by_default", false);
        // Story protection defaults to true only for INDESTRUCTIBLE bodies, and an explicit value
        // overrides it either way.
        boolean storyProtected = bool(json, "protected_by_story", destruction == CosmosDestructionPolicy.INDESTRUCTIBLE);
        // The profile is stored as the name of the parsed archetype, not as the raw text, so
        // surface_profile falls back to that normalized name.
        String visualProfile = PlanetVisualArchetype.parse(text(json, "visual_profile", PlanetVisualArchetype.fromBodyKind(kind).name())).name();
        String surfaceProfile = text(json, "surface_profile", visualProfile);
        String resourceProfile = text(json, "resource_profile", defaultResourceProfile(kind)).trim();
        if (resourceProfile.isEmpty() || resourceProfile.length() > 128)
            throw new IllegalArgumentException("Invalid cosmos resource_profile");
        int richnessDefault = Math.max(0, Math.min(100, integer(json, "richness", 50)));
        Long visualSeedOverride = optionalLong(json, "visual_seed");
        Integer visualGenerationVersionOverride = optionalVersion(json, "visual_generation_version");
        int cascadeRadius = Math.max(0, Math.min(16384, integer(json, "cascade_radius", 0)));
        String scopeKey = text(json, "scope_key", "").trim();
        // A blank scope key means no scope. A non-blank key must be at most 192 characters and
        // contain neither ".." nor a backslash.
        if (scopeKey.length() > 192 || scopeKey.contains("..") || scopeKey.contains("\\"))
            throw new IllegalArgumentException("Invalid cosmos scope_key");
        CosmosBodyDefinition definition = new CosmosBodyDefinition(id, name, translationKey, spacePodAlias, kind, system, parent, landable,
                x, y, z, visual, collision, atmosphere, entry, gravity, dimension, surface, destruction, requirement,
                multiplier, detonation, destabilizing, critical, discovered, storyProtected, visualProfile, surfaceProfile, resourceProfile, richnessDefault, visualSeedOverride, visualGenerationVersionOverride, cascadeRadius, surfaceX, surfaceY, surfaceZ, scopeKey);
        // Stores the normalized input. Writing the parsed id back means toJson re-parses to the
        // same id even when the id first came from the resource key.
        definition.sourceJson = json.deepCopy();
        definition.sourceJson.addProperty("id", id);
        if (scopeKey.isBlank()) definition.sourceJson.remove("scope_key");
        else definition.sourceJson.addProperty("scope_key", scopeKey);
        return definition;
    }

    /**
     * Builds minimal JSON and parses it, so all other values take their kind-based defaults.
     * Bodies created this way are discovered by default.
     */
    public static CosmosBodyDefinition simple(String id, String name, CosmosBodyKind kind, double x, double y, double z,
                                              BigDecimal requirement) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) throw new IllegalArgumentException("Invalid cosmos id: " + id);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("name", name);
        json.addProperty("kind", kind.name());
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        // A null requirement becomes "0". toPlainString writes plain digits, so 1E+3 is stored as
        // "1000".
        json.addProperty("destruction_requirement", requirement == null ? "0" : requirement.toPlainString());
        json.addProperty("discovered_by_default", true);
        return fromJson(key, json);
    }

    /**
     * A missing key or a JSON null yields the fallback. Every optional field is read through this
     * lookup or one of its siblings.
     */
    private static String text(JsonObject json, String key, String fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : fallback;
    }

    /**
     * Any parse failure is rethrown as IllegalArgumentException, and an absent or null value gives
     * null.
     */
    private static Long optionalLong(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) return null;
        try { return json.get(key).getAsLong(); }
        catch (RuntimeException exception) { throw new IllegalArgumentException("Invalid cosmos visual seed", exception); }
    }

    /**
     * A present value must lie in 1 to 255, so 0 throws rather than meaning "unset".
     */
    private static Integer optionalVersion(JsonObject json, String key) {
        if (!json.has(key) || json.get(key).isJsonNull()) return null;
        int value = integer(json, key, 0);
        if (value < 1 || value > 255) throw new IllegalArgumentException("Invalid cosmos visual generation version: " + value);
        return value;
    }

    /**
     * Example: with bounds 20 to 36000, a stored 0 becomes 20. A missing key uses the fallback,
     * which is clamped as well.
     */
    private static int clamp(JsonObject json, String key, int fallback, int min, int max) {
        return Math.max(min, Math.min(max, integer(json, key, fallback)));
    }

    /**
     * Rejects NaN and infinity whether they come from the JSON or from the fallback.
     */
    private static double finite(JsonObject json, String key, double fallback) {
        double value = json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : fallback;
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite cosmos value '" + key + "'");
        return value;
    }

    /**
     * Accepts only values greater than 0 and at most 10,000,000. A radius of 0 throws.
     */
    private static double positive(JsonObject json, String key, double fallback) {
        double value = finite(json, key, fallback);
        if (value <= 0 || value > 10_000_000)
            throw new IllegalArgumentException("Invalid cosmos radius '" + key + "'");
        return value;
    }

    private static BigDecimal decimal(JsonObject json, String key, String fallback) {
        String raw = text(json, key, fallback);
        return ExactNumericPolicy.requireDecimal(new BigDecimal(raw));
    }

    /**
     * Any failure, including an unknown constant, is rethrown as IllegalArgumentException that
     * names the offending text.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String value) {
        try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception exception) { throw new IllegalArgumentException("Invalid cosmos enum '" + value + "'", exception); }
    }

    /**
     * Default detonation length in ticks. fromJson still clamps it to 20 to 36000.
     */
    private static int defaultDetonation(CosmosBodyKind kind) {
        return switch (kind) {
            case STAR -> 240;
            case GAS_GIANT, RINGED_PLANET -> 160;
            case MOON -> 80;
            default -> 120;
        };
    }

    /**
     * Default resource profile for each kind. Any other kind falls back to "rocky".
     */
    private static String defaultResourceProfile(CosmosBodyKind kind) {
        return switch (kind) {
            case MOON -> "lunar";
            case GAS_GIANT, RINGED_PLANET -> "gas_giant";
            case STAR -> "none";
            case ASTEROID -> "asteroid";
            default -> "rocky";
        };
    }

    public String id() { return id; }
    public String name() { return name; }
    public String translationKey() { return translationKey; }
    public String spacePodAlias() { return spacePodAlias; }
    public CosmosBodyKind kind() { return kind; }
    public String system() { return system; }
    public String parentId() { return parentId; }
    public boolean landable() { return landable; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public double visualRadius() { return visualRadius; }
    public double collisionRadius() { return collisionRadius; }
    public double atmosphereRadius() { return atmosphereRadius; }
    public double entryRadius() { return entryRadius; }
    public double gravity() { return gravity; }
    public String dimension() { return dimension; }
    public double surfaceX() { return surfaceX; }
    public double surfaceY() { return surfaceY; }
    public double surfaceZ() { return surfaceZ; }
    public CosmosSurfaceMode surfaceMode() { return surfaceMode; }
    public CosmosDestructionPolicy destructionPolicy() { return destructionPolicy; }
    public BigDecimal destructionRequirement() { return destructionRequirement; }
    public BigDecimal celestialMultiplier() { return celestialMultiplier; }
    public int detonationTicks() { return detonationTicks; }
    public int destabilizingTicks() { return destabilizingTicks; }
    public int criticalTicks() { return criticalTicks; }
    public boolean discoveredByDefault() { return discoveredByDefault; }
    public boolean protectedByStory() { return protectedByStory; }
    public String visualProfile() { return visualProfile; }
    public String surfaceProfile() { return surfaceProfile; }
    public String resourceProfile() { return resourceProfile; }
    public int richnessDefault() { return richnessDefault; }
    public Long visualSeedOverride() { return visualSeedOverride; }
    public Integer visualGenerationVersionOverride() { return visualGenerationVersionOverride; }
    public boolean hasVisualSeedOverride() { return visualSeedOverride != null; }
    public boolean hasVisualGenerationVersionOverride() { return visualGenerationVersionOverride != null; }
    public int cascadeRadius() { return cascadeRadius; }
    public String scopeKey() { return scopeKey; }
    public boolean hasScopeKey() { return !scopeKey.isBlank(); }
}
