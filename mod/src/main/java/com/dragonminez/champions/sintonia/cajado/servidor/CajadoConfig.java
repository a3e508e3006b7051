package com.dragonminez.champions.sintonia.cajado.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.patamar2.Patamar2;
import com.dragonminez.champions.sintonia.cajado.CajadoIds;
import com.dragonminez.champions.sintonia.cajado.Capricho;
import com.dragonminez.champions.sintonia.cajado.NotaExame;
import com.dragonminez.champions.sintonia.cajado.medida.DemoRegras;
import com.dragonminez.champions.sintonia.cajado.medida.MaquinaCajado;
import com.dragonminez.champions.sintonia.cajado.medida.Medida;
import com.dragonminez.champions.sintonia.cajado.medida.NotaCalculo;
import com.dragonminez.champions.sintonia.cajado.medida.NotaExercicio;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * O {@code cajado.json} vivo, lido do disco por cima do padrão empacotado no jar.
 *
 * <p>Disco ruim não derruba o servidor: o cajado fica desligado e o motivo fica em {@link #ultimoErro()}.
 */
public final class CajadoConfig {

    /** Padrão empacotado no jar. */
    public static final String PADRAO_NO_JAR = "/data/dragonminez/sintonia/cajado.json";

    /**
     * HTML escaping is off, so characters such as < and = stay literal in the saved file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    public static final String SALA_PROVISORIA = "sintonia_branca";

    /** Preparo e intervalo do exame, em ms. */
    public static final long PREPARO_MS = 3000L;
    public static final long ENTRE_MS = 4000L;

    /** Sombras padrão de uma rodada de exame. */
    public static final int SOMBRAS_EXAME = 2;

    /** Limite padrão de tempo por exercício (segundos). */
    public static final double LIMITE_PADRAO_S = 120.0;

    /** O carregado (já sobre o padrão do jar). {@code null} até o primeiro {@link #servidor()}. */
    private static volatile CajadoConfig servidor;
    private static volatile CajadoConfig teste;
    /**
     * "" means the last load or reload succeeded.
     */
    private static volatile String ultimoErro = "";

    public final JsonObject raiz;

    /** {@code true} se a config veio de um {@code cajado.json} do disco. */
    public final boolean presente;
    public final boolean ativo;
    public final NotaCalculo.Tabela notas;
    public final boolean caprichoAtivo;
    public final boolean pedidosAtivo;
    public final List<Capricho> caprichos;
    public final int premioEstrelas;

    /** Estrelas pelo pedido do Whis (0 a 10, padrão 3). */
    public final int pedidoEstrelas;

    /** Falhas antes da ajuda (1 a 20, padrão 3). */
    public final int ajudaFalhas;

    /** Pedidos do Whis aceitos por {@link PedidoWhis#valido}. */
    public final List<JsonObject> pedidos;

    /** Quanto Bills e Whis andam mais devagar na ajuda (0 a 0,5). */
    public final double billsMaisLento;
    public final double whisMaisLento;
    public final double pl;

    /** Nota máxima que se tira com ajuda. */
    public final NotaExame ajudaNotaMax;
    public final NotaExercicio ajudaNotaExercicio;

    public final JsonObject bills;

    /** Falas por id; vencem a chave {@code cajado.dica.<id>} do lang. */
    public final java.util.Map<String, String> dicas;

    /**
     * Bad or missing values fall back to defaults or are clamped here. Structural checks are left
     * to conferir.
     */
    private CajadoConfig(JsonObject raiz, boolean presente) {
        this.raiz = raiz;
        this.presente = presente;
        this.ativo = bool(raiz, "ativo", false);

        this.notas = NotaCalculo.Tabela.ler(obj(raiz, "notas"));

        JsonObject cap = obj(raiz, "capricho");
        // With no capricho block the feature is off. A block without "ativo" counts as on.
        this.caprichoAtivo = cap != null && bool(cap, "ativo", true);
        List<Capricho> lista = new ArrayList<>();
        JsonArray arr = cap != null && cap.has("lista") && cap.get("lista").isJsonArray()
                ? cap.getAsJsonArray("lista") : null;
        // With no "lista", every Capricho is allowed. With a list, unknown ids and repeats are
        // dropped, and an empty array allows none.
        if (arr == null) {
            java.util.Collections.addAll(lista, Capricho.values());
        } else {
            for (var el : arr) {
                Capricho c = Capricho.porId(el.isJsonPrimitive() ? el.getAsString() : "");
                if (c != null && !lista.contains(c)) lista.add(c);
            }
        }
        this.caprichos = List.copyOf(lista);
        // Clamped to 0..10 and then truncated, so 2.7 becomes 2.
        this.premioEstrelas = (int) Math.max(0, Math.min(10, num(cap, "premioEstrelas", 1)));

        JsonObject ped = obj(raiz, "pedidos");
        this.pedidosAtivo = ped != null && bool(ped, "ativo", true);
        this.pedidoEstrelas = (int) Math.max(0, Math.min(10, num(ped, "premioEstrelas", 3)));
        List<JsonObject> plista = new ArrayList<>();
        if (ped != null && ped.has("lista") && ped.get("lista").isJsonArray()) {
            for (var el : ped.getAsJsonArray("lista")) {
                if (el.isJsonObject() && PedidoWhis.valido(el.getAsJsonObject())) plista.add(el.getAsJsonObject());
            }
        }
        this.pedidos = List.copyOf(plista);

        JsonObject ajuda = obj(raiz, "ajuda");
        // Clamped to 1..20, so 0 becomes 1 and 25 becomes 20.
        this.ajudaFalhas = (int) Math.max(1, Math.min(20, num(ajuda, "falhas", 3)));
        this.billsMaisLento = Math.max(0, Math.min(0.5, num(ajuda, "billsMaisLento", 0.15)));
        this.whisMaisLento = Math.max(0, Math.min(0.5, num(ajuda, "whisMaisLento", 0.15)));
        NotaExame es = NotaExame.porId(texto(ajuda, "notaMax"));
        this.ajudaNotaMax = es == null ? NotaExame.PETISCO : es;
        NotaExercicio ee = NotaExercicio.porId(texto(ajuda, "notaMaxExercicio"));
        this.ajudaNotaExercicio = ee == null ? NotaExercicio.B : ee;

        JsonObject bls = obj(raiz, "bills");
        this.bills = bls == null ? new JsonObject() : bls;
        // Clamped to 0.1..20, with 1.6 when missing.
        this.pl = Math.max(0.1, Math.min(20, num(bls, "pl", 1.6)));

        java.util.Map<String, String> dc = new java.util.LinkedHashMap<>();
        JsonObject dobj = obj(raiz, "dicas");
        // Only primitive values are kept, in file order. Objects and arrays under dicas are
        // skipped.
        if (dobj != null) for (var de : dobj.entrySet()) {
            if (de.getValue().isJsonPrimitive()) dc.put(de.getKey(), de.getValue().getAsString());
        }
        this.dicas = java.util.Collections.unmodifiableMap(dc);
    }

    /**
     * Lê o texto e o junta ao padrão do jar quando {@code sobreOPadrao}. Erros viram
     * {@link IllegalArgumentException} com o motivo.
     */
    public static CajadoConfig ler(String texto, boolean sobreOPadrao) {
        JsonElement el;
        try {
            el = JsonParser.parseString(texto);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("json_invalido");
        }
        if (el == null || !el.isJsonObject()) throw new IllegalArgumentException("o topo tem de ser um objeto");
        JsonObject base = jsonDoJar();
        // If the jar default cannot be read, the text is used alone, even when sobreOPadrao is
        // set.
        JsonObject juntado = sobreOPadrao && base != null ? juntar(base, el.getAsJsonObject()) : el.getAsJsonObject();
        CajadoConfig c = new CajadoConfig(juntado, sobreOPadrao);
        c.conferir();
        return c;
    }

    /** Confere raças e rodadas dos exercícios e dos três exames. */
    private void conferir() {
        JsonObject ex = obj(raiz, "exercicios");
        if (ex != null) for (var rv : ex.entrySet()) {
            if (RacaDivina.porId(rv.getKey()) == null) throw new IllegalArgumentException("raca_invalida:" + rv.getKey());
            if (!rv.getValue().isJsonObject()) throw new IllegalArgumentException("exercicios." + rv.getKey());
            for (var nome : rv.getValue().getAsJsonObject().keySet()) {
                try {
                    rodadaDoExercicio(rv.getKey(), nome);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("exercicios." + rv.getKey() + "." + nome + ": " + e.getMessage());
                }
            }
        }
        // All three exams must yield rounds for every race. A config without exames is refused as
        // a whole.
        for (int n = 1; n <= 3; n++) for (var r : RacaDivina.values()) {
            try {
                rodadasDoExame(n, r.id);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("exames." + n + " (" + r.id + "): " + e.getMessage());
            }
        }
    }

    /* ===== exercícios ===== */

    public Map<String, JsonObject> exercicios(String raca) {
        Map<String, JsonObject> m = new LinkedHashMap<>();
        JsonObject bl = obj(obj(raiz, "exercicios"), raca);
        if (bl != null) for (var e : bl.entrySet()) {
            if (e.getValue().isJsonObject()) m.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        return m;
    }

    public JsonObject exercicio(String raca, String id) {
        return obj(obj(obj(raiz, "exercicios"), raca), id);
    }

    /** Busca os exercícios da raça por id. */
    public java.util.function.Function<String, JsonObject> partes(String raca) {
        return id -> exercicio(raca, id);
    }

    /** Os três tempos crescentes de um exercício; sem {@code tempos}, o {@code limiteS} nos três. */
    public static double[] tempos(JsonObject ex) {
        JsonElement t = ex == null ? null : ex.get("tempos");
        // tempos must be exactly three numbers, non-decreasing, with the first > 0 and the last <=
        // 3600, for example [30,60,90]. An array of any other length is ignored and limiteS
        // applies.
        if (t != null && t.isJsonArray() && t.getAsJsonArray().size() == 3) {
            try {
                double D = t.getAsJsonArray().get(0).getAsDouble();
                double C = t.getAsJsonArray().get(1).getAsDouble();
                double B = t.getAsJsonArray().get(2).getAsDouble();
                if (D > 0 && C >= D && B >= C && B <= 3600) return new double[]{D, C, B};
            } catch (RuntimeException ignored) {
            }
            // An array of three that is out of order or not numeric is an error, never a fallback
            // to limiteS.
            throw new IllegalArgumentException("valor_invalido:tempos");
        }
        double s = num(ex, "limiteS", LIMITE_PADRAO_S);
        if (s <= 0 || s > 3600) throw new IllegalArgumentException("valor_invalido:limiteS");
        return new double[]{s, s, s};
    }

    /** A rodada de um treino, com o maior dos três tempos. */
    public MaquinaCajado.Rodada rodadaDoExercicio(String raca, String id) {
        JsonObject ex = exercicio(raca, id);
        if (ex == null) throw new IllegalArgumentException("exercicio_desconhecido");
        if (id.startsWith("demo_"))
            DemoRegras.conferir(obj(bills, "demos"), DemoCorpos.no(id), ex);
        // Training uses the largest of the three times, with no default bills and 0 shadows.
        return rodada(ex, tempos(ex)[2], "", 0, partes(raca));
    }

    /* ===== exame ===== */

    public JsonObject exame(int n) {
        return obj(obj(raiz, "exames"), String.valueOf(n));
    }

    public int maestriaDoExame(int n) {
        int[] padrao = {25, 50, 80};
        // n is clamped only to pick the default. With n=5 and no exam 5, the default is 80.
        return (int) num(exame(n), "maestria", padrao[Math.max(1, Math.min(3, n)) - 1]);
    }

    public String billsDoExame(int n) {
        String[] padrao = {"brincando", "irritado", "serio"};
        String s = texto(exame(n), "bills");
        return s.isEmpty() ? padrao[Math.max(1, Math.min(3, n)) - 1] : s;
    }

    /**
     * As três rodadas de um exame para a raça dada. Se a rodada tem {@code "facanha": true}, a medida vem da
     * façanha da raça; tempoS, proibidos, bills e sombras da rodada completam o que a façanha não tiver.
     */
    public List<MaquinaCajado.Rodada> rodadasDoExame(int n, String raca) {
        JsonObject exObj = exame(n);
        JsonElement arr = exObj == null ? null : exObj.get("rodadas");
        if (arr == null || !arr.isJsonArray()) throw new IllegalArgumentException("sem_rodadas");
        List<MaquinaCajado.Rodada> rs = new ArrayList<>(3);
        String bls = billsDoExame(n);
        int sombras = (int) num(exObj, "sombras", SOMBRAS_EXAME);
        for (JsonElement re : arr.getAsJsonArray()) {
            if (!re.isJsonObject()) throw new IllegalArgumentException("rodada_invalida");
            JsonObject rodada = re.getAsJsonObject();
            if (bool(rodada, "facanha", false)) {
                JsonObject fac = obj(obj(exObj, "facanhas"), raca);
                if (fac == null) throw new IllegalArgumentException("sem_facanha:" + raca);
                // The copy keeps the shared façanha object unchanged. Keys the façanha already has
                // win over those of the round.
                JsonObject merge = fac.deepCopy();
                for (String chave : List.of("tempoS", "proibidos", "bills", "sombras"))
                    if (rodada.has(chave) && !merge.has(chave)) merge.add(chave, rodada.get(chave));
                rodada = merge;
            }
            double tempo = num(rodada, "tempoS", Double.NaN);
            // A missing tempoS reads as NaN, which fails the > 0 test.
            if (!(tempo > 0) || tempo > 3600) throw new IllegalArgumentException("valor_invalido:tempoS");
            rs.add(rodada(rodada, tempo, bls, sombras, null));
        }
        // Exactly three rounds are required; more or fewer is an error.
        if (rs.size() != 3) throw new IllegalArgumentException("rodadas_" + rs.size());
        return rs;
    }

    /** Uma rodada conferida: a medida passa por {@link Medida#de} e os proibidos viram lista de id. */
    private static MaquinaCajado.Rodada rodada(JsonObject rodada, double tempo, String billsPadrao, int sombrasPadrao,
                                               java.util.function.Function<String, JsonObject> partes) {
        // Only called so its checks run when the config is read. The result is not kept.
        Medida.de(rodada, partes);
        List<String> proibidos = new ArrayList<>();
        JsonElement pj = rodada.get("proibidos");
        if (pj != null && pj.isJsonArray()) for (var el : pj.getAsJsonArray()) {
            // Ids are trimmed and lower-cased with Locale.ROOT, so the result does not depend on
            // the server locale. Elements that are not strings become "" and are checked against
            // the pattern like any other id.
            String id = el.isJsonPrimitive() ? el.getAsString().trim().toLowerCase(java.util.Locale.ROOT) : "";
            if (!CajadoIds.ID_EXERCICIO.matcher(id).matches()) throw new IllegalArgumentException("valor_invalido:proibidos");
            proibidos.add(id);
        }
        String s = texto(rodada, "bills");
        // A round's own bills beats the exam default.
        return new MaquinaCajado.Rodada(rodada, tempo, proibidos, s.isEmpty() ? billsPadrao : s,
                (int) num(rodada, "sombras", sombrasPadrao));
    }

    /* ===== navegador ===== */

    /** A fala configurada, ou a chave de lang {@code cajado.dica.<chave>}. */
    public String dica(String chave) {
        String t = dicas.get(chave);
        // null and "" both fall back to the lang key.
        return t == null || t.isEmpty() ? "cajado.dica." + chave : t;
    }

    public JsonObject billsJson() {
        // Callers get a copy, so changes to it do not reach the config.
        return bills.deepCopy();
    }

    public static CajadoConfig servidor() {
        CajadoConfig c = teste;
        if (c != null) return c;
        c = servidor;
        // Double-checked locking on the volatile field means only one thread runs carregar per
        // cleared state.
        if (c == null) synchronized (CajadoConfig.class) {
            if (servidor == null) servidor = carregar();
            c = servidor;
        }
        return c;
    }

    /** O cajado está ligado de verdade? A chave ativo E o kill-switch — os dois, ou mudo. */
    public static boolean ligado() {
        return servidor().ativo && !Patamar2.desligadaNaJvm("dragonminez.champions.cajado");
    }

    public static void definirParaTeste(CajadoConfig c) {
        teste = c;
    }

    /**
     * The next servidor() call reloads from disk. A test config set with definirParaTeste is not
     * affected.
     */
    public static synchronized void esquecer() {
        servidor = null;
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Lê o disco; se falhar, guarda o motivo e devolve a config desligada. */
    private static CajadoConfig carregar() {
        try {
            String texto = lerArquivo();
            // With no file on disk the jar default is used as is. A file on disk is merged over
            // that default.
            CajadoConfig c = texto == null ? padraoDoJar() : ler(texto, true);
            ultimoErro = "";
            log(texto == null ? "sem cajado.json: o padrão do jar (ativo=" + c.ativo + ")" : "cajado.json carregado: ativo=" + c.ativo);
            return c;
        } catch (RuntimeException | IOException e) {
            ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
            log("cajado.json inválido no boot: Treino do Cajado DESLIGADO (" + ultimoErro + ")");
            return desligado();
        }
    }

    /**
     * Relê o disco e só troca a config se tudo passar. Retorna {@code ""} quando trocou, ou o motivo quando
     * manteve a anterior.
     */
    public static synchronized String recarregar() {
        try {
            String texto = lerArquivo();
            // ler throws before the assignment, so a rejected file keeps the previous config.
            servidor = texto == null ? padraoDoJar() : ler(texto, true);
            ultimoErro = "";
            return "";
        } catch (RuntimeException | IOException e) {
            ultimoErro = e.getMessage() == null ? e.toString() : e.getMessage();
            // This only happens when nothing was ever loaded. Callers then get the disabled config
            // instead of null.
            if (servidor == null) servidor = desligado();
            log("cajado.json rejeitado; mantida a config anterior: " + ultimoErro);
            return ultimoErro;
        }
    }

    /** O padrão empacotado; se faltar ou for recusado, a config desligada. */
    public static CajadoConfig padraoDoJar() {
        JsonObject base = jsonDoJar();
        if (base == null) return desligado();
        try {
            // false here stops the jar default from being merged onto itself.
            return ler(base.toString(), false);
        } catch (RuntimeException e) {
            log("padrão do jar recusado: " + e.getMessage());
            return desligado();
        }
    }

    /**
     * This config is built without conferir. It has no exames, so it would not pass the checks
     * that ler applies.
     */
    static CajadoConfig desligado() {
        JsonObject o = new JsonObject();
        o.addProperty("ativo", false);
        o.addProperty("versao", 1);
        return new CajadoConfig(o, false);
    }

    static JsonObject jsonDoJar() {
        try (InputStream in = CajadoConfig.class.getResourceAsStream(PADRAO_NO_JAR)) {
            if (in == null) return null;
            // Any read or parse error counts as having no default.
            JsonElement el = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** O arquivo da configuração: {@code config/dragonminez/sintonia/cajado.json}. */
    public static Path arquivo() {
        try {
            // FMLPaths may be missing outside a Forge runtime. The fallback is relative to the
            // working directory.
            Path cfg = net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get();
            if (cfg != null) return cfg.resolve("dragonminez").resolve("sintonia").resolve("cajado.json");
        } catch (RuntimeException | LinkageError ignored) {
            // sem FML: cai no caminho relativo
        }
        return java.nio.file.Paths.get("config", "dragonminez", "sintonia", "cajado.json");
    }

    private static String lerArquivo() throws IOException {
        Path p = arquivo();
        // A directory or a missing path counts as no file, and the jar default is used.
        return Files.isRegularFile(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
    }

    /* ===== escrita pelo painel =====
     *
     * «definir» confere a config nova antes de gravar; os exercícios demo_ não vão para o disco. */

    /** O valor JSON no caminho pontuado, ou {@code ""} se não existir. */
    public static String valor(String caminho) {
        JsonElement cur = servidor().raiz;
        // Reads whichever config servidor() returns, so the test config while one is set. The
        // result is JSON text, so strings come back quoted.
        for (String seg : caminho.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return "";
            cur = cur.getAsJsonObject().get(seg);
        }
        return cur == null ? "" : cur.toString();
    }

    /**
     * Põe um valor JSON no caminho pontuado e troca a config. Devolve {@code ""} quando trocou, ou o motivo
     * quando recusou.
     *
     * @param gravar  {@code true} também grava o arquivo; {@code false} só troca em memória.
     */
    public static synchronized String definir(String caminho, String valorJson, boolean gravar) {
        // Only letters, digits, underscore and dot are allowed, 1 to 128 characters.
        if (caminho == null || caminho.isBlank() || !caminho.matches("[a-zA-Z0-9_.]{1,128}"))
            return "caminho_invalido";
        JsonElement novo;
        try {
            novo = JsonParser.parseString(valorJson == null ? "" : valorJson);
        } catch (RuntimeException e) {
            return "json_invalido";
        }
        // JSON null is refused, so definir can set keys but never remove them.
        if (novo == null || novo.isJsonNull()) return "json_invalido";
        CajadoConfig atual = servidor();
        // All edits go into a deep copy. A rejected value or a failed write leaves the live raiz
        // unchanged.
        JsonObject dono = atual.raiz.deepCopy();
        String[] segs = caminho.split("\\.");
        JsonObject no = dono;
        for (int i = 0; i < segs.length - 1; i++) {
            JsonElement el = no.get(segs[i]);
            // A missing segment, or one that is not an object, is replaced by an empty object. For
            // "a.b.c" with "a" holding 5, "a" becomes {"b":{"c":value}}.
            if (el == null || !el.isJsonObject()) {
                el = new JsonObject();
                no.add(segs[i], el);
            }
            no = el.getAsJsonObject();
        }
        no.add(segs[segs.length - 1], novo);
        // conferido antes de gravar
        CajadoConfig candidato;
        try {
            // After a write, the config counts as coming from disk even if the previous one came
            // from the jar.
            candidato = new CajadoConfig(dono, atual.presente || gravar);
            // conferir runs before anything is written, so a config that would fail at the next
            // boot is never saved.
            candidato.conferir();
        } catch (RuntimeException e) {
            String m = e.getMessage();
            return "valor_invalido:" + (m == null ? "" : m);
        }
        if (gravar) {
            try {
                Path p = arquivo();
                Files.createDirectories(p.getParent());
                // The text goes to a sibling temp file first and is then moved over cajado.json. A
                // write that fails partway leaves the existing file as it was.
                Path tmp = p.resolveSibling("cajado.json.tmp");
                // Only the disk copy loses the demo_ exercises. The in-memory candidate still has
                // them.
                Files.writeString(tmp, GSON.toJson(semDemonstracoes(dono)) + "\n", StandardCharsets.UTF_8);
                java.nio.file.Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                return "falha_ao_gravar";
            }
        }
        // servidor() returns teste before servidor. While a test config is set, the new config
        // must replace teste, or the change would not be visible.
        if (teste != null) teste = candidato; else servidor = candidato;
        return "";
    }

    /** Cópia da raiz sem os exercícios {@code demo_}. */
    static JsonObject semDemonstracoes(JsonObject raiz) {
        JsonObject limpo = raiz.deepCopy();
        JsonObject ex = obj(limpo, "exercicios");
        // The keys are copied first because entries are removed while iterating.
        if (ex != null) for (String raca : java.util.List.copyOf(ex.keySet())) {
            JsonObject ra = obj(ex, raca);
            if (ra != null) for (String id : java.util.List.copyOf(ra.keySet()))
                if (id.startsWith("demo_")) ra.remove(id);
        }
        return limpo;
    }

    /* ===== leitura tolerante ===== */

    static JsonObject juntar(JsonObject base, JsonObject sobre) {
        JsonObject r = base.deepCopy();
        for (var e : sobre.entrySet()) {
            JsonElement atual = r.get(e.getKey());
            if (atual != null && atual.isJsonObject() && e.getValue().isJsonObject())
                r.add(e.getKey(), juntar(atual.getAsJsonObject(), e.getValue().getAsJsonObject()));
            else r.add(e.getKey(), e.getValue().deepCopy());
        }
        return r;
    }

    static JsonObject obj(JsonObject o, String chave) {
        JsonElement el = o == null ? null : o.get(chave);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    static String texto(JsonObject o, String chave) {
        JsonElement el = o == null ? null : o.get(chave);
        return el != null && el.isJsonPrimitive() ? el.getAsString().trim() : "";
    }

    static double num(JsonObject o, String chave, double padrao) {
        JsonElement el = o == null ? null : o.get(chave);
        try {
            // Text that is not a number, NaN and infinities all give the default.
            return el != null && el.isJsonPrimitive() && Double.isFinite(el.getAsDouble()) ? el.getAsDouble() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    static boolean bool(JsonObject o, String chave, boolean padrao) {
        JsonElement el = o == null ? null : o.get(chave);
        try {
            // With Gson, a primitive that is not a boolean is parsed as text. Only "true", in any
            // case, gives true, and numbers give false rather than the default.
            return el != null && el.isJsonPrimitive() ? el.getAsBoolean() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    private static void log(String msg) {
        try {
            // LinkageError covers running without log4j on the classpath.
            org.apache.logging.log4j.LogManager.getLogger("dragonminez").info("[sf10 cajado] {}", msg);
        } catch (RuntimeException | LinkageError ignored) {
            // falha no log é ignorada
        }
    }
}
