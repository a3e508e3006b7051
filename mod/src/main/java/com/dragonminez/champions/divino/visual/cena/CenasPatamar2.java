package com.dragonminez.champions.divino.visual.cena;

import com.dragonminez.champions.divino.visual.logica.GramaticaDivina;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * As cenas exclusivas das transformações do Patamar 2: D (a duração da peça, em ticks), TR (o tick
 * da troca) e os derivados I, C e F calculados deles.
 */
public final class CenasPatamar2 {

    private CenasPatamar2() {}

    public static final int FORMATO = 1;

    /** A pasta das cenas do Patamar 2. */
    public static final String PASTA = "cinematic/transformacoes/patamar2";

    public static final String PREFIXO = "patamar2_";
    public static final String SUFIXO_LAPIDADA = "_lapidada";
    public static final String SUFIXO_VISUAL = "_visual";

    /** O C declarado de cada cena. */
    public static final double C = 2.0;

    /**
     * Os limites aceitos para o D (em ticks), de {@value #D_MIN} a {@value #D_MAX}. Se o D sair fora,
     * a cena não entra.
     */
    public static final int D_MIN = 200;
    public static final int D_MAX = 1200;

    /** O caminho da cena de uma raça. */
    public static String caminho(String raca, boolean lapidada) {
        // Example: for a race x, the scene is "cinematic/transformacoes/patamar2/x.lapidada.json",
        // while its camera is "…/patamar2/camera/x_lapidada.json".
        return PASTA + "/" + raca + (lapidada ? ".lapidada" : "") + ".json";
    }

    /** O caminho da câmera separada dessa cena. */
    public static String caminhoCamera(String raca, boolean lapidada) {
        return PASTA + "/camera/" + raca
                + (lapidada ? SUFIXO_LAPIDADA : "") + ".json";
    }

    /** A chave da cena de uma raça. */
    public static String chave(String raca) {
        return PREFIXO + raca;
    }

    /** A chave da cena LAPIDADA de uma raça. */
    public static String chaveLapidada(String raca) {
        return PREFIXO + raca + SUFIXO_LAPIDADA;
    }

    /** A chave da cena VISUAL dessa raça. */
    public static String chaveVisual(String raca) {
        return PREFIXO + raca + SUFIXO_VISUAL;
    }

    /** Se uma chave é de cena das transformações do Patamar 2. */
    public static boolean eh(String chave) {
        return chave != null && chave.startsWith(PREFIXO);
    }

    /** As recusas do último carregamento: a chave da cena e o porquê. */
    private static volatile List<String> ultimasRecusas = List.of();

    public static List<String> recusas() {
        return ultimasRecusas;
    }

    /**
     * Funde as cenas do Patamar 2 no pacote, a base e a lapidada de cada raça, e guarda as recusas.
     * As chaves que entraram vão na lista {@code patamar2} da raiz.
     */
    public static JsonObject fundir(JsonObject raiz, Function<String, Reader> leitor) {
        // Without a "cenas" object, the root is returned untouched and the refusals from the
        // previous load stay as they were.
        if (raiz == null || leitor == null || !(raiz.get("cenas") instanceof JsonObject cenas)) {
            return raiz;
        }
        List<String> erros = new ArrayList<>();
        JsonArray adicionados = new JsonArray();
        // Base before polished for each race, so the VISUAL copy is built from the base and the
        // keys in "patamar2" follow that order.
        for (String raca : GramaticaDivina.RACAS) {
            ler(raiz, cenas, leitor, raca, false, adicionados, erros);
            ler(raiz, cenas, leitor, raca, true, adicionados, erros);
        }
        // An empty run leaves any earlier "patamar2" value in place.
        if (adicionados.size() > 0) {
            raiz.add("patamar2", adicionados);
        }
        // Replaced as a whole with an immutable list, so readers on other threads see either the
        // old snapshot or the new one.
        ultimasRecusas = List.copyOf(erros);
        return raiz;
    }

    /** Abre um recurso do pacote — e {@code null} se ele não existe. */
    private static JsonElement abrir(Function<String, Reader> leitor, String caminho) throws Exception {
        // A null Reader means the resource is absent; try-with-resources skips closing a null
        // resource.
        try (Reader reader = leitor.apply(caminho)) {
            return reader == null ? null : JsonParser.parseReader(reader);
        }
    }

