/*
 * Reads a balance-override JSON into a set of per-class values plus two limits, and publishes one
 * instance in a shared static slot. ler turns text into a Leitura that carries the instance and a
 * list of warnings, and definir publishes that instance. aplicar or aplicarNoJson then merge the
 * class values into the loaded RaceStatsConfig objects or into the raw class JSON.
 * limitarDrenoForma and quedaIntegridadeInvasao read the published instance on each call, so they
 * change nothing until definir has received an active result. An inactive instance reports no
 * classes and zero for both limits, and the apply and limit methods treat that as no change.
 */
package com.dragonminez.common.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ajustes de balanceamento lidos de um arquivo JSON próprio.
 *
 * Nada muda atributo direto: os valores entram nos ClassStats (ou no JSON cru das classes),
 * o teto limita o gasto de stamina da forma e o piso limita a queda de integridade na invasão.
 */
public final class AjustesBalanceamento {

    public static final String ARQUIVO = "ajustes_balanceamento.json";
    public static final String CAMINHO = "ajustes_balanceamento";

    /**
     * Accepted scaling keys in their canonical spelling. Input keys are matched case-insensitively
     * and rewritten to these, and this spelling is what escreverScaling's switch and the
     * statScaling JSON object receive.
     */
    static final List<String> CHAVES_SCALING = List.of(
            "STR_scaling", "SKP_scaling", "STM_scaling",
            "DEF_scaling", "VIT_scaling", "PWR_scaling", "ENE_scaling");

    /**
     * Class-level fields, matched the same way. A key found in CHAVES_SCALING first never reaches
     * this list, so a name present in both would always land in scaling.
     */
    static final List<String> CHAVES_CLASSE = List.of(
            "baseHp5", "hp5VitScaling", "baseEp5", "ep5EneScaling", "baseSp5", "sp5StmScaling");

    /**
     * Compared case-insensitively. The keys inside its object are free-form: they are stored as
     * written, with no canonical spelling and no non-negative check.
     */
    static final String CHAVE_PASSIVA = "passiva";

    /**
     * Shared inactive instance. ler returns it for an absent, false or malformed "ativo", and
     * definir uses it when given null.
     */
    public static final AjustesBalanceamento DESLIGADO =
            new AjustesBalanceamento(false, Map.of(), 0.0, 0.0);

    /**
     * Per-class overrides split by where they are written. tamanho counts every entry, and
     * lerClasses drops a class whose count is zero.
     */
    record Classe(Map<String, Double> scaling, Map<String, Double> campos, Map<String, Double> passiva) {
        int tamanho() {
            return scaling.size() + campos.size() + passiva.size();
        }
    }

    /**
     * Result of ler: the instance to publish plus readable warnings about keys that were ignored
     * or clamped. Warnings never make reading fail; only thrown exceptions do.
     */
    public record Leitura(AjustesBalanceamento ajustes, List<String> avisos) {
    }

    /**
     * Volatile so a definir call on one thread is seen by later readers on other threads. No
     * method here changes an instance after construction, so swapping this reference publishes a
     * whole set at once.
     */
    private static volatile AjustesBalanceamento atual = DESLIGADO;

    private final boolean ativo;
    private final Map<String, Classe> classes;
    private final double tetoGastoStaminaForma;
    private final double pisoIntegridadeInvasao;

    private AjustesBalanceamento(boolean ativo, Map<String, Classe> classes,
                                 double tetoGastoStaminaForma, double pisoIntegridadeInvasao) {
        this.ativo = ativo;
        this.classes = Collections.unmodifiableMap(classes);
        this.tetoGastoStaminaForma = tetoGastoStaminaForma;
        this.pisoIntegridadeInvasao = pisoIntegridadeInvasao;
    }

    public static AjustesBalanceamento atual() {
        return atual;
    }

    /** Publica os ajustes em uso; null vira DESLIGADO. */
    public static void definir(AjustesBalanceamento ajustes) {
        atual = ajustes == null ? DESLIGADO : ajustes;
    }

    public boolean ativo() {
        return ativo;
    }

    /**
     * True only when the instance is active and at least one class survived reading; aplicar and
     * aplicarNoJson return 0 at once otherwise.
     */
    public boolean temClasses() {
        return ativo && !classes.isEmpty();
    }

