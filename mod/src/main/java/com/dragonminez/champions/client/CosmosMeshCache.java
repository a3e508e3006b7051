/*
 * Builds unit-sized static vertex buffers for cosmos rendering the first time each is requested,
 * and keeps them until clear() closes them. Each getter checks its slot. On a miss it fills a
 * triangle-mode builder from the shared Tesselator, passes it to upload() and stores the buffer,
 * so later calls return that same buffer. Spheres, the skybox, asteroids and debris all walk one
 * latitude/longitude grid. Asteroid and debris meshes scale each grid vertex by a seeded radius
 * multiplier. Asteroid meshes live in a size-bounded, access-ordered map keyed by seed, version
 * and LOD index, while the other meshes use single fields or arrays indexed by LOD, face or
 * variant.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.CosmosAsteroidGeometry;
import com.dragonminez.champions.cosmos.CosmosPlanetFracture;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Cached vertex buffers: one unit-sized mesh per LOD level. */
public final class CosmosMeshCache {

    /**
     * Grid columns and rows for each LOD index from sphereIndex(). Each cell emits 6 vertices, so
     * index 0 at 16x8 gives 768 vertices and index 2 at 64x32 gives 12288.
     */
    private static final int[][] SPHERE_LEVELS = {
            {16, 8},    // default
            {32, 16},   // SPHERE_32X16
            {64, 32}    // SPHERE_64X32
    };

