/*
 * Holds the tunable rules and small state holders for a boss encounter. Params is filled from a
 * JSON object; each bad field is reported under the BASE key prefix and keeps its default. The
 * static helpers map a health fraction to an act index (0, 1 or 2) and derive per-act counts,
 * intervals, radii and damage multipliers from Params. Lamina, Janela, Relogio, Trava, Ignorados
 * and Levas keep state between calls, driven by millisecond timestamps the caller passes in, so
 * none of them reads a clock itself. The geometry helpers at the end test points against strips
 * and turn model-local offsets into world positions.
 */
package com.dragonminez.champions.bosses.executor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExecutorRegras {

    /**
     * Every message added to an error list starts with this prefix, followed by the JSON path of
     * the field and a short rule, e.g. BASE + "roda.raioMax: ...".
     */
    static final String BASE = "encontro.executor_vazio.mecanica.";

    private ExecutorRegras() {}

    /**
     * Times are kept in milliseconds here, but the JSON gives them in seconds; Leitor.ms converts
     * between the two.
     */
    public static final class Params {
        /**
         * Health-fraction thresholds read by ato(); ler keeps ato3 strictly below ato2, resetting
         * both to the defaults when that fails.
         */
        public double ato2 = 0.66;
        public double ato3 = 0.33;

        public long laminaVooMs = 1_500L;
        public long laminaAnelMs = 25_000L;
        public int cravarAto1 = 1;
        public int cravarAto2 = 2;
        public double anelIni = 4.0;
        public double anelFim = 16.0;
        public double quebraPostura = 1.0 / 3.0;
        public double kiDerruba = 1.0;
        /**
         * The ki needed to knock a blade out of flight grows with fighter count: with the defaults
         * and 4 fighters it is 1.0 + 0.125 * 4 = 1.5.
         */
        public double kiDerrubaPorLutador = 0.125;

        /**
         * A planted blade breaks after golpesBase + golpesPorLutador * fighters damage, e.g. 10 +
         * 3 * 4 = 22 for four fighters.
         */
        public double golpesBase = 10.0;
        public double golpesPorLutador = 3.0;

        public double laminaDistMin = 18.0;
        public double laminaDistMax = 40.0;

        public double laminaAlcance = 4.5;
        public double laminaKiAngulo = 9.0;
        public double laminaKiAlcance = 48.0;
        public double laminaFechaDano = 1.2;

        public double manchaRaio = 6.0;
        public double manchaFracao = 0.03;
        public long manchaEsperaMs = 1_000L;
        public long sentencaMs = 8_000L;
        public long sentencaTravaMs = 350L;
        public long sentencaPerfeitaMs = 350L;
        public long sentencaJanelaMs = 20_000L;
        public long sentencaRepeteMs = 60_000L;

        public int sentencaPorLutadores = 12;
        public int sentencaMax = 3;
        public double sentencaFracao = 0.85;
        public double sentencaRaio = 5.0;
        public double costasMult = 1.2;
        public double dashPostura = 0.04;

        public double parryPostura = 0.12;
        public long parryCambaleiaMs = 1_200L;
        public long parryTravaMs = 6_000L;

        public double mascaraMult = 1.25;

        /**
         * Parallel arrays: entry i pairs a health threshold with a spawn count. ler replaces both
         * together, so their lengths stay equal; Levas sizes itself from apagadosVida.
         */
        public double[] apagadosVida = {0.75, 0.50};
        public int[] apagadosQtd = {3, 5};
        public double apagadoReduz = 0.10;
        public double apagadoRaio = 10.0;
        public double apagadoPerto = 3.5;
        public double apagadoGolpe = 0.4;
        public long apagadoIgnoradoMs = 30_000L;
        public long apagadoGolpeEsperaMs = 3_000L;
        public String apagadoEntidade = "dragonminez:executor_apagado";

        public long talhoAto12Ms = 4_000L;
        public long talhoAto3Ms = 8_000L;
        public long talhoEsperaMs = 1_000L;
        public double talhoLargura = 1.2;
        public double talhoAltura = 64.0;
        public double talhoDano = 0.8;

        public long laminaRecargaMs = 20_000L;
        public double cercoRaioIni = 110.0;
        public double cercoRaioFim = 55.0;
        public double cercoFracao = 0.04;
        public long cercoEsperaMs = 1_000L;
        public double conjunto = 0.05;
        public long cravarAto1Ms = 40_000L;
        public long cravarAto2Ms = 45_000L;
        public long sentencaIntervaloAto2Ms = 24_000L;
        public long sentencaIntervaloAto3Ms = 25_000L;
        public long formaTravaMs = 60_000L;

        public double noAr = 8.0;
        public double corteVida = 0.5;
        public double corteLargura = 10.0;
        public double corteComprimento = 70.0;
        public double corteDano = 1.8;
        public long cortePreparoMs = 2_000L;
        public long corteAvisoMs = 6_000L;
        public long corteAbertoMs = 10_000L;

        public double rodaRaioMin = 12.0;
        public double rodaRaioMax = 26.0;
        public double rodaAltura = 4.0;
        public double rodaEspessura = 3.0;
        public double rodaDano = 0.9;
        public long rodaMs = 8_000L;
        public long rodaEsperaMs = 1_000L;

        public double triplaAngulo = 25.0;
        public double triplaComprimento = 60.0;
        public double triplaLargura = 3.0;
        public double triplaDano = 0.9;
        public long triplaIntervaloMs = 400L;

        public double ceuDano = 1.2;
        public double ceuLargura = 2.5;

        /**
         * Shared default instance; ler copies values back from it when a cross-field check fails.
         */
        public static final Params PADRAO = new Params();

        /**
         * Errors go into a list that is then dropped, so a bad field quietly keeps its default. A
         * null root yields all defaults.
         */
        public static Params de(JsonObject raiz) {
            Params p = new Params();
            if (raiz == null) return p;
            ler(raiz, p, new ArrayList<>());
            return p;
        }

        /**
         * Runs the same parse on a throwaway Params only to collect messages, then checks
         * "marcos", which ler does not read. It must be a list of objects whose numeric vida lies
         * in 0..1.
         */
        public static void validar(JsonObject raiz, List<String> saida) {
            if (raiz == null) return;
            ler(raiz, new Params(), saida);
            JsonElement marcos = raiz.get("marcos");
            // A non-list marcos gets one message and no per-element checks; a missing marcos is
            // accepted.
            if (marcos != null && !marcos.isJsonArray()) saida.add(BASE + "marcos: precisa ser uma lista"); else if (marcos != null) {
                int i = 0;
                for (JsonElement e : marcos.getAsJsonArray()) {
                    String p = BASE + "marcos[" + i++ + "]";
                    if (!e.isJsonObject()) { saida.add(p + ": precisa ser um objeto"); continue; }
                    JsonElement v = e.getAsJsonObject().get("vida");
                    if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()
                            || v.getAsDouble() < 0.0 || v.getAsDouble() > 1.0)
                        saida.add(p + ".vida: de 0 a 1");
                }
            }
        }

        /**
         * Each section comes from sub, and a missing section is an empty object, so every read in
         * it returns its default. Each n/ms call passes the current field value as the default, so
         * a rejected value keeps what was there. Checks that span two fields run after both are
         * read.
         */
        private static void ler(JsonObject raiz, Params p, List<String> e) {
            Leitor l = new Leitor(e);

            JsonObject o = l.sub(raiz, "atos");
            // Example: veredito 0.5 with execucao 0.6 fails the check below, and both fall back to
            // 0.66 and 0.33.
            p.ato2 = l.n(o, "atos", "veredito", p.ato2, 0.02, 0.99);
            p.ato3 = l.n(o, "atos", "execucao", p.ato3, 0.01, 0.98);
            if (p.ato3 >= p.ato2) { e.add(BASE + "atos.execucao: precisa ser menor que atos.veredito"); p.ato2 = PADRAO.ato2; p.ato3 = PADRAO.ato3; }

            o = l.sub(raiz, "laminas");
            p.laminaVooMs = l.ms(o, "laminas", "vooSeg", p.laminaVooMs, 0.2, 10);
            p.laminaAnelMs = l.ms(o, "laminas", "anelSeg", p.laminaAnelMs, 2, 300);
            p.laminaRecargaMs = l.ms(o, "laminas", "recargaSeg", p.laminaRecargaMs, 0, 600);
            p.cravarAto1Ms = l.ms(o, "laminas", "intervaloAto1Seg", p.cravarAto1Ms, 5, 3_600);
            p.cravarAto2Ms = l.ms(o, "laminas", "intervaloAto2Seg", p.cravarAto2Ms, 5, 3_600);
            // The cast truncates, so 2.7 becomes 2; the range allows 0 to 3 per launch.
            p.cravarAto1 = (int) l.n(o, "laminas", "porVezAto1", p.cravarAto1, 0, 3);
            p.cravarAto2 = (int) l.n(o, "laminas", "porVezAto2", p.cravarAto2, 0, 3);
            // No order is enforced between anelIni and anelFim, so the ring radius from
            // Lamina.anel may shrink as well as grow.
            p.anelIni = l.n(o, "laminas", "anelIni", p.anelIni, 0.5, 64);
            p.anelFim = l.n(o, "laminas", "anelFim", p.anelFim, 0.5, 64);
            p.quebraPostura = l.n(o, "laminas", "quebraPostura", p.quebraPostura, 0, 1);
            p.kiDerruba = l.n(o, "laminas", "kiDerruba", p.kiDerruba, 0, 100);
            p.kiDerrubaPorLutador = l.n(o, "laminas", "kiDerrubaPorLutador", p.kiDerrubaPorLutador, 0, 10);
            p.golpesBase = l.n(o, "laminas", "golpesBase", p.golpesBase, 1, 1_000);
            p.golpesPorLutador = l.n(o, "laminas", "golpesPorLutador", p.golpesPorLutador, 0, 100);
            p.laminaDistMin = l.n(o, "laminas", "distMin", p.laminaDistMin, 2, 200);
            p.laminaDistMax = l.n(o, "laminas", "distMax", p.laminaDistMax, 2, 300);
            // Equal values are allowed here, unlike roda, where raioMax must be strictly larger.
            if (p.laminaDistMax < p.laminaDistMin) {
                e.add(BASE + "laminas.distMax: precisa ser maior ou igual a laminas.distMin");
                p.laminaDistMin = PADRAO.laminaDistMin; p.laminaDistMax = PADRAO.laminaDistMax;
            }
            p.laminaAlcance = l.n(o, "laminas", "alcance", p.laminaAlcance, 1, 16);
            p.laminaKiAngulo = l.n(o, "laminas", "kiAngulo", p.laminaKiAngulo, 1, 45);
            p.laminaKiAlcance = l.n(o, "laminas", "kiAlcance", p.laminaKiAlcance, 4, 256);
            p.laminaFechaDano = l.n(o, "laminas", "fechaDano", p.laminaFechaDano, 0, 2);

            o = l.sub(raiz, "mancha");
            p.manchaRaio = l.n(o, "mancha", "raio", p.manchaRaio, 0, 64);
            p.manchaFracao = l.n(o, "mancha", "fracaoVida", p.manchaFracao, 0, 0.5);
            p.manchaEsperaMs = l.ms(o, "mancha", "esperaSeg", p.manchaEsperaMs, 0.2, 60);

            o = l.sub(raiz, "sentenca");
            p.sentencaMs = l.ms(o, "sentenca", "seg", p.sentencaMs, 1, 60);
            p.sentencaTravaMs = l.ms(o, "sentenca", "travaSeg", p.sentencaTravaMs, 0, 5);
            p.sentencaPerfeitaMs = l.ms(o, "sentenca", "perfeitaSeg", p.sentencaPerfeitaMs, 0.05, 3);
            p.sentencaJanelaMs = l.ms(o, "sentenca", "janelaSeg", p.sentencaJanelaMs, 1, 600);
            p.sentencaRepeteMs = l.ms(o, "sentenca", "repeteSeg", p.sentencaRepeteMs, 0, 3_600);
            p.sentencaIntervaloAto2Ms = l.ms(o, "sentenca", "intervaloAto2Seg", p.sentencaIntervaloAto2Ms, 5, 3_600);
            p.sentencaIntervaloAto3Ms = l.ms(o, "sentenca", "intervaloAto3Seg", p.sentencaIntervaloAto3Ms, 5, 3_600);
            p.formaTravaMs = l.ms(o, "sentenca", "formaTravaSeg", p.formaTravaMs, 0, 3_600);
            p.sentencaPorLutadores = (int) l.n(o, "sentenca", "porLutadores", p.sentencaPorLutadores, 1, 200);
            p.sentencaMax = (int) l.n(o, "sentenca", "max", p.sentencaMax, 1, 12);
            p.sentencaFracao = l.n(o, "sentenca", "fracaoVida", p.sentencaFracao, 0, 0.95);
            p.sentencaRaio = l.n(o, "sentenca", "raio", p.sentencaRaio, 1, 32);
            p.costasMult = l.n(o, "sentenca", "costas", p.costasMult, 0.05, 5);
            p.dashPostura = l.n(o, "sentenca", "dashPostura", p.dashPostura, 0, 1);
            // A lock as long as the whole countdown is rejected. The fallback is capped at half
            // the countdown: seg 1 with travaSeg 2 gives min(350, 500) = 350 ms.
            if (p.sentencaTravaMs >= p.sentencaMs)
                { e.add(BASE + "sentenca.travaSeg: precisa ser menor que sentenca.seg"); p.sentencaTravaMs = Math.min(PADRAO.sentencaTravaMs, p.sentencaMs / 2); }

            o = l.sub(raiz, "parry");
            p.parryPostura = l.n(o, "parry", "postura", p.parryPostura, 0, 1);
            p.parryCambaleiaMs = l.ms(o, "parry", "cambaleiaSeg", p.parryCambaleiaMs, 0, 10);
            p.parryTravaMs = l.ms(o, "parry", "travaSeg", p.parryTravaMs, 0, 120);

            // Read from the root with an empty section, so its message key is BASE + "mascara"
            // with no dot.
            p.mascaraMult = l.n(raiz, "", "mascara", p.mascaraMult, 0.05, 5);

            o = l.sub(raiz, "apagados");
            p.apagadoReduz = l.n(o, "apagados", "reduz", p.apagadoReduz, 0, 0.3);
            p.apagadoRaio = l.n(o, "apagados", "raio", p.apagadoRaio, 2, 64);
            p.apagadoPerto = l.n(o, "apagados", "perto", p.apagadoPerto, 0, 16);
            p.apagadoGolpe = l.n(o, "apagados", "golpe", p.apagadoGolpe, 0, 2);
            p.apagadoGolpeEsperaMs = l.ms(o, "apagados", "golpeEsperaSeg", p.apagadoGolpeEsperaMs, 0.5, 60);
            p.apagadoIgnoradoMs = l.ms(o, "apagados", "ignoradoSeg", p.apagadoIgnoradoMs, 0, 3_600);
            // sub never returns null, so o.get is safe even when the section is missing. The id
            // must be lowercase namespace:path.
            JsonElement id = o.get("entidade");
            if (id != null) {
                if (!id.isJsonPrimitive() || !id.getAsJsonPrimitive().isString() || !id.getAsString().matches("[a-z0-9_.-]+:[a-z0-9_/.-]+"))
                    e.add(BASE + "apagados.entidade: id de entidade, como dragonminez:executor_apagado");
                else
                    p.apagadoEntidade = id.getAsString();
            }
            // Every entry is checked before anything is applied, and any failure keeps both
            // default arrays, so a partial list is never used. An empty list is accepted and gives
            // zero-length arrays, leaving Levas with nothing to fire.
            JsonElement leva = o.get("levas");
            if (leva != null) {
                if (!leva.isJsonArray()) e.add(BASE + "apagados.levas: precisa ser uma lista"); else {
                    JsonArray ls = leva.getAsJsonArray();
                    double[] ms = new double[ls.size()]; int[] qs = new int[ls.size()];
                    boolean ok = true;
                    for (int i = 0; i < ls.size(); i++) {
                        String onde = BASE + "apagados.levas[" + i + "]";
                        if (!ls.get(i).isJsonObject()) { e.add(onde + ": precisa ser um objeto"); ok = false; continue; }
                        JsonObject lo = ls.get(i).getAsJsonObject();
                        double vida = num(lo, "vida"), qt = num(lo, "qtd");
                        // num yields NaN for missing or non-numeric values, and the negated
                        // comparison rejects NaN along with out-of-range values.
                        if (!(vida >= 0.01 && vida <= 0.99)) { e.add(onde + ".vida: de 0,01 a 0,99"); ok = false; }
                        // The floor check rejects fractional counts such as 2.5 even inside 0..24.
                        if (!(qt >= 0 && qt <= 24) || qt != Math.floor(qt)) { e.add(onde + ".qtd: inteiro de 0 a 24"); ok = false; }
                        ms[i] = vida; qs[i] = (int) qt;
                    }
                    if (ok) { p.apagadosVida = ms; p.apagadosQtd = qs; }
                }
            }

            o = l.sub(raiz, "talho");
            p.talhoAto12Ms = l.ms(o, "talho", "segAto12", p.talhoAto12Ms, 0, 120);
            p.talhoAto3Ms = l.ms(o, "talho", "segAto3", p.talhoAto3Ms, 0, 120);
            p.talhoEsperaMs = l.ms(o, "talho", "esperaSeg", p.talhoEsperaMs, 0.2, 60);
            p.talhoLargura = l.n(o, "talho", "largura", p.talhoLargura, 0.2, 16);
            p.talhoAltura = l.n(o, "talho", "altura", p.talhoAltura, 1, 512);
            p.talhoDano = l.n(o, "talho", "dano", p.talhoDano, 0, 2);

            o = l.sub(raiz, "cerco");
            p.cercoRaioIni = l.n(o, "cerco", "raioIni", p.cercoRaioIni, 8, 1_024);
            p.cercoRaioFim = l.n(o, "cerco", "raioFim", p.cercoRaioFim, 4, 1_024);
            p.cercoFracao = l.n(o, "cerco", "fracaoVida", p.cercoFracao, 0, 0.5);
            p.cercoEsperaMs = l.ms(o, "cerco", "esperaSeg", p.cercoEsperaMs, 0.2, 60);
            p.conjunto = l.n(o, "cerco", "fim", p.conjunto, 0, 0.5);
            // The execucao section holds only this one field, so it is fetched inline.
            p.noAr = l.n(l.sub(raiz, "execucao"), "execucao", "noAr", p.noAr, 0, 64);

            o = l.sub(raiz, "corte");
            p.corteVida = l.n(o, "corte", "vida", p.corteVida, 0, 0.99);
            p.cortePreparoMs = l.ms(o, "corte", "preparoSeg", p.cortePreparoMs, 0, 30);
            p.corteAvisoMs = l.ms(o, "corte", "avisoSeg", p.corteAvisoMs, 0.5, 60);
            p.corteAbertoMs = l.ms(o, "corte", "abertoSeg", p.corteAbertoMs, 0, 120);
            p.corteLargura = l.n(o, "corte", "largura", p.corteLargura, 1, 64);
            p.corteComprimento = l.n(o, "corte", "comprimento", p.corteComprimento, 4, 400);
            p.corteDano = l.n(o, "corte", "dano", p.corteDano, 0, 2);

            o = l.sub(raiz, "roda");
            p.rodaRaioMin = l.n(o, "roda", "raioMin", p.rodaRaioMin, 0, 128);
            p.rodaRaioMax = l.n(o, "roda", "raioMax", p.rodaRaioMax, 1, 128);
            if (p.rodaRaioMax <= p.rodaRaioMin)
                { e.add(BASE + "roda.raioMax: precisa ser maior que roda.raioMin"); p.rodaRaioMin = PADRAO.rodaRaioMin; p.rodaRaioMax = PADRAO.rodaRaioMax; }
            // A negative height is allowed here, down to -32.
            p.rodaAltura = l.n(o, "roda", "altura", p.rodaAltura, -32, 64);
            p.rodaEspessura = l.n(o, "roda", "espessura", p.rodaEspessura, 0.5, 32);
            p.rodaDano = l.n(o, "roda", "dano", p.rodaDano, 0, 2);
            p.rodaMs = l.ms(o, "roda", "seg", p.rodaMs, 0.5, 60);
            p.rodaEsperaMs = l.ms(o, "roda", "esperaSeg", p.rodaEsperaMs, 0.2, 60);

            o = l.sub(raiz, "linhaTripla");
            p.triplaAngulo = l.n(o, "linhaTripla", "angulo", p.triplaAngulo, 0, 90);
            p.triplaIntervaloMs = l.ms(o, "linhaTripla", "intervaloSeg", p.triplaIntervaloMs, 0.05, 5);
            p.triplaComprimento = l.n(o, "linhaTripla", "comprimento", p.triplaComprimento, 4, 256);
            p.triplaLargura = l.n(o, "linhaTripla", "largura", p.triplaLargura, 0.5, 32);
            p.triplaDano = l.n(o, "linhaTripla", "dano", p.triplaDano, 0, 2);

            o = l.sub(raiz, "apagarCeu");
            p.ceuDano = l.n(o, "apagarCeu", "dano", p.ceuDano, 0, 2);
            p.ceuLargura = l.n(o, "apagarCeu", "largura", p.ceuLargura, 0.2, 16);
        }

        /**
         * NaN stands for "absent or not a number" so callers can fold that case into their range
         * checks.
         */
        private static double num(JsonObject o, String k) {
            JsonElement e = o.get(k);
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : Double.NaN;
        }
    }

    /**
     * Wraps the shared error list so each read can append a message and return its default in one
     * call.
     */
    private record Leitor(List<String> e) {
        JsonObject sub(JsonObject pai, String chave) {
            JsonElement x = pai.get(chave);
            // A missing section is silent; only a present non-object earns a message.
            if (x == null) return new JsonObject();
            if (!x.isJsonObject()) { e.add(BASE + chave + ": precisa ser um objeto"); return new JsonObject(); }
            return x.getAsJsonObject();
        }
        /**
         * A missing key returns the default without a message. A non-number, NaN, infinity or
         * out-of-range value adds a message naming the path and the allowed range, then also
         * returns the default.
         */
        double n(JsonObject o, String secao, String chave, double padrao, double min, double max) {
            JsonElement x = o.get(chave);
            if (x == null) return padrao;
            String p = BASE + (secao.isEmpty() ? "" : secao + ".") + chave;
            if (!x.isJsonPrimitive() || !x.getAsJsonPrimitive().isNumber()) { e.add(p + ": precisa ser número"); return padrao; }
            double v = x.getAsDouble();
            if (!Double.isFinite(v) || v < min || v > max) { e.add(p + ": de " + fmt(min) + " a " + fmt(max)); return padrao; }
            return v;
        }
        long ms(JsonObject o, String secao, String chave, long padraoMs, double minSeg, double maxSeg) {
            // The default is turned into seconds, checked against second-based limits, then
            // rounded back: 1500 ms is checked as 1.5, and a JSON 0.25 becomes 250 ms.
            return Math.round(n(o, secao, chave, padraoMs / 1_000.0, minSeg, maxSeg) * 1_000.0);
        }
        /**
         * Whole numbers print without a decimal part, so limits show as "3600" rather than
         * "3600.0", while 0.2 stays "0.2".
         */
        private static String fmt(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v); }
    }

    /**
     * With the defaults, 0.7 maps to 0, exactly 0.66 maps to 1 because a boundary belongs to the
     * later act, and 0.33 maps to 2. NaN fails both comparisons and lands in act 2.
     */
    public static int ato(double fracao, Params p) {
        return fracao > p.ato2 ? 0 : fracao > p.ato3 ? 1 : 2;
    }

    /**
     * Act 2 and any other value launch no blades.
     */
    public static int porVez(int ato, Params p) {
        return ato == 0 ? p.cravarAto1 : ato == 1 ? p.cravarAto2 : 0;
    }

    /**
     * Any act other than 0 uses the act-2 interval.
     */
    public static long intervaloCravar(int ato, Params p) {
        return ato == 0 ? p.cravarAto1Ms : p.cravarAto2Ms;
    }

    /**
     * Act 0 has no sentence interval and returns 0.
     */
    public static long intervaloSentenca(int ato, Params p) {
        return ato == 1 ? p.sentencaIntervaloAto2Ms : ato >= 2 ? p.sentencaIntervaloAto3Ms : 0L;
    }

    public static long talhoMs(int ato, Params p) { return ato >= 2 ? p.talhoAto3Ms : p.talhoAto12Ms; }

    /**
     * Above ato3 there is no ring, signalled by infinity. Below it the radius moves linearly from
     * cercoRaioIni at ato3 to cercoRaioFim at conjunto and stays there. Defaults at 0.19: t = 0.14
     * / 0.28 = 0.5, radius 110 - 55 * 0.5 = 82.5. The 1e-6 floor keeps the divisor positive when
     * conjunto is not below ato3; t then clamps to 1.
     */
    public static double cerco(double fracao, Params p) {
        if (fracao > p.ato3) return Double.POSITIVE_INFINITY;
        double t = Math.max(0.0, Math.min(1.0, (p.ato3 - fracao) / Math.max(1e-6, p.ato3 - p.conjunto)));
        return p.cercoRaioIni + (p.cercoRaioFim - p.cercoRaioIni) * t;
    }

    /**
     * The fraction is shared among those in the circle: 0.85 over 3 people is about 0.283 each.
     * Zero people counts as one.
     */
    public static double penaPorPessoa(int noCirculo, Params p) {
        return p.sentencaFracao / Math.max(1, noCirculo);
    }

    /**
     * Outside the ring the multiplier is 0. Otherwise each live apagado subtracts apagadoReduz,
     * floored at 0, then the back and mask multipliers apply. Defaults with 3 alive, both flags
     * on: 0.7 * 1.2 * 1.25 = 1.05.
     */
    public static double filtro(int apagadosVivos, boolean costasNaSentenca, boolean mascaraDeJoelhos, boolean foraDoCerco, Params Params) {
        if (foraDoCerco) return 0;
        double f = Math.max(0, 1.0 - Params.apagadoReduz * Math.max(0, apagadosVivos));
        if (costasNaSentenca) f *= Params.costasMult;
        if (mascaraDeJoelhos) f *= Params.mascaraMult;
        return f;
    }

    /**
     * Integer division: 30 fighters / 12 = 2; 5 fighters give 0, raised to 1; 100 fighters give 8,
     * capped at sentencaMax 3.
     */
    public static int condenados(int lutadores, Params p) {
        return Math.max(1, Math.min(p.sentencaMax, lutadores / Math.max(1, p.sentencaPorLutadores)));
    }

    public enum EstadoLamina { ORBITA, VOO, CRAVADA, RECARGA }

    public enum EventoLamina { NADA, CRAVOU, FECHOU, VOLTOU, DERRUBOU, QUEBROU }

    /**
     * Blade cycle: cravar moves ORBITA to VOO. passo moves VOO to CRAVADA after the flight time,
     * CRAVADA back to ORBITA when the ring time runs out, and RECARGA to ORBITA after the
     * recharge. golpe moves VOO to ORBITA when enough ki hits land, and CRAVADA to RECARGA when it
     * breaks.
     */
    public static final class Lamina {
        public EstadoLamina estado = EstadoLamina.ORBITA;
        public long desde;
        public double golpes;
        public double kiNoVoo;
        public double precisa;

        /**
         * Only an orbiting blade can launch, so a recharging blade waits for passo to report
         * VOLTOU. The break target is fixed at launch from the fighter count then.
         */
        public boolean cravar(long agora, int lutadores, Params p) {
            if (estado != EstadoLamina.ORBITA) return false;
            estado = EstadoLamina.VOO;
            desde = agora;
            golpes = 0;
            kiNoVoo = 0;
            precisa = p.golpesBase + p.golpesPorLutador * Math.max(1, lutadores);
            return true;
        }

        /**
         * At most one transition per call, timed from desde, so the caller must call this
         * repeatedly. A zero recharge returns VOLTOU on the next call.
         */
        public EventoLamina passo(long agora, Params p) {
            if (estado == EstadoLamina.VOO && agora - desde >= p.laminaVooMs) {
                estado = EstadoLamina.CRAVADA;
                desde = agora;
                return EventoLamina.CRAVOU;
            }
            if (estado == EstadoLamina.CRAVADA && agora - desde >= p.laminaAnelMs) {
                estado = EstadoLamina.ORBITA;
                desde = agora;
                return EventoLamina.FECHOU;
            }
            if (estado == EstadoLamina.RECARGA && agora - desde >= p.laminaRecargaMs) {
                estado = EstadoLamina.ORBITA;
                desde = agora;
                return EventoLamina.VOLTOU;
            }
            return EventoLamina.NADA;
        }

        /**
         * In flight only ki hits count, summed against a threshold using the current fighter
         * count. Once planted, any hit counts regardless of comKi. Hits in ORBITA or RECARGA do
         * nothing.
         */
        public EventoLamina golpe(boolean comKi, double dano, int lutadores, long agora, Params p) {
            if (estado == EstadoLamina.VOO) {
                if (!comKi) return EventoLamina.NADA;
                kiNoVoo += dano;
                if (kiNoVoo >= p.kiDerruba + p.kiDerrubaPorLutador * Math.max(1, lutadores)) {
                    estado = EstadoLamina.ORBITA;
                    desde = agora;
                    return EventoLamina.DERRUBOU;
                }
                return EventoLamina.NADA;
            }
            if (estado != EstadoLamina.CRAVADA) return EventoLamina.NADA;
            golpes += dano;
            if (golpes >= precisa) {
                estado = EstadoLamina.RECARGA;
                desde = agora;
                return EventoLamina.QUEBROU;
            }
            return EventoLamina.NADA;
        }

        /**
         * The radius grows linearly over the planted time: with defaults at 12.5 s it is 4 + 12 *
         * 0.5 = 10. Outside CRAVADA it is 0.
         */
        public double anel(long agora, Params p) {
            if (estado != EstadoLamina.CRAVADA) return 0;
            double t = Math.max(0, Math.min(1, (double) (agora - desde) / Math.max(1, p.laminaAnelMs)));
            return p.anelIni + (p.anelFim - p.anelIni) * t;
        }

        /**
         * Only a planted blade has time left; other states report 0.
         */
        public long restante(long agora, Params p) {
            return estado == EstadoLamina.CRAVADA ? Math.max(0, p.laminaAnelMs - (agora - desde)) : 0L;
        }

        /**
         * Forces the blade back to orbit from any state, including RECARGA, so the recharge wait
         * is skipped.
         */
        public void recolher(long agora) { estado = EstadoLamina.ORBITA; desde = agora; golpes = 0; kiNoVoo = 0; }
    }

    /**
     * Tracks hit timestamps per account and when each account was last condemned, to pick sentence
     * targets.
     */
    public static final class Janela {
        private final Map<String, Deque<Long>> golpes = new HashMap<>();
        private final Map<String, Long> condenado = new HashMap<>();

        /**
         * Null accounts are ignored. Only the newest 4096 timestamps per account are kept.
         */
        public void golpe(String conta, long agora) {
            if (conta == null) return;
            Deque<Long> d = golpes.computeIfAbsent(conta, k -> new ArrayDeque<>());
            d.addLast(agora);
            while (d.size() > 4_096) d.removeFirst();
        }

        /**
         * Entries older than the window are removed, not just skipped, so a call with a short
         * window also drops them for later calls with a longer one.
         */
        public int soma(String conta, long agora, long janela) {
            Deque<Long> d = golpes.get(conta);
            if (d == null) return 0;
            while (!d.isEmpty() && agora - d.peekFirst() > janela) d.removeFirst();
            return d.size();
        }

        /**
         * Accounts condemned less than sentencaRepeteMs ago are skipped, and the rest need at
         * least one hit in the window. Ranking is by hit count descending, then by name: A 5, B 5,
         * C 2 with qtd 2 gives A and B. Each picked account gets its condemned time set to now.
         */
        public List<String> condenar(Collection<String> elegiveis, int qtd, long agora, Params p) {
            List<String> c = new ArrayList<>();
            for (String e : elegiveis) {
                Long u = condenado.get(e);
                if (u != null && agora - u < p.sentencaRepeteMs) continue;
                if (soma(e, agora, p.sentencaJanelaMs) > 0) c.add(e);
            }
            c.sort(Comparator.comparingInt((String e) -> -soma(e, agora, p.sentencaJanelaMs)).thenComparing(e -> e));
            // The sublist is copied, so the returned list does not depend on c; a negative qtd
            // picks nobody.
            List<String> r = new ArrayList<>(c.subList(0, Math.min(Math.max(0, qtd), c.size())));
            for (String e : r) condenado.put(e, agora);
            return r;
        }

        /**
         * Keeps entries for the longer of the hit window and the repeat period, so neither
         * condenar check loses data it still needs.
         */
        public void limpar(long agora, Params Params) {
            long guarda = Math.max(Params.sentencaJanelaMs, Params.sentencaRepeteMs);
            golpes.entrySet().removeIf(e -> {
                Deque<Long> d = e.getValue();
                while (!d.isEmpty() && agora - d.peekFirst() > guarda) d.removeFirst();
                return d.isEmpty();
            });
            condenado.entrySet().removeIf(e -> agora - e.getValue() > guarda);
        }
    }

    /**
     * impactoMs is fixed at creation as start plus sentencaMs.
     */
    public record Relogio(long inicioMs, long impactoMs) {
        public static Relogio de(long agora, Params p) {
            return new Relogio(agora, agora + p.sentencaMs);
        }

        /**
         * The lock begins sentencaTravaMs before impact and stays true after impact.
         */
        public boolean travada(long agora, Params p) { return agora >= impactoMs - p.sentencaTravaMs; }

        /**
         * Half-open window just before impact: with impact at 8000 and defaults, 7650 through 7999
         * count.
         */
        public boolean perfeita(long agora, Params p) {
            return agora >= impactoMs - p.sentencaPerfeitaMs && agora < impactoMs;
        }

        public boolean caiu(long agora) { return agora >= impactoMs; }

        public long restante(long agora) { return Math.max(0, impactoMs - agora); }
    }

    /**
     * Per-key cooldown. pode only checks, and the caller must call usar to start a new cooldown.
     */
    public static final class Trava {
        private final Map<String, Long> ultimo = new HashMap<>();

        public boolean pode(String quem, long agora, long ms) {
            Long u = ultimo.get(quem);
            return u == null || agora - u >= ms;
        }

        public void usar(String quem, long agora) { ultimo.put(quem, agora); }
    }

    /**
     * Insertion order decides ties in apagar. Each value is the spawn time or the last hit time of
     * a tracked id.
     */
    public static final class Ignorados {
        private final Map<String, Long> ultimo = new LinkedHashMap<>();

        public void nasceu(String id, long agora) { ultimo.put(id, agora); }

        /**
         * Hits on an id that is not tracked do not add it.
         */
        public void apanhou(String id, long agora) { if (ultimo.containsKey(id)) ultimo.put(id, agora); }

        public void saiu(String id) { ultimo.remove(id); }

        public int vivos() { return ultimo.size(); }

        /**
         * Picks the id left alone longest, at least apagadoIgnoradoMs; with equal times the first
         * inserted wins because the comparison is strict. A non-positive limit turns this off.
         */
        public String apagar(long agora, Params Params) {
            if (Params.apagadoIgnoradoMs <= 0L) return null;
            String pior = null;
            long t = Long.MAX_VALUE;
            for (Map.Entry<String, Long> e : ultimo.entrySet()) {
                if (agora - e.getValue() >= Params.apagadoIgnoradoMs && e.getValue() < t) {
                    t = e.getValue(); pior = e.getKey();
                }
            }
            if (pior != null) {
                ultimo.remove(pior);
                // The other ids are pushed to at least now minus half the limit. With 30000 ms at
                // time 100000, none can be picked before 115000.
                for (Map.Entry<String, Long> e : ultimo.entrySet())
                    e.setValue(Math.max(e.getValue(), agora - Params.apagadoIgnoradoMs / 2));
            }
            return pior;
        }
    }

    /**
     * One flag per health threshold, so each wave fires at most once per instance.
     */
    public static final class Levas {
        private final boolean[] feitas;

        public Levas(Params p) { feitas = new boolean[p.apagadosVida.length]; }

        /**
         * Returns every not-yet-fired index whose threshold the fraction has reached, in index
         * order. A drop from 0.9 to 0.4 with the defaults returns 0 and 1 at once. p must have at
         * least as many thresholds as the Params given to the constructor.
         */
        public List<Integer> cruzadas(double fracao, Params p) {
            List<Integer> r = new ArrayList<>();
            if (Double.isNaN(fracao)) return r;
            for (int i = 0; i < feitas.length; i++) {
                if (feitas[i] || fracao > p.apagadosVida[i]) continue;
                feitas[i] = true;
                r.add(i);
            }
            return r;
        }
    }

    /**
     * Distance from the point to the segment starting at (ox, oz) along (dx, dz), with the
     * projection clamped to 0..comp. The projection is a length only when (dx, dz) has length 1.
     * Origin (0,0), direction (1,0), comp 10, point (15,3) gives about 5.83.
     */
    public static double distFaixa(double px, double pz, double ox, double oz, double dx, double dz, double comp) {
        double t = Math.max(0, Math.min(comp, (px - ox) * dx + (pz - oz) * dz));
        double qx = ox + dx * t, qz = oz + dz * t;
        return Math.hypot(px - qx, pz - qz);
    }

    /**
     * The ends are hard cutoffs, unlike distFaixa's clamp. lado is the signed sideways offset, so
     * width 3 accepts |lado| up to 1.5.
     */
    public static boolean naFaixa(double px, double pz, double ox, double oz, double dx, double dz, double comp, double largura) {
        double t = (px - ox) * dx + (pz - oz) * dz;
        if (t < 0 || t > comp) return false;
        double lado = -(px - ox) * dz + (pz - oz) * dx;
        return Math.abs(lado) <= largura / 2.0;
    }

    /**
     * Yaw gives forward (-sin, cos) and right (-cos, -sin). Local x moves along right and local z
     * moves against forward, all scaled by modelS. At yaw 0, local (1, 0, 2) with scale 1 lands at
     * (ox - 1, oy, oz - 2).
     */
    public static double[] doModelo(double[] local, double ox, double oy, double oz, float yawGraus, double modelS) {
        double r = Math.toRadians(yawGraus);
        double fx = -Math.sin(r), fz = Math.cos(r);
        double rx = -Math.cos(r), rz = -Math.sin(r);
        double lx = local[0] * modelS, ly = local[1] * modelS, lz = local[2] * modelS;
        return new double[]{ox + rx * lx - fx * lz, oy + ly, oz + rz * lx - fz * lz};
    }

    /**
     * Rotates the direction by the given angle: (1, 0) by 90 degrees becomes about (0, 1).
     */
    public static double[] girar(double dx, double dz, double graus) {
        double r = Math.toRadians(graus), c = Math.cos(r), s = Math.sin(r);
        return new double[]{dx * c - dz * s, dx * s + dz * c};
    }

    public static final double[][] NUCLEOS = {
        {-52.0, 88.0, 16.0},
        { 50.0, 84.0, 18.0},
        { 42.0, 42.0, 26.0}
    };
}
