/*
 * Reads the Coro boss mechanic settings from a JSON object into final fields, one key per field,
 * with dotted keys resolved as nested objects. Each reader returns a default when the key is
 * absent, and also when the value is refused, in which case it adds a message to a shared error
 * list. `atuais` keeps one cached instance keyed on the identity of the config element, so it
 * rereads only when the config hands out a different object, and it keeps the previous instance if
 * any key is refused. `validar` runs the same reading only to collect the refusal messages,
 * prefixed with the full config path.
 */
package com.dragonminez.champions.bosses.coro;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Ajustes da mecânica do Coro, lidos de encontro.coro.mecanica. Cada chave tem um padrão e uma
 * faixa; a chave ausente fica com o padrão, e a recusada também, com uma mensagem em erros. Os
 * tempos são em ms, as distâncias em blocos.
 */
public final class CoroAjustes {

    /** Posição do corpo em relação à âncora da arena: x, y, z e rotação em graus. */
    public final double[] corpo;

    // ── tempos da reza ──
    public final long rezaMs;
    public final long folgaMs;
    /**
     * One entry per phase, each at least 1 before rounding; `canto` clamps the phase index into
     * this array.
     */
    public final long[] cantoMs;
    public final long[] silencioMs;
    public final long gritoMs;
    public final long semGolpeAntesMs;
    public final long cenaFolgaMs;
    public final double quietosAbre;
    public final long abertoMs;
    public final long palmasJanelaMs;

    // ── notas (ouvido) ──
    public final long notaAvisoMs;
    public final long notaTravaMs;
    public final double notaRaio;
    public final double notaDano;

    // ── coroinhas ──
    public final double coroinhaRaio;
    public final double coroinhaMexe;
    public final long coroinhaGritaMs;
    public final double coroinhaFrente;
    public final double coroinhaOrbita;
    public final long coroinhaVoltaMs;
    public final double coroinhaAchata;
    public final double coroinhaSobe;

    // ── acorde (cascas) ──
    public final int acordeCascas;
    public final long acordeIntervaloMs;
    public final double acordeVelocidade;
    public final double acordeEspessura;
    public final double acordeAlcance;
    public final double acordeDano;
    public final double acordeVaoGraus;
    public final double acordeVaoLadoGraus;

    // ── vitral ──
    public final long vitralMs;
    public final double vitralGrausSeg;
    public final double vitralAngulo;
    public final double vitralRaio;
    public final double vitralMelee;

    // ── inspiração e réquiem ──
    public final double inspiraPuxa;
    public final double inspiraPuxaVoando;
    public final double requiemSobe;

    // ── dano no corpo ──
    public final double bocaAberta;
    public final double portaFechada;
    public final double engasgoPostura;
    public final int engasgoTiros;
    public final double posturaGrito;
    public final long anelMinMs;

    // ── apogeu, trinca e último silêncio ──
    public final double apogeuVida;
    public final double trincaApogeu;
    public final double trincaPorGrito;
    public final List<String> pecasGrito;
    public final long ultimoSilencioMs;

    /** Construído de um objeto vazio: todos os campos no padrão. */
    public static final CoroAjustes PADRAO = new CoroAjustes(new JsonObject(), new ArrayList<>());

    /**
     * Starts at `PADRAO` so that `atuais` has something to return even when the first read is
     * refused.
     */
    private static CoroAjustes ultimo = PADRAO;
    /**
     * Compared by reference, not by content. It starts null, so if the config has no mecanica
     * element on the first call, `atuais` returns `PADRAO` without reading anything.
     */
    private static JsonElement visto;

