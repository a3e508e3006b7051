/*
 * Reads one JSON object into the final settings of a single mining tier and also builds the
 * default JSON for each tier. The static factory de passes the object to the private constructor.
 * The constructor reads each section through a Leitor, which clamps values to fixed ranges and
 * falls back to defaults on missing or malformed entries. Instead of throwing, Leitor appends a
 * readable note to the shared avisos list. Per-ore settings go into arrays indexed by Minerio
 * ordinal. padrao emits JSON in the same shape the constructor reads, so a default tier can be
 * written out and read back.
 */
package com.dragonminez.champions.garimpo.config;

import com.dragonminez.champions.garimpo.comum.Minerio;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each instance is one tier whose fields are assigned once in the constructor; corrections made
 * while reading are collected in avisos rather than raised as exceptions.
 */
public final class GarimpoNivel {

    public final String id;
    public final int ordem;
    public final boolean ativo;
    public final String nomeLang;
    public final String faixaLang;
    /**
     * RGB colour kept in the low 24 bits, parsed from a hex string such as "#D9824B".
     */
    public final int cor;

    /**
     * Entry bounds; when a maximum is present in the JSON it is clamped with its minimum as the
     * lower bound, but a missing maximum takes its default unclamped.
     */
    public final int maestriaMin;
    public final int maestriaMax;
    public final long dmzMin;
    public final long dmzMax;
    public final boolean usarMaior;
    public final String sagaExigida;
    public final String permissao;

    public final int portais;
    public final List<String> corpos;
    public final double distMin;
    public final double distMax;
    public final int vagas;
    public final int maxFrentes;
    public final int maxPorCla;
    public final String poder;
    public final int tetoPercent;

    public final String ambiente;
    public final int capacidade;
    public final double perdaAoCair;
    public final double recuperavel;

    public final int vidaGolpes;
    public final int veiosAtivos;
    public final int ondaSeg;
    public final double ondaTroca;
    /**
     * The per-ore arrays from here down are indexed by Minerio ordinal; ores absent from their
     * JSON map keep 0 or 0.0.
     */
    public final double[] mistura = new double[7];
    public final int[] rende = new int[7];

    public final int capsulaSeg;
    public final int capsulaSegErupcao;
    public final int[] capsula = new int[7];

    public final int[] katchinPorJogador = new int[7];
    public final double katchinContribuicao;
    public final double katchinChuva;
    public final int katchinPisoGolpes;

    /**
     * Per-ore ceiling; a tier whose entries are all 0 gets a warning, and temMinerio tests single
     * entries of this array.
     */
    public final int[] teto = new int[7];

    /**
     * Item id per ore, filled from itemPorMinerio or from the ore's itemPadrao when the value is
     * absent or fails the id pattern.
     */
    public final String[] item = new String[7];

    /**
     * Warnings gathered by every Leitor of this instance, in reading order.
     */
    public final List<String> avisos = new ArrayList<>();

