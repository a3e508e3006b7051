/*
 * Turns one boss fight's JSON definition into immutable records: phases with their moves and
 * health moments, camera scenes with shots and timed events, and catalogs of lines, music,
 * portraits and trigger lines. The constructor reads the root through the tolerant Json wrapper,
 * which swaps in defaults for missing or mistyped keys, so only an empty id or a lack of object
 * phases makes it throw. Sections refer to each other only by string ids, and nothing checks those
 * links during construction; problemas() reports broken ones afterwards. Callers then use faseDa,
 * fase(int) and cena(String) for clamped or null-safe lookups.
 */
package com.dragonminez.champions.bossfight;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * O roteiro completo de UM chefe: fases (com golpes e momentos), cenas (com planos e eventos) e
 * todo o catalogo de falas, retratos e musicas.
 */
public final class BossFightDef {

    /**
     * Required: an empty or missing "id" makes the constructor throw before anything else is read.
     */
    public final String id;
    public final String nome;
    public final String titulo;
    /**
     * Packed as 0xRRGGBB by cor(String, int), so any alpha byte in the text is dropped.
     */
    public final int cor;

    /**
     * Clamped to 16..256 with a default of 96, e.g. 300 becomes 256 and 5 becomes 16.
     */
    public final int alcance;
    public final Missao missao;
    public final String entrada;
    public final String entradaCurta;
    /**
     * Never empty, and kept in JSON order; faseDa and fase(int) work on indices into this list.
     */
    public final List<Fase> fases;
    /**
     * Keyed by the JSON key, in insertion order; non-object values under "golpes" are skipped by
     * Json.forEach.
     */
    public final Map<String, Golpe> golpes;
    public final Map<String, Fala> falas;
    public final Map<String, Musica> musicas;
    public final Map<String, Musica> musicasAntes;
    public final Map<String, Cena> cenas;
    /** Gatilho -> id de fala. */
    public final Map<String, String> falasGatilho;
    /**
     * Keyed by JSON key; "altura" defaults to 0 and "virar" to 20.
     */
    public final Map<String, Retrato> retratos;
    public final List<String> animacoes;
    /**
     * Read from "grupo.objetivos"; non-primitive entries are skipped.
     */
    public final List<Integer> grupoObjetivos;
    /**
     * True for "chefe" and also for "primeiro", so grupoFinalPrimeiro always implies this flag.
     */
    public final boolean grupoFinalChefe;
    public final boolean grupoFinalPrimeiro;
    /**
     * From "sequencia.lutas", floored at 0.
     */
    public final int sequenciaLutas;
    /**
     * True only when "modo" is exactly "falas".
     */
    public final boolean modoFalas;
    /** Marcos por numero de mortes, em ordem crescente. */
    public final List<Marco> marcos;
    /** Objetivos das falas; sem lista, o objetivo da missao. */
    public final List<Integer> objetivosFalas;
    /**
     * Floored at 0, default 0.
     */
    public final float olhos;
    /** Null quando a definicao nao tem secao "publico". */
    public final Publico publico;

    /** O JSON cru da definicao, guardado so quando ha publico. */
    final JsonObject fonte;

    /** Copias cruas das secoes medidor, arena, palcos, mecanicas, choque e rof; null se nenhuma existir. */
    public final JsonObject extras;

    /**
     * Defaults are an empty saga, quest 0 and objective 0 when "missao" is absent.
     */
    public record Missao(String saga, int quest, int objetivo) {
        /** "saga:quest", ou so a saga quando quest e 0. */
        public String chave() { return quest == 0 ? saga : saga + ":" + quest; }
        /** Quest 0 com saga simples (sem ':'). */
        public boolean secundaria() { return quest == 0 && !saga.isEmpty() && saga.indexOf(':') < 0; }
    }

    /** Marco por mortes: ao chegar em {mortes}, a fala toca. */
    public record Marco(int mortes, String fala) { }

