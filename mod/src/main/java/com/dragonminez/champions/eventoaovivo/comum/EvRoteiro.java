/*
 * Turns the bytes of an event JSON document into one read-only object that other code queries by
 * time. Parsing enters through ler, lerArquivo or doJar, and all three end in the EvRoteiro
 * constructor. The constructor reads each top-level section in turn and builds the nested holders
 * Plano, Transicao, Inter, Mundo, Hud and the records from it, keeping the parsed root in raiz for
 * fields that are not decoded. It also computes a short SHA-1 fingerprint of the exact input
 * bytes. Sections are read first because the default Chegada and the lookups secaoDe, secaoAte and
 * compassoEm depend on secoes and compassos.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Roteiro de um evento ao vivo, lido do evento.json; imutável e com o hash SHA-1 do blob lido. */
public final class EvRoteiro {
    /** Caminho do roteiro embutido no jar. */
    public static final String RECURSO = "/assets/dragonminez/evento_ao_vivo/halloween_2026/evento.json";

    /** Seção nomeada (GRADE.secoes): intervalo de/ate. */
    public record Secao(String id, double de, double ate) {}
    /** Beat do roteiro (BEATS). */
    public record Beat(String id, String ato, String nome, String modo, String espaco, String cenario,
                       String corpo, double de, double ate) {}

    /**
     * Plano de câmera (CAMERA). Na forma "livre" as curvas pos/alvo são decodificadas;
     * os demais campos ficam também acessíveis pelo objeto cru.
     */
    public static final class Plano {
        /**
         * Keeps the whole camera object so that opcional, numero and bandeira can read keys the
         * constructor does not decode.
         */
        public final com.google.gson.JsonObject cru;
        /**
         * plano names the camera form; only the value "livre" makes the constructor decode the
         * pos/alvo curves below.
         */
        public final String plano; public final double de, ate, fov, mistura;
        /** Curvas decodificadas da forma livre (pos/alvo); null nas outras formas. */
        public final double[][] posU, alvoU; public final double[][] posV, alvoV;
        /**
         * These orbit fields are read for every form, so a "livre" plan also carries whatever
         * centro, raio, a0..h1 hold in its object.
         */
        public final double[] centro; public final double raio, a0, a1, h0, h1;
        public final com.google.gson.JsonElement alvoOrbita;
        /**
         * Every field is final and assigned exactly once here, which is why both branches of the
         * "livre" test assign all four curve arrays.
         */
        Plano(com.google.gson.JsonObject o) {
            this.cru = o;
            this.plano = EvJson.texto(o, "plano", ""); this.de = EvJson.num(o, "de"); this.ate = EvJson.num(o, "ate");
            this.fov = EvJson.ou(o, "fov", 70.0); this.mistura = EvJson.ou(o, "mistura", 0.0);
            if ("livre".equals(plano)) {
                var p = EvJson.lista(o, "pos"); var a = EvJson.lista(o, "alvo");
                posU = new double[p.size()][]; posV = new double[p.size()][];
                // Each pos entry is a pair [u, vector]: the single number goes into a one-element
                // array in posU[i], and the second element goes through EvJson.vetor into posV[i].
                // For example, [[0,[1,2,3]],[2,[4,5,6]]] gives posU {{0},{2}} and the two vectors
                // in posV, with matching indices.
                for (int i = 0; i < p.size(); i++) { var x = p.get(i).getAsJsonArray(); posU[i] = new double[]{x.get(0).getAsDouble()}; posV[i] = EvJson.vetor(x.get(1)); }
                alvoU = new double[a.size()][]; alvoV = new double[a.size()][];
                // alvo is decoded the same way as pos, so alvoU and alvoV are parallel arrays of
                // the same length as the alvo list.
                for (int i = 0; i < a.size(); i++) { var x = a.get(i).getAsJsonArray(); alvoU[i] = new double[]{x.get(0).getAsDouble()}; alvoV[i] = EvJson.vetor(x.get(1)); }
            } else { posU = alvoU = null; posV = alvoV = null; }
            this.centro = EvJson.vetor(o, "centro"); this.raio = EvJson.num(o, "raio");
            this.a0 = EvJson.num(o, "a0"); this.a1 = EvJson.num(o, "a1");
            this.h0 = EvJson.num(o, "h0"); this.h1 = EvJson.num(o, "h1");
            // This is read even for "livre" plans, where "alvo" holds the curve list, so
            // alvoOrbita is then that raw list rather than an orbit target.
            this.alvoOrbita = EvJson.cru(o, "alvo");
        }
        /** Campo cru do plano, ou null se ausente. */
        public com.google.gson.JsonElement opcional(String k) { return cru.has(k) ? cru.get(k) : null; }
        /**
         * Falls back to padrao through EvJson.ouSe on the raw object; no field decoded in the
         * constructor is consulted.
         */
        public double numero(String k, double padrao) { return EvJson.ouSe(cru, k, padrao); }
        public boolean bandeira(String k) { return EvJson.sim(cru, k); }
    }

