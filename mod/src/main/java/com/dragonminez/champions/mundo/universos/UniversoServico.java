/*
 * Tracks each account's shared-universe membership on the server: the chosen universe, first-seen
 * and activity stamps, lifetime glory and this week's glory split by source. Forge events drive
 * the cycle: server start loads config and saved accounts and registers the "universos" page,
 * login stamps activity and pushes state, the tick counts online minutes and saves periodically,
 * and stop saves everything. Glory passes through a UniversoPlacar built fresh from config caps,
 * and every credited action is also reported to UniversoMetas. CONTAS and the sujo flag are the
 * shared state; salvar clears the flag only after a successful atomic write.
 */
package com.dragonminez.champions.mundo.universos;

import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.fauna.espaco.premios.FaunaPremiosRegras;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.MundoServico;
import com.dragonminez.champions.mundo.MundoTab;
import com.dragonminez.champions.mundo.herdeiro.HerdeiroServico;
import com.dragonminez.champions.mundo.legado.LegadoServico;
import com.dragonminez.champions.mundo.nucleo.UniversoMetasRegras;
import com.dragonminez.champions.mundo.nucleo.UniversoPlacar;
import com.dragonminez.champions.mundo.rede.MundoEstadoS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Universo Compartilhado: a conta escolhe um dos universos, ganha glória semanal com teto por fonte
 * (regras em {@link UniversoPlacar}), contribui nas metas da semana ({@link UniversoMetas}) e disputa
 * os caminhos ({@link CandidaturaServico}). Estado em {@code <mundo>/universos.json}; config em
 * {@code config/dragonminez/mundo/universos.json}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class UniversoServico {

    /**
     * Used to read the config and to convert Conta objects in carregar and salvar.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Week boundaries in semanaAtual follow this zone's local clock, not UTC.
     */
    private static final ZoneId BRT = ZoneId.of("America/Sao_Paulo");
    /** Conta ativa = vista nos últimos 14 dias. */
    private static final long JANELA_ATIVO_MS = 14L * 86_400_000L;

    /** Deus da destruição de cada universo (índice 0 vazio). */
    public static final String[] DEUSES = {"",
            "Iwne", "Heles", "Mosco", "Quitela", "Arack", "Champa",
            "Beerus", "Liquiir", "Sidra", "Rumsshi", "Belmod", "Geene"
    };

    /** Metas semanais colaborativas. */
    public static final class Metas {
        /** null = pool padrão de {@link UniversoMetasRegras#poolPadrao()}. */
        public List<UniversoMetasRegras.Def> pool;
        public int quantas = 3;
        public int gloriaPorMeta = 25;
    }

    /**
     * Gson fills this through the no-arg constructor, so any key the file omits keeps the
     * initializer value shown here; recarregarConfig repairs metas and tetoSemanal if the file
     * sets them to null.
     */
    public static final class Config {
        /**
         * Valid universe numbers are 1..universos in escolher, ofertas, universosComMembros and
         * the estado scoreboard; admin definir also accepts 0.
         */
        public int universos = 12;
        /**
         * In estado a universe with fewer active members than this is marked "formacao" and cannot
         * be the highlighted one; the same value goes into the placar rules.
         */
        public int quorumMin = 3;
        /** Dias entre trocas de universo. */
        public int trocaDias = 7;
        /** Saga exigida para escolher o primeiro universo ("" = livre). */
        public String sagaParaEscolher = "";
        /** Quantos universos ficam abertos a novos membros (os mais vazios). */
        public int ofertas = 3;
        /**
         * Converted to milliseconds in contaValida and placar(): the defaults need 7 × 86,400,000
         * = 604,800,000 ms since first seen and 5 × 3,600,000 = 18,000,000 ms of activity, i.e.
         * 300 counted minutes.
         */
        public int idadeMinContaDias = 7;
        public int atividadeMinHoras = 5;
        /**
         * Only passed through to UniversoPlacar.Regras.
         */
        public double limiarMeiaTaxa = 0.70;
        /** Teto semanal de glória por fonte. */
        public Map<String, Integer> tetoSemanal = new LinkedHashMap<>(Map.of(
                "saga", 400, "fenda", 300, "chefe_mundial", 120, "faccao", 200, "universo", 150,
                "diaria", 35, "atividade", 20, "ranqueada", 100));
        public String tituloMvp = "";
        public Metas metas = new Metas();
        public List<Integer> marcosGloria = new ArrayList<>(List.of(1_000, 5_000, 20_000));
        public List<String> titulosMarcos = new ArrayList<>();
    }

    /** Estado de uma conta. */
    static final class Conta {
        /**
         * 0 means no universe yet; otherwise a universe number.
         */
        int u;
        /**
         * Time of the last choice; 0 makes trocaAte return 0, which lifts the change cooldown.
         */
        long escolhidoEm;
        /**
         * Set once, on the first login seen; account age is measured from here.
         */
        long primeiroVisto;
        /**
         * Refreshed on login, on every counted minute online and on a choice; ativos compares it
         * with the 14-day window.
         */
        long ativoEm;
        /**
         * One unit per 1200-tick pass while online, read as minutes.
         */
        int ativoMin;
        /**
         * Lifetime total; virarSemana never resets it.
         */
        long gloria;
        /**
         * -1 guarantees the first credit starts a fresh week.
         */
        long semana = -1L;
        /**
         * This week's credited glory keyed by the lower-case Fonte name produced by id().
         */
        Map<String, Integer> porFonte = new HashMap<>();
        /**
         * Per-source values kept between credits by UniversoPlacar; cleared together with porFonte
         * when the week turns.
         */
        Map<String, Double> fracao = new HashMap<>();
    }

    /**
     * Replaced only when a config load succeeds, so a broken file keeps the previous settings.
     */
    private static Config cfg = new Config();
    /**
     * Holds the error text from the most recent load attempt.
     */
    public static volatile String ultimoErroConfig = "";
    /**
     * Keyed by player id; conta() adds entries on demand, so read-only paths use get or
     * getOrDefault to avoid creating accounts.
     */
    private static final Map<UUID, Conta> CONTAS = new HashMap<>();
    /**
     * Null outside a running server; tick returns early while it is null.
     */
    private static MinecraftServer server;
    /**
     * Set by every mutation; tick saves when it is set, and salvar clears it only after writing.
     */
    private static boolean sujo;
    /**
     * Counts END-phase ticks since class load and is not reset between server starts.
     */
    private static int ticks;

    private UniversoServico() {
    }

    public static Config config() {
        return cfg;
    }

    public static MinecraftServer servidor() {
        return server;
    }

    /** Semana em horário de Brasília, virando às 4h: ano ISO × 100 + semana ISO. */
    public static long semanaAtual() {
        // Subtracting 4 hours makes the week turn at Monday 04:00 local time: Monday 03:30 still
        // belongs to the previous week.
        var z = ZonedDateTime.now(BRT).minusHours(4);
        // Week-based year Y with week 7 gives Y×100 + 7, so weeks compare numerically and sem %
        // 100 recovers the week number.
        return (long) z.get(IsoFields.WEEK_BASED_YEAR) * 100 + z.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
    }

    // ---------- ciclo ----------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void iniciar(ServerStartingEvent e) {
        // LOW priority runs this after default-priority handlers of the same event; config is
        // loaded before accounts so later steps see current limits.
        server = e.getServer();
        recarregarConfig();
        carregar();
        UniversoMetas.carregar();
        CandidaturaServico.iniciar();
        // abrir sends nothing while the feature is off; acao forwards every action, and escolher
        // and gloria check the switch themselves.
        MundoServico.registrarPagina("universos", new MundoServico.Pagina() {
            @Override public void abrir(ServerPlayer p) {
                if (MundoConfig.ligado("universos")) enviar(p);
            }
            @Override public void acao(ServerPlayer p, String acao, String arg) {
                UniversoServico.acao(p, acao, arg);
            }
        });
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent e) {
        // Accounts are saved even when not dirty; goals only when UniversoMetas reports changes.
        salvar();
        if (UniversoMetas.sujo()) UniversoMetas.salvar();
        CandidaturaServico.salvar();
        // Clearing the server stops the tick handler from counting minutes.
        server = null;
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent e) {
        // Ignores any entity that is not a ServerPlayer.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Conta c = conta(p.m_20148_());
        long agora = System.currentTimeMillis();
        // Only the first login stamps the age start; later logins keep it.
        if (c.primeiroVisto <= 0L) c.primeiroVisto = agora;
        c.ativoEm = agora;
        sujo = true;
        UniversoMetas.pagarPendentes(p);
        // Republishes the universe tag, since the tab value is not part of the saved accounts
        // here.
        if (c.u > 0) MundoTab.definir(server, p.m_20148_(), "u", String.valueOf(c.u));
        if (MundoConfig.ligado("universos")) enviar(p);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Um minuto ativo por jogador online a cada 1200 ticks; grava a cada 5 minutos se mudou.
        if (e.phase != TickEvent.Phase.END || ++ticks % 1200 != 0 || server == null) return;
        // Runs once every 1200 END ticks; the 6000-tick save check falls on every fifth of these
        // passes.
        long agora = System.currentTimeMillis();
        // Every online player gets a minute, including players without a universe, so account age
        // and activity build up before joining.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Conta c = conta(p.m_20148_());
            c.ativoEm = agora;
            c.ativoMin++;
            sujo = true;
        }
        if (ticks % 6000 == 0) {
            if (sujo) salvar();
            if (UniversoMetas.sujo()) UniversoMetas.salvar();
        }
    }

    public static void recarregarConfig() {
        Path path = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("universos.json");
        // The loader reports ok, erro and valor separately; the error is published even when
        // loading succeeds.
        var carga = ConfigDoDono.carregar(path, Config.class, Config::new, GSON);
        ultimoErroConfig = carga.erro();
        if (carga.ok()) cfg = carga.valor();
        // Repairs nulls that an explicit JSON null would leave in either the new or the kept
        // config.
        if (cfg.metas == null) cfg.metas = new Metas();
        if (cfg.tetoSemanal == null) cfg.tetoSemanal = new LinkedHashMap<>();
    }

    // ---------- consultas ----------

    private static Conta conta(UUID id) {
        // Creates an empty account (u = 0, semana = -1) on first access.
        return CONTAS.computeIfAbsent(id, k -> new Conta());
    }

    public static int universoDe(UUID id) {
        // Null ids and unknown accounts count as universe 0.
        Conta c = id == null ? null : CONTAS.get(id);
        return c == null ? 0 : c.u;
    }

    /** Última atividade registrada (ms), 0 sem registro. */
    public static long ativoEm(UUID id) {
        Conta c = id == null ? null : CONTAS.get(id);
        return c == null ? 0L : c.ativoEm;
    }

    /** Conta com idade e atividade mínimas para creditar glória. */
    public static boolean contaValida(UUID id) {
        Conta c = id == null ? null : CONTAS.get(id);
        // An account never seen at login is never valid.
        if (c == null || c.primeiroVisto <= 0L) return false;
        // Both limits must hold; e.g. ativoMin 299 gives 17,940,000 ms, short of the 18,000,000 ms
        // needed by the default 5 hours.
        return System.currentTimeMillis() - c.primeiroVisto >= cfg.idadeMinContaDias * 86_400_000L
                && c.ativoMin * 60_000L >= cfg.atividadeMinHoras * 3_600_000L;
    }

    /** Membros do universo ativos nos últimos 14 dias. */
    public static int ativos(int u) {
        // Counts members whose last activity lies within 14 days, online or not.
        long lim = System.currentTimeMillis() - JANELA_ATIVO_MS;
        int n = 0;
        for (Conta c : CONTAS.values()) {
            if (c.u == u && c.ativoEm >= lim) n++;
        }
        return n;
    }

    public static List<Integer> universosComMembros() {
        List<Integer> l = new ArrayList<>();
        // Stops scanning at the first member found; accounts holding a number above universos are
        // never listed.
        for (int u = 1; u <= cfg.universos; u++) {
            for (Conta c : CONTAS.values()) {
                if (c.u == u) { l.add(u); break; }
            }
        }
        return l;
    }

    /** Soma da glória da semana atual por universo. */
    public static Map<Integer, Long> gloriaSemanaPorUniverso() {
        // Only accounts whose week matches the current one contribute; universes without any
        // credit are absent from the map, which is sorted by universe number.
        long sem = semanaAtual();
        Map<Integer, Long> m = new TreeMap<>();
        for (Conta c : CONTAS.values()) {
            if (c.u <= 0 || c.semana != sem) continue;
            long t = 0;
            for (int v : c.porFonte.values()) t += v;
            m.merge(c.u, t, Long::sum);
        }
        return m;
    }

    /** Fonte de meta que pode ser sorteada agora. */
    public static boolean fonteViva(String fonte) {
        // Fauna is live only while the fauna world rules say so; any other non-blank id is live,
        // and null or blank is not.
        if ("fauna".equals(fonte)) return FaunaPremiosRegras.mundoAtivo();
        return fonte != null && !fonte.isBlank();
    }

    /** {feitas, total} das quests da saga; {0, 0} sem saga. */
    public static int[] sagaProgresso(ServerPlayer p, String sagaId) {
        // Missing player, blank id or unknown saga all give {0, 0}.
        if (p == null || sagaId == null || sagaId.isBlank()) return new int[]{0, 0};
        Saga saga = QuestRegistry.getSaga(sagaId);
        if (saga == null) return new int[]{0, 0};
        int total = saga.getQuests().size();
        // Without the stats capability the completed count falls back to 0.
        int feitas = StatsProvider.get(StatsCapability.INSTANCE, p).map((StatsData data) -> {
            int n = 0;
            PlayerQuestData q = data.getPlayerQuestData();
            for (Quest quest : saga.getQuests()) {
                // Completion is looked up by the key built from saga id and quest id.
                if (q.isQuestCompleted(PlayerQuestData.sagaQuestKey(saga.getId(), quest.getId()))) n++;
            }
            return n;
        }).orElse(0);
        return new int[]{feitas, total};
    }

    private static boolean sagaOk(ServerPlayer p) {
        // No configured saga means anyone may pick a first universe.
        if (cfg.sagaParaEscolher == null || cfg.sagaParaEscolher.isBlank()) return true;
        // Reaching legacy stage 1 bypasses the saga requirement.
        if (LegadoServico.estagio(p) >= 1) return true;
        int[] sp = sagaProgresso(p, cfg.sagaParaEscolher);
        // Requires every quest done; a saga with no quests (total 0) always fails.
        return sp[1] > 0 && sp[0] >= sp[1];
    }

    // ---------- glória ----------

    private static UniversoPlacar.Fonte fonte(String f) {
        // Case-insensitive; null becomes "" and falls to SAGA like any unmatched id.
        return switch (f == null ? "" : f.toLowerCase(Locale.ROOT)) {
            case "fenda" -> UniversoPlacar.Fonte.FENDA;
            case "chefe", "chefe_mundial" -> UniversoPlacar.Fonte.CHEFE_MUNDIAL;
            case "faccao" -> UniversoPlacar.Fonte.FACCAO;
            case "universo" -> UniversoPlacar.Fonte.UNIVERSO;
            case "diaria" -> UniversoPlacar.Fonte.DIARIA;
            case "atividade" -> UniversoPlacar.Fonte.ATIVIDADE;
            case "fauna" -> UniversoPlacar.Fonte.FAUNA;
            case "ranqueada" -> UniversoPlacar.Fonte.RANQUEADA;
            // qualquer outro id (quest de saga) conta como saga
            default -> UniversoPlacar.Fonte.SAGA;
        };
    }

    private static String id(UniversoPlacar.Fonte f) {
        // This lower-case name is the key used in porFonte, fracao and tetoSemanal.
        return f.name().toLowerCase(Locale.ROOT);
    }

    private static int teto(UniversoPlacar.Fonte f) {
        // The fauna cap comes from the fauna rules, not from tetoSemanal.
        if (f == UniversoPlacar.Fonte.FAUNA) return FaunaPremiosRegras.gloriaTeto();
        // A missing or negative configured cap counts as 0.
        return Math.max(0, cfg.tetoSemanal.getOrDefault(id(f), 0));
    }

    /**
     * Built on every call, so a config reload affects the next credit without a restart.
     */
    private static UniversoPlacar placar() {
        UniversoPlacar.Regras r = new UniversoPlacar.Regras();
        // Cleared first so only the caps set below apply, one per Fonte.
        r.tetoSemanal.clear();
        for (UniversoPlacar.Fonte f : UniversoPlacar.Fonte.values()) r.tetoSemanal.put(f, teto(f));
        r.limiarMeiaTaxa = cfg.limiarMeiaTaxa;
        r.quorumMin = cfg.quorumMin;
        r.idadeMinContaMs = cfg.idadeMinContaDias * 86_400_000L;
        r.atividadeMinMs = cfg.atividadeMinHoras * 3_600_000L;
        return new UniversoPlacar(r);
    }

    private static void virarSemana(Conta c, long sem) {
        // Same week is a no-op; a new week drops per-source totals and fractions but keeps
        // lifetime glory.
        if (c.semana == sem) return;
        c.semana = sem;
        c.porFonte.clear();
        c.fracao.clear();
    }

    /**
     * Credita glória da fonte contra o teto semanal e conta a ação nas metas do universo.
     * Devolve o ganho efetivo (0 sem universo, desligado ou no teto).
     */
    public static int gloria(ServerPlayer p, String fonteId, int quantidade) {
        // Null player, non-positive amount or feature off returns 0 without reporting to goals.
        if (p == null || quantidade <= 0 || !MundoConfig.ligado("universos")) return 0;
        Conta c = conta(p.m_20148_());
        // Players without a universe neither earn glory nor contribute to goals.
        if (c.u <= 0) return 0;
        UniversoPlacar.Fonte f = fonte(fonteId);
        String nome = p.m_36316_().getName();
        // a ação conta nas metas mesmo quando a glória já bateu o teto
        UniversoMetas.contribuir(p.m_20148_(), nome, c.u, id(f));
        // The week must turn before copying, so stale totals never reach the placar.
        long sem = semanaAtual();
        virarSemana(c, sem);
        UniversoPlacar.Semana s = new UniversoPlacar.Semana();
        // Stored string keys map back through fonte(); keys that match no case all become SAGA,
        // and a later one overwrites an earlier one.
        c.porFonte.forEach((k, v) -> s.porFonte.put(fonte(k), v));
        c.fracao.forEach((k, v) -> s.fracao.put(fonte(k), v));
        long agora = System.currentTimeMillis();
        // An account never seen counts as age 0.
        long idade = c.primeiroVisto <= 0L ? 0L : agora - c.primeiroVisto;
        // The placar applies caps and age/activity rules and returns the effective gain; minutes
        // become ms by × 60,000, e.g. 300 → 18,000,000.
        int ganho = placar().creditar(s, f, quantidade, idade, c.ativoMin * 60_000L);
        // Writes the updated week back under id() keys.
        c.porFonte.clear();
        s.porFonte.forEach((k, v) -> c.porFonte.put(id(k), v));
        c.fracao.clear();
        s.fracao.forEach((k, v) -> c.fracao.put(id(k), v));
        // Marked dirty even with zero gain, because the week maps may have changed.
        sujo = true;
        if (ganho > 0) {
            long antes = c.gloria;
            c.gloria += ganho;
            UniversoMetas.somar(p.m_20148_(), nome, c.u, ganho);
            // Milestones receive the totals before and after, so a single credit can cross a
            // threshold.
            UniversoMetas.marcos(p, antes, c.gloria);
        }
        return ganho;
    }

    // ---------- escolha ----------

    static String escolher(ServerPlayer p, String arg) {
        if (!MundoConfig.ligado("universos")) return "desligado";
        int u;
        try {
            // A null argument becomes "", which fails parsing and yields "invalido".
            u = Integer.parseInt(arg == null ? "" : arg.trim());
        } catch (NumberFormatException e) {
            return "invalido";
        }
        if (u < 1 || u > cfg.universos) return "invalido";
        Conta c = conta(p.m_20148_());
        // Re-choosing the current universe is rejected before any other rule.
        if (c.u == u) return "mesmo";
        if (c.u <= 0 && !sagaOk(p)) return "saga";
        long agora = System.currentTimeMillis();
        // Switching waits for the cooldown; e.g. with 7 days the earliest switch is escolhidoEm +
        // 604,800,000 ms.
        if (c.u > 0 && agora < trocaAte(c)) return "recarga";
        // o primeiro universo só entre os ofertados
        if (c.u <= 0 && !ofertas().contains(u)) return "fechado";
        // A block from MundoServico also reports "recarga".
        if (!MundoServico.trocaLiberada(p)) return "recarga";
        int antes = c.u;
        c.u = u;
        c.escolhidoEm = agora;
        c.ativoEm = agora;
        sujo = true;
        JsonObject a = new JsonObject();
        a.addProperty("jogador", p.m_36316_().getName());
        a.addProperty("de", antes);
        a.addProperty("para", u);
        MundoArquivos.auditar("universos", "escolher", a);
        MundoTab.definir(server, p.m_20148_(), "u", String.valueOf(u));
        // Saves immediately instead of waiting for the tick.
        salvar();
        return "ok";
    }

    private static long trocaAte(Conta c) {
        // Negative trocaDias is clamped to 0, so the cooldown ends at the choice itself.
        return c.escolhidoEm <= 0L ? 0L : c.escolhidoEm + Math.max(0, cfg.trocaDias) * 86_400_000L;
    }

    /** Universos abertos a novos membros nesta semana: os de menos ativos, desempate pela semente. */
    static List<Integer> ofertas() {
        // At least one universe; index u-1 holds the active count of universe u.
        int n = Math.max(1, cfg.universos);
        int[] ativos = new int[n];
        for (int u = 1; u <= n; u++) ativos[u - 1] = ativos(u);
        // Asks for at least one offer and copies the result into a mutable list.
        return new ArrayList<>(placar().ofertar(ativos, Math.max(1, cfg.ofertas), semanaAtual()));
    }

    static void acao(ServerPlayer p, String acao, String arg) {
        if (p == null || acao == null) return;
        // Heir actions are handed off whole; no resposta or enviar is sent from here for them.
        if (acao.startsWith("her_")) {
            HerdeiroServico.acao(p, acao, arg);
            return;
        }
        String codigo = switch (acao) {
            case "escolher" -> escolher(p, arg);
            case "caminho" -> CandidaturaServico.escolher(p, arg);
            case "provacao" -> CandidaturaServico.pedirProvacao(p);
            // Unknown actions report "invalido" and still refresh the state.
            default -> "invalido";
        };
        // The answer goes first, then the refreshed state.
        resposta(p, acao, codigo, arg);
        enviar(p);
    }

    static void resposta(ServerPlayer p, String acao, String codigo, String alvo) {
        // Sends nothing when p or its f_8906_ field is null.
        if (p == null || p.f_8906_ == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("acao", acao);
        o.addProperty("codigo", codigo);
        // A null target is sent as "".
        o.addProperty("alvo", alvo == null ? "" : alvo);
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("universos_resposta", o.toString()), p);
    }

    // ---------- envio ----------

    public static void enviar(ServerPlayer p) {
        // Same guard as resposta.
        if (p == null || p.f_8906_ == null) return;
        NetworkHandler.sendToPlayer(new MundoEstadoS2C("universos", estado(p).toString()), p);
    }

    static JsonObject estado(ServerPlayer p) {
        long agora = System.currentTimeMillis();
        long sem = semanaAtual();
        JsonObject o = new JsonObject();
        o.addProperty("agora", agora);
        o.addProperty("universos", cfg.universos);
        o.addProperty("quorum", cfg.quorumMin);
        Map<Integer, Long> gloria = gloriaSemanaPorUniverso();
        // Destaque is the universe at quorum with the highest weekly glory; strict > keeps the
        // lower number on ties and leaves 0 when none has positive glory. E.g. quorum 3, universe
        // 2 with 2 active and 500 glory, universe 5 with 4 active and 300 gives 5.
        int destaque = 0;
        long melhor = 0;
        JsonArray placar = new JsonArray();
        for (int u = 1; u <= cfg.universos; u++) {
            int at = ativos(u);
            long g = gloria.getOrDefault(u, 0L);
            boolean formacao = at < cfg.quorumMin;
            if (!formacao && g > melhor) { melhor = g; destaque = u; }
            JsonObject l = new JsonObject();
            l.addProperty("u", u);
            l.addProperty("ativos", at);
            l.addProperty("formacao", formacao);
            l.addProperty("indice", g);
            // Guards universe numbers beyond the name table with "".
            l.addProperty("deus", u < DEUSES.length ? DEUSES[u] : "");
            placar.add(l);
        }
        o.add("placar", placar);
        o.addProperty("destaque", destaque);
        // A throwaway Conta avoids creating an entry just for viewing.
        Conta c = CONTAS.getOrDefault(p.m_20148_(), new Conta());
        // Offers are sent only to players without a universe.
        if (c.u <= 0) {
            JsonArray of = new JsonArray();
            for (int u : ofertas()) {
                JsonObject l = new JsonObject();
                l.addProperty("u", u);
                l.addProperty("ativos", ativos(u));
                of.add(l);
            }
            o.add("ofertas", of);
            o.addProperty("ofertasAte", UniversoMetasRegras.proximaVirada(agora));
        }
        JsonObject meu = new JsonObject();
        meu.addProperty("u", c.u);
        meu.addProperty("escolhidoEm", c.escolhidoEm);
        meu.addProperty("trocaDias", cfg.trocaDias);
        long ate = trocaAte(c);
        // trocaAte appears only while the cooldown is still running.
        if (c.u > 0 && ate > agora) meu.addProperty("trocaAte", ate);
        meu.addProperty("podeTrocar", c.u <= 0 || agora >= ate);
        meu.addProperty("saga", cfg.sagaParaEscolher == null ? "" : cfg.sagaParaEscolher);
        meu.addProperty("sagaOk", sagaOk(p));
        int[] sp = sagaProgresso(p, cfg.sagaParaEscolher);
        meu.addProperty("sagaFeitas", sp[0]);
        meu.addProperty("sagaTotal", sp[1]);
        // Only the week number, without the year.
        meu.addProperty("semana", sem % 100L);
        // Stored totals from a past week show as 0.
        boolean estaSemana = c.semana == sem;
        int teto = 0;
        long total = 0;
        JsonArray fontes = new JsonArray();
        for (UniversoPlacar.Fonte f : UniversoPlacar.Fonte.values()) {
            int t = teto(f);
            // The total cap sums every source, including those skipped below.
            teto += t;
            int v = estaSemana ? c.porFonte.getOrDefault(id(f), 0) : 0;
            total += v;
            // Sources with neither a cap nor a value are left out of the list.
            if (t <= 0 && v <= 0) continue;
            JsonObject fo = new JsonObject();
            fo.addProperty("id", id(f));
            fo.addProperty("v", v);
            fo.addProperty("teto", t);
            fontes.add(fo);
        }
        meu.addProperty("teto", teto);
        meu.addProperty("total", total);
        meu.add("fontes", fontes);
        meu.addProperty("gloria", c.gloria);
        meu.addProperty("contaIdadeMs", c.primeiroVisto <= 0L ? 0L : agora - c.primeiroVisto);
        meu.addProperty("contaAtivoMin", c.ativoMin);
        o.add("meu", meu);
        o.add("semanaU", UniversoMetas.estado(p, c.u));
        o.add("candidatura", CandidaturaServico.estado(p));
        // Any runtime or linkage error from the heir service just leaves "herdeiro" out, so the
        // rest is still sent.
        try {
            o.add("herdeiro", HerdeiroServico.estado(p));
        } catch (RuntimeException | LinkageError ignorada) {
        }
        return o;
    }

    // ---------- admin ----------

    /** /admmundo universos &lt;jogador&gt; &lt;acao&gt; [a1] [a2]. */
    public static String admin(ServerPlayer p, String acao, String a1, String a2) {
        // Creates an entry for the target if none exists.
        Conta c = conta(p.m_20148_());
        String nome = p.m_36316_().getName();
        String r;
        switch (acao == null ? "" : acao) {
            // Read-only: returns without audit or save.
            case "ver" -> {
                return nome + ": universo=" + c.u + " gloria=" + c.gloria + " semana=" + c.porFonte
                        + " ativoMin=" + c.ativoMin + " valida=" + contaValida(p.m_20148_());
            }
            case "definir" -> {
                int u;
                try {
                    u = Integer.parseInt(a1);
                } catch (NumberFormatException e) {
                    return "uso: definir <0.." + cfg.universos + ">";
                }
                // 0 removes the universe; escolhidoEm is then 0, so no cooldown follows.
                if (u < 0 || u > cfg.universos) return "uso: definir <0.." + cfg.universos + ">";
                c.u = u;
                c.escolhidoEm = u == 0 ? 0L : System.currentTimeMillis();
                // Universe 0 clears the tab value.
                MundoTab.definir(server, p.m_20148_(), "u", u == 0 ? "" : String.valueOf(u));
                r = "universo " + u;
            }
            // Zeroing the choice time makes trocaAte 0, so the next choice is free.
            case "liberar" -> {
                c.escolhidoEm = 0L;
                r = "troca liberada";
            }
            case "gloria" -> {
                int q;
                try {
                    q = Integer.parseInt(a1);
                } catch (NumberFormatException e) {
                    return "uso: gloria <n> [fonte]";
                }
                // Goes through the normal crediting path, so the feature switch, caps and account
                // rules still apply and the result may be 0; source defaults to "universo".
                r = "glória creditada: " + gloria(p, a2 == null || a2.isEmpty() ? "universo" : a2, q);
            }
            // These three delegate and return without audit or save.
            case "metas" -> {
                return UniversoMetas.resumo(c.u);
            }
            case "fechar" -> {
                return UniversoMetas.fecharAgora();
            }
            case "caminho" -> {
                return CandidaturaServico.admin(p, a1 == null || a1.isEmpty() ? "ver" : a1, a2);
            }
            default -> {
                return "ações: ver | definir <u> | liberar | gloria <n> [fonte] | metas | fechar | caminho <acao> [valor]";
            }
        }
        // Only definir, liberar and gloria reach this point.
        JsonObject d = new JsonObject();
        d.addProperty("jogador", nome);
        d.addProperty("acao", acao);
        d.addProperty("a1", a1);
        d.addProperty("a2", a2);
        MundoArquivos.auditar("universos", "admin", d);
        sujo = true;
        salvar();
        enviar(p);
        return nome + ": " + r;
    }

    // ---------- disco ----------

    private static Path arquivo() {
        // Null while the data folder is unknown; carregar and salvar then do nothing.
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("universos.json");
    }

    private static void carregar() {
        // Cleared before reading so a reload replaces rather than merges.
        CONTAS.clear();
        sujo = false;
        Path f = arquivo();
        String t = f == null ? null : MundoArquivos.ler(f);
        // No file means an empty set of accounts.
        if (t == null) return;
        try {
            JsonObject raiz = JsonParser.parseString(t).getAsJsonObject();
            // "contas" maps player id strings to Conta objects.
            Map<String, Conta> lidas = GSON.fromJson(raiz.get("contas"), new TypeToken<Map<String, Conta>>() {}.getType());
            if (lidas == null) return;
            lidas.forEach((k, c) -> {
                // Null entries are skipped and missing maps rebuilt so later code can use them
                // directly.
                if (c == null) return;
                if (c.porFonte == null) c.porFonte = new HashMap<>();
                if (c.fracao == null) c.fracao = new HashMap<>();
                // A malformed id throws inside forEach; entries already added stay, and the error
                // is logged below.
                CONTAS.put(UUID.fromString(k), c);
            });
        } catch (RuntimeException e) {
            // The log message points to .bak backups next to the file.
            MundoServico.LOG.error("[Universos] dados ilegíveis (backups .bak ao lado)", e);
        }
    }

    static void salvar() {
        Path f = arquivo();
        if (f == null) return;
        JsonObject raiz = new JsonObject();
        JsonObject contas = new JsonObject();
        // Keys are written as id strings, the format carregar parses back.
        CONTAS.forEach((k, c) -> contas.add(k.toString(), GSON.toJsonTree(c)));
        raiz.add("contas", contas);
        raiz.addProperty("versao", 1);
        // On a failed write the flag stays set, so the next 5-minute check tries again.
        if (MundoArquivos.escreverAtomico(f, raiz.toString())) sujo = false;
    }
}
