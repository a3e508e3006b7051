/*
 * Loads the realities content pack from JSON resources under RAIZ through a reader function.
 * rotas.json comes first and gives the routes, wandering ids, scale and Bulma lines; each listed
 * reality file is then parsed into a Realidade, and arquivo.json gives the archive records. An
 * optional forca.json object is applied last, over the maps already built. Construction never
 * throws for bad content: failures are kept as text in problemas or ajustes, and accessors return
 * empty values for whatever did not load.
 */
package com.dragonminez.champions.realidades.conteudo;

import com.dragonminez.champions.realidades.comum.Rota;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Chefe;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Divergente;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Escala;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Leva;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Realidade;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Registro;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.RotaInfo;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Sala;
import com.dragonminez.champions.realidades.conteudo.ConteudoModelo.Variante;
import com.dragonminez.champions.realidades.servidor.api.RealidadesConteudo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Conteúdo das realidades lido dos recursos do JAR. */
public final class RealidadesConteudoJar implements RealidadesConteudo {

    /**
     * Every path read is RAIZ plus a relative name, such as rotas.json or realidades/<id>.json.
     */
    public static final String RAIZ = "/data/dragonminez/realidades/";

    /**
     * Keyed by id in load order: each route's ordem, then its final, then the wandering ids. Only
     * files whose own id matches the requested id get in.
     */
    private final Map<String, Realidade> realidades = new LinkedHashMap<>();
    /**
     * Captured before ajustar runs, so json(id) returns the file as read, without the force or
     * boss overrides applied to the Realidade in the map above.
     */
    private final Map<String, String> brutos = new LinkedHashMap<>(); // id -> json bruto
    /**
     * ajustar may replace entries here with copies that carry a new force array.
     */
    private final Map<String, RotaInfo> rotas = new LinkedHashMap<>();
    /**
     * Wandering reality ids from rotas.json; they are loaded after all route ids.
     */
    private final List<String> errantes = new ArrayList<>();
    private final List<Registro> arquivo = new ArrayList<>();
    /**
     * Only keys whose value in rotas.json is an array are stored; each list is immutable.
     */
    private final Map<String, List<String>> bulma = new LinkedHashMap<>(); // chave -> linhas
    /**
     * One text line per file or reality that failed to load; loading goes on past each entry.
     */
    private final List<String> problemas = new ArrayList<>();
    /** O rotas.json como foi lido (null se ausente ou ilegível). */
    private final JsonObject rotasJson;

    /**
     * Starts at PADRAO, is replaced by the escala block of rotas.json when present, and again by
     * the forca.json escala block.
     */
    private Escala escala = Escala.PADRAO;
    /** Vida base do chefe por rota (um número por posição; só o verdadeiro partilha duas). */
    private final Map<String, double[]> vidaBase = new LinkedHashMap<>();
    /** Teto aceito para a vida base em escala.vida. */
    static final double VIDA_BASE_MAX = 9e15;
    /**
     * Per-route wrong-length notes are added during validation; change notes are added only after
     * every check has passed.
     */
    private final List<String> ajustes = new ArrayList<>(); // o que o forca.json mudou ou ignorou

    /**
     * Reads from the classpath through lerRecurso, with no overrides.
     */
    public static RealidadesConteudoJar carregar() {
        return new RealidadesConteudoJar(RealidadesConteudoJar::lerRecurso, null);
    }

    /** Com a sobreposição de forca.json (null = sem ajustes). */
    public static RealidadesConteudoJar carregar(com.google.gson.JsonObject ajuste) {
        return new RealidadesConteudoJar(RealidadesConteudoJar::lerRecurso, ajuste);
    }

    /** Com um leitor de recursos próprio. */
    public static RealidadesConteudoJar carregar(Function<String, JsonObject> leitor) {
        return new RealidadesConteudoJar(leitor, null);
    }

    /**
     * Every carregar overload ends here; a null reader result for a path counts as a missing or
     * unreadable file.
     */
    public static RealidadesConteudoJar carregar(Function<String, JsonObject> leitor,
                                                 com.google.gson.JsonObject ajuste) {
        return new RealidadesConteudoJar(leitor, ajuste);
    }