    /** Fenda aninhada numa transição (TRANSICOES[].fenda). */
    public record Fenda(String id, String tema, String destino, double surge, double abre, double fecha,
                        boolean temFecha, double[] pos, double tam, double semente, double par,
                        boolean chao, boolean tela, boolean segura,
                        double puxa, double dentro, double[] saida, boolean janela,
                        double[] estagios) {}

    /** Transição (TRANSICOES). */
    public static final class Transicao {
        /**
         * The effect strengths clarao through congela default to 0.0 when absent, and antes/depois
         * default to 0.3.
         */
        public final double t, antes, depois, clarao, aberracao, forca, graus, lento, soco, congela;
        public final boolean temAntes, temDepois;
        public final EvRoteiro.Fenda fenda; // null quando a transição não tem fenda
        public final String de, para, dispositivo, mascara, cortina, eixo, borrao;
        public final com.google.gson.JsonObject cru;
        /**
         * cru keeps the full transition object so callers can reach keys not decoded here.
         */
        Transicao(com.google.gson.JsonObject o) {
            this.cru = o;
            this.t = EvJson.num(o, "t"); this.de = EvJson.texto(o, "de", ""); this.para = EvJson.texto(o, "para", "");
            this.dispositivo = EvJson.texto(o, "dispositivo", ""); this.temAntes = EvJson.tem(o, "antes");
            // temAntes and temDepois record whether the keys were present, because antes and
            // depois alone cannot tell an explicit 0.3 from the default.
            this.temDepois = EvJson.tem(o, "depois"); this.antes = EvJson.ouSe(o, "antes", 0.3); this.depois = EvJson.ouSe(o, "depois", 0.3);
            this.mascara = EvJson.texto(o, "mascara"); this.cortina = EvJson.texto(o, "cortina"); this.eixo = EvJson.texto(o, "eixo", "y");
            this.borrao = EvJson.texto(o, "borrao"); this.clarao = EvJson.ou(o, "clarao", 0.0); this.aberracao = EvJson.ou(o, "aberracao", 0.0);
            this.forca = EvJson.ou(o, "forca", 0.0); this.graus = EvJson.ou(o, "graus", 0.0);
            this.lento = EvJson.ou(o, "lento", 0.0); this.soco = EvJson.ou(o, "soco", 0.0); this.congela = EvJson.ou(o, "congela", 0.0);
            // A transition without a "fenda" object gets a null fenda. Otherwise fecha defaults to
            // t + 0.6: with t = 12 and no fecha, fecha is 12.6 and temFecha is false. puxa
            // defaults to -1.0, and tema stays null when absent instead of becoming an empty
            // string.
            var f = EvJson.obj(o, "fenda");
            // janela é verdadeira salvo quando vem explicitamente como booleano falso
            this.fenda = f == null ? null : new EvRoteiro.Fenda(EvJson.texto(f, "id", ""),
                    EvJson.tem(f, "tema") ? f.get("tema").getAsString() : null, EvJson.texto(f, "destino", ""),
                    EvJson.num(f, "surge"), EvJson.num(f, "abre"),
                    EvJson.tem(f, "fecha") ? EvJson.num(f, "fecha") : t + 0.6, EvJson.tem(f, "fecha"),
                    EvJson.vetor(f, "pos"), EvJson.num(f, "tam"), EvJson.ou(f, "semente", 0.0),
                    EvJson.ou(f, "par", 0.0), EvJson.sim(f, "chao"), EvJson.sim(f, "tela"), EvJson.sim(f, "segura"),
                    EvJson.ouSe(f, "puxa", -1.0), EvJson.ou(f, "dentro", 0.0),
                    EvJson.vetor(f, "saida"), !EvJson.tem(f, "janela") || !f.get("janela").isJsonPrimitive()
                    || !f.get("janela").getAsJsonPrimitive().isBoolean() || f.get("janela").getAsBoolean(),
                    EvJson.vetor(f, "estagios"));
        }
    }
    /** Onda de um interativo (INTERATIVOS[].ondas). */
    public record Onda(double de, String tipo, double n) {}
    /** Interativo (INTERATIVOS); virada é NaN quando ausente. */
    public static final class Inter {
        /**
         * id defaults to an empty string, never null, which lets EvRoteiro.inter call x.id.equals
         * without a null check.
         */
        public final String id;
        public final double de, ate, virada; public final boolean temVirada;
        public final Onda[] ondas; public final double[] soltar;
        public final com.google.gson.JsonObject cru;
        Inter(com.google.gson.JsonObject o) {
            this.cru = o;
            this.id = EvJson.texto(o, "id", ""); this.de = EvJson.num(o, "de"); this.ate = EvJson.num(o, "ate");
            // Absence is stored twice, as temVirada false and virada NaN. Comparisons against a
            // NaN virada are always false, so callers should test temVirada first.
            this.temVirada = EvJson.tem(o, "virada"); this.virada = temVirada ? EvJson.num(o, "virada") : Double.NaN;
            // A missing "ondas" key gives null, while an empty list gives a zero-length array, so
            // callers must handle both.
            if (EvJson.tem(o, "ondas")) { var a = o.getAsJsonArray("ondas"); this.ondas = new Onda[a.size()];
                for (int i = 0; i < ondas.length; i++) { var w = a.get(i).getAsJsonObject(); ondas[i] = new Onda(EvJson.num(w, "de"), EvJson.texto(w, "tipo", ""), EvJson.num(w, "n")); }
            } else ondas = null;
            this.soltar = EvJson.vetor(o, "soltar");
        }
    }
    /** Curvas do mundo (MUNDO), cada uma lida de uma lista achatada [t, v, t, v, …]. */
    public static final class Mundo {
        /**
         * Every curve is a list of {t, v} pairs built by curva, or null when the key is missing or
         * not an array.
         */
        public final double[][] dessatura, rachaduras, pista, inclina, giro, correntes, letterbox, clarao;
        public final boolean temFenda;
        public final double[][] fAbre, fGalhos, fVento, fDestrocos, fMaos, fLuaVira, fOnda, luaBrilho,
                luaOlhos, luaBoca, reiSobe, reiAsas, reiPalma, reiMao, reiVisivel, esfVisivel, esfAlinha,
                almasAparece, planetasLuz, dragSobe, dragCabeca, dragOuro, dragAnel, genkiRaio, genkiLancada, reinoLuzes,
                dragEnrola, dragColuna, dragInspira,
                genkiEmpurra,
                tremor,
                reiFimRacha, reiFimVelas, reiFimAjoelha, reiFimSorri, reiFimErgue;
        /**
         * Set only when the "rei_fim" object exists; the reiFim curves are read from that object.
         */
        public final boolean temReiFim; // rei_fim presente
        public final double velasAcende, velasN, velasApaga0, velasApaga1, velasReacende; // velasApaga0/1 = apaga[0], apaga[1]
        /**
         * The constructor always receives an object, because EvRoteiro passes an empty JsonObject
         * when MUNDO is absent.
         */
        Mundo(com.google.gson.JsonObject m) {
            this.dessatura = curva(m, "dessatura"); this.rachaduras = curva(m, "rachaduras"); this.pista = curva(m, "pista");
            this.inclina = curva(m, "inclina"); this.giro = curva(m, "giro"); this.correntes = curva(m, "correntes");
            this.letterbox = curva(m, "letterbox"); this.clarao = curva(m, "clarao");
            // The fenda, lua, rei, esferas, almas, planetas, dragao, genki, reino and velas
            // sub-objects may each be missing; their obj result is passed to curva or EvJson as it
            // is.
            var f = EvJson.obj(m, "fenda"); this.temFenda = f != null;
            this.fAbre = curva(f, "abre"); this.fGalhos = curva(f, "galhos"); this.fVento = curva(f, "vento");
            this.fDestrocos = curva(f, "destrocos"); this.fMaos = curva(f, "maos"); this.fLuaVira = curva(f, "luaVira"); this.fOnda = curva(f, "onda");
            var lua = EvJson.obj(m, "lua"); var rei = EvJson.obj(m, "rei"); var esf = EvJson.obj(m, "esferas");
            var almas = EvJson.obj(m, "almas"); var pl = EvJson.obj(m, "planetas"); var dr = EvJson.obj(m, "dragao");
            var gk = EvJson.obj(m, "genki"); var rn = EvJson.obj(m, "reino"); var v = EvJson.obj(m, "velas");
            this.luaBrilho = curva(lua, "brilho"); this.luaOlhos = curva(lua, "olhos"); this.luaBoca = curva(lua, "boca");
            this.reiSobe = curva(rei, "sobe"); this.reiAsas = curva(rei, "asas"); this.reiPalma = curva(rei, "palma"); this.reiMao = curva(rei, "mao"); this.reiVisivel = curva(rei, "visivel");
            this.esfVisivel = curva(esf, "visivel"); this.esfAlinha = curva(esf, "alinha");
            this.almasAparece = curva(almas, "aparece"); this.planetasLuz = curva(pl, "luz");
            this.dragSobe = curva(dr, "sobe"); this.dragCabeca = curva(dr, "cabeca"); this.dragOuro = curva(dr, "ouro"); this.dragAnel = curva(dr, "anel");
            this.genkiRaio = curva(gk, "raio"); this.genkiLancada = curva(gk, "lancada"); this.reinoLuzes = curva(rn, "luzes");
            this.dragEnrola = curva(dr, "enrola"); this.dragColuna = curva(dr, "coluna"); this.dragInspira = curva(dr, "inspira");
            this.genkiEmpurra = curva(gk, "empurra");
            this.tremor = curva(m, "tremor");
            var rf = EvJson.obj(m, "rei_fim"); this.temReiFim = rf != null;
            this.reiFimRacha = curva(rf, "racha"); this.reiFimVelas = curva(rf, "velas"); this.reiFimAjoelha = curva(rf, "ajoelha");
            this.reiFimSorri = curva(rf, "sorri"); this.reiFimErgue = curva(rf, "ergue");
            this.velasAcende = EvJson.num(v, "acende"); this.velasN = EvJson.num(v, "n"); this.velasReacende = EvJson.num(v, "reacende");
            // A missing apaga list leaves both values NaN. A one-element list sets velasApaga0 and
            // leaves velasApaga1 NaN, so [30] gives 30 and NaN.
            var ap = EvJson.vetor(v, "apaga"); this.velasApaga0 = ap == null ? Double.NaN : ap[0]; this.velasApaga1 = ap != null && ap.length >= 2 ? ap[1] : Double.NaN;
        }
        /**
         * Pairs up a flat list [t, v, t, v, …]. The loop condition i + 1 < size drops a trailing
         * unpaired value, so [0, 1, 2, 3, 4] becomes {{0,1},{2,3}}.
         */
        static double[][] curva(com.google.gson.JsonObject o, String k) {
            var e = EvJson.cru(o, k);
            if (e == null || !e.isJsonArray()) return null;
            var a = e.getAsJsonArray(); var out = new java.util.ArrayList<double[]>();
            // Each pair becomes a fresh two-element array, so index 0 is always the time and index
            // 1 the value.
            for (int i = 0; i + 1 < a.size(); i += 2) out.add(new double[]{a.get(i).getAsDouble(), a.get(i + 1).getAsDouble()});
            return out.toArray(new double[0][]);
        }
    }
    /** Entradas do HUD: legendas, prompts, cartões e efeitos. */
    public record Legenda(double de, double ate, com.google.gson.JsonElement quem, com.google.gson.JsonElement txt,
                          com.google.gson.JsonElement chave) {}
    public record Prompt(double de, double ate, com.google.gson.JsonElement txt, com.google.gson.JsonElement sub,
                         com.google.gson.JsonElement metro, boolean destaque, boolean janela, boolean sobe) {}
    public record Cartao(double de, double ate, com.google.gson.JsonElement tipo, com.google.gson.JsonElement titulo,
                         com.google.gson.JsonElement sub) {}
    public record Efeito(double t, String tipo, double dur, double forca) {}
    /** Segmento de HUD.programacao. */
    public record Segmento(com.google.gson.JsonElement lista, com.google.gson.JsonElement i, com.google.gson.JsonElement tipo,
                           double vis0, double vis1, double entra, double sai) {}
    /** HUD (legendas, prompts, cartões, efeitos e programação). */
    public static final class Hud {
        public final Legenda[] legendas; public final Prompt[] prompts; public final Cartao[] cartoes; public final Efeito[] efeitos;
        public final java.util.Map<String, Segmento[]> programacao; // null quando ausente
        /**
         * The four lists are read the same way: each element must be an object, and the raw
         * quem/txt/chave/sub/tipo/titulo elements are kept undecoded for the HUD code to
         * interpret.
         */
        Hud(com.google.gson.JsonObject h) {
            var l = EvJson.lista(h, "legendas"); var p = EvJson.lista(h, "prompts");
            var c = EvJson.lista(h, "cartoes"); var e = EvJson.lista(h, "efeitos");
            this.legendas = new Legenda[l.size()];
            for (int i = 0; i < legendas.length; i++) { var o = l.get(i).getAsJsonObject();
                legendas[i] = new Legenda(EvJson.num(o, "de"), EvJson.num(o, "ate"), EvJson.cru(o, "quem"), EvJson.cru(o, "txt"), EvJson.cru(o, "chave")); }
            this.prompts = new Prompt[p.size()];
            for (int i = 0; i < prompts.length; i++) { var o = p.get(i).getAsJsonObject();
                prompts[i] = new Prompt(EvJson.num(o, "de"), EvJson.num(o, "ate"), EvJson.cru(o, "txt"), EvJson.cru(o, "sub"),
                        EvJson.cru(o, "metro"), EvJson.sim(o, "destaque"), EvJson.sim(o, "janela"), EvJson.sim(o, "sobe")); }
            this.cartoes = new Cartao[c.size()];
            for (int i = 0; i < cartoes.length; i++) { var o = c.get(i).getAsJsonObject();
                cartoes[i] = new Cartao(EvJson.num(o, "de"), EvJson.num(o, "ate"), EvJson.cru(o, "tipo"), EvJson.cru(o, "titulo"), EvJson.cru(o, "sub")); }
            this.efeitos = new Efeito[e.size()];
            for (int i = 0; i < efeitos.length; i++) { var o = e.get(i).getAsJsonObject();
                // An effect's forca defaults to 1.0, unlike the transition strengths, which
                // default to 0.0.
                efeitos[i] = new Efeito(EvJson.num(o, "t"), EvJson.texto(o, "tipo", ""), EvJson.num(o, "dur"), EvJson.ou(o, "forca", 1.0)); }
            // A missing programacao gives null rather than an empty map, matching the comment on
            // the field.
            var pr = EvJson.obj(h, "programacao");
            if (pr == null) programacao = null;
            else {
                // LinkedHashMap keeps the keys in the order Gson iterates the JSON object, and
                // each value must be an array of segment objects.
                var m = new java.util.LinkedHashMap<String, Segmento[]>();
                for (var z : pr.entrySet()) {
                    var a = z.getValue().getAsJsonArray(); var s = new Segmento[a.size()];
                    for (int i = 0; i < s.length; i++) { var o = a.get(i).getAsJsonObject();
                        s[i] = new Segmento(EvJson.cru(o, "lista"), EvJson.cru(o, "i"), EvJson.cru(o, "tipo"),
                                EvJson.num(o, "vis0"), EvJson.num(o, "vis1"), EvJson.num(o, "entra"), EvJson.num(o, "sai")); }
                    m.put(z.getKey(), s);
                }
                // The map is wrapped as unmodifiable, but the Segmento arrays inside it are the
                // same arrays built above.
                programacao = java.util.Collections.unmodifiableMap(m);
            }
        }
    }
    /** Setup (SETUPS); olhar, peso e empurra vêm do objeto camera do setup. */
    public record Setup(String id, com.google.gson.JsonElement evento, String tipo, com.google.gson.JsonElement dono,
                        double de, double ate, com.google.gson.JsonElement olhar, double peso, double empurra,
                        com.google.gson.JsonElement reacao,
                        com.google.gson.JsonElement alvo) {}
    /** Chegada (CHEGADA); sem ela, os tempos são derivados das seções portal e chegada. */
    public record Chegada(double teleporte, double revela, double limite,
                          double ondasDe, double ondasPasso) {}

