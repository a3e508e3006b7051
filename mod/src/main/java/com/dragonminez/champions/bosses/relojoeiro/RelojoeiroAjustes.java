/*
 * Turns the JSON object for the Relojoeiro mechanic into one object of final settings, read key by
 * key through typed helpers that return the default for a missing key and, for a rejected value,
 * the default plus a message in the shared error list. The constructor does all the reading, so an
 * instance is complete even when errors were recorded. ler, validar and atuais all go through the
 * constructor: validar only reports, while atuais caches the result in static state it guards with
 * synchronized. atuais rereads only when the config hands over a different element, and it keeps
 * the last accepted settings when the new object has errors.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Ajustes da mecânica do Relojoeiro, lidos de encontro.relojoeiro.mecanica (as chaves têm o nome
 * dos campos). A chave ausente fica com o padrão; a recusada também, com uma mensagem em erros.
 * Tempos em ms, distâncias em blocos, danos em fração da vida.
 */
public final class RelojoeiroAjustes {

    /**
     * Each field is set once in the constructor. Fields read with ms are whole milliseconds
     * between 0 and 3,600,000. The int fields come from numero with range 0 to 1000 and a cast.
     * The other doubles accept -1e6 to 1e6.
     */
    public final long agulhaAvisoMs;
    public final double agulhaDano;
    public final long agulhaIniMs;
    public final double agulhaLargura;
    public final int agulhaN;
    public final long agulhaPassoMs;
    public final double areiaCaiPorSeg;
    public final double areiaDano;
    public final long areiaDanoMs;
    public final double areiaInicio;
    public final double areiaMax;
    public final long areiaResgateMs;
    public final double areiaSobePorSeg;
    public final double corpoX;
    public final double corpoY;
    public final double corpoZ;
    public final long ecoAmostraMs;
    public final int ecoCorposPerto;
    public final double ecoDanoCaminho;
    public final double ecoDanoKi;
    public final double ecoDanoSoco;
    public final double ecoFatorConta;
    public final int ecoGolpesMax;
    public final long ecoIntervaloGolpeMs;
    public final long ecoJanelaMs;
    public final double ecoKiAlcance;
    public final double ecoKiLargura;
    public final double ecoRaioCaminho;
    public final double ecoRaioSoco;
    public final int ecoRiscosMax;
    public final long graoAvisoMs;
    public final double graoDano;
    public final long graoPocaMs;
    public final double graoRaio;
    public final long graoViagemMs;
    public final long horaAvisoMs;
    public final long horaEtiquetaMs;
    public final long horaMeiaNoiteMs;
    public final long horaMinMs;
    public final long horaMs;
    public final long horaTiqueMs;
    public final boolean meiaNoiteQuedaLenta;
    public final boolean noAr;
    public final double noArAvisoAcima;
    public final double noArCorpoFolga;
    public final double noArFracoFolga;
    public final double noArGraoAcima;
    public final boolean noArParafuso;
    public final long ontensCadaMs;
    public final int ontensMax;
    public final long ontensSomemMs;
    public final long parafusoAdiantaMs;
    public final double parafusoAlcance;
    public final long parafusoAvisoMs;
    public final double parafusoDano;
    public final double parafusoDesceVel;
    /**
     * texto accepts any JSON primitive, so a number or boolean written here is taken in its string
     * form, for example 5 becomes "5".
     */
    public final String parafusoEntidade;
    /**
     * The list may have any length, including none, and its numbers get no range or order check.
     * The default array is built anew in each constructor call, so instances never share it.
     */
    public final double[] parafusoLimiares;
    public final int parafusoPorLeva;
    public final int parafusoPorLutador;
    public final double parafusoRaio;
    public final long parafusoRecargaMs;
    public final int parafusoTetoPorLeva;
    public final double parafusoVelocidade;
    public final double parafusoVoo;
    public final double pocaRaio;
    public final double pocaRitmo;
    public final double ponteirosAltura;
    public final double ponteirosDano;
    public final double ponteirosEspessura;
    public final long ponteirosIniMs;
    public final double ponteirosRaio;
    public final int ponteirosSetores;
    public final long ponteirosTiqueMs;
    public final long profeciaAntesMs;
    public final double profeciaMarcaRaio;
    public final double rastreio;
    public final double rebAreiaDesce;
    public final int rebColarGolpesPorLutador;
    public final long rebColarIntervaloMs;
    public final double rebColarRaio;
    public final double rebDiarioFracao;
    public final long rebDiarioMs;
    public final double rebFracao;
    public final long rebIntervaloMaxMs;
    public final long rebIntervaloMinMs;
    public final long rebJanelaMs;
    public final int rebMaxPorLuta;
    public final double rebMinBarra;
    public final long rebPrimeiroMs;
    public final double rebTetoSobe;
    public final int reguasN;
    public final double reguasRaio;
    public final double tetoAnelRaio;
    public final double tetoDescePorSeg;
    public final double tetoInicio;
    public final double tetoMin;