    /** Configuracao da missao publica. */
    public record Publico(
            String categoria, List<String> planetas, String chave,
            String cenaQueda, String cenaChegada, String cenaGolpe,
            String cenaQuedaBoss, String cenaFuga,
            List<Capanga> capangas, int tempoMaxSeg,
            String musicaLuta, String musicaApice,
            boolean viradaLimpaCapangas, double capangaGolpes,
            List<GolpeCodice> codice) {

        /** Resolve o apelido pro NOME real da cena (apelido nulo = vazio). */
        public String cena(String apelido) {
            if (apelido == null) return "";
            // The short alias and the full field name both map to the same field; e.g. "fuga" and
            // "cenaFuga" both return cenaFuga, which is "" when the JSON left it out.
            return switch (apelido) {
                case "queda", "cenaQueda" -> cenaQueda;
                case "chegada", "cenaChegada" -> cenaChegada;
                case "golpe", "cenaGolpe" -> cenaGolpe;
                case "quedaBoss", "cenaQuedaBoss" -> cenaQuedaBoss;
                case "fuga", "cenaFuga" -> cenaFuga;
                default -> apelido; // nome cru tambem vale
            };
        }
    }

    /**
     * problemas() expects vida strictly between 0 and 1 and qtd of at least 0; qtd defaults to 1
     * and vida to 0.5.
     */
    public record Capanga(double vida, String entidade, int qtd) { }

    /**
     * "aviso" defaults to "linha" and "apice" to false.
     */
    public record GolpeCodice(String nomeKey, String dicaKey, String aviso, boolean apice) { }

    /**
     * Interval defaults to 90..150, the death mode to "nativa" and the id to "fase"; entidades
     * merges "entidade" and "entidades".
     */
    public record Fase(String id, Set<String> entidades, String nome, String musica, List<GolpeRef> golpes,
                       int intervaloMin, int intervaloMax, List<Momento> momentos, Apice apice,
                       String finalizacao, String falaInicio, String morte) {

        /** Morte "some". */
        public boolean some() { return "some".equals(morte); }

        /** true quando a fase vale pra essa entidade (set vazio = vale pra qualquer uma). */
        public boolean aceita(String entidade) { return entidades.isEmpty() || entidades.contains(entidade); }
    }

    /** Uma entrada do pool da fase: o id do golpe e o peso (minimo 1). */
    public record GolpeRef(String id, int peso) { }

    /**
     * Fala e/ou golpe disparados num ponto de vida. "interesse" e convertido na hora para vida
     * (1 - interesse).
     */
    public record Momento(double vida, String fala, String golpe) { }

    /**
     * gatilho defaults to "transformacao", but becomes "vida" when "interesse" is given without
     * "gatilho".
     */
    public record Apice(String cena, String gatilho, double vida) {
        public boolean pelaTransformacao() { return "transformacao".equals(gatilho); }
    }

    /**
     * End values fall back to the start values: olho2 to olho, foco2 to foco, fov2 to fov. The
     * position arrays hold at least 3 entries.
     */
    public record Plano(int de, int ate, String ancora, double[] olho, double[] olho2,
                        double[] foco, double[] foco2, float fov, float fov2,
                        String curva, float tremor, float orbita, int chicote) { }

    /** Um efeito disparado no tick t; p guarda o JSON cru do evento. */
    public record Evento(int t, String tipo, Json p) { }

    /** Uma cena: {dur} (total, minimo 10), {handoff} (limitado a 0..dur), {pular}, {barras}, {toma}. */
    public record Cena(String id, int dur, int handoff, int pular, boolean barras, boolean toma,
                       List<Plano> planos, List<Evento> eventos) { }

    /**
     * lacoDe and lacoAte are -1 when there is no "laco", and "ate" defaults to -1.
     */
    public record Musica(String id, String som, float vol, double inicio,
                         double lacoDe, double lacoAte, float entra, float sai,
                         boolean segue, double ate) {
        /**
         * With laco [10, 42.5] this is true; without "laco" both ends are -1, so it is false, and
         * so is any end at or before the start.
         */
        public boolean laco() { return lacoDe >= 0 && lacoAte > lacoDe; }

        /** Mesmo som, inicio e laco. */
        public boolean mesmaFaixa(Musica other) {
            // Volume, fades, segue and ate are ignored, so two cues that differ only in volume
            // count as the same track.
            return other != null && som.equals(other.som) && inicio == other.inicio
                    && lacoDe == other.lacoDe && lacoAte == other.lacoAte;
        }
    }

