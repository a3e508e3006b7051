/*
 * Holds a whole scene as an in-memory box of block states and answers the render engine's block,
 * light, tint and shade queries for it. `ler` looks for a structure NBT first and falls back to a
 * schematic. Either loader fills a palette whose index 0 is air and a short array of palette
 * indices shifted by one, so 0 always means empty. The constructor then computes a packed sky and
 * block light array once. After that every getter only reads these arrays, and any position
 * outside the box counts as air with full sky light.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.sagarof.cena.logica.Cenario;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Um cenário inteiro como a engine de render enxerga: uma caixa de blocos indexada em
 * coordenadas locais (x + z*w + y*w*l). Lê o estrutura.nbt ou, sem ele, um .schem.
 */
final class PalcoNivel implements BlockAndTintGetter {

    /**
     * Box size along x, y and z; every array below holds exactly w*h*l cells.
     */
    final int w, h, l;
    private final BlockState[] paleta;
    private final short[] blocos; // y * (w*l) + z * w + x; 0 = ar
    /**
     * The sky level sits in the high nibble and block light in the low one, each 0..15.
     */
    private final byte[] luz; // sky<<4 | bloco, por bloco
    private final Biome bioma;

    /**
     * Light is computed here once and never again, so the box is treated as fixed after
     * construction.
     */
    private PalcoNivel(int w, int h, int l, BlockState[] paleta, short[] blocos, Biome bioma) {
        this.w = w; this.h = h; this.l = l; this.paleta = paleta; this.blocos = blocos;
        this.bioma = bioma;
        this.luz = new byte[blocos.length];
        iluminar();
    }

    /** estrutura.nbt primeiro; só sem ele vale o .schem. */
    static PalcoNivel ler(String cenario, Biome bioma) throws IOException {
        // The two structure paths are tried in order and the first stream found wins;
        // try-with-resources closes each stream even when it is null.
        for (String p : new String[] {Cenario.caminho(cenario, "estrutura.nbt"),
            Cenario.proprio(cenario, "estrutura.nbt")}) {
            try (InputStream in = PalcoNivel.class.getResourceAsStream(p)) {
                if (in != null) return estrutura(NbtIo.m_128939_(in), bioma);
            }
        }
        try (InputStream in = PalcoNivel.class.getResourceAsStream(Cenario.colagem(cenario, ".schem"))) {
            if (in != null) return schem(NbtIo.m_128939_(in), bioma);
        }
        throw new IOException("sem o modelo " + cenario);
    }

    /**
     * The product is taken in long so that, say, 2000x2000x2000 (8e9) is caught instead of
     * overflowing int; the 64M cap keeps w*h*l usable as an array length.
     */
    private static void medida(int w, int h, int l) throws IOException {
        if (w < 1 || h < 1 || l < 1 || (long) w * h * l > 64_000_000L) {
            throw new IOException("tamanho " + w + "x" + h + "x" + l);
        }
    }

    private static PalcoNivel schem(CompoundTag tag, Biome bioma) throws IOException {
        // Masking reads each stored short as unsigned, so a stored -25536 becomes 40000.
        int w = tag.m_128448_("Width") & 0xFFFF, h = tag.m_128448_("Height") & 0xFFFF;
        int l = tag.m_128448_("Length") & 0xFFFF;
        medida(w, h, l);
        CompoundTag paletaTag = tag.m_128469_("Palette");
        byte[] data = tag.m_128463_("BlockData");
        // One extra slot shifts every index up by one so slot 0 stays air; the fill leaves any
        // index the palette skips as air too.
        BlockState[] paleta = new BlockState[paletaTag.m_128440_() + 1];
        java.util.Arrays.fill(paleta, Blocks.f_50016_.m_49966_());
        for (String id : paletaTag.m_128431_()) { // estado→índice
            int idx = paletaTag.m_128451_(id);
            // Ids whose index falls outside 0..size-1 are ignored, and a repeated index keeps the
            // last id read.
            if (idx >= 0 && idx < paletaTag.m_128440_()) paleta[idx + 1] = bloco(id);
        }
        short[] blocos = new short[w * h * l];
        int p = 0;
        // One varint is decoded per cell in local index order until either the cells or the bytes
        // run out; cells left over stay 0.
        for (int n = 0; n < blocos.length && p < data.length; n++) {
            int v = 0, shift = 0;
            while (p < data.length && shift < 32) { // varint
                byte b = data[p++];
                v |= (b & 0x7F) << shift;
                shift += 7;
                // A byte whose high bit is clear ends the value, e.g. 0x96 0x01 gives 22 | (1 <<
                // 7) = 150.
                if (b >= 0) break;
            }
            // Out-of-range indices and states that are air stay 0, so a non-zero entry always
            // names a real block.
            if (v >= 0 && v < paletaTag.m_128440_() && !paleta[v + 1].m_60795_()) {
                blocos[n] = (short) (v + 1);
            }
        }
        return new PalcoNivel(w, h, l, paleta, blocos, bioma);
    }