    private RealidadesConteudoJar(Function<String, JsonObject> leitor, com.google.gson.JsonObject ajuste) {
        JsonObject rT = leitor.apply(RAIZ + "rotas.json");
        this.rotasJson = rT;
        // Early return: no reality, archive or override is loaded, so every map and list except
        // problemas stays empty.
        if (rT == null) { problemas.add("rotas.json ausente ou ileg\u00edvel"); return; }
        try {
            // Routes put before an exception stay in the map, and loading goes on with those.
            lerRotas(rT);
        } catch (RuntimeException e) {
            problemas.add("rotas.json: " + e);
        }
        // A route with an empty fim adds no final id; a repeated id is read again and overwrites
        // the earlier entry.
        List<String> ids = new ArrayList<>();
        for (RotaInfo r : rotas.values()) {
            ids.addAll(r.ordem());
            if (!r.fim().isEmpty()) ids.add(r.fim());
        }
        ids.addAll(errantes);
        for (String id : ids) {
            JsonObject rJ = leitor.apply(RAIZ + "realidades/" + id + ".json");
            if (rJ == null) { problemas.add("realidades/" + id + ".json ausente ou ileg\u00edvel"); continue; }
            try {
                Realidade r = realidade(rJ);
                // A file whose id field differs from its file name is rejected rather than stored
                // under either id.
                if (!id.equals(r.id())) { problemas.add("realidades/" + id + ".json tem id " + r.id()); continue; }
                realidades.put(id, r);
                brutos.put(id, rJ.toString());
            } catch (RuntimeException e) {
                problemas.add("realidades/" + id + ".json: " + e);
            }
        }
        JsonObject aJ = leitor.apply(RAIZ + "arquivo.json");
        if (aJ == null) problemas.add("arquivo.json ausente ou ileg\u00edvel");
        else {
            try {
                lerArquivo(aJ);
            } catch (RuntimeException e) {
                problemas.add("arquivo.json: " + e);
            }
        }
        // A sobreposição se aplica ao conteúdo já montado.
        if (ajuste != null) {
            try {
                ajustar(ajuste);
            } catch (RuntimeException e) {
                ajustes.add("forca.json ignorado: " + e);
            }
        }
    }

    // ---------------------------------------------------------- ajuste forca.json

