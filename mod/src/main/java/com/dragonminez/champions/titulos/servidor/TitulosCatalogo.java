package com.dragonminez.champions.titulos.servidor;

import com.dragonminez.champions.titulos.comum.TituloCategoria;
import com.dragonminez.champions.titulos.comum.TituloDef;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Catálogo de títulos lido de {@code config/dragonminez/titulos/}. O arquivo de fábrica
 * ({@code /data/dragonminez/titulos/titulos_padrao.json} no mod) é gravado quando
 * {@code titulos.json} ainda não existe. Se a leitura falhar, o que já está em memória continua.
 */
public final class TitulosCatalogo {

    private TitulosCatalogo() {}

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Ids legados da categoria {@code torneios}. */
    public static final String CAMPEAO_TENKAICHI = "campeao_tenkaichi";
    public static final String CAMPEAO_COMUNIDADE = "campeao_comunidade";

    /** Dourado/prata dos títulos legados; o dourado também é a cor para cor inválida. */
    public static final int OURO = 0xEBC568;
    public static final int PRATA = 0xA9C8E8;

    static final String FABRICA = "/data/dragonminez/titulos/titulos_padrao.json";

    /** Árvore de fábrica em cache: os títulos padrão vêm do JSON do mod. */
    private static volatile JsonObject fabrica;

    /** Configuração geral do sistema de títulos (bloco "geral" do arquivo). */
    public record Geral(boolean equiparPrimeiro, boolean avisoChat, boolean anunciarLendario, boolean feitos) {
        /**
         * These match the defaults `estado` uses for missing keys in `geral`.
         */
        static final Geral PADRAO = new Geral(true, false, true, true);
    }

    /** Snapshot completo do arquivo atual. Leituras pegam um snapshot consistente. */
    public record Estado(Map<String, TituloDef> ativos, Map<String, TituloDef> desligados,
        List<TituloCategoria> categorias, Map<String, TitulosGatilho> gatilhos,
        Map<String, List<String>> porEvento, Geral geral) {}

    /**
     * The factory is parsed when the class loads. Its errors are discarded.
     */
    private static volatile Estado atual = estado(fabrica(), new ArrayList<>());
    private static volatile Path pasta;
    private static volatile String ultimoErro = "";

    /** Catálogo ativo do carregamento atual. */
    public static Map<String, TituloDef> catalogo() { return atual.ativos(); }

    public static Estado estado() { return atual; }

    public static TituloDef def(String id) {
        // Keys are stored trimmed and lowercase, so lookups normalize the same way.
        return id == null ? null : atual.ativos().get(id.trim().toLowerCase(java.util.Locale.ROOT));
    }

    public static TitulosGatilho gatilho(String id) {
        return id == null ? null : atual.gatilhos().get(id.trim().toLowerCase(java.util.Locale.ROOT));
    }

    public static List<String> comEvento(String evento) {
        // The event name is not normalized and must match the file exactly.
        return atual.porEvento().getOrDefault(evento, java.util.List.of());
    }

    public static List<TituloCategoria> categorias() { return atual.categorias(); }

    public static Geral geral() { return atual.geral(); }

    /** Último problema de carregamento (vazio = ok). */
    public static String ultimoErro() { return ultimoErro; }

    public static Path pasta() {
        Path p = pasta;
        // Resolved lazily. `usarPasta(null)` makes the next call fall back to the config
        // directory.
        if (p == null) {
            p = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("titulos");
            pasta = p;
        }
        return p;
    }

    /** Troca o diretório do catálogo. */
    public static void usarPasta(Path dir) {
        pasta = dir;
    }