    /**
     * Reads sections in a fixed order; maestriaMax, dmzMax and distMax use the value read just
     * before them as their lower clamp, so those pairs must stay in this order. A missing or
     * non-object section becomes an empty object, so each of its keys falls to its default.
     */
    private GarimpoNivel(JsonObject raiz, String idPadrao) {
        Leitor l = new Leitor(raiz, avisos);
        // The id is normalised by limpaId, so idPadrao is cleaned the same way as a JSON id.
        this.id = limpaId(l.texto("id", idPadrao));
        this.ordem = l.inteiro("ordem", 1, 1, 99);
        this.ativo = l.logico("ativo", true);
        this.nomeLang = l.texto("nomeLang", "garimpo.nivel." + this.ordem);
        this.faixaLang = l.texto("faixaLang", "");
        this.cor = l.cor("cor", 0xD9824B);

        JsonObject entradaJson = l.secao("entrada");
        Leitor entrada = new Leitor(entradaJson, avisos, "entrada.");
        this.maestriaMin = entrada.inteiro("maestriaMin", 1, 0, 99);
        // Example: maestriaMin 5 with maestriaMax 3 yields maestriaMax 5 and a warning naming
        // entrada.maestriaMax.
        this.maestriaMax = entrada.inteiro("maestriaMax", 99, this.maestriaMin, 99);
        this.dmzMin = entrada.longo("nivelDmzMin", 0L, 0L, Long.MAX_VALUE);
        // The int default widens to long; because longo returns a missing key's default as is, a
        // dmzMin above Integer.MAX_VALUE is not lifted here.
        this.dmzMax = entrada.longo("nivelDmzMax", Integer.MAX_VALUE, this.dmzMin, Long.MAX_VALUE);
        this.usarMaior = entrada.logico("usarMaiorFaixa", true);
        this.sagaExigida = entrada.texto("sagaExigida", "");
        this.permissao = entrada.texto("permissao", "");

        JsonObject p = l.secao("portais");
        Leitor portais = new Leitor(p, avisos, "portais.");
        // Example: quantidade 9 is cut to 6, logged as "portais.quantidade=9.0 fora de [0.0,6.0]:
        // cortei para 6.0", since inteiro clamps as a double before rounding.
        this.portais = portais.inteiro("quantidade", 2, 0, 6);
        // An empty JSON array gives an empty list; only an absent or non-array value uses the two
        // default bodies.
        this.corpos = portais.lista("corpos", List.of("dragonminez:earth", "dragonminez:namek"));
        this.distMin = portais.numero("distanciaMin", 1500, 200, 20000);
        this.distMax = portais.numero("distanciaMax", 4000, this.distMin, 30000);

        JsonObject fr = l.secao("frente");
        Leitor frente = new Leitor(fr, avisos, "frente.");
        this.vagas = frente.inteiro("vagas", 20, 2, 60);
        this.maxFrentes = frente.inteiro("maxFrentes", 3, 1, 6);
        this.maxPorCla = frente.inteiro("maxPorCla", 5, 1, 60);

        JsonObject r = l.secao("regras");
        Leitor regras = new Leitor(r, avisos, "regras.");
        String p2 = regras.texto("poder", "LIVRE").toUpperCase(Locale.ROOT);
        // After upper-casing, only LIVRE, IGUALADO and TETO are kept, so "teto" becomes TETO and
        // anything else silently becomes LIVRE without a warning.
        this.poder = p2.equals("LIVRE") || p2.equals("IGUALADO") || p2.equals("TETO") ? p2 : "LIVRE";
        this.tetoPercent = regras.inteiro("tetoPercent", 150, 100, 1000);

        this.ambiente = l.texto("ambiente", "garimpo_cobre");

        JsonObject c = l.secao("carga");
        Leitor carga = new Leitor(c, avisos, "carga.");
        this.capacidade = carga.inteiro("capacidade", 120, 5, 4096);
        this.perdaAoCair = carga.numero("perdaAoCair", 0.4, 0.0, 1.0);
        this.recuperavel = carga.numero("recuperavel", 0.5, 0.0, 1.0);

        JsonObject v = l.secao("veios");
        Leitor veios = new Leitor(v, avisos, "veios.");
        this.vidaGolpes = veios.inteiro("vidaGolpes", 12, 1, 200);
        this.veiosAtivos = veios.inteiro("ativos", 18, 1, 200);
        this.ondaSeg = veios.inteiro("ondaSeg", 150, 20, 3600);
        this.ondaTroca = veios.numero("ondaTroca", 0.6, 0.0, 1.0);
        // mistura is not capped above; negative or non-finite weights are stored as 0.0.
        veios.mapaNum("mistura", this.mistura);
        veios.mapaInt("rende", this.rende, 0, 4096);

        JsonObject e = l.secao("extratoras");
        Leitor ext = new Leitor(e, avisos, "extratoras.");
        this.capsulaSeg = ext.inteiro("capsulaSeg", 75, 10, 3600);
        this.capsulaSegErupcao = ext.inteiro("capsulaSegErupcao", 60, 10, 3600);
        ext.mapaInt("capsula", this.capsula, 0, 4096);

        JsonObject k = l.secao("katchin");
        Leitor kat = new Leitor(k, avisos, "katchin.");
        kat.mapaInt("porJogador", this.katchinPorJogador, 0, 4096);
        this.katchinContribuicao = kat.numero("contribuicao", 0.6, 0.0, 1.0);
        this.katchinChuva = kat.numero("chuva", 0.4, 0.0, 1.0);
        this.katchinPisoGolpes = kat.inteiro("pisoGolpes", 15, 0, 10000);

        l.mapaInt("teto", this.teto, 0, 100000);

        JsonObject itens = l.secao("itemPorMinerio");
        for (Minerio m : Minerio.todos()) {
            // A present primitive is trimmed and used; an absent or non-primitive value takes
            // itemPadrao directly and so raises no warning.
            String def = itens.has(m.chave) && itens.get(m.chave).isJsonPrimitive()
                    ? itens.get(m.chave).getAsString().trim() : m.itemPadrao;
            // The id must be 1 to 64 characters of letters, digits, underscore, colon, dot or
            // hyphen; a blank or space-containing value fails and is replaced.
            item[m.ordinal()] = def.matches("[A-Za-z0-9_:.\\-]{1,64}") ? def : m.itemPadrao;
            // A warning is added only when the pattern check swapped the value for the default.
            if (!def.equals(item[m.ordinal()])) {
                avisos.add("itemPorMinerio." + m.chave + " inválido: usei " + m.itemPadrao);
            }
        }

        boolean temMinerio = false;
        // ORs over all ceilings, so a single positive entry is enough to count the tier as paying.
        for (int t : this.teto) temMinerio |= t > 0;
        if (!temMinerio) avisos.add("nenhum teto > 0: o nível não paga nada");
    }

