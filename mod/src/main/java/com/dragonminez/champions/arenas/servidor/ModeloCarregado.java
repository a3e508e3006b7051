package com.dragonminez.champions.arenas.servidor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * O conteudo de um {@code estrutura.nbt} ja pronto para o motor: uma PALETA unica
 * (a mesma serve todos os pedacos), blocos quebrados em PEDACOS por coluna 16x16 e,
 * em cada pedaco, um {@link StructureTemplate} montado pelo construtor ({@code m_246595_}).
 *
 * Tambem sobe o DataVersion com o {@link DataFixers} e sorteia a amostra de verificacao.
 * E IMUTAVEL.
 */
public final class ModeloCarregado {

    /** Uma faixa de blocos contida numa coluna de 16x16. */
    public record Pedaco(int cx, int cz, int minY, int maxY, StructureTemplate molde, int blocos) {
        /** Caixa-delimitadora (mundo) desta coluna, ja deslocada pela origem da arena. */
        public BoundingBox caixaMundo(BlockPos origem) {
            // The piece origin is the arena origin plus 16 blocks per column index, so cx = 2
            // starts 32 blocks along X; the box always spans the full 16 columns in X and Z, but
            // only minY..maxY in height.
            int x0 = origem.m_123341_() + cx * 16;
            int z0 = origem.m_123343_() + cz * 16;
            return new BoundingBox(x0, origem.m_123342_() + minY,
                    z0, x0 + 15, origem.m_123342_() + maxY, z0 + 15);
        }
    }

    /** Uma amostra de verificacao: posicao (local) e o estado do modelo la (nulo = tinha de ser ar). */
    public record Amostra(int x, int y, int z, BlockState estado) {}

    public final String id;
    public final String hash;
    public final int tamX;
    public final int tamY;
    public final int tamZ;
    public final List<Pedaco> pedacos;
    public final List<Amostra> amostras;
    public final int blocos;

    private ModeloCarregado(String id, String hash, int tamX, int tamY, int tamZ,
                            List<Pedaco> pedacos, List<Amostra> amostras, int blocos) {
        this.id = id;
        this.hash = hash;
        this.tamX = tamX;
        this.tamY = tamY;
        this.tamZ = tamZ;
        this.pedacos = Collections.unmodifiableList(pedacos);
        this.amostras = Collections.unmodifiableList(amostras);
        this.blocos = blocos;
    }

    /* ---------------- montagem a partir do NBT no disco ---------------- */

    /** Tabelas de blocos do jogo, para resolver os nomes da paleta em estados. */
    public static HolderGetter<Block> blocos() {
        return BuiltInRegistries.f_256975_.m_255303_();
    }

    /** Sobe o DataVersion do NBT ate a versao de dados deste jogo (Mojang DataFixerUpper). */
    public static CompoundTag atualizar(CompoundTag nbt) {
        int atual = SharedConstants.m_183709_().m_183476_().m_193006_();
        // A tag without DataVersion is treated as version 500 and runs the fixers from there.
        int versao = NbtUtils.m_264487_(nbt, 500);
        // Tags at the current version or newer are returned as the same instance, not fixed.
        if (versao >= atual) return nbt;
        return DataFixTypes.STRUCTURE.m_264218_(DataFixers.m_14512_(), nbt, versao);
    }