    /** Som pontual (SONS). */
    public record Som(double t, String som, double[] pos) {}

    // --- campos ---
    public final String id; public final String hash; public final int hashInt;
    /**
     * secoes is unmodifiable, and batidas and compassos are never null. badaladas is null when
     * missing or empty.
     */
    public final List<Secao> secoes; public final double[] batidas; public final double[] compassos; public final double[] badaladas;
    public final double inicio, fim, fimMusica; public final Beat[] beats; public final Plano[] camera;
    public final Transicao[] transicoes; public final Inter[] interativos; public final java.util.Map<String, String> corpoClipe;
    public final Mundo mundo; public final EvRoteiro.Hud hud; public final Setup[] setups;
    public final double[] cortes; public final Chegada chegada; public final Som[] sons; public final String musicaEvento;
    public final com.google.gson.JsonObject raiz;

    /**
     * bruto must be the same bytes that produced r, because hash and hashInt are derived from it
     * and identify the exact input. Any byte change, even whitespace, changes them.
     */
    public EvRoteiro(com.google.gson.JsonObject r, byte[] bruto) {
        this.raiz = r;
        this.id = EvJson.texto(r, "ID", "halloween_2026");
        // hash = 4 primeiros bytes do SHA-1 do blob, em hexa e como inteiro
        String h = "0"; int hi = 0;
        // If the digest step throws, the exception is swallowed and hash stays "0" and hashInt
        // stays 0.
        try {
            var md = java.security.MessageDigest.getInstance("SHA-1"); var d = md.digest(bruto);
            var sb = new StringBuilder(); for (int i = 0; i < 4; i++) sb.append(String.format("%02x", d[i])); h = sb.toString();
            // The masks with 0xff stop sign extension when the bytes are packed big-endian. Bytes
            // 9f 12 34 56 give hash "9f123456" and a negative hashInt of 0x9f123456.
            hi = ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
        } catch (Exception ignored) {}
        this.hash = h; this.hashInt = hi;

        // GRADE is read first because the default Chegada below and the
        // secaoDe/secaoAte/compassoEm queries depend on secoes and compassos.
        var g = EvJson.obj(r, "GRADE");
        var sec = new ArrayList<Secao>();
        var so = EvJson.obj(g, "secoes");
        // Each section value must be an array whose first two numbers are de and ate. Sections
        // keep the JSON key order, and secaoDe returns the first match.
        if (so != null) for (var e : so.entrySet()) { var a = e.getValue().getAsJsonArray(); sec.add(new Secao(e.getKey(), a.get(0).getAsDouble(), a.get(1).getAsDouble())); }
        this.secoes = Collections.unmodifiableList(sec);
        // EvJson.vetor is called twice here; a missing list becomes an empty array so callers can
        // loop without null checks.
        this.batidas = EvJson.vetor(g, "batidas") == null ? new double[0] : EvJson.vetor(g, "batidas");
        this.compassos = EvJson.vetor(g, "compassos") == null ? new double[0] : EvJson.vetor(g, "compassos");
        var marcas = EvJson.obj(g, "marcas");
        var bd = marcas == null ? null : EvJson.vetor(marcas, "badaladas");
        // Unlike batidas, an empty badaladas list is turned into null, so "no marks" has a single
        // form.
        this.badaladas = bd != null && bd.length > 0 ? bd : null;
        this.inicio = EvJson.num(g, "inicio"); this.fim = EvJson.num(g, "fim"); this.fimMusica = EvJson.num(g, "fimMusica");

        // Beat text fields go through str, so they are null when absent rather than empty. That is
        // why beat(id) compares with id.equals(b.id()).
        var bs0 = EvJson.lista(r, "BEATS");
        this.beats = new Beat[bs0.size()];
        for (int i = 0; i < beats.length; i++) { var o = bs0.get(i).getAsJsonObject();
            beats[i] = new Beat(str(o, "id"), str(o, "ato"), str(o, "nome"), str(o, "modo"), str(o, "espaco"),
                    str(o, "cenario"), str(o, "corpo"), EvJson.num(o, "de"), EvJson.num(o, "ate")); }

        // Each CAMERA element must be an object; the Plano constructor decides per element whether
        // the free-form curves are decoded.
        var cs = EvJson.lista(r, "CAMERA"); this.camera = new Plano[cs.size()];
        for (int i = 0; i < camera.length; i++) camera[i] = new Plano(cs.get(i).getAsJsonObject());

        var ts = EvJson.lista(r, "TRANSICOES");
        this.transicoes = new Transicao[ts.size()];
        for (int i = 0; i < transicoes.length; i++) transicoes[i] = new Transicao(ts.get(i).getAsJsonObject());
        var is = EvJson.lista(r, "INTERATIVOS");
        this.interativos = new Inter[is.size()];
        for (int i = 0; i < interativos.length; i++) interativos[i] = new Inter(is.get(i).getAsJsonObject());

        var cp = new java.util.LinkedHashMap<String, String>();
        var co = EvJson.obj(r, "CORPO");
        // Maps each CORPO key to its "clipe" text, or to null when the entry is not an object.
        if (co != null) for (var e : co.entrySet()) cp.put(e.getKey(), e.getValue().isJsonObject() ? EvJson.texto(e.getValue().getAsJsonObject(), "clipe") : null);
        this.corpoClipe = Collections.unmodifiableMap(cp);

        // An empty JsonObject stands in for a missing MUNDO or HUD, so the mundo and hud fields
        // are never null.
        this.mundo = new Mundo(EvJson.obj(r, "MUNDO") == null ? new com.google.gson.JsonObject() : EvJson.obj(r, "MUNDO"));
        this.hud = new EvRoteiro.Hud(EvJson.obj(r, "HUD") == null ? new com.google.gson.JsonObject() : EvJson.obj(r, "HUD"));

        // A missing SETUPS key leaves setups null, unlike cortes, which falls back to an empty
        // array. Setups without a camera object get a null olhar and 0.0 for peso and empurra.
        if (EvJson.tem(r, "SETUPS")) {
            var a = r.getAsJsonArray("SETUPS");
            this.setups = new Setup[a.size()];
            for (int i = 0; i < setups.length; i++) { var o = a.get(i).getAsJsonObject(); var cm = EvJson.obj(o, "camera");
                setups[i] = new Setup(str(o, "id"), EvJson.cru(o, "evento"), str(o, "tipo"), EvJson.cru(o, "dono"),
                        EvJson.num(o, "de"), EvJson.num(o, "ate"), cm == null ? null : EvJson.cru(cm, "olhar"),
                        cm == null ? 0.0 : EvJson.ou(cm, "peso", 0.0), cm == null ? 0.0 : EvJson.ou(cm, "empurra", 0.0),
                        EvJson.cru(o, "reacao"), EvJson.cru(o, "alvo")); }
        } else setups = null;

        this.cortes = EvJson.vetor(r, "CORTES") == null ? new double[0] : EvJson.vetor(r, "CORTES");
        // od is looked up only when CHEGADA exists; the ondasDePouso sub-object supplies ondasDe
        // and its passo.
        var ch = EvJson.obj(r, "CHEGADA"); var od = ch == null ? null : EvJson.obj(ch, "ondasDePouso");
        // Sem CHEGADA: teleporte 0.6 após o início do portal, revela no início da chegada,
        // ondasDe no meio da seção chegada, limite 10 e passo 0.12.
        this.chegada = ch == null
                ? new Chegada(secaoDe("portal") + 0.6, secaoDe("chegada"), 10.0,
                        (secaoDe("chegada") + secaoAte("chegada")) / 2.0, 0.12)
                : new Chegada(EvJson.num(ch, "teleporte"), EvJson.num(ch, "revela"),
                        EvJson.ou(ch, "limite", 10.0),
                        od == null ? EvJson.num(ch, "revela") + 6.857 : EvJson.num(od, "de"),
                        od == null ? 0.12 : EvJson.ou(od, "passo", 0.12));
        // Each sound needs a t; its name defaults to an empty string, and pos is whatever
        // EvJson.vetor returns for "pos".
        var ss = EvJson.lista(r, "SONS");
        this.sons = new Som[ss.size()];
        for (int i = 0; i < sons.length; i++) { var o = ss.get(i).getAsJsonObject(); sons[i] = new Som(EvJson.num(o, "t"), EvJson.texto(o, "som", ""), EvJson.vetor(o, "pos")); }
        // The sound-event name falls back to the same default both when MUSICA is absent and when
        // it has no "evento" key.
        var mu = EvJson.obj(r, "MUSICA"); this.musicaEvento = mu == null ? "dragonminez:halloween_musica" : EvJson.texto(mu, "evento", "dragonminez:halloween_musica");
    }

