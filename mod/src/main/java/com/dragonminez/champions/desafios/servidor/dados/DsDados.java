/*
 * Loads the challenge data from JSON files in the server config folder and publishes it as one
 * immutable Retrato held in a volatile field. When a file is missing, the default bundled in the
 * jar is copied into the folder first. carregar reads the fixed files, then the rift and
 * last-stand files, then the boss files they reference, and passes the whole map to montar, which
 * parses each part, runs the integrity checks and deep-copies the raw JSON. valor reads any value
 * by a path made of a file name plus dot-separated keys. definirValor edits copies of the current
 * files and swaps in a freshly built Retrato. Both writers are synchronized and share the version
 * counter.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.dragonminez.champions.desafios.comum.DsTempos;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Lê {@code config/dragonminez/desafios/*.json} (os defaults vêm no próprio jar e são copiados
 * para a pasta quando o arquivo ainda não existe), valida o conjunto, monta o {@link Retrato}
 * imutável e expõe leitura e escrita de valores JSON por caminho.
 */
public final class DsDados {
    private DsDados() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Pretty-printed output is used only when definirValor saves a file, so saved files stay
     * readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Os arquivos fixos esperados na pasta do servidor. */
    public static final List<String> FIXOS = List.of("geral", "economia", "encontros", "mutadores",
            "afixos", "bencaos", "dadivas", "powerups");
    /** Os rifts padrão, copiados do jar quando ainda não existem na pasta. */
    public static final List<String> RIFTS = List.of("rifts/rift_1", "rifts/rift_2", "rifts/rift_3",
            "rifts/rift_4", "rifts/rift_5");
    public static final List<String> LAST_STANDS = List.of("laststand/sobrevivencia_1", "laststand/sobrevivencia_2",
            "laststand/sobrevivencia_3", "laststand/sobrevivencia_4", "laststand/sobrevivencia_5");

    /**
     * O conjunto lido e validado. Imutável e substituído inteiro a cada carregamento ou alteração,
     * para nunca se ler um conjunto pela metade.
     *
     * @param arquivos cópia de todos os JSONs lidos da pasta, usada pelo acesso por caminho;
     * @param erros    problemas de leitura e de integridade (ex.: chefe referenciado que não existe); um
     *                 conjunto é montado mesmo com erros.
     */
    public record Retrato(
            DsGeral geral,
            DsEconomiaDef economia,
            Map<String, DsRiftDef> rifts,
            Map<String, DsLastStandDef> lastStands,
            Map<String, DsEncontroDef> encontros,
            Map<String, DsMutadorDef> mutadores,
            Map<String, DsAfixoDef> afixos,
            Map<String, DsBencaoDef> bencaos,
            Map<String, DsDadivaDef> dadivas,
            Map<String, DsPowerupDef> powerups,
            Map<String, JsonObject> chefes,
            Map<String, JsonObject> arquivos,
            List<String> erros,
            long versao) {

        /**
         * The lookups below key rifts and last stands by their arena, not by file name, and return
         * null for a null or unknown key.
         */
        @Nullable
        public DsRiftDef rift(String arena) { return arena == null ? null : rifts.get(arena); }
        @Nullable
        public DsLastStandDef lastStand(String arena) { return arena == null ? null : lastStands.get(arena); }
        @Nullable
        public DsEncontroDef encontro(String tipo) { return tipo == null ? null : encontros.get(tipo); }

        @Nullable
        public JsonObject chefe(String id) {
            // Returns a deep copy so a caller that edits the boss JSON cannot change the shared,
            // published map.
            var obj = id == null ? null : chefes.get(id);
            return obj == null ? null : obj.deepCopy();
        }

        /**
         * The data is still usable when this is false; the errors only report what is missing or
         * inconsistent.
         */
        public boolean ok() { return erros.isEmpty(); }
    }