    /** Hash do conteudo (primeiros 64 bits do SHA-256). */
    public static String hash(CompoundTag nbt) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream(64 * 1024);
            try (DataOutputStream out = new DataOutputStream(b)) {
                NbtIo.m_128941_(nbt, out);
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(b.toByteArray());
            StringBuilder sb = new StringBuilder(16);
            // Eight bytes give 16 hex characters. The & 0xFF turns a byte of -1 into "ff"; without
            // it, the sign would spread into the formatted value.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", digest[i] & 0xFF));
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("hash do modelo", e);
        }
    }

    /** A lista de paleta do NBT (singular ou a primeira das paletas alternativas). */
    static ListTag paleta(CompoundTag nbt) {
        if (nbt.m_128425_("palettes", 9)) {
            ListTag ps = nbt.m_128437_("palettes", 9);
            // An empty palettes list gives an empty palette, so montar drops every block, because
            // no state index can be in range.
            return ps.isEmpty() ? new ListTag() : ps.m_128744_(0);
        }
        return nbt.m_128437_("palette", 10);
    }

    static int[] pos(CompoundTag bloco) {
        ListTag p = bloco.m_128437_("pos", 3);
        return new int[]{p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)};
    }

    /**
     * Monta o modelo a partir do NBT ja atualizado, em pedacos de ate {@code blocosPorPedaco} blocos
     * (minimo 64), com {@code amostras} amostras de verificacao.
     */
    public static ModeloCarregado montar(String id, String hash, CompoundTag nbt,
                                          int blocosPorPedaco, int amostras) {
        ListTag tam = nbt.m_128437_("size", 3);
        int tamX = tam.m_128763_(0), tamY = tam.m_128763_(1), tamZ = tam.m_128763_(2);
        HolderGetter<Block> blocos = blocos();
        ListTag paleta = paleta(nbt);
        BlockState[] estados = new BlockState[paleta.size()];
        for (int i = 0; i < estados.length; i++) {
            estados[i] = NbtUtils.m_247651_(blocos, paleta.m_128728_(i));
        }

        ListTag lista = nbt.m_128437_("blocks", 10);
        int dataVersion = NbtUtils.m_264487_(nbt, SharedConstants.m_183709_().m_183476_().m_193006_());

        // agrupa por coluna de 16x16
        Map<Long, List<CompoundTag>> colunas = new TreeMap<>();
        List<CompoundTag> todos = new ArrayList<>(lista.size());
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag b = lista.m_128728_(i);
            int[] p = pos(b);
            // Blocks outside the declared size are dropped. This keeps every kept coordinate
            // non-negative, so the column key halves and the 21-bit fields in chave() start from
            // 0.
            if (p[0] < 0 || p[1] < 0 || p[2] < 0 || p[0] >= tamX || p[1] >= tamY || p[2] >= tamZ) continue;
            int st = b.m_128451_("state");
            if (st < 0 || st >= estados.length) continue; // palco referencia estado fora da paleta
            // Column X goes in the high 32 bits and column Z in the low 32. The mask stops Z's
            // sign from spreading over X. For example, x=37, z=5 gives cx=2, cz=0, so the key is
            // 2<<32. Because the map is a TreeMap, columns are visited in cx-then-cz order, so
            // piece order is always the same.
            long chave = ((long) (p[0] >> 4) << 32) | ((p[2] >> 4) & 0xFFFFFFFFL);
            colunas.computeIfAbsent(chave, k -> new ArrayList<>()).add(b);
            todos.add(b);
        }

        // Sorting by Y first means each slice taken below covers a contiguous band of heights. X
        // and Z break ties so the order is the same on every load.
        Comparator<CompoundTag> ordem = Comparator
                .comparingInt((CompoundTag b) -> pos(b)[1])
                .thenComparingInt(b -> pos(b)[0])
                .thenComparingInt(b -> pos(b)[2]);

        List<Pedaco> pedacos = new ArrayList<>();
        // The floor of 64 also keeps the slice step positive; with a step of zero or less, the
        // loop below would never end.
        int max = Math.max(64, blocosPorPedaco);
        for (Map.Entry<Long, List<CompoundTag>> e : colunas.entrySet()) {
            int cx = (int) (e.getKey() >> 32);
            // The int cast keeps only the low 32 bits, which hold cz.
            int cz = (int) e.getKey().longValue();
            List<CompoundTag> col = e.getValue();
            col.sort(ordem);
            // fatias de até `max` blocos (ja ordenadas por Y -> as fatias ficam contiguas em Y)
            for (int ini = 0; ini < col.size(); ini += max) {
                List<CompoundTag> parte = col.subList(ini, Math.min(col.size(), ini + max));
                CompoundTag t = new CompoundTag();
                // Every piece carries the full size and the full palette, so the "state" index in
                // each copied block tag still points at the same palette entry and needs no
                // renumbering.
                t.m_128365_("size", tam.m_6426_());
                t.m_128365_("palette", paleta.m_6426_());
                ListTag bl = new ListTag();
                int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
                for (CompoundTag b : parte) {
                    bl.add(b);
                    int y = pos(b)[1];
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
                t.m_128365_("blocks", bl);
                t.m_128365_("entities", new ListTag());
                t.m_128405_("DataVersion", dataVersion);
                StructureTemplate molde = new StructureTemplate();
                molde.m_246595_(blocos, t);
                pedacos.add(new Pedaco(cx, cz, minY, maxY, molde, parte.size()));
            }
        }

        return new ModeloCarregado(id, hash, tamX, tamY, tamZ, pedacos,
                sortear(hash, todos, estados, tamX, tamY, tamZ, amostras), todos.size());
    }

    /**
     * A amostra de verificacao: {@code n} blocos do PROPRIO palco mais algumas amostras do AR
     * (dentro da caixa do modelo, para deteccao de extra). E deterministica por hash do conteudo.
     */
    static List<Amostra> sortear(String hash, List<CompoundTag> blocos, BlockState[] estados,
                                  int tamX, int tamY, int tamZ, int n) {
        List<Amostra> r = new ArrayList<>();
        if (n <= 0) return r;
        // The seed comes from the content hash, so the same structure always gives the same
        // samples. A null hash uses seed 0.
        Random rnd = new Random(hash == null ? 0L : hash.hashCode());
        Set<Long> ocupadas = new HashSet<>(blocos.size() * 2);
        for (CompoundTag b : blocos) {
            int[] p = pos(b);
            ocupadas.add(chave(p[0], p[1], p[2]));
        }
        // amostras do palco (a maior parte)
        if (blocos.size() <= n) {
            for (CompoundTag b : blocos) {
                int[] p = pos(b);
                r.add(new Amostra(p[0], p[1], p[2], estados[b.m_128451_("state")]));
            }
        } else {
            Set<Integer> vistos = new HashSet<>();
            while (vistos.size() < n) {
                int i = rnd.nextInt(blocos.size());
                if (!vistos.add(i)) continue;
                CompoundTag b = blocos.get(i);
                int[] p = pos(b);
                r.add(new Amostra(p[0], p[1], p[2], estados[b.m_128451_("state")]));
            }
        }
        // algumas amostras de AR (um terco), para pegar blocos extras no ar
        long volume = (long) tamX * tamY * tamZ;
        if (volume > ocupadas.size()) {
            int ar = Math.max(1, n / 3);
            int tentativas = 0;
            // Tries are capped at n*4, so a nearly full box cannot loop forever. For example, n=30
            // asks for 10 air samples with at most 120 tries, and it may return fewer.
            while (ar > 0 && tentativas++ < n * 4) {
                // nextInt needs a positive bound, which is why each size has a floor of 1.
                int x = rnd.nextInt(Math.max(1, tamX)), y = rnd.nextInt(Math.max(1, tamY)),
                        z = rnd.nextInt(Math.max(1, tamZ));
                if (ocupadas.contains(chave(x, y, z))) continue;
                r.add(new Amostra(x, y, z, null));
                ar--;
            }
        }
        return r;
    }

    static long chave(int x, int y, int z) {
        // Each axis gets 21 bits, so coordinates 0..2097151 give distinct keys. Larger values wrap
        // and can collide.
        return ((x & 0x1FFFFFL) << 42) | ((y & 0x1FFFFFL) << 21) | (z & 0x1FFFFFL);
    }
}
