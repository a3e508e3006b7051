/*
 * Chooses which army an invasion faces and builds boss-fight definitions for its members. Each
 * army has one commander and a fixed list of lieutenants, stored as Ficha records whose body and
 * apex ids are prefixed entity ids. preparar works on a deep copy of the galactic definition and
 * records the chosen army there. For Freeza it also renames the force and rewrites unit entities;
 * Freeza and Cooler each get one reinforcement unit in the first wave. encontro reads a bossfight
 * resource and reduces it to a first phase and an optional apex phase bound to the Ficha's bodies.
 */
package com.dragonminez.champions.invasao.chefes;

import com.dragonminez.champions.bossfight.BossFightDef;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.galactic.GalacticDefinition;
import com.dragonminez.champions.invasao.InvasaoConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Os exércitos enfrentáveis. Cada ficha leva o próprio corpo visual e o próprio encontro
 * de arena, montado a partir de uma cópia do encontro original.
 */
public final class InvasaoElenco {
    private InvasaoElenco() {}

    /**
     * corpo and apice hold full entity ids. apice is empty when the member has no second body, and
     * encontro then builds a single phase.
     */
    record Ficha(String id, String nome, String corpo, String encontro, String apice) {}

    private record Exercito(Ficha comandante, List<Ficha> tenentes) {}

    /**
     * Keys are the army names written into invasaoExercito. Some lieutenants share one encounter
     * file, such as Burter and Jeice.
     */
    private static final Map<String, Exercito> EXERCITOS = Map.of(
            "cooler", new Exercito(
                    ficha("cooler", "Cooler", "cooler", "cooler5_m16", "cooler_5ta"),
                    List.of(
                            ficha("salza", "Salza", "salza", "esquadraocooler_m14", ""),
                            ficha("neiz", "Neiz", "neiz", "esquadraocooler_m14", ""),
                            ficha("dore", "Dore", "dore", "esquadraocooler_m14", ""))),
            "ginyu", new Exercito(
                    ficha("ginyu", "Ginyu", "ginyu", "ginyu_f10", ""),
                    List.of(
                            ficha("guldo", "Guldo", "guldo", "guldo_f7", ""),
                            ficha("recoome", "Recoome", "recoome", "recoome_f8", ""),
                            ficha("burter", "Burter", "burter", "burterjeice_f9", ""),
                            ficha("jeice", "Jeice", "jeice", "burterjeice_f9", ""))),
            "freeza", new Exercito(
                    ficha("freeza", "Freeza", "frieza_second", "freeza100_f15", "frieza_third"),
                    List.of(
                            ficha("cui", "Cui", "cui", "cui_f2", ""),
                            ficha("dodoria", "Dodoria", "dodoria", "dodoria_f4", ""),
                            ficha("zarbon", "Zarbon", "zarbon", "zarbon_f5", "zarbont1"))));

    private static Ficha ficha(String id, String nome, String corpo, String encontro,
                                String apice) {
        // Example: corpo "cooler" becomes "dragonminez:saga_cooler", while an empty apice stays
        // empty instead of becoming a bare prefix.
        return new Ficha(id, nome, entidade(corpo), encontro, apice.isEmpty() ? "" : entidade(apice));
    }

    private static String entidade(String id) {
        return "dragonminez:saga_" + id;
    }

    static Ficha comandante(String exercito) {
        // The army name must be one of the three keys of EXERCITOS.
        return EXERCITOS.get(exercito).comandante();
    }

    /** Tenentes embaralhados, limitados ao máximo pedido. */
    static List<Ficha> tenentes(String exercito, int max, Random rolls) {
        // Shuffles a mutable copy so the shared list keeps its order, then returns an immutable
        // prefix. Example: Ginyu has four lieutenants, so max 2 yields two random ones and max 6
        // yields all four.
        List<Ficha> fichas = new ArrayList<>(EXERCITOS.get(exercito).tenentes());
        Collections.shuffle(fichas, rolls);
        return List.copyOf(fichas.subList(0, Math.min(max, fichas.size())));
    }

    /**
     * Sorteia o exército e o aplica numa cópia da definição; o JSON original nunca é mutado.
     * Devolve null se nenhum exército do planeta estiver permitido.
     */
    public static GalacticDefinition preparar(GalacticDefinition def, String galaxia, Random rolls) {
        // Namek defaults to Ginyu and any other galaxy to Cooler. Each has its own config switch
        // next to the matching Freeza switch.
        String padrao = "namek".equals(galaxia) ? "ginyu" : "cooler";
        boolean permitirPadrao = InvasaoConfig.logico("exercitos",
                "namek".equals(galaxia) ? "namekGinyu" : "terraCooler", true);
        boolean permitirFreeza = InvasaoConfig.logico("exercitos",
                "namek".equals(galaxia) ? "namekFreeza" : "terraFreeza", true);
        if (!permitirPadrao && !permitirFreeza) return null;
        // Freeza is chosen when it is the only enabled army, and on a coin flip when both are
        // enabled; otherwise the default army is used.
        String destino = permitirFreeza && (!permitirPadrao || rolls.nextBoolean()) ? "freeza" : padrao;
        JsonObject src = def.source().deepCopy();
        src.addProperty("invasaoExercito", destino);
        JsonArray ondas = src.getAsJsonArray("waves");
        if ("freeza".equals(destino)) {
            JsonElement nome = src.get("name");
            if (nome != null && nome.isJsonObject()) {
                JsonObject nomes = nome.getAsJsonObject();
                // Only language entries that already exist as plain values are replaced.
                renomear(nomes, "pt_br", "Força Freeza");
                renomear(nomes, "en_us", "Frieza Force");
                renomear(nomes, "es_es", "Fuerza de Freezer");
                renomear(nomes, "fr_fr", "Armée de Freezer");
            }
            trocarElites(ondas);
            reforco(ondas, entidade("morosoldier"));
        } else if ("cooler".equals(destino)) {
            reforco(ondas, entidade("gete_robot"));
        }
        return GalacticDefinition.parse(src);
    }