    /**
     * Starts as an empty set at version 0, built from an empty map so geral and economia hold
     * their PADRAO values, so retrato() never returns null before the first load.
     */
    private static volatile Retrato atual = montar(Map.of(), 0);
    /**
     * Only changed inside the synchronized carregar and definirValor, so each published Retrato
     * gets a higher version than the one before.
     */
    private static long versoes = 0;

    public static Retrato retrato() { return atual; }

    /** A pasta do servidor. */
    public static Path pasta() {
        // Resolved against the game directory, so it becomes
        // <gamedir>/config/dragonminez/desafios.
        return FMLPaths.GAMEDIR.get().resolve("config/dragonminez/desafios");
    }

    // ===================================================================
    // Carregamento
    // ===================================================================

    /**
     * Lê tudo, valida e publica o novo retrato. O retrato anterior só é substituído pelo novo já
     * montado. Retorna o resumo do carregamento.
     */
    public static synchronized String carregar() {
        Path pasta = pasta();
        Map<String, JsonObject> arquivos = new LinkedHashMap<>();
        List<String> erros = new ArrayList<>();
        try {
            // A failure here is recorded instead of thrown; the reads below will then fail on
            // their own and add their messages as well.
            Files.createDirectories(pasta);
        } catch (IOException e) {
            erros.add("pasta: " + e.getMessage());
        }

        for (String fixo : FIXOS) {
            ler(pasta, fixo, arquivos, erros);
        }
        // Rifts e arcos: os padrão mais os que existirem nas subpastas.
        Set<String> rifts = new LinkedHashSet<>(RIFTS);
        // Linked sets keep the defaults first and drop duplicates, so a default rift that also
        // exists on disk is read only once.
        Set<String> arcos = new LinkedHashSet<>(LAST_STANDS);
        rifts.addAll(listar(pasta, "rifts"));
        arcos.addAll(listar(pasta, "laststand"));
        for (String rift : rifts) {
            ler(pasta, rift, arquivos, erros);
        }
        for (String arco : arcos) {
            ler(pasta, arco, arquivos, erros);
        }
        // Chefes referenciados pelos rifts/arcos + qualquer chefes/*.json presente na pasta.
        Set<String> chefes = new LinkedHashSet<>(chefesReferenciados(arquivos));
        chefes.addAll(listar(pasta, "chefes"));
        for (String chefe : chefes) {
            // Referenced ids come bare (e.g. "goku") while listar already returns "chefes/goku",
            // so the prefix is added only when missing.
            ler(pasta, chefe.startsWith("chefes/") ? chefe : "chefes/" + chefe, arquivos, erros);
        }

        // Os tiers altos vêm do geral.json.
        aplicarTiersAltos(arquivos);

        // The counter goes up even when the load has errors, so every reload gets a new version.
        Retrato novo = montar(arquivos, ++versoes);
        // Read errors collected here are not known to montar, so they are placed ahead of its
        // integrity errors in a rebuilt Retrato that has the same contents.
        if (!erros.isEmpty()) {
            // Problemas de leitura entram junto dos de integridade, no mesmo lugar.
            List<String> todos = new ArrayList<>(erros);
            todos.addAll(novo.erros());
            novo = new Retrato(novo.geral(), novo.economia(), novo.rifts(), novo.lastStands(), novo.encontros(),
                    novo.mutadores(), novo.afixos(), novo.bencaos(), novo.dadivas(), novo.powerups(),
                    novo.chefes(), novo.arquivos(), List.copyOf(todos), novo.versao());
        }
        // Published in one assignment, so readers see either the old set or the complete new one.
        atual = novo;
        String resumo = resumo(novo);
        if (novo.ok()) {
            LOG.info("[Desafios] dados: {}", resumo);
        } else {
            LOG.warn("[Desafios] dados com {} problema(s): {}", novo.erros().size(), String.join(" | ", novo.erros()));
        }
        return resumo;
    }

    /** Recarrega os dados; o mesmo que {@link #carregar()}. */
    public static String recarregar() {
        return carregar();
    }