    public record Retrato(String id, String nome, float altura, float virar) { }

    /**
     * dur is at least 20 (default 70); quem and retrato default to "chefe" and som to "".
     */
    public record Fala(String id, String quem, String texto, int dur, String retrato, String som) { }

    /**
     * Throws IllegalArgumentException when the id is empty or "fases" holds no objects; every
     * other missing section becomes empty.
     */
    public BossFightDef(JsonObject s) {
        Json raiz = new Json(s);
        id = raiz.s("id", "");
        if (id.isEmpty()) throw new IllegalArgumentException("bossfight sem id");
        nome = raiz.s("nome", "bossfight." + id + ".nome");
        titulo = raiz.s("titulo", "");
        // Falls back to 0xF2C12E both when "cor" is missing and when it does not parse as hex.
        cor = cor(raiz.s("cor", "#F2C12E"), 0xF2C12E);

        alcance = Math.max(16, Math.min(256, raiz.i("alcance", 96)));
        // raiz.o never returns null; a missing "missao" gives an empty wrapper whose getters
        // return the defaults.
        Json jm = raiz.o("missao");
        missao = new Missao(jm.s("saga", ""), jm.i("quest", 0), jm.i("objetivo", 0));
        Json je = raiz.o("entrada");
        entrada = je.s("cena", "");
        entradaCurta = je.s("curta", "");

        List<Fase> fs = new ArrayList<>();
        // Non-object entries are skipped silently.
        for (JsonElement el : raiz.a("fases"))
            if (el.isJsonObject()) fs.add(fase(new Json(el.getAsJsonObject())));
        // Checked after filtering, so an array that holds only strings also throws.
        if (fs.isEmpty()) throw new IllegalArgumentException("bossfight " + id + " sem fases");
        fases = Collections.unmodifiableList(fs);

        Map<String, Golpe> gs = new LinkedHashMap<>();
        // Lowercased with Locale.ROOT, so "IMPACTO" and "Impacto" both become "impacto" whatever
        // the default locale.
        raiz.o("golpes").forEach((k, v) -> gs.put(k, new Golpe(k,
                v.s("tipo", "impacto").toLowerCase(Locale.ROOT), v)));
        golpes = Collections.unmodifiableMap(gs);

        Map<String, Fala> fl = new LinkedHashMap<>();
        // dur is floored at 20, e.g. 10 becomes 20.
        raiz.o("falas").forEach((k, v) -> fl.put(k, new Fala(k, v.s("quem", "chefe"),
                v.s("texto", ""), Math.max(20, v.i("dur", 70)), v.s("retrato", "chefe"),
                v.s("som", ""))));
        falas = Collections.unmodifiableMap(fl);

        // Json.o gives an empty object for a missing key, so each catalog is empty, not null.
        musicas = Collections.unmodifiableMap(musicas(raiz.o("musicas").raw));
        musicasAntes = Collections.unmodifiableMap(musicas(raiz.o("musicasAntes").raw));

        Map<String, Cena> cs = new LinkedHashMap<>();
        raiz.o("cenas").forEach((k, v) -> cs.put(k, cena(k, v)));
        cenas = Collections.unmodifiableMap(cs);

        Map<String, String> fg = new LinkedHashMap<>();
        // Only primitive values are kept, and numbers are stored as their string form.
        raiz.o("gatilhos").raw.entrySet().forEach(
                e -> { if (e.getValue().isJsonPrimitive()) fg.put(e.getKey(), e.getValue().getAsString()); });
        falasGatilho = Collections.unmodifiableMap(fg);

        Map<String, Retrato> rt = new LinkedHashMap<>();
        raiz.o("retratos").forEach((k, v) -> rt.put(k, new Retrato(k, v.s("nome", ""),
                v.f("altura", 0F), v.f("virar", 20F))));
        retratos = Collections.unmodifiableMap(rt);

        List<String> ans = new ArrayList<>();
        for (JsonElement el : raiz.a("animacoes")) if (el.isJsonPrimitive()) ans.add(el.getAsString());
        animacoes = Collections.unmodifiableList(ans);

        List<Integer> go = new ArrayList<>();
        for (JsonElement el : raiz.o("grupo").a("objetivos")) if (el.isJsonPrimitive()) go.add(el.getAsInt());
        grupoObjetivos = Collections.unmodifiableList(go);
        // Defaults to "ultimo"; that value and any unknown one leave both group flags false.
        String final2 = raiz.o("grupo").s("final", "ultimo");
        grupoFinalPrimeiro = "primeiro".equals(final2);
        grupoFinalChefe = "chefe".equals(final2) || grupoFinalPrimeiro;
        sequenciaLutas = Math.max(0, raiz.o("sequencia").i("lutas", 0));
        modoFalas = "falas".equals(raiz.s("modo", ""));

        List<Marco> mr = new ArrayList<>();
        // Non-object entries are skipped; mortes defaults to 0 and fala to "".
        for (JsonElement el : raiz.a("marcos")) {
            if (!el.isJsonObject()) continue;
            Json j = new Json(el.getAsJsonObject());
            mr.add(new Marco(j.i("mortes", 0), j.s("fala", "")));
        }
        // Sorted ascending by death count; List.sort is stable, so equal counts keep their JSON
        // order.
        mr.sort(Comparator.comparingInt(Marco::mortes));
        marcos = Collections.unmodifiableList(mr);

        List<Integer> of = new ArrayList<>();
        // Read from the root "objetivos"; non-primitive entries are skipped.
        for (JsonElement el : raiz.a("objetivos")) if (el.isJsonPrimitive()) of.add(el.getAsInt());
        // Sem lista: o objetivo da missao.
        if (of.isEmpty())
            of.add(missao.objetivo());
        objetivosFalas = Collections.unmodifiableList(of);
        olhos = Math.max(0F, raiz.f("olhos", 0F));

        // A fonte crua so e guardada quando ha publico.
        publico = lerPublico(raiz.o("publico"));
        fonte = publico == null ? null : s;

        // Secoes guardadas cruas (copias) para quem as le depois.
        JsonObject ex = new JsonObject();
        // Deep copies, so later changes to s do not reach extras; when none of the six keys
        // exists, extras stays null.
        for (String k : new String[]{"medidor", "arena", "palcos", "mecanicas", "choque", "rof"})
            if (s.has(k)) ex.add(k, s.get(k).deepCopy());
        extras = ex.size() == 0 ? null : ex;
    }

