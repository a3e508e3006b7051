/*
 * Keeps a static table of saga NPC specs under lowercase keys, with aliases that fold entity-form
 * keys onto the named masters, and turns quest JSON into placement targets. Quest objectives are
 * scanned in order. A DIMENSION objective changes the current dimension, and each objective that
 * names an NPC becomes an Alvo tied to that dimension. Each Alvo resolves to a Lugar, and
 * paraInstalar picks the sorted, deduplicated keys for one Lugar, skipping keys that place already
 * has. Further helpers build placement ids, ring offsets and angles, and decide whether an NPC may
 * be installed or released. Static initializers fill all tables once, and this class only reads
 * them afterwards.
 */
package com.dragonminez.champions.sagasuper.npcs;

import com.dragonminez.champions.cosmos.TerraDosJogadores;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class NpcsSagaTabela {

    public static final String QUEST_NPC = "dragonminez:quest_npc";
    public static final String ENTIDADE = "entity:";

    public static final String PREFIXO = "s1_";

    public static final String MODELO_GENERICO = "master_toribot";

    private NpcsSagaTabela() {}

    /**
     * Holds the key, the entity type to spawn, the quest npc id, and the model and texture names.
     * objetoDeCena is true for every cena() entry and for every fallback built by spec().
     */
    public record Spec(
            String chave,
            String entidade,
            String npcId,
            String modelo,
            String textura,

            boolean objetoDeCena) {
        /**
         * True only when the entity is the generic quest NPC type, as for npc() and cena()
         * entries; mestre() entries carry their own entity types.
         */
        public boolean questNpc() {
            return QUEST_NPC.equals(entidade);
        }
    }

    /**
     * Each place pairs a short id, which idPlacement puts into placement ids, with the dimension
     * it is resolved from.
     */
    public enum Lugar {
        TERRA("terra", "minecraft:survival_smp"),
        ESPACO("espaco", "dragonminez:space"),
        OUTRO_MUNDO("outro_mundo", "dragonminez:otherworld"),
        SAGRADO("sagrado", "dragonminez:sacredkaiplanet"),
        PLANETA("planeta", "dragonminez:planet_surface"),
        NAMEK("namek", "dragonminez:namek"),
        DEMONIO("demonio", "dragonminez:demon_realm");

        public final String id;

        public final String dimensao;

        Lugar(String id, String dimensao) {
            this.id = id;
            this.dimensao = dimensao;
        }

        public static Lugar daDimensao(String dim) {
            // Terras dos jogadores contam como TERRA; o planeta de Bills conta como ESPACO.
            if (TerraDosJogadores.eh(dim)) return TERRA;
            if ("dragonminez:planeta_bills".equals(dim)) return ESPACO;
            // Null and unknown dimensions fall through to TERRA, so every Alvo resolves to some
            // place.
            if (dim != null) for (Lugar l : values()) if (l.dimensao.equals(dim)) return l;
            return TERRA;
        }

        /**
         * Matching ignores case and surrounding spaces, so " Namek " gives NAMEK. Unlike
         * daDimensao, this returns null when nothing matches.
         */
        public static Lugar porId(String id) {
            if (id != null) for (Lugar l : values()) if (l.id.equalsIgnoreCase(id.trim())) return l;
            return null;
        }
    }

    /**
     * One NPC objective of a quest. indice is its position in the objectives array, and dimensao
     * is the dimension in force at that point, which may be null.
     */
    public record Alvo(String questKey, int indice, String tipo, String chave, String dimensao) {
        public Lugar lugar() {
            return Lugar.daDimensao(dimensao);
        }
    }

    /**
     * Insertion-ordered, so specs() lists entries in registration order. A later put with the same
     * key replaces the earlier spec.
     */
    private static final Map<String, Spec> SPECS = new LinkedHashMap<>();

    /**
     * Maps an alias key to the canonical key that normalizar returns in its place.
     */
    private static final Map<String, String> APELIDOS = new LinkedHashMap<>();

    /**
     * Masters keep an empty npc id, model and texture, and are not scene objects.
     */
    private static void mestre(String chave, String entidade) {
        SPECS.put(chave, new Spec(chave, entidade, "", "", "", false));
    }

    /**
     * Named NPCs use their own key as npc id. An empty model string is stored as given.
     */
    private static void npc(String chave, String modelo, String textura) {
        SPECS.put(chave, new Spec(chave, QUEST_NPC, chave, modelo, textura, false));
    }

    private static void cena(String chave, String modelo) {
        SPECS.put(chave, new Spec(chave, QUEST_NPC, chave, modelo, "", true));
    }

    static {

        mestre("whis", "dragonminez:master_whis");
        mestre("beerus", "dragonminez:master_beerus");
        // These aliases make the entity-form keys of the two masters resolve to the plain keys, so
        // both spellings reach the same spec.
        APELIDOS.put(ENTIDADE + "dragonminez:master_whis", "whis");
        APELIDOS.put(ENTIDADE + "dragonminez:master_beerus", "beerus");
        // These masters are registered under their prefixed keys, because no alias maps them to
        // plain ones.
        mestre(ENTIDADE + "dragonminez:bubbles", "dragonminez:bubbles");
        mestre(ENTIDADE + "dragonminez:gregory", "dragonminez:gregory");

        npc("goku", "master_goku", "");
        npc("gohan", "master_gohan", "");
        npc("vegeta", "master_vegeta", "");
        npc("piccolo", "master_piccolo", "");
        npc("krillin", "master_krillin", "");
        npc("roshi", "master_roshi", "");
        npc("trunks", "master_trunks", "");
        npc("karin", "master_karin", "");
        npc("popo", "master_popo", "");
        npc("oldkai", "master_oldkai", "");

        npc("kingkai", "master_kaiosama", "");

        npc("bulma", "", "");
        npc("videl", "", "");
        npc("shin", "", "");
        npc("namek_elder", "", "");

        npc("goten", "saga_goten", "saga_goten");
        npc("boo", "saga_buufat", "saga_buufat");

        npc("peixe_oraculo", "peixe_oraculo", "");

        // Registers eco_whis_1 to eco_whis_5 as scene objects that reuse the Whis model.
        for (int i = 1; i <= 5; i++) cena("eco_whis_" + i, "master_whis");
        // The plain keys bubbles and gregory in this list are separate entries from the
        // entity-prefixed masters registered above.
        for (String c : List.of("templo_beerus","ampulheta_1","ampulheta_2","ampulheta_3",
                "ampulheta_quarto","marco_serpente_1","marco_serpente_2","marco_serpente_3",
                "bubbles","gregory","penetra_1","penetra_2","penetra_3",
                "memoria_1","memoria_2","memoria_3","circulo_ritual",
                "pilar_universos","pilar_destruidores","pilar_anjos",
                "reator_divino","casulo_gero","anciao_demonio","arvore_raiz")) {
            cena(c, MODELO_GENERICO);
        }
    }

    /**
     * Trims, lowercases with the root locale, then applies an alias. For example, "
     * ENTITY:dragonminez:Master_Whis " becomes "whis". Null stays null.
     */
    public static String normalizar(String chave) {
        if (chave == null) return null;
        String k = chave.trim().toLowerCase(Locale.ROOT);
        return APELIDOS.getOrDefault(k, k);
    }

    /**
     * Returns null for unknown keys, whereas spec() always builds a fallback.
     */
    public static Spec specExata(String chave) {
        return SPECS.get(normalizar(chave));
    }

    /**
     * Requires a non-null key and then never returns null. An unknown entity key becomes a scene
     * spec whose entity is the part after the prefix. Any other unknown key becomes a generic
     * quest NPC with the default model.
     */
    public static Spec spec(String chave) {
        String k = normalizar(chave);
        Spec s = SPECS.get(k);
        if (s != null) return s;

        if (k.startsWith(ENTIDADE)) {
            // For example, "entity:minecraft:cow" yields entity "minecraft:cow" with an empty npc
            // id.
            return new Spec(k, k.substring(ENTIDADE.length()), "", "", "", true);
        }

        return new Spec(k, QUEST_NPC, k, MODELO_GENERICO, "", true);
    }

    public static Map<String, Spec> specs() {
        return Collections.unmodifiableMap(SPECS);
    }

    /**
     * Collects every key that resolves to this spec: the plain key unless it is itself
     * entity-prefixed, the entity form of its entity type, and every alias pointing at it. For
     * whis this gives whis and entity:dragonminez:master_whis; the alias adds the second key
     * again, and the set keeps it once.
     */
    public static Set<String> atende(Spec spec) {
        Set<String> chaves = new LinkedHashSet<>();
        if (!spec.chave().startsWith(ENTIDADE)) chaves.add(spec.chave());
        chaves.add(ENTIDADE + spec.entidade());
        for (Map.Entry<String, String> apelido : APELIDOS.entrySet()) {
            if (apelido.getValue().equals(spec.chave())) chaves.add(apelido.getKey());
        }
        return chaves;
    }

    /**
     * Keys of NPCs treated as already present in a dimension. Lookups go through terraNormalizada,
     * so player lands use the overworld set.
     */
    private static final Map<String, Set<String>> NO_MUNDO = new LinkedHashMap<>();

    static {
        NO_MUNDO.put(Lugar.TERRA.dimensao, Set.of("goku", "vegeta", "bulma", "yamcha", "gero", "cell", "babidi", "baba_earth"));
        NO_MUNDO.put("dragonminez:otherworld", Set.of("kingkai", "enma", "baba", "toribot"));
        NO_MUNDO.put("dragonminez:sacredkaiplanet", Set.of("oldkai"));
        NO_MUNDO.put("dragonminez:namek", Set.of("guru", "frieza"));
    }

    public static boolean noMundo(String dim, String chave) {
        String k = normalizar(chave);
        // With no dimension, the answer is whether any dimension lists the key.
        if (dim == null) {
            for (Set<String> s : NO_MUNDO.values())
                if (s.contains(k)) return true;
            return false;
        }
        return NO_MUNDO.getOrDefault(terraNormalizada(dim), Set.of()).contains(k);
    }

    static String terraNormalizada(String dim) {
        return TerraDosJogadores.eh(dim) ? Lugar.TERRA.dimensao : dim;
    }

    /**
     * Places where an NPC needs no placement; paraInstalar skips these keys.
     */
    private static final Map<String, Set<String>> JA_NO_LUGAR = new LinkedHashMap<>();

    static {
        JA_NO_LUGAR.put("dragonminez:otherworld", Set.of("kingkai"));
        JA_NO_LUGAR.put("dragonminez:sacredkaiplanet", Set.of("oldkai"));
    }

    /**
     * lugar must be non-null. Keys are normalized first, so alias spellings match too.
     */
    public static boolean jaNoLugar(Lugar lugar, String chave) {
        return JA_NO_LUGAR.getOrDefault(lugar.dimensao, Set.of()).contains(normalizar(chave));
    }

    /**
     * Fixed x, y, z offsets for scene objects in the planeta_bills dimension, keyed like specs.
     * The published map is read-only.
     */
    public static final Map<String, int[]> PLANETA_BILLS;
    static {
        Map<String, int[]> m = new LinkedHashMap<>();
        m.put("templo_beerus", new int[]{0, 0, 39});

        m.put("ampulheta_1", new int[]{0, 0, -8});
        m.put("ampulheta_2", new int[]{7, 0, 4});
        m.put("ampulheta_3", new int[]{-7, 0, 4});
        m.put("ampulheta_quarto", new int[]{-13, 129, 10});

        m.put("peixe_oraculo", new int[]{-3, -13, 72});

        m.put("eco_whis_1", new int[]{-68, -13, -15});
        m.put("eco_whis_2", new int[]{42, -11, 44});
        m.put("eco_whis_3", new int[]{105, -14, 114});
        m.put("eco_whis_4", new int[]{0, -12, 58});
        m.put("eco_whis_5", new int[]{-10, 128, 19});
        PLANETA_BILLS = Collections.unmodifiableMap(m);
    }

    /**
     * The four objective types that name an NPC, which are exactly the ones chaveDe turns into
     * keys.
     */
    public static boolean tipoComNpc(String type) {
        return "TALK_TO".equals(type) || "DELIVER".equals(type)
                || "CHANNEL".equals(type) || "INTERACT".equals(type);
    }

    /**
     * INTERACT refers to an entity type, which is prefixed and normalized, so entity
     * dragonminez:master_whis becomes whis. The other three types use npcId. Blank or missing ids,
     * and any other type, give null and so produce no target.
     */
    public static String chaveDe(String type, String npcId, String entity) {

        if ("INTERACT".equals(type)) {
            return entity == null || entity.isBlank() ? null : normalizar(ENTIDADE + entity);
        }
        if ("TALK_TO".equals(type) || "DELIVER".equals(type) || "CHANNEL".equals(type)) {
            return npcId == null || npcId.isBlank() ? null : normalizar(npcId);
        }
        return null;
    }

    /**
     * The starting dimension comes from the requirements block. Each DIMENSION objective replaces
     * it, so later NPC objectives inherit the most recent one. Non-object entries are skipped but
     * still advance the index, so indice always matches the array position.
     */
    public static List<Alvo> alvosDoJson(String questKey, JsonObject questJson) {
        List<Alvo> out = new ArrayList<>();
        String dimAtual = questJson.has("requirements") && questJson.get("requirements").isJsonObject()
                ? dimensaoDe(questJson.getAsJsonObject("requirements"))
                : null;
        if (!questJson.has("objectives") || !questJson.get("objectives").isJsonArray()) return out;
        JsonArray objs = questJson.getAsJsonArray("objectives");
        for (int i = 0; i < objs.size(); i++) {
            if (!objs.get(i).isJsonObject()) continue;
            JsonObject o = objs.get(i).getAsJsonObject();
            String type = str(o, "type");

            if ("DIMENSION".equals(type)) {
                dimAtual = str(o, "dimension");
                continue;
            }
            String chave = chaveDe(type, str(o, "npcId"), str(o, "entity"));
            if (chave != null) out.add(new Alvo(questKey, i, type, chave, dimAtual));
        }
        return out;
    }

    /**
     * Searches depth-first: a DIMENSION node returns its own dimension; otherwise the first nested
     * condition that yields one wins.
     */
    static String dimensaoDe(JsonObject req) {
        if (req == null) return null;
        if ("DIMENSION".equals(str(req, "type"))) return str(req, "dimension");
        if (req.has("conditions") && req.get("conditions").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("conditions")) {
                if (!e.isJsonObject()) continue;
                String d = dimensaoDe(e.getAsJsonObject());
                if (d != null) return d;
            }
        }
        return null;
    }

    /**
     * A missing or non-primitive field gives null instead of throwing.
     */
    private static String str(JsonObject o, String campo) {
        return o.has(campo) && o.get(campo).isJsonPrimitive() ? o.get(campo).getAsString() : null;
    }

    public static boolean missaoDaSaga(String questKey) {
        return questKey != null && (questKey.startsWith("beerus_") || questKey.startsWith("rof_"));
    }

    /**
     * Returns the normalized keys of the targets in this place, deduplicated and sorted
     * alphabetically so placement order does not depend on quest order.
     */
    public static List<String> paraInstalar(Lugar lugar, List<Alvo> alvos) {
        Set<String> chaves = new LinkedHashSet<>();
        for (Alvo a : alvos) {
            if (a.lugar() != lugar) continue;
            if (jaNoLugar(lugar, a.chave())) continue;
            chaves.add(normalizar(a.chave()));
        }
        List<String> ordenado = new ArrayList<>(chaves);
        Collections.sort(ordenado);
        return ordenado;
    }

    public static String idPlacement(Lugar lugar, String chave) {
        // For example, NAMEK with entity:dragonminez:bubbles gives
        // s1_namek_tipo_dragonminez_bubbles.
        return PREFIXO + lugar.id + "_" + normalizar(chave).replace(ENTIDADE, "tipo_").replace(':', '_');
    }

    // Distribui os índices em anéis concêntricos de 8, 16, 24... posições; anéis ímpares ficam defasados.
    public static double[] anel(int indice) {
        int anel = 0;
        int inicio = 0;
        // Skips whole rings until the index falls inside one. For index 10, ring 0 covers 0 to 7,
        // so inicio becomes 8 and anel becomes 1; 10 is below 24, so the loop stops.
        while (indice >= inicio + 8 * (anel + 1)) {
            inicio += 8 * (anel + 1);
            anel++;
        }
        int capacidade = 8 * (anel + 1);
        int posAnel = indice - inicio;
        // The radius grows by 3 per ring from 4. Continuing index 10: capacity 16, position 2,
        // radius 7, angle 2π·2/16 + π/16 = 5π/16.
        double raio = 4 + 3.0 * anel;
        double angulo = (2.0 * Math.PI * posAnel / capacidade) + (anel % 2 == 1 ? Math.PI / capacidade : 0);
        return new double[]{raio * Math.cos(angulo), raio * Math.sin(angulo)};
    }

    public static float yawParaAncora(double x, double z) {
        // Uses atan2(x, -z) in degrees, so an offset of (0, -1) gives 0 and (1, 0) gives 90.
        return (float) Math.toDegrees(Math.atan2(x, -z));
    }

    public enum Instalar { OK, OUTRA_DIMENSAO, NO_PLANETA, NAVIO }

    /**
     * Checks run in order. Being in planeta_bills blocks first. Next comes a dimension mismatch,
     * where a null dimAlvo means the place's own dimension. NAVIO applies only on TERRA when
     * ligado is true and aNave is false.
     */
    public static Instalar podeInstalar(Lugar lugar, String dimAtual, String dimAlvo,
                                         boolean ligado, boolean aNave) {
        if ("dragonminez:planeta_bills".equals(dimAtual)) return Instalar.NO_PLANETA;
        String alvo = dimAlvo != null ? dimAlvo : lugar.dimensao;
        if (dimAtual == null || !dimAtual.equals(alvo)) return Instalar.OUTRA_DIMENSAO;
        if (lugar == Lugar.TERRA && ligado && !aNave) return Instalar.NAVIO;
        return Instalar.OK;
    }

    public static boolean liberar(boolean instalado, boolean completa, long desde, long agora, long espera) {
        // True only for an installed, incomplete entry with a positive start time whose wait has
        // elapsed. A negative espera counts as zero. For example, desde 100, agora 150 and espera
        // 60 give false, since 50 < 60.
        return instalado && !completa && desde > 0 && (agora - desde) >= Math.max(0, espera);
    }
}