    /**
     * Lê o arquivo da cena e a sua câmera separada, e põe a cena no pacote. Uma recusa vai para
     * {@code erros}.
     */
    private static void ler(JsonObject raiz, JsonObject cenas, Function<String, Reader> leitor, String raca,
                            boolean lapidada, JsonArray adicionados, List<String> erros) {
        String chaveCena = lapidada ? chaveLapidada(raca) : chave(raca);
        try {
            JsonElement elemento = abrir(leitor, caminho(raca, lapidada));
            if (elemento == null) {
                return; // sem esta cena, tudo bem
            }
            // The camera file is opened only when the scene file exists; a missing camera arrives
            // as null and the embedded cena.camera must then be present.
            String erro = entrar(raiz, cenas, chaveCena, elemento, abrir(leitor, caminhoCamera(raca, lapidada)));
            if (erro == null) {
                adicionados.add(chaveCena);
                if (!lapidada) {
                    // A versão VISUAL da peça, feita da mesma cena base.
                    String visual = visual(raiz, cenas, raca, chaveCena);
                    if (visual != null) {
                        adicionados.add(visual);
                    }
                }
            } else {
                erros.add(chaveCena + ": " + erro);
            }
        } catch (Exception e) {
            // Any throw, such as malformed JSON or a non-numeric field, becomes a refusal for this
            // key only; the other races keep loading.
            erros.add(chaveCena + ": " + e);
        }
    }

    /**
     * Confere a cena e a põe no pacote. Devolve {@code null} se entrou, ou o porquê.
     *
     * <p>A cena precisa do D e do TR (em ticks). Deles se calculam o I (= TR/20 - 2), o C e o
     * F (= (D-TR)/20); o Fc só entra se faltar.
     */
    private static String entrar(JsonObject raiz, JsonObject cenas, String chave, JsonElement elemento, JsonElement elementoCamera) {
        if (!elemento.isJsonObject()) {
            return "não é um objeto";
        }
        JsonObject objeto = elemento.getAsJsonObject();
        // Compared as a number, so 1 and 1.0 both pass; a non-numeric value throws and is caught
        // in ler.
        if (!objeto.has("formato") || objeto.get("formato").getAsDouble() != FORMATO) {
            return "formato diferente de " + FORMATO;
        }
        if (!(objeto.get("cena") instanceof JsonObject cena)) {
            return "sem o objeto \"cena\"";
        }
        // Example: the polished scene of race x must carry id "patamar2_x_lapidada".
        if (!cena.has("id") || !chave.equals(cena.get("id").getAsString())) {
            return "o id da cena tem de ser " + chave;
        }
        // An existing key is never overwritten.
        if (cenas.has(chave)) {
            return "os dados já têm a chave " + chave;
        }
        if (!cena.has("D") || !cena.has("TR")) {
            return "faltam D e TR (ticks)";
        }
        double distancia = cena.get("D").getAsDouble();
        double tempoRec = cena.get("TR").getAsDouble();
        if (!(distancia >= D_MIN && distancia <= D_MAX && tempoRec >= 40.0 && tempoRec < distancia)) {
            return "D/TR fora do lugar (" + distancia + "/" + tempoRec + ")";
        }
        // Os derivados saem das contas (segundos de 20 ticks); o Fc só entra se faltar.
        cena.addProperty("I", tempoRec / 20.0 - 2.0);
        cena.addProperty("C", C);
        cena.addProperty("F", (distancia - tempoRec) / 20.0);
        if (!cena.has("Fc")) {
            cena.addProperty("Fc", Math.min(3.0, (distancia - tempoRec) / 20.0));
        }
        if (!cena.has("Fi")) {
            cena.addProperty("Fi", 1);
        }
        if (!cena.has("formas")) {
            cena.add("formas", new JsonArray());
        }
        // The separate camera replaces intro, climax and final but keeps any other fields of an
        // embedded camera object.
        if (elementoCamera != null) {
            String erro = camera(cena, elementoCamera, tempoRec, distancia);
            if (erro != null) {
                return "câmera: " + erro;
            }
        }
        // Sem câmera, nem a separada nem a embutida, a cena não entra.
        if (!(cena.get("camera") instanceof JsonObject)) {
            return "sem câmera (nem patamar2/camera nem cena.camera)";
        }
        por(raiz, cenas, chave, cena);
        return null;
    }