    /**
     * Every field is read even after an earlier refusal, so one pass lists every refused key in
     * `erros`, in field order.
     */
    CoroAjustes(JsonObject obj, List<String> erros) {
        // The default is four zeros, so a missing key places the body on the arena anchor with no
        // rotation.
        corpo = quatro(obj, "corpo", new double[]{0, 0, 0, 0}, erros);

        rezaMs = ms(obj, "rezaMs", 6000, 0, 120000, erros);
        folgaMs = ms(obj, "folgaMs", 1500, 0, 60000, erros);
        cantoMs = lista(obj, "cantoMs", new long[]{6000, 5000, 4000}, erros);
        silencioMs = lista(obj, "silencioMs", new long[]{3000, 2500, 2000}, erros);
        gritoMs = ms(obj, "gritoMs", 2500, 1, 60000, erros);
        semGolpeAntesMs = ms(obj, "semGolpeAntesMs", 1500, 0, 60000, erros);
        cenaFolgaMs = ms(obj, "cenaFolgaMs", 1000, 0, 60000, erros);
        quietosAbre = numero(obj, "quietosAbre", 0.75, 0.0, 1.0, erros);
        abertoMs = ms(obj, "abertoMs", 4000, 0, 60000, erros);
        palmasJanelaMs = ms(obj, "palmasJanelaMs", 3000, 0, 60000, erros);

        // The dotted key reads `obj.nota.avisoMs`. A missing or non-object `nota` counts as
        // absent, so the default is used with no error.
        notaAvisoMs = ms(obj, "nota.avisoMs", 1500, 1, 30000, erros);
        notaTravaMs = ms(obj, "nota.travaMs", 500, 0, 30000, erros);
        notaRaio = numero(obj, "nota.raio", 3.0, 0.1, 64.0, erros);
        notaDano = numero(obj, "nota.dano", 0.1, 0.0, 10.0, erros);

        coroinhaRaio = numero(obj, "coroinha.raio", 12.0, 0.0, 128.0, erros);
        coroinhaMexe = numero(obj, "coroinha.mexe", 2.0, 0.0, 100.0, erros);
        coroinhaGritaMs = ms(obj, "coroinha.gritaMs", 1200, 0, 60000, erros);
        coroinhaFrente = numero(obj, "coroinha.frente", 8.0, -128.0, 128.0, erros);
        coroinhaOrbita = numero(obj, "coroinha.orbita", 20.0, 0.0, 256.0, erros);
        coroinhaVoltaMs = ms(obj, "coroinha.voltaMs", 12000, 1, 600000, erros);
        // The defaults come from `CoroPose` constants rather than literals here.
        coroinhaAchata = numero(obj, "coroinha.achata", CoroPose.ACHATA, 0.0, 4.0, erros);
        coroinhaSobe = numero(obj, "coroinha.sobe", CoroPose.SOBE_ORBITA, -256.0, 256.0, erros);

        // The range is checked on the double before the cast, which truncates; for example, 2.7
        // passes and becomes 2.
        acordeCascas = (int) numero(obj, "acorde.cascas", 3, 1, 16, erros);
        acordeIntervaloMs = ms(obj, "acorde.intervaloMs", 400, 0, 10000, erros);
        acordeVelocidade = numero(obj, "acorde.velocidade", 20.0, 0.5, 200.0, erros);
        acordeEspessura = numero(obj, "acorde.espessura", 1.5, 0.1, 16.0, erros);
        acordeAlcance = numero(obj, "acorde.alcance", 40.0, 1.0, 256.0, erros);
        acordeDano = numero(obj, "acorde.dano", 0.15, 0.0, 10.0, erros);
        acordeVaoGraus = numero(obj, "acorde.vaoGraus", 40.0, 0.0, 360.0, erros);
        acordeVaoLadoGraus = numero(obj, "acorde.vaoLadoGraus", 30.0, -180.0, 180.0, erros);

        vitralMs = ms(obj, "vitral.ms", 6000, 0, 120000, erros);
        vitralGrausSeg = numero(obj, "vitral.grausSeg", 30.0, -720.0, 720.0, erros);
        vitralAngulo = numero(obj, "vitral.angulo", 40.0, 1.0, 360.0, erros);
        vitralRaio = numero(obj, "vitral.raio", 40.0, 1.0, 256.0, erros);
        vitralMelee = numero(obj, "vitral.melee", 0.5, 0.0, 1.0, erros);

        inspiraPuxa = numero(obj, "inspira.puxa", 4.0, 0.0, 100.0, erros);
        inspiraPuxaVoando = numero(obj, "inspira.puxaVoando", 0.5, 0.0, 10.0, erros);
        requiemSobe = numero(obj, "requiem.sobe", 2.0, 0.0, 100.0, erros);

        bocaAberta = numero(obj, "dano.bocaAberta", 1.5, 0.0, 10.0, erros);
        portaFechada = numero(obj, "dano.portaFechada", 0.25, 0.0, 10.0, erros);
        engasgoPostura = numero(obj, "engasgo.postura", 0.1, 0.0, 1.0, erros);
        // Same truncation as `acordeCascas`: 3.9 passes the 1–100 check and yields 3 shots.
        engasgoTiros = (int) numero(obj, "engasgo.tiros", 3, 1, 100, erros);
        posturaGrito = numero(obj, "dano.posturaGrito", 1.5, 1.0, 10.0, erros);
        anelMinMs = ms(obj, "dano.anelMinMs", 250, 0, 10000, erros);

        apogeuVida = numero(obj, "apogeu.vida", 0.25, 0.0, 1.0, erros);
        trincaApogeu = numero(obj, "apogeu.trinca", 0.6, 0.0, 1.0, erros);
        trincaPorGrito = numero(obj, "trincaPorGrito", 0.1, 0.0, 1.0, erros);
        // The default is an empty immutable list, so a missing key means no parts.
        pecasGrito = textos(obj, "pecasGrito", List.of(), erros);
        ultimoSilencioMs = ms(obj, "ultimoSilencioMs", 8000, 0, 120000, erros);
    }

