/*
 * Turns the boss's mecanica JSON section into a fixed set of tunables. Each tunable is read by
 * dotted path with its own default and inclusive range, and every bad value produces a text error
 * instead of an exception. A missing value takes its default silently, while a value of the wrong
 * type or out of range also takes its default but adds an error. ler and validar parse on demand,
 * and atuais caches the last error-free result, re-parsing only when the config hands back a
 * different JsonElement instance. Seconds are kept as doubles and turned into milliseconds by the
 * helper accessors.
 */
package com.dragonminez.champions.bosses.recorte;

import com.dragonminez.champions.bosses.config.BossesConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public final class RecorteAjustes {
    /**
     * This must stay declared above PADRAO. Static initializers run in textual order, and building
     * PADRAO calls levas, which returns this list when bonecos.levas is absent.
     */
    public static final List<Leva> LEVAS_PADRAO = List.of(new Leva(0.75, 4), new Leva(0.50, 6));

    public final double ladoGraus;
    public final double posturaVerso;
    public final double perfilEstaloMinSeg;
    public final double perfilEstaloMaxSeg;
    public final double versoGrausSeg;

    public final double confeteEstaloMinSeg;
    public final double confeteEstaloMaxSeg;
    public final double estaloMinGraus;
    public final double estaloMaxGraus;
    public final double grupoAbertura;
    public final double apogeuVida;

    public final double recortadoSeg;
    public final double recortadoImuneSeg;
    public final double soltarSeg;
    public final double soltarRaio;
    public final boolean recortadoProtege;

    public final double parryPostura;
    public final double parryIntervaloSeg;
    public final double devolverPostura;
    public final List<String> pecas;
    public final double talhoSeg;
    public final int confeteTiras;
    public final double confeteRaio;
    public final double confeteDano;
    public final double confeteEspalha;
    public final boolean cairDevagar;

    public final double sombraBlocosPorPx;
    public final double sombraRecuo;
    public final double sombraDano;
    public final double sombraFaixa;

    public final List<Leva> bonecos;
    public final double bonecosRaioMin;
    public final double bonecosRaioMax;
    public final double bonecosVooSeg;
    public final boolean bonecoUmGolpe;
    public final boolean buracoNaIlha;

    public final double[] posicao;
    public final double raizAbaixo;
    public final double escala;
    public final double yawInicial;
    public final double espessura;

    public final double amassarEstouraSeg;
    public final double amassarClipeSeg;
    public final int papelEstouro;
    public final double avisoLadoSeg;

    /**
     * Built from an empty object, so every field holds its default and the error list is thrown
     * away; it also seeds ultimo.
     */
    public static final RecorteAjustes PADRAO = new RecorteAjustes(new JsonObject(), new ArrayList<>());

    /**
     * ultimo is the last settings object accepted by atuais, and visto is the exact JsonElement it
     * last parsed. Both are shared static state, read and written only inside the synchronized
     * atuais.
     */
    private static RecorteAjustes ultimo = PADRAO;
    private static JsonElement visto;

    /**
     * Reads every field in order and keeps going after a problem, so one pass reports all errors.
     * Cross-field checks, such as a min above its max, add an error but keep both values as read.
     */
    RecorteAjustes(JsonObject obj, List<String> erros) {
        ladoGraus = numero(obj, "ladoGraus", 50, 0, 170, erros);
        posturaVerso = numero(obj, "posturaVerso", 1.5, 1.0, 10.0, erros);
        perfilEstaloMinSeg = numero(obj, "giro.perfilEstaloMinSeg", 7.0, 0.5, 120.0, erros);
        perfilEstaloMaxSeg = numero(obj, "giro.perfilEstaloMaxSeg", 11.0, 0.5, 120.0, erros);
        versoGrausSeg = numero(obj, "giro.versoGrausSeg", 20.0, 0.0, 720.0, erros);
        confeteEstaloMinSeg = numero(obj, "giro.confeteEstaloMinSeg", 4.0, 0.5, 120.0, erros);
        confeteEstaloMaxSeg = numero(obj, "giro.confeteEstaloMaxSeg", 7.0, 0.5, 120.0, erros);
        estaloMinGraus = numero(obj, "giro.estaloMinGraus", 15.0, 0.0, 180.0, erros);
        estaloMaxGraus = numero(obj, "giro.estaloMaxGraus", 120.0, 1.0, 180.0, erros);
        grupoAbertura = numero(obj, "giro.grupoAbertura", 60.0, 5.0, 180.0, erros);
        if (perfilEstaloMinSeg > perfilEstaloMaxSeg) {
            erros.add("giro.perfilEstaloMinSeg: passa de giro.perfilEstaloMaxSeg");
        }
        if (confeteEstaloMinSeg > confeteEstaloMaxSeg) {
            erros.add("giro.confeteEstaloMinSeg: passa de giro.confeteEstaloMaxSeg");
        }
        apogeuVida = numero(obj, "apogeuVida", 0.5, 0.01, 0.99, erros);
        recortadoSeg = numero(obj, "recortado.seg", 5.0, 0.5, 60.0, erros);
        recortadoImuneSeg = numero(obj, "recortado.imuneSeg", 20.0, 0.0, 600.0, erros);
        soltarSeg = numero(obj, "recortado.soltarSeg", 0.8, 0.05, 30.0, erros);
        soltarRaio = numero(obj, "recortado.soltarRaio", 5.0, 1.0, 64.0, erros);
        recortadoProtege = booleano(obj, "recortado.protege", true, erros);
        parryPostura = numero(obj, "parry.postura", 0.08, 0.0, 1.0, erros);
        parryIntervaloSeg = numero(obj, "parry.intervaloSeg", 6.0, 0.0, 600.0, erros);
        devolverPostura = numero(obj, "parry.devolverPostura", 0.03, 0.0, 1.0, erros);
        pecas = lista(obj, "parry.pecas", List.of("perfil_e", "braco_i_e", "perfil_d", "braco_i_d"), erros);
        // Each bone in pecas must be among RecorteRegras.OSSOS_QUE_CAEM. An unknown bone is
        // reported but still stays in the list.
        for (String osso : pecas) {
            if (!RecorteRegras.OSSOS_QUE_CAEM.contains(osso)) {
                erros.add("parry.pecas: o osso " + osso + " não pode cair; podem " + RecorteRegras.OSSOS_QUE_CAEM);
            }
        }
        talhoSeg = numero(obj, "talhoSeg", 1.0, 0.0, 30.0, erros);
        // The int casts truncate toward zero, so a confete.tiras of 6.9 becomes 6 after passing
        // the 0 to 24 range check.
        confeteTiras = (int) numero(obj, "confete.tiras", 6.0, 0.0, 24.0, erros);
        confeteRaio = numero(obj, "confete.raio", 3.5, 0.5, 32.0, erros);
        confeteDano = numero(obj, "confete.dano", 0.6, 0.0, 2.0, erros);
        confeteEspalha = numero(obj, "confete.espalha", 9.0, 0.0, 64.0, erros);
        cairDevagar = booleano(obj, "confete.cairDevagar", true, erros);
        sombraBlocosPorPx = numero(obj, "sombra.blocosPorPx", 8.0 / 192.0, 0.005, 1.0, erros);
        sombraRecuo = numero(obj, "sombra.recuo", 74.0, 0.0, 512.0, erros);
        sombraDano = numero(obj, "sombra.dano", 1.1, 0.0, 2.0, erros);
        sombraFaixa = numero(obj, "sombra.faixa", 12.0, 1.0, 128.0, erros);
        bonecos = levas(obj, "bonecos.levas", erros);
        bonecosRaioMin = numero(obj, "bonecos.raioMin", 4.0, 0.0, 64.0, erros);
        bonecosRaioMax = numero(obj, "bonecos.raioMax", 8.0, 0.0, 64.0, erros);
        if (bonecosRaioMin > bonecosRaioMax) {
            erros.add("bonecos.raioMin: passa de bonecos.raioMax");
        }
        bonecosVooSeg = numero(obj, "bonecos.vooSeg", 1.2, 0.0, 10.0, erros);
        bonecoUmGolpe = booleano(obj, "bonecos.umGolpe", true, erros);
        buracoNaIlha = booleano(obj, "buracoNaIlha", true, erros);
        posicao = tres(obj, "corpo.posicao", new double[]{0, 184.0, -120.0}, erros);
        raizAbaixo = numero(obj, "corpo.raizAbaixo", 60.0, -256, 256, erros);
        escala = numero(obj, "corpo.escala", 1.2307692307692308, 0.05, 8.0, erros);
        yawInicial = numero(obj, "corpo.yawInicial", 0.0, -360, 360, erros);
        espessura = numero(obj, "corpo.espessura", 3.0, 0.5, 32.0, erros);
        amassarEstouraSeg = numero(obj, "amassar.estouraSeg", 8.8, 0.0, 120.0, erros);
        amassarClipeSeg = numero(obj, "amassar.clipeSeg", 2.7, 0.0, 120.0, erros);
        papelEstouro = (int) numero(obj, "amassar.papel", 180.0, 0.0, 256.0, erros);
        avisoLadoSeg = numero(obj, "avisoLadoSeg", 4.0, 0.0, 600.0, erros);
    }


    /**
     * A null section is read as an empty object, giving all defaults.
     */
    public static RecorteAjustes ler(JsonObject mecanica, List<String> erros) {
        return new RecorteAjustes(mecanica == null ? new JsonObject() : mecanica, erros);
    }

    /**
     * Parses only to collect errors, prefixing each with the section's config path. For example,
     * giro.estaloMinGraus is reported as encontro.recorte.mecanica.giro.estaloMinGraus.
     */
    public static void validar(JsonObject mecanica, List<String> erros) {
        List<String> e = new ArrayList<>();
        ler(mecanica, e);
        for (String erro : e) {
            erros.add("encontro.recorte.mecanica." + erro);
        }
    }

    public static synchronized RecorteAjustes atuais() {
        JsonElement secao = BossesConfig.secao("encontro").get("recorte");
        JsonElement mecanica = secao != null && secao.isJsonObject() ? secao.getAsJsonObject().get("mecanica") : null;
        // This compares identity, not equality: the same instance means the config has not been
        // replaced. With no mecanica at all, both values are null on the first call, so PADRAO is
        // returned without parsing.
        if (mecanica == visto) {
            return ultimo;
        }
        // visto is updated before validation, so a rejected section is logged once and then served
        // from ultimo on later calls until the config changes.
        visto = mecanica;
        List<String> erros = new ArrayList<>();
        // A mecanica that is present but is not an object is read as empty, yielding all defaults
        // with no error.
        RecorteAjustes novo = ler(mecanica != null && mecanica.isJsonObject() ? mecanica.getAsJsonObject() : new JsonObject(), erros);
        // A single error rejects the whole section, and none of its valid values are applied.
        if (!erros.isEmpty()) {
            LoggerFactory.getLogger("DMZ/Bosses").warn("[Bosses] encontro.recorte.mecanica recusado, fica o último válido: {}", erros);
            return ultimo;
        }
        ultimo = novo;
        return novo;
    }

    /**
     * A missing entry gives the defaults, and an empty array gives an empty list. Non-object items
     * are reported and skipped. Items with bad fields are still added, using defaults for those
     * fields.
     */
    private static List<Leva> levas(JsonObject obj, String caminho, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) {
            return LEVAS_PADRAO;
        }
        if (!e.isJsonArray()) {
            erros.add(caminho + ": precisa ser uma lista de { vida, qtd }; [] tira os bonecos");
            return LEVAS_PADRAO;
        }
        List<Leva> lista = new ArrayList<>();
        int idx = 0;
        for (JsonElement item : e.getAsJsonArray()) {
            // idx advances for every item, including skipped ones, so a name such as
            // bonecos.levas[2] matches the array position as written.
            String nome = caminho + "[" + (idx++) + "]";
            if (!item.isJsonObject()) {
                erros.add(nome + ": precisa ser { vida, qtd }");
                continue;
            }
            List<String> sub = new ArrayList<>();
            // numero would silently default a missing vida to 0.5, so its absence is flagged here.
            // qtd may be omitted and defaults to 4.
            if (!item.getAsJsonObject().has("vida")) {
                sub.add("vida: falta");
            }
            double vida = numero(item.getAsJsonObject(), "vida", 0.5, 0.01, 0.99, sub);
            int qtd = (int) numero(item.getAsJsonObject(), "qtd", 4, 0, 24, sub);
            // Sub-errors are prefixed with the item name, for example bonecos.levas[1].qtd
            // followed by the range message.
            for (String msg : sub) {
                erros.add(nome + "." + msg);
            }
            lista.add(new Leva(vida, qtd));
        }
        return List.copyOf(lista);
    }

    /**
     * Rounded to milliseconds: 5.0 seconds gives 5000 and 0.8 seconds gives 800.
     */
    public long recortadoMs() {
        return Math.round(recortadoSeg * 1000.0);
    }

    public long recortadoImuneMs() {
        return Math.round(recortadoImuneSeg * 1000.0);
    }

    public long soltarMs() {
        return Math.round(soltarSeg * 1000.0);
    }

    /**
     * Splits at the first dot and recurses, so giro.estaloMinGraus reads the giro object and then
     * estaloMinGraus inside it. A middle segment that is absent or not an object returns null,
     * which callers treat as missing rather than as an error.
     */
    private static JsonElement pega(JsonObject obj, String caminho) {
        int ponto = caminho.indexOf('.');
        if (ponto < 0) {
            return obj.get(caminho);
        }
        JsonElement filho = obj.get(caminho.substring(0, ponto));
        return filho == null || !filho.isJsonObject() ? null : pega(filho.getAsJsonObject(), caminho.substring(ponto + 1));
    }

    private static double numero(JsonObject obj, String caminho, double padrao, double min, double max, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) {
            return padrao;
        }
        // Both bounds are inclusive. A string such as "50", a boolean, or a ladoGraus of 200 adds
        // an error, and the default is used.
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() && e.getAsDouble() >= min && e.getAsDouble() <= max) {
            return e.getAsDouble();
        }
        erros.add(caminho + ": valor " + e + " recusado; precisa ficar entre " + min + " e " + max);
        return padrao;
    }

    private static boolean booleano(JsonObject obj, String caminho, boolean padrao, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) {
            return padrao;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            erros.add(caminho + ": precisa ser true ou false");
            return padrao;
        }
        return e.getAsBoolean();
    }

    /**
     * Non-primitive items are dropped without an error, and primitives of any kind are turned into
     * text. The result is an unmodifiable copy.
     */
    private static List<String> lista(JsonObject obj, String caminho, List<String> padrao, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) {
            return padrao;
        }
        if (!e.isJsonArray()) {
            erros.add(caminho + ": precisa ser uma lista de ossos");
            return padrao;
        }
        List<String> itens = new ArrayList<>();
        for (JsonElement item : e.getAsJsonArray()) {
            if (item.isJsonPrimitive()) {
                itens.add(item.getAsString());
            }
        }
        return List.copyOf(itens);
    }

    /**
     * Needs exactly three numbers and applies no range check. Any other shape reports one error
     * and returns the default.
     */
    private static double[] tres(JsonObject obj, String caminho, double[] padrao, List<String> erros) {
        JsonElement e = pega(obj, caminho);
        if (e == null) {
            return padrao;
        }
        if (!e.isJsonArray() || e.getAsJsonArray().size() != 3) {
            erros.add(caminho + ": precisa ser [x, y, z]");
            return padrao;
        }
        JsonArray arr = e.getAsJsonArray();
        for (JsonElement item : arr) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isNumber()) {
                erros.add(caminho + ": precisa ser [x, y, z]");
                return padrao;
            }
        }
        return new double[]{arr.get(0).getAsDouble(), arr.get(1).getAsDouble(), arr.get(2).getAsDouble()};
    }

    public record Leva(double vida, int qtd) {
    }
}