    /**
     * A null root is read as an empty object, which gives a tier built entirely from defaults with
     * idPadrao cleaned as its id.
     */
    public static GarimpoNivel de(JsonObject raiz, String idPadrao) {
        return new GarimpoNivel(raiz == null ? new JsonObject() : raiz, idPadrao);
    }

    /**
     * Packs the entry bounds and the usarMaior flag into a new GarimpoRegras.Faixa on each call,
     * passing id and ordem along.
     */
    public GarimpoRegras.Faixa faixa() {
        return new GarimpoRegras.Faixa(this.id, this.ordem, this.maestriaMin, this.maestriaMax,
                this.dmzMin, this.dmzMax, this.usarMaior);
    }

    /**
     * indice must be a valid index into teto, as a Minerio ordinal is; an ore counts as present
     * only with a ceiling above 0.
     */
    public boolean temMinerio(int indice) {
        return this.teto[indice] > 0;
    }

    /**
     * Lower-cases, swaps every character outside a-z, 0-9 and underscore for underscore, and cuts
     * the result to 32 characters. For example, " Nivel-1 " becomes "nivel_1". Null or blank input
     * becomes "nivel".
     */
    static String limpaId(String bruto) {
        String s = bruto == null ? "" : bruto.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return s.isEmpty() ? "nivel" : s.length() > 32 ? s.substring(0, 32) : s;
    }