    /** Define quais tiers são "altos" a partir do {@code geral.json}. */
    private static void aplicarTiersAltos(Map<String, JsonObject> arquivos) {
        DsTempos.definirAltos(DsGeral.tiersAltos(arquivos.get("geral")));
    }

    /**
     * Example output: "ok v3: 5 rifts, 5 arcos, ..."; with problems it starts with the error
     * count, such as "2 erro(s) v3: ...".
     */
    public static String resumo(Retrato r) {
        return (r.ok() ? "ok" : r.erros().size() + " erro(s)") + " v" + r.versao()
                + ": " + r.rifts().size() + " rifts, " + r.lastStands().size() + " arcos, "
                + r.encontros().size() + " encontros, " + r.mutadores().size() + " mutadores, "
                + r.afixos().size() + " afixos, " + r.bencaos().size() + " bencaos, "
                + r.dadivas().size() + " dadivas, " + r.powerups().size() + " powerups, "
                + r.chefes().size() + " chefes";
    }

    // ===================================================================
    // I/O de arquivos
    // ===================================================================

    private static void ler(Path pasta, String nome, Map<String, JsonObject> arquivos, List<String> erros) {
        // The name may include a subfolder, such as "rifts/rift_1", which maps to
        // rifts/rift_1.json under the folder.
        Path arquivo = pasta.resolve(nome + ".json");
        try {
            if (!Files.exists(arquivo)) {
                // Arquivo ausente: copia o default do jar para a pasta.
                String padrao = recurso(nome);
                if (padrao == null) {
                    // A missing file with no bundled default is not an error; that file simply
                    // stays out of the map.
                    return; // sem default no jar: nada a ler.
                }
                // Creates the subfolder, such as rifts/ or chefes/, before writing the default
                // copy.
                Files.createDirectories(arquivo.getParent());
                Files.writeString(arquivo, padrao, StandardCharsets.UTF_8);
            }
            // An empty file parses to a JSON null, which the check below reports as not being an
            // object.
            JsonElement el = JsonParser.parseString(Files.readString(arquivo, StandardCharsets.UTF_8));
            if (el == null || !el.isJsonObject()) {
                erros.add(nome + ": não é um objeto JSON");
                return;
            }
            arquivos.put(nome, el.getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            erros.add(nome + ": " + e.getMessage());
        }
    }

    @Nullable
    public static String recurso(String nome) {
        // Defaults are looked up on the classpath under the same relative name; a missing resource
        // or a read failure both give null.
        try (InputStream in = DsDados.class.getResourceAsStream("/data/dragonminez/desafios/" + nome + ".json")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Os arquivos de uma subpasta (rifts/laststand/chefes), como {@code rifts/rift_1}. */
    private static List<String> listar(Path pasta, String sub) {
        Path dir = pasta.resolve(sub);
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(dir)) {
            // Names are sorted so the load order does not depend on the order the file system
            // lists them. Example: rift_7.json becomes "rifts/rift_7".
            return s.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .sorted()
                    .map(n -> sub + "/" + n.substring(0, n.length() - ".json".length()))
                    .toList();
        } catch (IOException e) {
            // A listing failure yields no extra files and adds no error, so only the defaults and
            // referenced bosses are read.
            return List.of();
        }
    }

    /** Os ids válidos de todos os chefes referenciados por rifts e arcos. */
    private static Set<String> chefesReferenciados(Map<String, JsonObject> arquivos) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, JsonObject> e : arquivos.entrySet()) {
            if (e.getKey().startsWith("rifts/")) {
                // Each rift is parsed only to collect the boss references in its rooms; refs that
                // fail valido() are skipped, so no file is looked up for them.
                DsRiftDef rift = DsRiftDef.de("x", e.getValue());
                for (DsRiftDef.Sala sala : rift.salas()) {
                    for (DsChefeRef c : sala.todosChefes()) {
                        if (c.valido()) {
                            out.add(c.chefe());
                        }
                    }
                }
            } else if (e.getKey().startsWith("laststand/")) {
                DsLastStandDef arco = DsLastStandDef.de("x", e.getValue());
                for (DsChefeRef c : arco.todosChefes()) {
                    if (c.valido()) {
                        out.add(c.chefe());
                    }
                }
            }
        }
        return out;
    }

