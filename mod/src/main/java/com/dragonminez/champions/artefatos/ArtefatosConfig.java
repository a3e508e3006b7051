package com.dragonminez.champions.artefatos;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/** Config {@code dragonminez/artefatos.json}: slots, raridades, stats, conjuntos, custos, desmontagem,
 * limites de equilíbrio, fontes de drop e hooks de economia. */
@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal"})
public final class ArtefatosConfig {

    public static final int SCHEMA = 2;
    public static final String FILE = "artefatos.json";
    public static final String README = "artefatos.README.md";
    public static final String DEFAULT = "/assets/dragonminez/artefatos/artefatos_default.json";
    public static final String README_DEFAULT = "/assets/dragonminez/artefatos/artefatos.README.md";

    /** Tipos de efeito de stat válidos. */
    public static final Set<String> EFEITOS = Set.of(
            "atributo", "chance_critica", "dano_critico", "dano_ki", "dano_corpo",
            "reducao_dano", "regen_ki", "regen_vigor", "regen_vida");
    /** Atributos válidos quando {@code efeito = "atributo"}. */
    public static final Set<String> ATRIBUTOS = Set.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");
    /** Famílias válidas de slot. */
    public static final Set<String> FAMILIAS_SLOT = Set.of("fundamental", "ornamental");
    /** Familias validas de conjunto. */
    public static final Set<String> FAMILIAS_CONJUNTO = Set.of("escola", "reliquia");
    /** Modos de visibilidade do conjunto. */
    public static final Set<String> VISIVEL = Set.of("auto", "sempre", "nunca");

    /** Acoes que custam recursos ao jogador (chaves de {@code custos}). */
    public static final List<String> ACOES_CUSTO = List.of("evoluir", "revelar", "rerrolar");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Logger LOG = LogUtils.getLogger();

    private ArtefatosConfig() {}

    /** Slot equipável. */
    public static final class Slot {
        /** id estavel (minusculas). */
        public String id;
        /** {@link #FAMILIAS_SLOT}: "fundamental" ou "ornamental". */
        public String familia = "fundamental";
    }

    /** Raridade: tabela de poder. Ordem da lista = {@code indice}; cada raridade deve ser pelo menos tão boa
     * quanto a anterior. */
    public static final class Raridade {
        public String id;
        public boolean ativo = true;
        /** cor do nome do item (#RRGGBB). */
        public String cor = "#FFFFFF";
        /** Nível máximo que o artefato pode atingir. */
        public int nivelMax = 5;
        /** Quantas secundárias o item nasce revelado. */
        public int secundariasIniciais = 0;
        /** Poder principal: base e acréscimo por nível. */
        public double principalBase = 1.0;
        public double principalPorNivel = 0.2;
        /** Fator das secundárias. */
        public double fatorSecundaria = 1.0;
        /** Fragmentos gerados ao desmontar a raridade. */
        public int fragmentosAoDesmontar = 2;
    }

    /** Estatística de bônus: como converter o Double do artefato em bônus no jogador. */
    public static final class Stat {
        /** Um de {@link #EFEITOS}. */
        public String efeito;
        /** Quando {@code efeito = "atributo"}: STR/SKP/RES/VIT/PWR/ENE. */
        public String atributo = "";
        /** Escala aplicada ao valor (0 < escala ≤ 100). */
        public double escala = 1.0;
        public String unidade = "%";
        public int casas = 1;
        /** Teto do bônus deste stat. */
        public double teto = 0;
    }

    /** Secundárias: pool ponderado + limites de revelação e rolagem. */
    public static final class Secundarias {
        public int max = 4;
        /** Níveis por revelação de secundária. */
        public int niveisPorRevelacao = 5;
        public double rolagemMin = 0.8;
        public double rolagemMax = 1.6;
        /** stat → peso no sorteio. */
        public Map<String, Integer> pool = new LinkedHashMap<>();
    }

    /** Bônus fixo de conjunto. */
    public static final class Bonus {
        /** Id de stat de {@code estatisticas}. */
        public String stat;
        /** Valor do bônus (-1000..1000). */
        public double valor;
    }

    /** Passiva de conjunto, com parâmetros SEPARADOS pra PvE e PvP. */
    public static final class Passiva {
        /** Id de {@link TiposPassiva}. */
        public String tipo;
        /** Quantas peças precisam estar equipadas. */
        public int pecas = 4;
        /** Parâmetros em PvE. */
        public Map<String, Double> pve = new LinkedHashMap<>();
        /** Parâmetros em PvP. */
        public Map<String, Double> pvp = new LinkedHashMap<>();
    }

    /** Conjunto: peças, bônus de stats e passiva. */
    public static final class Conjunto {
        public String id;
        public boolean ativo = true;
        /** {@link #FAMILIAS_CONJUNTO}: escola ou reliquia. */
        public String familia = "escola";
        /** Cores (#RRGGBB); {@code cor2} é opcional. */
        public String cor = "#FFFFFF";
        public String cor2 = "";
        /** Ids de {@link Slot} que compõem o set. */
        public List<String> pecas = new ArrayList<>();
        /** Quantas peças precisam estar equipadas para o bônus. */
        public int pecasBonus = 2;
        public List<Bonus> bonus = new ArrayList<>();
        public Passiva passiva;
        public boolean exclusivo = false;
        /** Ids de fonte de onde este set pode cair. */
        public List<String> fontes = new ArrayList<>();
        /** Id do chefe ligado a este conjunto (vazio = nenhum). */
        public String boss = "";
        /** Visibilidade: "auto", "sempre" ou "nunca". */
        public String visivel = "auto";
        /** Id de grupo; o estado ON/OFF do grupo vem de {@link Values#grupos}. Vazio = sem grupo. */
        public String grupo = "";

        /** Interno: desligado porque o grupo está desligado (distinto do {@link #ativo} manual). Não é
         * gravado no arquivo. */
        transient boolean desligadoPeloGrupo = false;
    }

    /** Custos por ação e raridade. */
    public static final class Custos {
        /** raridade → dominio → [base, porNivel]. */
        public Map<String, Map<String, double[]>> evoluir = new LinkedHashMap<>();
        public Map<String, Map<String, double[]>> revelar = new LinkedHashMap<>();
        public Map<String, Map<String, double[]>> rerrolar = new LinkedHashMap<>();

        /** Mapa da action (chaves de {@link ArtefatosConfig#ACOES_CUSTO}). */
        public Map<String, Map<String, double[]>> de(String acao) {
            // An unknown action gets an immutable empty map; callers in this class pass only
            // ACOES_CUSTO entries.
            return switch (acao) {
                case "evoluir" -> evoluir;
                case "revelar" -> revelar;
                case "rerrolar" -> rerrolar;
                default -> Map.of();
            };
        }
    }

    /** Desmontar: fração devolvida do investido. */
    public static final class Desmontar {
        public double devolucaoInvestido = 0.5;
    }

    /** Limites de equilíbrio aplicados no jogador. */
    public static final class Limites {
        public double danoMaxPve = 1.5;
        public double danoMaxPvp = 1.3;
        public double reducaoMaxPve = 0.30;
        public double reducaoMaxPvp = 0.20;
        /** Teto de penetração, PvE e PvP. */
        public double penetracaoMaxPve = 0.30;
        public double penetracaoMaxPvp = 0.15;
        /** Teto de bônus somados em atributos do jogador. */
        public double atributoMax = 60;
        public int bolsaCapacidade = 200;
        public int bolsaExcedente = 100;
        /** Bloqueia ações com tag de combate ativa. */
        public boolean bloquearEmCombate = true;
        /** Vida mínima do chefe (0 ou mais). */
        public double chefeVidaMinima = 0.0;
        /** Cap de ações por segundo. */
        public int acoesPorSegundo = 8;
        /** Janela de PvP. */
        public int janelaPvp = 15;
        /** Dano mínimo do golpe, como fração (0..0.5). */
        public double golpeMinimo = 0.005;
        /** Janela (ticks) de uma ação. */
        public int acaoJanelaTicks = 20;
    }

    /** Campo bloco "tematico" de uma fonte. */
    public static final class Tematico {
        /** Id do {@link Conjunto} temático. */
        public String conjunto = "";
        /** Bônus de raridade (0..10). */
        public double bonusRaridade = 0;
    }

