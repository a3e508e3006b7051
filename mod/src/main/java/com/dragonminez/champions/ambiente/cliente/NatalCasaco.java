/*
 * Builds and draws a snow layer that follows the real blocks around a spawn origin, in a local
 * frame turned by a giro. `montar` runs under a time budget. It refreshes the world key, drops far
 * tiles, then walks outward ring by ring over 16x16-column tiles, building each mesh with
 * `NatalCasacoMalha.construir` through a `MundoCliente` reader that maps local coordinates to the
 * world. Each tile's quads go into its own `VertexBuffer`. `desenhar` binds one shader, sets the
 * shared uniforms once, then draws each tile in view, changing only the matrix and offset between
 * draws. All state is static and shared: `TILES`, `G`, `omX`/`omY`/`omZ`, `dY` and `leitor` are
 * written by `montar` and read by `desenhar`.
 */
package com.dragonminez.champions.ambiente.cliente;

import com.dragonminez.champions.ambiente.comum.NatalCasacoMalha;
import com.dragonminez.champions.ambiente.comum.NatalEstado;
import com.dragonminez.champions.ambiente.comum.NatalGiro;
import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/**
 * O casaco de neve: um manto de malha que amolda os blocos de verdade, montado quad a quad a partir do
 * formato real de cada bloco.
 */
public final class NatalCasaco {

    private NatalCasaco() {}

    /** Luz de verdade: a luz do ceu entra na assinatura e a montagem espera o mundo assentar. Desliga com
     * -Ddragonminez.natal.casaco.luz=false. */
    static final boolean LUZ = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.natal.casaco.luz", "true"));

    /**
     * Wall-clock milliseconds when the wait for the level began; 0 means no wait is in progress.
     */
    static long luzEsperaDesde;
    /**
     * Failure counter; `falha` logs only when it is a multiple of 200 before the increment.
     */
    static int avisos;
    /**
     * Statistics: quads and tiles from the last `desenhar`, and the time spent in the last
     * `montar` in milliseconds.
     */
    public static int ultimosQuads;
    public static int ultimosTiles;
    public static double ultimoMontarMs;

    /** Um retalho de 16x16 colunas do mundo, com a sua malha na GPU. */
    static final class Ladrilho {
        /**
         * Tile position in units of 16 local columns, so the tile covers local columns tx*16 to
         * tx*16+15.
         */
        final int tx, tz;
        /**
         * Null when the last build produced no quads; `desenhar` skips such tiles.
         */
        VertexBuffer vbo;
        int quads;
        /**
         * Value of `MundoCliente.assinatura` when the mesh was last built; a new, different value
         * triggers a rebuild.
         */
        long assinatura;
        /**
         * Time of the last build or signature check, used to space rechecks 4 s apart.
         */
        long verificadoMs;

        Ladrilho(int tx, int tz) {
            this.tx = tx;
            this.tz = tz;
        }
    }

    /**
     * Keyed by `chave(tx, tz)`; holds every tile built for the current world key.
     */
    static final Map<Long, Ladrilho> TILES = new HashMap<>();
    static final List<Ladrilho> VISIVEIS = new ArrayList<>();

    /**
     * One builder shared by all tile builds, created on first use with 65536 bytes.
     */
    static BufferBuilder bb;

    // deslocamento entre o local do manto e o mundo, e o giro em uso.
    static int dY, omX, omY, omZ;
    /**
     * Replaced by `montar` whenever the world key changes; the reader's `wx`/`wz` and `desenhar`
     * read it.
     */
    static NatalGiro G = NatalGiro.NENHUM;

    /** Identidade do que esta montado: dimensao + origem do spawn + giro. */
    static String chaveMundo = "";
    /**
     * Compared by reference, so an equal but distinct dimension object only rebuilds `chaveTexto`;
     * the `equals` test against `chaveMundo` then sees no change.
     */
    static Object chaveDim;
    static final double[] chaveO = new double[3];
    /**
     * Because `chaveMundo` starts empty, the first `montar` always builds the key text regardless
     * of this start value.
     */
    static int chaveGiro = -1;
    static String chaveTexto = "";

