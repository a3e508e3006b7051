package com.dragonminez.champions.bosses.config;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Catálogo dos pontos fixos do mundo usados pelo módulo de bosses, no arquivo
 * {@code pontos_publicos.json} (chave {@code "pontos"}). Cada ponto tem um id, uma chave
 * de idioma pro nome, uma dimensão, um destino, a lista de usos e a lista de vagas. O mesmo
 * ponto pode servir a vários usos.
 *
 * <p>Há uma cópia no jar em {@code data/dragonminez/bosses/} e, em runtime, uma cópia editável
 * em {@code config/dragonminez/}, criada no primeiro carregamento com o conteúdo do jar. Quem
 * manda é o arquivo da pasta de config. O campo {@code "versao"} da raiz compara o arquivo com o
 * do jar; um arquivo antigo roda com os pontos que lê e gera um aviso.
 *
 * <p>Cada ponto pode levar um campo {@code "ativo": false} pra ficar fora do sorteio sem
 * apagar o destino (ausente = ligado).
 */
public final class PontosPublicos {

    /** Uso: ponto de spawn de boss. */
    public static final String USO_BOSS = "boss";
    /** Uso: ponto de invasão. */
    public static final String USO_INVASAO = "invasao";
    /** Uso: ponto de patrulha. */
    public static final String USO_PATRULHA = "patrulha";
    /** Uso: ponto que marca um setor. */
    public static final String USO_SETOR = "setor";

    /** Caminho do resource do catálogo dentro do jar. */
    public static final String RECURSO = "/data/dragonminez/bosses/pontos_publicos.json";

    /** Nome do arquivo editável em config/dragonminez/. */
    public static final String ARQUIVO = "pontos_publicos.json";

    /**
     * Um ponto fixo do catálogo. {@code usos} e {@code vagas} vêm sem entradas vazias;
     * {@code ativo} false tira o ponto do sorteio.
     */
    public record Ponto(String id, String nomeKey, String dim, double x, double y, double z,
                         float yaw, List<String> usos, List<String> vagas, boolean ativo) {
        /** Ponto ativo. */
        public Ponto(String id, String nomeKey, String dim, double x, double y, double z,
                      float yaw, List<String> usos, List<String> vagas) {
            // A point built without "ativo" is always active, matching the file's default.
            this(id, nomeKey, dim, x, y, z, yaw, usos, vagas, true);
        }
    }

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("DMZ/Bosses");

    /** Catálogo lido e pronto; null = reler do arquivo no próximo acesso. */
    private static volatile List<Ponto> catalogo;

    /** Pasta de config alternativa; null usa a do FMLPaths. */
    private static Path pastaConfig;

    private PontosPublicos() {}

    /** Catálogo inteiro (ordem do arquivo, imutável). Lê o arquivo no primeiro acesso. */
    public static List<Ponto> todos() {
        // The volatile field is read once into a local, so a concurrent esquecer() between the
        // null check and the return can't make this method return null. Only the first reader
        // takes the lock.
        List<Ponto> c = catalogo;
        if (c != null) return c;
        synchronized (PontosPublicos.class) {
            // This is checked again under the lock so that two first callers don't both parse the
            // file. carregar never returns null, so this assignment ends lazy mode until the next
            // esquecer, definir(null) or definirPastaConfig.
            if (catalogo == null) catalogo = carregar();
            return catalogo;
        }
    }

    /** Pontos ativos com o uso numa dimensão; {@code dim} nulo/vazio considera todas. */
    public static List<Ponto> comUso(String uso, String dim) {
        List<Ponto> saida = new ArrayList<>();
        for (Ponto p : todos()) {
            // The dimension must equal the point's dim string exactly.
            if (p.ativo() && temUso(p, uso) && (dim == null || dim.isEmpty() || dim.equals(p.dim()))) {
                saida.add(p);
            }
        }
        return saida;
    }

    /** Ponto pelo id, ou null. */
    public static Ponto porId(String id) {
        if (id == null) return null;
        for (Ponto p : todos()) {
            if (id.equals(p.id())) return p;
        }
        return null;
    }

    /** Sorteia um ponto ativo com o uso numa dimensão; sem Random, usa um novo. */
    public static Ponto sortear(String uso, String dim, Random r) {
        return sortearDe(comUso(uso, dim), r);
    }

    /**
     * Sorteia um ponto ativo com o uso na dimensão do nível, só entre os pontos dentro da
     * borda do mundo. Null sem nível.
     */
    public static Ponto sortear(String uso, ServerLevel nivel, Random r) {
        if (nivel == null) return null;
        String dim = nivel.m_46472_().m_135782_().toString();
        return sortearDe(dentroDaBorda(comUso(uso, dim), nivel), r);
    }