    /**
     * Sobrepõe os ajustes nas realidades já montadas:
     *  - {@code forca.<rota>}: a força da rota inteira, um número por posição;
     *  - {@code chefes.<chefeId>}: a vida e o {@code tempoAlvoS} do chefe;
     *  - {@code escala}: a vida base por rota e os fatores de escala.
     * Tudo é validado antes de o conteúdo montado mudar.
     */
    private void ajustar(com.google.gson.JsonObject ajuste) {
        // obj yields an empty object when forca is absent, so every arr lookup below is empty and
        // each route is skipped.
        JsonObject forca = obj(ajuste, "forca");
        Map<String, RotaInfo> mudadas = new LinkedHashMap<>();
        // Iterates over a copy so the rotas map can be updated later without touching this loop.
        for (RotaInfo info : List.copyOf(rotas.values())) {
            JsonArray novas = arr(forca, info.id());
            if (novas.size() == 0) continue;
            // A wrong count only skips this route with a note, while an out-of-range value below
            // aborts the whole override.
            if (novas.size() != info.forca().length) {
                ajustes.add("forca." + info.id() + " precisa de " + info.forca().length + " valores: ignorado");
                continue;
            }
            double[] v = new double[novas.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = novas.get(i).getAsDouble();
                // The check is written negated so NaN also fails. For example, 0 is rejected and
                // 20 is accepted.
                if (!(v[i] > 0 && v[i] <= 20)) throw new IllegalArgumentException("forca." + info.id()
                        + " fora de (0, 20]");
            }
            mudadas.put(info.id(), new RotaInfo(info.id(), info.cor(), info.ordem(), info.fim(),
                    info.tirano(), info.texto(), info.musica(), info.musicaFinal(), v));
        }
        // chefes: valida antes de qualquer mudança.
        for (Map.Entry<String, JsonElement> ch : obj(ajuste, "chefes").entrySet()) {
            // A non-object entry is treated as empty: it passes validation and later changes
            // nothing.
            JsonObject alvo = ch.getValue().isJsonObject() ? ch.getValue().getAsJsonObject() : new JsonObject();
            if (alvo.has("vida") && !(alvo.get("vida").getAsDouble() > 0 && alvo.get("vida").getAsDouble() <= 500))
                throw new IllegalArgumentException("chefes." + ch.getKey() + ".vida fora de (0, 500]");
            if (alvo.has("tempoAlvoS") && (alvo.get("tempoAlvoS").getAsInt() < 30
                    || alvo.get("tempoAlvoS").getAsInt() > 600))
                throw new IllegalArgumentException("chefes." + ch.getKey() + ".tempoAlvoS fora de [30, 600]");
        }
        // escala.vida: também validada antes de qualquer mudança.
        JsonObject escala = obj(ajuste, "escala");
        JsonObject evida = obj(escala, "vida");
        Map<String, double[]> evidaNova = new LinkedHashMap<>();
        for (RotaInfo info : rotas.values()) {
            JsonArray novas = arr(evida, info.id());
            if (novas.size() == 0) continue;
            // Unlike forca, a wrong count here aborts the whole override.
            if (novas.size() != info.forca().length) throw new IllegalArgumentException(
                    "escala.vida." + info.id() + " precisa de " + info.forca().length + " valores");
            double[] v = new double[novas.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = novas.get(i).getAsDouble();
                if (!(v[i] > 0 && v[i] <= VIDA_BASE_MAX)) throw new IllegalArgumentException(
                        "escala.vida." + info.id() + " fora de (0, 9e15]");
            }
            evidaNova.put(info.id(), v);
        }
        Escala escalaNova = null;
        // Any key under escala, even vida alone, rebuilds the Escala. Missing factors keep their
        // current values and cloneBase cannot be overridden. For example, {"danoFator":1.2}
        // changes only danoFator.
        if (escala.size() > 0) {
            JsonObject cv = obj(escala, "chefeVida");
            Escala now = this.escala;
            escalaNova = new Escala(
                    now.cloneBase(),
                    d(escala, "danoFator", now.danoFator()),
                    d(escala, "bpFator", now.bpFator()),
                    d(cv, "realidade", now.chefeRealidade()),
                    d(cv, "final", now.chefeFinal()),
                    d(cv, "verdadeiro", now.chefeVerdadeiro()),
                    d(escala, "porJogador", now.porJogador()));
        }
        // Tudo validado: só agora o montado muda — um erro não deixa o ajuste pela metade.
        rotas.putAll(mudadas);
        for (String rota : mudadas.keySet()) ajustes.add("forca." + rota);
        if (!evidaNova.isEmpty()) {
            vidaBase.putAll(evidaNova);
            ajustes.add("escala.vida " + evidaNova.keySet());
        }
        if (escalaNova != null) {
            this.escala = escalaNova;
            ajustes.add("escala");
        }
        JsonObject chefes = obj(ajuste, "chefes");
        // Every reality is rebuilt, not only those with overrides. So whenever an ajuste is given,
        // the route force table replaces each reality's own force values unless it set daPosicao.
        for (Map.Entry<String, Realidade> re : List.copyOf(realidades.entrySet())) {
            Realidade x = re.getValue();
            JsonObject ovr = obj(chefes, x.chefe().id());
            RotaInfo info = rotas.get(x.rota());
            double salas = x.forcaSalas(), chefe = x.forcaChefe();
            // A força vem da tabela da rota, salvo se a realidade marcou forca.daPosicao;
            // o Verdadeiro usa as duas primeiras entradas (salas, chefe).
            if (info != null && !x.forcaDaPosicao()) {
                // For example, a route force of [2.5, 3.0] gives verdadeiro realities salas 2.5
                // and chefe 3.0.
                if (x.verdadeiro() && info.forca().length >= 2) {
                    salas = info.forca()[0];
                    chefe = info.forca()[1];
                } else if (x.posicao() >= 1 && x.posicao() <= info.forca().length) {
                    salas = info.forca()[x.posicao() - 1];
                    chefe = salas;
                }
            }
            Chefe ch = x.chefe();
            // Fields missing from the override keep the boss's current vida and tempoAlvoS.
            if (ovr.size() > 0) {
                ch = new Chefe(ch.id(), ch.bossfight(), ch.corpo(), ch.porJogador(),
                        d(ovr, "vida", ch.vida()), i(ovr, "tempoAlvoS", ch.tempoAlvoS()),
                        ch.acompanhantes(), ch.nome(), ch.titulo(), ch.aFavor());
                ajustes.add("chefes." + ch.id());
            }
            // Replaces the value for an existing key, which is safe while iterating the copied
            // entry set.
            realidades.put(re.getKey(), new Realidade(x.id(), x.rota(), x.posicao(), x.tipo(),
                    x.cenario(), x.regra(), x.titulo(), x.ese(), x.retrato(), x.ambiente(),
                    x.divergentes(), x.s1(), x.s2(), ch, x.falasEntrada(), x.falasVitoria(),
                    x.musica(), x.arquivo(), salas, chefe, x.forcaDaPosicao()));
        }
    }

