/*
 * Loads per-saga presentation profiles from JSON resources and builds the Info views that the
 * mission screens and the HUD tracker read. recarregar lists the resources, parses each object
 * through ler, cor, str and mapa, and then replaces the volatile perfis map in a single
 * assignment. info and infoOuParalela resolve a "saga:quest" key against that map and the client
 * quest registry, and compute the quest's position inside its arc. Readers always see one complete
 * map, either the previous one or the new one.
 */
package com.dragonminez.champions.missoes.cliente;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;

/**
 * Perfis de apresentação das missões, lidos de {@code assets/<ns>/missoes/<saga>.json} a cada recarga de
 * recursos. Um perfil dá a cor da saga, os arcos (faixas de quests), os retratos e, por missão, falas,
 * música, chegada e ambiente. Os textos são chaves de tradução:
 * {@code missoes.<saga>.nome}, {@code missoes.<saga>.arco.<id>} e {@code missoes.<saga>.<quest>.(titulo|momento|codice|fecho|fala.<i>)}.
 */
public final class MissoesPerfis {
    private static final Logger LOG = LogUtils.getLogger();
    /** Cor de quem não tem perfil. */
    public static final int COR_PADRAO = 0xEB9B7D;

    /**
     * Replaced as a whole by recarregar and never changed in place, so a reader on another thread
     * never sees a half-filled set. It starts empty, so every lookup returns null until the first
     * reload.
     */
    private static volatile Map<String, Perfil> perfis = Map.of();

    private MissoesPerfis() {}

    /** Um arco: as quests de {@code de} até {@code ate} (inclusive) da saga. */
    public record Arco(String id, int de, int ate, int cor) {
        public boolean contem(int quest) {
            // Both bounds are inclusive: de 3 and ate 5 cover quests 3, 4 and 5, and an arc with
            // ate below de covers nothing.
            return quest >= de && quest <= ate;
        }

        public String chaveNome(String chavePerfil) {
            // Built on Perfil.chave(); for saga "x" and arc "a" this gives "missoes.x.arco.a".
            return chavePerfil + ".arco." + id;
        }
    }

    /** O que o perfil diz de uma missão. */
    public record Missao(String retrato, Map<String, String> retratos, List<String> falas, String falanteFecho,
                         String musica, String chegada, String ambiente, String retratoCodice) {}

    /** O perfil de uma saga. */
    public record Perfil(String saga, int cor, List<Arco> arcos, Map<Integer, Missao> missoes,
                         Map<String, String> retratos) {
        /** Prefixo das chaves de texto da saga. */
        public String chave() {
            return "missoes." + saga;
        }

        public String chaveNome() {
            return chave() + ".nome";
        }

        /** O arco que contém a quest; null fora de todos. */
        public Arco arcoDe(int quest) {
            // Arcs are tested in file order, so when ranges overlap the first arc listed wins.
            for (Arco a : arcos) if (a.contem(quest)) return a;
            return null;
        }
    }

    /** Tudo que as telas precisam de uma missão (de saga ou paralela). */
    public static final class Info {
        private final String questKey;
        private final Saga saga;
        private final Quest quest;
        private final Perfil perfil;
        private final Missao missao;
        private final Arco arco;
        private final int indice;
        private final int total;

        Info(String questKey, Saga saga, Quest quest, Perfil perfil, Missao missao, Arco arco, int indice, int total) {
            this.questKey = questKey;
            this.saga = saga;
            this.quest = quest;
            this.perfil = perfil;
            this.missao = missao;
            this.arco = arco;
            this.indice = indice;
            this.total = total;
        }

        public String questKey() { return questKey; }
        public Saga saga() { return saga; }
        public Quest quest() { return quest; }
        /** Id numérico da quest na saga (0 nas paralelas). */
        public int n() { return quest == null || perfil == null ? 0 : quest.getId(); }
        public boolean ehParalela() { return perfil == null; }
        public Arco arco() { return arco; }
        public int indice() { return indice; }
        public int total() { return total; }

        /**
         * The arc's colour takes priority over the saga colour, and side quests, which have no
         * profile, fall back to COR_PADRAO.
         */
        public int cor() {
            if (arco != null) return arco.cor();
            return perfil == null ? COR_PADRAO : perfil.cor();
        }

        private String base() {
            // Side quests are keyed by their full quest key, and saga quests by the saga prefix
            // plus the numeric id, so quest 7 of saga x gives "missoes.x.7".
            return perfil == null ? "missoes.paralela." + questKey : perfil.chave() + "." + n();
        }

        public Component nomeSaga() {
            return perfil == null ? Component.m_237115_("missoes.ui.paralela") : texto(perfil.chaveNome());
        }

        public Component nomeArco() {
            return arco == null || perfil == null ? Component.m_237119_() : texto(arco.chaveNome(perfil.chave()));
        }

