package com.dragonminez.champions.sintonia.apresentacao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fotografia que o servidor manda: tudo o que é preciso saber para
 * desenhar a aba, num objeto só, sem estado vivo.
 *
 * <p>O instante de chegada é guardado, e a espera mostrada é a informada
 * menos o que passou desde então.</p>
 */
public final class AbaVista {

    public boolean ativo;
    public String raca = "";

    /** Onde o aluno está e para onde o treino o guia agora. */
    public String proxima = "";
    public String emLicao = "";

    public double pontosPorMarca = 100;

    /** Uma lição do retrato, com as contagens que a servem. */
    public record Licao(String id, int grau, String estado, int numero,
                        int esperaS, int tentativas, int falhas, int vitorias,
                        int ajuda) {
        public boolean feita() { return "FEITA".equals(estado); }
        public boolean aberta() { return "ABERTA".equals(estado); }
        public boolean espera() { return "ESPERA".equals(estado); }
    }

    /** Um dos três selos, com as suas lições. */
    public record Selo(String id, int grau, int marcas, double pontos,
                       double teto, boolean bonus, List<Licao> licoes) { }

    public final List<Selo> selos = new ArrayList<>();

    public String provaEstado = "DESLIGADA";
    public int provaEsperaS;
    public int provaTentativas;
    public int provaFalhas;

    /** Quantas marcas a prova já selou, de 0 a 3. */
    public int provaSeladas;

    public boolean provaVencida;

    public boolean rito;
    public String faltaTipo = "";
    public String faltaSelo = "";
    public int faltaNumero;

    /** Selos de vínculos quitados e bônus que eles dão. */
    public final List<String> linhagemSelos = new ArrayList<>();
    public int linhagemBonus;

    /** Quando estes números chegaram aqui, em ms. */
    public long recebidoEm;

    public final Map<String, ComoFunciona.Regra> regras = new HashMap<>();
    public ComoFunciona.Comum comum = ComoFunciona.Comum.PADRAO;

    /**
     * Never throws. recebidoEm is set first, so even a null packet has a timestamp. A runtime
     * failure partway through keeps whatever was already filled in but forces ativo to false, so
     * pronto() reports false.
     */
    public static AbaVista de(JsonObject o, long agora) {
        AbaVista v = new AbaVista();
        v.recebidoEm = agora;
        if (o == null) return v;
        try {
            v.ativo = flag(o, "ativo");
            v.raca = texto(o, "raca");
            v.proxima = texto(o, "proxima");
            v.emLicao = texto(o, "emLicao");
            // Kept at 1 or more. A zero or negative value from the packet becomes 1.
            v.pontosPorMarca = Math.max(1, numero(o, "pontosPorMarca", 100));
            v.rito = flag(o, "rito");

            for (JsonElement e : lista(o, "selos")) {
                // Non-object entries and any selo beyond the third are skipped without error, so
                // selos holds 0 to 3 entries.
                if (!e.isJsonObject() || v.selos.size() >= 3) continue;
                JsonObject s = e.getAsJsonObject();
                List<Licao> licoes = new ArrayList<>();
                for (JsonElement le : lista(s, "licoes")) {
                    // The same cap applies to lessons, at most three per selo.
                    if (!le.isJsonObject() || licoes.size() >= 3) continue;
                    JsonObject l = le.getAsJsonObject();
                    // When grau is missing, the lesson's 1-based position is used: the first
                    // lesson gets 1, the second 2. The (int) casts truncate fractions, and
                    // out-of-range values saturate at the int limits.
                    licoes.add(new Licao(texto(l, "id"),
                            (int) numero(l, "grau", licoes.size() + 1),
                            texto(l, "estado"), (int) numero(l, "numero", 0),
                            (int) numero(l, "esperaS", 0),
                            (int) numero(l, "tentativas", 0),
                            (int) numero(l, "falhas", 0),
                            (int) numero(l, "vitorias", 0),
                            (int) numero(l, "ajuda", 0)));
                    JsonObject r = obj(l, "regra");
                    if (r != null) {
                        // Os valores padrão da lição ficam por trás, e o que
                        // veio no pacote os cobre.
                        ComoFunciona.Regra d = ComoFunciona.padrao(texto(l, "id"));
                        // A later lesson with the same id replaces the earlier rule.
                        v.regras.put(texto(l, "id"), new ComoFunciona.Regra(
                                (int) numero(r, "duracaoS", d.duracaoS()),
                                (int) numero(r, "meta", d.meta()),
                                (int) numero(r, "metaB", d.metaB()),
                                (int) numero(r, "limite", d.limite()),
                                (int) numero(r, "limiteB", d.limiteB()),
                                (int) numero(r, "janelaMs", d.janelaMs()),
                                (int) numero(r, "intervaloS", d.intervaloS())));
                    }
                }
                // grau and marcas are clamped to 0..3, which keeps graus() and marcas() within
                // 0..9. pontos and teto pass through unclamped.
                v.selos.add(new Selo(texto(s, "id"),
                        lim((int) numero(s, "grau", 0), 0, 3),
                        lim((int) numero(s, "marcas", 0), 0, 3),
                        numero(s, "pontos", 0), numero(s, "teto", 0),
                        flag(s, "bonus"), licoes));
            }

            JsonObject p = obj(o, "prova");
            if (p != null) {
                v.provaEstado = texto(p, "estado");
                v.provaEsperaS = (int) numero(p, "esperaS", 0);
                v.provaTentativas = (int) numero(p, "tentativas", 0);
                v.provaFalhas = (int) numero(p, "falhas", 0);
                v.provaVencida = flag(p, "vencida");
                v.provaSeladas = lim((int) numero(p, "seladas", 0), 0, 3);
            }
            JsonObject f = obj(o, "falta");
            if (f != null) {
                v.faltaTipo = texto(f, "tipo");
                v.faltaSelo = texto(f, "selo");
                v.faltaNumero = (int) numero(f, "numero", 0);
            }
            JsonObject gui = obj(o, "guia");
            if (gui != null) {
                ComoFunciona.Comum d = ComoFunciona.Comum.PADRAO;
                // Only the numeric fields fall back to PADRAO. A boolean missing from guia becomes
                // false.
                v.comum = new ComoFunciona.Comum(
                        (int) numero(gui, "esperaLicaoS", d.esperaLicaoS()),
                        (int) numero(gui, "esperaProvaS", d.esperaProvaS()),
                        flag(gui, "primeiraSemEspera"),
                        flag(gui, "primeiraSemEsperaProva"),
                        flag(gui, "semAcaoNaoConta"),
                        flag(gui, "ensaio"),
                        (int) numero(gui, "ajudaAposFalhas", d.ajudaAposFalhas()),
                        (int) numero(gui, "conterLiberacao", d.conterLiberacao()),
                        (int) numero(gui, "preparoLicaoMs", d.preparoLicaoMs()),
                        (int) numero(gui, "preparoProvaMs", d.preparoProvaMs()),
                        (int) numero(gui, "m1Defesas", d.m1Defesas()),
                        (int) numero(gui, "m1TempoS", d.m1TempoS()),
                        (int) numero(gui, "m2Quebras", d.m2Quebras()),
                        (int) numero(gui, "m2TempoS", d.m2TempoS()),
                        (int) numero(gui, "m3SustentarS", d.m3SustentarS()),
                        (int) numero(gui, "m3TempoS", d.m3TempoS()),
                        (int) numero(gui, "rachaduras", d.rachaduras()));
            }
            JsonObject lg = obj(o, "linhagem");
            if (lg != null) {
                for (JsonElement e : lista(lg, "selos")) {
                    // Non-primitive entries are dropped. A number is kept in its string form.
                    if (e.isJsonPrimitive()) v.linhagemSelos.add(e.getAsString());
                }
                v.linhagemBonus = (int) numero(lg, "bonus", 0);
            }
        } catch (RuntimeException e) {
            v.ativo = false;
        }
        return v;
    }