    private static void renomear(JsonObject nomes, String lang, String forca) {
        JsonElement valor = nomes.get(lang);
        if (valor == null || !valor.isJsonPrimitive()) return;
        // Mantém o sufixo a partir do último " · ".
        String atual = valor.getAsString();
        // Example: "Invasão · Terra" becomes "Força Freeza · Terra"; a name without the separator
        // is replaced whole.
        int fim = atual.lastIndexOf(" · ");
        nomes.addProperty(lang, fim >= 0 ? forca + atual.substring(fim) : forca);
    }

    private static void trocarElites(JsonArray ondas) {
        // Chefes viram o comandante de Freeza; elites recebem os tenentes em rodízio.
        List<Ficha> tenentes = EXERCITOS.get("freeza").tenentes();
        int proximo = 0;
        for (JsonElement onda : ondas) {
            for (JsonElement rascunho : onda.getAsJsonObject().getAsJsonArray("units")) {
                JsonObject unidade = rascunho.getAsJsonObject();
                JsonElement rank = unidade.get("rank");
                if (rank == null) continue;
                switch (rank.getAsString()) {
                    case "boss" -> unidade.addProperty("entity", comandante("freeza").corpo());
                    case "elite" -> unidade.addProperty("entity",
                            tenentes.get(proximo++ % tenentes.size()).corpo());
                    default -> {}
                }
            }
        }
    }

    private static void reforco(JsonArray ondas, String entidade) {
        // The reinforcement copies the first unit of the first wave, with a new entity, normal
        // rank and no name, and is appended to that same wave. Nothing is added when there are no
        // waves or the first wave has no units.
        if (ondas.isEmpty()) return;
        JsonArray unidades = ondas.get(0).getAsJsonObject().getAsJsonArray("units");
        if (unidades == null || unidades.isEmpty()) return;
        JsonObject u = unidades.get(0).getAsJsonObject().deepCopy();
        u.addProperty("entity", entidade);
        u.addProperty("rank", "normal");
        u.remove("name");
        unidades.add(u);
    }

    /** Monta o encontro da ficha: fase inicial e, se houver, a fase de ápice aos 50% de vida. */
    static BossFightDef encontro(Ficha ficha) {
        JsonObject json = BossFightDefs.ler("/assets/dragonminez/bossfights/"
                + ficha.encontro() + ".json");
        // A missing resource throws instead of yielding a fight without phases.
        if (json == null) throw new IllegalStateException("encontro ausente: " + ficha.encontro());
        JsonArray originais = json.getAsJsonArray("fases");
        // The first original phase is rebound to the member's body. For the apex, the last
        // original phase is rebound to the apex body; when the file has only one phase, both come
        // from that same phase.
        JsonObject inicial = fase(originais.get(0).getAsJsonObject(), ficha.corpo());
        JsonArray fases = new JsonArray();
        fases.add(inicial);
        if (!ficha.apice().isEmpty()) {
            JsonObject fim = fase(originais.get(originais.size() - 1).getAsJsonObject(),
                    ficha.apice());
            fim.addProperty("id", "apice");
            fases.add(fim);
            // The first phase switches to the apex at half life.
            JsonObject virada = new JsonObject();
            virada.addProperty("gatilho", "vida");
            virada.addProperty("vida", 0.5D);
            inicial.add("apice", virada);
        }
        json.add("fases", fases);
        // Top-level mission, group, sequence, entry, trigger, line, scene and music keys are
        // dropped, leaving only the fight itself.
        for (String chave : List.of("missao", "grupo", "sequencia", "entrada", "gatilhos",
                "falas", "cenas", "musicas")) json.remove(chave);
        return new BossFightDef(json);
    }

    private static JsonObject fase(JsonObject origem, String corpo) {
        // Works on a copy: the multi-entity list, music, opening line, moments, apex and final
        // keys are removed and a single entity is set.
        JsonObject copia = origem.deepCopy();
        copia.remove("entidades");
        copia.addProperty("entidade", corpo);
        for (String chave : List.of("musica", "falaInicio", "momentos", "apice", "final")) {
            copia.remove(chave);
        }
        return copia;
    }
}