    /** Construído de um objeto vazio: todos os campos no padrão. */
    public static final RelojoeiroAjustes PADRAO = new RelojoeiroAjustes(new JsonObject(), new ArrayList<>());

    /**
     * The last settings accepted by atuais. It starts at PADRAO, so the defaults hold until a
     * config object is read without errors.
     */
    private static RelojoeiroAjustes ultimo = PADRAO;
    /**
     * The config element last examined by atuais, compared by identity. It starts null, so when
     * the config has no mecanica the first call returns PADRAO without parsing anything.
     */
    private static JsonElement visto;

    /**
     * All rejections go into the same list, so one bad key does not stop the others from being
     * read. Nothing is thrown, and the caller decides what a non-empty list means.
     */
    RelojoeiroAjustes(JsonObject obj, List<String> erros) {
        agulhaAvisoMs = ms(obj, "agulhaAvisoMs", 1200, erros);
        agulhaDano = numero(obj, "agulhaDano", 0.15, -1.0e6, 1.0e6, erros);
        agulhaIniMs = ms(obj, "agulhaIniMs", 800, erros);
        agulhaLargura = numero(obj, "agulhaLargura", 1.5, -1.0e6, 1.0e6, erros);
        // The cast truncates: 6.9 passes the range check and becomes 6. A value such as 1000.5 is
        // rejected before the cast.
        agulhaN = (int) numero(obj, "agulhaN", 6, 0, 1000, erros);
        agulhaPassoMs = ms(obj, "agulhaPassoMs", 250, erros);
        areiaCaiPorSeg = numero(obj, "areiaCaiPorSeg", 0.02, -1.0e6, 1.0e6, erros);
        areiaDano = numero(obj, "areiaDano", 0.05, -1.0e6, 1.0e6, erros);
        areiaDanoMs = ms(obj, "areiaDanoMs", 1000, erros);
        areiaInicio = numero(obj, "areiaInicio", 0.0, -1.0e6, 1.0e6, erros);
        areiaMax = numero(obj, "areiaMax", 1.0, -1.0e6, 1.0e6, erros);
        areiaResgateMs = ms(obj, "areiaResgateMs", 3000, erros);
        areiaSobePorSeg = numero(obj, "areiaSobePorSeg", 0.01, -1.0e6, 1.0e6, erros);
        corpoX = numero(obj, "corpoX", 0.0, -1.0e6, 1.0e6, erros);
        corpoY = numero(obj, "corpoY", 0.0, -1.0e6, 1.0e6, erros);
        corpoZ = numero(obj, "corpoZ", 0.0, -1.0e6, 1.0e6, erros);
        ecoAmostraMs = ms(obj, "ecoAmostraMs", 100, erros);
        ecoCorposPerto = (int) numero(obj, "ecoCorposPerto", 4, 0, 1000, erros);
        ecoDanoCaminho = numero(obj, "ecoDanoCaminho", 0.05, -1.0e6, 1.0e6, erros);
        ecoDanoKi = numero(obj, "ecoDanoKi", 0.1, -1.0e6, 1.0e6, erros);
        ecoDanoSoco = numero(obj, "ecoDanoSoco", 0.08, -1.0e6, 1.0e6, erros);
        ecoFatorConta = numero(obj, "ecoFatorConta", 0.5, -1.0e6, 1.0e6, erros);
        ecoGolpesMax = (int) numero(obj, "ecoGolpesMax", 6, 0, 1000, erros);
        ecoIntervaloGolpeMs = ms(obj, "ecoIntervaloGolpeMs", 600, erros);
        ecoJanelaMs = ms(obj, "ecoJanelaMs", 8000, erros);
        ecoKiAlcance = numero(obj, "ecoKiAlcance", 16.0, -1.0e6, 1.0e6, erros);
        ecoKiLargura = numero(obj, "ecoKiLargura", 1.5, -1.0e6, 1.0e6, erros);
        ecoRaioCaminho = numero(obj, "ecoRaioCaminho", 1.5, -1.0e6, 1.0e6, erros);
        ecoRaioSoco = numero(obj, "ecoRaioSoco", 3.0, -1.0e6, 1.0e6, erros);
        ecoRiscosMax = (int) numero(obj, "ecoRiscosMax", 8, 0, 1000, erros);
        graoAvisoMs = ms(obj, "graoAvisoMs", 1200, erros);
        graoDano = numero(obj, "graoDano", 0.15, -1.0e6, 1.0e6, erros);
        graoPocaMs = ms(obj, "graoPocaMs", 4000, erros);
        graoRaio = numero(obj, "graoRaio", 3.0, -1.0e6, 1.0e6, erros);
        graoViagemMs = ms(obj, "graoViagemMs", 1500, erros);
        horaAvisoMs = ms(obj, "horaAvisoMs", 1500, erros);
        horaEtiquetaMs = ms(obj, "horaEtiquetaMs", 2000, erros);
        horaMeiaNoiteMs = ms(obj, "horaMeiaNoiteMs", 6000, erros);
        horaMinMs = ms(obj, "horaMinMs", 4000, erros);
        horaMs = ms(obj, "horaMs", 10000, erros);
        horaTiqueMs = ms(obj, "horaTiqueMs", 500, erros);
        meiaNoiteQuedaLenta = booleano(obj, "meiaNoiteQuedaLenta", true, erros);
        noAr = booleano(obj, "noAr", false, erros);
        noArAvisoAcima = numero(obj, "noArAvisoAcima", 6.0, -1.0e6, 1.0e6, erros);
        noArCorpoFolga = numero(obj, "noArCorpoFolga", 4.0, -1.0e6, 1.0e6, erros);
        noArFracoFolga = numero(obj, "noArFracoFolga", 2.0, -1.0e6, 1.0e6, erros);
        noArGraoAcima = numero(obj, "noArGraoAcima", 8.0, -1.0e6, 1.0e6, erros);
        noArParafuso = booleano(obj, "noArParafuso", true, erros);
        ontensCadaMs = ms(obj, "ontensCadaMs", 15000, erros);
        ontensMax = (int) numero(obj, "ontensMax", 4, 0, 1000, erros);
        ontensSomemMs = ms(obj, "ontensSomemMs", 30000, erros);
        parafusoAdiantaMs = ms(obj, "parafusoAdiantaMs", 1500, erros);
        parafusoAlcance = numero(obj, "parafusoAlcance", 24.0, -1.0e6, 1.0e6, erros);
        parafusoAvisoMs = ms(obj, "parafusoAvisoMs", 1500, erros);
        parafusoDano = numero(obj, "parafusoDano", 0.1, -1.0e6, 1.0e6, erros);
        parafusoDesceVel = numero(obj, "parafusoDesceVel", 0.5, -1.0e6, 1.0e6, erros);
        parafusoEntidade = texto(obj, "parafusoEntidade", "", erros);
        parafusoLimiares = lista(obj, "parafusoLimiares", new double[]{0.75, 0.5, 0.25}, erros);
        parafusoPorLeva = (int) numero(obj, "parafusoPorLeva", 4, 0, 1000, erros);
        parafusoPorLutador = (int) numero(obj, "parafusoPorLutador", 1, 0, 1000, erros);
        parafusoRaio = numero(obj, "parafusoRaio", 2.0, -1.0e6, 1.0e6, erros);
        parafusoRecargaMs = ms(obj, "parafusoRecargaMs", 3000, erros);
        parafusoTetoPorLeva = (int) numero(obj, "parafusoTetoPorLeva", 12, 0, 1000, erros);
        parafusoVelocidade = numero(obj, "parafusoVelocidade", 1.0, -1.0e6, 1.0e6, erros);
        parafusoVoo = numero(obj, "parafusoVoo", 6.0, -1.0e6, 1.0e6, erros);
        pocaRaio = numero(obj, "pocaRaio", 3.0, -1.0e6, 1.0e6, erros);
        pocaRitmo = numero(obj, "pocaRitmo", 1.0, -1.0e6, 1.0e6, erros);
        ponteirosAltura = numero(obj, "ponteirosAltura", 2.0, -1.0e6, 1.0e6, erros);
        ponteirosDano = numero(obj, "ponteirosDano", 0.2, -1.0e6, 1.0e6, erros);
        ponteirosEspessura = numero(obj, "ponteirosEspessura", 1.0, -1.0e6, 1.0e6, erros);
        ponteirosIniMs = ms(obj, "ponteirosIniMs", 1500, erros);
        ponteirosRaio = numero(obj, "ponteirosRaio", 24.0, -1.0e6, 1.0e6, erros);
        ponteirosSetores = (int) numero(obj, "ponteirosSetores", 12, 0, 1000, erros);
        ponteirosTiqueMs = ms(obj, "ponteirosTiqueMs", 500, erros);
        profeciaAntesMs = ms(obj, "profeciaAntesMs", 3000, erros);
        profeciaMarcaRaio = numero(obj, "profeciaMarcaRaio", 3.0, -1.0e6, 1.0e6, erros);
        rastreio = numero(obj, "rastreio", 96.0, -1.0e6, 1.0e6, erros);
        rebAreiaDesce = numero(obj, "rebAreiaDesce", 0.05, -1.0e6, 1.0e6, erros);
        rebColarGolpesPorLutador = (int) numero(obj, "rebColarGolpesPorLutador", 3, 0, 1000, erros);
        rebColarIntervaloMs = ms(obj, "rebColarIntervaloMs", 1000, erros);
        rebColarRaio = numero(obj, "rebColarRaio", 3.0, -1.0e6, 1.0e6, erros);
        rebDiarioFracao = numero(obj, "rebDiarioFracao", 0.25, -1.0e6, 1.0e6, erros);
        rebDiarioMs = ms(obj, "rebDiarioMs", 20000, erros);
        rebFracao = numero(obj, "rebFracao", 0.3, -1.0e6, 1.0e6, erros);
        rebIntervaloMaxMs = ms(obj, "rebIntervaloMaxMs", 40000, erros);
        rebIntervaloMinMs = ms(obj, "rebIntervaloMinMs", 25000, erros);
        rebJanelaMs = ms(obj, "rebJanelaMs", 3000, erros);
        rebMaxPorLuta = (int) numero(obj, "rebMaxPorLuta", 3, 0, 1000, erros);
        rebMinBarra = numero(obj, "rebMinBarra", 0.1, -1.0e6, 1.0e6, erros);
        rebPrimeiroMs = ms(obj, "rebPrimeiroMs", 30000, erros);
        rebTetoSobe = numero(obj, "rebTetoSobe", 0.02, -1.0e6, 1.0e6, erros);
        reguasN = (int) numero(obj, "reguasN", 12, 0, 1000, erros);
        reguasRaio = numero(obj, "reguasRaio", 20.0, -1.0e6, 1.0e6, erros);
        tetoAnelRaio = numero(obj, "tetoAnelRaio", 30.0, -1.0e6, 1.0e6, erros);
        tetoDescePorSeg = numero(obj, "tetoDescePorSeg", 0.005, -1.0e6, 1.0e6, erros);
        tetoInicio = numero(obj, "tetoInicio", 1.0, -1.0e6, 1.0e6, erros);
        tetoMin = numero(obj, "tetoMin", 0.2, -1.0e6, 1.0e6, erros);
    }

