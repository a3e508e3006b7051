/*
 * Derives a PlanetVisualDefinition deterministically from a seed and a planet profile, with no
 * shared state. generate normalizes the profile, mixes its hash into the seed to form a root, and
 * passes that root to v1 or v2. Every random draw is unit or signed on the root with its own salt,
 * so each parameter is independent yet reproducible. Colors are picked in OKLCH and converted to
 * sRGB by oklch. v2 calls v1 for the shape parameters, then replaces the colors and the two scale
 * values.
 */
package com.dragonminez.champions.cosmos;

import com.dragonminez.champions.cosmos.PlanetVisualDefinition.Color;

import java.util.Locale;

/** Pure, versioned composition recipe selection for normalized planet profiles. */
public final class PlanetVisualGenerator {
    /**
     * generate accepts only these two values; any other version throws.
     */
    public static final int CURRENT_VERSION = 1;
    public static final int VERSION_2 = 2;
    private static final long PROFILE_SALT = 0xd6e8feb86659fd93L;
    private static final long GOLDEN = 0x9e3779b97f4a7c15L;

    private PlanetVisualGenerator() {}

    public static PlanetVisualDefinition generate(long seed, String profile, int version) {
        if (version != CURRENT_VERSION && version != VERSION_2) {
            throw new IllegalArgumentException("Unsupported planet visual generation version: " + version);
        }
        String normalized = normalize(profile);
        PlanetVisualArchetype archetype = PlanetVisualArchetype.parse(normalized);
        // Because the profile hash is mixed into the root, the same seed yields different draws
        // for different profiles.
        long root = mix(seed ^ hash(normalized) ^ PROFILE_SALT);
        return version == VERSION_2 ? v2(root, seed, archetype) : v1(root, seed, archetype);
    }

    /**
     * A null archetype is treated as ROCKY.
     */
    public static PlanetVisualDefinition generate(long seed, PlanetVisualArchetype archetype, int version) {
        PlanetVisualArchetype safe = archetype == null ? PlanetVisualArchetype.ROCKY : archetype;
        return generate(seed, safe.name(), version);
    }

    /**
     * The identity is trimmed and lowercased first, so " Earth " and "earth" give the same seed.
     * Its xor constant differs from PROFILE_SALT, so this seed comes from a separate stream from
     * generate's root.
     */
    public static long stableSeed(String identity, long universeSeed) {
        String value = identity == null ? "" : identity.trim().toLowerCase(Locale.ROOT);
        return mix(universeSeed ^ hash(value) ^ 0xa0761d6478bd642fL);
    }