    /** Põe uma cena no pacote, como exclusiva. */
    private static void por(JsonObject raiz, JsonObject cenas, String chave, JsonObject cena) {
        cenas.add(chave, cena);
        JsonArray exclusivas = raiz.get("exclusivas") instanceof JsonArray ja ? ja : new JsonArray();
        // Any non-array value under "exclusivas" is replaced by a new array.
        if (!raiz.has("exclusivas") || !(raiz.get("exclusivas") instanceof JsonArray)) {
            raiz.add("exclusivas", exclusivas);
        }
        exclusivas.add(new JsonPrimitive(chave));
    }

    /**
     * Recorta os planos do {@code patamar2/camera/<raça>.json} nas fases {@code intro} (até 40 ticks
     * antes do TR), {@code climax} (até o TR) e {@code final} (até o D), e os põe em {@code cena.camera}.
     *
     * <p>Devolve {@code null} se a câmera cobriu a cena, ou o porquê.
     */
    static String camera(JsonObject cena, JsonElement elementoCamera, double tr, double distancia) {
        if (!elementoCamera.isJsonObject()) {
            return "não é um objeto";
        }
        JsonObject objeto = elementoCamera.getAsJsonObject();
        if (!objeto.has("formato") || objeto.get("formato").getAsDouble() != FORMATO) {
            return "formato diferente de " + FORMATO;
        }
        if (!(objeto.get("planos") instanceof JsonArray planos) || planos.isEmpty()) {
            return "sem planos";
        }
        // Defaults: porTick 4.0, and scales origem and alvo of 1.0.
        double porTick = objeto.has("porTick") ? objeto.get("porTick").getAsDouble() : 16.0 / 4.0;
        double origem = 1.0;
        double alvo = 1.0;
        // origem applies to the intro and climax pieces, alvo to the final pieces.
        if (objeto.get("s") instanceof JsonObject escala) {
            if (escala.has("origem")) {
                origem = escala.get("origem").getAsDouble();
            }
            if (escala.has("alvo")) {
                alvo = escala.get("alvo").getAsDouble();
            }
        }
        // Example: TR=200, D=600 gives intro [0,160], climax [160,200] and final [200,600], all in
        // ticks.
        double limiteIntro = tr - 40; // a intro acaba 40 ticks antes do TR
        JsonObject cameraObj = cena.get("camera") instanceof JsonObject cj ? cj : new JsonObject();
        JsonArray intro = new JsonArray();
        JsonArray climax = new JsonArray();
        JsonArray finalArr = new JsonArray();
        // Plans must be ordered by "de", non-decreasing within 1e-6, and each needs ate > de; they
        // may overlap. A missing "de" or "ate" throws.
        double anterior = -1;
        for (JsonElement plano : planos) {
            if (!plano.isJsonObject()) {
                return "um plano não é objeto";
            }
            JsonObject objPlano = plano.getAsJsonObject();
            double de = objPlano.get("de").getAsDouble();
            double ate = objPlano.get("ate").getAsDouble();
            if (!(ate > de) || de < anterior - 1e-6) {
                return "planos fora de ordem em " + de;
            }
            anterior = de;
            // One plan can feed several phases. Each phase is offset by its own start, so its
            // times begin at 0.
            partir(intro, objPlano, de, ate, 0, limiteIntro, 0, porTick, origem);
            partir(climax, objPlano, de, ate, limiteIntro, tr, limiteIntro, porTick, origem);
            partir(finalArr, objPlano, de, ate, tr, distancia, tr, porTick, alvo);
        }
        // The climax may stay empty. On any refusal, cena.camera is left unchanged, because the
        // arrays are attached only at the end.
        if (intro.isEmpty() || finalArr.isEmpty()) {
            return "a câmera não cobre a cena";
        }
        cameraObj.add("intro", intro);
        cameraObj.add("climax", climax);
        cameraObj.add("final", finalArr);
        cena.add("camera", cameraObj);
        return null;
    }