    /**
     * nivel is expected from 1 to 4. The lookup tables have five slots with slot 0 left blank, and
     * level 4 takes the switch's default branch. Colours are written as "#RRGGBB" strings, which
     * Leitor.cor strips back to hex.
     */
    public static JsonObject padrao(int nivel) {
        JsonObject o = new JsonObject();
        String[] faixas = {"", "lutador_guerreiro", "mestre_lorde", "soberano_supremo", "eterno"};
        String[] cores = {"", "#D9824B", "#CFD8E6", "#F5C542", "#8FF0FF"};
        String[] ambiente = {"", "garimpo_cobre", "garimpo_prata", "garimpo_ouro", "garimpo_platina"};
        int[][] mestria = {{0, 0}, {1, 2}, {3, 4}, {5, 6}, {7, 8}};
        // The DMZ ranges are contiguous, with each minimum one above the previous maximum: 279999
        // is followed by 280000, 8999999 by 9000000 and 339999999 by 340000000. The top tier ends
        // at Integer.MAX_VALUE.
        long[][] dmz = {{0, 0}, {4000, 279999}, {280000, 8999999}, {9000000, 339999999}, {340000000, Integer.MAX_VALUE}};

        o.addProperty("id", "nivel_" + nivel);
        o.addProperty("ordem", nivel);
        o.addProperty("ativo", true);
        o.addProperty("nomeLang", "garimpo.nivel." + nivel);
        o.addProperty("faixaLang", "garimpo.faixa." + faixas[nivel]);
        o.addProperty("cor", cores[nivel]);

        JsonObject entrada = new JsonObject();
        entrada.addProperty("maestriaMin", mestria[nivel][0]);
        entrada.addProperty("maestriaMax", mestria[nivel][1]);
        entrada.addProperty("nivelDmzMin", dmz[nivel][0]);
        entrada.addProperty("nivelDmzMax", dmz[nivel][1]);
        entrada.addProperty("usarMaiorFaixa", true);
        entrada.addProperty("sagaExigida", "");
        entrada.addProperty("permissao", "");
        o.add("entrada", entrada);

        JsonObject portais = new JsonObject();
        portais.addProperty("quantidade", 2);
        JsonArray corpos = new JsonArray();
        corpos.add("dragonminez:earth");
        corpos.add("dragonminez:namek");
        portais.add("corpos", corpos);
        portais.addProperty("distanciaMin", 1500);
        portais.addProperty("distanciaMax", 4000);
        o.add("portais", portais);

        JsonObject frente = new JsonObject();
        frente.addProperty("vagas", 20);
        frente.addProperty("maxFrentes", 3);
        frente.addProperty("maxPorCla", 5);
        o.add("frente", frente);

        JsonObject regras = new JsonObject();
        regras.addProperty("poder", "LIVRE");
        regras.addProperty("tetoPercent", 150);
        o.add("regras", regras);

        o.addProperty("ambiente", ambiente[nivel]);

        JsonObject carga = new JsonObject();
        carga.addProperty("capacidade", 120);
        carga.addProperty("perdaAoCair", 0.4);
        carga.addProperty("recuperavel", 0.5);
        o.add("carga", carga);

        JsonObject veios = new JsonObject();
        veios.addProperty("vidaGolpes", 12);
        veios.addProperty("ativos", 18);
        veios.addProperty("ondaSeg", 150);
        veios.addProperty("ondaTroca", 0.6);

        JsonObject extratoras = new JsonObject();
        extratoras.addProperty("capsulaSeg", 75);
        extratoras.addProperty("capsulaSegErupcao", 60);

        JsonObject katchin = new JsonObject();

        // Each tier gets its own ore mix, yields, capsule amounts, per-player amounts and
        // ceilings; the keys go through Minerio.deChave when read back.
        switch (nivel) {
            case 1 -> {
                veios.add("mistura", mapa("ferro", 60, "cobre", 25, "ouro", 8, "carvao", 7));
                veios.add("rende", mapa("ferro", 12, "cobre", 3, "ouro", 3, "carvao", 3));
                extratoras.add("capsula", mapa("ferro", 30, "cobre", 6, "ouro", 3));
                katchin.add("porJogador", mapa("ouro", 18));
                o.add("teto", mapa("ferro", 2400, "cobre", 600, "ouro", 180, "carvao", 60));
            }
            case 2 -> {
                veios.add("mistura", mapa("ferro", 50, "cobre", 15, "ouro", 22, "diamante", 13));
                veios.add("rende", mapa("ferro", 15, "cobre", 3, "ouro", 3, "diamante", 3));
                extratoras.add("capsula", mapa("ferro", 36, "cobre", 6, "ouro", 6, "diamante", 3));
                katchin.add("porJogador", mapa("ouro", 12, "diamante", 6));
                o.add("teto", mapa("ferro", 3000, "cobre", 450, "ouro", 540, "diamante", 210));
            }
            case 3 -> {
                veios.add("mistura", mapa("ferro", 40, "redstone", 25, "ouro", 20, "diamante", 15));
                veios.add("rende", mapa("ferro", 30, "redstone", 12, "ouro", 6, "diamante", 3));
                extratoras.add("capsula", mapa("ferro", 60, "redstone", 21, "ouro", 12, "diamante", 6));
                katchin.add("porJogador", mapa("ouro", 24, "diamante", 15));
                o.add("teto", mapa("ferro", 4800, "redstone", 1650, "ouro", 900, "diamante", 450));
            }
            default -> {
                veios.add("mistura", mapa("ferro", 35, "redstone", 20, "ouro", 22, "diamante", 15, "esmeralda", 8));
                veios.add("rende", mapa("ferro", 42, "redstone", 18, "ouro", 12, "diamante", 6, "esmeralda", 3));
                extratoras.add("capsula", mapa("ferro", 75, "redstone", 27, "ouro", 24, "diamante", 6, "esmeralda", 3));
                katchin.add("porJogador", mapa("ouro", 30, "diamante", 18, "esmeralda", 9));
                o.add("teto", mapa("ferro", 6000, "redstone", 2250, "ouro", 1800, "diamante", 600, "esmeralda", 270));
            }
        }
        o.add("veios", veios);
        o.add("extratoras", extratoras);
        // These katchin scalars are the same for every tier, so they are set after the switch has
        // added the tier-specific porJogador map.
        katchin.addProperty("contribuicao", 0.6);
        katchin.addProperty("chuva", 0.4);
        katchin.addProperty("pisoGolpes", 15);
        o.add("katchin", katchin);

        JsonObject itens = new JsonObject();
        // Writes each ore's itemPadrao, so a default tier passes the item pattern check only if
        // those ids match it.
        for (Minerio m : Minerio.todos()) itens.addProperty(m.chave, m.itemPadrao);
        o.add("itemPorMinerio", itens);
        return o;
    }