    /** Vida do JSON; ou 1 - interesse quando houver {interesse}. */
    private static double vidaOuInteresse(Json o, double padrao) {
        // When "interesse" is present the result is 1 - interesse, e.g. 0.3 gives 0.7. A
        // non-numeric interesse uses 1 - padrao, so it ends at padrao.
        if (o.raw.has("interesse")) return 1.0 - o.d("interesse", 1.0 - padrao);
        return o.d("vida", padrao);
    }

    private static Publico lerPublico(Json o) {
        // Any key at all makes a Publico, even with every field at its default.
        if (o.raw.size() == 0) return null;
        List<String> planetas = new ArrayList<>();
        for (JsonElement el : o.a("planetas")) if (el.isJsonPrimitive()) planetas.add(el.getAsString());
        List<Capanga> caps = new ArrayList<>();
        for (JsonElement el : o.a("capangas")) {
            if (!el.isJsonObject()) continue;
            Json j = new Json(el.getAsJsonObject());
            caps.add(new Capanga(j.d("vida", 0.5), j.s("entidade", ""), j.i("qtd", 1)));
        }
        // Descending health, e.g. 0.8, 0.5, 0.2.
        caps.sort((a, b) -> Double.compare(b.vida(), a.vida())); // maior vida primeiro
        List<GolpeCodice> cod = new ArrayList<>();
        for (JsonElement el : o.a("codice")) {
            if (!el.isJsonObject()) continue;
            Json j = new Json(el.getAsJsonObject());
            cod.add(new GolpeCodice(j.s("nomeKey", ""), j.s("dicaKey", ""), j.s("aviso", "linha"),
                    j.b("apice", false)));
        }
        Json mu = o.o("musica");
        // categoria defaults to "mundial"; tempoMaxSeg is at least 30 (default 600) and
        // capangaGolpes at least 1 (default 12).
        return new Publico(o.s("categoria", "mundial"), Collections.unmodifiableList(planetas),
                o.s("chave", ""),
                o.s("cenaQueda", ""), o.s("cenaChegada", ""), o.s("cenaGolpe", ""),
                o.s("cenaQuedaBoss", ""), o.s("cenaFuga", ""),
                Collections.unmodifiableList(caps), Math.max(30, o.i("tempoMaxSeg", 600)),
                mu.s("luta", ""), mu.s("apice", ""),
                o.b("viradaLimpaCapangas", false), Math.max(1D, o.d("capangaGolpes", 12D)),
                Collections.unmodifiableList(cod));
    }