        public Component titulo() {
            String k = base() + ".titulo";
            // When the key check fails, the title falls back to the quest's own title, or to an
            // empty component if the quest is unknown.
            if (I18n.m_118936_(k)) return Component.m_237115_(k);
            return quest == null ? Component.m_237119_() : Component.m_237113_(quest.getTitle());
        }

        public Component momento() { return texto(base() + ".momento"); }
        public Component codice() { return texto(base() + ".codice"); }
        public Component fecho() { return texto(base() + ".fecho"); }
        public Component fala(int i) { return texto(base() + ".fala." + i); }

        /** Quem fala cada linha, na ordem. */
        public List<String> falas() { return missao == null ? List.of() : missao.falas(); }
        public String falanteFecho() { return missao == null ? "" : missao.falanteFecho(); }
        public String musica() { return missao == null ? "" : missao.musica(); }
        public String chegada() { return missao == null ? "" : missao.chegada(); }
        public String ambiente() { return missao == null ? "" : missao.ambiente(); }
        public String retratoCodice() { return missao == null ? "" : missao.retratoCodice(); }

        /** O corpo (retrato) de quem fala: o da missão, senão o da saga, senão o próprio nome. */
        public String corpoDe(String nome) {
            // A null or empty name yields "" rather than being returned as its own portrait.
            if (nome == null || nome.isEmpty()) return "";
            if (missao != null && missao.retratos().containsKey(nome)) return missao.retratos().get(nome);
            if (perfil != null && perfil.retratos().containsKey(nome)) return perfil.retratos().get(nome);
            return nome;
        }
    }

    /** O texto traduzido da chave; vazio se a chave não existe. */
    public static MutableComponent texto(String chave) {
        return chave != null && I18n.m_118936_(chave) ? Component.m_237115_(chave) : Component.m_237119_();
    }

    public static Map<String, Perfil> todos() {
        return perfis;
    }

    public static Perfil perfil(String saga) {
        return saga == null ? null : perfis.get(saga);
    }