    // Monta um objeto a partir de pares chave/valor alternados.
    private static JsonObject mapa(Object... pares) {
        JsonObject o = new JsonObject();
        // Keys must be String and values Number, or the casts throw ClassCastException; the i + 1
        // bound drops a trailing unpaired element.
        for (int i = 0; i + 1 < pares.length; i += 2) {
            o.addProperty((String) pares[i], (Number) pares[i + 1]);
        }
        return o;
    }

    /**
     * Reads typed values from one JSON section. Problems are reported into a list shared with the
     * owning GarimpoNivel, with pref prepended so a message names the full path, such as
     * "carga.capacidade".
     */
    static final class Leitor {
        final JsonObject json;
        final List<String> avisos;

        final String pref;

        Leitor(JsonObject json, List<String> avisos) {
            this(json, avisos, "");
        }

        Leitor(JsonObject json, List<String> avisos, String pref) {
            // A null section is replaced by an empty object so that every getter can call get
            // without null checks.
            this.json = json == null ? new JsonObject() : json;
            this.avisos = avisos;
            this.pref = pref;
        }

        /**
         * Returns the child object, or a fresh detached empty object when the key is absent or
         * holds a non-object.
         */
        JsonObject secao(String chave) {
            JsonElement el = this.json.get(chave);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        }

        /**
         * Returns null without a warning for an absent key or JSON null. It returns null with a
         * warning when the value cannot be read as a double or is NaN or infinite; in both cases
         * the caller uses its default.
         */
        private Double num(String chave) {
            JsonElement el = this.json.get(chave);
            if (el == null || el.isJsonNull()) return null;
            try {
                double d = el.getAsDouble();
                if (Double.isFinite(d)) return d;
            } catch (RuntimeException ignored) {
            }
            this.avisos.add(this.pref + chave + " não é número: usei o padrão");
            return null;
        }

        /**
         * Out-of-range values are clamped and logged. For example, perdaAoCair 1.5 within [0,1]
         * returns 1.0 with a warning. An unreadable value returns the default, which is not itself
         * range-checked.
         */
        double numero(String chave, double padrao, double min, double max) {
            Double d = num(chave);
            if (d == null) return padrao;
            if (d < min || d > max) {
                double c = Math.max(min, Math.min(max, d));
                this.avisos.add(this.pref + chave + "=" + d + " fora de [" + min + "," + max + "]: cortei para " + c);
                return c;
            }
            return d;
        }

        int inteiro(String chave, int padrao, int min, int max) {
            // Clamping happens before rounding and the bounds are ints, so the result stays in
            // range; Math.round sends 2.5 to 3.
            return (int) Math.round(numero(chave, padrao, min, max));
        }

        /**
         * String values are trimmed and parsed as long. A non-primitive value makes
         * getAsJsonPrimitive throw, and that is caught here as invalid, which logs a warning and
         * returns the default.
         */
        long longo(String chave, long padrao, long min, long max) {
            JsonElement el = this.json.get(chave);
            if (el == null || el.isJsonNull()) return padrao;
            try {
                long v = el.getAsJsonPrimitive().isString()
                        ? Long.parseLong(el.getAsString().trim()) : el.getAsLong();
                if (v < min || v > max) {
                    long c = Math.max(min, Math.min(max, v));
                    this.avisos.add(this.pref + chave + " fora da faixa: cortei para " + c);
                    return c;
                }
                return v;
            } catch (RuntimeException ignored) {
                this.avisos.add(this.pref + chave + " inválido: usei o padrão");
                return padrao;
            }
        }

