/*
 * Works out a planet's biome and its blocks column by column from seed, coordinates, radius and
 * profile name. column() samples CosmosPlanetTerrain for a column's height and region, picks the
 * surface, subsoil and feature blocks, and places ruins and trees into the returned Column, which
 * then answers the block at each layer through state(). biome() maps the same profile and region
 * to a biome key.
 */
package com.dragonminez.champions.cosmos;

import java.util.Locale;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Block and biome palette for planet surfaces, derived only from seed, coordinates and profile. */
public final class CosmosPlanetPalette {
    private CosmosPlanetPalette() {
    }

    /** The blocks of one planet column, looked up by layer. */
    public record Column(int ground, int top, int featureBase, int featureHeight, boolean trunk,
                         boolean ruin, boolean water, BlockState surface, BlockState subsoil,
                         BlockState feature) {
        /**
         * Layers at or below ground give the surface at ground, the subsoil for the two layers
         * beneath it, and null further down; with ground 64 that is surface at 64, subsoil at
         * 62–63 and null at 61. Above ground the checks run in order, so a fill up to 38 in water
         * columns wins over any feature.
         */
        public BlockState state(int layer) {
            if (layer <= ground) {
                return layer >= ground - 2 ? layer == ground ? surface : subsoil : null;
            }
            if (water && layer <= 38) return Blocks.f_49990_.m_49966_();
            if (ruin && layer <= featureBase + featureHeight) return feature;
            // For trees the trunk column fills every layer up to the top of the span, while the
            // other columns get the feature only in its top three layers; with featureBase 70 and
            // height 6 the canopy covers 74–76.
            if (featureHeight > 0) {
                if (trunk && layer <= featureBase + featureHeight) return Blocks.f_49999_.m_49966_();
                if (layer >= featureBase + featureHeight - 2 && layer <= featureBase + featureHeight) return feature;
            }
            return Blocks.f_50016_.m_49966_();
        }
    }

    /**
     * Profile matching ignores case and uses the root locale, and a null profile throws. Any
     * profile not listed, CRYSTALLINE included, falls to the default pair split on HIGHLAND.
     */
    public static ResourceKey<Biome> biome(String profile, CosmosPlanetTerrain.Region region) {
        return switch (profile.toUpperCase(Locale.ROOT)) {
            case "DESERT" -> region == CosmosPlanetTerrain.Region.HIGHLAND ? Biomes.f_48159_ : Biomes.f_48203_;
            case "FROZEN", "ICE" -> region == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Biomes.f_186757_ : Biomes.f_186761_;
            case "OCEAN", "ALIEN" -> switch (region) {
                case HIGHLAND -> Biomes.f_186765_;
                case BASIN -> Biomes.f_48208_;
                case GROVE -> Biomes.f_48205_;
                default -> Biomes.f_48202_;
            };
            case "VOLCANIC" -> Biomes.f_48175_;
            default -> region == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Biomes.f_186759_ : Biomes.f_186760_;
        };
    }

