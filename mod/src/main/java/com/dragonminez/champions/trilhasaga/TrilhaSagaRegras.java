package com.dragonminez.champions.trilhasaga;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Regras da trilha musical da saga, lidas do JSON por {@link TrilhaSagaConfig}. Tipos imutáveis: faixas
 * (com trecho em laço opcional), momentos por missão, blocos de curadoria por luta e um perfil global.
 *
 * <p>Entrada malformada é ignorada campo a campo (vale o padrão de cada campo).
 */
public final class TrilhaSagaRegras {

    /** Dono lógico das tocas da trilha. */
    public static final String DONO = "saga";

    /** Padrões dos momentos (sobrescrevíveis por momento). */
    public static final double MAX_PADRAO = 240.0; // duração máxima do laço, em segundos
    public static final double ENTRA_PADRAO = 1.5; // fade de entrada
    public static final double SAI_PADRAO = 3.0;   // fade de saída
    public static final double SAI_FIM_PADRAO = 4.0; // fade de saída do momento "fim"

    private final boolean ativo;
    private final boolean cantadas;
    private final boolean complementos;
    private final double volumeMissao;
    private final Map<String, Faixa> faixas;
    private final Map<String, Map<String, Momento>> missoes;
    private final Map<String, JsonObject> lutas;
    /** Missões marcadas com {@code _t5} no JSON. */
    private final Set<String> daT5;

    /**
     * Faixa de áudio. {@code dur} em segundos. {@code lacoDe}/{@code lacoAte} em segundos, -1 = sem laço.
     * {@code emLaco} é a variante a tocar quando o momento pede laço.
     */
    public record Faixa(String cod, String som, double dur, double lacoDe, double lacoAte, Faixa emLaco) {
        /** Há trecho de laço resolvível: o próprio, ou o da variante em laço. */
        public boolean temLaco() {
            // ler never gives emLaco an emLaco of its own, so the recursion stops after one level.
            return (lacoDe >= 0 && lacoAte > lacoDe) || (emLaco != null && emLaco.temLaco());
        }

        /** Qual faixa de fato toca com laço: a variante (quando tem laço válido) ou a própria. */
        public Faixa paraLaco() {
            // Returns this even when this has no loop; callers check temLaco first.
            return emLaco != null && emLaco.lacoDe >= 0 && emLaco.lacoAte > emLaco.lacoDe ? emLaco : this;
        }
    }

    /**
     * O que tocar a partir de um momento. {@code depois} encadeia o próximo momento. {@code parar} >= 0: tempo
     * da parada. {@code cantada}/{@code soCantada} são as variantes cantadas (ver {@link #resolverCantada}).
     * {@code volFator} escala o volume global só neste momento.
     */
    public record Momento(String faixa, boolean laco, double maxS, double ate, double entra,
                          double sai, Momento depois, double parar, String cantada, String soCantada,
                          double volFator) {
        /** Construtor curto: volFator 1. */
        public Momento(String faixa, boolean laco, double maxS, double ate, double entra,
                       double sai, Momento depois, double parar, String cantada, String soCantada) {
            this(faixa, laco, maxS, ate, entra, sai, depois, parar, cantada, soCantada, 1.0);
        }

        /** Puro marcador de parada: sem faixa, com {@code parar}. */
        public boolean ePararSo() {
            // parar is -1 when the JSON had none.
            return parar >= 0 && (faixa == null || faixa.isEmpty());
        }
    }

    /**
     * Uma toca pronta, traduzida de {@link Momento}+{@link Faixa} por {@link #pedido}.
     */
    public record Pedido(String cod, String som, double de, double ate,
                         double lacoDe, double lacoAte, double volume, double entra, double sai,
                         double maxS, double dur, Momento depois) {
        /** Há laço resolvível para este pedido. */
        public boolean laco() {
            return lacoDe >= 0 && lacoAte > lacoDe;
        }
    }