    /** O que o forca.json mudou ou ignorou. */
    public List<String> ajustes() {
        return Collections.unmodifiableList(ajustes);
    }

    // ------------------------------------------------------------ leitura do pack

    @Override public List<String> realidades(Rota rota) {
        // The VERDADEIRO route always yields an empty list, even when rotas.json defines it.
        RotaInfo r = rota == null ? null : rotas.get(rota.chave());
        return r == null || rota == Rota.VERDADEIRO ? List.of() : r.ordem();
    }

    @Override public String finalDe(Rota rota) {
        // Returns "" for a null or unknown route, the same as a route with no final.
        RotaInfo r = rota == null ? null : rotas.get(rota.chave());
        return r == null ? "" : r.fim();
    }

    @Override public List<String> errantes() { return Collections.unmodifiableList(errantes); }

    @Override public String regra(String id) { Realidade r = realidades.get(id); return r == null ? "" : r.regra(); }

    @Override public String cenario(String id) { Realidade r = realidades.get(id); return r == null ? "" : r.cenario(); }

    @Override public String chefe(String id) { Realidade r = realidades.get(id); return r == null ? "" : r.chefe().id(); }

    /**
     * Null-safe because containsKey on a LinkedHashMap accepts null but the contract here answers
     * false.
     */
    @Override public boolean existe(String id) { return id != null && realidades.containsKey(id); }

    @Override
    public String json(String id) {
        // Unknown or failed ids give "", not null.
        String bruto = brutos.get(id);
        return bruto == null ? "" : bruto;
    }

    // ----------------------------------------------------------------- modelo

    public Realidade realidade(String id) { return id == null ? null : realidades.get(id); }

    public Map<String, Realidade> todas() { return Collections.unmodifiableMap(realidades); }

    public RotaInfo rota(String id) { return rotas.get(id); }

    public Map<String, RotaInfo> rotas() { return Collections.unmodifiableMap(rotas); }

    public Escala escala() { return escala; }

    /** Vida base do chefe da rota na posição dada (0 se não houver). */
    public double vidaBase(Rota rota, int posicao, boolean verdadeiro) {
        if (rota == null) return 0.0;
        double[] vb = vidaBase.get(rota.chave());
        if (vb == null || vb.length == 0) return 0.0;
        // The verdadeiro route with exactly two values picks by the flag: index 1 if true, else 0.
        // Other routes clamp posicao - 1 into range, so with five values posicao 0 gives index 0
        // and posicao 7 gives index 4.
        int idx = (vb.length == 2 && rota.chave().equals("verdadeiro"))
                ? (verdadeiro ? 1 : 0)
                : Math.max(0, Math.min(vb.length - 1, posicao - 1));
        return vb[idx];
    }

    public List<Registro> arquivo() { return Collections.unmodifiableList(arquivo); }

    /** Linhas da Bulma para a chave dada. Vazio se não houver linhas. */
    public List<String> bulma(String modo) { return bulma.getOrDefault(modo, List.of()); }

    /** Cópia do rotas.json lido (null se ausente ou ilegível). */
    public JsonObject rotasJson() { return rotasJson == null ? null : rotasJson.deepCopy(); }

    /** Tudo que não fechou ao carregar. */
    public List<String> problemas() { return Collections.unmodifiableList(problemas); }

    // ---------------------------------------------------------------- leitura