    /**
     * Packs tx into the high 32 bits and tz into the low 32; masking tz keeps a negative tz from
     * sign-extending over tx, e.g. tx=1, tz=-1 gives 0x00000001FFFFFFFF.
     */
    static long chave(int tx, int tz) {
        return ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
    }

    /**
     * Closes every GPU buffer and forgets the key and the reader, so the next `montar` rebuilds
     * the frame and all tiles from scratch.
     */
    static void soltar() {
        for (Ladrilho t : TILES.values()) {
            if (t.vbo != null) t.vbo.close();
        }
        TILES.clear();
        VISIVEIS.clear();
        chaveMundo = "";
        leitor = null;
    }

    // leitura do mundo, remapeada para o local do manto.

    static final class MundoCliente implements NatalCasacoMalha.Mundo {

        /**
         * The level read from; `montar` recreates the reader when a different level object
         * arrives.
         */
        final ClientLevel L;
        /**
         * One mutable position reused by every lookup; what `em` returns is overwritten by the
         * next lookup.
         */
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        /** Mares de vidro: centro (x, z) e raio de cada area onde vidro conta como agua. */
        final float[] mares;

        /** A margem: distancia de cada coluna de agua ate a terra, numa grade de 48x48 em volta do ladrilho,
         * limitada a 15. */
        final byte[] margem = new byte[48 * 48];
        /**
         * Local column of margem[0]; `prepararMargem` sets it 16 columns before the tile corner,
         * so the grid covers the tile plus 16 columns on each side.
         */
        int mx0, mz0;

        MundoCliente(ClientLevel L) {
            this.L = L;
            mares = new float[]{270.0F + NatalGl.origemX, 0.0F + NatalGl.origemZ, 112.0F,
                -205.0F + NatalGl.origemX, -205.0F + NatalGl.origemZ, 100.0F};
        }

        /**
         * Maps a local column through the giro to world x/z and shifts y by `dY`, writing into the
         * shared `p`.
         */
        BlockPos.MutableBlockPos em(int x, int y, int z) {
            return p.m_122178_(wx(x, z), y + dY, wz(x, z));
        }

        /** Coordenadas do mundo de uma coluna local, pelo giro. */
        static int wx(int lx, int lz) {
            // Removes the local origin `omX`/`omZ`, turns the offset by the giro, then adds `G`'s
            // base x; static because it only reads static state.
            return G.bx + NatalGiro.rx(G.giro, lx - omX, lz - omZ);
        }

        static int wz(int lx, int lz) {
            return G.bz + NatalGiro.rz(G.giro, lx - omX, lz - omZ);
        }

        BlockState bs(int x, int y, int z) {
            return L.m_8055_(em(x, y, z));
        }

        /**
         * True only for five specific block types, and only inside one of the circles; compares
         * squared distance to squared radius, e.g. 100 columns from the first centre gives 10000
         * <= 12544, inside.
         */
        boolean marDeVidro(BlockState s, int x, int z) {
            Block b = s.m_60734_();
            if (b != Blocks.f_50211_ && b != Blocks.f_50209_ && b != Blocks.f_50207_
                    && b != Blocks.f_50147_ && b != Blocks.f_50058_) return false;
            for (int i = 0; i < mares.length; i += 3) {
                float dx = x - mares[i], dz = z - mares[i + 1];
                if (dx * dx + dz * dz <= mares[i + 2] * mares[i + 2]) return true;
            }
            return false;
        }

        static boolean agua(BlockState s) {
            // Needs both a liquid block and a fluid with the water tag, so a non-liquid block
            // holding water does not count.
            return s.m_60734_() instanceof LiquidBlock && s.m_60819_().m_205070_(FluidTags.f_13131_);
        }

        static boolean semNeve(BlockState s) {
            Block b = s.m_60734_();
            return b == Blocks.f_50681_ || b == Blocks.f_50682_ || b == Blocks.f_50141_
                    || b == Blocks.f_50701_ || b == Blocks.f_50126_ || b == Blocks.f_50354_
                    || b == Blocks.f_50568_ || b == Blocks.f_49991_ || b == Blocks.f_50083_
                    || b == Blocks.f_50084_ || b == Blocks.f_50450_;
        }