    /** Fonte de drop. */
    public static final class Fonte {
        public String id;
        public boolean ativo = true;
        /** Tipo da fonte (id; inválido vira "evento"). */
        public String tipo = "evento";
        /** Chave de lang para exibir em vez do id. */
        public String nome = "";
        /** Ordem na lista. */
        public int ordem = 0;
        /** Detalhes por chave (ids normalizados). */
        public Map<String, String> detalhes = new LinkedHashMap<>();
        /** Ids alternativos pelos quais esta fonte é reconhecida; a autoridade é o {@link #id}. */
        public List<String> aliases = new ArrayList<>();
        /** raridade → peso no sorteio (1..1_000_000). */
        public Map<String, Integer> raridades = new LinkedHashMap<>();
        public boolean preferencia = true;
        public Tematico tematico = new Tematico();
    }

    /** Campo bloco "duelos" (forma legada): migrada para "fontes" por {@link #migrarArenas}. */
    public static final class Duelos {
        public List<Arena> arenas = new ArrayList<>();
    }

    /** Arenas (forma legada): cada uma vira fonte de duelo "duelo_<id>" na migração. */
    public static final class Arena {
        public String id;
        public boolean ativo = true;
        /** Ordem na lista. */
        public int ordem = 1;
        /** Id do chefe da arena. */
        public String chefe = "";
        /** raridade → peso, como nas fontes. */
        public Map<String, Integer> raridades = new LinkedHashMap<>();
        public Tematico tematico = new Tematico();
    }

    /** Converte {@code duelos.arenas} (forma legada) em fontes de duelo: id "duelo_<id>", com o id da arena,
     * "pvp_<ordem>" e a ordem como aliases; {@code detalhes} guarda a arena e o chefe. */
    static List<Fonte> migrarArenas(List<Arena> arenas) {
        List<Fonte> fontes = new ArrayList<>();
        if (arenas == null) return fontes;
        for (Arena arena : arenas) {
            if (arena == null || arena.id == null || arena.id.isBlank()) continue;
            Fonte fonte = new Fonte();
            // For example, arena "Namek" with ordem 2 becomes fonte "duelo_namek" with aliases
            // "Namek", "pvp_2" and "2". normalizar later lowercases the aliases and details.
            fonte.id = "duelo_" + arena.id.trim().toLowerCase(Locale.ROOT);
            fonte.ativo = arena.ativo;
            fonte.tipo = "duelo";
            fonte.ordem = arena.ordem;
            if (arena.chefe != null && !arena.chefe.isBlank()) {
                fonte.detalhes.put("chefe", arena.chefe);
            }
            fonte.detalhes.put("arena", arena.id);
            // The list is wrapped in an ArrayList because List.of is immutable.
            fonte.aliases = new ArrayList<>(List.of(arena.id, "pvp_" + arena.ordem, String.valueOf(arena.ordem)));
            // The raridades map and tematico are shared with the arena, not copied.
            fonte.raridades = arena.raridades;
            fonte.tematico = arena.tematico;
            fontes.add(fonte);
        }
        return fontes;
    }

    /** Hooks de economia: comandos com placeholders {player}, {op}, {custos} e {moedas}. */
    public static final class Economia {
        public String comandoCobrar = "artefatoscobrar {player} {op} {custos}";
        public String comandoReembolsar = "artefatosreembolsar {player} {op} {custos}";
        public String comandoSaldo = "artefatossaldo {player} {op} {moedas}";
        public boolean exigir = true;
    }

    public static final class Values {
        public int schemaVersion = SCHEMA;
        public boolean ativo = true;
        public List<Slot> slots;
        public List<Raridade> raridades;
        public Map<String, Stat> estatisticas;
        public Map<String, Map<String, Integer>> principais;
        public Secundarias secundarias;
        public List<Conjunto> conjuntos;
        public Custos custos;
        public Desmontar desmontar;
        public Limites limites;
        public List<Fonte> fontes;
        /** Forma LEGADA: lida só para migrar pra {@code fontes} e descartada. */
        public Duelos duelos;
        public Economia economia;
        /** Conjuntos ocultos (só ids de conjuntos existentes). */
        public List<String> ocultos;
        /** Grupos com estado ON/OFF (id normalizado → ativo). Grupo não listado vale ligado. Cada conjunto
         * referencia o grupo pelo campo {@link Conjunto#grupo}. */
        public Map<String, Boolean> grupos;

        /** Índices derivados do normalizar: transient, o Gson ignora. */
        transient Map<String, Integer> idxRaridade = Map.of();
        transient Map<String, Conjunto> conjuntoPorId = Map.of();
        transient Map<String, Slot> slotPorId = Map.of();
        transient Map<String, Fonte> fontePorId = Map.of();

        /** Raridade por id normalizado, ou null. */
        public Raridade raridade(String id) {
            // The index is filled by normalizar, so before that this returns null for every id.
            Integer indice = idxRaridade.get(id);
            return indice == null ? null : raridades.get(indice);
        }

        /** Índice da raridade na lista, ou -1. */
        public int indiceRaridade(String id) {
            Integer indice = idxRaridade.get(id);
            return indice == null ? -1 : indice;
        }

        /** Conjunto por id normalizado, ou null. */
        public Conjunto conjunto(String id) {
            return id == null ? null : conjuntoPorId.get(id);
        }

        /** Slot por id normalizado, ou null. */
        public Slot slot(String id) {
            return id == null ? null : slotPorId.get(id);
        }

        /** Stat por id normalizado, ou null. */
        public Stat stat(String id) {
            return id == null ? null : estatisticas.get(id);
        }

        /** Fonte por id ou alias, case-insensitive. */
        public Fonte fonte(String id) {
            // The argument is trimmed and lowercased here, unlike conjunto() and slot(), which
            // expect an already normalized id.
            return id == null ? null : fontePorId.get(id.trim().toLowerCase(Locale.ROOT));
        }

        /** Ids dos slots, na ordem. */
        public List<String> idsSlots() {
            List<String> ids = new ArrayList<>();
            for (Slot slot : slots) ids.add(slot.id);
            return ids;
        }

        /** Ids dos conjuntos, na ordem. */
        public List<String> idsConjuntos() {
            List<String> ids = new ArrayList<>();
            for (Conjunto conjunto : conjuntos) ids.add(conjunto.id);
            return ids;
        }
    }

    private static volatile Values values;
    private static volatile boolean loaded;
    /** {@code false} se o carregamento do {@value FILE} falhou (JSON corrompido): a sessão usa o padrão do
     * jar e o arquivo NÃO é tocado. */
    private static volatile boolean fileOk = true;
    /** Incrementado a cada (re)carga/troca do config vivo. */
    private static volatile int revision;

    /** Erros de validação do último carregamento/aplicação: o item problemático cai no padrão
     *  (ou é ignorado); o resto do arquivo é mantido. */
    private static volatile List<String> erros = List.of();

    /** Revisão atual do config vivo (muda a cada recarga). */
    public static int revision() { return revision; }

    public static Values get() {
        // The first call loads lazily; after that, values is returned without taking the lock.
        if (!loaded) load();
        return values;
    }

    /** {@code true} se o último carregamento do arquivo foi limpo; {@code false} após um JSON corrompido. */
    public static boolean fileOk() {
        return fileOk;
    }

    /** Erros de validação da última carga/aplicação (vazio = tudo certo). */
    public static List<String> erros() {
        return erros;
    }

    /** Aplica um Values direto, normalizando e validando. */
    public static synchronized void use(Values values) {
        List<String> log = new ArrayList<>();
        // A null argument means the jar defaults. The fallback is a separate defaults() instance,
        // so substitutions never alias entries of the applied Values. Nothing is read from or
        // written to disk, and fileOk is left as it was.
        ArtefatosConfig.values = normalizar(values == null ? defaults() : values, defaults(), log);
        erros = List.copyOf(log);
        // values is assigned before loaded, so a reader that sees loaded true in get() also sees
        // the new Values.
        loaded = true;
        revision++;
    }

    // The returned flag is load()'s result: false only when the file could not be read or parsed.
    public static synchronized boolean reload() {
        loaded = false;
        return load();
    }

    /** Carrega {@code config/dragonminez/artefatos.json}, criando com os defaults do jar se ausente. */
    public static synchronized boolean load() {
        List<String> log = new ArrayList<>();
        Values padrao = defaults();
        // revision is bumped before any work, so every load counts as a new revision, including
        // failed loads and the no-Forge path.
        revision++;
        Path dir;
        try {
            dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        } catch (RuntimeException | LinkageError e) {
            // sem ambiente Forge: usa os defaults do jar, sem tocar disco
            values = normalizar(padrao, padrao, log);
            erros = List.copyOf(log);
            loaded = true;
            fileOk = true;
            return true;
        }
        return carregarDe(dir, padrao, log);
    }

