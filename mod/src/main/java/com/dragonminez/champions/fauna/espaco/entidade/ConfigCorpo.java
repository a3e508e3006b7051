/*
 * Holds the numeric tuning table for creature bodies: hit points, damage, hit-count rules, ranges,
 * timers and attack speeds. The first static block registers each key with its default, allowed
 * range and note. The second static block copies those defaults into the live map `atual`. The
 * getters read from that map, and `carregar` rebuilds it from a JSON section and swaps it in
 * whole. `padraoJson` exports the defaults as a nested tree that `carregar` accepts back.
 */
package com.dragonminez.champions.fauna.espaco.entidade;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A "ficha" dos corpos: vida, dano, janela dos golpes, alcances, velocidades dos botes.
 * Cada chave tem um padrao e uma faixa; o servidor pode sobrescrever por {@link #carregar(JsonObject)}.
 */
public final class ConfigCorpo {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ConfigCorpo() {}

    // ---------------------------------------------------------------------
    // Ficha padrao: {chave, padrao, minimo, maximo, o que controla}.
    // Os LIMITES sao a sanidade do loader (um tipo errado ou fora da faixa nao entra, com aviso).
    // ---------------------------------------------------------------------

    private record Faixa(double padrao, double min, double max, String nota) {}

    /**
     * A LinkedHashMap keeps declaration order, so `chaves()` and `padraoJson()` list keys in the
     * order the static block registers them. The map is only written during class initialization
     * and is read-only afterwards.
     */
    private static final Map<String, Faixa> PADRAO = new LinkedHashMap<>();

    /**
     * Registers one key. A second call with the same key would silently replace the earlier range,
     * because `put` overwrites.
     */
    private static void p(String chave, double padrao, double min, double max, String nota) {
        PADRAO.put(chave, new Faixa(padrao, min, max, nota));
    }

    static {
        // ---- vida do corpo, como fator da vida de quem esta no nivel ----
        p("vida.pequena",   0.4, 0.01, 1000, "fator de vida das pequenas (Mó, Carpideira, Odre): ~5 golpes de quem está no nível");
        p("vida.media",     2.0, 0.01, 1000, "fator de vida das médias: ~25 golpes");
        p("vida.remador",   6.0, 0.01, 1000, "fator de vida do Remador adulto");
        p("vida.filhote",   2.0, 0.01, 1000, "fator de vida do filhote do Remador");
        p("vida.grande",    1.0, 0.01, 1000, "fator de vida do corpo de chefe de lugar (C4: a barra é dele; isto é só a vida do corpo)");
        // ---- dano ----
        p("dano.pequena",   0.6, 0, 100, "fator de dano das pequenas");
        p("dano.grande",    1.0, 0, 100, "fator de dano do corpo de chefe de lugar (C4)");
        p("dano.media",     1.0, 0, 100, "fator de dano das médias");
        p("dano.remador",   0.8, 0, 100, "fator de dano do Remador");
        // ---- a conta dos golpes ----
        p("conta.raio",     64, 4, 512, "golpe de mais longe que isto não conta na parte (A3 regra 14: kite)");
        // ContaMedia copies this value and `conta.minimoAtivoMs` into its counter when it is
        // constructed, so a reload does not change the minimums of a count already in progress.
        p("conta.minimoGolpes", 10, 0, 1000, "F13: mínimo de golpes próprios para receber");
        p("conta.minimoAtivoMs", 45000, 0, 3_600_000, "F13: mínimo de tempo lutando");
        // ContaMedia.partes raises this to at least 1 and divides hits by it, capping at 1. For
        // example, 10 hits with the default 25 give an efficacy of 0.4, and 30 hits give 1.0.
        p("conta.golpesCheio", 25, 1, 1000, "PROPOSTA §6: golpes para o prêmio cheio da média (eficácia)");
        // ContaMedia.ativo reads this on every hit, so a reload takes effect on the next hit. With
        // 15000, hits 12000 ms apart add 12000 ms of active time, and hits 20000 ms apart add
        // nothing.
        p("conta.pausaMaxMs", 15000, 1000, 600000, "intervalo maior que isto entre golpes não soma tempo lutando");
        // ---- ponto fraco ----
        p("ponto.portaoMs", 200, 0, 5000, "um golpe por atacante por corpo nesta janela, por todos os pontos fracos (contra o cleave)");
        // ---- aviso ----
        p("aviso.raioEnvio", 128, 16, 512, "quem recebe o aviso 3D (rastreio do live: 128)");
        // ---- a Mó ----
        p("mo.interesseMs", 8000, 500, 120000, "sem minerar há este tempo, a Mó perde o interesse");
        p("mo.raio",        48, 4, 256, "de quão longe a Mó ouve quem minera");
        p("mo.vel",         0.9, 0.05, 1.5, "velocidade de caça (b/t, real)");
        p("mo.alcance",     2.5, 1, 8, "raio da mordida");
        p("mo.morde",       1.0, 0, 2, "multiplicador da mordida");
        p("mo.mastigaMs",   2000, 0, 10000, "quanto tempo fica presa moendo");
        p("mo.mastigaTickMs", 500, 100, 5000, "intervalo da moagem");
        p("mo.mastiga",     0.25, 0, 2, "multiplicador de cada moagem");
        p("mo.recargaMs",   2500, 0, 60000, "entre uma mordida e outra");
        // ---- a Carpideira ----
        p("carp.raioFuga",  24, 2, 256, "foge de quem carrega ki até esta distância");
        p("carp.voltaMs",   1500, 0, 60000, "volta depois que o ki para há este tempo");
        p("carp.limiarVida", 0.3, 0, 1, "mergulha em quem está abaixo desta fração da vida (escolha do alvo; o dano é fixo)");
        p("carp.raioMergulho", 32, 2, 128, "de quão longe mergulha");
        p("carp.mergulho",  0.8, 0, 2, "multiplicador do mergulho");
        p("carp.largura",   3, 1, 16, "largura do corredor do mergulho");
        p("carp.vel",       3, 0.5, 4, "velocidade no corredor travado (b/t, A3 regra 8: até 4)");
        p("carp.recargaMs", 6000, 0, 120000, "entre mergulhos");
        p("carp.porAlvo",   2, 1, 12, "no máximo tantas mergulham na mesma presa ao mesmo tempo (o bando não cai todo de uma vez)");
        // ---- o Odre ----
        p("odre.raioKi",     10, 1, 64, "ki (projétil, onda, laser) a menos disto faz inchar");
        p("odre.raioEstouro", 10, 1, 64, "raio do estouro");
        p("odre.raioCadeia", 16, 1, 64, "um estouro faz inchar os Odres a menos disto");
        p("odre.estouro",    1.5, 0, 2, "multiplicador do estouro em jogador");
        p("odre.estouroFauna", 1.5, 0, 2, "multiplicador do estouro em outra criatura (use isso)");
        p("odre.lancar",     1.4, 1, 2.6, "força do lançamento do estouro (b/t)");
        // ---- o Remador ----
        p("rem.fogeMs",      12000, 0, 120000, "atacado, a manada foge por este tempo");
        p("rem.raioPancada", 20, 2, 128, "o adulto dá pancada em quem bateu a menos disto");
        p("rem.raioGolpe",   9, 1, 64, "raio da pancada");
        p("rem.pancada",     1.0, 0, 2, "multiplicador da pancada");
        p("rem.lancar",      1.6, 1, 2.6, "força do lançamento da pancada");
        p("rem.recargaMs",   6000, 0, 120000, "entre pancadas");
        p("rem.pisoVida",    0.25, 0, 1, "abaixo disto o Remador foge de vez (não morre: não tem clipe de morte e não é presa)");
        p("rem.ponto",       1.5, 0, 5, "multiplicador do golpe nos órgãos");
        // ---- o Geodonte ----
        p("geo.raioBote",    30, 4, 64, "bote de 30 blocos (ficha)");
        p("geo.largura",     8, 1, 32, "largura do corredor do bote");
        p("geo.bote",        1.6, 0, 2, "multiplicador do bote");
        p("geo.lancar",      1.6, 1, 2.6, "força do lançamento do bote");
        p("geo.fechado",     0.15, 0, 1, "fechado: a casca leva só esta fração");
        p("geo.coracao",     2.0, 0, 5, "multiplicador do golpe no coração (aberto depois de errar)");
        p("geo.presoMs",     3000, 0, 30000, "errou: fica aberto este tempo (ficha: 3 s)");
        p("geo.recargaMs",   8000, 0, 120000, "entre botes");
        // ---- a Fiandeira ----
        p("fia.raioTrio",    40, 4, 128, "as três de um trio ficam a menos disto");
        p("fia.raioRede",    30, 4, 128, "tecem a rede com jogador a menos disto");
        p("fia.pulsoMs",     3000, 500, 60000, "a rede pulsa a cada isto");
        p("fia.avisoMs",     1000, 0, 10000, "aviso antes do pulso");
        p("fia.espessura",   4, 0.5, 32, "espessura do triângulo que machuca");
        p("fia.rede",        0.6, 0, 2, "multiplicador do pulso em quem está no meio");
        p("fia.fio",         0.2, 0, 2, "multiplicador de quem toca o fio");
        p("fia.raioFio",     1.5, 0.2, 8, "distância ao fio que conta como tocar");
        p("fia.estoca",      1.0, 0, 2, "multiplicador da estocada");
        p("fia.alcanceEstoca", 8, 1, 32, "estoca quem está a menos disto");
        p("fia.recargaMs",   4000, 0, 120000, "entre estocadas");
        p("fia.olho",        2.0, 0, 5, "multiplicador do golpe no olho da agulha");
        // ---- a Talha-cometa ----
        p("talha.raio",      48, 4, 128, "caça quem está a menos disto");
        p("talha.raioRemador", 64, 0, 256, "sem jogador, caça Remador a menos disto (0 desliga)");
        p("talha.passadas",  3, 1, 20, "passadas antes de cansar (ficha: 3)");
        p("talha.vel",       4, 0.5, 4, "velocidade da passada no corredor travado (ficha: 4 b/t; A3 regra 8: até 4)");
        p("talha.largura",   6, 1, 32, "largura do corredor da passada");
        p("talha.alem",      24, 0, 128, "a passada vai além do alvo isto");
        p("talha.passada",   1.4, 0, 2, "multiplicador da passada");
        p("talha.lancar",    1.8, 1, 2.6, "força do lançamento da passada");
        p("talha.fitaMs",    3000, 0, 30000, "a fita queima atrás dela por isto (ficha: 3 s)");
        p("talha.fita",      0.2, 0, 2, "multiplicador de quem toca a fita (a cada 0,5 s)");
        p("talha.cansaMs",   5000, 0, 60000, "cansada: cauda apagada, núcleo à mostra");
        p("talha.nucleo",    2.5, 0, 5, "multiplicador do golpe no núcleo");
        p("talha.orgao",     1.5, 0, 5, "multiplicador do golpe nos órgãos das asas");
        p("talha.recargaMs", 2500, 0, 60000, "entre passadas");
        // ---- a Vigia-da-Mata ----
        p("vid.fechadoMs",   6000, 500, 120000, "fechado este tempo entre aberturas (ficha: a cada 6 s)");
        p("vid.fechado",     0.15, 0, 1, "fechado: o soco leva só esta fração");
        p("vid.semente",     2.5, 0, 5, "multiplicador do golpe na semente (aberto)");
        p("vid.devolve",     1.5, 0, 2, "multiplicador do ki devolvido");
        p("vid.largura",     3, 1, 16, "largura da linha devolvida");
        p("vid.alcance",     64, 4, 300, "devolve em quem atirou a menos disto");
        p("vid.recargaMs",   2000, 0, 60000, "entre devoluções");
        // ---- o Ermitão-rei ----
        p("erm.raioMexer",   6, 1, 64, "quem fica a menos disto acorda o Ermitão");
        p("erm.mexerMs",     2000, 0, 60000, "por este tempo");
        p("erm.placaGolpes", 6, 1, 100, "golpes em cada placa fraca para soltar (1 por golpe aceito)");
        p("erm.raioPancada", 10, 1, 64, "dá pancada em quem está a menos disto");
        p("erm.raioGolpe",   7, 1, 32, "raio da pancada");
        p("erm.pancada",     1.4, 0, 2, "multiplicador da pancada");
        p("erm.lancar",      1.5, 1, 2.6, "força do lançamento da pancada");
        p("erm.recargaMs",   3000, 0, 60000, "entre pancadas");
        p("erm.mole",        1.5, 0, 5, "multiplicador do golpe no corpo mole, fora da casa");
        p("erm.fugaMs",      40000, 1000, 600000, "fora da casa, foge por este tempo; depois some (sem prêmio)");
    }

    // ---------------------------------------------------------------------
    // CARGA. Um mapa so, trocado inteiro a cada carga.
    // Chave invalida fica com o valor atual, com aviso.
    // ---------------------------------------------------------------------

    private static volatile Map<String, Double> atual = Map.of();

    static {
        // This block must stay textually after the one that fills PADRAO, because static
        // initializers run in source order. Placed earlier, it would copy an empty table.
        Map<String, Double> m = new LinkedHashMap<>();
        PADRAO.forEach((k, f) -> m.put(k, f.padrao()));
        // This replaces the empty `Map.of()` placeholder. From here on, `atual` always holds
        // exactly the keys of PADRAO, because `carregar` starts from a copy of it and only writes
        // known keys.
        atual = Collections.unmodifiableMap(m);
    }

    /** O valor de uma chave. Chave desconhecida lanca IllegalArgumentException. */
    public static double num(String chave) {
        // Reads the volatile field once, so one call sees a single complete snapshot. Separate
        // calls may straddle a reload.
        Double v = atual.get(chave);
        // An unknown key is treated as a programming error and throws, instead of falling back to
        // some value.
        if (v == null) throw new IllegalArgumentException("chave de corpo desconhecida: " + chave);
        return v;
    }

    /** Tempo em milissegundos (as chaves .Ms ja vem nesta unidade). */
    public static long ms(String chave) {
        // Rounds half up to a long. For example, 2000.5 becomes 2001 and 44999.4 becomes 44999.
        return Math.round(num(chave));
    }

    public static int inteiro(String chave) {
        // The largest registered maximum is 3_600_000, which fits in an int. A value such as 2.5
        // for `carp.porAlvo` rounds to 3.
        return (int) Math.round(num(chave));
    }

    /**
     * Always returns the registered default and ignores any override loaded by `carregar`.
     */
    public static double padrao(String chave) {
        Faixa f = PADRAO.get(chave);
        if (f == null) throw new IllegalArgumentException("chave de corpo desconhecida: " + chave);
        return f.padrao();
    }

    /**
     * A ficha padrao em arvore: {"vida": {"remador": 6.0, ...}, "dano": {...}}.
     */
    public static JsonObject padraoJson() {
        JsonObject raiz = new JsonObject();
        PADRAO.forEach((k, f) -> {
            // Splits at the first dot, which every registered key contains. For example,
            // `conta.minimoAtivoMs` becomes group `conta` and name `minimoAtivoMs`.
            int i = k.indexOf('.');
            String g = k.substring(0, i);
            String n = k.substring(i + 1);
            // Reuses the group object if an earlier key already created it, so keys with the same
            // group gather under one subtree. Adding it back on the next line just replaces it
            // with itself.
            JsonObject sub = raiz.has(g) ? raiz.getAsJsonObject(g) : new JsonObject();
            sub.addProperty(n, f.padrao());
            raiz.add(g, sub);
        });
        // The resulting tree is the nested form that `carregar` flattens, so writing this output
        // and reading it back reproduces the defaults.
        return raiz;
    }

    /**
     * Le a secao de valores dos corpos. Sem secao, volta tudo ao padrao.
     * Devolve os avisos (chave desconhecida, tipo errado, fora da faixa).
     */
    public static List<String> carregar(JsonObject secao) {
        List<String> avisos = new ArrayList<>();
        // Starts from the current values, so any key the section does not mention keeps its
        // present value instead of returning to the default.
        Map<String, Double> novo = new LinkedHashMap<>(atual);
        // A missing section is the only path that resets everything to defaults, and it produces
        // no warnings.
        if (secao == null) {
            PADRAO.forEach((k, f) -> novo.put(k, f.padrao()));
            atual = Collections.unmodifiableMap(novo);
            return avisos;
        }
        // Os dois formatos aceitos: a arvore (vida: {remador: 3.0}) e o plano (vida.remador).
        // Os dois viram chaves planas aqui.
        Map<String, JsonElement> planas = new LinkedHashMap<>();
        // Flattens only one level. `{"vida": {"remador": 3}}` becomes `vida.remador`, while a
        // deeper object ends up as a non-numeric value that is later rejected as invalid.
        for (Map.Entry<String, JsonElement> e : secao.entrySet()) {
            if (e.getValue() != null && e.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> s : e.getValue().getAsJsonObject().entrySet()) {
                    // If the same key arrives both nested and flat, whichever entry comes later in
                    // the section overwrites the other in `planas`.
                    planas.put(e.getKey() + "." + s.getKey(), s.getValue());
                }
            } else {
                // Flat keys such as `"vida.remador": 3` and any non-object values are kept exactly
                // as given.
                planas.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, JsonElement> e : planas.entrySet()) {
            Faixa f = PADRAO.get(e.getKey());
            // Keys outside the table only produce a warning and never enter the map.
            if (f == null) {
                avisos.add("corpo." + e.getKey() + ": chave desconhecida (ignorada)");
                continue;
            }
            Double v = numero(e.getValue());
            // Rejects non-numbers, NaN or infinite values, and values outside the key's range. For
            // example, `mo.vel` of 2.0 against a range of 0.05 to 1.5 warns and keeps the value
            // already in `novo`.
            if (v == null || !Double.isFinite(v) || v < f.min() || v > f.max()) {
                avisos.add("corpo." + e.getKey() + ": valor inválido " + e.getValue()
                        + " (faixa " + f.min() + " a " + f.max() + "), fica " + novo.get(e.getKey()));
                continue;
            }
            novo.put(e.getKey(), v);
        }
        // A single volatile write publishes the whole new map, so readers see either the old table
        // or the new one, never a partially applied load.
        atual = Collections.unmodifiableMap(novo);
        return avisos;
    }

    private static Double numero(JsonElement e) {
        // Only JSON numbers are accepted, so a string such as `"3"` counts as a wrong type and
        // yields null.
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (!p.isNumber()) return null;
        try {
            // Any runtime failure during the conversion is turned into null, so the caller reports
            // an invalid value instead of the load aborting.
            return p.getAsDouble();
        } catch (RuntimeException falha) {
            return null;
        }
    }

    /** Todas as chaves da ficha. */
    public static List<String> chaves() {
        // Returns a fresh list in declaration order, so callers may change it without affecting
        // the table.
        return new ArrayList<>(PADRAO.keySet());
    }
}