    /**
     * Returns null for a missing key. A present key is converted with getAsString, so it is
     * expected to hold a primitive.
     */
    private static String str(com.google.gson.JsonObject o, String k) { return EvJson.tem(o, k) ? o.get(k).getAsString() : null; }

    // --- consultas ---
    public double secaoDe(String id) { for (var s : secoes) if (s.id().equals(id)) return s.de(); return Double.NaN; }
    /**
     * Both section lookups return NaN for an unknown id. A default Chegada built from missing
     * sections is NaN too, because NaN propagates through the sums.
     */
    public double secaoAte(String id) { for (var s : secoes) if (s.id().equals(id)) return s.ate(); return Double.NaN; }
    /**
     * Linear search that returns the first interactive with a matching id, or null.
     */
    public Inter inter(String id) { for (var x : interativos) if (x.id.equals(id)) return x; return null; }
    /**
     * id must not be null here, because the call is id.equals; beats whose id is null simply never
     * match.
     */
    public Beat beat(String id) { for (var b : beats) if (id.equals(b.id())) return b; return null; }
    /**
     * Returns the width of the first bar whose end is at or after t. With compassos [0, 2, 4.5]
     * and t = 3, index 1 fails (2 < 3) and index 2 gives 4.5 - 2 = 2.5; any t at or below 2 gives
     * 2. After the last mark, or with fewer than two marks, it returns 60/34, about 1.765.
     */
    public double compassoEm(double t) { // duração do compasso que atravessa t
        for (int i = 1; i < compassos.length; i++) if (compassos[i] >= t) return compassos[i] - compassos[i - 1];
        return 60.0 / 34.0;
    }

