/*
 * Decides which blocks leave an arena structure and sanitizes its NBT in place. remover and casa
 * match a block id and its tags against id or "#tag" lists, while propriedades, secar and placa
 * work out per-state changes. sanear makes two passes: first over the palette, computing per-index
 * flags (remove, clear nbt, dried) and rewriting properties; then over the blocks, which use those
 * flags through their state index. It then replaces the block list, empties the entities and
 * returns a Saida summary, whose removal positions are packed by chave.
 */
package com.dragonminez.champions.arenas.comum;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Decide o que sai de uma estrutura de arena e saneia o NBT dela.
 */
public final class ArenasSaneamento {

    private ArenasSaneamento() {}

    /**
     * Sai sempre, com ou sem comunidade.
     */
    public static final List<String> REMOVER_SEMPRE = List.of(
        "minecraft:tnt",
        "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
        "minecraft:structure_block", "minecraft:jigsaw", "minecraft:structure_void",
        "minecraft:spawner", "minecraft:hopper", "minecraft:dropper", "minecraft:dispenser",
        "minecraft:piston", "minecraft:sticky_piston", "minecraft:piston_head", "minecraft:moving_piston",
        "minecraft:observer", "minecraft:nether_portal", "minecraft:end_portal", "minecraft:end_gateway",
        "minecraft:fire", "minecraft:soul_fire", "minecraft:respawn_anchor", "minecraft:sculk_shrieker"
    );

    /**
     * Entries starting with "#" match by tag through casa; this list only applies when comunidade
     * is true.
     */
    public static final List<String> REMOVER_COMUNIDADE = List.of(
        // Dano.
        "minecraft:lava", "minecraft:lava_cauldron", "minecraft:magma_block", "minecraft:cactus",
        "minecraft:sweet_berry_bush", "minecraft:wither_rose", "minecraft:campfire", "minecraft:soul_campfire",
        "minecraft:powder_snow", "minecraft:pointed_dripstone",
        // Redstone e mecanismos.
        "minecraft:redstone_wire", "minecraft:repeater", "minecraft:comparator", "minecraft:redstone_torch",
        "minecraft:redstone_wall_torch", "minecraft:redstone_block", "minecraft:lever", "#minecraft:buttons",
        "#minecraft:pressure_plates", "#minecraft:wooden_pressure_plates", "minecraft:stone_pressure_plate",
        "minecraft:polished_blackstone_pressure_plate", "minecraft:light_weighted_pressure_plate",
        "minecraft:heavy_weighted_pressure_plate", "minecraft:tripwire", "minecraft:tripwire_hook",
        "minecraft:daylight_detector", "minecraft:sculk_sensor", "minecraft:calibrated_sculk_sensor",
        "minecraft:target", "minecraft:note_block", "#minecraft:rails",
        // Contentores e outros.
        "minecraft:chest", "minecraft:trapped_chest", "minecraft:ender_chest", "minecraft:barrel",
        "#minecraft:shulker_boxes", "minecraft:furnace", "minecraft:blast_furnace", "minecraft:smoker",
        "minecraft:brewing_stand", "minecraft:jukebox", "minecraft:beacon", "minecraft:conduit",
        "minecraft:barrier"
    );

    /**
     * Blocos de agua, removidos em comunidade quando {@code tirarAgua}.
     */
    public static final List<String> AGUA = List.of(
        "minecraft:water", "minecraft:bubble_column", "minecraft:kelp", "minecraft:kelp_plant",
        "minecraft:seagrass", "minecraft:tall_seagrass");

    /**
     * Chaves de NBT que indicam itens guardados: um bloco com alguma delas perde o nbt inteiro, como contentor.
     */
    public static final List<String> NBT_COM_ITENS = List.of(
        "Items", "Item", "item", "RecordItem", "Book", "LootTable");

    /**
     * O bloco sai: se casa com {@code sempre}, ou em comunidade se casa com {@code soComunidade}.
     */
    public static boolean remover(String id, Collection<String> tags, boolean comunidade,
                                  Collection<String> sempre, Collection<String> soComunidade) {
        // A null id returns early because, with tags present, a "#tag" entry in casa could
        // otherwise still match it.
        if (id == null) {
            return false;
        }
        // The always list is checked first, so a block on both lists is removed even outside
        // comunidade.
        if (casa(id, tags, sempre)) {
            return true;
        }
        return comunidade && casa(id, tags, soComunidade);
    }