    private static Fase fase(Json o) {
        Set<String> entidades = new LinkedHashSet<>();
        // The single "entidade" and the "entidades" list go into one LinkedHashSet, so duplicates
        // collapse and first-seen order is kept.
        JsonElement unica = o.raw.get("entidade"); // atalho para uma unica entidade
        if (unica != null && unica.isJsonPrimitive()) entidades.add(unica.getAsString());
        for (JsonElement el : o.a("entidades"))
            if (el.isJsonPrimitive()) entidades.add(el.getAsString());

        List<GolpeRef> gs = new ArrayList<>();
        for (JsonElement el : o.a("golpes")) {
            // A bare string weighs 1; an object's peso below 1 is raised to 1, e.g. 0 or -3
            // becomes 1.
            if (el.isJsonPrimitive()) gs.add(new GolpeRef(el.getAsString(), 1));
            else if (el.isJsonObject()) {
                Json j = new Json(el.getAsJsonObject());
                // A missing id becomes "", which problemas() reports unless golpes has an "" key.
                gs.add(new GolpeRef(j.s("id", ""), Math.max(1, j.i("peso", 1))));
            }
        }

        List<Momento> mo = new ArrayList<>();
        for (JsonElement el : o.a("momentos")) {
            if (!el.isJsonObject()) continue;
            Json j = new Json(el.getAsJsonObject());
            mo.add(new Momento(vidaOuInteresse(j, 0.5), j.s("fala", ""), j.s("golpe", "")));
        }
        // Descending health, so thresholds are in the order health falls through them, e.g. 0.75,
        // 0.5, 0.25.
        mo.sort((a, b) -> Double.compare(b.vida(), a.vida())); // maior vida primeiro

        // d3 needs at least two values; [60.9, 120] gives 60 and 120, because the cast truncates.
        double[] iv = o.d3("intervalo");
        Json ja = o.o("apice");
        // Null when "apice" is missing or an empty object.
        Apice apice = ja.raw.size() == 0 ? null : new Apice(ja.s("cena", ""),
                // {interesse} sem {gatilho} = gatilho por vida
                ja.raw.has("interesse") && !ja.raw.has("gatilho") ? "vida"
                        : ja.s("gatilho", "transformacao"),
                vidaOuInteresse(ja, 0.5));
        Json jf = o.o("final");
        // The finishing scene and the death mode come from the "final" sub-object, not the phase
        // root.
        return new Fase(o.s("id", "fase"), Collections.unmodifiableSet(entidades), o.s("nome", ""),
                o.s("musica", ""),
                Collections.unmodifiableList(gs), iv == null ? 90 : (int) iv[0],
                iv == null ? 150 : (int) iv[1], Collections.unmodifiableList(mo), apice,
                jf.s("cena", ""), o.s("falaInicio", ""), jf.s("morte", "nativa"));
    }