    private static BlockState bloco(String id) {
        try {
            // Parses a state string against the block registry; any parse or runtime failure falls
            // through to the catch.
            return BlockStateParser.m_245437_(BuiltInRegistries.f_256975_.m_255303_(), id, false).f_234748_();
        } catch (CommandSyntaxException | RuntimeException e) {
            return Blocks.f_50016_.m_49966_(); // bloco desconhecido: vai como ar
        }
    }

    private static PalcoNivel estrutura(CompoundTag tag, Biome bioma) throws IOException {
        // Type 3 asks for a list of ints and type 10 for a list of compounds.
        ListTag size = tag.m_128437_("size", 3);
        ListTag paletaTag = tag.m_128437_("palette", 10);
        ListTag blocoTags = tag.m_128437_("blocks", 10);
        int w = size.m_128763_(0), h = size.m_128763_(1), l = size.m_128763_(2);
        medida(w, h, l);
        BlockState[] paleta = new BlockState[paletaTag.size() + 1];
        paleta[0] = Blocks.f_50016_.m_49966_(); // índice 0 = ar
        for (int i = 0; i < paletaTag.size(); i++) {
            paleta[i + 1] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), paletaTag.m_128728_(i));
        }
        short[] blocos = new short[w * h * l];
        for (int i = 0; i < blocoTags.size(); i++) {
            CompoundTag b = blocoTags.m_128728_(i);
            ListTag pos = b.m_128437_("pos", 3);
            int x = pos.m_128763_(0), y = pos.m_128763_(1), z = pos.m_128763_(2);
            int st = b.m_128451_("state");
            // Entries outside the box, with a bad state index or naming air are dropped; a later
            // entry at the same position overwrites an earlier one.
            if (x >= 0 && y >= 0 && z >= 0 && x < w && y < h && z < l && st >= 0 && st < paletaTag.size()
                && !paleta[st + 1].m_60795_()) {
                blocos[(y * l + z) * w + x] = (short) (st + 1);
            }
        }
        return new PalcoNivel(w, h, l, paleta, blocos, bioma);
    }

    /** Luz como a do jogo: céu (flood-fill por colunas, decai ao menos 1/bloco) + emissores. */
    private void iluminar() {
        int n = paleta.length;
        byte[] transp = new byte[n], emiss = new byte[n];
        for (int i = 0; i < n; i++) {
            // Per palette slot, light blocked (clamped 0..15) and light emitted are cached so the
            // passes below index them by the block's palette number.
            transp[i] = (byte) Math.max(0, Math.min(15,
                paleta[i].m_60739_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)));
            emiss[i] = (byte) Math.max(0, Math.min(15, paleta[i].m_60791_()));
        }
        int plano = w * l;
        ArrayDeque<Integer> fila = new ArrayDeque<>();
        // céu: 15 de cima até o primeiro bloco que barra luz, depois propaga pelos vizinhos
        byte[] sky = new byte[blocos.length];
        // A column with no light-blocking cell ends at -1. With h=10 and the first blocker at y=6,
        // cells 9, 8 and 7 get 15 and topo becomes 6.
        short[] topo = new short[plano]; // primeiro y SEM céu por coluna
        for (int c = 0; c < plano; c++) {
            int y = h - 1;
            while (y >= 0 && transp[blocos[y * plano + c]] == 0) sky[y-- * plano + c] = 15;
            topo[c] = (short) y;
        }
        // Seeds the flood: a lit cell only needs to spread sideways where a neighbour column is
        // shaded higher up. With topo 3 here and 6 next door, cells y=4..6 of this column are
        // queued.
        for (int c = 0; c < plano; c++) { // c = x + z*w
            int x = c % w, z = c / w, m = topo[c];
            if (x > 0) m = Math.max(m, topo[c - 1]);
            if (x < w - 1) m = Math.max(m, topo[c + 1]);
            if (z > 0) m = Math.max(m, topo[c - w]);
            if (z < l - 1) m = Math.max(m, topo[c + w]);
            for (int y = topo[c] + 1; y <= Math.min(h - 1, m); y++) fila.add(y * plano + c);
            // The lowest lit cell is always queued so light can also enter the blocker directly
            // below it.
            if (topo[c] + 1 < h) fila.add((topo[c] + 1) * plano + c); // topo aberto também emite pra baixo
        }
        // espalhar drains the queue, so it is empty again for the block light pass.
        espalhar(sky, fila, transp);
        byte[] bloco = new byte[blocos.length];
        for (int i = 0; i < blocos.length; i++) {
            // Emitters start at their own emission level and are queued as sources.
            if (blocos[i] != 0 && emiss[blocos[i]] > 0) {
                bloco[i] = emiss[blocos[i]];
                fila.add(i);
            }
        }
        espalhar(bloco, fila, transp);
        for (int i = 0; i < luz.length; i++) {
            luz[i] = (byte) ((sky[i] << 4) | bloco[i]);
        }
    }

    /**
     * Breadth-first spread: each cell pushes its level to up to six neighbours inside the box.
     */
    private void espalhar(byte[] nivel, ArrayDeque<Integer> fila, byte[] transp) {
        int plano = w * l;
        while (!fila.isEmpty()) {
            int idx = fila.poll();
            int v = nivel[idx];
            // At 1 or below no neighbour could receive a positive level, so the cell is skipped.
            if (v <= 1) continue;
            // Decoding the index: with w=4 and l=3 (plane 12), idx 29 gives y=2, remainder 5, x=1
            // and z=1.
            int z = idx % plano, x = z % w, y = idx / plano;
            z /= w;
            if (x > 0) um(nivel, fila, transp, idx - 1, v);
            if (x < w - 1) um(nivel, fila, transp, idx + 1, v);
            if (z > 0) um(nivel, fila, transp, idx - w, v);
            if (z < l - 1) um(nivel, fila, transp, idx + w, v);
            if (y > 0) um(nivel, fila, transp, idx - plano, v);
            if (y < h - 1) um(nivel, fila, transp, idx + plano, v);
        }
    }

    private void um(byte[] nivel, ArrayDeque<Integer> fila, byte[] transp, int idx, int v) {
        // Light drops by at least 1 per step, or by the target's light blocking if larger, so a
        // fully blocking block (15) never receives light.
        int novo = v - Math.max(1, transp[blocos[idx]]);
        // Levels only rise and are capped, so each cell is requeued only when improved and the
        // loop ends.
        if (novo > nivel[idx]) {
            nivel[idx] = (byte) novo;
            fila.add(idx);
        }
    }

    private int indice(int x, int y, int z) {
        // Returns -1 for any position outside the box; callers treat that as air.
        return (x < 0 || y < 0 || z < 0 || x >= w || y >= h || z >= l) ? -1 : (y * l + z) * w + x;
    }

    BlockState em(int x, int y, int z) {
        int i = indice(x, y, z);
        // Outside the box this returns palette slot 0, which both loaders set to air.
        return i < 0 ? paleta[0] : paleta[blocos[i]];
    }

    boolean vazio(int x, int y, int z) {
        int i = indice(x, y, z);
        return i < 0 || blocos[i] == 0;
    }

    /** Topo do bloco mais alto sob o ponto, até 0.6 acima (um degrau) e 10 abaixo; -999 sem chão. */
    double chao(double pisaX, double pisaY, double pisaZ) {
        // Scans downward from the step height to 10 below the feet, never below y=0. With feet at
        // 64.2, a slab at 64 tops at 64.5 ≤ 64.8 and is returned; a full block at 64 tops at 65,
        // is skipped, and the block at 63 gives 64.
        int cx = (int) Math.floor(pisaX), cz = (int) Math.floor(pisaZ);
        for (int y = (int) Math.floor(pisaY + 0.6); y >= Math.max(0, pisaY - 10.0); y--) {
            BlockState b = em(cx, y, cz);
            if (b.m_60795_()) continue;
            // Collision shape is taken against an empty getter at the origin, so shapes that
            // depend on neighbours use that context; blocks without collision are passed over.
            VoxelShape forma = b.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_);
            if (forma.m_83281_()) continue;
            double topo = y + forma.m_83297_(Direction.Axis.Y);
            if (topo <= pisaY + 0.6) return topo;
        }
        return -999;
    }

    // --- BlockAndTintGetter: a engine lê o mundo por aqui -------------------

    @Override
    public float m_7717_(Direction d, boolean sombra) {
        // Without shading every face gets full brightness; with it the value depends only on the
        // face direction.
        if (!sombra) return 1.0F;
        return switch (d) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    /**
     * Created with neither block nor sky light and with a chunk source that has no chunks, so
     * engine light lookups return nothing from here; rendering reads light through m_45517_
     * instead.
     */
    private final LevelLightEngine motor = new LevelLightEngine(new LightChunkGetter() {
        @Override
        public LightChunk m_6196_(int cx, int cz) {
            return null; // a luz sai de m_45517_
        }

        @Override
        public BlockGetter m_7653_() {
            return PalcoNivel.this;
        }
    }, false, false);

    @Override
    public LevelLightEngine m_5518_() {
        return motor;
    }

    @Override
    public int m_45517_(LightLayer layer, BlockPos pos) {
        int i = indice(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        // Outside the box there is full sky light and no block light.
        if (i < 0) return layer == LightLayer.SKY ? 15 : 0;
        return layer == LightLayer.SKY ? (luz[i] >> 4) & 0xF : luz[i] & 0xF;
    }

    @Override
    public int m_45524_(BlockPos pos, int sub) {
        // Block light against sky light reduced by sub, whichever is brighter.
        return Math.max(m_45517_(LightLayer.BLOCK, pos), m_45517_(LightLayer.SKY, pos) - sub);
    }

    @Override
    public int m_6171_(BlockPos pos, ColorResolver res) {
        // Without a biome the tint is plain white; otherwise the biome is sampled at x, z only.
        return bioma == null ? 0xFFFFFF : res.m_130045_(bioma, pos.m_123341_(), pos.m_123343_());
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return null; // sem entidades de bloco
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return em(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    @Override
    public int m_141928_() {
        // The local y range runs from 0 (below) to h-1.
        return h;
    }

    @Override
    public int m_141937_() {
        return 0;
    }

    /** Tem bloco nesta coluna de chunk local? */
    boolean temColuna(int cx, int cz) {
        // Chunk coordinates past the box's x or z end give empty loops and thus false.
        for (int z = cz * 16; z < Math.min(l, cz * 16 + 16); z++) {
            for (int x = cx * 16; x < Math.min(w, cx * 16 + 16); x++) {
                for (int y = 0; y < h; y++) {
                    if (blocos[(y * l + z) * w + x] != 0) return true;
                }
            }
        }
        return false;
    }

    /** Faixa de Y (minY, maxY) que o chunk cx,cz realmente usa; {h, -1} se vazio. */
    int[] faixa(int cx, int cz) {
        // Starts at h and -1 so that a chunk with no blocks comes back with min greater than max.
        int a = h, b = -1;
        for (int z = cz * 16; z < Math.min(l, cz * 16 + 16); z++) {
            for (int x = cx * 16; x < Math.min(w, cx * 16 + 16); x++) {
                for (int y = 0; y < h; y++) {
                    if (blocos[(y * l + z) * w + x] != 0) {
                        a = Math.min(a, y);
                        b = Math.max(b, y);
                    }
                }
            }
        }
        return new int[] {a, b};
    }

    @Override
    public String toString() {
        return "PalcoNivel" + java.util.Arrays.toString(new int[] {w, h, l});
    }
}