        /**
         * Order of tests decides ties: air 0, then water or glass sea 4 before the leaves tag 3
         * before the no-snow list 5; otherwise an empty shape is 0 and a shape test picks 1 or 2.
         */
        @Override
        public int tipo(int x, int y, int z) {
            BlockState s = bs(x, y, z);
            if (s.m_60795_()) return 0;
            if (agua(s) || marDeVidro(s, x, z)) return 4;
            if (s.m_204336_(BlockTags.f_13035_)) return 3;
            if (semNeve(s)) return 5;
            VoxelShape v = s.m_60808_(L, p);
            if (v.m_83281_()) return 0;
            return Block.m_49916_(v) ? 1 : 2;
        }

        @Override
        public double[] caixas(int x, int y, int z) {
            // The block state is first turned into the local frame so the boxes line up with local
            // axes; each box adds six values in field order, and an empty shape gives an empty
            // array.
            List<AABB> bx = NatalGiro.estadoParaLocal(bs(x, y, z), G.giro).m_60808_(L, p).m_83299_();
            double[] r = new double[bx.size() * 6];
            for (int i = 0; i < bx.size(); i++) {
                AABB b = bx.get(i);
                r[i * 6] = b.f_82288_;
                r[i * 6 + 1] = b.f_82289_;
                r[i * 6 + 2] = b.f_82290_;
                r[i * 6 + 3] = b.f_82291_;
                r[i * 6 + 4] = b.f_82292_;
                r[i * 6 + 5] = b.f_82293_;
            }
            return r;
        }

        @Override
        public double alturaLiquido(int x, int y, int z) {
            // Water reports 0.875 of a block, anything else a full 1.0.
            return agua(bs(x, y, z)) ? 0.875 : 1.0;
        }

        @Override
        public boolean faceSolida(int x, int y, int z) {
            BlockState s = bs(x, y, z);
            // folhas nunca contam como face solida.
            return !s.m_204336_(BlockTags.f_13035_) && s.m_60804_(L, p);
        }

        @Override
        public int luzBloco(int x, int y, int z) {
            return L.m_45517_(LightLayer.BLOCK, em(x, y, z));
        }

        @Override
        public int luzCeu(int x, int y, int z) {
            return L.m_45517_(LightLayer.SKY, em(x, y, z));
        }

        @Override
        public int topo(int x, int z) {
            // -1000 marks an unloaded column; callers test for it with <= -1000 or > -1000.
            if (!carregado(x, z)) return -1000;
            return L.m_6924_(Heightmap.Types.MOTION_BLOCKING, wx(x, z), wz(x, z)) - dY;
        }

        @Override
        public boolean carregado(int x, int z) {
            // Chunk coordinates come from an arithmetic shift, which floors negatives: world x -1
            // gives chunk -1.
            return L.m_7232_(wx(x, z) >> 4, wz(x, z) >> 4);
        }

        @Override
        public int minY() {
            return L.m_141937_() - dY;
        }

        @Override
        public double margem(int x, int z) {
            // Columns outside the 48x48 window read as 0.0, the same as water touching land.
            int mX = x - mx0, mZ = z - mz0;
            return mX < 0 || mZ < 0 || mX >= 48 || mZ >= 48 ? 0.0 : margem[mZ * 48 + mX];
        }

        @Override
        public boolean cascata(int x, int y, int z) {
            BlockState s = bs(x, y, z);
            // Same test as code 4 in `tipo`.
            return agua(s) || marDeVidro(s, x, z);
        }

        @Override
        public boolean planta(int x, int y, int z) {
            return bs(x, y, z).m_60734_() instanceof BushBlock;
        }