    private void lerRotas(JsonObject root) {
        // Each route element must be an object; otherwise getAsJsonObject throws, and the
        // constructor records it.
        for (var el : arr(root, "rotas")) {
            JsonObject o = el.getAsJsonObject();
            List<String> ordem = strs(o, "ordem");
            // A missing forca gives an empty array, which makes every forca.json and escala.vida
            // override for this route either skipped or rejected by length.
            JsonArray f = o.has("forca") ? o.getAsJsonArray("forca") : new JsonArray();
            double[] forca = new double[f.size()];
            for (int i = 0; i < forca.length; i++) forca[i] = f.get(i).getAsDouble();
            RotaInfo r = new RotaInfo(s(o, "id"), s(o, "cor"), ordem, s(o, "final"),
                    s(o, "tirano"), s(o, "texto"), s(o, "musica"), s(o, "musicaFinal"), forca);
            // A repeated route id overwrites the earlier one but keeps its first position in the
            // map.
            rotas.put(r.id(), r);
        }
        errantes.addAll(strs(root, "errantes"));
        // Scale keys missing here fall back to PADRAO, not to a previous value.
        if (root.has("escala") && root.get("escala").isJsonObject()) {
            JsonObject e = root.getAsJsonObject("escala");
            JsonObject cv = e.has("chefeVida") && e.get("chefeVida").isJsonObject()
                    ? e.getAsJsonObject("chefeVida") : new JsonObject();
            Escala d = Escala.PADRAO;
            this.escala = new Escala(
                    s(e, "cloneBase", d.cloneBase()),
                    d(e, "danoFator", d.danoFator()),
                    d(e, "bpFator", d.bpFator()),
                    d(cv, "realidade", d.chefeRealidade()),
                    d(cv, "final", d.chefeFinal()),
                    d(cv, "verdadeiro", d.chefeVerdadeiro()),
                    d(e, "porJogador", d.porJogador()));
        }
        // Keys whose value is not an array are skipped without a problem entry.
        if (root.has("bulma") && root.get("bulma").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("bulma").entrySet())
                if (e.getValue().isJsonArray())
                    bulma.put(e.getKey(), List.copyOf(strs(root.getAsJsonObject("bulma"), e.getKey())));
        }
    }

    /**
     * Throws on malformed content; callers catch the RuntimeException and record it per file.
     */
    static Realidade realidade(JsonObject root) {
        JsonObject cartao = obj(root, "cartao");
        List<Divergente> divs = new ArrayList<>();
        for (var e : arr(root, "divergentes"))
            divs.add(divergente(e.getAsJsonObject()));
        JsonObject salas = obj(root, "salas");
        // A present but non-object s1 or s2 makes getAsJsonObject throw, rejecting the whole
        // reality.
        Sala s1 = salas.has("s1") ? sala(salas.getAsJsonObject("s1")) : null;
        Sala s2 = salas.has("s2") ? sala(salas.getAsJsonObject("s2")) : null;
        JsonObject cj = obj(salas, "chefe");
        // A missing, non-object or empty salas.chefe rejects the reality.
        if (cj.size() == 0) throw new IllegalArgumentException("sem chefe");
        // Defaults when absent: porJogador 0.6, read from the boss's own escala object, vida 14.0
        // and tempoAlvoS 110.
        Chefe chefe = new Chefe(s(cj, "id"), s(cj, "bossfight"), s(cj, "corpo"),
                d(obj(cj, "escala"), "porJogador", 0.6),
                d(cj, "vida", 14.0), i(cj, "tempoAlvoS", 110),
                strs(cj, "acompanhantes"), s(cj, "nome"), s(cj, "titulo"), s(cj, "aFavor"));
        JsonObject falas = obj(root, "falas");
        JsonObject forca = obj(root, "forca");
        // Defaults: posicao 0, tipo "realidade", force 1.0 for salas and chefe; daPosicao is true
        // only when explicitly set.
        return new Realidade(s(root, "id"), s(root, "rota"),
                i(root, "posicao", 0), s(root, "tipo", "realidade"),
                s(root, "cenario"), s(root, "regra"),
                s(cartao, "titulo"), s(cartao, "ese"), s(cartao, "retrato"),
                obj(root, "ambiente"), List.copyOf(divs), s1, s2, chefe,
                strs(falas, "entrada"), strs(falas, "vitoria"),
                s(root, "musica"), s(root, "arquivo"),
                d(forca, "salas", 1.0), d(forca, "chefe", 1.0),
                forca.has("daPosicao") && forca.get("daPosicao").getAsBoolean());
    }

    /**
     * Every profile factor defaults to 1.0, ai to 2 and golpesKi to "padrao"; metal and
     * semDistancia default to false.
     */
    private static Divergente divergente(JsonObject e) {
        JsonObject perfil = obj(e, "perfil");
        List<Variante> vs = new ArrayList<>();
        for (var v : arr(e, "variantes")) {
            JsonObject jo = v.getAsJsonObject();
            vs.add(new Variante(s(jo, "modelo"), s(jo, "textura")));
        }
        return new Divergente(s(e, "id"), s(perfil, "nome"), s(perfil, "modelo"),
                s(perfil, "textura"), d(perfil, "bp", 1.0), d(perfil, "vida", 1.0),
                d(perfil, "danoKi", 1.0), d(perfil, "vel", 1.0), d(perfil, "danoCorpo", 1.0), d(perfil, "defesa", 1.0),
                i(perfil, "ai", 2), s(perfil, "golpesKi", "padrao"),
                b(e, "metal"), b(e, "semDistancia"), List.copyOf(vs));
    }

    private static Sala sala(JsonObject o) {
        List<Leva> levas = new ArrayList<>();
        for (var e : arr(o, "levas")) {
            JsonArray par = e.getAsJsonArray();
            // Each wave is a pair [type, count]; a shorter array or a non-array throws and rejects
            // the reality.
            levas.add(new Leva(par.get(0).getAsString(), par.get(1).getAsInt()));
        }
        // tempoAlvoS defaults to 80 for rooms.
        return new Sala(strs(o, "tipos"), List.copyOf(levas), s(o, "alvo"),
                s(o, "elite"), i(o, "tempoAlvoS", 80));
    }

    /**
     * Records keep file order; the unlock type defaults to "sempre" and n to 0.
     */
    private void lerArquivo(JsonObject root) {
        for (var e : arr(root, "registros")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject d = obj(o, "desbloqueio");
            arquivo.add(new Registro(s(o, "id"), s(o, "titulo"), s(o, "texto"),
                    s(d, "tipo", "sempre"), s(d, "ref"), i(d, "n", 0)));
        }
    }

    /**
     * Se o registro está liberado, dadas as realidades vencidas, os finais alcançados
     * e se o Verdadeiro foi concluído.
     */
    public static boolean liberado(Registro r, Collection<String> vitorias,
                                   Collection<String> finais, boolean sagaVerdadeiro) {
        // For example, with "vitorias" and n 3, two victories give false and three give true.
        return switch (r.desbloqueio()) {
            case "sempre" -> true;
            // Math.max makes an n of 0 or below still require one victory; "finais" uses the same
            // rule.
            case "vitorias" -> vitorias.size() >= Math.max(1, r.n());
            case "realidade" -> vitorias.contains(r.ref());
            case "final" -> finais.contains(r.ref());
            case "finais" -> finais.size() >= Math.max(1, r.n());
            case "verdadeiro" -> sagaVerdadeiro;
            default -> false; // condição desconhecida: não libera
        };
    }

    // ----------------------------------------------------------------- JSON cru

    static JsonObject lerRecurso(String caminho) {
        // Any missing resource, I/O error or parse error yields null rather than an exception.
        try (InputStream in = RealidadesConteudoJar.class.getResourceAsStream(caminho)) {
            if (in == null) return null;
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement el = JsonParser.parseReader(r);
                // A valid JSON document whose root is not an object also yields null.
                return el.isJsonObject() ? el.getAsJsonObject() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Never returns null, so lookups can be chained; a wrong-typed value is treated like a missing
     * one.
     */
    static JsonObject obj(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    /**
     * Same rule as obj: a missing or non-array value gives a fresh empty array.
     */
    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static String s(JsonObject o, String k) { return s(o, k, ""); }

    static String s(JsonObject o, String k, String d) {
        // A number is returned in its text form; an array, object or JSON null gives the default.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : d;
    }

    static double d(JsonObject o, String k, double dflt) {
        // A non-numeric string primitive makes getAsDouble throw, which rejects the enclosing
        // file.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : dflt;
    }

    static int i(JsonObject o, String k, int dflt) {
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : dflt;
    }

    static boolean b(JsonObject o, String k) {
        // Only a true primitive gives true; a missing or non-primitive value gives false.
        return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
    }

    /**
     * Non-primitive elements are dropped silently, and the result is immutable.
     */
    static List<String> strs(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        for (var e : arr(o, k))
            if (e.isJsonPrimitive()) out.add(e.getAsString());
        return List.copyOf(out);
    }
}
