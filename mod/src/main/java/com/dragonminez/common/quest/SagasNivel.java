package com.dragonminez.common.quest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Overrides de nivel por missao da saga, vindos do arquivo {@code sagas_nivel.json}. A tabela guarda
 * o nivel minimo de cada missao por coordenada saga+quest e {@link #aplicar} reescreve a condicao de
 * {@code LEVEL} da missao para esse nivel.
 * <p>
 * {@link #minimo} nunca eleva uma missao que ja comecou: para ela vale o menor entre o nivel
 * original e o novo, enquanto uma missao ainda nao comecada precisa alcancar o nivel editado.
 */
public final class SagasNivel {

    /**
     * Loaded values are read-only once published, so anything changed by a reload only takes
     * effect through carregar and concluir.
     */
    public static final String ARQUIVO = "sagas_nivel.json";

    /** Campo extra do JSON de sync que leva a troca ao cliente. */
    static final String CAMPO_SINCRONIA = "dmzSagasNivel";

    /** Uma troca aplicada: o novo nivel e o original. */
    public record Troca(int novo, int original) {
        /** Nivel exigido de uma missao ja comecada: nunca acima do original. */
        int comecada() {
            // A started quest gets the lower of the two levels. With original 20, a novo of 30
            // gives 20 and a novo of 10 gives 10.
            return Math.min(original, novo);
        }
    }

    /** Niveis do arquivo, por {@link PlayerQuestData#sagaQuestKey coordenada}. Imutavel depois de montada. */
    private static volatile Map<String, Integer> tabela = Map.of();

    /** Trocas ativas no servidor; recebem as da montagem em curso via {@link #concluir}. */
    private static volatile Map<String, Troca> SERVIDOR = new ConcurrentHashMap<>();
    /** Trocas da montagem em curso; por padrao o mesmo mapa de {@link #SERVIDOR}. */
    private static volatile Map<String, Troca> montando = SERVIDOR;

    /** Trocas vindas do servidor no sync, por {@link PlayerQuestData#sagaQuestKey coordenada}. */
    private static final Map<String, Troca> CLIENTE = new ConcurrentHashMap<>();

    private SagasNivel() {}

    /**
     * Comeca uma montagem nova e le o arquivo; conta quantas missoes a tabela pegou. Arquivo
     * ausente ou malformado deixa a tabela vazia, e o nivel das missoes fica o que os arquivos de
     * saga ja diziam.
     */
    public static int carregar(Path origem) {
        // As trocas ativas continuam em SERVIDOR ate concluir().
        montando = new ConcurrentHashMap<>();

        // Stays empty when the file is absent or unreadable, so a failed reload replaces the
        // previous table instead of keeping it.
        Map<String, Integer> lida = Map.of();
        if (origem != null && Files.isRegularFile(origem)) {
            try (Reader leitor = Files.newBufferedReader(origem, StandardCharsets.UTF_8)) {
                // Only an object at the top level is accepted. An array or primitive throws here
                // and is logged like a parse error.
                lida = ler(JsonParser.parseReader(leitor).getAsJsonObject());
            } catch (Exception e) {
                LogUtils.getLogger().error(
                        "[sagas_nivel] {} ignorado (o nível das missões fica o dos arquivos): {}", origem, e.toString());
            }
        }
        // The table is swapped as a whole through the volatile field, so readers see either the
        // old table or the new one, never a partial one.
        tabela = lida;
        return lida.size();
    }

    /**
     * Achata o arquivo para a tabela coordenada -> nivel. Entrada ruim cai fora sem derrubar o
     * resto: a instancia e um inteiro e o nivel, um inteiro positivo.
     */
    static Map<String, Integer> ler(JsonObject raiz) {
        // Campos com _ sao anotacoes e ficam de fora.
        Map<String, Integer> niveis = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> nivelArq : raiz.entrySet()) {
            if (nivelArq.getKey().startsWith("_") || !nivelArq.getValue().isJsonObject()) continue;

            for (Map.Entry<String, JsonElement> instancia : nivelArq.getValue().getAsJsonObject().entrySet()) {
                if (instancia.getKey().startsWith("_")) continue;
                try {
                    // Keys are trimmed, so " 7" and "7" both map to quest 7, and the later entry
                    // wins. A non-numeric key throws and is dropped by the catch.
                    int num = Integer.parseInt(instancia.getKey().trim());
                    // The value is read as a long so the range check can reject it. For example,
                    // 3000000000 is dropped, and so are 0 and negative values.
                    long nivel = instancia.getValue().getAsLong();
                    if (nivel < 1 || nivel > Integer.MAX_VALUE) continue;
                    String chave = PlayerQuestData.sagaQuestKey(nivelArq.getKey(), num);
                    niveis.put(chave, (int) nivel);
                } catch (RuntimeException ignorada) {
                    // Numero de instancia ou nivel de missao que nao e inteiro.
                }
            }
        }
        // The map is read-only, so the published table cannot change after loading.
        return Collections.unmodifiableMap(niveis);
    }

    /** Quantas missoes a tabela cobre. */
    public static int quantas() {
        return tabela.size();
    }

    /** Quantas missoes da montagem em curso receberam a troca. */
    public static int aplicadas() {
        return montando.size();
    }

    /** Vira as trocas montadas nas trocas ativas que o servidor e o sync consultam. */
    public static void concluir() {
        // Until this runs, sync and minimo still see the trocas of the previous load. Afterwards
        // both fields point to one map, so later aplicar calls write straight into the active
        // trocas.
        SERVIDOR = montando;
    }

    /**
     * Reescreve a condicao de {@code LEVEL} da missao: cada condicao direta de nivel recebe o novo
     * minimo e o maior minimo antigo passa a ser o original; sem nenhuma, uma condicao de
     * {@code LEVEL} e adicionada. Retorna a troca, ou {@code null} se nao havia nada a fazer.
     */
    public static Troca aplicar(String saga, JsonObject missao) {
        return aplicar(tabela, montando, saga, missao);
    }

    static Troca aplicar(Map<String, Integer> niveis, Map<String, Troca> aplicadas,
                         String saga, JsonObject missao) {
        // An empty table returns before the quest is touched, so without a file the JSON stays as
        // the saga files wrote it.
        if (saga == null || missao == null || niveis.isEmpty() || !missao.has("id")) return null;
        int id;
        try {
            // A missing or non-integer id leaves the quest unchanged.
            id = missao.get("id").getAsInt();
        } catch (RuntimeException ignorada) {
            return null;
        }

        String chave = PlayerQuestData.sagaQuestKey(saga, id);
        Integer novo = niveis.get(chave);
        if (novo == null) return null;

        // A requirements value that is not an object is treated as missing and replaced by a new
        // AND group.
        JsonObject requisitos = missao.has("requirements") && missao.get("requirements").isJsonObject()
                ? missao.getAsJsonObject("requirements") : null;
        if (requisitos == null) {
            requisitos = grupoE(new JsonArray());
            missao.add("requirements", requisitos);
        } else if (requisitos.has("operator") && "OR".equalsIgnoreCase(requisitos.get("operator").getAsString())) {
            // Num grupo OR o LEVEL seria so mais uma alternativa; o grupo inteiro vira filho de
            // um AND novo, que recebe o LEVEL.
            JsonArray filhos = new JsonArray();
            filhos.add(requisitos.deepCopy());
            // For example, {OR:[A,B]} becomes {AND:[{OR:[A,B]}, LEVEL novo]}, so the level applies
            // on top of either alternative.
            requisitos = grupoE(filhos);
            missao.add("requirements", requisitos);
        }
        // From here on there is always a conditions array for the loop and for the append below.
        if (!requisitos.has("conditions") || !requisitos.get("conditions").isJsonArray()) {
            requisitos.add("conditions", new JsonArray());
        }

        // Stays 0 when no direct LEVEL condition has a readable minLevel, so such a Troca carries
        // original 0.
        int original = 0;
        boolean sobrescrito = false;
        for (JsonElement condicao : requisitos.getAsJsonArray("conditions")) {
            if (!condicao.isJsonObject()) continue;
            JsonObject obj = condicao.getAsJsonObject();
            // Grupo aninhado tem a propria regra; so uma condicao direta de nivel entra no override.
            if (obj.has("operator")) continue;
            if (!obj.has("type") || !"LEVEL".equalsIgnoreCase(obj.get("type").getAsString())) continue;
            try {
                // With several LEVEL conditions, the highest old value becomes the original. For
                // example, minLevel 5 and 8 with novo 10 give Troca(10, 8), and both conditions
                // become 10.
                original = Math.max(original, obj.get("minLevel").getAsInt());
            } catch (RuntimeException ignorada) {
            }
            // A condition whose minLevel could not be read is still overwritten.
            obj.addProperty("minLevel", novo);
            sobrescrito = true;
        }

        if (!sobrescrito) {
            JsonObject condicaoNovaDeNivel = new JsonObject();
            condicaoNovaDeNivel.addProperty("type", "LEVEL");
            condicaoNovaDeNivel.addProperty("minLevel", novo);
            requisitos.getAsJsonArray("conditions").add(condicaoNovaDeNivel);
        }

        Troca troca = new Troca(novo, original);
        // Recorded even when novo equals the old level, so the quest still counts in aplicadas().
        // The quest JSON has already been changed in place.
        aplicadas.put(chave, troca);
        return troca;
    }

    private static JsonObject grupoE(JsonArray condicoes) {
        JsonObject grupo = new JsonObject();
        grupo.addProperty("operator", "AND");
        grupo.add("conditions", condicoes);
        return grupo;
    }

    /**
     * Minimo de nivel que o jogador dado enfrenta para a missao dada; uma missao ja comecada nunca
     * fica acima do nivel original.
     */
    public static int minimo(String saga, int original, PlayerQuestData dados, boolean cliente) {
        if (saga == null || dados == null) return original;
        Troca troca = (cliente ? CLIENTE : SERVIDOR).get(saga);
        if (troca == null) return original;
        // Any status other than NOT_STARTED counts as started.
        return minimo(troca, original, dados.getQuestStatus(saga) != PlayerQuestData.QuestStatus.NOT_STARTED);
    }

    static int minimo(Troca troca, int original, boolean jaComecada) {
        if (troca == null) return original;
        // So o minimo que veio da troca, numa missao ja comecada, cai para o menor entre original e novo.
        if (original == troca.novo() && jaComecada) return troca.comecada();

        // For Troca(30, 20), an original of 30 gives 20 when started and 30 when not started. Any
        // other value passes through unchanged.
        return original;
    }

    /** Troca montada para a missao, ou {@code null} sem override. */
    static Troca troca(String saga, boolean cliente) {
        return (cliente ? CLIENTE : SERVIDOR).get(saga);
    }

    /** Grava a troca da missao, se houver, no JSON de sync, campo {@link #CAMPO_SINCRONIA}. */
    public static void escreverSincronia(String saga, int num, JsonObject json) {
        // Reads only the active trocas, so a troca from a load still in progress is not sent until
        // concluir.
        Troca troca = SERVIDOR.get(PlayerQuestData.sagaQuestKey(saga, num));
        if (troca == null || json == null) return;
        JsonArray campo = new JsonArray();
        // The order is [novo, original], and lerSincronia reads it back in the same order.
        campo.add(troca.novo());
        campo.add(troca.original());
        json.add(CAMPO_SINCRONIA, campo);
    }

    /** Esquece as trocas recebidas do servidor. */
    public static void limparCliente() {
        // lerSincronia only adds or replaces entries, so client trocas last until this runs.
        CLIENTE.clear();
    }

    /** Le a troca do JSON recebido no sync, se houver. */
    public static void lerSincronia(String saga, int num, JsonObject json) {
        if (json == null || !json.has(CAMPO_SINCRONIA) || !json.get(CAMPO_SINCRONIA).isJsonArray()) return;
        try {
            JsonArray campo = json.getAsJsonArray(CAMPO_SINCRONIA);
            // An array shorter than two, or with non-integer entries, throws and is ignored. Any
            // earlier troca for that quest stays.
            CLIENTE.put(PlayerQuestData.sagaQuestKey(saga, num),
                    new Troca(campo.get(0).getAsInt(), campo.get(1).getAsInt()));
        } catch (RuntimeException ignorada) {
        }
    }
}