    private TrilhaSagaRegras(boolean ativo, boolean cantadas, boolean complementos, double volumeMissao,
            Map<String, Faixa> faixas, Map<String, Map<String, Momento>> missoes,
            Map<String, JsonObject> lutas, Set<String> daT5) {
        this.ativo = ativo;
        this.cantadas = cantadas;
        this.complementos = complementos;
        this.volumeMissao = volumeMissao;
        this.faixas = Collections.unmodifiableMap(faixas);
        this.missoes = Collections.unmodifiableMap(missoes);
        this.lutas = Collections.unmodifiableMap(lutas);
        this.daT5 = Collections.unmodifiableSet(daT5);
    }

    /** Tabela vazia e inativa: nada a tocar. */
    public static TrilhaSagaRegras vazia() {
        // Same defaults as ler for complementos and volumeMissao, but inactive.
        return new TrilhaSagaRegras(false, false, true, 0.6, new LinkedHashMap<>(), new LinkedHashMap<>(),
                new LinkedHashMap<>(), new HashSet<>());
    }

    public boolean ativo() { return ativo; }
    public boolean cantadas() { return cantadas; }
    /** Desligados, os momentos das missões marcadas {@code _t5} não são devolvidos por {@link #momento}. */
    public boolean complementos() { return complementos; }
    /** A missão está marcada com {@code _t5}. Falso para {@code null} e missões fora da tabela. */
    public boolean daT5(String missao) { return missao != null && daT5.contains(missao); }
    public double volumeMissao() { return volumeMissao; }
    public Map<String, Faixa> faixas() { return faixas; }
    public Map<String, Map<String, Momento>> missoes() { return missoes; }

    /** A faixa pelo código, ou {@code null}. */
    public Faixa faixa(String cod) {
        return cod == null ? null : faixas.get(cod);
    }

    /**
     * O bloco de curadoria da luta {@code chave}. Nunca devolve {@code null}: sem bloco, um objeto vazio.
     */
    public JsonObject luta(String chave) {
        // The stored object itself is returned. Callers must copy it rather than modify it, or the
        // change shows up in every later read until the table is reread.
        JsonObject l = chave == null ? null : lutas.get(chave);
        return l == null ? new JsonObject() : l;
    }

    /**
     * O momento {@code nome} da missão {@code missao}, com a variante cantada já resolvida por
     * {@link #resolverCantada}; {@code null} se não existe.
     */
    public Momento momento(String missao, String nome) {
        // missões _t5 só valem com os complementos ligados
        if (!complementos && daT5(missao)) return null;
        // A _t5 mission with complementos off never reaches this lookup, even when the moment
        // exists.
        Map<String, Momento> m = missao == null ? null : missoes.get(missao);
        Momento cru = m == null ? null : m.get(nome);
        return cru == null ? null : resolverCantada(cru);
    }

    /**
     * A regra das variantes cantadas; {@code null} = não toca.
     * <ul>
     *   <li>{@code soCantada}: com cantadas ligadas, toca essa faixa sem laço e sem {@code depois};
     *       desligadas, não toca.</li>
     *   <li>{@code cantada}: com cantadas ligadas, troca a faixa pela cantada mantendo o resto;
     *       desligadas, toca o momento como está.</li>
     *   <li>demais: o momento como está.</li>
     * </ul>
     */
    public Momento resolverCantada(Momento momento) {
        if (momento.soCantada() != null && !momento.soCantada().isEmpty()) {
            if (!cantadas) return null;
            // soCantada takes precedence over cantada. The sung-only version drops depois and
            // parar, so nothing chains after it.
            return new Momento(momento.soCantada(), false, momento.maxS(), momento.ate(),
                    momento.entra(), momento.sai(), null, -1, null, null, momento.volFator());
        }
        if (cantadas && momento.cantada() != null && !momento.cantada().isEmpty()) {
            return new Momento(momento.cantada(), momento.laco(), momento.maxS(), momento.ate(),
                    momento.entra(), momento.sai(), momento.depois(), momento.parar(), null, null, momento.volFator());
        }
        return momento;
    }

