package com.dragonminez.champions.treinamentomental.servidor.dados;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Dados do Treinamento Mental: retrato atual (trocado por referência), pasta
 * config/dragonminez/treino_mental, padrões lidos dos jsons de recurso e validação. Edições são
 * feitas numa árvore JSON copiada ({@link #arvore}) e só publicadas depois de normalizadas e
 * validadas numa instância nova.
 */
public final class TmDados {

    private TmDados() {}

    /**
     * serializeNulls makes null fields appear in written files. With HTML escaping off, characters
     * such as < and = stay literal.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();

    /** Padrões embutidos no jar (copiados para viloes/padrao a cada carga). */
    public static final List<String> PADROES = List.of("vegeta", "freeza", "cell", "boo");

    /** Estado imutável, trocado por referência. */
    public record Retrato(TmConfigGeral geral, TmConfigEconomia economia, Map<String, VilaoDef> viloes) {
        /**
         * Ids are looked up in lowercase.
         */
        public VilaoDef vilao(String id) {
            return id == null ? null : this.viloes.get(id.toLowerCase(Locale.ROOT));
        }

        public List<String> ids() {
            return new ArrayList<>(this.viloes.keySet());
        }
    }

    /**
     * This runs before ultimoErro is initialized. Any error recorded by lerPadrao during class
     * loading is then reset to "" by the next field initializer.
     */
    private static volatile Retrato atual = padrao();
    private static volatile Path pasta;
    private static volatile String ultimoErro = "";

    /** Estado atual (toda leitura é desta referência; troca é atômica). */
    public static Retrato retrato() {
        return atual;
    }

    /** Último erro de carga (vazio se tudo certo). */
    public static String ultimoErro() {
        return ultimoErro;
    }

    /** Pasta config/dragonminez/treino_mental (trocável via {@link #usarPasta}). */
    public static Path pasta() {
        // This lazy set is unsynchronized, but racing callers resolve the same path. A path set
        // earlier by usarPasta is kept.
        Path p = TmDados.pasta;
        if (p == null) {
            p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("treino_mental");
            TmDados.pasta = p;
        }
        return p;
    }

    /** Troca a pasta usada. */
    public static void usarPasta(Path p) {
        TmDados.pasta = p;
    }

    // ===================================================================================================================
    // PADRÕES (jsons de resources/treino_mental/padroes)
    // ===================================================================================================================

    /** Instância padrão montada dos jsons embutidos (os que faltam ou falham na leitura são pulados). */
    public static Retrato padrao() {
        Map<String, VilaoDef> v = new LinkedHashMap<>();
        for (String id : PADROES) {
            VilaoDef d = lerPadrao(id);
            if (d != null) v.put(d.id, d);
        }
        return new Retrato(new TmConfigGeral().normalizar(), new TmConfigEconomia().normalizar(),
                Collections.unmodifiableMap(v));
    }

    static VilaoDef lerPadrao(String id) {
        String json = lerRecurso("/treino_mental/padroes/" + id + ".json");
        if (json == null) return null;
        try {
            VilaoDef d = GSON.fromJson(json, VilaoDef.class);
            if (d == null) return null;
            // A blank id is filled from the resource name.
            if (d.id == null || d.id.isBlank()) d.id = id;
            return d.normalizar();
        } catch (RuntimeException falha) {
            // The error is recorded and this default is skipped, while the other defaults still
            // load.
            ultimoErro = "padrão " + id + ": " + falha.getMessage();
            return null;
        }
    }

    /** Lê um resource do jar como string UTF-8 (null se ausente). */
    public static String lerRecurso(String caminho) {
        try (InputStream in = TmDados.class.getResourceAsStream(caminho)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    // ===================================================================================================================
    // LOAD DA PASTA
    // ===================================================================================================================

    /**
     * Garante a pasta (grava geral/economia padrão se faltarem e copia os padrões), carrega e
     * valida TUDO numa instância nova e a publica. Devolve o erro (vazio = ok).
     */
    public static synchronized String carregar() {
        // A parse failure in geral.json or economia.json aborts the whole load and keeps the
        // current retrato.
        try {
            Path dir = pasta();
            Files.createDirectories(dir.resolve("viloes"));
            // A missing file is created from defaults. An empty file parses to null and falls back
            // to defaults without being rewritten.
            TmConfigGeral geral = lerOuEscrever(dir.resolve("geral.json"),
                    TmConfigGeral.class, new TmConfigGeral()).normalizar();
            TmConfigEconomia eco = lerOuEscrever(dir.resolve("economia.json"),
                    TmConfigEconomia.class, new TmConfigEconomia()).normalizar();

            // copia os padrões para viloes/padrao (não são lidos de lá)
            Files.createDirectories(dir.resolve("viloes").resolve("padrao"));
            // Defaults are always reloaded from the jar. The copies in viloes/padrao are
            // overwritten on each load and never read back, since Files.list below is not
            // recursive.
            Map<String, VilaoDef> viloes = new LinkedHashMap<>();
            for (String id : TmDados.PADROES) {
                String json = lerRecurso("/treino_mental/padroes/" + id + ".json");
                if (json != null) {
                    Files.writeString(dir.resolve("viloes").resolve("padrao").resolve(id + ".json"),
                            json, StandardCharsets.UTF_8);
                }
                VilaoDef d = TmDados.lerPadrao(id);
                if (d != null) viloes.put(d.id, d);
            }

            // vilões do usuário: ordem alfabética, padrões na frente
            List<Path> arquivos;
            try (Stream<Path> fluxo = Files.list(dir.resolve("viloes"))) {
                arquivos = fluxo.filter(arq -> arq.getFileName().toString().endsWith(".json"))
                        .sorted().toList();
            }
            // Files named after a default id come first, in PADROES order, then the rest
            // alphabetically. A later file with the same id replaces the earlier map entry.
            List<Path> ordem = new ArrayList<>();
            for (String id : TmDados.PADROES) {
                for (Path p : arquivos) if (p.getFileName().toString().equals(id + ".json")) ordem.add(p);
            }
            for (Path p : arquivos) if (!ordem.contains(p)) ordem.add(p);

            StringBuilder erros = new StringBuilder();
            for (Path p : ordem) {
                try {
                    VilaoDef d = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), VilaoDef.class);
                    if (d == null) continue;
                    // A blank id is taken from the file name. A name with capitals, such as
                    // Cell.json, then fails the id check.
                    if (d.id == null || d.id.isBlank()) d.id = p.getFileName().toString().replace(".json", "");
                    d.normalizar();
                    String erro = validar(d);
                    if (erro.isEmpty()) {
                        viloes.put(d.id, d);
                    } else {
                        // vilão inválido NÃO sobe (o anterior daquele id, se houver, segue);
                        // o erro fica em ultimoErro
                        erros.append(p.getFileName()).append(": ").append(erro).append("; ");
                    }
                } catch (RuntimeException falha) {
                    erros.append(p.getFileName()).append(": ").append(falha.getMessage()).append("; ");
                }
            }
            // When nothing is valid, the previous retrato stays published.
            if (viloes.isEmpty()) {
                ultimoErro = "nenhum vilão válido: " + erros;
                return ultimoErro;
            }
            atual = new Retrato(geral, eco, Collections.unmodifiableMap(viloes));
            // Returns "" even if some files were rejected. Their reasons are kept only in
            // ultimoErro.
            ultimoErro = erros.toString();
            return "";
        } catch (IOException | RuntimeException falha) {
            // getMessage may be null, and String.valueOf turns that into "null" instead of
            // throwing.
            ultimoErro = String.valueOf(falha.getMessage());
            return ultimoErro;
        }
    }

    private static <T> T lerOuEscrever(Path arq, Class<T> tipo, T padrao) throws IOException {
        if (Files.exists(arq)) {
            T lido = GSON.fromJson(Files.readString(arq, StandardCharsets.UTF_8), tipo);
            return lido == null ? padrao : lido;
        }
        Files.writeString(arq, GSON.toJson(padrao), StandardCharsets.UTF_8);
        return padrao;
    }

    // ===================================================================================================================
    // GATE DE VALIDAÇÃO
    // ===================================================================================================================

    /** "" se o vilão é válido; senão o motivo (referências soltas, fases vazias, id inválido). */
    public static String validar(VilaoDef d) {
        // Expects a normalized definition, because id, fases, formas, golpes and alternativas are
        // read without null checks. Ids allow only a-z, 0-9 and _, from 1 to 32 characters.
        if (d.id.isBlank() || !d.id.matches("[a-z0-9_]{1,32}")) return "id inválido";
        if (d.fases.isEmpty()) return "sem fases";
        if (d.formas.isEmpty()) return "sem formas";
        for (VilaoDef.FaseDef f : d.fases) {
            if (f == null || f.id.isBlank()) return "fase sem id";
            if (!d.formas.containsKey(f.forma)) return "fase " + f.id + ": forma '" + f.forma + "' não existe";
            for (String g : f.golpes) {
                if (!d.golpes.containsKey(g)) return "fase " + f.id + ": golpe '" + g + "' não existe";
            }
        }
        // An alternative needs no id, only a known form and known moves.
        for (VilaoDef.FaseDef f : d.alternativas.values()) {
            if (f == null || !d.formas.containsKey(f.forma)) return "alternativa sem forma válida";
            for (String g : f.golpes) {
                if (!d.golpes.containsKey(g)) return "alternativa " + f.id + ": golpe '" + g + "' não existe";
            }
        }
        return "";
    }

    /** A validação da estrutura de um vilão, a mesma de {@link #validar}. */
    public static String validarEstrutura(VilaoDef d) {
        return validar(d);
    }

    // ===================================================================================================================
    // ÁRVORE EDITÁVEL (rascunho)
    // ===================================================================================================================

    /** O retrato em árvore JSON editável: {"geral":…, "economia":…, "viloes":{id:…}}. */
    public static JsonObject arvore(Retrato r) {
        JsonObject raiz = new JsonObject();
        raiz.add("geral", GSON.toJsonTree(r.geral()));
        raiz.add("economia", GSON.toJsonTree(r.economia()));
        JsonObject v = new JsonObject();
        for (Map.Entry<String, VilaoDef> e : r.viloes().entrySet()) v.add(e.getKey(), GSON.toJsonTree(e.getValue()));
        raiz.add("viloes", v);
        return raiz;
    }

    /** Valor textual de um caminho da árvore atual ("" se inexistente). */
    public static String valor(String caminho) {
        JsonElement e = navegar(arvore(atual), caminho);
        return e == null ? "" : GSON.toJson(e);
    }

    /** Navega um caminho "a.b.0.c" até o elemento (null se inexistente). */
    static JsonElement navegar(JsonElement raiz, String caminho) {
        // A null or blank path returns the root itself.
        if (caminho == null || caminho.isBlank()) return raiz;
        JsonElement atualEl = raiz;
        for (String parte : caminho.split("\\.")) {
            if (atualEl == null) return null;
            if (atualEl.isJsonObject()) {
                atualEl = atualEl.getAsJsonObject().get(parte);
            } else if (atualEl.isJsonArray()) {
                try {
                    int i = Integer.parseInt(parte);
                    JsonArray a = atualEl.getAsJsonArray();
                    // A negative or out-of-range index yields null, and a non-numeric part on an
                    // array also yields null.
                    atualEl = i >= 0 && i < a.size() ? a.get(i) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return atualEl;
    }

    /**
     * Define um valor no RASCUNHO (árvore da atual), normaliza e valida; só então publica (e
     * grava, se {@code salvar}). Caminhos são "geral.x", "economia.x" ou "viloes.<id>.…".
     * Devolve o erro ("" = ok).
     */
    public static synchronized String definirValor(String caminho, String valorJson, boolean salvar) {
        if (caminho == null || caminho.isBlank()) return "caminho vazio";
        JsonElement novo;
        try {
            // A null value becomes JSON null. On "viloes.<id>" this drops the villain from the
            // draft and, with salvar, deletes its file.
            novo = JsonParser.parseString(valorJson == null ? "null" : valorJson);
        } catch (RuntimeException e) {
            return "JSON inválido: " + e.getMessage();
        }
        // The draft is a fresh tree built from the current retrato, so a rejected edit leaves
        // atual untouched.
        JsonObject raiz = arvore(atual);
        String[] partes = caminho.split("\\.");
        // For a one-part path the parent is "", which is the root. So "geral" alone replaces the
        // whole geral object.
        JsonElement pai = navegar(raiz, String.join(".", Arrays.copyOf(partes, partes.length - 1)));
        String ultima = partes[partes.length - 1];
        if (pai == null) return "caminho inexistente";
        if (pai.isJsonObject()) {
            pai.getAsJsonObject().add(ultima, novo);
        } else if (pai.isJsonArray()) {
            try {
                int i = Integer.parseInt(ultima);
                JsonArray a = pai.getAsJsonArray();
                // An index equal to the size appends. With three elements, index 3 adds a fourth.
                if (i == a.size()) a.add(novo);
                else if (i >= 0 && i < a.size()) a.set(i, novo);
                else return "índice fora";
            } catch (NumberFormatException e) {
                return "índice inválido";
            }
        } else {
            return "caminho não é objeto/lista";
        }
        // partes[1] matters only for viloes. For geral and economia it is a field name that gravar
        // ignores. A first part other than geral, economia or viloes is added to the draft but
        // never read by publicar.
        return publicar(raiz, salvar, partes[0], partes.length > 1 ? partes[1] : "");
    }

    /** Substitui um ARQUIVO inteiro do rascunho por um JSON novo ("geral"|"economia"|"viloes.<id>"). */
    public static synchronized String definirArquivo(String arquivo, String json, boolean salvar) {
        if (arquivo == null) return "arquivo vazio";
        JsonElement novo;
        try {
            novo = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return "JSON inválido: " + e.getMessage();
        }
        JsonObject raiz = arvore(atual);
        String[] partes = arquivo.split("\\.");
        if (partes.length == 1 && (partes[0].equals("geral") || partes[0].equals("economia"))) {
            raiz.add(partes[0], novo);
        } else if (partes.length == 2 && partes[0].equals("viloes")) {
            // The definition's own id decides its key in publicar and the file that gravar
            // writes.
            raiz.getAsJsonObject("viloes").add(partes[1], novo);
        } else {
            return "arquivo desconhecido (geral | economia | viloes.<id>)";
        }
        return publicar(raiz, salvar, partes[0], partes.length > 1 ? partes[1] : "");
    }

    /** Desserializa o rascunho, normaliza TUDO, valida e publica (e grava, se pedido). */
    private static String publicar(JsonObject raiz, boolean salvar, String arquivo, String vilaoId) {
        try {
            // A geral or economia set to null comes back from Gson as null and throws here. The
            // exception is caught below, so nothing is published.
            TmConfigGeral geral = GSON.fromJson(raiz.get("geral"), TmConfigGeral.class).normalizar();
            TmConfigEconomia eco = GSON.fromJson(raiz.get("economia"), TmConfigEconomia.class).normalizar();
            Map<String, VilaoDef> viloes = new LinkedHashMap<>();
            String idGravado = vilaoId;
            for (Map.Entry<String, JsonElement> e : raiz.getAsJsonObject("viloes").entrySet()) {
                // A JSON null entry removes that villain.
                if (e.getValue() == null || e.getValue().isJsonNull()) continue;
                VilaoDef d = GSON.fromJson(e.getValue(), VilaoDef.class);
                if (d == null) continue;
                if (d.id == null || d.id.isBlank()) d.id = e.getKey();
                d.normalizar();
                String erro = validar(d);
                // Unlike carregar, a single invalid villain rejects the whole draft and nothing is
                // published.
                if (!erro.isEmpty()) return d.id + ": " + erro;
                viloes.put(d.id, d);
                if (arquivo.equals("viloes") && e.getKey().equals(vilaoId)) idGravado = d.id;
            }
            if (viloes.isEmpty()) return "nenhum vilão válido";
            Retrato r = new Retrato(geral, eco, Collections.unmodifiableMap(viloes));
            // The file is written before the swap, so a failed write leaves atual as it was.
            if (salvar) {
                gravar(r, arquivo, idGravado);
                if (!idGravado.equals(vilaoId)) gravar(r, arquivo, vilaoId);
            }
            atual = r;
            return "";
        } catch (IOException | RuntimeException falha) {
            return String.valueOf(falha.getMessage());
        }
    }

    private static void gravar(Retrato r, String arquivo, String vilaoId) throws IOException {
        Path dir = pasta();
        Files.createDirectories(dir.resolve("viloes"));
        // Only the file named by the edit is written.
        if (arquivo.equals("geral")) {
            Files.writeString(dir.resolve("geral.json"), GSON.toJson(r.geral()), StandardCharsets.UTF_8);
        } else if (arquivo.equals("economia")) {
            Files.writeString(dir.resolve("economia.json"), GSON.toJson(r.economia()), StandardCharsets.UTF_8);
        } else if (arquivo.equals("viloes") && !vilaoId.isBlank()) {
            Path arq = dir.resolve("viloes").resolve(vilaoId + ".json");
            VilaoDef d = r.vilao(vilaoId);
            // A villain missing from the retrato has its file deleted.
            if (d == null) Files.deleteIfExists(arq);
            else Files.writeString(arq, GSON.toJson(d), StandardCharsets.UTF_8);
        }
    }

    /** Publica um retrato já montado, sem gravar em disco. */
    public static void usar(Retrato r) {
        // A null argument is ignored.
        if (r != null) atual = r;
    }
}