    public static RelojoeiroAjustes ler(JsonObject mecanica, List<String> erros) {
        // A null object is replaced by an empty one, which yields every default and adds no
        // errors.
        return new RelojoeiroAjustes(mecanica == null ? new JsonObject() : mecanica, erros);
    }

    /** Validador do AjusteEncontro: as mensagens saem com o caminho inteiro. */
    public static void validar(JsonObject mecanica, List<String> erros) {
        // Messages go into a separate list first, so only the prefixed form reaches the caller:
        // "agulhaN: ..." arrives as "encontro.relojoeiro.mecanica.agulhaN: ...".
        List<String> e = new ArrayList<>();
        ler(mecanica, e);
        for (String erro : e) erros.add("encontro.relojoeiro.mecanica." + erro);
    }

    /** Relê só quando a config entrega outro objeto; com erro, avisa e fica o último válido. */
    public static synchronized RelojoeiroAjustes atuais() {
        // If the encounter section has no relojoeiro entry, or that entry is not an object,
        // mecanica ends up null and is handled below.
        JsonElement secao = BossesConfig.secao("encontro").get("relojoeiro");
        JsonElement mecanica = secao != null && secao.isJsonObject() ? secao.getAsJsonObject().get("mecanica") : null;
        // This is an identity comparison, not a content comparison: a new element with the same
        // content is parsed again, while the same instance returns the cache without any work.
        if (mecanica == visto) return ultimo;
        // visto is updated before parsing, so a rejected object is parsed and logged once. Later
        // calls with that same instance return ultimo straight from the identity check.
        visto = mecanica;
        List<String> erros = new ArrayList<>();
        // A mecanica that exists but is not an object, for example a number, is read as an empty
        // object. That gives all defaults with no errors, so ultimo is replaced by default
        // settings.
        RelojoeiroAjustes novo = ler(mecanica != null && mecanica.isJsonObject() ? mecanica.getAsJsonObject() : new JsonObject(), erros);
        // A single error discards the whole new object, including its valid keys. The caller keeps
        // the previous settings unchanged.
        if (!erros.isEmpty()) {
            LoggerFactory.getLogger("DMZ/Bosses").warn("[Bosses] encontro.relojoeiro.mecanica recusado, fica o último válido: {}", erros);
            return ultimo;
        }
        ultimo = novo;
        return novo;
    }