    // ===================================================================
    // Montagem + validação
    // ===================================================================

    /** Monta o retrato a partir do mapa de arquivos lidos. */
    public static Retrato montar(Map<String, JsonObject> arquivos, long versao) {
        List<String> erros = new ArrayList<>();
        // Missing geral or economia files fall back to their PADRAO values rather than producing
        // an error.
        DsGeral geral = arquivos.containsKey("geral") ? DsGeral.de(arquivos.get("geral")) : DsGeral.PADRAO;
        DsEconomiaDef economia = arquivos.containsKey("economia") ? DsEconomiaDef.de(arquivos.get("economia")) : DsEconomiaDef.PADRAO;

        Map<String, DsEncontroDef> encontros = new LinkedHashMap<>();
        for (var e : tabela(arquivos.get("encontros")).entrySet()) {
            encontros.put(e.getKey(), DsEncontroDef.de(e.getKey(), e.getValue()));
        }
        Map<String, DsMutadorDef> mutadores = new LinkedHashMap<>();
        for (var e : tabela(arquivos.get("mutadores")).entrySet()) {
            mutadores.put(e.getKey(), DsMutadorDef.de(e.getKey(), e.getValue()));
        }
        Map<String, DsAfixoDef> afixos = new LinkedHashMap<>();
        for (var e : tabela(arquivos.get("afixos")).entrySet()) {
            afixos.put(e.getKey(), DsAfixoDef.de(e.getKey(), e.getValue()));
        }
        Map<String, DsBencaoDef> bencaos = new LinkedHashMap<>();
        for (var e : tabela(arquivos.get("bencaos")).entrySet()) {
            bencaos.put(e.getKey(), DsBencaoDef.de(e.getKey(), e.getValue()));
        }
        Map<String, DsDadivaDef> dadivas = new LinkedHashMap<>();
        for (var e : tabela(arquivos.get("dadivas")).entrySet()) {
            dadivas.put(e.getKey(), DsDadivaDef.de(e.getKey(), e.getValue()));
        }
        Map<String, DsPowerupDef> powerups = new LinkedHashMap<>();
        for (var e : tabela(arquivos.get("powerups")).entrySet()) {
            powerups.put(e.getKey(), DsPowerupDef.de(e.getKey(), e.getValue()));
        }

        Map<String, JsonObject> chefes = new LinkedHashMap<>();
        Map<String, DsRiftDef> rifts = new LinkedHashMap<>();
        Map<String, DsLastStandDef> lastStands = new LinkedHashMap<>();
        for (var e : arquivos.entrySet()) {
            String full = e.getKey();
            // Takes the text after the first slash; for names with no slash, indexOf gives -1, so
            // the whole name is kept.
            String nome = full.substring(full.indexOf('/') + 1);
            if (full.startsWith("chefes/")) {
                // The key is taken from the file's "id" field, with the file name passed as the
                // fallback, so a boss file can be referenced by an id that differs from its file
                // name.
                chefes.put(DsJson.str(e.getValue(), "id", nome), e.getValue().deepCopy());
            } else if (full.startsWith("rifts/")) {
                DsRiftDef rift = DsRiftDef.de(nome, e.getValue());
                // Keyed by arena rather than file name: two rift files with the same arena leave
                // only the later one in the map.
                rifts.put(rift.arena(), rift);
            } else if (full.startsWith("laststand/")) {
                DsLastStandDef arco = DsLastStandDef.de(nome, e.getValue());
                lastStands.put(arco.arena(), arco);
            }
        }

        // Runs after every map is filled, because the checks compare references across encounters,
        // mutators and bosses.
        validar(rifts, lastStands, encontros, mutadores, chefes, erros);

        // A deep copy is kept so later edits to the caller's map cannot reach the published
        // Retrato; valor and definirValor work from this copy.
        Map<String, JsonObject> copia = new LinkedHashMap<>();
        for (var e : arquivos.entrySet()) {
            copia.put(e.getKey(), e.getValue().deepCopy());
        }
        return new Retrato(geral, economia,
                Collections.unmodifiableMap(rifts), Collections.unmodifiableMap(lastStands),
                Collections.unmodifiableMap(encontros), Collections.unmodifiableMap(mutadores),
                Collections.unmodifiableMap(afixos), Collections.unmodifiableMap(bencaos),
                Collections.unmodifiableMap(dadivas), Collections.unmodifiableMap(powerups),
                Collections.unmodifiableMap(chefes), Collections.unmodifiableMap(copia),
                List.copyOf(erros), versao);
    }