    /**
     * Traduz o momento e a posição {@code inicio} (em segundos; negativa = do começo, com o fade normal) num
     * pedido, ou {@code null} se não há o que tocar. Aplica o volume global × fator do momento, encaixa a
     * posição dentro do laço e corta o trecho no {@code ate} do momento. Só toca sons {@code dragonminez:}.
     */
    public Pedido pedido(Momento momento, double inicio) {
        if (momento == null || momento.faixa() == null || momento.faixa().isEmpty()) return null;
        Faixa faixa = faixas.get(momento.faixa());
        if (faixa == null || faixa.som() == null || !faixa.som().startsWith("dragonminez:")) return null;
        boolean comLaco = momento.laco() && faixa.temLaco();
        // The loop variant has its own som, so the dragonminez: prefix is checked again below.
        if (comLaco) faixa = faixa.paraLaco(); // com variante em laço, ela decide o som
        if (faixa.som() == null || !faixa.som().startsWith("dragonminez:")) return null;
        double de = inicio >= 0 ? inicio : 0;
        // Example: loop 10–40 s and inicio 95 give 10 + (85 % 30) = 35. A start before lacoAte is
        // used as is.
        if (comLaco && de >= faixa.lacoAte()) {
            de = faixa.lacoDe() + (de - faixa.lacoDe()) % (faixa.lacoAte() - faixa.lacoDe());
        }
        // With a loop there is no cut. Without one, ate is capped at dur, and 0 means play to the
        // end.
        double ate = comLaco ? 0 : momento.ate() > 0 ? Math.min(momento.ate(), faixa.dur()) : 0;
        // Example: dur 120, no ate and de 119.6 return null below; a stretch with less than 0.5 s
        // left is not played.
        double fim = ate > 0 ? ate : faixa.dur();
        // sem laço e já perto do fim: não há o que tocar
        if (!comLaco && de >= fim - 0.5) return null;
        // volFator may reach 4, so the product is capped: 0.6 × 2 = 1.2 plays at 1.0.
        double volume = Math.min(1.0, volumeMissao * momento.volFator());
        // A resume (inicio >= 0) uses a short 0.06 s fade-in instead of entra. maxS bounds only a
        // loop, and depois is dropped with a loop, since a loop has no end of its own to chain
        // from.
        return new Pedido(faixa.cod(), faixa.som(), de, ate,
                comLaco ? faixa.lacoDe() : -1, comLaco ? faixa.lacoAte() : -1, volume,
                inicio >= 0 ? 0.06 : momento.entra(), momento.sai(),
                comLaco ? momento.maxS() : 0,
                faixa.dur(), comLaco ? null : momento.depois());
    }

    /** Onde a toca está no instante {@code decorrido} do pedido (com laço, volta para dentro do intervalo). */
    public static double posicao(Pedido pedido, double decorrido) {
        // A negative decorrido counts as 0.
        double pos = pedido.de() + Math.max(0, decorrido);
        if (pedido.laco() && pos >= pedido.lacoAte()) {
            pos = pedido.lacoDe() + (pos - pedido.lacoDe()) % (pedido.lacoAte() - pedido.lacoDe());
        }
        return pos;
    }

    /** A duração da toca: o {@code maxS} com laço; sem, o trecho ({@code ate} ou {@code dur}) − {@code de}. */
    public static double duracao(Pedido pedido) {
        if (pedido.laco()) return pedido.maxS();
        // Example: dur 90, no ate and de 30 give 60. A de past the end gives 0, never a negative
        // value.
        return Math.max(0, (pedido.ate() > 0 ? pedido.ate() : pedido.dur()) - pedido.de());
    }