    private static Cena cena(String id, Json o) {
        List<Plano> planos = new ArrayList<>();
        for (JsonElement el : o.a("planos")) {
            if (!el.isJsonObject()) continue;
            Json j = new Json(el.getAsJsonObject());
            double[] olho = j.d3("olho");
            double[] foco = j.d3("foco");
            // Default eye and focus positions apply only when the array has fewer than two values.
            if (olho == null) olho = new double[]{4D, 1.6D, 0D};
            if (foco == null) foco = new double[]{0D, 1.4D, 0D};
            double[] olho2 = j.d3("olho2");
            double[] foco2 = j.d3("foco2");
            float fov = j.f("fov", 1F);
            // de defaults to 0 and ate to 20; chicote is floored at 0.
            planos.add(new Plano(j.i("de", 0), j.i("ate", 20), j.s("ancora", "chefe"),
                    olho, olho2 == null ? olho : olho2, foco, foco2 == null ? foco : foco2,
                    fov, j.f("fov2", fov), j.s("curva", "suave"), j.f("tremor", 0F),
                    j.f("orbita", 0F), Math.max(0, j.i("chicote", 0))));
        }
        List<Evento> eventos = new ArrayList<>();
        for (JsonElement el : o.a("eventos")) {
            if (!el.isJsonObject()) continue;
            Json j = new Json(el.getAsJsonObject());
            eventos.add(new Evento(j.i("t", 0), j.s("tipo", ""), j));
        }
        // Ascending tick; List.sort is stable, so events on the same tick keep their JSON order.
        eventos.sort((a, b) -> Integer.compare(a.t(), b.t()));
        // dur is at least 10 (default 100); handoff defaults to dur and is clamped to 0..dur, so
        // with dur 100 a handoff of 150 gives 100 and -5 gives 0. pular defaults to 20.
        int dur = Math.max(10, o.i("dur", 100));
        return new Cena(id, dur, Math.max(0, Math.min(dur, o.i("handoff", dur))), o.i("pular", 20),
                o.b("barras", true), o.b("toma", true),
                Collections.unmodifiableList(planos), Collections.unmodifiableList(eventos));
    }

    /** A fase de indice clampeado. */
    public Fase fase(int indice) { return fases.get(Math.max(0, Math.min(fases.size() - 1, indice))); }

    /**
     * Primeira fase a partir de {inicio} que vale pra esta entidade; senao a primeira de todas
     * que vale; -1 se nenhuma.
     */
    public int faseDa(String entidade, int inicio) {
        // The first pass starts at inicio (negatives count as 0), and the second wraps to the
        // start. With phases [A(x), B(y), C(x)] and entity x, inicio 1 gives 2 and inicio 3 gives
        // 0.
        for (int i = Math.max(0, inicio); i < fases.size(); i++) if (fases.get(i).aceita(entidade)) return i;
        for (int i = 0; i < fases.size(); i++) if (fases.get(i).aceita(entidade)) return i;
        return -1;
    }

    public Cena cena(String chave) {
        // A null or empty key returns null without a lookup; an unknown key also gives null.
        return chave == null || chave.isEmpty() ? null : cenas.get(chave);
    }