    /**
     * Entradas: "minecraft:id" (exacto) ou "#minecraft:tag" (por tag).
     */
    public static boolean casa(String id, Collection<String> tags, Collection<String> lista) {
        // A null list matches nothing.
        if (lista == null) {
            return false;
        }
        for (String e : lista) {
            // Null or blank entries are skipped and the rest are trimmed, so " #minecraft:rails "
            // still works as a tag entry.
            if (e == null || e.isBlank()) {
                continue;
            }
            String t = e.trim();
            // For tag entries only the tag set is consulted: "#minecraft:buttons" matches when
            // tags contains "minecraft:buttons", whatever the id.
            if (t.startsWith("#")) {
                if (tags != null && tags.contains(t.substring(1))) {
                    return true;
                }
            } else if (t.equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Com waterlogged=true devolve uma copia com waterlogged=false; senao devolve o mesmo mapa.
     */
    public static Map<String, String> secar(Map<String, String> props) {
        // Only the exact string "true" triggers drying; returning the same instance otherwise lets
        // sanear detect a change by identity (sem != novo).
        if (props == null || !"true".equals(props.get("waterlogged"))) {
            return props;
        }
        // The copy keeps key order and leaves the caller's map untouched.
        Map<String, String> r = new LinkedHashMap<>(props);
        r.put("waterlogged", "false");
        return r;
    }

    public static boolean placa(String id, Collection<String> tags) {
        if (tags != null && (tags.contains("minecraft:all_signs") || tags.contains("minecraft:signs")
                || tags.contains("minecraft:all_hanging_signs"))) {
            return true;
        }
        // The suffix test also catches ids without sign tags, e.g. "minecraft:oak_wall_sign" or
        // "minecraft:oak_hanging_sign".
        return id != null && id.endsWith("_sign");
    }

    public static Map<String, String> propriedades(String id, Map<String, String> props) {
        // Only maps whose persistent key exists and is not "true" are considered; the unchanged
        // map is returned as the same instance, which sanear compares against to decide on writing
        // back.
        if (props != null && props.containsKey("persistent") && !"true".equals(props.get("persistent"))) {
            // Folhas (ou blocos com distance) passam a persistent=true para nao decairem; devolve uma copia.
            boolean folha = (id != null && id.endsWith("_leaves")) || props.containsKey("distance");
            if (!folha) {
                return props;
            }
            Map<String, String> r = new LinkedHashMap<>(props);
            r.put("persistent", "true");
            return r;
        }
        return props;
    }

    /**
     * Resumo do saneamento: blocos mantidos e o que foi removido, limpo ou seco.
     */
    public record Saida(int blocos, Map<String, Integer> removidos, Map<Long, String> ondeRemovido,
                        int conteineres, int nbtLimpos, int secos, int abelhas) {
        /**
         * Sums the per-id counts, e.g. {hopper=2, tnt=3} gives 5.
         */
        public int totalRemovidos() {
            int n = 0;
            for (int v : removidos.values()) {
                n += v;
            }
            return n;
        }
    }

    /**
     * Regras do saneamento. {@code comunidade} agrava; {@code removerSempre} sai sempre; {@code removerComunidade},
     * {@code tirarAgua} e {@code limparNbt} so contam em comunidade. Listas null viram vazias.
     */
    public record Regras(boolean comunidade, Collection<String> removerSempre, Collection<String> removerComunidade,
                         boolean tirarAgua, Collection<String> limparNbt) {
        /**
         * Null lists become List.of(), so sanear passes them on without further null handling.
         */
        public Regras {
            removerSempre = removerSempre == null ? List.of() : removerSempre;
            removerComunidade = removerComunidade == null ? List.of() : removerComunidade;
            limparNbt = limparNbt == null ? List.of() : limparNbt;
        }
        /**
         * With comunidade false, only the given list removes blocks; tirarAgua, limparNbt and the
         * community list are all ignored.
         */
        public static Regras staff(Collection<String> sempre) {
            return new Regras(false, sempre, List.of(), false, List.of());
        }
    }

    /**
     * Saneia in place o NBT da estrutura (palette, blocks, entities) e devolve o resumo. {@code tagsDaPaleta} diz as
     * tags de cada entrada da paleta; {@code conteinerEm} diz se ha contentor na posicao {x, y, z}.
     */
    public static Saida sanear(CompoundTag nbt, Regras regras, IntFunction<Collection<String>> tagsDaPaleta,
                               Predicate<int[]> conteinerEm) {
        // Flag arrays are sized to the palette because each block refers to its palette entry by
        // the integer in "state".
        ListTag paleta = nbt.m_128437_("palette", 10);
        int n = paleta.size();
        boolean[] remover = new boolean[n];
        boolean[] limparNbt = new boolean[n];
        boolean[] seco = new boolean[n];
        String[] ids = new String[n];
        for (int i = 0; i < n; i++) {
            CompoundTag st = paleta.m_128728_(i);
            String id = st.m_128461_("Name");
            ids[i] = id;
            // Without a tag function, every state has no tags, so only exact-id entries can match.
            Collection<String> tags = tagsDaPaleta == null ? List.of() : tagsDaPaleta.apply(i);
            // Water goes only when both comunidade and tirarAgua are set, and AGUA is matched by
            // exact id, not by tag.
            remover[i] = remover(id, tags, regras.comunidade(), regras.removerSempre(), regras.removerComunidade())
                || (regras.comunidade() && regras.tirarAgua() && AGUA.contains(id));
            // Removed states skip property rewriting, since all their blocks are dropped in the
            // second pass.
            if (remover[i]) {
                continue;
            }
            // In comunidade, signs always get their nbt cleared, along with anything on the
            // limparNbt list.
            limparNbt[i] = regras.comunidade() && (placa(id, tags) || casa(id, tags, regras.limparNbt()));
            if (!st.m_128425_("Properties", 10)) {
                continue;
            }
            CompoundTag props = st.m_128469_("Properties");
            Map<String, String> mp = new LinkedHashMap<>();
            // Every property value is read as a string so the map helpers can compare
            // "true"/"false".
            for (String k : props.m_128431_()) {
                mp.put(k, props.m_128461_(k));
            }
            // Drying is applied to the result of propriedades, so a waterlogged leaf can become
            // both persistent and dry.
            Map<String, String> novo = propriedades(id, mp);
            if (regras.comunidade() && regras.tirarAgua()) {
                Map<String, String> sem = secar(novo);
                seco[i] = sem != novo;
                novo = sem;
            }
            // Writing back overwrites only existing keys, because both helpers copy the map and
            // change values without adding keys.
            if (novo != mp) {
                for (Map.Entry<String, String> e : novo.entrySet()) {
                    props.m_128359_(e.getKey(), e.getValue());
                }
            }
        }
        ListTag lista = nbt.m_128437_("blocks", 10);
        ListTag mantidos = new ListTag();
        Map<String, Integer> removidos = new TreeMap<>();
        Map<Long, String> onde = new HashMap<>();
        int conteineres = 0;
        int limpos = 0;
        int secos = 0;
        int abelhas = 0;
        for (int i = 0; i < lista.size(); i++) {
            CompoundTag b = lista.m_128728_(i);
            int st = b.m_128451_("state");
            ListTag pos = b.m_128437_("pos", 3);
            int x = pos.m_128763_(0);
            int y = pos.m_128763_(1);
            int z = pos.m_128763_(2);
            // A block whose state index falls outside the palette is neither kept nor counted in
            // removidos.
            if (st < 0 || st >= n) {
                continue;
            }
            if (remover[st]) {
                // removidos is a TreeMap, so the summary lists ids alphabetically.
                removidos.merge(ids[st], 1, Integer::sum);
                // Two removed blocks at the same position keep only the last id.
                onde.put(chave(x, y, z), ids[st]);
                continue;
            }
            // Counts blocks, not palette states, so ten blocks sharing one dried state add ten.
            if (seco[st]) {
                secos++;
            }
            if (b.m_128425_("nbt", 10)) {
                CompoundTag dados = b.m_128469_("nbt");
                // Esvazia as abelhas guardadas (Bees) e conta-as.
                if (dados.m_128425_("Bees", 9)) {
                    abelhas += dados.m_128437_("Bees", 10).size();
                    dados.m_128365_("Bees", new ListTag());
                }
                // The container test runs first, so a block that holds items and is also on the
                // clear list counts only as a container.
                if (temItens(dados) || (conteinerEm != null && conteinerEm.test(new int[]{x, y, z}))) {
                    // Contentor: o nbt sai inteiro, nao so a chave dos itens.
                    b.m_128473_("nbt");
                    conteineres++;
                } else if (limparNbt[st] || (regras.comunidade() && dados.m_128441_("CustomName"))) {
                    b.m_128473_("nbt");
                    limpos++;
                }
            }
            // Blocks with cleared nbt are still kept; only removed-state and out-of-range blocks
            // disappear.
            mantidos.add(b);
        }
        nbt.m_128365_("blocks", mantidos);
        // Entities are discarded whatever the rules.
        nbt.m_128365_("entities", new ListTag());
        return new Saida(mantidos.size(), removidos, onde, conteineres, limpos, secos, abelhas);
    }

    /**
     * Null data has no items; otherwise any single key from NBT_COM_ITENS is enough.
     */
    public static boolean temItens(CompoundTag dados) {
        if (dados == null) {
            return false;
        }
        for (String k : NBT_COM_ITENS) {
            if (dados.m_128441_(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Packs each coordinate's low 21 bits: z in bits 0-20, y in 21-41, x in 42-62. For example,
     * chave(1, 2, 3) = 4398046511104 + 4194304 + 3 = 4398050705411; values outside
     * -1048576..1048575 wrap.
     */
    public static long chave(int x, int y, int z) {
        return (x & 0x1FFFFFL) << 42 | (y & 0x1FFFFFL) << 21 | (z & 0x1FFFFFL);
    }
}