    /**
     * Zero means no ceiling. An inactive instance reports zero whatever value it holds.
     */
    public double tetoGastoStaminaForma() {
        return ativo ? tetoGastoStaminaForma : 0.0;
    }

    public double pisoIntegridadeInvasao() {
        return ativo ? pisoIntegridadeInvasao : 0.0;
    }

    // -----------------------------------------------------------------
    // Leitura. Lenient, mas sem suposição.
    // -----------------------------------------------------------------

    public static Leitura ler(String texto) {
        // Null and blank text throw rather than yielding DESLIGADO, so empty input is reported as
        // an error instead of silently disabling the ajustes.
        if (texto == null) throw new IllegalArgumentException("arquivo vazio");
        // Strips a leading UTF-8 byte-order mark before parsing. The blank check comes afterwards,
        // so a text holding only a BOM still counts as empty.
        if (!texto.isEmpty() && texto.charAt(0) == '\uFEFF') texto = texto.substring(1);
        if (texto.isBlank()) throw new IllegalArgumentException("arquivo vazio");

        // Malformed JSON makes Gson throw here; the exception is not caught and reaches the
        // caller.
        JsonElement raiz = JsonParser.parseString(texto);
        if (raiz == null || !raiz.isJsonObject()) {
            throw new IllegalArgumentException("a raiz não é um objeto { }");
        }
        JsonObject obj = raiz.getAsJsonObject();
        List<String> avisos = new ArrayList<>();

        // A missing or null "ativo" disables everything with a warning, while an explicit false
        // disables without one. In both cases no other key is read.
        JsonElement ativoEl = obj.get("ativo");
        if (ativoEl == null || ativoEl.isJsonNull()) {
            avisos.add("sem \"ativo\": true, ajustes desligados");
            return new Leitura(DESLIGADO, avisos);
        }
        if (!ativoEl.isJsonPrimitive() || !ativoEl.getAsJsonPrimitive().isBoolean()) {
            avisos.add("\"ativo\" tem de ser true ou false, ajustes desligados");
            return new Leitura(DESLIGADO, avisos);
        }
        if (!ativoEl.getAsBoolean()) return new Leitura(DESLIGADO, avisos);

        Map<String, Classe> classes = new LinkedHashMap<>();
        double teto = 0.0;
        double piso = 0.0;

        // Keys starting with an underscore are comment slots and are skipped. Any other
        // unrecognised key adds a warning but does not stop reading.
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String chave = e.getKey();
            if (chave.startsWith("_") || chave.equals("ativo")) continue;

            switch (chave) {
                case "tetoGastoStaminaForma" -> {
                    // A non-number keeps the earlier value, zero unless set before. A value of
                    // zero or less turns the ceiling off, and values below 1 are raised to 1: 0.5
                    // becomes 1.0 with a warning, while 2.5 is kept.
                    Double v = numero(e.getValue());
                    if (v == null) {
                        avisos.add("tetoGastoStaminaForma não é número (ignorado)");
                    } else if (v <= 0) {
                        teto = 0.0;
                    } else if (v < 1.0) {
                        avisos.add("tetoGastoStaminaForma " + v + " < 1 vira 1.0 (a forma não fica mais barata que a base)");
                        teto = 1.0;
                    } else {
                        teto = v;
                    }
                }
                case "pisoIntegridadeInvasao" -> {
                    // A fraction of maximum integrity. Zero or less disables the floor and values
                    // above 1 are clamped: 1.4 becomes 1.0 with a warning, while 0.3 stays 0.3.
                    Double v = numero(e.getValue());
                    if (v == null) {
                        avisos.add("pisoIntegridadeInvasao não é número (ignorado)");
                    } else if (v <= 0) {
                        piso = 0.0;
                    } else if (v > 1.0) {
                        avisos.add("pisoIntegridadeInvasao " + v + " > 1 vira 1.0");
                        piso = 1.0;
                    } else {
                        piso = v;
                    }
                }
                // Without a "classes" key the map stays empty, which still gives an active
                // instance that applies only the two limits.
                case "classes" -> lerClasses(e.getValue(), classes, avisos);
                default -> avisos.add("chave desconhecida \"" + chave + "\" (ignorada)");
            }
        }
        return new Leitura(new AjustesBalanceamento(true, classes, teto, piso), avisos);
    }

    /**
     * Fills classes keyed by lowercase name. Each class object is sorted key by key into scaling,
     * class fields or passiva, and anything unknown, non-numeric or negative is skipped with a
     * warning naming its path.
     */
    private static void lerClasses(JsonElement el, Map<String, Classe> classes, List<String> avisos) {
        if (el == null || el.isJsonNull()) return;
        if (!el.isJsonObject()) {
            avisos.add("\"classes\" não é objeto (ignorado)");
            return;
        }
        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
            String nome = e.getKey();
            if (nome.startsWith("_")) continue;
            String ref = "classes." + nome;
            if (!e.getValue().isJsonObject()) {
                avisos.add(ref + " não é objeto (ignorado)");
                continue;
            }
            Map<String, Double> scaling = new LinkedHashMap<>();
            Map<String, Double> campos = new LinkedHashMap<>();
            Map<String, Double> passiva = new LinkedHashMap<>();

            for (Map.Entry<String, JsonElement> c : e.getValue().getAsJsonObject().entrySet()) {
                String k = c.getKey();
                if (k.startsWith("_")) continue;

                if (k.equalsIgnoreCase(CHAVE_PASSIVA)) {
                    if (!c.getValue().isJsonObject()) {
                        avisos.add(ref + ".passiva não é objeto (ignorado)");
                        continue;
                    }
                    for (Map.Entry<String, JsonElement> p : c.getValue().getAsJsonObject().entrySet()) {
                        if (p.getKey().startsWith("_")) continue;
                        // Passive values accept any finite number, negatives included, because
                        // passive keys are not checked against a list.
                        Double v = numero(p.getValue());
                        if (v == null) {
                            avisos.add(ref + ".passiva." + p.getKey() + " não é número (ignorado)");
                        } else {
                            passiva.put(p.getKey(), v);
                        }
                    }
                    continue;
                }

                // Scaling names are tried first, then class fields. canonico returns the list's
                // spelling, so "str_SCALING" is stored as "STR_scaling".
                String canonical = canonico(k, CHAVES_SCALING);
                Map<String, Double> destino = scaling;
                if (canonical == null) {
                    canonical = canonico(k, CHAVES_CLASSE);
                    destino = campos;
                }
                if (canonical == null) {
                    avisos.add(ref + "." + k + ": chave desconhecida (ignorada)");
                    continue;
                }
                Double v = numero(c.getValue());
                // Zero is allowed. A negative or non-finite value is refused, so a bad entry
                // leaves the config's own value untouched.
                if (v == null || v < 0) {
                    avisos.add(ref + "." + k + " tem de ser número ≥ 0 (ignorado)");
                    continue;
                }
                // Two spellings of one key in the same class collapse to the same canonical entry,
                // and the last one read wins.
                destino.put(canonical, v);
            }

            // Map.copyOf yields immutable maps. A class whose entries were all rejected is skipped
            // before the duplicate check, so it cannot replace an earlier class of the same name.
            Classe classe = new Classe(Map.copyOf(scaling), Map.copyOf(campos), Map.copyOf(passiva));
            if (classe.tamanho() == 0) continue;
            // Names are lowercased with Locale.ROOT, so "Mage" and "MAGE" collide; the warning is
            // added and the later class replaces the earlier one.
            if (classes.get(nome.toLowerCase(Locale.ROOT)) != null) {
                avisos.add(ref + " repetida (vale a última)");
            }
            classes.put(nome.toLowerCase(Locale.ROOT), classe);
        }
    }

    /**
     * Linear case-insensitive search that returns the list's own spelling, or null when nothing
     * matches.
     */
    private static String canonico(String nome, List<String> opcoes) {
        for (String o : opcoes) if (o.equalsIgnoreCase(nome)) return o;
        return null;
    }

    /**
     * Only JSON number primitives count. A numeric string such as "2", a boolean or an object
     * returns null, and so does a number too large for a double, which reads as infinity.
     */
    private static Double numero(JsonElement el) {
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return null;
        double v = el.getAsDouble();
        return Double.isFinite(v) ? v : null;
    }

    // -----------------------------------------------------------------
    // Aplicação.
    // -----------------------------------------------------------------

    /**
     * Escreve os valores nos {@link RaceStatsConfig.ClassStats} da config em memória.
     * Sem classes modificadas não escreve nada. Devolve quantos campos entraram.
     */
    public int aplicar(RaceStatsConfig config) {
        // Config class names are lowercased the same way as the override keys, so matching ignores
        // case. Entries with a null key or value are skipped.
        if (!temClasses() || config == null || config.getClasses() == null) return 0;
        int total = 0;
        for (Map.Entry<String, RaceStatsConfig.ClassStats> e : config.getClasses().entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            Classe modificado = classes.get(e.getKey().toLowerCase(Locale.ROOT));
            if (modificado == null) continue;
            RaceStatsConfig.ClassStats cs = e.getValue();

            // A missing StatScaling is created only when there is something to write into it, so
            // classes without scaling overrides keep a null block.
            if (!modificado.scaling().isEmpty()) {
                RaceStatsConfig.StatScaling sc = cs.getStatScaling();
                if (sc == null) {
                    sc = new RaceStatsConfig.StatScaling();
                    cs.setStatScaling(sc);
                }
                for (Map.Entry<String, Double> s : modificado.scaling().entrySet()) {
                    // total counts fields written, not fields changed; writing a value equal to
                    // the current one still counts.
                    escreverScaling(sc, s.getKey(), s.getValue());
                    total++;
                }
            }
            for (Map.Entry<String, Double> s : modificado.campos().entrySet()) {
                escreverCampo(cs, s.getKey(), s.getValue());
                total++;
            }
            // Passive values merge only into an existing passive block: a ClassStats without one
            // gets none, and those entries are not counted. The current map is copied, overrides
            // are laid on top and the copy is set back, so {a:1, b:2} with override {b:5} becomes
            // {a:1, b:5}.
            if (!modificado.passiva().isEmpty() && cs.getPassive() != null) {
                Map<String, Double> vals = cs.getPassive().getValues() == null
                        ? new HashMap<>() : new HashMap<>(cs.getPassive().getValues());
                vals.putAll(modificado.passiva());
                cs.getPassive().setValues(vals);
                total += modificado.passiva().size();
            }
        }
        return total;
    }

    /**
     * Mesmo merge, mas no {@link JsonObject} cru das classes. Cria o bloco que faltar.
     */
    public int aplicarNoJson(JsonObject raiz) {
        // Needs a "classes" object at the root. Class keys are matched case-insensitively, but the
        // values are written under the canonical key spellings.
        if (!temClasses() || raiz == null || !raiz.has("classes") || !raiz.get("classes").isJsonObject()) {
            return 0;
        }
        int total = 0;
        for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("classes").entrySet()) {
            if (!e.getValue().isJsonObject()) continue;
            Classe modificado = classes.get(e.getKey().toLowerCase(Locale.ROOT));
            if (modificado == null) continue;
            JsonObject cs = e.getValue().getAsJsonObject();

            if (!modificado.scaling().isEmpty()) {
                JsonElement scEl = cs.get("statScaling");
                // A missing or non-object statScaling is replaced by a new empty object before
                // writing.
                if (scEl == null || !scEl.isJsonObject()) {
                    scEl = new JsonObject();
                    cs.add("statScaling", scEl);
                }
                JsonObject sc = scEl.getAsJsonObject();
                for (Map.Entry<String, Double> s : modificado.scaling().entrySet()) {
                    sc.add(s.getKey(), new JsonPrimitive(s.getValue()));
                    total++;
                }
            }
            for (Map.Entry<String, Double> s : modificado.campos().entrySet()) {
                // Class fields go on the class object itself and replace any value of the same
                // name.
                cs.add(s.getKey(), new JsonPrimitive(s.getValue()));
                total++;
            }
            // Unlike aplicar, a missing passive block is created here. An explicit JSON null or a
            // non-object passive is left alone, and its overrides are neither written nor counted.
            // The continue skips only the rest of this class, since passive is its last step.
            if (!modificado.passiva().isEmpty()) {
                JsonElement pasEl = cs.get("passive");
                if (pasEl != null && pasEl.isJsonNull()) continue;
                if (pasEl == null) {
                    pasEl = new JsonObject();
                    cs.add("passive", pasEl);
                }
                if (!pasEl.isJsonObject()) continue;
                JsonElement valEl = pasEl.getAsJsonObject().get("values");
                // A missing or non-object "values" is replaced by an empty object, which then
                // receives the overrides.
                if (valEl == null || !valEl.isJsonObject()) {
                    valEl = new JsonObject();
                    pasEl.getAsJsonObject().add("values", valEl);
                }
                for (Map.Entry<String, Double> s : modificado.passiva().entrySet()) {
                    valEl.getAsJsonObject().add(s.getKey(), new JsonPrimitive(s.getValue()));
                    total++;
                }
            }
        }
        return total;
    }

    /**
     * Maps each canonical key to its setter. lerClasses stores only listed keys, and any other key
     * would fall through the switch with no effect.
     */
    private static void escreverScaling(RaceStatsConfig.StatScaling sc, String chave, double valor) {
        switch (chave) {
            case "STR_scaling" -> sc.setStrengthScaling(valor);
            case "SKP_scaling" -> sc.setStrikePowerScaling(valor);
            case "STM_scaling" -> sc.setStaminaScaling(valor);
            case "DEF_scaling" -> sc.setDefenseScaling(valor);
            case "VIT_scaling" -> sc.setVitalityScaling(valor);
            case "PWR_scaling" -> sc.setKiPowerScaling(valor);
            case "ENE_scaling" -> sc.setEnergyScaling(valor);
        }
    }

    private static void escreverCampo(RaceStatsConfig.ClassStats cs, String chave, double valor) {
        switch (chave) {
            case "baseHp5" -> cs.setBaseHp5(valor);
            case "hp5VitScaling" -> cs.setHp5VitScaling(valor);
            case "baseEp5" -> cs.setBaseEp5(valor);
            case "ep5EneScaling" -> cs.setEp5EneScaling(valor);
            case "baseSp5" -> cs.setBaseSp5(valor);
            case "sp5StmScaling" -> cs.setSp5StmScaling(valor);
        }
    }

    // -----------------------------------------------------------------
    // Defesa dos overrides.
    // -----------------------------------------------------------------

    /** Teto do gasto de stamina da forma. Sem limite = devolve como veio. */
    public static double limitarDrenoForma(double dreno) {
        // Reads the published instance at call time: a drain of 3.0 under a ceiling of 2.0 returns
        // 2.0, and with no ceiling 3.0 comes back unchanged.
        return limitar(dreno, atual.tetoGastoStaminaForma());
    }

    /** Núcleo puro e testável da redução do teto. */
    static double limitar(double valor, double teto) {
        // A ceiling of zero or less means no limit. limitar(1.2, 1.5) returns 1.2 and limitar(4.0,
        // 1.5) returns 1.5.
        return (teto > 0 && valor > teto) ? teto : valor;
    }

    /** Piso por fração da integridade máxima (invasão). */
    public static long quedaIntegridadeInvasao(long atual, long maximo, long dano) {
        // The parameter atual shadows the static field, hence the class-qualified read of the
        // published instance.
        return quedaComPiso(atual, maximo, dano, AjustesBalanceamento.atual.pisoIntegridadeInvasao());
    }

    static long quedaComPiso(long atual, long maximo, long dano, double piso) {
        // Written as !(piso > 0) so NaN also counts as no floor. Damage of zero or less is passed
        // back untouched.
        if (!(piso > 0) || dano <= 0) return dano;
        // The reserve is the floor fraction of the maximum, rounded up, with a negative maximum
        // read as zero. maximo 200 and piso 0.25 give 50; then atual 100 and dano 80 return
        // min(80, 100 - 50) = 50, so integrity stops at 50.
        long reserva = (long) Math.ceil(Math.max(0, maximo) * Math.min(1.0, piso));
        // At or below the reserve no further loss is allowed: atual 40 with a reserve of 50
        // returns 0.
        if (atual <= reserva) return 0; // já está no piso
        return Math.min(dano, atual - reserva);
    }

    // -----------------------------------------------------------------
    // Diagnóstico. Uma frase de resumo.
    // -----------------------------------------------------------------

    public String resumo() {
        // Reads the raw fields rather than the getters, which gives the same result because an
        // inactive instance returns here. Class names come out lowercased, in reading order, as in
        // "classes=mage tetoGastoStaminaForma=1.5 pisoIntegridadeInvasao=-".
        if (!ativo) return "desligado";
        StringBuilder sb = new StringBuilder();
        sb.append("classes=").append(classes.isEmpty() ? "-" : String.join(",", classes.keySet()));
        sb.append(" tetoGastoStaminaForma=").append(tetoGastoStaminaForma > 0 ? tetoGastoStaminaForma : "-");
        sb.append(" pisoIntegridadeInvasao=").append(pisoIntegridadeInvasao > 0 ? pisoIntegridadeInvasao : "-");
        return sb.toString();
    }
}