    /**
     * Each archetype gets a fixed hue, lightness and chroma as starting points, which the root
     * then perturbs. The accent, cloud, atmosphere and emissive colors sit at fixed hue offsets
     * from the base hue, so the palette stays related.
     */
    private static PlanetVisualDefinition v1(long root, long seed, PlanetVisualArchetype type) {
        float hue = switch (type) {
            case OCEAN -> 0.56F; case ALIEN -> 0.34F; case ROCKY -> 0.08F; case BARREN -> 0.10F;
            case LUNAR -> 0.08F; case VOLCANIC -> 0.02F; case GAS_GIANT -> 0.07F; case CRYSTALLINE -> 0.78F;
            case DESERT -> 0.11F; case ICE -> 0.54F;
        };
        // Example: the OCEAN hue of 0.56 ± 0.035 lands in 0.525..0.595, while LUNAR is pinned at
        // hue 0.
        hue = type == PlanetVisualArchetype.LUNAR ? 0.0F : wrap(hue + signed(root, 17) * 0.035F);
        float baseLightness = switch (type) {
            case OCEAN -> 0.60F; case ALIEN -> 0.63F; case ROCKY -> 0.57F; case BARREN -> 0.61F;
            case LUNAR -> 0.49F; case VOLCANIC -> 0.48F; case GAS_GIANT -> 0.66F; case CRYSTALLINE -> 0.64F;
            case DESERT -> 0.64F; case ICE -> 0.70F;
        };
        float baseChroma = switch (type) {
            case ROCKY, BARREN -> 0.055F;
            case LUNAR -> 0.008F;
            case VOLCANIC -> 0.12F;
            default -> 0.14F;
        };
        // LUNAR lightness jitters by only ±0.012, against ±0.035 for the other types, which keeps
        // moons close to one grey.
        Color base = oklch(baseLightness + (type == PlanetVisualArchetype.LUNAR ? signed(root, 18) * 0.012F
                        : signed(root, 18) * 0.035F), baseChroma, hue);
        Color secondary = oklch(baseLightness - 0.10F + signed(root, 19) * 0.025F,
                baseChroma + 0.025F, wrap(hue + 0.045F));
        Color accent = oklch(Math.min(0.90F, baseLightness + 0.16F), Math.min(0.25F, baseChroma + 0.08F),
                wrap(hue + (type == PlanetVisualArchetype.VOLCANIC ? 0.08F : 0.17F)));
        Color cloud = oklch(0.94F, 0.025F, wrap(hue + 0.02F));
        Color atmosphere = oklch(0.72F, 0.16F, wrap(hue + 0.02F));
        Color emissive = oklch(type == PlanetVisualArchetype.CRYSTALLINE ? 0.82F : 0.72F, 0.20F, wrap(hue + 0.12F));

        boolean gas = type == PlanetVisualArchetype.GAS_GIANT;
        // LUNAR counts as barren here, so it also gets crater scale 0.92 and cloud coverage 0.04,
        // on top of its own zeroed crystal, atmosphere and emissive values.
        boolean barren = type == PlanetVisualArchetype.BARREN || type == PlanetVisualArchetype.LUNAR;
        // Arguments follow the record's field order. For example, surfaceScale is 0.70 + unit *
        // 0.55, which lies in 0.70..1.25, and rotation lies in 0..360. VOLCANIC's emissive
        // strength of 1.25 is kept because that field's bound is 4.
        return new PlanetVisualDefinition(seed, type.name(), CURRENT_VERSION, base, secondary, accent, cloud, atmosphere, emissive,
                0.70F + unit(root, 49) * 0.55F, 0.60F + unit(root, 50) * 0.80F,
                barren ? 0.92F : 0.25F + unit(root, 51) * 0.65F,
                gas ? 0.0F : 0.38F + unit(root, 52) * 0.30F,
                switch(type) { case VOLCANIC -> 0.72F; case CRYSTALLINE -> 0.25F; default -> 0.07F + unit(root, 35) * 0.20F; },
                type == PlanetVisualArchetype.LUNAR ? 0.0F : type == PlanetVisualArchetype.CRYSTALLINE ? 0.78F : unit(root, 36) * 0.18F,
                gas ? 0.78F : barren ? 0.04F : 0.20F + unit(root, 33) * 0.38F,
                0.08F + unit(root, 53) * 0.22F,
                gas ? 0.82F : 0.0F,
                gas ? 0.40F + unit(root, 37) * 0.42F : 0.0F,
                type == PlanetVisualArchetype.LUNAR ? 0.0F : barren ? 0.10F : gas ? 0.42F : 0.35F + unit(root, 34) * 0.38F,
                switch (type) { case VOLCANIC -> 1.25F; case CRYSTALLINE -> 0.90F; case LUNAR -> 0.0F; default -> 0.12F + unit(root, 38) * 0.20F; },
                unit(root, 54) * 360.0F);
    }