        /** Calcula a margem de um ladrilho antes da malha: busca em largura pelos quatro vizinhos, a partir das
         * colunas de agua que tocam terra. */
        void prepararMargem(int cx, int cz) {
            // Unloaded columns are skipped and stay non-water; a column is water when the block
            // just under its top is water or glass sea.
            mx0 = cx - 16;
            mz0 = cz - 16;
            boolean[] ehAgua = new boolean[48 * 48];
            boolean temAgua = false;
            for (int z = 0; z < 48; z++)
                for (int x = 0; x < 48; x++) {
                    int wx = mx0 + x, wz = mz0 + z;
                    int ty = topo(wx, wz);
                    if (ty <= -1000) continue;
                    BlockState s = bs(wx, ty - 1, wz);
                    if (agua(s) || marDeVidro(s, wx, wz)) {
                        ehAgua[z * 48 + x] = true;
                        temAgua = true;
                    }
                }
            // Cleared before the early return so no values from the previous tile survive on dry
            // tiles.
            Arrays.fill(margem, (byte) 0);
            if (!temAgua) return;
            int[] fila = new int[48 * 48];
            int ini = 0, fim = 0;
            for (int i = 0; i < ehAgua.length; i++) {
                if (!ehAgua[i]) continue;
                // 15 is the cap: water with no land within reach keeps 15, as does grid-edge
                // water, since neighbours outside the grid are ignored.
                margem[i] = 15;
                // colunas de agua com vizinho em terra dentro da grade comecam a busca com zero.
                int x = i % 48, z = i / 48;
                boolean bordaN = false;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    int nx = x + d[0], nz = z + d[1];
                    if (nx >= 0 && nz >= 0 && nx < 48 && nz < 48 && !ehAgua[nz * 48 + nx]) bordaN = true;
                }
                if (bordaN) {
                    margem[i] = 0;
                    fila[fim++] = i;
                }
            }
            // Breadth-first from the distance-0 seeds: each cell offers best+1 to water neighbours
            // holding more, e.g. seed 0, next column 1, then 2. Cells are reached in order of
            // distance, so each enters the queue at most once and 48*48 slots suffice.
            while (ini < fim) {
                int i = fila[ini++];
                int x = i % 48, z = i / 48;
                byte best = margem[i];
                // Cells at the cap do not spread further.
                if (best >= 15) continue;
                int[][] viz = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                for (int[] d : viz) {
                    int nx = x + d[0], nz = z + d[1];
                    if (nx < 0 || nz < 0 || nx >= 48 || nz >= 48) continue;
                    int ni = nz * 48 + nx;
                    if (!ehAgua[ni] || margem[ni] <= best + 1) continue;
                    margem[ni] = (byte) (best + 1);
                    fila[fim++] = ni;
                }
            }
        }

