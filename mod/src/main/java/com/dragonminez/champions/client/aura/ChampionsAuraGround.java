/*
 * Builds a ground mesh for an aura disc lying on uneven terrain around a player. Terrain caches
 * heights relative to the feet in a 25 by 25 block table centered on the feet block. It measures
 * each cell lazily and clears the table on a world, block or feet change, or after five ticks.
 * prepare must run before card for the current position. card returns FLAT when the disc region
 * has no step deeper than FLUSH. Otherwise it clips each covered block to the disc's rotated
 * square and uploads the triangles to the shared static mesh, returning MESH, or NONE when nothing
 * was produced.
 */
package com.dragonminez.champions.client.aura;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ChampionsAuraGround {

    static final int FLAT = 0;
    static final int NONE = 1;
    static final int MESH = 2;

    static final float REACH_DISC = 1.02f;
    static final float REACH_RIM = 1.15f;

    static final int GRID = 12;
    /**
     * 25 cells per side: GRID blocks each way plus the feet block.
     */
    private static final int SIZE = 2 * GRID + 1;
    //Tolerância de altura para o chão contar como rente aos pés
    static final float FLUSH = 0.07f;
    //Queda máxima medida abaixo dos pés
    static final float DROP = 1.6f;
    static final int REFRESH_TICKS = 5;
    //Marcador de vazio: célula sem chão ao alcance, fica fora da malha
    private static final float VOID = -1000f;
    //Bloco baixo o bastante para contar como superfície mesmo sem colisão
    private static final double THIN = 0.25;

    private ChampionsAuraGround() {
    }

    /**
     * Scratch polygons shared by every cell call; clipping a quad by four planes yields at most 8
     * vertices, which fits within GRID.
     */
    private static final float[] PX = new float[GRID];
    private static final float[] PZ = new float[GRID];
    private static final float[] QX = new float[GRID];
    private static final float[] QZ = new float[GRID];
    private static BufferBuilder buffer;
    /**
     * Last uploaded mesh; a failed build leaves it unchanged.
     */
    private static VertexBuffer mesh;

    static VertexBuffer mesh() {
        return mesh;
    }

    static final class Terrain {

        /**
         * Height of each cell's surface minus feetY, indexed i * SIZE + k; NaN means not yet
         * measured.
         */
        private final float[] rel = new float[SIZE * SIZE];
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * Weak, so the cached level can still be collected.
         */
        private WeakReference<Level> measured = new WeakReference<>(null);
        private int ox;
        private int oz;
        //Tick da última medição
        private long stamp;
        private double feetY;

        /**
         * Exact disc center, updated on every prepare even when the table is kept.
         */
        private double cx;
        private double cz;

        Terrain() {
            Arrays.fill(rel, Float.NaN);
        }

        //Zera a tabela quando muda o mundo, o bloco, a altura dos pés ou passa o tempo de refresh
        void prepare(Level level, double x, double feet, double z) {
            int fx = Mth.m_14107_(x);
            int fz = Mth.m_14107_(z);
            long now = level.m_46467_();
            // With REFRESH_TICKS at 5, a table stamped at tick 100 is kept through 104 and cleared
            // at 105; a clock that goes back also clears it.
            if (level != measured.get() || fx != ox || fz != oz
                    || Math.abs(feet - feetY) > 0.01 || now - stamp >= REFRESH_TICKS || now < stamp) {
                Arrays.fill(rel, Float.NaN);
                if (level != measured.get()) measured = new WeakReference<>(level);
                ox = fx;
                oz = fz;
                stamp = now;
                feetY = feet;
            }
            cx = x;
            cz = z;
        }

        //Confere a região inteira do disco, não só a célula do centro
        int card(Level level, float lift, float r, float spin, float reach, float inner) {
            float extent = r * reach;
            // The negated test also rejects NaN; an extent past GRID - 1, for example r 10 at
            // REACH_RIM giving 11.5, falls back to a flat card.
            if (!(r > 0.001f) || extent > GRID - 1) return FLAT;

            // Block bounds of the square around the disc; cells are then filtered by their nearest
            // point.
            int x0 = Mth.m_14107_(cx - extent);
            int x1 = Mth.m_14107_(cx + extent);
            int z0 = Mth.m_14107_(cz - extent);
            int z1 = Mth.m_14107_(cz + extent);
            double e2 = (double) extent * extent;

            //Só um degrau abaixo do FLUSH dentro do disco pede malha
            boolean uneven = false;
            scan:
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    if (nearest2(x, z) < e2 && rel(level, x, z) < -FLUSH) {
                        uneven = true;
                        break scan;
                    }
                }
            }
            if (!uneven) return FLAT;
            return build(level, lift, r, spin, x0, x1, z0, z1, e2, inner) ? MESH : NONE;
        }

        private boolean build(Level level, float lift, float r, float spin, int x0, int x1, int z0, int z1,
                              double e2, float inner) {
            float c = (float) Math.cos(spin);
            float s = (float) Math.sin(spin);
            // k maps a rotated offset of plus or minus r to texture coordinates 0 and 1 around the
            // center at 0.5.
            float k = 0.5f / r;
            // Squared hole radius; -1 turns the hole test off because farthest2 is never negative.
            double hole = inner > 0f ? (double) inner * r * inner * r : -1.0;

            if (buffer == null) buffer = new BufferBuilder(16384);
            if (buffer.m_85732_()) buffer.m_85730_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);

            boolean any = false;
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    //Célula fora do disco
                    if (nearest2(x, z) >= e2) continue;
                    //Célula toda dentro do furo do miolo
                    if (farthest2(x, z) <= hole) continue;

                    float h = rel(level, x, z);
                    if (h <= VOID) continue;
                    //Degrau menor que o FLUSH fica rente aos pés
                    float y = (h >= -FLUSH ? 0f : h) + lift;
                    any |= cell(buffer, (float) (x - cx), (float) (z - cz),
                            (float) (x + 1 - cx), (float) (z + 1 - cz), y, r, c, s, k);
                }
            }

            BufferBuilder.RenderedBuffer rendered = buffer.m_231175_();
            // When no cell yields a polygon the result is released and the previous mesh is kept.
            if (!any || rendered.m_231199_()) {
                rendered.m_231200_();
                return false;
            }
            if (mesh == null) mesh = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            mesh.m_85921_();
            mesh.m_231221_(rendered);
            return true;
        }

        //Célula fora da tabela conta como chão liso
        private float rel(Level level, int x, int z) {
            int i = x - ox + GRID;
            int k = z - oz + GRID;
            if (i < 0 || k < 0 || i >= SIZE || k >= SIZE) return 0f;
            int index = i * SIZE + k;
            float v = rel[index];
            // Measured once per table and cached until prepare clears it.
            if (Float.isNaN(v)) rel[index] = v = measure(level, x, z);
            return v;
        }

        private float measure(Level level, int x, int z) {
            if (!level.m_151577_(x, z)) return 0f;
            // Scans from just above the feet down to DROP below, clamped to the world bottom; for
            // feetY 64.0 that is blocks 64, 63 and 62, and the first surface found wins.
            int top = Mth.m_14107_(feetY + FLUSH);
            int bottom = Math.max(Mth.m_14107_(feetY - DROP), level.m_141937_());
            for (int y = top; y >= bottom; y--) {
                float h = surface(level, pos.m_122178_(x, y, z), y);
                if (!Float.isNaN(h)) {
                    float d = (float) (h - feetY);
                    // A surface deeper than DROP, or none at all, gives VOID, which build skips.
                    return d < -DROP ? VOID : d;
                }
            }
            return VOID;
        }

        private double nearest2(int x, int z) {
            // Distance along each axis to the nearest point of block x to x+1, zero when the
            // center is inside; cx 0.5 and block 2 give 1.5.
            double dx = Math.max(Math.max(x - cx, cx - (x + 1)), 0.0);
            double dz = Math.max(Math.max(z - cz, cz - (z + 1)), 0.0);
            return dx * dx + dz * dz;
        }

        private double farthest2(int x, int z) {
            // Distance to the farthest corner, used to drop blocks wholly inside the hole.
            double dx = Math.max(Math.abs(x - cx), Math.abs(x + 1 - cx));
            double dz = Math.max(Math.abs(z - cz), Math.abs(z + 1 - cz));
            return dx * dx + dz * dz;
        }
    }

    //Altura da superfície no bloco, ou NaN se não houver
    private static float surface(Level level, BlockPos pos, int y) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return Float.NaN;

        float h = Float.NaN;

        //O fluido não entra no shape do bloco
        FluidState fluid = state.m_60819_();
        if (!fluid.m_76178_()) h = y + fluid.m_76155_(level, pos);

        VoxelShape shape = state.m_60808_(level, pos);
        // Shapes that are empty or do not cover most of the block leave only the fluid height,
        // which may be NaN.
        if (shape.m_83281_() || !covers(shape.m_83215_())) return h;
        double top = shape.m_83297_(Direction.Axis.Y);

        //Sem colisão só conta se for baixo
        if (top > THIN && state.m_60812_(level, pos).m_83281_()) return h;
        float surface = (float) (y + top);
        // When both exist, the higher of the fluid and the block top is used.
        return Float.isNaN(h) ? surface : Math.max(h, surface);
    }

    //O shape tem que cobrir quase a célula toda
    private static boolean covers(AABB box) {
        // Both x and z bounds must reach within 0.13 of the edges; a box spanning 0.375 to 0.625
        // fails.
        return box.f_82288_ <= 0.13 && box.f_82291_ >= 0.87
                && box.f_82290_ <= 0.13 && box.f_82293_ >= 0.87;
    }

    private static boolean cell(BufferBuilder b, float ax, float az, float bx, float bz, float y,
                                float r, float c, float s, float k) {
        float[] px = PX;
        float[] pz = PZ;
        float[] qx = QX;
        float[] qz = QZ;
        px[0] = ax;
        pz[0] = az;
        px[1] = bx;
        pz[1] = az;
        px[2] = bx;
        pz[2] = bz;
        px[3] = ax;
        pz[3] = bz;

        int n = 4;
        //Recorta a célula pelo quadrado girado do disco
        n = clip(px, pz, n, c, -s, r, qx, qz);
        n = clip(qx, qz, n, -c, s, r, px, pz);
        n = clip(px, pz, n, s, c, r, qx, qz);
        n = clip(qx, qz, n, -s, -c, r, px, pz);
        if (n < 3) return false;

        // Fan from vertex 0: n vertices give n - 2 triangles, which is valid because clipping a
        // convex quad keeps it convex.
        for (int i = 1; i + 1 < n; i++) {
            vertex(b, px[0], pz[0], y, c, s, k);
            vertex(b, px[i], pz[i], y, c, s, k);
            vertex(b, px[i + 1], pz[i + 1], y, c, s, k);
        }
        return true;
    }

    private static void vertex(BufferBuilder b, float x, float z, float y, float c, float s, float k) {
        // Texture coordinates rotate the point by spin and scale it by k, so the disc center maps
        // to 0.5, 0.5.
        b.m_5483_(x, y, z).m_7421_(0.5f + (c * x - s * z) * k, 0.5f + (s * x + c * z) * k).m_5752_();
    }

    private static int clip(float[] ix, float[] iz, int n, float a, float b, float d,
                            float[] ox, float[] oz) {
        int m = 0;
        for (int i = 0; i < n; i++) {
            int j = i + 1 == n ? 0 : i + 1;
            float di = a * ix[i] + b * iz[i] - d;
            float dj = a * ix[j] + b * iz[j] - d;
            if (di <= 0f) {
                ox[m] = ix[i];
                oz[m] = iz[i];
                m++;
            }
            //Vértice em cima da borda fica do lado de dentro e não gera corte
            if ((di < 0f && dj > 0f) || (di > 0f && dj < 0f)) {
                // t is where the edge meets the plane; di -1 and dj 1 give the midpoint.
                float t = di / (di - dj);
                ox[m] = ix[i] + (ix[j] - ix[i]) * t;
                oz[m] = iz[i] + (iz[j] - iz[i]) * t;
                m++;
            }
        }
        return m;
    }
}