    /** Só o suficiente para a aba existir. */
    public boolean pronto() {
        // All three selos must have arrived. A packet that was cut short does not count.
        return ativo && selos.size() == 3;
    }

    /** Total de graus somado, 0 a 9. */
    public int graus() {
        int g = 0;
        for (Selo s : selos) g += s.grau();
        return g;
    }

    public int marcas() {
        int m = 0;
        for (Selo s : selos) m += s.marcas();
        return m;
    }

    /**
     * Quanto falta da espera anunciada, contado no relógio do cliente: o tempo
     * passado desde a chegada do pacote é descontado do número informado.
     */
    public int resta(int esperaS, long agora) {
        // A clock that moved backwards counts as zero time passed. Example: esperaS 30, 12 900 ms
        // elapsed, gives 30 - 12 = 18, since the division truncates.
        long passado = Math.max(0, (agora - recebidoEm) / 1000L);
        return Math.max(0, esperaS - (int) passado);
    }

    /** Uma lição pelo id, ou nulo quando o retrato ainda não a conhece. */
    public Licao licao(String id) {
        for (Selo s : selos) {
            for (Licao l : s.licoes()) {
                if (l.id().equals(id)) return l;
            }
        }
        return null;
    }

    /** O número de regra vigente de qualquer alvo, com o padrão por trás. */
    public ComoFunciona.Regra regra(String alvo) {
        ComoFunciona.Regra r = regras.get(alvo);
        return r != null ? r : ComoFunciona.padrao(alvo);
    }

    /** Se este é o primeiro ensaio de um alvo, que o pacote conta. */
    public boolean primeiraVez(String id) {
        // "prova" is answered by the prova counters, never by a lesson.
        if ("prova".equals(id)) return provaTentativas <= 0;
        Licao l = licao(id);
        // An id the packet does not know counts as a first time.
        return l == null || l.tentativas() <= 0;
    }

    /** O estado fixo do vaso, derivado dos graus e marcas de cada selo e da prova. */
    public VasoEstado vaso() {
        float[] f = new float[3];
        for (int i = 0; i < 3 && i < selos.size(); i++) {
            // Each selo fills (grau + marcas) / 6. Grau 2 and marcas 1 give 0.5, and 3 + 3 gives
            // 1. Missing selos stay at 0.
            f[i] = (selos.get(i).grau() + selos.get(i).marcas()) / 6f;
        }
        // Sealed marks are passed only once the prova is won; before that the value is 0.
        return VasoEstado.fixo(f[0], f[1], f[2], 0, provaVencida ? provaSeladas : 0, 3, provaVencida, provaVencida);
    }

    private static String texto(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    private static boolean flag(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        // A string primitive is read by its text, so only "true" in any case counts. Numbers read
        // as false.
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static double numero(JsonObject o, String chave, double padrao) {
        JsonElement e = o.get(chave);
        // Non-numeric strings, NaN and the infinities all fall back to padrao.
        if (e == null || !e.isJsonPrimitive()) return padrao;
        try {
            double v = e.getAsDouble();
            return Double.isFinite(v) ? v : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    private static JsonObject obj(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray lista(JsonObject o, String chave) {
        JsonElement e = o.get(chave);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static int lim(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