    /** Inconsistencias da definicao (referencias a cenas, falas, golpes e musicas inexistentes). */
    public List<String> problemas() {
        List<String> p = new ArrayList<>();
        // Checked only without publico; a quest of 0 or below passes when secundaria() holds, i.e.
        // a saga without ':'.
        if (publico == null && (missao.saga().isEmpty() || (missao.quest() <= 0 && !missao.secundaria())))
            p.add("missao incompleta");
        if (publico != null) {
            if (publico.chave().isEmpty()) p.add("publico sem chave");
            // Only "mundial" and "universal" are accepted.
            if (!"mundial".equals(publico.categoria())
                    && !"universal".equals(publico.categoria()))
                p.add("publico categoria invalida " + publico.categoria());
            for (String c : List.of(publico.cenaQueda(), publico.cenaChegada(), publico.cenaGolpe(),
                    publico.cenaQuedaBoss(), publico.cenaFuga()))
                if (!c.isEmpty() && !cenas.containsKey(c)) p.add("publico cena inexistente " + c);
            for (Capanga c : publico.capangas())
                if (c.entidade().isEmpty() || c.qtd() < 0 || c.vida() <= 0 || c.vida() >= 1)
                    p.add("publico capanga invalido " + c);
        }
        if (!entrada.isEmpty() && !cenas.containsKey(entrada)) p.add("entrada sem cena: " + entrada);
        if (!entradaCurta.isEmpty() && !cenas.containsKey(entradaCurta))
            p.add("entrada curta sem cena: " + entradaCurta);
        for (Fase f : fases) {
            // Each weighted move in each phase must name a key in golpes.
            for (GolpeRef g : f.golpes())
                if (!golpes.containsKey(g.id())) p.add("fase " + f.id() + " golpe inexistente " + g.id());
            for (Momento m : f.momentos()) {
                if (!m.fala().isEmpty() && !falas.containsKey(m.fala()))
                    p.add("momento fala inexistente " + m.fala());
                if (!m.golpe().isEmpty() && !golpes.containsKey(m.golpe()))
                    p.add("momento golpe inexistente " + m.golpe());
            }
            if (f.apice() != null && !cenas.containsKey(f.apice().cena()))
                p.add("apice sem cena " + f.apice().cena());
            if (!f.finalizacao().isEmpty() && !cenas.containsKey(f.finalizacao()))
                p.add("final sem cena " + f.finalizacao());
            if (!f.musica().isEmpty() && !musicas.containsKey(f.musica()))
                p.add("musica inexistente " + f.musica());
            if (!f.falaInicio().isEmpty() && !falas.containsKey(f.falaInicio()))
                p.add("falaInicio inexistente " + f.falaInicio());
        }
        for (Golpe g : golpes.values()) {
            // Reads the move's optional "fala" key from its raw JSON.
            String fala = g.p().s("fala", "");
            if (!fala.isEmpty() && !falas.containsKey(fala)) p.add("golpe " + g.id() + " fala inexistente " + fala);
        }
        for (String fala : falasGatilho.values())
            if (!falas.containsKey(fala)) p.add("gatilho fala inexistente " + fala);
        // Each marco must name an existing line.
        for (Marco mc : marcos) if (!falas.containsKey(mc.fala())) p.add("marco fala inexistente " + mc.fala());
        for (Cena cena : cenas.values())
            for (Evento ev : cena.eventos()) {
                // "fala" events are checked by their "fala" key. "musica" events are checked only
                // when "cue" is non-empty, and only against musicas, not musicasAntes.
                if ("fala".equals(ev.tipo()) && !falas.containsKey(ev.p().s("fala", "")))
                    p.add("cena " + cena.id() + " fala inexistente " + ev.p().s("fala", ""));
                if ("musica".equals(ev.tipo())
                        && !ev.p().s("cue", "").isEmpty()
                        && !musicas.containsKey(ev.p().s("cue", "")))
                    p.add("cena " + cena.id() + " musica inexistente " + ev.p().s("cue", ""));
            }
        // An empty list means no broken references were found; messages follow the order of the
        // checks.
        return p;
    }

    /** Le o catalogo de musicas de um objeto JSON (null = catalogo vazio). */
    public static Map<String, Musica> musicas(JsonObject raw) {
        // Defaults: vol 0.85, entra 1.2, sai 2.5, inicio 0, ate -1 and segue false; keys keep JSON
        // order.
        Map<String, Musica> out = new LinkedHashMap<>();
        if (raw == null) return out;
        new Json(raw).forEach((k, v) -> {
            // [12, 48.5] gives lacoDe 12 and lacoAte 48.5; a one-value array makes d3 return null,
            // so both ends become -1.
            double[] laco = v.d3("laco");
            out.put(k, new Musica(k, v.s("som", ""), v.f("vol", 0.85F), v.d("inicio", 0D),
                    laco == null ? -1D : laco[0], laco == null ? -1D : laco[1],
                    v.f("entra", 1.2F), v.f("sai", 2.5F), v.b("segue", false), v.d("ate", -1D)));
        });
        return out;
    }