    /** Filtra os pontos que estão dentro da borda do mundo do nível. */
    public static List<Ponto> dentroDaBorda(List<Ponto> pontos, ServerLevel nivel) {
        List<Ponto> saida = new ArrayList<>();
        for (Ponto p : pontos) {
            // Only x and z are tested against the border; y plays no part.
            if (nivel.m_6857_().m_156093_(p.x(), p.z())) saida.add(p);
        }
        return saida;
    }

    /** Sorteio puro sobre uma lista (sem reler o catálogo). */
    public static Ponto sortearDe(List<Ponto> pontos, Random r) {
        if (pontos == null || pontos.isEmpty()) return null;
        return pontos.get((r == null ? new Random() : r).nextInt(pontos.size()));
    }

    /** True quando o ponto tem o uso (lista {@code usos}); uso nulo/vazio aceita qualquer ponto. */
    public static boolean temUso(Ponto p, String uso) {
        // The match is exact and case-sensitive against the trimmed entries from the file.
        return uso == null || uso.isEmpty() || p.usos().contains(uso);
    }

    /** Relê o catálogo agora (cai no do jar se o arquivo não existir ou não puder ser lido). */
    public static synchronized void recarregar() {
        catalogo = carregar();
    }

    /**
     * Releitura para administradores: relê o arquivo na pasta de config e devolve um relatório
     * em uma frase. Sem o arquivo, usa o catálogo do jar. JSON inválido (ou sem nenhum ponto
     * válido) não troca o catálogo em uso.
     */
    public static synchronized String recarregarAdmin() {
        Path f;
        try {
            f = arquivo();
        } catch (RuntimeException | LinkageError semFml) {
            return "pontos: sem pasta de config (fora do servidor)";
        }
        // Here the jar catalog is installed without writing any file.
        if (!java.nio.file.Files.exists(f)) {
            catalogo = doJar();
            return "pontos: " + ARQUIVO + " não existe; usando o catálogo do jar ("
                + catalogo.size() + " pontos). Ele é criado no próximo uso ou na "
                + "primeira edição por comando.";
        }
        JsonObject raiz;
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(f, java.nio.charset.StandardCharsets.UTF_8)) {
            com.google.gson.JsonElement e = com.google.gson.JsonParser.parseReader(r);
            if (e == null || !e.isJsonObject()) {
                throw new IllegalStateException("a raiz não é um objeto JSON");
            }
            raiz = e.getAsJsonObject();
        } catch (java.io.IOException | RuntimeException defeito) {
            return "pontos: ERRO ao ler " + ARQUIVO + " (" + defeito.getClass().getSimpleName()
                + ": " + defeito.getMessage() + "). Nada mudou: segue o catálogo "
                + "anterior (" + (catalogo == null ? 0 : catalogo.size()) + " pontos). "
                + "Corrija o arquivo, ou volte o " + ARQUIVO + ".bak, e recarregue.";
        }
        List<Ponto> lidos = ler(raiz);
        // A file with no valid point also keeps the previous catalog instead of installing an
        // empty one.
        if (lidos.isEmpty()) {
            return "pontos: ERRO: " + ARQUIVO + " sem nenhum ponto válido. Nada mudou: "
                + "segue o catálogo anterior.";
        }
        // This counts raw array entries, including non-objects that ler skips without logging. For
        // example, 12 entries with 10 accepted report "2 ponto(s) inválido(s)".
        int brutos = raiz.has("pontos") && raiz.get("pontos").isJsonArray()
            ? raiz.getAsJsonArray("pontos").size() : 0;
        catalogo = lidos;
        int ativos = 0;
        for (Ponto p : lidos) if (p.ativo()) ativos++;
        String ignorados = brutos > lidos.size()
            ? "; " + (brutos - lidos.size()) + " ponto(s) inválido(s) ignorado(s), veja o log"
            : "";
        return "pontos: " + ARQUIVO + " relido: " + lidos.size() + " pontos, "
            + ativos + " ativos" + ignorados + ". Vale para o próximo sorteio/início.";
    }

    /** Instala um catálogo direto, sem tocar em arquivo. */
    static synchronized void instalar(List<Ponto> pontos) {
        // List.copyOf gives an immutable snapshot, so later changes to the caller's list don't
        // reach the catalog. It throws on null elements.
        catalogo = List.copyOf(pontos);
    }

    /** O pontos_publicos.json do servidor; o arquivo pode não existir. */
    public static Path arquivoDoServidor() {
        return arquivo();
    }

    /** A árvore do catálogo do jar (não o editado em config); null se faltar ou tiver defeito. */
    static JsonObject arvoreDoJar() {
        // A missing resource, a parse error, or a root that isn't an object all yield null here.
        // Unlike doJar, nothing is logged.
        try (java.io.InputStream in = PontosPublicos.class.getResourceAsStream(RECURSO)) {
            return in == null ? null : com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException | RuntimeException defeito) {
            return null;
        }
    }

    /** Descarta o catálogo (relê o arquivo no próximo acesso). */
    public static synchronized void esquecer() {
        catalogo = null;
    }

    /** Define o catálogo direto (null volta pro modo "relê o arquivo"). */
    public static synchronized void definir(List<Ponto> pontos) {
        catalogo = pontos == null ? null : List.copyOf(pontos);
    }

    /** Redireciona a pasta de config (null volta pro FMLPaths) e descarta o catálogo. */
    public static synchronized void definirPastaConfig(Path pasta) {
        pastaConfig = pasta;
        catalogo = null;
    }

    private static Path arquivo() {
        Path base = pastaConfig != null ? pastaConfig : FMLPaths.CONFIGDIR.get();
        return base.resolve("dragonminez").resolve(ARQUIVO);
    }

    /**
     * Lê o arquivo editável; se ele não existir, copia o do jar pra lá. Toda anomalia cai pro
     * catálogo do jar com aviso e não sobrescreve o arquivo. Com cópia mais antiga que a do
     * jar, roda com o que tem e loga um aviso.
     */
    private static List<Ponto> carregar() {
        // The jar catalog is read up front, even when the file wins, so that every failure path
        // below has a fallback ready. If the resource is missing, this is an empty list.
        List<Ponto> doJar = doJar();
        Path f;
        try {
            f = arquivo();
        } catch (RuntimeException | LinkageError semFml) {
            // FMLPaths indisponível (fora do Forge): sem arquivo editável, vale o catálogo do jar.
            return doJar;
        }
        if (!java.nio.file.Files.exists(f)) {
            gravarCopia(f);
            return doJar;
        }
        try (java.io.Reader r = java.nio.file.Files.newBufferedReader(f, java.nio.charset.StandardCharsets.UTF_8)) {
            // A root that isn't an object makes getAsJsonObject throw IllegalStateException, which
            // the RuntimeException catch below turns into the jar fallback.
            JsonObject raiz = com.google.gson.JsonParser.parseReader(r).getAsJsonObject();
            // This closes the reader early, before migrarSetoresNoBoot receives the same path. A
            // second close from try-with-resources does nothing on a closed reader.
            r.close();
            // Arquivo de versão anterior que ainda precisa dos setores: migra e regrava
            // dentro do lock da classe.
            if (versao(raiz) < versaoDoJar() && PontosEditor.precisaSetores(raiz)) {
                synchronized (PontosPublicos.class) {
                    raiz = PontosEditor.migrarSetoresNoBoot(f, raiz);
                }
            }
            List<Ponto> doArquivo = ler(raiz);
            // The version is checked on the tree after migration, so a migrated tree that now
            // matches the jar raises no warning.
            if (versao(raiz) < versaoDoJar()) avisarVersao(f);
            if (doArquivo.isEmpty()) {
                LOG.warn("{} sem ponto válido: usando o catálogo do jar", ARQUIVO);
                return doJar;
            }
            return doArquivo;
        } catch (java.io.IOException | RuntimeException defeito) {
            LOG.warn("{} não pôde ser lido ({}): usando o catálogo do jar. O arquivo não foi alterado.",
                ARQUIVO, defeito.getClass().getSimpleName());
            return doJar;
        }
    }

    private static List<Ponto> doJar() {
        try (java.io.InputStream in = PontosPublicos.class.getResourceAsStream(RECURSO)) {
            // Without the resource, the result is an empty catalog. carregar then has no non-empty
            // fallback.
            if (in == null) return List.of();
            return ler(com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException | RuntimeException defeito) {
            LOG.warn("catálogo do jar com defeito: {}", defeito.getClass().getSimpleName());
            return List.of();
        }
    }

    /**
     * This re-reads the resource on every call. Without a readable jar it returns 0, so only a
     * negative "versao" in the file would count as older.
     */
    private static int versaoDoJar() {
        try (java.io.InputStream in = PontosPublicos.class.getResourceAsStream(RECURSO)) {
            return in == null ? 0 : versao(com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (java.io.IOException | RuntimeException defeito) {
            return 0;
        }
    }

    /** Campo "versao" da raiz; ausente/ruim = 0. */
    private static int versao(JsonObject raiz) {
        com.google.gson.JsonElement v = raiz.get("versao");
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsInt() : 0;
    }

    /** Copia o arquivo do jar pro destino, sem tocar em arquivo que já exista. */
    private static void gravarCopia(Path destino) {
        try (java.io.InputStream in = PontosPublicos.class.getResourceAsStream(RECURSO)) {
            if (in == null) return;
            java.nio.file.Files.createDirectories(destino.getParent());
            // Without REPLACE_EXISTING, this throws FileAlreadyExistsException when the file
            // exists, which the catch below treats as a race rather than a failure.
            java.nio.file.Files.copy(in, destino);
        } catch (java.nio.file.FileAlreadyExistsException corrida) {
            // o arquivo surgiu entre a checagem e a cópia: não é falha
        } catch (java.io.IOException | RuntimeException falha) {
            LOG.warn("não gravei a cópia de {}: {}", ARQUIVO, falha.getClass().getSimpleName());
        }
    }

    /** Aviso: a cópia em config é de uma versão anterior do catálogo embutido. */
    private static void avisarVersao(Path atual) {
        // The .novo copy is rewritten on every load of an older file, so it always mirrors the
        // current jar.
        Path novo = atual.resolveSibling(ARQUIVO + ".novo");
        try (java.io.InputStream in = PontosPublicos.class.getResourceAsStream(RECURSO)) {
            if (in != null) java.nio.file.Files.copy(in, novo,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException | RuntimeException ignorada) {
            // sem o .novo o aviso ainda sai abaixo
        }
        LOG.warn("{} é de uma versão anterior à do jar. O arquivo foi mantido; a versão nova "
            + "está em {}.novo. Para usar, troque os arquivos e reinicie.", ARQUIVO, ARQUIVO);
    }

    /**
     * Lê a raiz do catálogo. Entrada inválida vira entrada ignorada: campo obrigatório faltando
     * ou coordenada não finita, e id repetido (fica o primeiro) descartam a entrada com aviso.
     * Uso desconhecido fica na lista.
     */
    public static List<Ponto> ler(JsonObject raiz) {
        List<Ponto> saida = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        com.google.gson.JsonElement lista = raiz == null ? null : raiz.get("pontos");
        if (lista == null || !lista.isJsonArray()) return List.of();
        for (com.google.gson.JsonElement e : lista.getAsJsonArray()) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String id = texto(o, "id");
            String nome = texto(o, "nomeKey");
            String dim = texto(o, "dim");
            double x = numero(o, "x");
            double y = numero(o, "y");
            double z = numero(o, "z");
            double yaw = numero(o, "yaw");
            List<String> usos = textos(o.get("usos"));
            List<String> vagas = textos(o.get("vagas"));
            // yaw and vagas are optional, and yaw falls back to 0 when absent or not finite. A
            // point with no non-blank uso is dropped, because it could never be drawn by uso.
            if (id.isEmpty() || nome.isEmpty() || dim.isEmpty() || usos.isEmpty()
                    || !finito(x) || !finito(y) || !finito(z)) {
                LOG.warn("ponto público inválido, ignorado: {}", id.isEmpty() ? "(sem id)" : id);
                continue;
            }
            // Duplicates are checked only after validation, so an invalid entry does not reserve
            // its id. A later valid entry with the same id is still kept.
            if (!ids.add(id)) {
                LOG.warn("ponto público com id repetido, ignorado: {}", id);
                continue;
            }
            // "ativo" ausente ou não booleano = ligado; só "ativo": false desliga.
            com.google.gson.JsonElement at = o.get("ativo");
            final boolean ativo = at == null || !at.isJsonPrimitive()
                || !at.getAsJsonPrimitive().isBoolean() || at.getAsBoolean();
            saida.add(new Ponto(id, nome, dim, x, y, z, finito(yaw) ? (float) yaw : 0f,
                usos, vagas, ativo));
        }
        // The list is unmodifiable, and each Ponto's usos and vagas are immutable copies from
        // textos.
        return Collections.unmodifiableList(saida);
    }

    /** Número finito (nem NaN nem infinito). */
    private static boolean finito(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }

    private static String texto(JsonObject o, String k) {
        com.google.gson.JsonElement e = o.get(k);
        // Any primitive is accepted as text: "id": 7 reads as "7". Values are trimmed, so "  "
        // becomes empty and fails validation.
        return e != null && e.isJsonPrimitive() ? e.getAsString().trim() : "";
    }

    private static double numero(JsonObject o, String k) {
        com.google.gson.JsonElement e = o.get(k);
        // Only JSON numbers count, so "x": "12" becomes NaN and the entry is rejected.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()
            ? e.getAsDouble() : Double.NaN;
    }

    private static List<String> textos(com.google.gson.JsonElement e) {
        if (e == null || !e.isJsonArray()) return List.of();
        List<String> saida = new ArrayList<>();
        for (com.google.gson.JsonElement v : e.getAsJsonArray()) {
            // Entries are trimmed before they are stored, and duplicates are kept. Non-primitive
            // entries are skipped.
            if (v.isJsonPrimitive() && !v.getAsString().isBlank()) saida.add(v.getAsString().trim());
        }
        return List.copyOf(saida);
    }
}