    /**
     * Turns a file whose top-level keys are ids into an id-to-object map. A null file gives an
     * empty map.
     */
    private static Map<String, JsonObject> tabela(@Nullable JsonObject obj) {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        if (obj == null) {
            return out;
        }
        for (var e : obj.entrySet()) {
            // Keys starting with "_" are skipped, as are values that are not objects. Example:
            // {"_nota": {...}, "fogo": {...}, "x": 3} keeps only "fogo".
            if (!e.getKey().startsWith("_") && e.getValue() != null && e.getValue().isJsonObject()) {
                out.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        return out;
    }

    /**
     * Checagem de integridade: rift/arco referenciando mutador, encontro ou chefe que não existe,
     * ou com número de ondas diferente de 10, é registrado como erro.
     */
    private static void validar(Map<String, DsRiftDef> rifts, Map<String, DsLastStandDef> lastStands,
                                Map<String, DsEncontroDef> encontros, Map<String, DsMutadorDef> mutadores,
                                Map<String, JsonObject> chefes, List<String> erros) {
        for (DsRiftDef rift : rifts.values()) {
            if (rift.salas().isEmpty()) {
                erros.add("rifts/" + rift.id() + ": sem salas");
            }
            for (DsRiftDef.Sala sala : rift.salas()) {
                // Os encontros só são conferidos se houver algum definido.
                if (!encontros.isEmpty()) {
                    for (String enc : rift.pool(sala).keySet()) {
                        if (!encontros.containsKey(enc)) {
                            erros.add("rifts/" + rift.id() + ": sala " + sala.etapa()
                                    + ": encontro '" + enc + "' sem encontros.json");
                        }
                    }
                }
                // Boss references are always checked, with no empty-map exception, because
                // carregar tries to read every referenced boss file; a boss that is still missing
                // here has no file on disk and no default in the jar.
                for (DsChefeRef chefe : sala.todosChefes()) {
                    if (!chefes.containsKey(chefe.chefe())) {
                        erros.add("rifts/" + rift.id() + ": sala " + sala.etapa()
                                + ": chefe '" + chefe.chefe() + "' sem chefes/" + chefe.chefe() + ".json");
                    }
                }
            }
            if (!mutadores.isEmpty()) {
                for (String mut : rift.mutadores().pool().keySet()) {
                    if (!mutadores.containsKey(mut)) {
                        erros.add("rifts/" + rift.id() + ": mutador '" + mut + "' sem mutadores.json");
                    }
                }
            }
        }
        for (DsLastStandDef stand : lastStands.values()) {
            // The wave count must be exactly 10; for example, a file with 9 waves is reported as
            // "9 ondas (o gabarito tem 10)".
            if (stand.ondas().size() != 10) {
                erros.add("laststand/" + stand.id() + ": " + stand.ondas().size()
                        + " ondas (o gabarito tem 10)");
            }
            for (DsChefeRef chefe : stand.todosChefes()) {
                if (!chefes.containsKey(chefe.chefe())) {
                    erros.add("laststand/" + stand.id() + ": chefe '" + chefe.chefe()
                            + "' sem chefes/" + chefe.chefe() + ".json");
                }
            }
            if (!mutadores.isEmpty()) {
                for (String mut : stand.mutadores().pool().keySet()) {
                    if (!mutadores.containsKey(mut)) {
                        erros.add("laststand/" + stand.id() + ": mutador '" + mut + "' sem mutadores.json");
                    }
                }
            }
        }
    }

    // ===================================================================
    // Acesso JSON por caminho
    // ===================================================================

    /**
     * Valor em {@code "<arquivo>.<chave>"} (ex.: {@code "rifts/rift_2.salas.2.pool.boss"}), serializado
     * em JSON; vazio se não existe. Lê da cópia dos arquivos do retrato atual.
     */
    public static String valor(String caminho) {
        // Reads the copy in the current Retrato, so the answer reflects any unsaved edits made by
        // definirValor.
        JsonElement el = navegar(atual.arquivos(), caminho);
        // Values are returned as compact JSON text. An absent path gives an empty string, while a
        // stored JSON null gives "null".
        return el == null ? "" : el.toString();
    }

    /**
     * Altera UM valor em {@code "<arquivo>.<chave>"}. Re-monta, valida e publica o retrato; com
     * {@code salvar}, grava o arquivo como JSON. Retorna string vazia se aplicou, ou o motivo se não.
     */
    public static synchronized String definirValor(String caminho, String jsonValor, boolean salvar) {
        if (caminho == null || caminho.isBlank()) {
            return "caminho_vazio";
        }
        // Example: "rifts/rift_2.salas.2.pool.boss" becomes {"rifts/rift_2", "salas.2.pool.boss"},
        // and "geral" becomes {"geral", ""}.
        String[] dividido = dividir(caminho);
        if (dividido == null) {
            return "arquivo_desconhecido";
        }
        // Edits go into deep copies, so a failure at any later step leaves the published set
        // untouched.
        Map<String, JsonObject> novos = new LinkedHashMap<>();
        for (var e : atual.arquivos().entrySet()) {
            novos.put(e.getKey(), e.getValue().deepCopy());
        }
        // An unknown boss file or a fixed file not yet loaded starts as an empty object, so the
        // path can create it.
        JsonObject raiz = novos.computeIfAbsent(dividido[0], k -> new JsonObject());
        JsonElement novo;
        try {
            // A null value is treated as the JSON literal null, which writes a JSON null at that
            // key.
            novo = JsonParser.parseString(jsonValor == null ? "null" : jsonValor);
        } catch (RuntimeException e) {
            return "json_invalido";
        }
        // An empty remainder means the whole file is replaced, so the new value has to be an
        // object.
        if (dividido[1].isEmpty()) {
            if (!novo.isJsonObject()) {
                return "raiz_precisa_ser_objeto";
            }
            novos.put(dividido[0], novo.getAsJsonObject());
        } else if (!escrever(raiz, dividido[1].split("\\."), novo)) {
            return "caminho_invalido";
        }
        aplicarTiersAltos(novos);
        // The new set is published before saving; if the write below fails, the edit stays live in
        // memory and the failure reason is returned.
        atual = montar(novos, ++versoes);
        if (salvar) {
            try {
                Path arquivo = pasta().resolve(dividido[0] + ".json");
                Files.createDirectories(arquivo.getParent());
                // Only the edited file is written, using its content from the edited map.
                Files.writeString(arquivo, GSON.toJson(novos.get(dividido[0])), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "nao_salvou: " + e.getMessage();
            }
        }
        return "";
    }

    /** Parte {@code "arquivo.resto.do.caminho"} em {arquivo, resto} pelo maior prefixo de arquivo conhecido. */
    @Nullable
    private static String[] dividir(String caminho) {
        String melhor = null;
        // Candidates are the loaded files plus all defaults, so paths into a default file not yet
        // on disk are also recognized.
        Set<String> conhecidos = new LinkedHashSet<>(atual.arquivos().keySet());
        conhecidos.addAll(FIXOS);
        conhecidos.addAll(RIFTS);
        conhecidos.addAll(LAST_STANDS);
        for (String nome : conhecidos) {
            // Matches the whole name or the name followed by a dot; the longest match wins, so a
            // file whose name contains a dot is chosen over a shorter name it starts with.
            if ((caminho.equals(nome) || caminho.startsWith(nome + "."))
                    && (melhor == null || nome.length() > melhor.length())) {
                melhor = nome;
            }
        }
        // Chefes ainda fora do conjunto: o arquivo é "chefes/<id>", até o primeiro ponto.
        if (melhor == null && caminho.startsWith("chefes/")) {
            int ponto = caminho.indexOf('.');
            // Example: "chefes/cell.vida" gives the file "chefes/cell"; with no dot, the whole
            // path is the file name.
            melhor = ponto < 0 ? caminho : caminho.substring(0, ponto);
        }
        if (melhor == null) {
            return null;
        }
        // The +1 skips the dot between the file name and the key path.
        return new String[]{melhor, caminho.length() > melhor.length() ? caminho.substring(melhor.length() + 1) : ""};
    }

    @Nullable
    private static JsonElement navegar(Map<String, JsonObject> arquivos, String caminho) {
        if (caminho == null) {
            return null;
        }
        String[] dividido = dividir(caminho);
        if (dividido == null) {
            return null;
        }
        JsonElement atual = arquivos.get(dividido[0]);
        // An empty remainder returns the whole file object.
        if (atual == null || dividido[1].isEmpty()) {
            return atual;
        }
        for (String parte : dividido[1].split("\\.")) {
            if (atual == null) {
                return null;
            }
            if (atual.isJsonObject()) {
                atual = atual.getAsJsonObject().get(parte);
            } else if (atual.isJsonArray()) {
                try {
                    // Array steps must be numeric indexes; a non-numeric or out-of-range index
                    // throws, and the catch turns that into null.
                    atual = atual.getAsJsonArray().get(Integer.parseInt(parte));
                } catch (RuntimeException e) {
                    return null;
                }
            } else {
                // A path that continues past a primitive value finds nothing.
                return null;
            }
        }
        return atual;
    }

    private static boolean escrever(JsonObject raiz, String[] partes, JsonElement valor) {
        JsonElement alvo = raiz;
        for (int i = 0; i < partes.length - 1; i++) {
            String parte = partes[i];
            if (alvo.isJsonObject()) {
                JsonObject obj = alvo.getAsJsonObject();
                // Missing steps are created as empty objects, and a primitive in the way is
                // replaced by one, so writing "a.b.c" into {"a": 1} gives {"a": {"b": {"c":
                // ...}}}.
                if (!obj.has(parte) || !(obj.get(parte).isJsonObject() || obj.get(parte).isJsonArray())) {
                    obj.add(parte, new JsonObject());
                }
                alvo = obj.get(parte);
            } else if (alvo.isJsonArray()) {
                JsonArray arr = alvo.getAsJsonArray();
                int idx;
                try {
                    idx = Integer.parseInt(parte);
                } catch (NumberFormatException e) {
                    return false;
                }
                // Array steps are never created or extended in the middle of a path; an index
                // outside the array fails the whole write.
                if (idx < 0 || idx >= arr.size()) {
                    return false;
                }
                alvo = arr.get(idx);
            } else {
                return false;
            }
        }
        String ultima = partes[partes.length - 1];
        if (alvo.isJsonObject()) {
            alvo.getAsJsonObject().add(ultima, valor);
            return true;
        }
        if (alvo.isJsonArray()) {
            try {
                int idx = Integer.parseInt(ultima);
                JsonArray arr = alvo.getAsJsonArray();
                if (idx >= 0 && idx < arr.size()) {
                    arr.set(idx, valor);
                    return true;
                }
                // An index equal to the size appends: with 3 items, "3" adds a fourth item, while
                // "4" fails.
                if (idx == arr.size()) {
                    arr.add(valor);
                    return true;
                }
                return false;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }
}
