/*
 * Reads one race's settings for the nodes drawn over the model from a JSON object and answers
 * which of them draw and for how long. `ler` builds the instance, taking default colors from the
 * race's `FormaII` and default durations from the built-in table. `tem` and `duracaoMs` then query
 * it, and `validar` separately lists problems in the same JSON. Every step checks node names
 * against the per-race list returned by `desenhados`.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Os desenhados POR CIMA do modelo: quais existem nesta raça, com quais números, e ligados ou não. */
public final class NosIIDef {

    /**
     * Node names each race draws; any race not listed here draws nothing, so `tem` is false for it
     * and `validar` flags every key under "nos" or "duracaoMs".
     */
    private static final Map<String, List<String>> DESENHADOS = Map.of(
            "saiyan", List.of("diapasao", "recompor", "mente_clara", "guarda_paciente", "agulha_azul", "volta_ao_tom", "revide_real", "disparo_limpo"),
            "frostdemon", List.of("sem_as_maos", "ouro_ferido", "aposta_dourada", "ouro_alheio", "ouro_fiado", "pose_ensaiada"),
            "namekian", List.of("troca_de_lugar", "corpo_junto", "pinca_laranja", "duplo_colosso"),
            "human", List.of("erro_de_proposito", "finta_de_saida", "kamehameha_de_mentira", "musculo_do_mestre"),
            "android", List.of("tiro_de_tabela", "guarda_carregada", "rede_estelar", "alvo_aceso", "braco_bumerangue")
    );

    /** duração padrão (ms) de cada nó; os que faltam aqui usam {@link #DURACAO_PADRAO_MS}. */
    private static final Map<String, Integer> DURACAO = Map.ofEntries(
            Map.entry("diapasao", 4000), Map.entry("mente_clara", 5000), Map.entry("agulha_azul", 800),
            Map.entry("sem_as_maos", 5000), Map.entry("aposta_dourada", 6000), Map.entry("ouro_fiado", 4000),
            Map.entry("erro_de_proposito", 6000), Map.entry("kamehameha_de_mentira", 1000),
            Map.entry("musculo_do_mestre", 6000), Map.entry("tiro_de_tabela", 8000),
            Map.entry("braco_bumerangue", 1500));

    public static final int DURACAO_PADRAO_MS = 5000;

    public static List<String> desenhados(String raca) {
        // A null race becomes "" because maps built by `Map.of` throw `NullPointerException` on a
        // null key lookup.
        return DESENHADOS.getOrDefault(raca == null ? "" : raca, List.of());
    }

    public final String raca;
    public final boolean ativo;
    public final int cor, borda, nucleo, escura;
    public final float forca, tamanho;
    /**
     * Holds only the keys whose value in "nos" is the literal boolean false; true, numbers or
     * strings leave the node on.
     */
    private final Set<String> desligados;

    /**
     * Filled only for this race's drawn nodes, keyed by node name.
     */
    private final Map<String, Integer> duracao;

    private NosIIDef(String raca, boolean ativo, int cor, int borda, int nucleo, int escura,
                     float forca, float tamanho, Set<String> desligados, Map<String, Integer> duracao) {
        this.raca = raca;
        this.ativo = ativo;
        this.cor = cor;
        this.borda = borda;
        this.nucleo = nucleo;
        this.escura = escura;
        this.forca = forca;
        this.tamanho = tamanho;
        this.desligados = desligados;
        this.duracao = duracao;
    }

    public static NosIIDef ler(String raca, JsonObject json) {
        FormaII forma = FormaII.porId(raca);
        // The color falls back to the race's `FormaII` colors when `porId` finds one, otherwise to
        // white.
        int cor = VisualArquivos.cor(json, "cor", forma == null ? 0xFFFFFF : Cor.hex(forma.cor, 0xFFFFFF));
        int borda = VisualArquivos.cor(json, "borda", forma == null ? 0xFFFFFF : Cor.hex(forma.corBorda, 0xFFFFFF));

        Set<String> desligados = new HashSet<>();
        JsonObject nos = VisualArquivos.obj(json, "nos");
        for (var e : nos.entrySet()) {
            // Only a JSON boolean false switches a node off; any other value is ignored.
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isBoolean() && !e.getValue().getAsBoolean()) {
                desligados.add(e.getKey());
            }
        }

        JsonObject dur = VisualArquivos.obj(json, "duracaoMs");
        Map<String, Integer> duracao = new HashMap<>();
        // A JSON value wins; otherwise the table entry, otherwise the default, with 100 and 60000
        // passed as bounds. For example, "agulha_azul" with no entry gets 800 and "recompor" gets
        // 5000.
        for (String no : desenhados(raca)) {
            duracao.put(no, (int) VisualArquivos.num(dur, no, DURACAO.getOrDefault(no, DURACAO_PADRAO_MS), 100, 60000));
        }

        return new NosIIDef(
                raca,
                VisualArquivos.bool(json, "ativo", true),
                cor,
                borda,
                VisualArquivos.cor(json, "nucleo", Cor.mix(cor, 0xFFFFFF, 0.80)),
                VisualArquivos.cor(json, "escura", Cor.mix(cor, 0x000000, 0.75)),
                (float) VisualArquivos.num(json, "forca", 1.0, 0.0, 2.0),
                (float) VisualArquivos.num(json, "tamanho", 1.0, 0.5, 1.5),
                desligados,
                duracao
        );
    }

    public boolean tem(String no) {
        // All four conditions must hold; since `forca` is read in 0..2, setting it to 0 turns off
        // every node of the race.
        return ativo && forca > 0f && desenhados(raca).contains(no) && !desligados.contains(no);
    }

    public int duracaoMs(String no) {
        // Names outside this race's list were never stored and get the plain default.
        return duracao.getOrDefault(no, DURACAO_PADRAO_MS);
    }

    /**
     * Works straight from the JSON, independent of `ler`, and collects messages instead of
     * throwing, so one bad key does not hide the others.
     */
    public static List<String> validar(String raca, JsonObject json) {
        List<String> erros = new ArrayList<>();
        for (String chave : new String[] { "cor", "borda", "nucleo", "escura" }) {
            String texto = VisualArquivos.texto(json, chave, null);
            if (texto == null) continue;
            try {
                // Called only to see whether it throws; the parsed value is discarded.
                Cor.hex(texto);
            } catch (IllegalArgumentException e) {
                erros.add(raca + "/nos: " + chave + " inválida: " + texto);
            }
        }
        for (String obj : new String[] { "nos", "duracaoMs" }) {
            for (String chave : VisualArquivos.obj(json, obj).keySet()) {
                // Catches names from another race's list as well as typos, e.g. "sem_as_maos"
                // under "saiyan".
                if (!desenhados(raca).contains(chave)) {
                    erros.add(raca + "/nos: " + obj + ": nó que não se desenha aqui: " + chave);
                }
            }
        }
        return erros;
    }
}