    private static VertexBuffer billboard;
    private static final VertexBuffer[] spheres = new VertexBuffer[SPHERE_LEVELS.length];
    /**
     * Debris buffers indexed by detail (0 low, 1 high) and then by variant slot. debris() folds
     * any variant into the 12 slots.
     */
    private static final VertexBuffer[][] debris = new VertexBuffer[2][12];
    // Access-ordered LRU cache; evicted buffers are closed.
    private static final Map<AsteroidKey, VertexBuffer> asteroids = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<AsteroidKey, VertexBuffer> eldest) {
            // This runs after each put. Up to 96 entries nothing is removed; the 97th insertion
            // drops the least recently requested key and closes its buffer first, so the evicted
            // mesh's buffer is released and not just forgotten.
            if (size() <= 96) return false;
            if (eldest.getValue() != null) eldest.getValue().close();
            return true;
        }
    };
    private static VertexBuffer ring;
    /**
     * Indexed by fracture mesh index with no bounds check in crust(), so a face outside 0..31
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final VertexBuffer[] crust = new VertexBuffer[32];
    private static final VertexBuffer[] crustInterior = new VertexBuffer[32];
    private static VertexBuffer skybox;
    private static VertexBuffer solarGlare;
    private CosmosMeshCache() {
    }

    /**
     * Builds the glare once from CosmosSolarOptics.mesh(). Each vertex sits at z 0 and carries
     * that mesh's own color and alpha, so both the shape and the fade come entirely from that
     * list.
     */
    static VertexBuffer solarGlare() {
        if (solarGlare == null) {
            solarGlare = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (CosmosSolarOptics.Vertex v : CosmosSolarOptics.mesh()) {
                builder.m_5483_(v.x(), v.y(), 0.0).m_85950_(v.r(), v.g(), v.b(), v.a()).m_5752_();
            }
            upload(solarGlare, builder);
        }
        return solarGlare;
    }

    /** Exterior surface of the fracture mesh with the given index. */
    static VertexBuffer crust(int face) {
        return crust(face, false);
    }

    /** Either the exterior or the interior (exposed) part of the fracture mesh with the given index. */
    static VertexBuffer crust(int face, boolean interior) {
        // Exterior and interior triangles come from the same fracture mesh but are cached in
        // separate arrays, so each half is built independently on its first request.
        VertexBuffer[] faces = interior ? crustInterior : crust;
        if (faces[face] == null) {
            faces[face] = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
            List<CosmosPlanetFracture.Vertex> mesh = CosmosPlanetFracture.mesh(face);
            for (int i = 0; i < mesh.size(); i++) {
                CosmosPlanetFracture.Vertex v = mesh.get(i);
                // Filtering vertex by vertex keeps triangles whole only while all three vertices
                // of each triangle share the same interior flag.
                if (v.interior() != interior) continue;
                // UVs are computed against the full, unfiltered mesh with the original index i, so
                // both halves use the same mapping.
                double[] uv = CosmosPlanetFracture.uv(mesh, i, face);
                builder.m_5483_(v.x(), v.y(), v.z()).m_6122_(255, 255, 255, 255).m_7421_((float) uv[0], (float) uv[1]).m_5752_();
            }
            upload(faces[face], builder);
        }
        return faces[face];
    }

    /** Unit disc in the XY plane, built as a 24-segment triangle fan. */
    static VertexBuffer billboard() {
        if (billboard == null) {
            billboard = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            // Each of the 24 slices emits the center, the rim at this angle and the rim at the
            // next angle, 72 vertices in all. Slice 23 ends at 2π, closing the disc back at (1,
            // 0).
            for (int i = 0; i < 24; i++) {
                double angle = Math.PI * 2 * i / 24;
                double next = Math.PI * 2 * (i + 1) / 24;
                builder.m_5483_(0.0, 0.0, 0.0).m_6122_(255, 255, 255, 255).m_5752_();
                builder.m_5483_(Math.cos(angle), Math.sin(angle), 0.0).m_6122_(255, 255, 255, 255).m_5752_();
                builder.m_5483_(Math.cos(next), Math.sin(next), 0.0).m_6122_(255, 255, 255, 255).m_5752_();
            }
            upload(billboard, builder);
        }
        return billboard;
    }

    /**
     * Buffers are shared per LOD index, so every level that sphereIndex() maps to its default
     * branch reuses the 16x8 mesh.
     */
    static VertexBuffer sphere(CosmosLod.Level level) {
        int index = sphereIndex(level);
        if (spheres[index] == null) {
            spheres[index] = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
            appendSphere(builder, SPHERE_LEVELS[index][0], SPHERE_LEVELS[index][1]);
            upload(spheres[index], builder);
        }
        return spheres[index];
    }

    /** Seeded asteroid mesh built on the sphere grid of the given LOD level. */
    static synchronized VertexBuffer asteroid(CosmosLod.Level level, long seed) {
        return asteroid(level, seed, 1);
    }

    /**
     * The version is clamped to 1..255 before keying, so 0 or a negative value shares version 1's
     * entry and 300 shares 255's. The mesh itself depends only on seed and LOD, so the version
     * just separates cache entries. Both overloads lock on the class around the map's get and put.
     */
    static synchronized VertexBuffer asteroid(CosmosLod.Level level, long seed, int version) {
        AsteroidKey key = new AsteroidKey(seed, Math.max(1, Math.min(255, version)), sphereIndex(level));
        // A hit moves the entry to the most recently used end of the access order.
        VertexBuffer cached = asteroids.get(key);
        if (cached != null) return cached;
        VertexBuffer created = new VertexBuffer(VertexBuffer.Usage.STATIC);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        int[] dimensions = SPHERE_LEVELS[key.level()];
        builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
        appendAsteroid(builder, dimensions[0], dimensions[1], seed);
        upload(created, builder);
        // Once more than 96 meshes are cached, this put can close the least recently used buffer,
        // so a buffer returned by an earlier call may be closed by a later asteroid request.
        asteroids.put(key, created);
        return created;
    }

    /**
     * floorMod keeps any int in range: variant -1 maps to slot 11 and 13 maps to slot 1. Low
     * detail uses a 12x6 grid and high detail a 24x12 grid.
     */
    static VertexBuffer debris(int variant, boolean highDetail) {
        int detail = highDetail ? 1 : 0;
        int actual = Math.floorMod(variant, debris[detail].length);
        if (debris[detail][actual] == null) {
            debris[detail][actual] = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
            int columns = highDetail ? 24 : 12;
            int rows = highDetail ? 12 : 6;
            // The seed comes from mix64 of a fixed base plus the slot. A slot's shape is therefore
            // stable across rebuilds, and both detail levels of one slot sample the same surface
            // at different resolutions.
            appendAsteroid(builder, columns, rows, mix64(-3192311544405922697L + actual));
            upload(debris[detail][actual], builder);
        }
        return debris[detail][actual];
    }

    /** Planetary ring annulus: 16 bands of 64 segments, with alpha fading toward both edges. */
    static VertexBuffer ring() {
        if (ring == null) {
            ring = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            int bands = 16;
            int columns = 64;
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (int band = 0; band < bands; band++) {
                for (int column = 0; column < columns; column++) {
                    // Over 64 columns the angle is π times column/32, so a1 of column 63 reaches
                    // 2π and the annulus closes. t0 and t1 split the radial span 0..1 into 16
                    // bands.
                    double a0 = Math.PI * column / (columns / 2.0);
                    double a1 = Math.PI * (column + 1) / (columns / 2.0);
                    float t0 = band / (float) bands;
                    float t1 = (band + 1) / (float) bands;
                    // Each cell emits two triangles: (t0,a0),(t1,a0),(t1,a1) and
                    // (t0,a0),(t1,a1),(t0,a1).
                    ringVertex(builder, t0, a0);
                    ringVertex(builder, t1, a0);
                    ringVertex(builder, t1, a1);
                    ringVertex(builder, t0, a0);
                    ringVertex(builder, t1, a1);
                    ringVertex(builder, t0, a1);
                }
            }
            upload(ring, builder);
        }
        return ring;
    }

    private static void ringVertex(BufferBuilder builder, float t, double angle) {
        // t in 0..1 maps the radius from 0.82 to 1.0. Alpha is sin(πt), which is 0 at both edges,
        // times a banding factor of 0.55..1.0 from sin²(23t), times 0.68. At t=0.5, sin²(11.5) ≈
        // 0.77, giving density ≈ 0.89 and alpha ≈ 0.61.
        float radius = 0.82F + t * 0.18F;
        float ribbon = (float) Math.sin(Math.PI * t);
        float density = 0.55F + 0.45F * (float) Math.pow(Math.sin(t * 23.0F), 2.0);
        builder.m_5483_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius)
                .m_85950_(1F, 0.95F, 0.85F, ribbon * density * 0.68F).m_5752_();
    }

    /** Inverted sphere: faces point inward so the camera (at the center) sees the sky. */
    public static VertexBuffer skybox() {
        if (skybox == null) {
            skybox = new VertexBuffer(VertexBuffer.Usage.STATIC);
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            builder.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
            // Fixed at 64x32 with inward winding, independent of any LOD level.
            appendSphere(builder, 64, 32, true);
            upload(skybox, builder);
        }
        return skybox;
    }

    /**
     * Closes and nulls every slot so the next getter call rebuilds its mesh, after first clearing
     * PlanetSurfaceSky and SpaceAmbience.
     */
    static void clear() {
        PlanetSurfaceSky.clear();
        SpaceAmbience.clear();
        for (int i = 0; i < crust.length; i++) { if (crust[i] != null) crust[i].close(); crust[i] = null;
            if (crustInterior[i] != null) crustInterior[i].close(); crustInterior[i] = null; }
        if (solarGlare != null) solarGlare.close(); solarGlare = null;
        if (billboard != null) billboard.close(); billboard = null;
        for (int i = 0; i < spheres.length; i++) { if (spheres[i] != null) spheres[i].close(); spheres[i] = null; }
        // Buffers are closed by hand before the map is emptied, because the map's own clear()
        // never calls removeEldestEntry.
        for (VertexBuffer asteroid : asteroids.values()) if (asteroid != null) asteroid.close();
        asteroids.clear();
        for (VertexBuffer[] level : debris) {
            for (int i = 0; i < level.length; i++) { if (level[i] != null) level[i].close(); level[i] = null; }
        }
        if (ring != null) ring.close(); ring = null;
        if (skybox != null) skybox.close(); skybox = null;
    }

    /**
     * Moves the builder's finished contents into the target buffer. Every getter fills the one
     * builder obtained from Tesselator, so each mesh must be uploaded before the next one begins.
     */
    private static void upload(VertexBuffer target, BufferBuilder builder) {
        target.m_85921_();
        target.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
    }

    // UV-sphere: position, white color and UV per vertex.
    private static void appendSphere(BufferBuilder builder, int columns, int rows) {
        appendSphere(builder, columns, rows, false);
    }

    /**
     * Rows go from latitude π/2 with v 0 down to -π/2 with v 1, and columns take a full turn of
     * longitude with u 0..1. Each cell is two triangles sharing the lat0/lon0 to lat1/lon1
     * diagonal. Inward mode lists the same triangles with their last two vertices swapped, which
     * reverses the winding.
     */
    private static void appendSphere(BufferBuilder builder, int columns, int rows, boolean inward) {
        for (int row = 0; row < rows; row++) {
            // With 8 rows, row 0 spans latitude π/2 to 3π/8, that is 90° to 67.5°.
            double lat0 = Math.PI / 2.0 - Math.PI * row / rows;
            double lat1 = Math.PI / 2.0 - Math.PI * (row + 1) / rows;
            float v0 = row / (float) rows;
            float v1 = (row + 1) / (float) rows;
            for (int column = 0; column < columns; column++) {
                double lon0 = Math.PI * 2.0 * column / columns;
                double lon1 = Math.PI * 2.0 * (column + 1) / columns;
                float u0 = column / (float) columns;
                float u1 = (column + 1) / (float) columns;
                if (!inward) {
                    vertex(builder, lat0, lon0, u0, v0);
                    vertex(builder, lat1, lon1, u1, v1);
                    vertex(builder, lat1, lon0, u0, v1);
                    vertex(builder, lat0, lon0, u0, v0);
                    vertex(builder, lat0, lon1, u1, v0);
                    vertex(builder, lat1, lon1, u1, v1);
                } else {
                    vertex(builder, lat0, lon0, u0, v0);
                    vertex(builder, lat1, lon0, u0, v1);
                    vertex(builder, lat1, lon1, u1, v1);
                    vertex(builder, lat0, lon0, u0, v0);
                    vertex(builder, lat1, lon1, u1, v1);
                    vertex(builder, lat0, lon1, u1, v0);
                }
            }
        }
    }

    /**
     * Same grid and winding as the outward sphere, but each vertex is scaled by a multiplier
     * computed from the seed and that vertex's own latitude and longitude. An interior corner
     * shared by neighbouring cells is computed from identical inputs and gets an identical radius.
     */
    private static void appendAsteroid(BufferBuilder builder, int columns, int rows, long seed) {
        for (int row = 0; row < rows; row++) {
            double lat0 = Math.PI / 2.0 - Math.PI * row / rows;
            double lat1 = Math.PI / 2.0 - Math.PI * (row + 1) / rows;
            float v0 = row / (float) rows;
            float v1 = (row + 1) / (float) rows;
            for (int column = 0; column < columns; column++) {
                double lon0 = Math.PI * 2.0 * column / columns;
                double lon1 = Math.PI * 2.0 * (column + 1) / columns;
                float u0 = column / (float) columns;
                float u1 = (column + 1) / (float) columns;
                vertex(builder, lat0, lon0, u0, v0, asteroidRadius(seed, lat0, lon0));
                vertex(builder, lat1, lon1, u1, v1, asteroidRadius(seed, lat1, lon1));
                vertex(builder, lat1, lon0, u0, v1, asteroidRadius(seed, lat1, lon0));
                vertex(builder, lat0, lon0, u0, v0, asteroidRadius(seed, lat0, lon0));
                vertex(builder, lat0, lon1, u1, v0, asteroidRadius(seed, lat0, lon1));
                vertex(builder, lat1, lon1, u1, v1, asteroidRadius(seed, lat1, lon1));
            }
        }
    }

    /** Per-vertex radius multiplier of a seeded asteroid surface. */
    private static float asteroidRadius(long seed, double latitude, double longitude) {
        return (float) CosmosAsteroidGeometry.radiusMultiplier(seed, latitude, longitude);
    }

    private static void vertex(BufferBuilder builder, double latitude, double longitude, float u, float v) {
        vertex(builder, latitude, longitude, u, v, 1F);
    }

    /**
     * Maps latitude and longitude to a point on the unit sphere with y up and longitude running
     * from +X toward +Z, then scales it by radius. For example, latitude 0 and longitude π/2 give
     * about (0, 0, 1).
     */
    private static void vertex(BufferBuilder builder, double latitude, double longitude, float u, float v, float radius) {
        float x = (float) (Math.cos(latitude) * Math.cos(longitude));
        float y = (float) Math.sin(latitude);
        float z = (float) (Math.cos(latitude) * Math.sin(longitude));
        builder.m_5483_(x * radius, y * radius, z * radius)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_5752_();
    }

    /**
     * Any level other than the two named ones falls to index 0. That index also forms part of the
     * asteroid cache key.
     */
    private static int sphereIndex(CosmosLod.Level level) {
        return switch (level) {
            case SPHERE_64X32 -> 2;
            case SPHERE_32X16 -> 1;
            default -> 0;
        };
    }

    /**
     * Two xor-shift and odd-multiply rounds plus a final xor-shift, so adjacent inputs such as
     * base+0 and base+1 give widely different seeds.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

    /**
     * Record equality covers seed, clamped version and LOD index, so one seed at different LODs or
     * versions gets separate entries.
     */
    private record AsteroidKey(long seed, int version, int level) {}
}