    /**
     * Copia para uma fase o recorte do plano no intervalo {@code [lo, hi]}, em segundos contados de
     * {@code desloc}, o início da fase. O t0 guarda quantos ticks o recorte começa depois do
     * {@code de} do plano.
     */
    private static void partir(JsonArray destino, JsonObject plano, double de, double ate,
                               double lo, double hi, double desloc, double porTick, double s) {
        // Example: plan de=100, ate=300, TR=200. Intro gets 5.0–8.0 s. Climax gets 0–2.0 s with
        // t0=60. Final gets 0–5.0 s with t0=100.
        double ini = Math.max(de, lo);
        double fim = Math.min(ate, hi);
        // No overlap, or a zero-length overlap, adds nothing.
        if (!(fim > ini)) {
            return;
        }
        JsonObject amostra = new JsonObject();
        amostra.addProperty("plano", "amostras");
        amostra.addProperty("de", (ini - desloc) / 20.0);
        amostra.addProperty("ate", (fim - desloc) / 20.0);
        amostra.addProperty("porTick", porTick);
        amostra.addProperty("s", s);
        // t0 is in ticks, not seconds, and is written only when the cut starts inside the plan.
        if (ini > de) {
            amostra.addProperty("t0", ini - de);
        }
        for (String chave : new String[]{"ancoraOlho", "ancoraAlvo", "tremor"}) {
            if (plano.has(chave)) {
                amostra.add(chave, plano.get(chave));
            }
        }
        amostra.add("dados", plano.get("dados"));
        destino.add(amostra);
    }

    /**
     * A cena VISUAL dessa raça: uma cópia da cena base com um dublê que mostra a forma I da marca
     * {@code intro} até a {@code final}, e a forma II dali até o F, no modo {@code COMPLETA}. Devolve a
     * chave da cena gerada, ou {@code null} se a cena não tem {@code formaII} ou a chave já existe.
     */
    private static String visual(JsonObject raiz, JsonObject cenas, String raca, String chaveCena) {
        // Reads the scene as stored, so the derived F and the assembled camera are already there.
        JsonObject objeto = cenas.getAsJsonObject(chaveCena);
        if (!objeto.has("formaII")) {
            return null; // forma única: não há troca para mostrar
        }
        String chaveVisual = chaveVisual(raca);
        String formaII = objeto.get("formaII").getAsString();
        if (cenas.has(chaveVisual)) {
            return null; // a chave já existe — não se pisa nela
        }
        // A deep copy, so the base scene keeps its own id and has no double.
        JsonObject visual = objeto.deepCopy();
        visual.addProperty("id", chaveVisual);
        visual.addProperty("chaveVista", chaveVisual);
        JsonObject dublê = new JsonObject();
        JsonArray etapas = new JsonArray();
        JsonObject intro = new JsonObject();
        // Without formaI, the first stage uses "origem".
        intro.addProperty("forma", objeto.has("formaI") ? objeto.get("formaI").getAsString() : "origem");
        intro.add("de", marca("intro", 0));
        intro.add("ate", marca("final", 0));
        JsonObject apos = new JsonObject();
        apos.addProperty("forma", formaII);
        apos.add("de", marca("final", 0));
        // The second stage lasts F seconds from the start of the final phase, e.g. 20 for D=600
        // and TR=200.
        apos.add("ate", marca("final", objeto.get("F").getAsDouble()));
        JsonArray modos = new JsonArray();
        modos.add("COMPLETA");
        for (JsonObject etapa : new JsonObject[]{intro, apos}) {
            etapa.add("modos", modos);
            etapas.add(etapa);
        }
        dublê.add("etapas", etapas);
        visual.add("duble", dublê);
        por(raiz, cenas, chaveVisual, visual);
        return chaveVisual;
    }

    private static JsonObject marca(String fase, double t) {
        JsonObject marca = new JsonObject();
        marca.addProperty("fase", fase);
        marca.addProperty("t", t);
        return marca;
    }
}