    /**
     * Chaves dos momentos a disparar quando o progresso do objetivo {@code obj} vai de {@code de} até
     * {@code ate}: {@code obj<n>p<k>} para cada passo novo (até 1000) e, ao alcançar {@code objMin},
     * {@code obj<n>} e {@code etapa<e>} (se {@code etapa} > 0).
     */
    public static List<String> chavesDoProgresso(int obj, int de, int ate, int objMin, int etapa) {
        List<String> chaves = new ArrayList<>();
        if (obj < 0 || ate <= de) return chaves;
        // Example: obj 3, de 2 and ate 4 yield obj3p3 and obj3p4. Steps above 1000 yield no keys.
        for (int p = Math.max(1, de + 1); p <= Math.min(ate, 1000); p++) chaves.add("obj" + obj + "p" + p);
        // Fires only when this update crosses objMin, so a later update past it does not repeat
        // obj<n> or etapa<e>.
        if (objMin > 0 && de < objMin && ate >= objMin) {
            chaves.add("obj" + obj);
            if (etapa > 0) chaves.add("etapa" + etapa);
        }
        return chaves;
    }

    /** Lê a tabela: o padrão embutido no JAR como base e o arquivo do usuário por cima. */
    public static TrilhaSagaRegras ler(String padrao, String arquivo) {
        // A default that is not a JSON object throws here. A user file that parses but is not an
        // object is treated as empty, while unparseable text throws.
        JsonObject base = JsonParser.parseString(padrao == null || padrao.isBlank() ? "{}" : padrao).getAsJsonObject();
        JsonObject usuario = new JsonObject();
        if (arquivo != null && !arquivo.isBlank()) {
            JsonElement raiz = JsonParser.parseString(arquivo);
            if (raiz.isJsonObject()) usuario = raiz.getAsJsonObject();
        }

        // Precedence for each flag: the user file, then the default JSON, then the literal here.
        boolean ativo = logico(usuario, "ativo", logico(base, "ativo", true));
        boolean cantadas = logico(usuario, "cantadas", logico(base, "cantadas", false));
        double volumeMissao = limita(num(usuario, "volumeMissao", num(base, "volumeMissao", 0.6)), 0, 1);

        Map<String, JsonElement> fastas = mapa(base, "faixas");
        // Tracks and missions are replaced whole for each key, unlike luta blocks, which merge
        // field by field.
        fastas.putAll(mapa(usuario, "faixas"));
        Map<String, Faixa> faixas = new LinkedHashMap<>();
        for (var entrada : fastas.entrySet()) {
            if (!entrada.getValue().isJsonObject()) continue;
            JsonObject f = entrada.getValue().getAsJsonObject();
            // The loop variant keeps the parent's code and gets no emLaco of its own.
            Faixa emLaco = f.has("emLaco") && f.get("emLaco").isJsonObject()
                    ? faixa(entrada.getKey(), f.getAsJsonObject("emLaco"), null) : null;
            faixas.put(entrada.getKey(), faixa(entrada.getKey(), f, emLaco));
        }

        boolean complementos = logico(usuario, "complementos", logico(base, "complementos", true));
        Map<String, JsonElement> missoes = mapa(base, "missoes");
        missoes.putAll(mapa(usuario, "missoes"));
        Map<String, Map<String, Momento>> mapa = new LinkedHashMap<>();
        Set<String> daT5 = new HashSet<>();
        for (var mJson : missoes.entrySet()) {
            if (!mJson.getValue().isJsonObject()) continue;
            // _t5 é marcação da missão, não um momento tocável
            if (logico(mJson.getValue().getAsJsonObject(), "_t5", false)) daT5.add(mJson.getKey());
            Map<String, Momento> momentos = new LinkedHashMap<>();
            for (var eJson : mJson.getValue().getAsJsonObject().entrySet()) {
                // Entries that are not objects, including the boolean _t5, return null and are
                // skipped.
                Momento m = momento(eJson.getKey(), eJson.getValue());
                if (m != null) momentos.put(eJson.getKey(), m);
            }
            mapa.put(mJson.getKey(), Collections.unmodifiableMap(momentos));
        }

        // Blocos das lutas: mesclagem campo a campo, o usuário por cima do padrão.
        Map<String, JsonObject> lutas = new LinkedHashMap<>();
        // Base first, then user, so user fields overwrite the default fields of the same luta.
        for (JsonObject origem : new JsonObject[]{base, usuario}) {
            for (var l : mapa(origem, "lutas").entrySet()) {
                if (!l.getValue().isJsonObject()) continue;
                JsonObject destino = lutas.computeIfAbsent(l.getKey(), k -> new JsonObject());
                for (var campo : l.getValue().getAsJsonObject().entrySet()) {
                    destino.add(campo.getKey(), campo.getValue().deepCopy());
                }
            }
        }
        return new TrilhaSagaRegras(ativo, cantadas, complementos, volumeMissao, faixas, mapa, lutas, daT5);
    }