        /** Assinatura barata: topo + bloco sob o topo de cada coluna (e a luz do ceu no topo, com LUZ). */
        long assinatura(int cx, int cz) {
            // A 31-multiplier hash over the 256 columns in row order; long overflow simply wraps.
            // Two different worlds can collide, in which case a changed tile is not rebuilt.
            long h = 1125899906842597L;
            for (int z = 0; z < 16; z++)
                for (int x = 0; x < 16; x++) {
                    int ty = topo(cx + x, cz + z);
                    h = 31 * h + ty;
                    if (ty > -1000) {
                        h = LUZ ? 31 * (31 * h + Block.m_49956_(bs(cx + x, ty - 1, cz + z)))
                                + luzCeu(cx + x, ty, cz + z)
                                : 31 * h + Block.m_49956_(bs(cx + x, ty - 1, cz + z));
                    }
                }
            return h;
        }
    }

    /**
     * Cached reader kept between calls; NaN origins never equal a real origin, so the first
     * comparison always recreates it.
     */
    static MundoCliente leitor;
    // o leitor e recriado quando a origem muda.
    static float leitorOrigemX = Float.NaN;
    static float leitorOrigemZ = Float.NaN;

    /**
     * `budgetNs` is measured from entry, including key and eviction work; every exit records
     * `ultimoMontarMs`.
     */
    static void montar(ClientLevel level, NatalEstado st, long budgetNs) {
        long t0 = System.nanoTime();
        NatalGl.lerMundo();
        final int giro = NatalGiro.giro(st.yaw);
        ResourceLocation dim = level.m_46472_().m_135782_();
        // o texto da chave so e recriado quando algo muda.
        if (dim != chaveDim || st.origemSpawn[0] != chaveO[0] || st.origemSpawn[1] != chaveO[1]
                || st.origemSpawn[2] != chaveO[2] || giro != chaveGiro || chaveMundo.isEmpty()) {
            chaveDim = dim;
            chaveO[0] = st.origemSpawn[0];
            chaveO[1] = st.origemSpawn[1];
            chaveO[2] = st.origemSpawn[2];
            chaveGiro = giro;
            chaveTexto = level.m_46472_().m_135782_() + "|" + st.origemSpawn[0] + "," + st.origemSpawn[1] + "," + st.origemSpawn[2] + "|" + giro;
        }
        String chave = chaveTexto;
        // On a new key everything is dropped; the frame is rebuilt from the floored spawn origin,
        // and `dY` converts local y to world y for all reader lookups.
        if (!chave.equals(chaveMundo)) {
            soltar();
            chaveMundo = chave;
            G = new NatalGiro(Math.floor(st.origemSpawn[0]), Math.floor(st.origemSpawn[1]),
                    Math.floor(st.origemSpawn[2]), giro);
            omX = Math.round(NatalGl.origemX);
            omY = Math.round(NatalGl.origemY);
            omZ = Math.round(NatalGl.origemZ);
            dY = G.by - omY;
        }

        Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Render distance is capped at 12 tiles, e.g. a distance of 16 gives rings 0 to 12, at
        // most 25x25 tiles.
        int D = Math.min(Minecraft.m_91087_().f_91066_.m_193772_(), 12);
        // posicao da camera no local do manto, em ladrilhos.
        double[] loja = G.paraLocal(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        double lx = loja[0] + omX, lz = loja[2] + omZ;
        // Floors so negative positions land in the right tile: lx = -0.5 gives cx = -1.
        int cx = (int) Math.floor(lx / 16.0);
        int cz = (int) Math.floor(lz / 16.0);
        double R = NatalGl.raioArea + 12.0F;
        // recria o leitor quando o mundo ou a origem mudam.
        if (leitor == null || leitor.L != level || leitorOrigemX != NatalGl.origemX || leitorOrigemZ != NatalGl.origemZ) {
            leitor = new MundoCliente(level);
            leitorOrigemX = NatalGl.origemX;
            leitorOrigemZ = NatalGl.origemZ;
        }
        MundoCliente client = leitor;

        // solta os retalhos que sairam da grade.
        Iterator<Ladrilho> it = TILES.values().iterator();
        while (it.hasNext()) {
            Ladrilho t = it.next();
            if (Math.abs(t.tx - cx) > D + 2 || Math.abs(t.tz - cz) > D + 2) {
                if (t.vbo != null) t.vbo.close();
                it.remove();
            }
        }

        long agora = System.currentTimeMillis();
        // com LUZ, enquanto o mundo nao esta pronto, espera ate 2 s antes de montar.
        if (LUZ && !level.m_194173_()) {
            if (luzEsperaDesde == 0L) luzEsperaDesde = agora;
            if (agora - luzEsperaDesde < 2000L) {
                ultimoMontarMs = (System.nanoTime() - t0) / 1e6;
                return;
            }
        } else luzEsperaDesde = 0L;
        // Rings go outward, so the nearest tiles are built first when the budget runs out; ring r
        // keeps only the cells with Chebyshev distance r, which is 8r tiles for r > 0.
        for (int ring = 0; ring <= D; ring++)
            for (int dx = -ring; dx <= ring; dx++)
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    // The budget is checked before each tile, so a single tile's build can run
                    // past it.
                    if (System.nanoTime() - t0 > budgetNs) {
                        ultimoMontarMs = (System.nanoTime() - t0) / 1e6;
                        return;
                    }
                    int ttx = cx + dx, ttz = cz + dz;
                    int bx = ttx * 16, bz = ttz * 16;
                    // so ladrilhos dentro da area e com os chunks carregados.
                    double ddx = bx + 8 - NatalGl.origemX;
                    double ddz = bz + 8 - NatalGl.origemZ;
                    if (ddx * ddx + ddz * ddz > (R + 12.0) * (R + 12.0)) continue;
                    // Only two opposite corners of the tile are checked for loaded chunks.
                    if (!client.carregado(bx, bz) || !client.carregado(bx + 15, bz + 15)) continue;
                    Ladrilho t = TILES.get(chave(ttx, ttz));
                    if (t != null) {
                        // ladrilho existente: reverifica a cada 4 s e so refaz se a assinatura mudou.
                        if (agora - t.verificadoMs < 4000L) continue;
                        t.verificadoMs = agora;
                        if (client.assinatura(bx, bz) == t.assinatura) continue;
                    } else {
                        t = new Ladrilho(ttx, ttz);
                        TILES.put(chave(ttx, ttz), t);
                    }
                    malha(client, t, agora);
                }
        ultimoMontarMs = (System.nanoTime() - t0) / 1e6;
    }

    // --- malha ---

    static void malha(MundoCliente client, Ladrilho t, long agora) {
        int bx = t.tx * 16, bz = t.tz * 16;
        // The margin must be ready before `construir`, since the reader's `margem` reads that
        // grid.
        client.prepararMargem(bx, bz);
        t.assinatura = client.assinatura(bx, bz);
        t.verificadoMs = agora;

        if (bb == null) bb = new BufferBuilder(65536);
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);

        final double R = NatalGl.raioArea + 12.0F;
        // Keeps a column when its centre lies within R of the origin, e.g. R = 112 and a column
        // 112 east gives ddx = 112.5, outside.
        int quads = NatalCasacoMalha.construir(client, t.tx, t.tz, (ax, az) -> {
            double ddx = ax - NatalGl.origemX + 0.5;
            double ddz = az - NatalGl.origemZ + 0.5;
            return ddx * ddx + ddz * ddz <= R * R;
        }, (px, py, pz, ox, oz, u0, v0, u1, v1, nx, ny, nz, ao, luz) -> bb
                .m_5483_((float) px, (float) py, (float) pz)
                .m_6122_(ox * 16 & 0xFF, oz & 0xFF, ao & 0xFF, luz & 0xFF)
                .m_7421_((float) u0, (float) v0)
                .m_7120_((int) Math.round(u1 * 16.0), (int) Math.round(v1 * 16.0))
                .m_5601_((float) nx, (float) ny, (float) nz).m_5752_());

        BufferBuilder.RenderedBuffer rb = bb.m_231175_();
        // The old buffer is closed before `quads` is updated, so a rebuild that yields nothing
        // leaves the tile without a buffer.
        if (t.vbo != null) {
            t.vbo.close();
            t.vbo = null;
        }
        t.quads = quads;
        // A new static buffer is made only when quads were produced and the finished buffer passes
        // its check; otherwise the finished buffer is released instead.
        if (quads > 0 && !rb.m_231199_()) {
            t.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            t.vbo.m_85921_();
            t.vbo.m_231221_(rb);
            VertexBuffer.m_85931_();
        } else {
            rb.m_231200_();
        }
    }

    // --- o desenho: um shader so, mapas partilhados, um draw por retalho ---

    static void desenhar(Frustum frustum) {
        // Draws nothing until a shader exists, tiles are built and the client state is available.
        ShaderInstance shader = NatalGl.CASACO;
        if (shader == null || TILES.isEmpty()) return;
        NatalEstado st = NatalCliente.estado();
        if (st == null) return;
        NatalGl.Vista v = NatalGl.V;
        int mapas = NatalGl.mapas();
        Minecraft mc = Minecraft.m_91087_();
        // Paired with the call in the `finally` block, which runs even if drawing throws.
        mc.f_91063_.m_109154_().m_109896_();
        shader.m_173350_("Mapas", mapas);

        NatalGiro gm = NatalCliente.giro();
        NatalGl.u(shader, "Labio", new float[]{(float) NatalQuadro.labio});
        NatalGl.u(shader, "Pingente", new float[]{(float) NatalQuadro.pingente});
        NatalGl.u(shader, "Centro", NatalGl.f3(gm.relLocal(0.5, 1.6, 0.5, v.cx, v.cy, v.cz)));
        NatalGl.u(shader, "CamLocal", NatalGl.f3(gm.paraLocal(v.cx, v.cy, v.cz)));
        // o sol abaixo do horizonte e espelhado para cima.
        float l = NatalQuadro.sol[1] >= 0.0F ? 1.0F : -1.0F;
        float sx = NatalQuadro.sol[0] * l, sy = NatalQuadro.sol[1] * l, sz = NatalQuadro.sol[2] * l;
        NatalGl.u(shader, "SolDir", NatalGl.f3(gm.vetorParaLocal(sx, sy, sz)));
        NatalGl.u(shader, "Frente", new float[]{(float) NatalQuadro.frente});
        NatalGl.u(shader, "VelFrente", new float[]{(float) NatalQuadro.velFrente});
        NatalGl.u(shader, "Neve", new float[]{(float) NatalQuadro.neve});
        NatalGl.u(shader, "Altura", new float[]{(float) NatalQuadro.altura});
        NatalGl.u(shader, "Lago", new float[]{(float) NatalQuadro.lago});
        // tempo em ciclo de uma hora.
        NatalGl.u(shader, "Tempo", new float[]{(float) (NatalQuadro.relogio % 3600.0)});
        NatalGl.u(shader, "Dia", new float[]{(float) NatalQuadro.dia});
        NatalGl.u(shader, "Gelo", new float[]{1.0F});
        NatalGl.u(shader, "Opacidade", new float[]{(float) NatalQuadro.k});
        NatalGl.u(shader, "S", new float[]{(float) NatalQuadro.S});
        // a area em volta da origem, relativa a camera no local do giro.
        double[] ca = gm.relLocal(0.0, 0.0, 0.0, v.cx, v.cy, v.cz);
        NatalGl.u(shader, "Area", (float) ca[0], (float) ca[2], NatalGl.raioArea, 0.0F);
        NatalGl.u(shader, "MapasEsc", NatalGl.origemX, NatalGl.origemZ, 1.0F / NatalGl.W, 1.0F / NatalGl.L);
        NatalGl.u(shader, "Veios", NatalQuadro.veios);
        NatalGl.neblina(shader);
        ChampionsBlend.translucent(() -> shader);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        // sem escrita de profundidade, com polygon offset para a malha nao brigar com o chao.
        RenderSystem.depthMask(false);
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1.5F, -2.0F);
        RenderSystem.disableCull();

        int quads = 0, tiles = 0;
        // Becomes true once the full uniform upload has run for the first drawn tile; the
        // `finally` block releases the shader only in that case.
        boolean primeiro = false;
        Uniform projUni = shader.f_173308_;
        Uniform offUni = shader.m_173348_("Desloc");
        try {
            // The single static scratch matrix is overwritten for each tile, so the draws share
            // one instance.
            Matrix4f mvNova = MV;
            Matrix4f base = NatalGl.vistaGirada(G);
            // Tile heights are not tracked, so the culling box spans a fixed -64 to +128 around
            // the spawn origin y.
            double baseY = baseY(st);
            for (Ladrilho t : TILES.values()) {
                if (t.vbo == null) continue;
                // caixa do ladrilho no mundo, para o frustum.
                paraMundo(G, t.tx * 16 - omX, -omY, t.tz * 16 - omZ, CA);
                paraMundo(G, t.tx * 16 + 16 - omX, -omY, t.tz * 16 + 16 - omZ, CB);
                double minX = Math.min(CA[0], CB[0]), maxX = Math.max(CA[0], CB[0]);
                double minZ = Math.min(CA[2], CB[2]), maxZ = Math.max(CA[2], CB[2]);
                if (frustum != null && !frustum.m_113029_(new AABB(minX - 1, baseY - 64, minZ - 1,
                        maxX + 1, baseY + 128, maxZ + 1))) continue;

                // translacao do ladrilho relativa a camera, no local girado.
                int ig = NatalGiro.inverso(G.giro);
                double rx = CA[0] - v.cx, ry = CA[1] - v.cy, rz = CA[2] - v.cz;
                float tx = (float) NatalGiro.rx(ig, rx, rz);
                float ty = (float) ry;
                float tz = (float) NatalGiro.rz(ig, rx, rz);
                mvNova.set(base).translate(tx, ty, tz);
                if (!primeiro) {
                    // primeiro retalho desenhado: aplica o shader inteiro.
                    NatalGl.u(shader, "Desloc", tx, ty, tz);
                    aplicarUmaVez(shader, mvNova, v.proj);
                    primeiro = true;
                } else {
                    // os demais so atualizam a matriz e o deslocamento.
                    if (projUni != null) {
                        // After the first tile only the per-tile matrix and offset are re-sent;
                        // every other uniform keeps the values from the first upload.
                        projUni.m_5679_(mvNova);
                        projUni.m_85633_();
                    }
                    if (offUni != null) {
                        offUni.m_5889_(tx, ty, tz);
                        offUni.m_85633_();
                    }
                }
                t.vbo.m_85921_();
                t.vbo.m_166882_();
                quads += t.quads;
                tiles++;
            }
            // Unbinds once after the loop rather than after each draw.
            VertexBuffer.m_85931_();
        } finally {
            // Restores polygon offset, culling and depth writes even on failure, so later
            // rendering is not left with this pass's state.
            if (primeiro) shader.m_173362_();
            RenderSystem.polygonOffset(0, 0);
            RenderSystem.disablePolygonOffset();
            RenderSystem.enableCull();
            RenderSystem.depthMask(true);
            mc.f_91063_.m_109154_().m_109891_();
        }
        ultimosQuads = quads;
        ultimosTiles = tiles;
    }

    /**
     * The spawn origin's y, used as the base height of the culling boxes.
     */
    static double baseY(NatalEstado st) {
        return st.origemSpawn[1];
    }

    // scratch reutilizado a cada desenho.
    static final Matrix4f MV = new Matrix4f();
    static final double[] CA = new double[3];
    static final double[] CB = new double[3];
    // as unidades de textura do shader.
    static final String[] SAMPLERS = {"Sampler0", "Sampler1", "Sampler2", "Sampler3", "Sampler4",
            "Sampler5", "Sampler6", "Sampler7", "Sampler8", "Sampler9", "Sampler10", "Sampler11"};

    /** O canto de um ladrilho (local) no mundo real, pelo giro. */
    static void paraMundo(NatalGiro gm, double lx, double ly, double lz, double[] out) {
        // Turns about the column centre (subtract 0.5, turn, add 0.5), so a local corner lands on
        // a world block corner for any giro.
        double x0 = lx - 0.5, z0 = lz - 0.5;
        out[0] = gm.ox + 0.5 + NatalGiro.rx(gm.giro, x0, z0);
        out[1] = gm.oy + ly;
        out[2] = gm.oz + 0.5 + NatalGiro.rz(gm.giro, x0, z0);
    }

    /**
     * Aplica ao shader os samplers e os uniforms padrao do RenderSystem, com a model-view e a projecao dadas.
     */
    static void aplicarUmaVez(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
        // Binds samplers 0 to 11 from the matching `RenderSystem` texture slots; each standard
        // uniform is set only when the shader declares it, and the shader is applied last. The
        // model-view goes into the same uniform `desenhar` updates per tile.
        for (int i = 0; i < SAMPLERS.length; i++) shader.m_173350_(SAMPLERS[i], RenderSystem.getShaderTexture(i));
        if (shader.f_173308_ != null) shader.f_173308_.m_5679_(modelView);
        if (shader.f_173309_ != null) shader.f_173309_.m_5679_(projection);
        if (shader.f_200956_ != null) shader.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
        if (shader.f_173312_ != null) shader.f_173312_.m_5941_(RenderSystem.getShaderColor());
        if (shader.f_267422_ != null) shader.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
        if (shader.f_173315_ != null) shader.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
        if (shader.f_173316_ != null) shader.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
        if (shader.f_173317_ != null) shader.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
        if (shader.f_202432_ != null) shader.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
        if (shader.f_173310_ != null) shader.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
        if (shader.f_173319_ != null) shader.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
        if (shader.f_173311_ != null) {
            Window w = Minecraft.m_91087_().m_91268_();
            shader.f_173311_.m_7971_(w.m_85441_(), w.m_85442_());
        }
        RenderSystem.setupShaderLights(shader);
        shader.m_173363_();
    }

    static void falha(Throwable t) {
        // The post-increment logs the first failure, then every 200th (counts 0, 200, 400, ...).
        if (avisos++ % 200 == 0) NatalGl.LOG.warn("[Natal] the snow coat failed: {}", t.toString());
    }
}