    /** A missão de saga com perfil ("saga:quest"); null sem perfil. */
    public static Info info(String questKey) {
        if (questKey == null) return null;
        // lastIndexOf splits at the final colon, so "ns:saga:12" gives saga "ns:saga" and quest
        // 12. A key with no colon, or with the colon first, returns null.
        int dois = questKey.lastIndexOf(':');
        if (dois <= 0) return null;
        String sagaId = questKey.substring(0, dois);
        Perfil p = perfis.get(sagaId);
        if (p == null) return null;
        int id;
        try {
            id = Integer.parseInt(questKey.substring(dois + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        // The saga may be absent from the client registry. The Info is still built from the
        // profile, with a null quest and default position.
        Saga saga = QuestRegistry.getClientSaga(sagaId);
        Quest quest = saga == null ? null : saga.getQuestById(id);
        Arco arco = p.arcoDe(id);
        int indice = 0, total = 0;
        if (saga != null) {
            // Counts only the saga's quests inside the same arc, or all of them when there is no
            // arc. indice is the target's zero-based position among them: for arc 3..5 and quest 4
            // that gives indice 1 and total 3. If the quest is not found, indice stays 0.
            for (Quest q : saga.getQuests()) {
                if (arco != null && !arco.contem(q.getId())) continue;
                if (q.getId() == id) indice = total;
                total++;
            }
        }
        // Keeps the denominator at least 1 when the saga is unknown or the arc holds none of its
        // quests.
        if (total == 0) total = 1;
        // The key is rebuilt with sagaQuestKey instead of reusing the caller's string. The mission
        // may be null when the profile has no entry for this id, and the Info getters then return
        // empty values.
        return new Info(PlayerQuestData.sagaQuestKey(sagaId, id), saga, quest, p, p.missoes().get(id), arco, indice, total);
    }

    /** A missão de saga com perfil ou, sem ela, a paralela com essa chave; null se nenhuma. */
    public static Info infoOuParalela(String questKey) {
        Info i = info(questKey);
        // A null key has already failed in info and stops here; any other miss falls through to
        // the side-quest lookup.
        if (i != null || questKey == null) return i;
        Quest q = QuestRegistry.getClientQuest(questKey);
        // Only side quests qualify, so a non-side quest without a profile yields null.
        if (q == null || !q.isSideQuest()) return null;
        // Side quests have no saga, profile, mission or arc, so their position is fixed at 1 of 1
        // and ehParalela reports true.
        return new Info(questKey, null, q, null, null, null, 0, 1);
    }

    // ---------- carga ----------

    /** Relê todos os perfis dos recursos. */
    public static void recarregar(ResourceManager rm) {
        // The new map is filled apart from the live one and published only at the end, so an
        // unreadable file drops just its own profile. LinkedHashMap keeps the listing order.
        Map<String, Perfil> novos = new LinkedHashMap<>();
        try {
            Map<ResourceLocation, Resource> achados = rm.m_214159_("missoes", rl -> rl.m_135815_().endsWith(".json"));
            for (var e : achados.entrySet()) {
                String caminho = e.getKey().m_135815_();
                // The saga id is the file name without folder or extension, so
                // "missoes/saga_x.json" gives "saga_x". Files with the same name in different
                // namespaces or subfolders share one key, and the later one is kept.
                String saga = caminho.substring(caminho.lastIndexOf('/') + 1, caminho.length() - ".json".length());
                try (Reader r = e.getValue().m_215508_()) {
                    novos.put(saga, ler(saga, JsonParser.parseReader(r).getAsJsonObject()));
                } catch (Exception ex) {
                    LOG.warn("[Missoes] perfil {} ilegível: {}", e.getKey(), ex.toString());
                }
            }
        } catch (RuntimeException ex) {
            LOG.warn("[Missoes] perfis não carregaram: {}", ex.toString());
        }
        perfis = Collections.unmodifiableMap(novos);
    }

    /**
     * Accepts a JSON number or a hex string with an optional "#" or "0x" prefix, and masks the
     * result to 24 bits. Both "#FF8800" and the number 0x1FF8800 give 0xFF8800. Non-primitives and
     * unparsable text return padrao.
     */
    static int cor(JsonElement e, int padrao) {
        if (e == null || !e.isJsonPrimitive()) return padrao;
        try {
            if (e.getAsJsonPrimitive().isNumber()) return e.getAsInt() & 0xFFFFFF;
            String s = e.getAsString().trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.toLowerCase(Locale.ROOT).startsWith("0x")) s = s.substring(2);
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    private static String str(JsonObject o, String k) {
        // Missing keys and non-primitive values (objects, arrays, JSON null) become "", so Missao
        // string fields are never null.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    private static Map<String, String> mapa(JsonObject o, String k) {
        Map<String, String> m = new HashMap<>();
        if (o != null && o.has(k) && o.get(k).isJsonObject()) {
            for (var e : o.getAsJsonObject(k).entrySet()) {
                // Non-primitive values are skipped, and numbers or booleans are stored in their
                // string form.
                if (e.getValue().isJsonPrimitive()) m.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return Collections.unmodifiableMap(m);
    }

    static Perfil ler(String saga, JsonObject o) {
        // The saga colour falls back to COR_PADRAO, and then serves as the default colour for each
        // arc.
        int cor = cor(o.get("cor"), COR_PADRAO);
        List<Arco> arcos = new ArrayList<>();
        if (o.has("arcos") && o.get("arcos").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("arcos")) {
                if (!el.isJsonObject()) continue;
                JsonObject a = el.getAsJsonObject();
                String id = str(a, "id");
                // Arcs with no id or no "de" are skipped. A missing "ate" makes a one-quest arc,
                // while a non-numeric "de" or "ate" throws and discards the whole profile in
                // recarregar.
                if (id.isEmpty() || !a.has("de")) continue;
                int de = a.get("de").getAsInt();
                int ate = a.has("ate") ? a.get("ate").getAsInt() : de;
                arcos.add(new Arco(id, de, ate, cor(a.get("cor"), cor)));
            }
        }
        Map<Integer, Missao> missoes = new HashMap<>();
        if (o.has("missoes") && o.get("missoes").isJsonObject()) {
            for (var e : o.getAsJsonObject("missoes").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                int id;
                try {
                    // Mission keys are quest ids written as strings, so "12" maps to quest 12.
                    // Non-numeric keys are skipped.
                    id = Integer.parseInt(e.getKey());
                } catch (NumberFormatException ex) {
                    continue;
                }
                JsonObject m = e.getValue().getAsJsonObject();
                List<String> falas = new ArrayList<>();
                if (m.has("falas") && m.get("falas").isJsonArray()) {
                    JsonArray a = m.getAsJsonArray("falas");
                    // Non-string entries become "" instead of being dropped, so every later line
                    // keeps its index in the list.
                    for (JsonElement f : a) falas.add(f.isJsonPrimitive() ? f.getAsString() : "");
                }
                missoes.put(id, new Missao(str(m, "retrato"), mapa(m, "retratos"), List.copyOf(falas),
                        str(m, "falanteFecho"), str(m, "musica"), str(m, "chegada"), str(m, "ambiente"),
                        str(m, "retratoCodice")));
            }
        }
        // Lists and maps are copied or wrapped as unmodifiable, so a published Perfil cannot be
        // changed through its accessors.
        return new Perfil(saga, cor, List.copyOf(arcos), Collections.unmodifiableMap(missoes), mapa(o, "retratos"));
    }
}