    /** Duração do canto na fase (a última entrada vale para as fases depois dela). */
    public long canto(int fase) {
        // With three entries, phase 5 uses index 2 (default 4000) and phase -1 uses index 0
        // (default 6000).
        return cantoMs[Math.max(0, Math.min(cantoMs.length - 1, fase))];
    }

    /** Duração do silêncio na fase (a última entrada vale para as fases depois dela). */
    public long silencio(int fase) {
        return silencioMs[Math.max(0, Math.min(silencioMs.length - 1, fase))];
    }

    /** Fração das janelas acesas pela vida que resta: todas apagadas com a vida cheia, todas acesas a zero. */
    public double janelas(double fracVida) {
        // For example, 0.3 of life left gives 0.7; a fraction above 1 gives 0 and one below 0
        // gives 1.
        return Math.max(0.0, Math.min(1.0, 1.0 - fracVida));
    }

    public static CoroAjustes ler(JsonObject mecanica, List<String> erros) {
        // A null section is read as an empty object, giving all defaults and no errors.
        return new CoroAjustes(mecanica == null ? new JsonObject() : mecanica, erros);
    }

    /** Validador do AjusteEncontro: as mensagens saem com o caminho inteiro. */
    public static void validar(JsonObject mecanica, List<String> erros) {
        // A separate list ensures only these messages get the prefix; for example, "nota.raio:
        // valor ..." becomes "encontro.coro.mecanica.nota.raio: valor ...".
        List<String> e = new ArrayList<>();
        ler(mecanica, e);
        for (String erro : e) erros.add("encontro.coro.mecanica." + erro);
    }

    /** As recusas dos ajustes atuais da config. */
    public static List<String> validar() {
        List<String> erros = new ArrayList<>();
        JsonElement m = mecanica();
        // A mecanica element that is not an object, such as a number, is treated as empty here and
        // so reports no refusals.
        validar(m != null && m.isJsonObject() ? m.getAsJsonObject() : new JsonObject(), erros);
        return erros;
    }

    private static JsonElement mecanica() {
        // A coro entry that is missing or not an object yields null, which callers treat like an
        // empty section.
        JsonElement secao = BossesConfig.secao("encontro").get("coro");
        return secao != null && secao.isJsonObject() ? secao.getAsJsonObject().get("mecanica") : null;
    }

    /**
     * Relê só quando a config entrega outro objeto; com erro, avisa e fica o último válido.
     */
    public static synchronized CoroAjustes atuais() {
        JsonElement mecanica = mecanica();
        // The same element as last time returns the cached result, whichever outcome that read
        // had.
        if (mecanica == visto) return ultimo;
        // `visto` is recorded before reading, so a refused element is not reread on every call and
        // the warning is logged once per new element.
        visto = mecanica;
        List<String> erros = new ArrayList<>();
        CoroAjustes novo = ler(mecanica != null && mecanica.isJsonObject() ? mecanica.getAsJsonObject() : new JsonObject(), erros);
        if (!erros.isEmpty()) {
            LoggerFactory.getLogger("DMZ/Bosses").warn("[Bosses] encontro.coro.mecanica recusado, fica o último válido: {}", erros);
            // `ultimo` stays the previous accepted instance; `novo` is discarded even though its
            // valid keys were read.
            return ultimo;
        }
        ultimo = novo;
        return novo;
    }