    /**
     * All shape values and the rotation are copied from v1 using the same root, except the two
     * scales, which are jittered. A v1 planet and a v2 planet with the same seed and profile
     * therefore share craters, clouds and rotation. v1's colors and version number are discarded.
     */
    private static PlanetVisualDefinition v2(long root, long seed, PlanetVisualArchetype type) {
        PlanetVisualDefinition base = v1(root, seed, type);
        // Salts 113 and up do not overlap v1's salts, so the new colors draw independent values.
        // The hue spread is ±0.155 around the archetype hue, against ±0.035 in v1.
        float hue = type == PlanetVisualArchetype.LUNAR ? 0.0F
                : wrap(switch (type) {
            case OCEAN -> 0.56F; case ALIEN -> 0.34F; case ROCKY -> 0.08F; case BARREN -> 0.10F;
            case LUNAR -> 0.08F; case VOLCANIC -> 0.02F; case GAS_GIANT -> 0.07F; case CRYSTALLINE -> 0.78F;
            case DESERT -> 0.11F; case ICE -> 0.54F;
        } + signed(root, 113) * 0.120F + signed(root, 114) * 0.035F);
        // Unlike v1, lightness does not depend on archetype and spans 0.48..0.73 for every type.
        float light = 0.48F + unit(root, 115) * 0.25F;
        float chroma = type == PlanetVisualArchetype.LUNAR ? 0.008F
                : type == PlanetVisualArchetype.BARREN || type == PlanetVisualArchetype.ROCKY
                ? 0.075F + unit(root, 116) * 0.075F
                : 0.13F + unit(root, 116) * 0.14F;
        Color baseColor = oklch(light, chroma, hue);
        // The lightness floor of 0.24 keeps the secondary color away from black when light is low.
        Color secondary = oklch(Math.max(0.24F, light - 0.12F + signed(root, 117) * 0.035F),
                Math.min(0.32F, chroma + 0.035F), wrap(hue + 0.055F + signed(root, 118) * 0.040F));
        Color accent = oklch(Math.min(0.94F, light + 0.18F), Math.min(0.34F, chroma + 0.11F),
                wrap(hue + (type == PlanetVisualArchetype.VOLCANIC ? 0.11F : 0.20F)));
        Color cloud = oklch(0.93F, 0.035F + unit(root, 119) * 0.045F, wrap(hue + 0.02F));
        Color atmosphere = oklch(0.64F + unit(root, 120) * 0.18F, 0.14F + unit(root, 121) * 0.11F, wrap(hue + 0.015F));
        Color emissive = oklch(type == PlanetVisualArchetype.CRYSTALLINE ? 0.82F : 0.67F + unit(root, 122) * 0.14F,
                0.16F + unit(root, 123) * 0.12F, wrap(hue + 0.13F));
        // Example: a v1 surfaceScale of 1.25 with signed = 1 becomes 1.41. The clamp to 0.25..4
        // matches the record's own bounds.
        return new PlanetVisualDefinition(seed, type.name(), VERSION_2, baseColor, secondary, accent, cloud, atmosphere, emissive,
                Math.max(0.25F, Math.min(4.0F, base.surfaceScale() + signed(root, 129) * 0.160F)),
                Math.max(0.25F, Math.min(4.0F, base.detailScale() + signed(root, 130) * 0.240F)),
                base.craterScale(), base.continentThreshold(), base.fissureIntensity(), base.crystalIntensity(),
                base.cloudCoverage(), base.cloudSpeed(), base.bandIntensity(), base.stormIntensity(),
                type == PlanetVisualArchetype.LUNAR ? 0.0F : base.atmosphereStrength(),
                type == PlanetVisualArchetype.LUNAR ? 0.0F : base.emissiveStrength(), base.rotationDegrees());
    }

    /**
     * Treats hue as a fraction of a full turn and converts OKLCH to OKLab a/b. It then converts to
     * linear sRGB through the standard OKLab matrices and gamma-encodes each channel.
     */
    private static Color oklch(float lightness, float chroma, float hue) {
        double h = hue * Math.PI * 2.0;
        double a = chroma * Math.cos(h), b = chroma * Math.sin(h);
        double l = lightness + 0.3963377774 * a + 0.2158037573 * b;
        double m = lightness - 0.1055613458 * a - 0.0638541728 * b;
        double s = lightness - 0.0894841775 * a - 1.2914855480 * b;
        // Cubing undoes OKLab's cube-root step, giving LMS values before the RGB matrix is
        // applied.
        l *= l * l; m *= m * m; s *= s * s;
        return new Color((float) gamma(4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s),
                (float) gamma(-1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s),
                (float) gamma(-0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s));
    }
    /**
     * Values outside the gamut are clamped to 0..1 before the sRGB transfer curve, so saturated
     * picks clip instead of producing NaN from pow.
     */
    private static double gamma(double value) {
        double safe = Math.max(0, Math.min(1, value));
        return safe <= 0.0031308 ? 12.92 * safe : 1.055 * Math.pow(safe, 1.0 / 2.4) - 0.055;
    }
    /**
     * Keeps the top 53 bits of the mixed value and scales them by 2^-53, giving a value in 0..1.
     */
    private static float unit(long root, long salt) { return (float) ((mix(root ^ salt) >>> 11) * 0x1.0p-53); }
    /**
     * Maps the unit value onto -1..1.
     */
    private static float signed(long root, long salt) { return unit(root, salt) * 2.0F - 1.0F; }
    /**
     * Java's % keeps the sign, so -0.03 stays -0.03 and is then shifted to 0.97.
     */
    private static float wrap(float value) { value %= 1.0F; return value < 0.0F ? value + 1.0F : value; }
    /**
     * A null or blank profile becomes "ROCKY"; any other profile is trimmed and uppercased, so "
     * ocean " becomes "OCEAN".
     */
    private static String normalize(String value) { return (value == null || value.isBlank() ? "ROCKY" : value.trim()).toUpperCase(Locale.ROOT); }
    /**
     * 64-bit FNV-1a computed over the string's UTF-16 chars.
     */
    private static long hash(String value) { long h = 0xcbf29ce484222325L; for (int i = 0; i < value.length(); i++) h = (h ^ value.charAt(i)) * 0x100000001b3L; return h; }
    /**
     * SplitMix64 finalizer: adds the golden-ratio increment, then xor-shifts and multiplies twice
     * to spread every input bit.
     */
    private static long mix(long value) { value += GOLDEN; value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L; value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL; return value ^ (value >>> 31); }
}