    /**
     * Both bounds are inclusive. Example: agulhaN set to 1500 adds "agulhaN: valor 1500 recusado;
     * precisa ficar entre 0.0 e 1000.0" and returns 6. The bounds print as doubles because the
     * parameters are double.
     */
    private static double numero(JsonObject obj, String chave, double padrao, double min, double max, List<String> erros) {
        JsonElement e = obj.get(chave);
        if (e == null) return padrao;
        // A JSON string such as "5" fails isNumber and is rejected. Only an actual JSON number
        // inside the range is returned.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsDouble() >= min && e.getAsDouble() <= max) {
            return e.getAsDouble();
        }
        erros.add(chave + ": valor " + e + " recusado; precisa ficar entre " + min + " e " + max);
        return padrao;
    }

    private static long ms(JsonObject obj, String chave, long padrao, List<String> erros) {
        // The range is checked before rounding, then Math.round gives whole milliseconds: 1200.6
        // becomes 1201 and 0.4 becomes 0. The long default is widened to double for the check, so
        // it always passes unchanged.
        return Math.round(numero(obj, chave, padrao, 0, 3_600_000, erros));
    }

    private static boolean booleano(JsonObject obj, String chave, boolean padrao, List<String> erros) {
        JsonElement e = obj.get(chave);
        if (e == null) return padrao;
        // Only a JSON boolean passes. The string "true", or the number 1, is rejected and the
        // default is kept.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            erros.add(chave + ": precisa ser true ou false");
            return padrao;
        }
        return e.getAsBoolean();
    }

    private static String texto(JsonObject obj, String chave, String padrao, List<String> erros) {
        JsonElement e = obj.get(chave);
        if (e == null) return padrao;
        // Objects, arrays and JSON null are not primitives, so they are rejected here. Any other
        // primitive is turned into text.
        if (!e.isJsonPrimitive()) {
            erros.add(chave + ": precisa ser um texto");
            return padrao;
        }
        return e.getAsString();
    }

    private static double[] lista(JsonObject obj, String chave, double[] padrao, List<String> erros) {
        JsonElement e = obj.get(chave);
        if (e == null) return padrao;
        // A single number not wrapped in an array is rejected, and the default list stays.
        if (!e.isJsonArray()) {
            erros.add(chave + ": precisa ser uma lista de números");
            return padrao;
        }
        JsonArray a = e.getAsJsonArray();
        double[] r = new double[a.size()];
        for (int i = 0; i < r.length; i++) {
            JsonElement x = a.get(i);
            // The first element that is not a number abandons the whole list and returns the
            // default, discarding the elements already copied. For example, [0.8, "x"] records
            // "parafusoLimiares[1]: precisa ser um número".
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isNumber()) {
                erros.add(chave + "[" + i + "]: precisa ser um número");
                return padrao;
            }
            r[i] = x.getAsDouble();
        }
        // An empty JSON array gets here with length 0 and no error, so an empty list replaces the
        // default.
        return r;
    }
}