    /** Árvore de fábrica embutida no mod (cópia segura de mutação). */
    public static JsonObject fabrica() {
        JsonObject f = fabrica;
        // Callers get a deep copy, because the merge and the complements edit the tree they
        // receive. Two first calls at once may both parse the resource.
        if (f != null) return f.deepCopy();
        try (InputStream in = TitulosCatalogo.class.getResourceAsStream(FABRICA)) {
            if (in != null) {
                f = JsonParser.parseString(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                    .getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("[Titulos] fábrica ilegível: {}", e.toString());
        }
        if (f == null) {
            // Último recurso (jar sem o recurso): mantém os legados em memória.
            f = paraJson(legado());
        }
        // The fallback is cached too, so a missing resource is not looked up again.
        fabrica = f;
        return f.deepCopy();
    }

    /** Fábrica parseada (ativos + desligados). */
    public static Map<String, TituloDef> padrao() {
        // Parse errors in the factory are discarded. Active and disabled ids never overlap,
        // because the parse rejects repeats.
        Estado e = estado(fabrica(), new ArrayList<>());
        var todos = new LinkedHashMap<>(e.ativos());
        todos.putAll(e.desligados());
        return Collections.unmodifiableMap(todos);
    }

    /** Os dois legados do Tenkaichi — SÓ como último recurso se o jar vier sem a fábrica. */
    private static List<TituloDef> legado() {
        return List.of(
            new TituloDef(CAMPEAO_TENKAICHI,
                Map.of("pt_br", "Campeão do Tenkaichi Budokai", "en_us", "Tenkaichi Budokai Champion"),
                Map.of("pt_br", "Venceu um Torneio de Artes Marciais oficial do servidor."),
                OURO, (byte) 3, "torneios", Map.of(), Map.of(), false, true, 10, 0),
            new TituloDef(CAMPEAO_COMUNIDADE,
                Map.of("pt_br", "Campeão da Comunidade", "en_us", "Community Champion"),
                Map.of("pt_br", "Venceu um torneio organizado pela comunidade do servidor."),
                PRATA, (byte) 2, "torneios", Map.of(), Map.of(), false, true, 20, 0)
        );
    }

    /** O que uma mesclagem decidiria gravar (não grava nada). */
    record Oferta(Set<String> ja, boolean mudouArquivo, boolean mudouMarca) {
        /**
         * True also when only the marker needs writing, with the file itself unchanged.
         */
        boolean pendente() { return mudouArquivo || mudouMarca; }
    }

    /**
     * Acrescenta ao JSON as seções "geral"/"categorias" que faltam, os títulos novos da
     * fábrica e os campos novos da fábrica em títulos que já existem no arquivo — só o que
     * ainda não foi listado em {@code .padroes} (marca por chave: {@code "id"} título inteiro,
     * {@code "campos14:id"} campos, {@code "ligarMv14:id"} religar título desligado).
     * Edita o JsonObject no lugar; não grava.
     */
    static Oferta mesclarNovos(Path arquivo, JsonObject json) throws IOException {
        Path marca = arquivo.resolveSibling(".padroes");
        Set<String> ja = new LinkedHashSet<>();
        if (Files.exists(marca)) {
            for (String l : Files.readAllLines(marca, java.nio.charset.StandardCharsets.UTF_8)) {
                if (!l.isBlank()) ja.add(l.trim());
            }
        } else {
            // Sem marca: o título legado do Tenkaichi conta como já tratado.
            ja.add("campeao_tenkaichi");
        }
        // A missing marker file alone makes the offer pending, so the first merge always writes
        // `.padroes` even when no title or field changes.
        boolean mudouMarca = !Files.exists(marca);
        boolean mudouArquivo = false;
        JsonObject padrao = fabrica();

        // Seções inteiras que o arquivo nem tem entram com o valor da fábrica.
        for (String secao : new String[]{"geral", "categorias"}) {
            if (!json.has(secao) && padrao.has(secao)) {
                json.add(secao, padrao.get(secao).deepCopy());
                mudouArquivo = true;
            }
        }

        JsonElement je = json.get("titulos");
        JsonArray lista = je != null && je.isJsonArray() ? je.getAsJsonArray() : null;
        JsonArray fab = padrao.getAsJsonArray("titulos");
        if (fab != null) {
            for (JsonElement t : fab) {
                if (!t.isJsonObject()) continue;
                JsonObject obj = t.getAsJsonObject();
                String id = texto(obj, "id").trim().toLowerCase(java.util.Locale.ROOT);
                if (id.isEmpty()) continue;
                JsonObject noArquivo = null;
                if (lista != null) {
                    // There is no break, so with duplicate ids in the file the last match is the
                    // one that gets edited.
                    for (JsonElement el : lista) {
                        if (el.isJsonObject()
                            && id.equals(texto(el.getAsJsonObject(), "id").trim().toLowerCase(java.util.Locale.ROOT))) {
                            noArquivo = el.getAsJsonObject();
                        }
                    }
                }
                // "ligarMv14:id" vive em chave separada da "id" e também liga quem já
                // existe desligado no arquivo.
                if (bool(obj, "ligarMv14", false) && !ja.contains("ligarMv14:" + id)) {
                    ja.add("ligarMv14:" + id);
                    mudouMarca = true;
                    if (noArquivo != null && !bool(noArquivo, "ativo", true)) {
                        noArquivo.addProperty("ativo", true);
                        mudouArquivo = true;
                    }
                }
                // Once an id is listed in the marker, it is never appended again. A factory title
                // the operator deleted from the file stays deleted.
                if (!ja.contains(id)) {
                    ja.add(id);
                    mudouMarca = true;
                    // Título de fábrica novo que o arquivo não tem entra inteiro.
                    if (lista != null && noArquivo == null) {
                        lista.add(obj.deepCopy());
                        mudouArquivo = true;
                        // o próprio título fala por todos os campos na marca
                        ja.add("campos14:" + id);
                        // Skips the per-field merge, since the whole title was just copied and its
                        // `campos14` key is already recorded.
                        continue;
                    }
                }
                String chaveCampos = "campos14:" + id;
                if (!ja.contains(chaveCampos)) {
                    ja.add(chaveCampos);
                    mudouMarca = true;
                    if (noArquivo != null) {
                        for (var campo : obj.entrySet()) {
                            // Only keys missing from the file's title are copied; values already
                            // in the file are never overwritten.
                            if (!noArquivo.has(campo.getKey())) {
                                noArquivo.add(campo.getKey(), campo.getValue().deepCopy());
                                mudouArquivo = true;
                            }
                        }
                    }
                }
            }
        }
        return new Oferta(ja, mudouArquivo, mudouMarca);
    }

    /**
     * {@code /titulos gravar}: aplica as novidades da fábrica no arquivo vivo.
     * Antes da escrita, o arquivo atual e a marca viram backup com o mesmo carimbo em {@code .bak-*}.
     * Não grava quando não há o que gravar (retorno explicando por quê). "" = gravado.
     */
    public static synchronized String gravarNovos() {
        Path arquivo = pasta().resolve("titulos.json");
        try {
            if (!Files.exists(arquivo)) {
                return "titulos.json não existe ainda (o próximo carregar cria o de fábrica)";
            }
            String conteudo = Files.readString(arquivo, java.nio.charset.StandardCharsets.UTF_8);
            JsonObject json;
            try {
                json = JsonParser.parseString(conteudo).getAsJsonObject();
            } catch (RuntimeException e) {
                return "titulos.json inválido (" + e.getMessage() + "): nada foi gravado";
            }
            Oferta s = mesclarNovos(arquivo, json);
            if (!s.pendente()) return "nada a gravar: o arquivo já tem tudo da fábrica";
            // The timestamp has one-second resolution. The file and marker backups share it so
            // they can be restored together. A second write within the same second replaces both
            // backups.
            String carimbo = java.time.LocalDateTime.now().format(
                java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            if (s.mudouArquivo()) {
                // This backs up the content read before the merge, not the edited tree.
                Files.writeString(arquivo.resolveSibling("titulos.json.bak-" + carimbo), conteudo,
                    java.nio.charset.StandardCharsets.UTF_8); // rollback completo: arquivo ANTES + marca abaixo
                gravar(arquivo, json);
            }
            if (s.mudouMarca()) {
                Path marca = arquivo.resolveSibling(".padroes");
                if (Files.exists(marca)) {
                    Files.copy(marca, arquivo.resolveSibling(".padroes.bak-" + carimbo),
                        StandardCopyOption.REPLACE_EXISTING);
                }
                // The marker is rewritten in full, one key per line with a trailing separator. The
                // keys read from disk are kept.
                Files.writeString(marca, String.join(System.lineSeparator(), s.ja())
                        + System.lineSeparator(), java.nio.charset.StandardCharsets.UTF_8);
            }
            return "";
        } catch (IOException | RuntimeException e) {
            return "não deu para gravar (" + e + ")";
        }
    }

    /** Relê o arquivo (ou recria o de fábrica se ainda não existe). "" = ok, senão o erro. */
    public static synchronized String carregar() {
        try {
            Path arquivo = pasta().resolve("titulos.json");
            boolean existe = Files.exists(arquivo);
            if (!existe) {
                JsonObject padrao = fabrica();
                gravar(arquivo, padrao);
                // Marca TUDO que a fábrica nasce com (títulos + campos) -> a mesclagem
                // não o oferece de novo.
                List<String> ids = new java.util.ArrayList<>();
                JsonArray fa = padrao.getAsJsonArray("titulos");
                if (fa != null) {
                    for (JsonElement el : fa) {
                        if (el.isJsonObject()) {
                            String id = texto(el.getAsJsonObject(), "id").trim().toLowerCase(java.util.Locale.ROOT);
                            ids.add(id);
                            ids.add("campos14:" + id);
                            if (bool(el.getAsJsonObject(), "ligarMv14", false)) ids.add("ligarMv14:" + id);
                        }
                    }
                }
                java.nio.file.Files.writeString(arquivo.resolveSibling(".padroes"),
                    String.join(System.lineSeparator(), ids) + System.lineSeparator(),
                    java.nio.charset.StandardCharsets.UTF_8);
            }
            List<String> erros = new java.util.ArrayList<>();
            // The file is read back even when it was just written, so a parse failure lands in the
            // catch and leaves the current state.
            JsonObject json = JsonParser.parseString(Files.readString(arquivo, java.nio.charset.StandardCharsets.UTF_8))
                .getAsJsonObject();
            if (existe) {
                try {
                    // The merge edits only the in-memory tree. A merge failure is logged and
                    // loading continues with whatever the tree holds at that point.
                    if (mesclarNovos(arquivo, json).pendente()) {
                        // Títulos/campos novos da fábrica valem só em memória; o arquivo fica
                        // intacto até o operador usar `/titulos gravar`.
                        LogUtils.getLogger().info("[Títulos] titulos.json não foi alterado: os títulos/campos"
                            + " novos da fábrica valem em memória. Para gravá-los no arquivo (com backup):"
                            + " /titulos gravar");
                    }
                } catch (IOException | RuntimeException e) {
                    LogUtils.getLogger().warn("[Títulos] não consegui mesclar os títulos novos de fábrica: {}",
                        e.toString());
                }
            }
            // O complemento da fauna/ranqueada vai na cópia que entra em memória,
            // a partir do titulos.json mesclado acima.
            com.dragonminez.champions.fauna.espaco.bestiario.FaunaTitulos.complementar(json);
            com.dragonminez.champions.ranqueada.servidor.RanqTitulos.complementar(json);
            // The state is replaced in one volatile write, and only after the whole parse
            // succeeds. A failure before this keeps the previous catalog.
            atual = estado(json, erros);
            ultimoErro = String.join("; ", erros);
            return "";
        } catch (IOException | RuntimeException e) {
            // `getMessage` may be null, which yields the text "null" instead of an empty string
            // that would read as success.
            ultimoErro = String.valueOf(e.getMessage());
            return ultimoErro;
        }
    }

    /** Usa um mapa de definições pronto, mantendo categorias e geral atuais (sem gatilhos). */
    public static void usar(Map<String, TituloDef> registrados) {
        if (registrados == null) return;
        // There are no triggers and no disabled titles, so no event reaches these definitions.
        atual = new Estado(Collections.unmodifiableMap(new LinkedHashMap<>(registrados)),
            java.util.Map.of(), atual.categorias(),
            java.util.Map.of(), java.util.Map.of(), atual.geral());
    }

    /** Usa o JSON informado direto (sem I/O), já atualizando o estado. */
    public static void usar(JsonObject json, List<String> erros) {
        // `erros` must not be null; the parse adds to it on any bad entry, or when `json` is null.
        atual = estado(json, erros);
    }

    /** Parse puro, só os títulos ativos. */
    public static Map<String, TituloDef> deJson(JsonObject json, List<String> erros) {
        return estado(json, erros).ativos();
    }

    /** Parse puro do arquivo inteiro: definições, categorias, geral e gatilhos. */
    public static Estado estado(JsonObject json, List<String> erros) {
        LinkedHashMap<String, TituloDef> ativos = new LinkedHashMap<>();
        LinkedHashMap<String, TituloDef> desligados = new LinkedHashMap<>();
        LinkedHashMap<String, TitulosGatilho> gatilhos = new LinkedHashMap<>();
        LinkedHashMap<String, List<String>> porEvento = new LinkedHashMap<>();
        List<TituloCategoria> categorias = new ArrayList<>();
        Geral geral = Geral.PADRAO;

        // `geral` must be parsed before the titles, because `feitos` decides which triggers get
        // registered below.
        if (json != null && json.get("geral") != null && json.get("geral").isJsonObject()) {
            JsonObject g = json.getAsJsonObject("geral");
            geral = new Geral(bool(g, "equiparPrimeiro", true), bool(g, "avisoChat", false),
                bool(g, "anunciarLendario", true), bool(g, "feitos", true));
        }
        JsonElement cats = json == null ? null : json.get("categorias");
        if (cats != null && cats.isJsonArray()) {
            for (JsonElement el : cats.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String id = texto(o, "id").trim().toLowerCase(java.util.Locale.ROOT);
                // Category ids are 1–24 characters from `[a-z0-9_]`, and an empty id fails the
                // check. Title ids below allow up to 48.
                if (!id.matches("[a-z0-9_]{1,24}")) {
                    erros.add("categoria com id inválido: '" + id + "'");
                    continue;
                }
                categorias.add(new TituloCategoria(id, mapa(o, "nomes"), inteiro(o, "ordem")));
            }
        }
        // The sort is stable, so categories with equal `ordem` keep their file order.
        categorias.sort(Comparator.comparingInt(TituloCategoria::ordem));

        JsonElement lista = json == null ? null : json.get("titulos");
        if (lista == null || !lista.isJsonArray()) {
            erros.add("titulos.json sem a lista \"titulos\"");
        } else {
            for (JsonElement el : lista.getAsJsonArray()) {
                if (!el.isJsonObject()) continue;
                JsonObject o = el.getAsJsonObject();
                String id = texto(o, "id").trim().toLowerCase(java.util.Locale.ROOT);
                if (!id.matches("[a-z0-9_]{1,48}")) {
                    erros.add("título com id inválido: '" + id + "'");
                    continue;
                }
                // The first occurrence wins across active and disabled titles. Later repeats are
                // reported and skipped.
                if (ativos.containsKey(id) || desligados.containsKey(id)) {
                    erros.add("título repetido: " + id);
                    continue;
                }
                Map<String, String> nomes = mapa(o, "nomes");
                if (nomes.isEmpty()) {
                    erros.add(id + ": sem nomes");
                    continue;
                }
                com.dragonminez.champions.titulos.servidor.TitulosGatilho g =
                    com.dragonminez.champions.titulos.servidor.TitulosGatilho.de(o.get("gatilho"), id, erros);
                // A title without a trigger has goal 0.
                int goal = g == null ? 0 : g.quantidade();
                String categoria = texto(o, "categoria");
                TituloDef def = new TituloDef(id, nomes, mapa(o, "descricoes"),
                    cor(o.get("cor")), (byte) Math.max(0, Math.min(3, inteiro(o, "raridade"))),
                    categoria.isBlank() ? "especiais" : categoria,
                    mapa(o, "curto"), mapa(o, "comoObter"),
                    bool(o, "secreto", false), bool(o, "listado", true),
                    inteiro(o, "ordem"), goal);
                if (!bool(o, "ativo", true)) {
                    desligados.put(id, def);
                    continue;
                }
                ativos.put(id, def);
                // Título ativo com gatilho entra no motor: titulo_vezes sempre passa,
                // o resto só com feitos ligados.
                if (g != null && (geral.feitos() || g.evento().equals("titulo_vezes"))) {
                    gatilhos.put(id, g);
                    porEvento.computeIfAbsent(g.evento(), k -> new ArrayList<>()).add(id);
                }
            }
        }
        // The per-event lists are frozen so the snapshot cannot change after publishing.
        for (var e : porEvento.entrySet()) e.setValue(List.copyOf(e.getValue()));
        return new Estado(Collections.unmodifiableMap(ativos), Collections.unmodifiableMap(desligados),
            List.copyOf(categorias), Collections.unmodifiableMap(gatilhos),
            Collections.unmodifiableMap(porEvento), geral);
    }

    /** Serializa as definições no formato do arquivo (id, nomes, descrições, cor, raridade, categoria, ordem). */
    public static JsonObject paraJson(Collection<TituloDef> defs) {
        JsonObject raiz = new JsonObject();
        // The parse ignores `_ajuda`.
        raiz.addProperty("_ajuda", "Títulos dos jogadores. Cor em RGB (\"#EBC568\"), raridade 0 (comum) a 3 (lendário). Depois de editar: /titulos recarregar.");
        JsonArray arr = new JsonArray();
        for (TituloDef d : defs) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id());
            JsonObject nomes = new JsonObject();
            d.nomes().forEach(nomes::addProperty);
            o.add("nomes", nomes);
            JsonObject desc = new JsonObject();
            d.descricoes().forEach(desc::addProperty);
            o.add("descricoes", desc);
            // Only these fields are written. `curto`, `comoObter`, `secreto`, `listado`, `gatilho`
            // and `ativo` fall back to their defaults on reread. For example, 0xEBC568 is written
            // as `"#EBC568"`.
            o.addProperty("cor", String.format(Locale.ROOT, "#%06X", d.cor() & 0xFFFFFF));
            o.addProperty("raridade", d.raridade());
            o.addProperty("categoria", d.categoria());
            o.addProperty("ordem", d.ordem());
            arr.add(o);
        }
        raiz.add("titulos", arr);
        return raiz;
    }

    // --- leitores tolerantes (entrada na mão: nunca exceção) ---

    private static String texto(JsonObject o, String chave) {
        try {
            JsonElement e = o.get(chave);
            // A number comes back as its text. An object or array throws and yields "".
            return e == null || e.isJsonNull() ? "" : e.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static int inteiro(JsonObject o, String chave) {
        try {
            JsonElement e = o.get(chave);
            // Non-numeric text falls back to 0.
            return e == null || e.isJsonNull() ? 0 : e.getAsInt();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static boolean bool(JsonObject o, String chave, boolean padrao) {
        try {
            JsonElement e = o.get(chave);
            // A string other than "true" reads as false, not as the default. Only objects and
            // arrays, which throw, give the default.
            return e == null || e.isJsonNull() ? padrao : e.getAsBoolean();
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    private static Map<String, String> mapa(JsonObject o, String chave) {
        LinkedHashMap<String, String> mapa = new LinkedHashMap<>();
        JsonElement e = o.get(chave);
        if (e == null || !e.isJsonObject()) return mapa;
        for (var p : e.getAsJsonObject().entrySet()) {
            try {
                if (!p.getValue().isJsonNull()) {
                    // Language keys are lowercased, so "PT_BR" becomes "pt_br". Keys that collide
                    // after lowercasing keep the last value.
                    mapa.put(p.getKey().toLowerCase(java.util.Locale.ROOT), p.getValue().getAsString());
                }
            } catch (RuntimeException ignored) {
                // valor que não vira texto: a entrada é ignorada
            }
        }
        return mapa;
    }

    /** Cor em "#RRGGBB", "0xRRGGBB", "RRGGBB" ou número. Inválida = dourado. */
    static int cor(JsonElement e) {
        if (e == null || e.isJsonNull()) return OURO;
        try {
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                // Numbers are masked to 24 bits, so -1 becomes 0xFFFFFF.
                return e.getAsInt() & 0xFFFFFF;
            }
            String s = e.getAsString().trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
            // Hex wider than six digits is masked, so "1FFFFFF" becomes 0xFFFFFF. Text beyond the
            // int range, such as "FFFFFFFF", throws and gives gold.
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (RuntimeException e2) {
            return OURO;
        }
    }

    /** Escrita atômica (temporário + move). */
    static void gravar(Path arquivo, JsonObject json) throws IOException {
        Files.createDirectories(arquivo.getParent());
        // The temporary file sits in the same directory, which lets the move stay on one file
        // system.
        Path tmp = arquivo.resolveSibling(arquivo.getFileName() + ".tmp");
        Files.writeString(tmp, GSON.toJson(json) + "\n", java.nio.charset.StandardCharsets.UTF_8);
        try {
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // Used when the file system refuses an atomic move. The replace still happens, but not
            // atomically.
            Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