    /** Carrega a config de um diretório. JSON corrompido: avisa, usa o padrão do jar e NÃO toca no
     *  {@value FILE}. Ausente: grava os defaults. */
    static synchronized boolean carregarDe(Path dir, Values padrao, List<String> log) {
        Path arquivo = dir.resolve(FILE);
        boolean ok = true;
        try {
            Files.createDirectories(dir);
            copiarReadme(dir);
            if (Files.exists(arquivo)) {
                Values atual = fromJson(Files.readString(arquivo, StandardCharsets.UTF_8));
                List<String> pendentes = new ArrayList<>();
                // merge has to run before normalizar, because normalizar stamps schemaVersion and
                // fills missing blocks, which would hide from merge what the file lacks.
                // incompleto therefore describes the file as it was read.
                boolean incompleto = merge(padrao, atual, pendentes);
                // After this call, ocultos is always cleared on the existing-file path, whatever
                // the file holds. use() keeps ocultos from the Values it receives, and the branch
                // that creates a missing file does not clear it.
                values = normalizar(atual, padrao, log);
                // ocultos não vem do arquivo
                values.ocultos = null;
                // The file is never rewritten here; the missing parts exist only in memory.
                if (incompleto) avisarPendente(pendentes);
            } else {
                values = normalizar(padrao, padrao, log);
                // A missing file is created from the normalized defaults.
                Files.writeString(arquivo, paraArquivo(values), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Every exception on this path (directory creation, I/O or bad JSON) takes this
            // branch. The file is left unchanged and fileOk becomes false.
            log.add(FILE + " é um JSON inválido (" + e.getMessage()
                    + "): a sessão usa o padrão do jar e o arquivo não foi tocado");
            // This uses freshly parsed defaults instead of padrao. By the time an exception lands
            // here, merge and normalizar may already have moved padrao's objects into the
            // half-built result and changed them in place. The fallback's own warnings go to a
            // throwaway list.
            values = normalizar(defaults(), defaults(), new ArrayList<>());
            ok = false;
        }
        for (String erro : log) {
            LOG.warn("[Artefatos] {}", erro);
        }
        erros = List.copyOf(log);
        fileOk = ok;
        loaded = true;
        return ok;
    }

    /** Um arquivo ao qual falta algo do {@link #defaults()} é avisado, nunca regravado: o que falta vale em
     *  memória e o staff grava com {@code /artefatosadmin gravar}, sob demanda. */
    private static void avisarPendente(List<String> pendentes) {
        LOG.info("[Artefatos] {} não foi alterado: o que falta nele ({}) vale em memória, vindo do "
                + "padrão do mod. Para gravar no arquivo (com backup .bak-<data>): "
                + "/artefatosadmin gravar", FILE, resumo(pendentes));
    }

    /** Resultado do {@link #gravar()} do staff. */
    public record Gravacao(boolean gravou, String mensagem, Path backup) {}

    /** Grava o {@value FILE} com o padrão do jar UNIDO ao que já está (nada do autor some). O arquivo
     * anterior vai pra um backup. Escrita atômica quando possível. */
    public static synchronized Gravacao gravar() {
        Path dir;
        try {
            dir = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        } catch (RuntimeException | LinkageError e) {
            return new Gravacao(false, "sem pasta de config (fora do servidor)", null);
        }
        return gravar(dir.resolve(FILE));
    }

    /** Grava num caminho (o {@link #gravar()} usa o do mod). */
    static Gravacao gravar(Path arquivo) {
        // This never touches the live values, erros or revision; a reload is needed to use what
        // was written.
        Path dir = arquivo.getParent();
        List<String> log = new ArrayList<>();
        Values padrao = defaults();
        try {
            Files.createDirectories(dir);
            if (!Files.exists(arquivo)) {
                // normalizar gets its own defaults() instance as fallback, so the written defaults
                // do not alias it.
                Files.writeString(arquivo, paraArquivo(normalizar(padrao, defaults(), log)),
                        StandardCharsets.UTF_8);
                atualizarReadme(dir);
                return new Gravacao(true, FILE + " não existia: criado com o padrão do mod", null);
            }
            String conteudoAtual = Files.readString(arquivo, StandardCharsets.UTF_8);
            Values atual;
            try {
                atual = fromJson(conteudoAtual);
            } catch (RuntimeException e) {
                return new Gravacao(false, FILE + " é um JSON inválido (" + e.getMessage()
                        + "): nada foi gravado; conserte o arquivo primeiro", null);
            }
            List<String> pendentes = new ArrayList<>();
            boolean incompleto = merge(padrao, atual, pendentes);
            Values novo = normalizar(atual, padrao, log);
            // As on the load path, ocultos is not written back by gravar.
            novo.ocultos = null;
            // A file that merge finds complete is left exactly as it is, even if normalizar would
            // have adjusted some of its values.
            if (!incompleto) {
                // nada a gravar, mas o README é atualizado
                atualizarReadme(dir);
                return new Gravacao(false, FILE + " já está completo: nada a gravar", null);
            }
            // backup do conteúdo anterior, ao lado do arquivo
            Path backup = arquivo.resolveSibling(FILE + ".bak-"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")));
            // The backup holds the exact previous text and is written before any new content. Its
            // name follows artefatos.json.bak-yyyyMMdd-HHmmss.
            Files.writeString(backup, conteudoAtual, StandardCharsets.UTF_8);
            // The new content goes to a sibling .tmp that is then moved over the file. When atomic
            // move is not supported, a plain replacing move is used.
            Path tmp = arquivo.resolveSibling(FILE + ".tmp");
            Files.writeString(tmp, paraArquivo(novo), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, arquivo, StandardCopyOption.REPLACE_EXISTING);
            }
            atualizarReadme(dir);
            String mensagem = FILE + " gravado com o padrão do mod: " + resumo(pendentes)
                    + ". O de antes ficou em " + backup.getFileName();
            LOG.info("[Artefatos] {}", mensagem);
            return new Gravacao(true, mensagem, backup);
        } catch (Exception e) {
            // Everything that can throw runs before the move or swallows its own errors, so on
            // this path artefatos.json is unchanged, though a backup or .tmp may remain.
            return new Gravacao(false, "não deu para gravar (" + e + "): o arquivo não foi alterado", null);
        }
    }

    /** Resumo curto (até 24 nomes). */
    private static String resumo(List<String> nomes) {
        // For example, 30 names give the first 24 followed by " e mais 6". A null or empty list
        // gives a generic phrase, as when only schemaVersion or principais changed.
        if (nomes == null || nomes.isEmpty()) return "campos novos do esquema";
        return nomes.size() <= 24
                ? String.join(", ", nomes)
                : String.join(", ", nomes.subList(0, 24)) + " e mais " + (nomes.size() - 24);
    }

    /** Escreve o README se ainda não existe. */
    private static void copiarReadme(Path dir) {
        try {
            if (!Files.exists(dir.resolve(README))) {
                escreverReadme(dir);
            }
        } catch (Exception e) {
            // sem resource ou sem permissão: o README é puramente informativo
        }
    }

    /** Regrava o README se o conteúdo do recurso difere do atual, sem backup. */
    private static void atualizarReadme(Path dir) {
        try {
            escreverReadme(dir);
        } catch (Exception e) {
            // sem resource ou sem permissão: o README é puramente informativo
        }
    }

    /** Grava o recurso {@value README} em {@code dir} se o conteúdo difere (ou não existe). */
    private static void escreverReadme(Path dir) throws IOException {
        try (InputStream in = ArtefatosConfig.class.getResourceAsStream(README_DEFAULT)) {
            if (in == null) return;
            byte[] novo = in.readAllBytes();
            Path readme = dir.resolve(README);
            // Bytes are compared, so an unchanged README is not rewritten.
            if (!Files.exists(readme) || !Arrays.equals(Files.readAllBytes(readme), novo)) {
                Files.write(readme, novo);
            }
        }
    }

    /** Padrão do jar ({@value DEFAULT}); se ilegível, um Values vazio. */
    public static Values defaults() {
        // Each call parses the resource again and returns new objects. load, use and gravar depend
        // on this because merge and normalizar change what they are given. An empty resource makes
        // Gson return null, which gives an empty Values.
        try (InputStream in = ArtefatosConfig.class.getResourceAsStream(DEFAULT)) {
            if (in != null) {
                Values d = GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Values.class);
                if (d != null) return d;
            }
        } catch (Exception e) {
            LOG.warn("[Artefatos] padrão {} ilegível: {}", DEFAULT, e.toString());
        }
        return new Values();
    }

    public static Values fromJson(String json) {
        try {
            // Empty or whitespace-only text yields an all-null Values, which merge then fills
            // entirely from the jar. Parse errors surface as IllegalArgumentException, which
            // gravar catches as RuntimeException.
            Values v = GSON.fromJson(json, Values.class);
            return v == null ? new Values() : v;
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static String toJson(Values v) {
        return GSON.toJson(v);
    }

    /** JSON pro ARQUIVO: idêntico ao {@link #toJson}, mas conjunto desligado pelo grupo é gravado
     * como ligado: o grupo é a fonte de verdade. */
    static String paraArquivo(Values v) {
        Set<String> desligados = new HashSet<>();
        if (v != null && v.conjuntos != null) {
            for (Conjunto c : v.conjuntos) {
                if (c != null && c.desligadoPeloGrupo) desligados.add(c.id);
            }
        }
        // With no group-disabled conjuntos the plain Gson output is used. Otherwise the JSON tree
        // is patched so those conjuntos are written ativo=true, and their off state lives only in
        // grupos.
        if (desligados.isEmpty()) return GSON.toJson(v);
        JsonObject obj = GSON.toJsonTree(v).getAsJsonObject();
        for (JsonElement el : obj.getAsJsonArray("conjuntos")) {
            JsonObject c = el.getAsJsonObject();
            if (c.has("id") && desligados.contains(c.get("id").getAsString())) {
                c.addProperty("ativo", true);
            }
        }
        return GSON.toJson(obj);
    }

    /** Merge sem lista de adicionados. */
    public static boolean merge(Values padrao, Values atual) {
        return merge(padrao, atual, null);
    }

    /** Completa {@code atual} com o que falta vindo de {@code padrao}, sem sobrescrever valores do autor.
     *  Retorna {@code true} se algo mudou; cada item anexado entra em {@code adicionados} (se não null). */
    public static boolean merge(Values padrao, Values atual, List<String> adicionados) {
        // A schemaVersion other than SCHEMA counts as a change on its own, so gravar rewrites such
        // a file even when no field is missing.
        boolean mudou = atual.schemaVersion != SCHEMA; // schema diferente conta como mudança

        // Slots are taken whole from the jar only when the list is null or empty. Unlike
        // raridades, conjuntos and fontes, missing slot ids are never appended one by one.
        if (atual.slots == null || atual.slots.isEmpty()) {
            atual.slots = padrao.slots == null ? null : new ArrayList<>(padrao.slots);
            mudou = true;
        }
        if (atual.raridades == null) {
            atual.raridades = new ArrayList<>();
            mudou = true;
        }
        mudou |= anexar(atual.raridades, padrao.raridades,
                raridade -> raridade.id, "raridade", adicionados);
        if (atual.estatisticas == null) {
            atual.estatisticas = new LinkedHashMap<>();
            mudou = true;
        }
        if (padrao.estatisticas != null) {
            for (var e : padrao.estatisticas.entrySet()) {
                if (atual.estatisticas.putIfAbsent(e.getKey(), e.getValue()) == null) {
                    mudou = true;
                    if (adicionados != null) adicionados.add("stat " + e.getKey());
                }
            }
        }
        if (atual.principais == null) {
            atual.principais = new LinkedHashMap<>();
            mudou = true;
        }
        if (padrao.principais != null) {
            for (var e : padrao.principais.entrySet()) {
                // Added principais count as a change but are not listed in adicionados, so they
                // never appear in the resumo text.
                if (atual.principais.putIfAbsent(e.getKey(), e.getValue()) == null) mudou = true;
            }
        }
        // secundarias: bloco ausente = bloco do jar; pool vazio = pool do jar
        if (atual.secundarias == null) {
            // merge shares the jar's objects (blocks, maps, list items) with atual instead of
            // copying them, so later in-place normalization changes those shared objects too.
            atual.secundarias = padrao.secundarias;
            mudou = true;
        } else if ((atual.secundarias.pool == null || atual.secundarias.pool.isEmpty())
                && padrao.secundarias != null) {
            atual.secundarias.pool = padrao.secundarias.pool;
            mudou = true;
        }
        if (atual.conjuntos == null) {
            atual.conjuntos = new ArrayList<>();
            mudou = true;
        }
        // anexa conjuntos novos do jar (id ainda ausente)
        mudou |= anexar(atual.conjuntos, padrao.conjuntos, conjunto -> conjunto.id, "conjunto", adicionados);
        // custos: seção ausente = a do jar; senão, só entram as raridades que faltam em cada ação
        if (atual.custos == null) {
            atual.custos = padrao.custos;
            mudou = true;
        } else if (padrao.custos != null) {
            for (String acao : ACOES_CUSTO) {
                Map<String, Map<String, double[]>> aba = atual.custos.de(acao);
                Map<String, Map<String, double[]>> abaPadrao = padrao.custos.de(acao);
                // Raridades added here share their domain maps and arrays with the jar.
                if (aba == null || abaPadrao == null) continue;
                for (var n : abaPadrao.entrySet()) {
                    if (aba.putIfAbsent(n.getKey(), n.getValue()) == null) mudou = true;
                }
            }
        }
        if (atual.desmontar == null) {
            atual.desmontar = padrao.desmontar;
            mudou = true;
        }
        if (atual.limites == null) {
            atual.limites = padrao.limites;
            mudou = true;
        }
        // campo "duelos" legado: migra as arenas pra fontes de duelo e descarta o campo aposentado.
        if (atual.fontes == null && atual.duelos != null && atual.duelos.arenas != null) {
            atual.fontes = migrarArenas(atual.duelos.arenas);
            mudou = true;
        }
        // The legacy block counts as a change even when migration did not use it, so gravar
        // rewrites the file without it.
        if (atual.duelos != null) { // sobrou campo aposentado no arquivo
            atual.duelos = null;
            mudou = true;
        }
        // An existing fontes list only receives jar fontes with new ids; a user fonte keeps all
        // its own fields.
        if (atual.fontes == null) {
            atual.fontes = padrao.fontes;
            mudou = true;
        } else if (padrao.fontes != null) {
            // fonte nova do jar (id novo) entra; fonte já existente fica como está
            mudou |= anexar(atual.fontes, padrao.fontes, fonte -> fonte.id, "fonte", adicionados);
        }
        if (atual.economia == null) {
            atual.economia = padrao.economia;
            mudou = true;
        }
        return mudou;
    }

    /** Anexa de {@code padrao} os itens inteiros cujo id NÃO existe em {@code atual} (comparação
     *  case-insensitive); itens existentes ficam intactos. Cada anexado entra em {@code adicionados}.
     *  Retorna {@code true} se algo novo entrou. */
    private static <T> boolean anexar(List<T> atual, List<T> padrao, Function<T, String> idDe,
                                      String nomeGrupo, List<String> adicionados) {
        if (padrao == null) return false;
        Set<String> existentes = new HashSet<>();
        for (T item : atual) {
            if (item == null || idDe.apply(item) == null) continue;
            existentes.add(idDe.apply(item).trim().toLowerCase(Locale.ROOT));
        }
        boolean mudou = false;
        for (T item : padrao) {
            if (item == null || idDe.apply(item) == null) continue;
            String id = idDe.apply(item).trim().toLowerCase(Locale.ROOT);
            // Set.add returning false covers both an id the user already has and a repeated id
            // inside padrao itself, so each id is appended at most once. The comparison trims and
            // lowercases, so "Lendario " in the file blocks the jar's "lendario".
            if (!existentes.add(id)) continue; // já existe
            atual.add(item);
            mudou = true;
            if (adicionados != null) adicionados.add(nomeGrupo + " " + id);
        }
        return mudou;
    }

    /** Valida e normaliza in-place o Values; itens inválidos caem no padrão ou são ignorados, com aviso no log. */
    public static Values normalizar(Values v, Values padrao, List<String> log) {
        if (v == null) v = new Values();
        if (padrao == null) padrao = new Values();
        // The stamp is always SCHEMA, so a merge run after normalizar can no longer detect an
        // outdated schema.
        v.schemaVersion = SCHEMA; // salva já no esquema atual

        // These blocks may be padrao's own instances, and the clamps below then change them in
        // place.
        if (v.limites == null) v.limites = padrao.limites != null ? padrao.limites : new Limites();
        if (v.economia == null) v.economia = padrao.economia != null ? padrao.economia : new Economia();
        if (v.desmontar == null) v.desmontar = padrao.desmontar != null ? padrao.desmontar : new Desmontar();
        limites(v.limites);
        v.desmontar.devolucaoInvestido = clamp(v.desmontar.devolucaoInvestido, 0, 1);
        if (v.economia.comandoCobrar == null) v.economia.comandoCobrar = "";
        if (v.economia.comandoReembolsar == null) v.economia.comandoReembolsar = "";
        if (v.economia.comandoSaldo == null) v.economia.comandoSaldo = "";

        Set<String> vistos = new HashSet<>();

        // slots (até 12): id estável; famílias válidas.
        List<Slot> slots = slots(v.slots, log);
        // The fallback uses a throwaway log, so problems in the jar's own slots add no warnings.
        if (slots.isEmpty() && padrao.slots != null) {
            log.add("nenhum slot válido: usando os slots do padrão");
            slots = slots(padrao.slots, new ArrayList<>());
        }
        v.slots = slots;
        Map<String, Slot> porIdSlot = new LinkedHashMap<>();
        for (Slot slot : slots) porIdSlot.put(slot.id, slot);

        // estatísticas: efeito conhecido; atributo válido quando efeito = atributo
        Map<String, Stat> stats = new LinkedHashMap<>();
        if (v.estatisticas != null) {
            for (var e : v.estatisticas.entrySet()) {
                String id = ArtefatosIds.id(e.getKey());
                Stat s = e.getValue();
                // validarStat runs before the id check and normalizes s in place even when the
                // entry is skipped afterwards.
                String erro = s == null ? "vazio" : validarStat(s);
                if (id == null) {
                    log.add("stat '" + e.getKey() + "': id inválido; ignorado");
                    continue;
                }
                if (erro != null) {
                    var pad = padrao.estatisticas == null ? null : padrao.estatisticas.get(id);
                    log.add("stat '" + id + "': " + erro
                            + (pad != null && validarStat(pad) == null ? "; usando o padrão" : "; ignorado"));
                    // A stat is replaced only when the jar has a valid stat under the same id.
                    // validarStat on an already normalized stat changes nothing, so calling it
                    // again on pad gives the same answer.
                    if (pad == null || validarStat(pad) != null) continue;
                    s = pad;
                }
                stats.put(id, s);
            }
        }
        v.estatisticas = stats;

        // raridades (até 16; ordem = índice)
        List<Raridade> raridades = new ArrayList<>();
        vistos.clear();
        Map<String, Raridade> padraoRaridade = new HashMap<>();
        if (padrao.raridades != null) {
            for (var r : padrao.raridades) if (r != null && r.id != null) padraoRaridade.put(r.id.trim().toLowerCase(Locale.ROOT), r);
        }
        if (v.raridades != null) {
            for (var r : v.raridades) {
                if (r == null) continue;
                String id = ArtefatosIds.id(r.id);
                if (id == null || !vistos.add(id)) {
                    log.add("raridade '" + r.id + "': id inválido ou repetido; ignorada");
                    continue;
                }
                r.id = id; // salva o id normalizado
                String erro = validarRaridade(r);
                if (erro != null) {
                    Raridade pad = padraoRaridade.get(id);
                    log.add("raridade '" + id + "': " + erro
                            + (pad != null ? "; usando o padrão" : "; ignorada"));
                    if (pad == null) continue;
                    // troca pela do padrão, mantendo só o desligado do autor
                    boolean ativo = r.ativo;
                    // The substitute is the padrao object itself, not a copy, and its id and ativo
                    // are rewritten. This holds up only because each load, use or gravar builds a
                    // new padrao through defaults().
                    r = pad;
                    r.id = id;
                    if (!ativo) r.ativo = false;
                }
                // Raridades past the 16th are dropped without a log line, and their ids still
                // occupy vistos.
                if (raridades.size() < 16) raridades.add(r);
            }
        }
        v.raridades = raridades;
        // regra "raridade maior é sempre melhor": nenhuma raridade pode ficar abaixo da anterior em
        // nenhuma dimensão; só avisa.
        Map<String, Integer> idxRaridade = new LinkedHashMap<>();
        // Indices come from the capped list, so indiceRaridade always matches the position in
        // raridades.
        for (int i = 0; i < raridades.size(); i++) idxRaridade.put(raridades.get(i).id, i);
        // This only warns: nothing is reordered or rejected. For example, principalBase 0.8 after
        // a raridade with 1.0 is logged and both are kept.
        for (int i = 1; i < raridades.size(); i++) {
            Raridade acima = raridades.get(i - 1), atual = raridades.get(i);
            if (atual.principalBase < acima.principalBase || atual.principalPorNivel < acima.principalPorNivel
                    || atual.fatorSecundaria < acima.fatorSecundaria || atual.nivelMax < acima.nivelMax) {
                log.add("raridade '" + atual.id + "' não é melhor que '" + acima.id
                        + "' em tudo (base, por nível, fator, nível máx.): a regra é \"raridade maior é sempre melhor\"");
            }
        }

        // principais por slot: filtra inválidos; vazio cai no padrão ou nos stats de atributo
        Map<String, Map<String, Integer>> principais = new LinkedHashMap<>();
        for (Slot slot : slots) {
            // principais is rebuilt only from the kept slots, so entries for unknown slots vanish
            // without a warning.
            Map<String, Integer> pesos = pesos(
                    v.principais == null ? null : v.principais.get(slot.id), stats, "principais." + slot.id, log);
            // The fallback order is user weights, then the jar's weights for the slot, then every
            // "atributo" stat at weight 1. The warning is logged in all three cases, and the jar
            // attempt logs to a throwaway list.
            if (pesos.isEmpty()) {
                pesos = pesos(padrao.principais == null ? null : padrao.principais.get(slot.id),
                        stats, "principais." + slot.id + " (padrão)", new ArrayList<>());
                if (pesos.isEmpty()) {
                    for (var e : stats.entrySet()) if ("atributo".equals(e.getValue().efeito)) pesos.put(e.getKey(), 1);
                }
                log.add("principais." + slot.id + ": nenhum stat válido; usando " + pesos.keySet());
            }
            principais.put(slot.id, pesos);
        }
        v.principais = principais;

        // secundarias: 0..8 por item; pool limpo
        if (v.secundarias == null) v.secundarias = padrao.secundarias != null ? padrao.secundarias : new Secundarias();
        Secundarias sec = v.secundarias;
        // sec.max is clamped before the raridade loop below uses it as the ceiling for
        // secundariasIniciais. For example, max 12 with secundariasIniciais 10 ends as 8 and 8.
        sec.max = (int) clamp(sec.max, 0, 8);
        sec.niveisPorRevelacao = (int) clamp(sec.niveisPorRevelacao, 1, 50);
        sec.rolagemMin = clamp(sec.rolagemMin, 0, 100);
        // The lower bound here is rolagemMin, so the range never inverts. For example, min 1.2
        // with max 0.9 becomes 1.2..1.2. A non-finite max also collapses to rolagemMin.
        sec.rolagemMax = clamp(sec.rolagemMax, sec.rolagemMin, 100);
        sec.pool = pesos(sec.pool, stats, "secundarias.pool", log);
        // trava secundariasIniciais ao teto global
        for (Raridade r : raridades) r.secundariasIniciais = (int) clamp(r.secundariasIniciais, 0, sec.max);

        // conjuntos (até 64): slots válidos; efeitos válidos; tipo da passiva conhecido
        Map<String, Conjunto> padraoConjunto = new HashMap<>();
        if (padrao.conjuntos != null) {
            for (var c : padrao.conjuntos) if (c != null && c.id != null) padraoConjunto.put(c.id.trim().toLowerCase(Locale.ROOT), c);
        }
        List<Conjunto> conjuntos = new ArrayList<>();
        vistos.clear();
        if (v.conjuntos != null) {
            for (var c : v.conjuntos) {
                if (c == null) continue;
                String id = ArtefatosIds.id(c.id);
                if (id == null || !vistos.add(id)) {
                    log.add("conjunto '" + c.id + "': id inválido ou repetido; ignorado");
                    continue;
                }
                c.id = id;
                // conjunto desligado e sem peças: usa o do padrão, desligado
                Conjunto pad = padraoConjunto.get(id);
                // A switched-off entry that lists no pieces is replaced by the jar's definition,
                // which stays switched off. The pad != c test matters because merge appends the
                // jar's own instances to the user list, so the entry may already be the padrao
                // object. Validating pad here also normalizes it in place.
                if (!c.ativo && (c.pecas == null || c.pecas.isEmpty()) && pad != null && pad != c
                        && validarConjunto(pad, porIdSlot, stats, new ArrayList<>()) == null) {
                    c = pad;
                    c.id = id;
                    c.ativo = false;
                    if (conjuntos.size() < 64) conjuntos.add(c);
                    continue;
                }
                String erro = validarConjunto(c, porIdSlot, stats, log);
                if (erro != null) {
                    pad = padraoConjunto.get(id);
                    // The jar's definition is used only when it is a different object that itself
                    // validates.
                    boolean usarPadrao = pad != null && pad != c && validarConjunto(pad, porIdSlot, stats, new ArrayList<>()) == null;
                    log.add("conjunto '" + id + "': " + erro + (usarPadrao ? "; usando o padrão" : "; desativado"));
                    if (usarPadrao) {
                        boolean ativo = c.ativo;
                        c = pad;
                        c.id = id;
                        if (!ativo) c.ativo = false;
                    } else {
                        // With no usable jar definition the entry stays in the list, switched off,
                        // so it still appears in the file and through conjunto().
                        c.ativo = false; // sem padrão: mantém a entrada, desativada
                        if (c.pecas == null) c.pecas = new ArrayList<>();
                    }
                }
                if (conjuntos.size() < 64) conjuntos.add(c);
            }
        }
        v.conjuntos = conjuntos;
        // This runs after the conjuntos list is final (cap applied, substitutions made) and before
        // the id map is built. A conjunto replaced by the jar's definition carries the jar's
        // grupo, not the user's.
        grupos(v, log);
        Map<String, Conjunto> mapaConjuntos = new LinkedHashMap<>();
        for (Conjunto c : conjuntos) mapaConjuntos.put(c.id, c);

        // custos: por raridade, domínio → [base, porNivel] não-negativos (ações ausentes = sem custo)
        if (v.custos == null) v.custos = padrao.custos != null ? padrao.custos : new Custos();
        for (String acao : ACOES_CUSTO) {
            Map<String, Map<String, double[]>> deRaridade = v.custos.de(acao);
            Map<String, Map<String, double[]>> porRaridade = new LinkedHashMap<>();
            // The cost table is rebuilt from the final raridade list. Every kept raridade gets an
            // entry, empty when the file has none, which means no cost. Entries for unknown or
            // dropped raridades disappear.
            for (Raridade r : raridades) {
                Map<String, double[]> dominios = deRaridade == null ? null : deRaridade.get(r.id);
                Map<String, double[]> limpo = new LinkedHashMap<>();
                if (dominios != null) {
                    for (var d : dominios.entrySet()) {
                        String dominio = ArtefatosIds.id(d.getKey());
                        double[] custo = d.getValue();
                        if (dominio == null || custo == null || custo.length < 1 || custo.length > 2
                                || !Double.isFinite(custo[0]) || custo[0] < 0
                                || (custo.length == 2 && (!Double.isFinite(custo[1]) || custo[1] < 0))) {
                            log.add("custos." + acao + "." + r.id + "." + d.getKey()
                                    + ": use [base, porNivel] não negativos; ignorado");
                            continue;
                        }
                        // A one-element cost has no per-level part, so [10] becomes [10, 0] and
                        // [10, 2] is kept as is. Arrays of length 0 or more than 2, negatives, NaN
                        // and infinities are dropped with a log line.
                        limpo.put(dominio, new double[]{custo[0], custo.length == 2 ? custo[1] : 0});
                    }
                }
                porRaridade.put(r.id, limpo);
            }
            switch (acao) {
                case "evoluir" -> v.custos.evoluir = porRaridade;
                case "revelar" -> v.custos.revelar = porRaridade;
                // ACOES_CUSTO holds exactly three actions, so this default branch is reached only
                // by "rerrolar".
                default -> v.custos.rerrolar = porRaridade;
            }
        }
        // "duelos" legado sem "fontes": migra agora
        if (v.fontes == null && v.duelos != null && v.duelos.arenas != null) {
            v.fontes = migrarArenas(v.duelos.arenas);
        }
        v.duelos = null; // legado: some do Values vivo e do próximo gravar
        // fontes: id estável, tipo válido, raridades conhecidas com peso 1..1_000_000
        if (v.fontes == null) v.fontes = padrao.fontes != null ? padrao.fontes : new ArrayList<>();
        List<Fonte> fontes = new ArrayList<>();
        vistos.clear();
        for (var f : v.fontes) {
            if (f == null) continue;
            // Fonte ids, tipos, detail keys and aliases are trimmed and lowercased before
            // ArtefatosIds.id. Raridade, conjunto and slot ids are passed as written.
            String id = ArtefatosIds.id(f.id == null ? null : f.id.trim().toLowerCase(Locale.ROOT));
            if (id == null || !vistos.add(id)) {
                log.add("fonte '" + f.id + "': id inválido ou repetido; ignorada");
                continue;
            }
            f.id = id;
            String tipo = ArtefatosIds.id(f.tipo == null ? null : f.tipo.trim().toLowerCase(Locale.ROOT));
            if (tipo == null) {
                log.add("fonte '" + id + "': tipo '" + f.tipo + "' inválido; vira 'evento'");
                tipo = "evento";
            }
            f.tipo = tipo;
            f.nome = f.nome == null ? "" : f.nome.trim();
            if (!f.nome.isEmpty() && !f.nome.matches("[a-z0-9_.]{1,128}")) {
                log.add("fonte '" + id + "': nome (chave de lang) '" + f.nome + "' inválido");
                f.nome = "";
            }
            Map<String, String> detalhes = new LinkedHashMap<>();
            if (f.detalhes != null) {
                for (var det : f.detalhes.entrySet()) {
                    String chave = ArtefatosIds.id(det.getKey() == null ? null
                            : det.getKey().trim().toLowerCase(Locale.ROOT));
                    String idDet = ArtefatosIds.id(det.getValue() == null ? null
                            : det.getValue().trim().toLowerCase(Locale.ROOT));
                    if (chave == null || idDet == null) {
                        log.add("fonte '" + id + "': detalhe '" + det.getKey() + "' = '" + det.getValue()
                                + "' inválido; ignorado");
                        continue;
                    }
                    detalhes.put(chave, idDet);
                }
            }
            f.detalhes = detalhes;
            List<String> aliases = new ArrayList<>();
            if (f.aliases != null) {
                for (String alias : f.aliases) {
                    String idAlias = ArtefatosIds.id(alias == null ? null : alias.trim().toLowerCase(Locale.ROOT));
                    if (idAlias == null) {
                        log.add("fonte '" + id + "': alias '" + alias + "' inválido; ignorado");
                        continue;
                    }
                    // Repeated aliases, and an alias equal to the fonte's own id, are dropped
                    // without a log line.
                    if (!aliases.contains(idAlias) && !idAlias.equals(id)) aliases.add(idAlias);
                }
            }
            f.aliases = aliases;
            Map<String, Integer> pesosRar = new LinkedHashMap<>();
            if (f.raridades != null) {
                for (var rar : f.raridades.entrySet()) {
                    String idRar = ArtefatosIds.id(rar.getKey());
                    // A weight needs a raridade that survived normalization; idxRaridade holds
                    // only the kept raridades.
                    if (idRar == null || !idxRaridade.containsKey(idRar)
                            || rar.getValue() == null || rar.getValue() <= 0) {
                        log.add("fonte '" + id + "': raridade '" + rar.getKey()
                                + "' desconhecida ou peso ≤ 0; ignorada");
                        continue;
                    }
                    // Weights above 1_000_000 are capped, not rejected.
                    pesosRar.put(idRar, Math.min(1_000_000, rar.getValue()));
                }
            }
            f.raridades = pesosRar;
            // A fonte with no usable raridade stays in the list but is switched off.
            if (pesosRar.isEmpty()) {
                log.add("fonte '" + id + "': sem raridades válidas; desativada");
                f.ativo = false;
            }
            if (f.tematico == null) f.tematico = new Tematico();
            f.tematico.conjunto = f.tematico.conjunto == null ? ""
                    : f.tematico.conjunto.trim().toLowerCase(Locale.ROOT);
            // mapaConjuntos reflects the final list, so a tematico pointing at a dropped or
            // capped-out conjunto is cleared.
            if (!f.tematico.conjunto.isEmpty() && !mapaConjuntos.containsKey(f.tematico.conjunto)) {
                log.add("fonte '" + id + "': conjunto temático '" + f.tematico.conjunto
                        + "' não existe; ignorado");
                f.tematico.conjunto = "";
            }
            f.tematico.bonusRaridade = clamp(f.tematico.bonusRaridade, 0, 10);
            f.ordem = (int) clamp(f.ordem, 0, 9999);
            fontes.add(f);
        }
        // List.sort is stable, so fontes with equal ordem keep their file order. For example,
        // ordem 5, 0, 5 ends up as the 0 first, then both 5s in the order written. Alias ownership
        // below depends on this order.
        fontes.sort(Comparator.comparingInt(f -> f.ordem));
        v.fontes = fontes;

        // índice de fontes por id e alias; as refs dos conjuntos viram ids de verdade
        Map<String, Fonte> porId = new LinkedHashMap<>();
        // Real ids are indexed before any alias, so an alias can never shadow another fonte's id.
        for (Fonte f : fontes) porId.put(f.id, f);
        // um alias NÃO pode roubar id já usado: conflito = o dono anterior vence, alias cai
        for (Fonte f : fontes) {
            for (String alias : List.copyOf(f.aliases)) {
                Fonte dona = porId.putIfAbsent(alias, f);
                if (dona != null && dona != f) {
                    log.add("fonte '" + f.id + "': alias '" + alias + "' já é de '" + dona.id + "'; ignorado");
                    f.aliases.remove(alias);
                }
            }
        }
        for (Conjunto c : conjuntos) {
            List<String> refs = new ArrayList<>();
            if (c.fontes != null) {
                for (String ref : c.fontes) {
                    String idRef = ArtefatosIds.id(ref);
                    // Lookup goes through porId, which includes aliases, and the stored ref is the
                    // owner's real id. Refs that resolve to the same fonte collapse: ["pvp_2",
                    // "duelo_namek"] naming one fonte becomes ["duelo_namek"].
                    Fonte f = idRef == null ? null : porId.get(idRef);
                    if (f == null) {
                        log.add("conjunto '" + c.id + "': fonte '" + ref + "' não existe; ignorada");
                        continue;
                    }
                    if (!refs.contains(f.id)) refs.add(f.id);
                }
            }
            c.fontes = refs; // aliases viram ids de verdade
        }
        // ocultos: só ids de conjuntos existentes, sem repetidos; o resto cai sem aviso
        if (v.ocultos != null) {
            List<String> ids = new ArrayList<>();
            for (String oculto : v.ocultos) {
                String id = ArtefatosIds.id(oculto);
                if (id != null && mapaConjuntos.containsKey(id) && !ids.contains(id)) ids.add(id);
            }
            // An empty result becomes null, the same as having no ocultos.
            v.ocultos = ids.isEmpty() ? null : ids;
        }
        // The indexes are read-only views, but the lists and objects they point to remain mutable.
        v.idxRaridade = Collections.unmodifiableMap(idxRaridade);
        v.conjuntoPorId = Collections.unmodifiableMap(mapaConjuntos);
        v.slotPorId = Collections.unmodifiableMap(porIdSlot);
        v.fontePorId = Collections.unmodifiableMap(porId);
        return v;
    }

    /** Aplica o mapa {@link Values#grupos grupos} (ON/OFF) sobre cada conjunto pelo seu campo
     * {@link Conjunto#grupo}: desliga conjuntos ativos de grupo desligado (marcando
     * {@code desligadoPeloGrupo}) e religa os que o grupo tinha desligado quando ele volta.
     * Grupo ausente = ligado. */
    private static void grupos(Values v, List<String> log) {
        Map<String, Boolean> mapa = new LinkedHashMap<>();
        if (v.grupos != null) {
            for (var e : v.grupos.entrySet()) {
                String id = ArtefatosIds.id(e.getKey());
                if (id == null || e.getValue() == null) {
                    log.add("grupos: '" + e.getKey() + "' = " + e.getValue()
                            + " inválido (use \"grupo\": true|false); ignorado");
                    continue;
                }
                mapa.put(id, e.getValue());
            }
        }
        // When the file has no grupos block the field stays null rather than becoming an empty
        // map, so the next write does not add one.
        v.grupos = v.grupos == null ? null : mapa; // só o que o autor escreveu sai no próximo gravar
        for (Conjunto c : v.conjuntos) {
            if (c.grupo == null) c.grupo = "";
            // Only an explicit false switches a grupo off. A grupo missing from the map, or a
            // conjunto with no grupo, is never switched off by this method.
            boolean derruba = !c.grupo.isEmpty() && Boolean.FALSE.equals(mapa.get(c.grupo));
            // A conjunto the author switched off never gets the flag, so turning its grupo on
            // again does not revive it. The flag is transient: after a reload from disk, a
            // group-disabled conjunto reads ativo=true (see paraArquivo) and is switched off again
            // here.
            if (c.desligadoPeloGrupo && !derruba) {
                c.ativo = true;                 // grupo liga → volta a ativo
                c.desligadoPeloGrupo = false;
            } else if (!c.desligadoPeloGrupo && derruba && c.ativo) {
                c.ativo = false;                // grupo desliga → cai, lembrando a origem
                c.desligadoPeloGrupo = true;
            }
        }
    }

    // ----- helpers de validação -------------

    /** Slots válidos do usuário (id estável + família), na ordem, sem repetidos. */
    private static List<Slot> slots(List<Slot> usuario, List<String> log) {
        List<Slot> validos = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        if (usuario == null) return validos;
        for (var s : usuario) {
            if (s == null) continue;
            String id = ArtefatosIds.id(s.id);
            if (id == null || !vistos.add(id)) {
                log.add("slot '" + s.id + "': id inválido ou repetido; ignorado");
                continue;
            }
            s.id = id;
            // Family matching ignores case and surrounding spaces; anything else falls back to
            // "fundamental".
            s.familia = s.familia == null ? "" : s.familia.trim().toLowerCase(Locale.ROOT);
            if (!FAMILIAS_SLOT.contains(s.familia)) {
                log.add("slot '" + id + "': familia '" + s.familia + "' inválida; usando fundamental");
                s.familia = "fundamental";
            }
            // Slots past the 12th are dropped without a log line.
            if (validos.size() < 12) validos.add(s);
        }
        return validos;
    }

    /** Limites de equilíbrio com clamps. */
    private static void limites(Limites limites) {
        limites.danoMaxPve = clamp(limites.danoMaxPve, 1.0, 5.0);
        limites.danoMaxPvp = clamp(limites.danoMaxPvp, 1.0, 5.0);
        limites.reducaoMaxPve = clamp(limites.reducaoMaxPve, 0.0, 0.9);
        limites.reducaoMaxPvp = clamp(limites.reducaoMaxPvp, 0.0, 0.9);
        limites.penetracaoMaxPve = clamp(limites.penetracaoMaxPve, 0.0, 0.9);
        limites.penetracaoMaxPvp = clamp(limites.penetracaoMaxPvp, 0.0, 0.9);
        limites.atributoMax = clamp(limites.atributoMax, 0, 1000);
        // A bag always holds at least 6.
        limites.bolsaCapacidade = (int) clamp(limites.bolsaCapacidade, 6, 2000);
        limites.bolsaExcedente = (int) clamp(limites.bolsaExcedente, 0, 2000);
        // NaN/Inf vira 0
        limites.chefeVidaMinima = Math.max(0, Double.isFinite(limites.chefeVidaMinima) ? limites.chefeVidaMinima : 0);
        limites.acoesPorSegundo = (int) clamp(limites.acoesPorSegundo, 1, 50);
        limites.janelaPvp = (int) clamp(limites.janelaPvp, 0, 600);
        limites.golpeMinimo = clamp(limites.golpeMinimo, 0.0, 0.5);
        limites.acaoJanelaTicks = (int) clamp(limites.acaoJanelaTicks, 1, 200);
    }

    /** Corrige um Stat in-place. @return motivo do erro, ou null se válido. */
    private static String validarStat(Stat s) {
        s.efeito = s.efeito == null ? "" : s.efeito.trim().toLowerCase(Locale.ROOT);
        if (!EFEITOS.contains(s.efeito)) return "efeito '" + s.efeito + "' desconhecido (use " + EFEITOS + ")";
        s.atributo = s.atributo == null ? "" : s.atributo.trim().toUpperCase(Locale.ROOT);
        if ("atributo".equals(s.efeito) && !ATRIBUTOS.contains(s.atributo)) {
            return "atributo '" + s.atributo + "' inválido (use " + ATRIBUTOS + ")";
        }
        // The accepted range is 0 < escala ≤ 100; NaN and infinities are rejected too.
        if (!Double.isFinite(s.escala) || s.escala <= 0 || s.escala > 100) return "escala deve ser > 0";
        // Any unit other than "pp" becomes "%".
        s.unidade = "pp".equals(s.unidade) ? "pp" : "%";
        s.casas = (int) clamp(s.casas, 0, 3);
        // A negative or non-finite teto becomes 0.
        s.teto = Double.isFinite(s.teto) ? Math.max(0, s.teto) : 0;
        return null;
    }

    /** Corrige uma Raridade in-place (id já normalizado pelo chamador). @return motivo do erro, ou null. */
    private static String validarRaridade(Raridade r) {
        if (r.nivelMax < 1 || r.nivelMax > 100) return "nivelMax fora de 1..100";
        if (!Double.isFinite(r.principalBase) || r.principalBase < 0
                || !Double.isFinite(r.principalPorNivel) || r.principalPorNivel < 0) return "principalBase/principalPorNivel devem ser ≥ 0";
        if (!Double.isFinite(r.fatorSecundaria) || r.fatorSecundaria <= 0) return "fatorSecundaria deve ser > 0";
        // An invalid colour is reset without a log line and does not reject the raridade.
        if (r.cor == null || cor(r.cor) < 0) r.cor = "#FFFFFF";
        r.fragmentosAoDesmontar = (int) clamp(r.fragmentosAoDesmontar, 0, 1_000_000);
        return null;
    }

    /** Corrige um Conjunto in-place (id já normalizado). @return motivo do erro, ou null. */
    private static String validarConjunto(Conjunto c, Map<String, Slot> slots, Map<String, Stat> stats, List<String> log) {
        c.familia = c.familia == null ? "" : c.familia.trim().toLowerCase(Locale.ROOT);
        // Early returns leave the in-place fixes made before them (familia, colours) applied.
        if (!FAMILIAS_CONJUNTO.contains(c.familia)) return "familia '" + c.familia + "' inválida (escola|reliquia)";
        if (c.cor == null || cor(c.cor) < 0) c.cor = "#FFFFFF";
        if (c.cor2 == null || (!c.cor2.isEmpty() && cor(c.cor2) < 0)) c.cor2 = "";

        List<String> pecas = new ArrayList<>();
        if (c.pecas != null) {
            for (String p : c.pecas) {
                String id = ArtefatosIds.id(p);
                // One bad or repeated piece rejects the whole conjunto, which then falls back to
                // padrao or is switched off. Bonus entries, by contrast, are dropped one at a
                // time.
                if (id == null || !slots.containsKey(id) || pecas.contains(id)) {
                    return "peça '" + p + "' não é um slot válido (ou repetida)";
                }
                pecas.add(id);
            }
        }
        if (pecas.isEmpty()) return "sem peças";
        c.pecas = pecas;
        // For example, 3 pieces with pecasBonus 5 becomes 3, and 0 becomes 1.
        c.pecasBonus = (int) clamp(c.pecasBonus, 1, pecas.size());

        // boss: normalizado; inválido é ignorado
        String boss = c.boss == null || c.boss.isBlank() ? "" : ArtefatosIds.id(c.boss);
        if (boss == null) {
            log.add("conjunto '" + c.id + "': boss '" + c.boss + "' inválido; ignorado");
            boss = "";
        }
        c.boss = boss;
        c.visivel = c.visivel == null ? "auto" : c.visivel.trim().toLowerCase(Locale.ROOT);
        if (!VISIVEL.contains(c.visivel)) {
            log.add("conjunto '" + c.id + "': visivel '" + c.visivel + "' inválido (auto|sempre|nunca); usando auto");
            c.visivel = "auto";
        }
        if (c.fontes == null) c.fontes = new ArrayList<>();
        // grupo: id normalizado; o nome não precisa existir no mapa de grupos
        String grupo = c.grupo == null || c.grupo.isBlank() ? "" : ArtefatosIds.id(c.grupo);
        if (grupo == null) {
            log.add("conjunto '" + c.id + "': grupo '" + c.grupo + "' inválido; ignorado");
            grupo = "";
        }
        c.grupo = grupo;

        List<Bonus> bonus = new ArrayList<>();
        if (c.bonus != null) {
            for (Bonus b : c.bonus) {
                if (b == null) continue;
                String stat = ArtefatosIds.id(b.stat);
                if (stat == null || !stats.containsKey(stat) || !Double.isFinite(b.valor)) {
                    log.add("conjunto '" + c.id + "': bônus de stat '" + b.stat + "' inválido; ignorado");
                    continue;
                }
                b.stat = stat;
                b.valor = clamp(b.valor, -1000, 1000);
                bonus.add(b);
            }
        }
        c.bonus = bonus;

        if (c.passiva != null) {
            Passiva p = c.passiva;
            p.tipo = p.tipo == null ? "" : p.tipo.trim().toLowerCase(Locale.ROOT);
            TiposPassiva.Tipo tipo = TiposPassiva.tipo(p.tipo);
            if (tipo == null) {
                log.add("conjunto '" + c.id + "': passiva de tipo '" + p.tipo + "' desconhecido (tipos: "
                        + TiposPassiva.todos().keySet() + "); sem passiva");
                c.passiva = null;
            } else {
                // The passiva uses the same bound, from 1 up to the number of valid pieces.
                p.pecas = (int) clamp(p.pecas, 1, pecas.size());
                p.pve = params(tipo, p.pve, true, c.id + ".pve", log);
                p.pvp = params(tipo, p.pvp, false, c.id + ".pvp", log);
            }
        }
        return null;
    }

    /** Completa os parâmetros da passiva com os defaults do tipo (PvE ou PvP) e clampeia. */
    private static Map<String, Double> params(TiposPassiva.Tipo tipo, Map<String, Double> usuario,
                                              boolean pve, String onde, List<String> log) {
        Map<String, Double> out = new LinkedHashMap<>();
        // Output keys follow the tipo's parameter list. A missing or non-finite value takes the
        // PvE or PvP default, then passes through recortar.
        for (TiposPassiva.Param p : tipo.params()) {
            Double v = usuario == null ? null : usuario.get(p.chave());
            double val = v != null && Double.isFinite(v) ? v : (pve ? p.pve() : p.pvp());
            out.put(p.chave(), TiposPassiva.recortar(p.chave(), val));
        }
        if (usuario != null) {
            for (String chave : usuario.keySet()) {
                // Unknown keys are logged and left out of the result.
                if (tipo.param(chave) == null) {
                    log.add("conjunto " + onde + ": parâmetro '" + chave + "' não existe no tipo '" + tipo.id() + "'; ignorado");
                }
            }
        }
        return out;
    }

    /** Pesos positivos contra um pool de stats (descarta desconhecidos e ≤ 0). */
    private static Map<String, Integer> pesos(Map<String, Integer> usuario, Map<String, Stat> stats, String onde, List<String> log) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (usuario == null) return out;
        for (var e : usuario.entrySet()) {
            String id = ArtefatosIds.id(e.getKey());
            // Null, zero and negative weights are dropped; weights above 1_000_000 are capped.
            if (id == null || !stats.containsKey(id) || e.getValue() == null || e.getValue() <= 0) {
                log.add(onde + ": stat '" + e.getKey() + "' desconhecido ou peso ≤ 0; ignorado");
                continue;
            }
            out.put(id, Math.min(1_000_000, e.getValue()));
        }
        return out;
    }

    // Any non-finite input, positive infinity included, returns min rather than max. For example,
    // clamp(Infinity, 0, 1) is 0 and clamp(NaN, 1, 50) is 1. Every result lies inside [min, max],
    // so the int casts made by callers stay within their bounds.
    static double clamp(double v, double min, double max) {
        if (!Double.isFinite(v)) return min;
        return Math.max(min, Math.min(max, v));
    }

    /** "#RRGGBB" → int 0xRRGGBB, ou -1 se inválido. */
    public static int cor(String hex) {
        if (hex == null) return -1;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        // For example, "#FF8800" gives 0xFF8800 (16746496) and "#000000" gives 0, which counts as
        // valid; only -1 marks an invalid colour.
        if (!s.matches("[0-9a-fA-F]{6}")) return -1;
        return Integer.parseInt(s, 16);
    }
}
