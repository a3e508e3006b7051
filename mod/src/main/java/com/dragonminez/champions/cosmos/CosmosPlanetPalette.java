/*
 * Turns terrain samples into concrete biome keys and blocks for one planet column, keyed by an
 * upper-cased profile string and the sampled Region. column takes height and region from
 * CosmosPlanetTerrain, picks surface and subsoil blocks, then lays at most one feature on top: a
 * spawn platform around one fixed point of the wrapped plane, or a tree on inhabited dry land. The
 * returned Column resolves each y to a block through state, and its top is at least ground, covers
 * water and feature layers, and is capped at 95.
 */
package com.dragonminez.champions.cosmos;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Deterministic surface blocks, features and biomes for planetary terrain. */
public final class CosmosPlanetPalette {
    private CosmosPlanetPalette() {}

    /**
     * Profiles are matched case-insensitively under Locale.ROOT; ALIEN and OCEAN share one
     * four-way split on region, while any unlisted profile, CRYSTALLINE included, falls to the
     * default pair split only on HIGHLAND.
     */
    public static ResourceKey<Biome> biome(String rawProfile, CosmosPlanetTerrain.Region region) {
        return switch (rawProfile.toUpperCase(Locale.ROOT)) {
            case "DESERT" -> region == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Biomes.f_48159_ : Biomes.f_48203_;
            case "ICE", "FROZEN" -> region == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Biomes.f_186757_ : Biomes.f_186761_;
            case "VOLCANIC" -> Biomes.f_48175_;
            case "ALIEN", "OCEAN" -> switch (region) {
                case HIGHLAND -> Biomes.f_186765_;
                case BASIN -> Biomes.f_48208_;
                case GROVE -> Biomes.f_48205_;
                default -> Biomes.f_48202_;
            };
            default -> region == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Biomes.f_186759_ : Biomes.f_186760_;
        };
    }