    /** #RRGGBB / 0xRRGGBB (hexadecimal) -> int 0xRRGGBB. Invalido = o padrao. */
    static int cor(String texto, int padrao) {
        if (texto == null) return padrao;
        String t = texto.trim();
        // "#" is stripped first, then "0x" or "0X", so "#F2C12E" and "0xF2C12E" both parse as
        // 0xF2C12E.
        if (t.startsWith("#")) t = t.substring(1);
        if (t.startsWith("0x") || t.startsWith("0X")) t = t.substring(2);
        // Parsed as a long and masked to 24 bits, so "FF112233" gives 0x112233; a negative sign or
        // non-hex text returns padrao.
        try { return (int) (Long.parseLong(t, 16) & 0xFFFFFFL); }
        catch (NumberFormatException e) { return padrao; }
    }

    /** Golpe: {tipo} em minusculas; p guarda o JSON cru do golpe. */
    public record Golpe(String id, String tipo, Json p) {
        /**
         * Read from the raw JSON on every call, with defaults aviso 40, recupera 20 and cooldown
         * 300.
         */
        public int aviso() { return p.i("aviso", 40); }
        public int recupera() { return p.i("recupera", 20); }
        public int cooldown() { return p.i("cooldown", 300); }
    }

    // -------------------------------------------------------------------------
    // Leitor JSON tolerante.
    // -------------------------------------------------------------------------

    public static final class Json {
        /**
         * Never null: a null constructor argument is replaced by an empty object.
         */
        public final JsonObject raw;

        public Json(JsonObject o) { raw = o == null ? new JsonObject() : o; }

        public String s(String k, String d) {
            JsonElement e = raw.get(k);
            return e != null && e.isJsonPrimitive() ? e.getAsString() : d;
        }
        public int i(String k, int d) {
            JsonElement e = raw.get(k);
            // Parses as float and rounds, so 2.6 and "2.6" both give 3; non-numeric text returns
            // d.
            try { return e != null && e.isJsonPrimitive() ? Math.round(e.getAsFloat()) : d; }
            catch (NumberFormatException ex) { return d; }
        }
        public float f(String k, float d) {
            JsonElement e = raw.get(k);
            try { return e != null && e.isJsonPrimitive() ? e.getAsFloat() : d; }
            catch (NumberFormatException ex) { return d; }
        }
        public double d(String k, double d) {
            JsonElement e = raw.get(k);
            try { return e != null && e.isJsonPrimitive() ? e.getAsDouble() : d; }
            catch (NumberFormatException ex) { return d; }
        }
        public boolean b(String k, boolean d) {
            JsonElement e = raw.get(k);
            // d is returned only when the key is missing or not a primitive.
            return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : d;
        }
        /**
         * s returns null for a missing key, and cor then returns d.
         */
        public int cor(String k, int d) { return BossFightDef.cor(s(k, null), d); }
        public Json o(String k) {
            JsonElement e = raw.get(k);
            // Always returns a wrapper, so chained reads like raiz.o("grupo").s(...) fall back to
            // defaults instead of failing.
            return new Json(e != null && e.isJsonObject() ? e.getAsJsonObject() : null);
        }
        public JsonArray a(String k) {
            JsonElement e = raw.get(k);
            // A missing or non-array value gives a fresh empty array, so callers' loops just run
            // zero times.
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
        /** Array numerico com ao menos 3 posicoes; null se tiver menos de 2 valores. */
        public double[] d3(String k) {
            JsonArray arr = a(k);
            if (arr.size() < 2) return null;
            // Length is at least 3: [1, 2] gives {1, 2, 0} and [1, 2, 3, 4] keeps all four.
            double[] out = new double[Math.max(3, arr.size())];
            for (int idx = 0; idx < arr.size(); idx++) out[idx] = arr.get(idx).getAsDouble();
            return out;
        }

        public void forEach(BiConsumer<String, Json> c) {
            // Only object-valued entries reach the consumer; primitives and arrays are skipped.
            for (Map.Entry<String, JsonElement> en : raw.entrySet())
                if (en.getValue().isJsonObject()) c.accept(en.getKey(), new Json(en.getValue().getAsJsonObject()));
        }
    }
}