    private static Faixa faixa(String cod, JsonObject obj, Faixa emLaco) {
        // The pair is not ordered here; lacoAte <= lacoDe just means temLaco sees no loop.
        double[] laco = par(obj, "laco");
        return new Faixa(cod, texto(obj, "som", ""), Math.max(0, num(obj, "dur", 0)),
                laco == null ? -1 : laco[0], laco == null ? -1 : laco[1], emLaco);
    }

    // o momento "fim" não tem laço por padrão e usa a saída mais longa
    static Momento momento(String nome, JsonElement json) {
        if (json == null || !json.isJsonObject()) return null;
        JsonObject obj = json.getAsJsonObject();
        boolean fim = "fim".equals(nome);
        // Nested moments are parsed under the name "depois", so they never take the fim defaults,
        // even when chained from fim.
        Momento depois = obj.has("depois") ? momento("depois", obj.get("depois")) : null;
        // A parar key that is not a number falls back to 2 s. parar and sai never go below 0.05.
        return new Momento(texto(obj, "faixa", ""), logico(obj, "laco", !fim),
                limita(num(obj, "maxS", MAX_PADRAO), 0, 3600), Math.max(0, num(obj, "ate", 0)),
                limita(num(obj, "entra", ENTRA_PADRAO), 0, 30),
                limita(num(obj, "sai", fim ? SAI_FIM_PADRAO : SAI_PADRAO), 0.05, 30), depois,
                obj.has("parar") ? limita(num(obj, "parar", 2.0), 0.05, 30) : -1,
                texto(obj, "cantada", ""), texto(obj, "soCantada", ""), limita(num(obj, "volFator", 1.0), 0, 4));
    }

    private static Map<String, JsonElement> mapa(JsonObject obj, String nome) {
        Map<String, JsonElement> lido = new LinkedHashMap<>();
        JsonElement el = obj.get(nome);
        if (el != null && el.isJsonObject()) {
            for (var e : el.getAsJsonObject().entrySet()) lido.put(e.getKey(), e.getValue());
        }
        return lido;
    }

    private static double[] par(JsonObject obj, String chave) {
        JsonElement el = obj.get(chave);
        // Elements after the second are ignored.
        if (el == null || !el.isJsonArray() || el.getAsJsonArray().size() < 2) return null;
        try {
            return new double[]{el.getAsJsonArray().get(0).getAsDouble(), el.getAsJsonArray().get(1).getAsDouble()};
        } catch (RuntimeException ruim) {
            return null;
        }
    }

    private static double num(JsonObject obj, String chave, double padrao) {
        JsonElement el = obj.get(chave);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) return padrao;
        double valor = el.getAsDouble();
        // NaN and infinities fall back to the default.
        return Double.isFinite(valor) ? valor : padrao;
    }

    private static String texto(JsonObject obj, String chave, String padrao) {
        JsonElement el = obj.get(chave);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString() ? el.getAsString() : padrao;
    }

    private static boolean logico(JsonObject obj, String chave, boolean padrao) {
        JsonElement el = obj.get(chave);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean() ? el.getAsBoolean() : padrao;
    }

    private static double limita(double valor, double min, double max) {
        return Math.max(min, Math.min(max, valor));
    }
}