    /** Lê um evento.json em roteiro imutável. */
    public static EvRoteiro ler(byte[] bruto) throws IOException {
        // The bytes are decoded as UTF-8. The same array is then passed to the constructor so the
        // hash covers exactly what was parsed.
        try (Reader r = new InputStreamReader(new java.io.ByteArrayInputStream(bruto), StandardCharsets.UTF_8)) {
            var e = JsonParser.parseReader(r);
            // A valid JSON value that is not an object, such as an array, is rejected with
            // IOException before any field is read.
            if (!e.isJsonObject()) throw new IOException("evento.json não é um objeto");
            return new EvRoteiro(e.getAsJsonObject(), bruto);
        }
    }
    /**
     * Reads the whole file into memory and parses it exactly as ler does.
     */
    public static EvRoteiro lerArquivo(Path p) throws IOException { return ler(Files.readAllBytes(p)); }
    /** O roteiro embutido no jar ({@link #RECURSO}), ou null se ausente. */
    public static EvRoteiro doJar() throws IOException {
        // Returns null instead of throwing when the resource is missing; try-with-resources closes
        // the stream after readAllBytes.
        try (var in = EvRoteiro.class.getResourceAsStream(RECURSO)) {
            return in == null ? null : ler(in.readAllBytes());
        }
    }
}