    public static Column column(long seed, int x, int z, int radius, String rawProfile) {
        CosmosPlanetTerrain.Column sample = CosmosPlanetTerrain.sample(seed, x, z, radius);
        String profile = rawProfile.toUpperCase(Locale.ROOT);
        int surface = sample.height();
        int period = CosmosPlanetTerrain.period(radius);
        int px = (int) CosmosPlanetTerrain.wrap(x, period);
        int pz = (int) CosmosPlanetTerrain.wrap(z, period);
        // Only ALIEN and OCEAN planets get water, their own subsoil and trees; a column there is
        // aquatic when its ground is below SEA_LEVEL (38), e.g. ground 35 gets water from 36 to
        // 38.
        boolean inhabited = profile.equals("ALIEN") || profile.equals("OCEAN");
        boolean aquatic = inhabited && surface < CosmosPlanetTerrain.SEA_LEVEL;
        BlockState coat = switch (profile) {
            case "DESERT" -> sample.region() == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Blocks.f_50352_.m_49966_() : Blocks.f_49992_.m_49966_();
            case "ICE", "FROZEN" -> sample.region() == CosmosPlanetTerrain.Region.BASIN
                    ? Blocks.f_50354_.m_49966_() : Blocks.f_50127_.m_49966_();
            case "VOLCANIC" -> sample.region() == CosmosPlanetTerrain.Region.BASIN
                    ? Blocks.f_50730_.m_49966_() : Blocks.f_50137_.m_49966_();
            case "CRYSTALLINE" -> sample.region() == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Blocks.f_152497_.m_49966_() : Blocks.f_152496_.m_49966_();
            case "OCEAN", "ALIEN" -> aquatic ? Blocks.f_49994_.m_49966_()
                    : sample.region() == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Blocks.f_50069_.m_49966_() : Blocks.f_50440_.m_49966_();
            default -> sample.region() == CosmosPlanetTerrain.Region.BASIN
                    ? Blocks.f_49994_.m_49966_() : Blocks.f_50334_.m_49966_();
        };
        BlockState surfaceBlock = coat;
        // Inhabited dry land and DESERT each get their own subsoil block; every other column,
        // aquatic ones included, repeats the surface block in the two layers beneath it.
        BlockState subsurfaceBlock = inhabited && !aquatic ? Blocks.f_50493_.m_49966_()
                : profile.equals("DESERT") ? Blocks.f_50062_.m_49966_() : surfaceBlock;
        int water = aquatic ? CosmosPlanetTerrain.SEA_LEVEL : surface;
        int featureBase = surface;
        int featureHeight = 0;
        boolean trunk = false;
        boolean platform = false;
        BlockState feature = Blocks.f_50016_.m_49966_();
        // The platform is centred at px = period/4, pz = -period/4, and these offsets re-wrap the
        // column relative to that point; with radius 256 the period is 448, so px 115, pz -110
        // gives spawnX 3, spawnZ 2.
        int spawnX = (int) CosmosPlanetTerrain.wrap(px - period / 4, period);
        int spawnZ = (int) CosmosPlanetTerrain.wrap(pz + period / 4, period);
        // Every column of the 9x9 square scans the same 81 heights, so the platform surface is
        // level at highest + 1 whatever each column's own ground is.
        if (Math.abs(spawnX) <= 4 && Math.abs(spawnZ) <= 4) {
            int highest = 0;
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    highest = Math.max(highest, CosmosPlanetTerrain.sample(
                            seed, period / 4 + dx, -period / 4 + dz,
                            radius).height());
                }
            }
            // Corners rise 7 more blocks and other edge columns 2, except where spawnZ is 4 and
            // |spawnX| is at most 1, which leaves a three-wide opening; e.g. highest 50 and
            // surface 47 put an interior top at 51, a rail at 53 and a corner at 58.
            boolean corner = Math.abs(spawnX) == 4 && Math.abs(spawnZ) == 4;
            boolean rail = (Math.abs(spawnX) == 4 || Math.abs(spawnZ) == 4)
                    && (Math.abs(spawnX) > 1 || spawnZ != 4);
            featureBase = surface;
            featureHeight = highest - surface + 1 + (corner ? 7 : rail ? 2 : 0);
            feature = switch (profile) {
                case "VOLCANIC" -> Blocks.f_50735_.m_49966_();
                case "ICE", "FROZEN" -> Blocks.f_50354_.m_49966_();
                case "DESERT" -> Blocks.f_50063_.m_49966_();
                default -> Blocks.f_50223_.m_49966_();
            };
            platform = true;
        } else if (inhabited && !aquatic && Math.hypot(px, pz) > 24.0) {
            // The plane is split into 16-block cells counted from -period/2, each hashing to one
            // candidate tree 5 to 10 blocks into the cell per axis, so its canopy, reaching 2
            // further, stays inside its own cell.
            int cellX = Math.floorDiv(px + period / 2, 16);
            int cellZ = Math.floorDiv(pz + period / 2, 16);
            long hash = seed ^ cellX * 73856093L ^ cellZ * 19349663L;
            int treeX = cellX * 16 - period / 2 + 5 + Math.floorMod(hash, 6);
            int treeZ = cellZ * 16 - period / 2 + 5 + Math.floorMod(hash >>> 12, 6);
            CosmosPlanetTerrain.Column attachment = CosmosPlanetTerrain.sample(
                    seed, treeX, treeZ, radius);
            // The tree grows only if its own column is GROVE; every column within 2 blocks takes
            // the tree's ground as featureBase, so the canopy is level on slopes, and only the
            // centre column gets a trunk.
            if (attachment.region() == CosmosPlanetTerrain.Region.GROVE
                    && Math.abs(px - treeX) <= 2 && Math.abs(pz - treeZ) <= 2) {
                featureBase = attachment.height();
                featureHeight = 6;
                trunk = px == treeX && pz == treeZ;
                feature = Blocks.f_50050_.m_49966_()
                        .m_61124_(BlockStateProperties.f_61447_, true);
            }
        }
        int roof = Math.max(water, featureBase + featureHeight);
        return new Column(surface, Math.min(95, roof), featureBase, featureHeight,
                trunk, platform, aquatic, surfaceBlock, subsurfaceBlock, feature);
    }

    public record Column(int ground, int top, int featureBase, int featureHeight,
                         boolean trunk, boolean ruin, boolean water, BlockState surface,
                         BlockState subsoil, BlockState feature) {
        /**
         * Check order matters: ground first (surface on top, subsoil in the two layers beneath,
         * null anything deeper), then sea water, then a platform filling up to its top, then tree
         * layers.
         */
        public BlockState state(int y) {
            if (y <= ground) {
                return y >= ground - 2 ? y == ground ? surface : subsoil : null;
            }
            if (water && y <= CosmosPlanetTerrain.SEA_LEVEL) {
                return Blocks.f_49990_.m_49966_();
            }
            if (ruin && y <= featureBase + featureHeight) {
                return feature;
            }
            if (featureHeight <= 0) {
                return Blocks.f_50016_.m_49966_();
            }
            // A trunk column fills from ground + 1 to the top; other columns in range get the
            // feature only on the three highest layers, e.g. featureBase 45 and height 6 give
            // canopy at 49 to 51.
            if (trunk && y <= featureBase + featureHeight) {
                return Blocks.f_49999_.m_49966_();
            }
            if (y >= featureBase + featureHeight - 2 && y <= featureBase + featureHeight) {
                return feature;
            }
            return Blocks.f_50016_.m_49966_();
        }
    }
}