    /** Samples the terrain and picks the surface, subsoil and feature blocks for one column. */
    public static Column column(long seed, int x, int z, int radius, String profile) {
        CosmosPlanetTerrain.Column terrain = CosmosPlanetTerrain.sample(seed, x, z, radius);
        String p = profile.toUpperCase(Locale.ROOT);
        int ground = terrain.height();
        int period = CosmosPlanetTerrain.period(radius);
        int wx = (int) CosmosPlanetTerrain.wrap(x, period);
        int wz = (int) CosmosPlanetTerrain.wrap(z, period);
        boolean living = p.equals("ALIEN") || p.equals("OCEAN");
        // Level 38 is the water line: living columns whose ground lies below it become water
        // columns, and their top is raised to 38 so the fill is covered.
        boolean water = living && ground < 38;
        BlockState surface = switch (p) {
            case "DESERT" -> terrain.region() == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Blocks.f_50352_.m_49966_() : Blocks.f_49992_.m_49966_();
            case "FROZEN", "ICE" -> terrain.region() == CosmosPlanetTerrain.Region.BASIN
                    ? Blocks.f_50354_.m_49966_() : Blocks.f_50127_.m_49966_();
            case "OCEAN", "ALIEN" -> water ? Blocks.f_49994_.m_49966_()
                    : terrain.region() == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Blocks.f_50069_.m_49966_() : Blocks.f_50440_.m_49966_();
            case "VOLCANIC" -> terrain.region() == CosmosPlanetTerrain.Region.BASIN
                    ? Blocks.f_50730_.m_49966_() : Blocks.f_50137_.m_49966_();
            case "CRYSTALLINE" -> terrain.region() == CosmosPlanetTerrain.Region.HIGHLAND
                    ? Blocks.f_152497_.m_49966_() : Blocks.f_152496_.m_49966_();
            default -> terrain.region() == CosmosPlanetTerrain.Region.BASIN
                    ? Blocks.f_49994_.m_49966_() : Blocks.f_50334_.m_49966_();
        };
        // Dry living columns get one fixed subsoil block and desert gets another. Every other case
        // reuses the surface block as subsoil.
        BlockState soil = living && !water ? Blocks.f_50493_.m_49966_()
                : p.equals("DESERT") ? Blocks.f_50062_.m_49966_() : surface;
        int top = water ? 38 : ground;
        int featureBase = ground;
        int featureHeight = 0;
        boolean trunk = false;
        boolean ruin = false;
        BlockState feature = Blocks.f_50016_.m_49966_();
        // The ruin centres where wx is period/4 and wz is -period/4, and the test keeps the 9x9
        // square whose shifted, wrapped offsets are within 4.
        int rx = (int) CosmosPlanetTerrain.wrap(wx - period / 4, period);
        int rz = (int) CosmosPlanetTerrain.wrap(wz + period / 4, period);
        if (Math.abs(rx) <= 4 && Math.abs(rz) <= 4) {
            // The floor is the highest terrain among the footprint's 81 columns, so every ruin
            // column repeats these 81 samples.
            int base = 0;
            for (int ax = -4; ax <= 4; ax++) {
                for (int az = -4; az <= 4; az++) {
                    base = Math.max(base, CosmosPlanetTerrain.sample(
                            seed, period / 4 + ax, -period / 4 + az, radius).height());
                }
            }
            // Corners become pillars 7 above the floor and the rest of the rim walls 2 above it. A
            // three-wide doorway where |rx| <= 1 on the rz = 4 edge stays at floor level.
            boolean pillar = Math.abs(rx) == 4 && Math.abs(rz) == 4;
            boolean wall = (Math.abs(rx) == 4 || Math.abs(rz) == 4) && !(Math.abs(rx) <= 1 && rz == 4);
            featureBase = ground;
            // Height is measured from the column's own ground, so all columns reach the same
            // floor. With ground 60 and base 64, an inner column fills 61–65, a wall 61–67 and a
            // pillar 61–72.
            featureHeight = base - ground + 1 + (pillar ? 7 : wall ? 2 : 0);
            feature = p.equals("VOLCANIC") ? Blocks.f_50735_.m_49966_()
                    : p.equals("DESERT") ? Blocks.f_50063_.m_49966_()
                    : p.equals("ICE") || p.equals("FROZEN") ? Blocks.f_50354_.m_49966_()
                    : Blocks.f_50223_.m_49966_();
            ruin = true;
        } else if (living && !water && Math.hypot(wx, wz) > 24.0) {
            // The plane is split into 16-block cells offset by half a period, and each cell hashes
            // to one candidate centre 5 to 10 blocks into the cell. A 5x5 canopy around it then
            // stays within offsets 3–12 and never crosses a cell edge.
            int gx = Math.floorDiv(wx + period / 2, 16);
            int gz = Math.floorDiv(wz + period / 2, 16);
            long hash = seed ^ (gx * 73_856_093L) ^ (gz * 19_349_663L);
            int cx = gx * 16 - period / 2 + 5 + Math.floorMod(hash, 6);
            int cz = gz * 16 - period / 2 + 5 + Math.floorMod(hash >>> 12, 6);
            CosmosPlanetTerrain.Column center = CosmosPlanetTerrain.sample(seed, cx, cz, radius);
            // A tree is placed only when the centre lies in a GROVE region. Every column within
            // two blocks takes the centre's height as its base, which keeps the canopy level.
            if (center.region() == CosmosPlanetTerrain.Region.GROVE
                    && Math.abs(wx - cx) <= 2 && Math.abs(wz - cz) <= 2) {
                featureBase = center.height();
                featureHeight = 6;
                trunk = wx == cx && wz == cz;
                feature = Blocks.f_50050_.m_49966_().m_61124_(BlockStateProperties.f_61447_, true);
            }
        }
        // The top covers the feature span and is capped at 95, although state() itself applies no
        // cap.
        top = Math.max(top, featureBase + featureHeight);
        return new Column(ground, Math.min(95, top), featureBase, featureHeight,
                trunk, ruin, water, surface, soil, feature);
    }
}