    // ── leitura ──

    private static JsonElement pega(JsonObject obj, String caminho) {
        // The path is split at the first dot and the rest recurses; for example, "a.b.c" reads
        // `a`, then "b.c" inside it.
        int ponto = caminho.indexOf('.');
        if (ponto < 0) return obj.get(caminho);
        JsonElement filho = obj.get(caminho.substring(0, ponto));
        return filho == null || !filho.isJsonObject() ? null : pega(filho.getAsJsonObject(), caminho.substring(ponto + 1));
    }

    private static double numero(JsonObject obj, String caminho, double padrao, double min, double max, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) return padrao;
        // Bounds are inclusive. A JSON string such as "3" is not a number primitive, so it is
        // refused.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsDouble() >= min && e.getAsDouble() <= max) {
            return e.getAsDouble();
        }
        // The message embeds the value's JSON text and the allowed range.
        erros.add(caminho + ": valor " + e + " recusado; precisa ficar entre " + min + " e " + max);
        return padrao;
    }

    private static long ms(JsonObject obj, String caminho, long padrao, long min, long max, List<String> erros) {
        // The range check happens on the double, then `Math.round` rounds half up; for example,
        // 1500.5 passes and becomes 1501.
        return Math.round(numero(obj, caminho, padrao, min, max, erros));
    }

    private static long[] lista(JsonObject obj, String caminho, long[] padrao, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) return padrao;
        // An empty array is refused like a non-array, since `canto` and `silencio` need at least
        // one entry.
        if (!e.isJsonArray() || e.getAsJsonArray().size() == 0) {
            erros.add(caminho + ": precisa ser uma lista de ms, uma por fase");
            return padrao;
        }
        JsonArray a = e.getAsJsonArray();
        long[] r = new long[a.size()];
        for (int i = 0; i < r.length; i++) {
            JsonElement x = a.get(i);
            // The first bad entry discards the whole list back to the default. For example, [6000,
            // 0] or [6000, 0.5] gives the default three entries, even though 0.5 would round to 1.
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isNumber() || x.getAsDouble() < 1) {
                erros.add(caminho + "[" + i + "]: precisa ser um número de ms maior que 0");
                return padrao;
            }
            // Rounding after the check means 1.4 is stored as 1.
            r[i] = Math.round(x.getAsDouble());
        }
        return r;
    }

    private static double[] quatro(JsonObject obj, String caminho, double[] padrao, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) return padrao;
        // Exactly four elements are required; three or five are refused.
        if (!e.isJsonArray() || e.getAsJsonArray().size() != 4) {
            erros.add(caminho + ": precisa ser [x, y, z, rotacao]");
            return padrao;
        }
        JsonArray a = e.getAsJsonArray();
        // Gson's `getAsDouble` throws on nested arrays, objects, JSON null and strings that do not
        // parse, so those fall back to the default. A numeric string such as "2" parses and is
        // accepted.
        try {
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble()};
        } catch (RuntimeException ex) {
            erros.add(caminho + ": precisa ser [x, y, z, rotacao]");
            return padrao;
        }
    }

    private static List<String> textos(JsonObject obj, String caminho, List<String> padrao, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) return padrao;
        if (!e.isJsonArray()) {
            erros.add(caminho + ": precisa ser uma lista de \"peca:valor\"");
            return padrao;
        }
        List<String> itens = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            // Bad items are reported one by one while the good ones are kept. A number item reads
            // as text without a colon, so it is refused; a colon anywhere in the text is enough.
            if (item.isJsonPrimitive() && item.getAsString().contains(":")) itens.add(item.getAsString());
            else erros.add(caminho + ": item " + item + " precisa ser \"peca:valor\"");
        }
        // `List.copyOf` returns an unmodifiable list, so the public field cannot be changed
        // through it.
        return List.copyOf(itens);
    }
}