        /**
         * Any fallback here, including a non-primitive value, is silent and adds no warning.
         */
        boolean logico(String chave, boolean padrao) {
            JsonElement el = this.json.get(chave);
            if (el != null && el.isJsonPrimitive()) {
                try {
                    return el.getAsBoolean();
                } catch (RuntimeException ignored) {
                    return padrao;
                }
            }
            return padrao;
        }

        /**
         * Numbers and booleans are returned in their string form; arrays and objects yield the
         * default.
         */
        String texto(String chave, String padrao) {
            JsonElement el = this.json.get(chave);
            return el != null && el.isJsonPrimitive() ? el.getAsString() : padrao;
        }

        /**
         * Strips "#" and "0x" before parsing base 16, so "#D9824B" gives 0xD9824B. The mask keeps
         * only the 24 colour bits. Text that is not hex logs a warning and returns the default.
         */
        int cor(String chave, int padrao) {
            String s = texto(chave, null);
            if (s == null) return padrao;
            String hex = s.trim().replace("#", "").replace("0x", "");
            try {
                return Integer.parseInt(hex, 16) & 0xFFFFFF;
            } catch (NumberFormatException e) {
                this.avisos.add(this.pref + chave + " cor inválida");
                return padrao;
            }
        }

        /**
         * Non-primitive elements are skipped and the rest trimmed; the copy returned cannot be
         * modified.
         */
        List<String> lista(String chave, List<String> padrao) {
            JsonElement el = this.json.get(chave);
            if (el == null || !el.isJsonArray()) return padrao;
            List<String> lidos = new ArrayList<>();
            for (JsonElement e : el.getAsJsonArray()) {
                if (e.isJsonPrimitive()) lidos.add(e.getAsString().trim());
            }
            return List.copyOf(lidos);
        }

        /**
         * Keeps only finite numeric elements in order; if none remain, or the key is not an array,
         * the default array is returned unchanged.
         */
        double[] numeros(String chave, double[] padrao) {
            JsonElement el = this.json.get(chave);
            if (el == null || !el.isJsonArray()) return padrao;
            List<Double> lidos = new ArrayList<>();
            for (JsonElement e : el.getAsJsonArray()) {
                try {
                    double v = e.getAsDouble();
                    if (Double.isFinite(v)) lidos.add(v);
                } catch (RuntimeException ignored) {
                }
            }
            if (lidos.isEmpty()) return padrao;
            double[] out = new double[lidos.size()];
            for (int i = 0; i < out.length; i++) out[i] = lidos.get(i);
            return out;
        }

        /**
         * Writes into the caller's array only for keys Minerio.deChave recognises, so absent ores
         * keep their current value. Each value is rounded and then clamped; for example 2.6
         * becomes 3, and 5000 with max 4096 becomes 4096, silently.
         */
        void mapaInt(String chave, int[] destino, int min, int max) {
            for (Map.Entry<String, JsonElement> e : secao(chave).entrySet()) {
                Minerio m = Minerio.deChave(e.getKey());
                if (m == null) {
                    this.avisos.add(this.pref + chave + "." + e.getKey() + ": minério desconhecido (ignorado)");
                    continue;
                }
                try {
                    double v = e.getValue().getAsDouble();
                    destino[m.ordinal()] = (int) Math.max(min, Math.min(max, Math.round(v)));
                } catch (RuntimeException ignored) {
                    this.avisos.add(this.pref + chave + "." + e.getKey() + " não é número");
                }
            }
        }

        /**
         * Like mapaInt but with no upper bound: finite values are floored at 0.0 and non-finite
         * ones stored as 0.0, while unknown keys and non-numbers only add a warning.
         */
        void mapaNum(String chave, double[] destino) {
            for (Map.Entry<String, JsonElement> e : secao(chave).entrySet()) {
                Minerio m = Minerio.deChave(e.getKey());
                if (m == null) {
                    this.avisos.add(this.pref + chave + "." + e.getKey() + ": minério desconhecido (ignorado)");
                    continue;
                }
                try {
                    double v = e.getValue().getAsDouble();
                    destino[m.ordinal()] = Double.isFinite(v) ? Math.max(0.0, v) : 0.0;
                } catch (RuntimeException ignored) {
                    this.avisos.add(this.pref + chave + "." + e.getKey() + " não é número");
                }
            }
        }
    }
}
