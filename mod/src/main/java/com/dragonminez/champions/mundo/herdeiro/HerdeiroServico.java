/*
 * Coordinates the heir seats ("cadeiras") on the server: it holds the current config and the saved
 * seat data in static fields, reacts to Forge server start and stop, tick, login, logout and
 * entity-interaction events, and hands each decision to HerdeiroRegras before applying its side
 * effects (speech, titles, cosmetics, broadcasts, audit entries, API events). Any change sets the
 * shared dirty flag `sujo`. The per-second tick saves a dirty state at most every 30 s, while
 * nomination and dismissal save at once. A 5-second cycle reviews seats, scope migrations, day and
 * week turnovers, expired fights and a rotating slice of players for convocation. The same state
 * also feeds the panel JSON and the panel actions.
 */
package com.dragonminez.champions.mundo.herdeiro;

import com.dbchampions.core.api.ChampionsCosmeticsScriptApi;
import com.dbchampions.core.cosmetics.api.Cosmetics;
import com.dbchampions.core.cosmetics.server.CosmeticsForge;
import com.dragonminez.champions.api.CaminhoApi;
import com.dragonminez.champions.api.HerdeiroApi;
import com.dragonminez.champions.arquivos.ConfigDoDono;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConvidados;
import com.dragonminez.champions.mission.ChampionsMissionService;
import com.dragonminez.champions.mundo.MundoArquivos;
import com.dragonminez.champions.mundo.MundoConfig;
import com.dragonminez.champions.mundo.herdeiro.cena.HerdeiroCenas;
import com.dragonminez.champions.mundo.nucleo.CandidaturaRegras;
import com.dragonminez.champions.mundo.universos.CandidaturaServico;
import com.dragonminez.champions.mundo.universos.UniversoServico;
import com.dragonminez.champions.sagamotor.SagaMotorApi;
import com.dragonminez.champions.titulos.api.ChampionsTitulosApi;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class HerdeiroServico {

    static final Logger LOG = LoggerFactory.getLogger("DMZ-Herdeiro");
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Replaced as a whole by carregarConfig or usarConfig and never changed in place. Readers take
     * whichever instance is current. It starts as a normalized default, so ativo() and the other
     * accessors work before any file is read.
     */
    private static volatile HerdeiroConfig cfg = new HerdeiroConfig().normalizar();
    /**
     * Holds carga.erro() from the last load attempt, or the text of the exception if loading
     * threw, so the error can be shown later.
     */
    public static volatile String ultimoErroConfig = "";

    /**
     * Swapped for a new object by carregar and usarDados. Code that keeps a reference across one
     * of those calls goes on working on the old object.
     */
    private static HerdeiroDados dados = new HerdeiroDados();
    /**
     * Set in iniciar and cleared in parar. online(), enviarTodos() and tick() all check it for
     * null, so nothing player-facing runs while the server is stopped.
     */
    private static MinecraftServer server;
    /**
     * Cleared only inside salvar(), and only after a successful atomic write. Any change not
     * followed by sujar() or an equivalent assignment is lost if the server stops before another
     * change marks the data dirty.
     */
    private static boolean sujo;
    /**
     * Wall-clock gate that lets tick() do work at most once per second, whatever the game tick
     * rate is.
     */
    private static long proximoSegundo;
    /**
     * Next wall-clock time for tique5. iniciar sets it 5 s ahead, and tick() pushes it forward by
     * 5 s each time the cycle runs.
     */
    private static long proximoTique;
    private static long proximaConvocacao;
    /**
     * Throttles periodic saves. A dirty state is written at most once per 30 s from tick(),
     * although salvar() can still be called directly at any time.
     */
    private static long proximoSalvar;
    // Resto da glória do Herdeiro (fração do bônus que não fecha um inteiro), por jogador
    private static final Map<UUID, double[]> RESTO_GLORIA = new HashMap<>();
    /**
     * Remembers that an earlier 5-second cycle found the system off. The reactivation work in
     * tique5 therefore runs once, on the first active cycle after that.
     */
    private static boolean estavaDesligado;
    /**
     * Index 0 to 11 of the player slice due for convocation review in the next 5-second cycle.
     */
    private static int fatia;

    private HerdeiroServico() {
    }

    /**
     * Returns the config instance current at the call. A caller that keeps it will not see a later
     * reload.
     */
    public static HerdeiroConfig config() {
        return cfg;
    }

    static HerdeiroDados dados() {
        return dados;
    }

    static MinecraftServer servidor() {
        return server;
    }

    /**
     * Only marks the data for the next periodic save from tick(). Nothing is written here.
     */
    static void sujar() {
        sujo = true;
    }

    // === API pública ===

    public static boolean ativo() {
        // Both switches must be on: the heir config's own flag and the "universos" world module. A
        // RuntimeException or a LinkageError, such as a missing class, is treated as off.
        try {
            return cfg.ativo && MundoConfig.ligado("universos");
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Finds the seat key the account holds, then takes the path out of that key. It returns "" for
     * a null id or when no seat is held. Unlike seloHerdeiro, it does not check ativo().
     */
    public static String caminhoHerdeiro(UUID jogador) {
        if (jogador == null) {
            return "";
        }
        String chave = HerdeiroRegras.cadeiraDe(dados, jogador.toString());
        return chave.isEmpty() ? "" : HerdeiroRegras.caminhoDaChave(chave);
    }

    // Se o jogador ocupa hoje a cadeira do caminho dado.
    public static boolean seloHerdeiro(UUID jogador, String caminho) {
        // Example: a player seated in path "x" gets true for "x" and false for "y". Everyone gets
        // false while the system is off or when caminho is null or empty.
        return ativo() && caminho != null && !caminho.isEmpty() && caminho.equals(caminhoHerdeiro(jogador));
    }

    // A cadeira pela chave.
    static HerdeiroDados.Cadeira cadeira(String chave) {
        // Returns null for a null key and for a key with no seat in the map. Guarded seats kept in
        // dados.guardadas are not searched.
        return chave == null ? null : dados.cadeiras.get(chave);
    }

    // A cadeira que a conta ocupa, não importa o caminho.
    public static HerdeiroDados.Cadeira cadeiraDaConta(UUID jogador) {
        // Resolves the key through chaveDe and returns null when the account holds no seat or the
        // key has no entry.
        String chave = chaveDe(jogador);
        return chave.isEmpty() ? null : dados.cadeiras.get(chave);
    }

    public static boolean emEmbate(UUID jogador) {
        // A failure inside HerdeiroEmbate is reported as "not fighting", so callers go on as if no
        // fight were running.
        try {
            return HerdeiroEmbate.lutando(jogador);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static String chaveDe(UUID jogador) {
        // A null id gives "" rather than throwing, so callers only need to test isEmpty().
        return jogador == null ? "" : HerdeiroRegras.cadeiraDe(dados, jogador.toString());
    }

    // === Ciclo de vida ===

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void iniciar(ServerStartingEvent event) {
        // The server must be stored first, because carregarConfig only re-checks seats and scope
        // when server is non-null. Data is loaded after the config, and garantirCadeiras then
        // makes sure seats exist for the configured universe count before downtime, fights and
        // migrations are handled. The LOW priority makes this handler run after handlers
        // registered at higher priorities.
        server = event.getServer();
        carregarConfig();
        carregar();
        // A fila de migrações é por sessão.
        MIGRACOES.clear();
        // One timestamp is taken for the whole startup, so the scope migration, the downtime
        // discount, the fight reset and both timers all see the same instant.
        long agora = System.currentTimeMillis();
        HerdeiroRegras.garantirCadeiras(dados, cfg, universos());
        if (ativo()) {
            // The scope is migrated only when the system is active. Any migrations produced here
            // sit in MIGRACOES until the first active 5-second cycle calls aplicarMigracoes.
            ajustarEscopo(agora);
        }
        // O tempo com o servidor parado não conta como ausência
        descontarParada(dados, agora);
        // reiniciou reports how many fights were mid-battle when the server went down. Those
        // fights are annulled, and the count only drives the log line and the dirty flag.
        int anuladas = HerdeiroRegras.reiniciou(cfg, dados, agora);
        if (anuladas > 0) {
            LOG.info("[Herdeiro] {} Embate(s) em luta no reinício: anulados, voltam a esperar", anuladas);
            sujo = true;
        }
        HerdeiroCaca.aoIniciar();
        HerdeiroSinais.registrar();
        // The first 5-second cycle is delayed so startup finishes before seats are reviewed.
        proximoTique = agora + 5000L;
        proximaConvocacao = agora + 30_000L;
    }

    /**
     * Shifts each occupied seat's last-activity time forward by the length of the downtime, so
     * days the server was off do not count toward the absence limit. Example: the last saved tick
     * was at 10:00 and the server starts at 12:00, so parado is 2 h, and a holder last active at
     * 09:30 is moved to 11:30. The result is capped at agora. The method returns early on fresh
     * data (ultimoTique <= 0) and on gaps under one minute.
     */
    static void descontarParada(HerdeiroDados dados, long agora) {
        if (dados.ultimoTique <= 0L) {
            return;
        }
        long parado = agora - dados.ultimoTique;
        if (parado < 60_000L) {
            return;
        }
        for (HerdeiroDados.Cadeira cadeira : dados.cadeiras.values()) {
            // Vacant seats and seats with no recorded activity (0) are skipped, so a holder who
            // has never been active does not gain activity from downtime alone.
            if (!cadeira.vaga() && cadeira.ultimaAtividade > 0L) {
                cadeira.ultimaAtividade = Math.min(agora, cadeira.ultimaAtividade + parado);
            }
        }
        LOG.info("[Herdeiro] servidor esteve parado {} min: não conta para a ausência de 72 h", parado / 60000L);
        // Moving the mark to now means a second call in the same session finds a gap of under a
        // minute and adds nothing again.
        dados.ultimoTique = agora;
        sujo = true;
    }

    @SubscribeEvent
    public static void parar(ServerStoppingEvent event) {
        // A última marca do relógio: é ela que o descontarParada confronta.
        dados.ultimoTique = System.currentTimeMillis();
        // Fights and the hunt are stopped in separate try blocks. A failure in either is logged
        // and does not block the other or the final save.
        try {
            HerdeiroEmbate.pararTudo();
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] parar embates: {}", e.toString());
        }
        try {
            HerdeiroCaca.aoParar();
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] parar caça: {}", e.toString());
        }
        salvar();
        // Clearing server last makes later ticks, logins and online() lookups do nothing until the
        // next start.
        server = null;
    }

    static int universos() {
        try {
            return UniversoServico.config().universos;
        } catch (RuntimeException | LinkageError e) {
            // Fallback universe count used when UniversoServico cannot be reached. It feeds
            // garantirCadeiras, the scope migration and the universe list in the panel.
            return 12;
        }
    }

    // === Config e dados ===

    public static void carregarConfig() {
        // Reads config/dragonminez/mundo/herdeiro.json through ConfigDoDono. When the load fails,
        // or returns no value, the previous cfg stays in use and only ultimoErroConfig changes.
        try {
            ConfigDoDono.Carga carga = ConfigDoDono.carregar(
                    FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("mundo").resolve("herdeiro.json"),
                    HerdeiroConfig.class, HerdeiroConfig::new, GSON);
            ultimoErroConfig = carga.erro();
            if (carga.ok() && carga.valor() != null) {
                cfg = ((HerdeiroConfig) carga.valor()).normalizar();
            }
        } catch (RuntimeException | LinkageError e) {
            ultimoErroConfig = String.valueOf(e);
            LOG.warn("[Herdeiro] config: {}", e.toString());
        }
        // On a reload while the server runs, seats are re-checked and the scope migrated at once,
        // so a change to escopo or to the universe count takes effect without waiting for the
        // 5-second cycle.
        if (server != null) {
            HerdeiroRegras.garantirCadeiras(dados, cfg, universos());
            if (ativo()) {
                ajustarEscopo(System.currentTimeMillis());
            }
        }
    }

    // Migrações de escopo ainda por mostrar aos jogadores.
    private static final java.util.List<HerdeiroRegras.Migracao> MIGRACOES = new java.util.ArrayList<>();

    // Última vez em que o tique marcou os dados para gravar.
    private static long tiqueGravadoEm;

    /**
     * Asks HerdeiroRegras to move seats whose scope no longer matches the config or the holder's
     * current universe. A malformed id maps to universe 0. If the rules call throws, the method
     * logs and returns without marking anything dirty. Otherwise every migration is logged,
     * audited and queued for player notice, and "conflito" and "reserva_perdida" are logged as
     * warnings.
     */
    static void ajustarEscopo(long agora) {
        List<HerdeiroRegras.Migracao> ajustes;
        try {
            ajustes = HerdeiroRegras.migrarEscopo(cfg, dados, universos(), uuid -> {
                try {
                    return universo(UUID.fromString(uuid));
                } catch (RuntimeException e) {
                    return 0;
                }
            }, agora);
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] escopo: {}", e.toString());
            return;
        }
        if (ajustes.isEmpty()) {
            return;
        }
        sujo = true;
        for (HerdeiroRegras.Migracao ajuste : ajustes) {
            if ("conflito".equals(ajuste.tipo()) || "reserva_perdida".equals(ajuste.tipo())) {
                LOG.warn("[Herdeiro] escopo {}: {} {} {} -> {}", cfg.escopo, ajuste.tipo(), ajuste.nome(), ajuste.de(), ajuste.para());
            } else {
                LOG.info("[Herdeiro] escopo {}: {} {} {} -> {}", cfg.escopo, ajuste.tipo(), ajuste.nome(), ajuste.de(), ajuste.para());
            }
            auditar("escopo_" + ajuste.tipo(), ajuste.nome(), ajuste.de(), ajuste.para());
            // Luta cuja cadeira mudou de escopo é cancelada.
            if ("embate".equals(ajuste.tipo())) {
                try {
                    HerdeiroEmbate.cancelar(ajuste.de(), agora);
                } catch (RuntimeException e) {
                    LOG.warn("[Herdeiro] escopo, luta {}: {}", ajuste.de(), e.toString());
                }
            }
        }
        MIGRACOES.addAll(ajustes);
        // The queue keeps at most 500 entries and drops the oldest first. This bounds memory if
        // migrations pile up while nobody is notified.
        while (MIGRACOES.size() > 500) {
            MIGRACOES.remove(0);
        }
    }

    // Avisa os jogadores atingidos pelas migrações pendentes.
    static void aplicarMigracoes() {
        // Snapshots and clears the queue before notifying, so each migration is handled once. An
        // exception on one entry is logged and the remaining entries still run. enviarTodos then
        // refreshes every online seat holder once at the end.
        if (MIGRACOES.isEmpty()) {
            return;
        }
        List<HerdeiroRegras.Migracao> pendentes = new java.util.ArrayList<>(MIGRACOES);
        MIGRACOES.clear();
        for (HerdeiroRegras.Migracao ajuste : pendentes) {
            try {
                UUID uuid = null;
                try {
                    // A blank or malformed id leaves uuid null. The tab resync is then skipped,
                    // and dadosDoPosto returns "" at once, so no title or cosmetic is changed for
                    // that entry.
                    uuid = ajuste.uuid() == null || ajuste.uuid().isEmpty() ? null : UUID.fromString(ajuste.uuid());
                } catch (RuntimeException ignorada) {
                }
                ServerPlayer jogador = online(ajuste.uuid());
                switch (ajuste.tipo()) {
                    // A moved seat keeps its holder. The tab badge is resynced, and the notice
                    // names the new universe, or the server-wide scope when the new key has no
                    // universe (universoDaChave <= 0).
                    case "movida" -> {
                        try {
                            if (uuid != null) {
                                CandidaturaServico.ressincronizarTab(uuid);
                            }
                        } catch (RuntimeException | LinkageError ignorada) {
                        }
                        int universo = HerdeiroRegras.universoDaChave(ajuste.para());
                        if (universo > 0) {
                            HerdeiroCena.aviso(jogador, "herdeiro.aviso.escopo.movido", HerdeiroCena.posto(ajuste.caminho()), universo);
                        } else {
                            HerdeiroCena.aviso(jogador, "herdeiro.aviso.escopo.servidor", HerdeiroCena.posto(ajuste.caminho()));
                        }
                        enviar(jogador);
                    }
                    // A guarded or conflicting seat takes the heir title and cosmetic pieces away
                    // with limpar false, so no ex-heir title is granted for a seat that was only
                    // set aside.
                    case "guardada", "conflito" -> {
                        dadosDoPosto(jogador, uuid, ajuste.nome(), ajuste.caminho(), false, false);
                        HerdeiroCena.aviso(jogador, "herdeiro.aviso.escopo.guardado", HerdeiroCena.posto(ajuste.caminho()));
                        enviar(jogador);
                    }
                    case "acordada" -> {
                        // A reawakened seat grants the title and pieces again through the same
                        // path as a nomination (assumiu true).
                        dadosDoPosto(jogador, uuid, ajuste.nome(), ajuste.caminho(), true, false);
                        HerdeiroCena.aviso(jogador, "herdeiro.aviso.escopo.acordado", HerdeiroCena.posto(ajuste.caminho()));
                        enviar(jogador);
                    }
                    case "embate" -> {
                        if (jogador != null) {
                            HerdeiroCena.aviso(jogador, "herdeiro.aviso.escopo.embate");
                            enviar(jogador);
                        }
                    }
                    default -> {
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Herdeiro] escopo, efeito {} de {}: {}", ajuste.tipo(), ajuste.nome(), e.toString());
            }
        }
        enviarTodos();
    }

    // === Corredor por universo ===

    // Devolve "herdeiro" quando a troca é recusada, vazio quando liberada.
    public static String travaTrocaUniverso(ServerPlayer jogador) {
        if (jogador == null || !ativo()) {
            return "";
        }
        try {
            HerdeiroRegras.TravaTroca trava = HerdeiroRegras.travaTroca(
                    cfg, dados, jogador.m_20149_(), System.currentTimeMillis());
            if (trava.motivo().isEmpty()) {
                return "";
            }
            int u = HerdeiroRegras.universoDaChave(trava.chave());
            switch (trava.motivo()) {
                case "posto" -> HerdeiroCena.aviso(jogador, "herdeiro.aviso.troca.posto",
                        HerdeiroCena.posto(HerdeiroRegras.caminhoDaChave(trava.chave())), u);
                case "embate" -> HerdeiroCena.aviso(jogador, "herdeiro.aviso.troca.embate", u);
                default -> HerdeiroCena.aviso(jogador, "herdeiro.aviso.troca.guardada", u);
            }
            auditar("troca_universo_recusada", jogador.m_36316_().getName(), trava.chave(), trava.motivo());
            return "herdeiro";
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] trava da troca de universo: {}", e.toString());
            return "";
        }
    }

    // A pretensão não acompanha a troca de universo.
    public static void trocouUniverso(ServerPlayer jogador, int de, int para) {
        // Applies only in per-universe scope with travaTroca enabled. In server-wide scope a claim
        // has no universe to lose.
        if (jogador == null || !ativo() || !cfg.porUniverso() || !cfg.universo.travaTroca) {
            return;
        }
        try {
            // largarPretensao returns how many days of claim were dropped. Zero or less means
            // there was nothing to drop, so nothing is marked, shown or audited.
            int dias = HerdeiroRegras.largarPretensao(dados, jogador.m_20149_());
            if (dias <= 0) {
                return;
            }
            sujar();
            HerdeiroCena.aviso(jogador, "herdeiro.aviso.troca.pretensao", dias, de, para);
            auditar("troca_universo_pretensao", jogador.m_36316_().getName(), de + "->" + para, Integer.toString(dias));
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] Pretensão na troca de universo: {}", e.toString());
        }
    }

    // Filtro de contas do universo dado; null fora do escopo por universo.
    static java.util.function.Predicate<String> doUniverso(int universo) {
        // null means "no universe filter". proximoSucessor then picks the unfiltered
        // HerdeiroRegras overloads, and estado passes it straight to pretendentes. Example: for
        // universe 3, an account in universe 7 or with a malformed id tests false.
        if (!cfg.porUniverso()) {
            return null;
        }
        return uuid -> {
            try {
                return universo(UUID.fromString(uuid)) == universo;
            } catch (RuntimeException e) {
                return false;
            }
        };
    }

    static void usarConfig(HerdeiroConfig nova) {
        // A null config becomes a fresh default. Either way the config is normalized before it is
        // used.
        cfg = nova == null ? new HerdeiroConfig().normalizar() : nova.normalizar();
    }

    static void usarDados(HerdeiroDados novos) {
        // Unlike ler() and carregar(), the given data is installed without being passed through
        // normalizar.
        dados = novos == null ? new HerdeiroDados() : novos;
    }

    // === Tique ===

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase is used, and the work is timed by wall-clock milliseconds rather than
        // tick counts. A lagging server therefore still runs the fight tick about once per second
        // and the main cycle about every 5 s.
        if (event.phase != TickEvent.Phase.END || server == null) {
            return;
        }
        long agora = System.currentTimeMillis();
        if (agora < proximoSegundo) {
            return;
        }
        proximoSegundo = agora + 1000L;
        // Each stage has its own try block, so an error in the fight tick does not skip the
        // 5-second cycle or the save, and the reverse.
        try {
            HerdeiroEmbate.tique(agora);
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] embate: {}", e.toString());
        }
        if (agora >= proximoTique) {
            proximoTique = agora + 5000L;
            try {
                tique5(agora);
            } catch (RuntimeException e) {
                LOG.warn("[Herdeiro] tique: {}", e.toString());
            }
        }
        // Example: the data becomes dirty at t = 0 with proximoSalvar already past, so it saves at
        // once and the next periodic save can happen no earlier than t = 30 s.
        if (sujo && agora >= proximoSalvar) {
            proximoSalvar = agora + 30_000L;
            salvar();
        }
    }

    static void tique5(long agora) {
        // The last tick time is refreshed every cycle even while the system is off, so a shutdown
        // during an off period is still measured from a recent mark.
        dados.ultimoTique = agora;
        // Forces a save at least every 5 minutes even with no other change. The ultimoTique on
        // disk is then never much older than 5 minutes (plus the 30 s save throttle), which limits
        // how much downtime a crash can hide from descontarParada.
        if (agora - tiqueGravadoEm >= 300_000L) {
            tiqueGravadoEm = agora;
            sujo = true;
        }
        // While the system is off, the hunt is told so and the rest of the cycle is skipped. Seats
        // are not reviewed, days and weeks do not turn over, and no convocations happen.
        if (!ativo()) {
            HerdeiroCaca.desligada();
            estavaDesligado = true;
            return;
        }
        // This runs once on the first active cycle after an off period.
        if (estavaDesligado) {
            estavaDesligado = false;
            // A ordem do período desligado conta como paga.
            for (HerdeiroDados.Cadeira c : dados.cadeiras.values()) {
                if (!c.vaga() && !c.ordemPaga) {
                    c.ordemPaga = true;
                    sujo = true;
                }
            }
            // Os selos da aba voltam a aparecer.
            for (HerdeiroDados.Cadeira c : dados.cadeiras.values()) {
                if (!c.vaga()) {
                    try {
                        CandidaturaServico.ressincronizarTab(UUID.fromString(c.ocupante));
                    } catch (RuntimeException | LinkageError ignorada) {
                    }
                }
            }
        }
        // Seats are re-checked every cycle, so a change to the universe count seen through
        // universos() is followed within 5 s.
        HerdeiroRegras.garantirCadeiras(dados, cfg, universos());
        // O universo do jogador pode ter mudado, e com ele a cadeira de cada caminho.
        ajustarEscopo(agora);
        aplicarMigracoes();
        // The day is compared as the string from HerdeiroRegras.dia, so virarDia runs once per new
        // day label, however long the server was away.
        String hoje = HerdeiroRegras.dia(agora);
        if (!hoje.equals(dados.dia)) {
            virarDia(hoje, agora);
        }
        // A pretensão decai a cada semana nova
        long semana = HerdeiroRegras.semana(agora);
        if (semana != dados.semana) {
            // A negative stored week, such as on data that has never recorded one, only records
            // the current week. Claims are first decayed at the next week change after that.
            if (dados.semana >= 0L) {
                HerdeiroRegras.decairPretensao(cfg, dados);
            }
            dados.semana = semana;
            sujo = true;
        }
        // Loops over a copy of the entries, so a dismissal or succession changing the seat map
        // during review cannot break the iteration.
        for (var e : new ArrayList<>(dados.cadeiras.entrySet())) {
            revisarCadeira(e.getKey(), e.getValue(), agora);
        }
        // Every fight reported as expired by HerdeiroRegras.expirar is passed to expirou for
        // messages and refreshes.
        for (HerdeiroRegras.Expirou morto : HerdeiroRegras.expirar(cfg, dados, agora)) {
            expirou(morto, agora);
        }
        // Order within the cycle: seats are reviewed and dead fights cleared before ready fights
        // start, then the hunt and the signal hooks get their 5-second tick.
        HerdeiroEmbate.comecarProntos(agora);
        HerdeiroCaca.tique(agora);
        HerdeiroSinais.tique5(agora);
        // Cada jogador cai numa de 12 fatias; uma fatia é revista por tique
        int fatiaAtual = fatia;
        // Example: a player whose UUID hashCode is -7 lands in slice floorMod(-7, 12) = 5.
        // floorMod keeps negative hashes within 0 to 11. With one slice per 5-second cycle, each
        // online player is reviewed about once a minute.
        fatia = (fatia + 1) % 12;
        for (ServerPlayer jogador : server.m_6846_().m_11314_()) {
            if (Math.floorMod(jogador.m_20148_().hashCode(), 12) == fatiaAtual) {
                revisarConvocacao(jogador, agora);
            }
        }
    }

    // === Virada de dia ===

    static void virarDia(String hoje, long agora) {
        // HerdeiroRegras.virarDia turns the day for each occupied seat. A negative result is the
        // number of failed-order units, shown as a positive number in the failure line. Offline
        // holders get no message here. entrou repeats the order to them at login.
        for (var e : dados.cadeiras.entrySet()) {
            HerdeiroDados.Cadeira cadeira = e.getValue();
            if (cadeira.vaga()) {
                continue;
            }
            int trocas = HerdeiroRegras.virarDia(cfg, cadeira, hoje);
            ServerPlayer ocupante = online(cadeira.ocupante);
            if (ocupante != null) {
                if (trocas < 0) {
                    HerdeiroCena.fala(ocupante, cadeira.caminho,
                            "herdeiro.fala." + cadeira.caminho + ".ordem.falhou", -trocas);
                }
                falarOrdem(ocupante, cadeira);
            }
        }
        // The new day is recorded only after every seat has turned, and the data is then marked
        // for saving.
        dados.dia = hoje;
        sujo = true;
    }

    // Anuncia a ordem do dia ao ocupante.
    static void falarOrdem(ServerPlayer jogador, HerdeiroDados.Cadeira cadeira) {
        // Nothing is said when there is no order id, for example before any order has been
        // assigned. The order text is a translatable key with ordemMeta as its argument.
        if (jogador == null || cadeira == null || cadeira.ordemId.isEmpty()) {
            return;
        }
        HerdeiroCena.fala(jogador, cadeira.caminho, "herdeiro.fala." + cadeira.caminho + ".ordem",
                net.minecraft.network.chat.Component.m_237110_("herdeiro.ordem." + cadeira.ordemId, cadeira.ordemMeta));
    }

    // === Revisão da cadeira ===

    static void revisarCadeira(String chave, HerdeiroDados.Cadeira cadeira, long agora) {
        // For a vacant seat, the succession expiry is checked before limparReservaVencida runs,
        // with the previous reserved id kept in `anterior`, so the turn can pass on from that
        // player. A reserved player who is online and free is checked for eligibility. A
        // succession reservation that fails the check moves on to the next successor. Any other
        // case, including a non-succession reservation, nominates the player at once with
        // porEmbate true.
        if (cadeira.vaga()) {
            // Reserva de sucessão vencida passa a vez ao próximo da fila.
            boolean expirouSucessao = cadeira.reservaSucessao
                    && !cadeira.reservadaPara.isEmpty()
                    && cadeira.reservaAte <= agora;
            String anterior = cadeira.reservadaPara;
            HerdeiroRegras.limparReservaVencida(cadeira, agora);
            if (expirouSucessao) {
                proximoSucessor(chave, cadeira, anterior, agora);
            }
            if (!cadeira.reservadaPara.isEmpty()) {
                ServerPlayer herdeiro = online(cadeira.reservadaPara);
                if (herdeiro != null && HerdeiroEmbate.livre(herdeiro)) {
                    // With soElegiveis, eligibility uses the full successor rules through
                    // sucessorPode. Otherwise the lighter sucessorElegivel check on the live
                    // profile is used.
                    boolean passa = cfg.sucessao.soElegiveis
                            ? sucessorPode(chave, herdeiro.m_20149_(), agora)
                            : HerdeiroRegras.sucessorElegivel(cfg, dados, chave, perfil(herdeiro), agora);
                    if (cadeira.reservaSucessao && !passa) {
                        proximoSucessor(chave, cadeira, herdeiro.m_20149_(), agora);
                    } else {
                        nomearAgora(herdeiro, chave, true, agora);
                    }
                }
            }
            return;
        }
        // Atividade registrada pelo UniversoServico também conta.
        try {
            // Keeps the later of the seat's own activity and the activity UniversoServico
            // recorded. A malformed occupant id leaves the value as it was.
            cadeira.ultimaAtividade = Math.max(cadeira.ultimaAtividade,
                    UniversoServico.ativoEm(UUID.fromString(cadeira.ocupante)));
        } catch (RuntimeException ignorada) {
        }
        // The occupied-seat checks run in this order, and each dismissal returns at once: a
        // candidacy that is gone, or has moved to another path, counts as renunciation; then
        // absence; then favor at or below zero; then the end of the term.
        CandidaturaRegras.Estado estado = estadoCandidatura(cadeira.ocupante);
        if (estado == null || !CandidaturaRegras.candidato(estado)
                || !cadeira.caminho.equals(CandidaturaServico.idCaminho(estado.caminho))) {
            dispensar(chave, "renuncia", agora);
            return;
        }
        if (HerdeiroRegras.ausente(cfg, cadeira, agora)) {
            dispensar(chave, "ausencia", agora);
            return;
        }
        if (cadeira.favor <= 0) {
            // Zero favor is reported as "fuga" when the seat still has a reservation, and as
            // "favor" otherwise.
            dispensar(chave, cadeira.reservadaPara.isEmpty() ? "favor" : "fuga", agora);
            return;
        }
        // fimDoMandato chooses "renova" (a new term, with the holder told its number), "honra" or
        // "favor" (the term ends with a dismissal), or anything else (the term goes on).
        switch (HerdeiroRegras.fimDoMandato(cfg, cadeira, agora)) {
            case "renova" -> {
                HerdeiroRegras.renovar(cfg, cadeira);
                sujo = true;
                ServerPlayer jogador = online(cadeira.ocupante);
                if (jogador != null) {
                    HerdeiroCena.fala(jogador, cadeira.caminho,
                            "herdeiro.fala." + cadeira.caminho + ".renova", cadeira.mandato);
                }
            }
            case "honra" -> dispensar(chave, "honra", agora);
            case "favor" -> dispensar(chave, "mandato", agora);
            default -> {
            }
        }
    }

    static CandidaturaRegras.Estado estadoCandidatura(String uuid) {
        try {
            // Returns null for a malformed id or any failure in CandidaturaServico. revisarCadeira
            // treats null as a renounced candidacy.
            return CandidaturaServico.estadoDe(UUID.fromString(uuid));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // === Montagem de dados para o Herdeiro ===

    static HerdeiroRegras.Perfil perfil(ServerPlayer jogador) {
        // These defaults stand if the Caminho API fails: no path, not a candidate, merit 0 and a
        // merit ceiling of 10000. A blank requisitoSaga counts as met. If the mission check
        // throws, the requirement counts as unmet.
        String caminho = "";
        boolean candidato = false;
        double merito = 0.0;
        double meritoTeto = 10_000;
        try {
            caminho = CaminhoApi.caminho(jogador);
            candidato = CaminhoApi.candidato(jogador);
            merito = CaminhoApi.merito(jogador);
            meritoTeto = CandidaturaServico.regrasAtuais().meritoTeto;
        } catch (RuntimeException | LinkageError ignorada) {
        }
        boolean missaoOk = true;
        if (cfg.requisitoSaga != null && !cfg.requisitoSaga.isBlank()) {
            try {
                missaoOk = ChampionsMissionService.isComplete(jogador, cfg.requisitoSaga.trim());
            } catch (RuntimeException | LinkageError e) {
                missaoOk = false;
            }
        }
        // The profile brings together path, candidacy, merit and its ceiling, mission state,
        // account validity and universe. Every eligibility check in HerdeiroRegras reads from it.
        return new HerdeiroRegras.Perfil(jogador.m_20149_(), jogador.m_36316_().getName(), caminho,
                candidato, merito, meritoTeto, missaoOk, contaValida(jogador.m_20148_()),
                universo(jogador.m_20148_()));
    }

    static boolean contaValida(UUID uuid) {
        try {
            // A failure counts as an invalid account, so such a player fails checks that need a
            // valid account.
            return UniversoServico.contaValida(uuid);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static int universo(UUID uuid) {
        try {
            // Universe 0 stands for "unknown". antesGloria skips the bonus for it, and doUniverso
            // never matches it to a real universe.
            return UniversoServico.universoDe(uuid);
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    static int afinidade(ServerPlayer jogador, String caminho) {
        String escolha = "";
        try {
            // A failure reading the saga choice leaves it empty. HerdeiroRegras.afinidade then
            // scores with no choice, using tem() for each requirement.
            escolha = SagaMotorApi.escolha(jogador, cfg.afinidade.questEscolha);
        } catch (RuntimeException | LinkageError ignorada) {
        }
        return HerdeiroRegras.afinidade(cfg, caminho, escolha, requisito -> tem(jogador, requisito));
    }

    static boolean tem(ServerPlayer jogador, String requisito) {
        // A requirement has the form prefix:key, split at the first colon, so the key may itself
        // hold colons: "missao:a:b" checks mission "a:b". "prefixo_titulo" matches any title id
        // that starts with the key. An unknown prefix, a missing colon or an error all count as
        // not met.
        int dois = requisito.indexOf(':');
        if (dois < 0) {
            return false;
        }
        String prefixo = requisito.substring(0, dois);
        String chave = requisito.substring(dois + 1);
        try {
            return switch (prefixo) {
                case "feito" -> SagaMotorApi.temFeito(jogador, chave);
                case "missao" -> ChampionsMissionService.isComplete(jogador, chave);
                case "titulo" -> ChampionsTitulosApi.tem(jogador.m_20148_(), chave);
                case "prefixo_titulo" -> ChampionsTitulosApi.lista(jogador.m_20148_()).stream()
                        .anyMatch(titulo -> titulo != null && titulo.id() != null && titulo.id().startsWith(chave));
                default -> false;
            };
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    // === Convocação ===

    static void revisarConvocacao(ServerPlayer jogador, long agora) {
        // The degree-5 title is checked first, so it is granted even when the convocation is then
        // denied.
        tituloDegrau5(jogador);
        HerdeiroRegras.Perfil perfil = perfil(jogador);
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        String negado = HerdeiroRegras.motivoConvocacao(cfg, dados, perfil, agora);
        // A convocation is withdrawn only for an account that is already convoked whose denial is
        // a missing path, a lost candidacy or a path different from the convoked one. Any other
        // denial, such as a cooldown, keeps the existing convocation.
        if (!negado.isEmpty()) {
            // Sem caminho, sem candidatura ou caminho trocado: a convocação cai.
            if (conta != null && !conta.caminho.isEmpty()
                    && (negado.equals("sem_caminho") || negado.equals("nao_candidato")
                    || !perfil.caminho().equals(conta.caminho))) {
                HerdeiroRegras.desconvocar(dados, perfil.uuid());
                sujo = true;
            }
            return;
        }
        int afinidade = afinidade(jogador, perfil.caminho());
        // convocar returns false when nothing changed, so speech and notices come only with a new
        // convocation.
        if (!HerdeiroRegras.convocar(dados, perfil, afinidade, agora)) {
            return;
        }
        sujo = true;
        // Example: affinity 25 gives "alta", 15 gives "media" and 11 gives "baixa". The cut points
        // are 20 and 12.
        String faixa = afinidade >= 20 ? "alta" : afinidade >= 12 ? "media" : "baixa";
        HerdeiroCena.fala(jogador, perfil.caminho(),
                "herdeiro.fala." + perfil.caminho() + ".convocacao." + faixa, jogador.m_5446_());
        HerdeiroCena.aviso(jogador, "herdeiro.aviso.convocado", HerdeiroCena.posto(perfil.caminho()), afinidade);
        enviar(jogador);
    }

    // Concede o título de candidato a quem chegou ao degrau 5.
    static void tituloDegrau5(ServerPlayer jogador) {
        // Returns at once when the feature is off or the system is inactive.
        if (!cfg.tituloDegrau5 || jogador == null || !ativo()) {
            return;
        }
        try {
            boolean candidato = CaminhoApi.candidato(jogador);
            // The degree is read only for candidates. Whether the title is already owned is
            // checked only when the title is non-empty and the degree is at least 5, so a degree-4
            // player never triggers a title lookup. The final decision comes from
            // HerdeiroRegras.deveDarTituloDegrau5.
            int degrau = candidato ? CaminhoApi.degrau(jogador) : 0;
            String titulo = cfg.tituloCandidato(CaminhoApi.caminho(jogador));
            boolean tem = !titulo.isEmpty() && degrau >= 5
                    && ChampionsTitulosApi.tem(jogador.m_20148_(), titulo);
            if (!HerdeiroRegras.deveDarTituloDegrau5(true, cfg.tituloDegrau5, candidato, degrau, tem, titulo)) {
                return;
            }
            ChampionsTitulosApi.concederUmaVez(
                    jogador.m_20148_(), jogador.m_36316_().getName(), titulo, "Caminho");
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Herdeiro] título do degrau 5: {}", e.toString());
        }
    }

    // === Sinais: encargo e ordem ===

    public static void sinal(ServerPlayer jogador, String tipo, int qtd) {
        // Handles an activity signal in two independent parts. First it advances the task of a
        // convoked account. Then it advances the daily order of a seat holder. jaPronto is read
        // before progress is added, so encargoPronto fires only when this call completes the task,
        // not on every later signal.
        if (jogador == null || tipo == null || qtd <= 0 || !ativo()) {
            return;
        }
        try {
            String chave = jogador.m_20149_();
            HerdeiroDados.Conta conta = dados.contas.get(chave);
            if (conta != null && !conta.caminho.isEmpty()) {
                boolean jaPronto = HerdeiroRegras.encargoCompleto(cfg, conta);
                List<String> agora = HerdeiroRegras.progredirEncargo(cfg, dados, chave, tipo, qtd);
                if (!agora.isEmpty()) {
                    sujo = true;
                    for (String metaId : agora) {
                        HerdeiroCena.fala(jogador, conta.caminho,
                                "herdeiro.fala." + conta.caminho + ".encargo.feito",
                                net.minecraft.network.chat.Component.m_237115_("herdeiro.meta." + metaId.replace(':', '_')));
                    }
                    if (!jaPronto && HerdeiroRegras.encargoCompleto(cfg, conta)) {
                        encargoPronto(jogador, conta);
                    }
                    enviar(jogador);
                }
            }
            // Ordem do dia
            String cadeiraChave = HerdeiroRegras.cadeiraDe(dados, chave);
            // Any signal from a seat holder updates their activity time, even one that does not
            // match their order, so any tracked activity keeps them from being absent.
            if (!cadeiraChave.isEmpty()) {
                HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(cadeiraChave);
                long agora2 = System.currentTimeMillis();
                cadeira.ultimaAtividade = agora2;
                // progredirOrdem returns true only when the order is completed. pagarOrdem then
                // pays the favor and returns true when the harmony condition is met, which
                // triggers the announcement.
                if (HerdeiroRegras.progredirOrdem(cadeira, tipo, qtd, HerdeiroRegras.dia(agora2))) {
                    boolean trindade = HerdeiroRegras.pagarOrdem(cfg, dados, cadeiraChave, agora2);
                    sujo = true;
                    HerdeiroCena.fala(jogador, cadeira.caminho,
                            "herdeiro.fala." + cadeira.caminho + ".ordem.cumprida", cfg.favor.ordem);
                    HerdeiroApi.emitir(HerdeiroApi.Tipo.ORDEM_CUMPRIDA, jogador.m_20148_(), cadeira.caminho, cadeiraChave);
                    if (trindade) {
                        harmonia(cadeiraChave);
                    }
                    enviar(jogador);
                } else if (casaOrdem(cadeira, tipo)) {
                    // Progresso parcial da ordem também precisa ser gravado.
                    sujo = true;
                }
            }
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] sinal {}: {}", tipo, e.toString());
        }
    }

    private static boolean casaOrdem(HerdeiroDados.Cadeira cadeira, String tipo) {
        // True only for an unpaid order whose type HerdeiroRegras.casa matches the signal.
        // Unrelated signals do not dirty the data.
        return cadeira != null && !cadeira.ordemPaga && HerdeiroRegras.casa(cadeira.ordemTipo, tipo);
    }

    static void encargoPronto(ServerPlayer jogador, HerdeiroDados.Conta conta) {
        // The seat is looked up for the player's current universe and task path. A vacant seat
        // tells the player to present themselves. Otherwise, including when the seat is missing,
        // bonusEncargo may grant the claim bonus, which is announced with the holder's name or ""
        // if there is no seat.
        String chaveCadeira = HerdeiroRegras.chave(cfg, universo(jogador.m_20148_()), conta.caminho);
        HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(chaveCadeira);
        if (cadeira != null && cadeira.vaga()) {
            HerdeiroCena.fala(jogador, conta.caminho, "herdeiro.fala." + conta.caminho + ".encargo.pronto");
            return;
        }
        if (HerdeiroRegras.bonusEncargo(cfg, dados, jogador.m_20149_())) {
            HerdeiroCena.fala(jogador, conta.caminho, "herdeiro.fala." + conta.caminho + ".encargo.ocupada",
                    cadeira == null ? "" : cadeira.nome, cfg.pretensao.encargo);
        }
    }

    // Anuncia a harmonia e avisa os ocupantes do mesmo escopo.
    static void harmonia(String chave) {
        // The announcement goes to everyone reached by anunciarCadeira for this key. The speech
        // goes to each online holder of a seat HerdeiroRegras.mesmoEscopo lists for the key, and
        // this loop does not skip the key itself.
        HerdeiroCena.anunciarCadeira(server, chave, "herdeiro.anuncio.trindade", cfg.trindade.harmoniaFavor);
        for (String outra : HerdeiroRegras.mesmoEscopo(dados, chave)) {
            HerdeiroDados.Cadeira c = dados.cadeiras.get(outra);
            ServerPlayer herdeiro = c == null ? null : online(c.ocupante);
            if (herdeiro != null) {
                HerdeiroCena.fala(herdeiro, c.caminho, "herdeiro.fala." + c.caminho + ".trindade");
            }
        }
    }

    public static void antesMerito(ServerPlayer jogador, String tipo, int qtd) {
        if (jogador == null || tipo == null || qtd <= 0) {
            return;
        }
        // qtd only gates the call. Each merit event counts as a single signal, whatever its
        // amount. ORIGEM_SCRIPT left unset counts as not from a script, because
        // Boolean.TRUE.equals(null) is false.
        sinal(jogador, tipoDoMerito(cfg, tipo, Boolean.TRUE.equals(ORIGEM_SCRIPT.get())), 1);
    }

    static String tipoDoMerito(HerdeiroConfig config, String tipo, boolean script) {
        // Example: with chefeDeFendaProprio on, a "chefe" merit from a script becomes
        // "merito:chefe_mundial". The same merit from another source, or with the flag off, stays
        // "merito:chefe".
        return config.sinais.chefeDeFendaProprio && script && "chefe".equals(tipo)
                ? "merito:chefe_mundial" : "merito:" + tipo;
    }

    // Marca o mérito que chega por script.
    public static final ThreadLocal<Boolean> ORIGEM_SCRIPT = new ThreadLocal<>();

    /**
     * Counts one glory signal, then returns the amount to award, with a bonus for each occupied
     * seat whose holder is in the player's universe. Fractions carry over per player. Example: qtd
     * 3, bonusGloria 0.1 and one seat give 3.3, so 3 is paid and 0.3 kept. The next 3.3 + 0.3 =
     * 3.6 pays 3 and keeps 0.6. Then 3.9 pays 3 and keeps 0.9, and 4.2 pays 4 and keeps 0.2.
     */
    public static int antesGloria(ServerPlayer jogador, String categoria, int qtd) {
        if (jogador == null || qtd <= 0 || categoria == null) {
            return qtd;
        }
        try {
            sinal(jogador, "gloria:" + categoria, 1);
            // No bonus for the "universo" category, while inactive, or with a non-positive bonus
            // rate, but the signal above has already been counted.
            if (!ativo() || "universo".equals(categoria) || cfg.universo.bonusGloria <= 0) {
                return qtd;
            }
            int universo = universo(jogador.m_20148_());
            if (universo <= 0) {
                return qtd;
            }
            int ocupadas = 0;
            for (HerdeiroDados.Cadeira cadeira : dados.cadeiras.values()) {
                if (!cadeira.vaga() && cadeira.universoOcupante == universo) {
                    ocupadas++;
                }
            }
            if (ocupadas == 0) {
                return qtd;
            }
            // Example: qtd 10, bonusGloria 0.05 and two occupied seats give 10 × (1 + 0.1) = 11.0,
            // so 11 is returned with no remainder.
            double inteiro = qtd * (1 + cfg.universo.bonusGloria * ocupadas);
            double[] resto = RESTO_GLORIA.computeIfAbsent(jogador.m_20148_(), k -> new double[1]);
            double total = inteiro + resto[0];
            int bonus = (int) Math.floor(total);
            resto[0] = total - bonus;
            // Nunca devolve menos que a quantidade original.
            return Math.max(qtd, bonus);
        } catch (RuntimeException | LinkageError e) {
            return qtd;
        }
    }

    // === Apresentação ao Herdeiro ===

    static String apresentar(ServerPlayer jogador, long agora) {
        // Returns "" on nomination, "desligado" while off, the HerdeiroRegras refusal code, or
        // "ocupada" when nomearAgora fails. An empty dimension setting means any dimension counts.
        if (!ativo()) {
            return "desligado";
        }
        HerdeiroRegras.Perfil perfil = perfil(jogador);
        String dimensao = cfg.nomeacao.dimensao.getOrDefault(perfil.caminho(), "");
        boolean naDimensao = dimensao == null || dimensao.isEmpty()
                || dimensao.equals(jogador.m_9236_().m_46472_().m_135782_().toString());
        // Convidado nunca conta como estando na dimensão.
        if (ViaAprendizConvidados.convidado(jogador.m_20148_())) {
            naDimensao = false;
        }
        String recusa = HerdeiroRegras.podeApresentar(cfg, dados, perfil, naDimensao, agora);
        if (!recusa.isEmpty()) {
            return recusa;
        }
        return nomearAgora(jogador, HerdeiroRegras.chave(cfg, perfil.universo(), perfil.caminho()), false, agora)
                ? "" : "ocupada";
    }

    // === Nomeação ===

    static boolean nomearAgora(ServerPlayer jogador, String chave, boolean porEmbate, long agora) {
        // The short form always announces the nomination.
        return nomearAgora(jogador, chave, porEmbate, agora, true);
    }

    static boolean nomearAgora(ServerPlayer jogador, String chave, boolean porEmbate,
                               long agora, boolean anunciar) {
        // The seat's path must be the player's current path and the player must still be a
        // candidate. The affinity stored at convocation is reused when it is for this path.
        // Otherwise it is worked out again.
        HerdeiroRegras.Perfil perfil = perfil(jogador);
        String caminho = HerdeiroRegras.caminhoDaChave(chave);
        if (!caminho.equals(perfil.caminho()) || !perfil.candidato()) {
            return false;
        }
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        int afinidade = conta != null && caminho.equals(conta.caminho)
                ? conta.afinidade : afinidade(jogador, caminho);
        HerdeiroDados.Cadeira cadeira = HerdeiroRegras.nomear(cfg, dados, chave, perfil, afinidade, agora);
        if (cadeira == null) {
            return false;
        }
        // HerdeiroRegras.virarDia is run for today so the new holder gets the current day's state
        // and order at once, instead of waiting for the next day change.
        HerdeiroRegras.virarDia(cfg, cadeira, HerdeiroRegras.dia(agora));
        // Carência perto da virada do dia.
        if (cfg.carenciaOrdemHoras > 0 && HerdeiroRegras.horasAteVirada(agora) < cfg.carenciaOrdemHoras) {
            HerdeiroRegras.atribuirOrdem(cadeira, null, HerdeiroRegras.dia(agora));
        }
        sujo = true;
        // Grava já, sem esperar o salvar() periódico.
        salvar();
        // Titles, tab badge and cosmetic pieces are granted before the scene, and the piece
        // actually equipped is passed on to HerdeiroCenas. If that scene takes over, only the
        // speech part of the nomination runs. Otherwise the full HerdeiroCena.nomeacao runs.
        String acessorio = dadosDoPosto(jogador, caminho, true);
        boolean organizado = false;
        try {
            organizado = HerdeiroCenas.nomeacao(jogador, caminho, porEmbate, acessorio);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Herdeiro] cena da nomeação: {}", e.toString());
        }
        if (organizado) {
            HerdeiroCena.falaNomeacao(cfg, jogador, caminho, porEmbate, anunciar, chave);
        } else {
            HerdeiroCena.nomeacao(cfg, jogador, caminho, porEmbate, anunciar, chave);
        }
        falarOrdem(jogador, cadeira);
        auditar("nomeado", jogador.m_36316_().getName(), chave, porEmbate ? "embate" : "encargo");
        HerdeiroApi.emitir(HerdeiroApi.Tipo.NOMEADO, jogador.m_20148_(), caminho, chave);
        // Avisa os ocupantes das outras cadeiras do escopo.
        for (String outra : HerdeiroRegras.mesmoEscopo(dados, chave)) {
            if (outra.equals(chave)) {
                continue;
            }
            HerdeiroDados.Cadeira o = dados.cadeiras.get(outra);
            ServerPlayer jogadorOutra = o == null ? null : online(o.ocupante);
            if (jogadorOutra != null) {
                HerdeiroCena.fala(jogadorOutra, o.caminho,
                        "herdeiro.fala." + o.caminho + ".outro_nomeado",
                        jogador.m_5446_(), HerdeiroCena.posto(caminho));
            }
        }
        enviarTodos();
        return true;
    }

    // === Sucessão ===

    static void proximoSucessor(String chave, HerdeiroDados.Cadeira cadeira, String anterior, long agora) {
        // Picks the next successor in the seat's scope. A null filter, meaning server-wide scope,
        // selects the overloads without a universe filter. With soElegiveis, each candidate must
        // also pass sucessorPode. The data is marked dirty even when nobody is found, since the
        // search itself can change the seat.
        java.util.function.Predicate<String> escopo = doUniverso(HerdeiroRegras.universoDaChave(chave));
        String novo;
        if (escopo == null) {
            novo = cfg.sucessao.soElegiveis
                    ? HerdeiroRegras.guardarParaSucessor(cfg, dados, chave, anterior, agora,
                        uuid -> sucessorPode(chave, uuid, agora))
                    : HerdeiroRegras.guardarParaSucessor(cfg, dados, chave, anterior, agora);
        } else {
            novo = cfg.sucessao.soElegiveis
                    ? HerdeiroRegras.guardarParaSucessor(cfg, dados, chave, anterior, agora,
                        uuid -> sucessorPode(chave, uuid, agora), escopo)
                    : HerdeiroRegras.guardarParaSucessor(cfg, dados, chave, anterior, agora, null, escopo);
        }
        sujo = true;
        if (novo.isEmpty()) {
            return;
        }
        // Example: with soElegiveis and 5.4 h left on the reservation, 5 is announced. With 0.3 h
        // left it rounds to 0 and is raised to 1. Otherwise the configured sucessao.horas is
        // announced, also with a minimum of 1.
        long horas = cfg.sucessao.soElegiveis
                ? Math.max(1, Math.round((cadeira.reservaAte - agora) / 3600000d))
                : Math.max(1, cfg.sucessao.horas);
        HerdeiroCena.anunciarCadeira(server, chave, "herdeiro.anuncio.sucessao",
                HerdeiroCena.posto(cadeira.caminho), net.minecraft.network.chat.Component.m_237113_(cadeira.reservadaNome), horas);
        auditar("sucessao", cadeira.reservadaNome, chave, Long.toString(horas));
        if (cfg.sucessao.soElegiveis) {
            avisarSucessor(online(novo), cadeira);
        }
    }

    static boolean sucessorPode(String chave, String uuid, long agora) {
        // An online player is judged on a live profile. An offline player is judged on
        // perfilOffline, built from stored data.
        ServerPlayer jogador = online(uuid);
        HerdeiroRegras.Perfil perfil = jogador != null ? perfil(jogador) : perfilOffline(uuid);
        return HerdeiroRegras.motivoSucessor(cfg, dados, chave, perfil, jogador != null, agora).isEmpty();
    }

    static HerdeiroRegras.Perfil perfilOffline(String uuid) {
        // Returns null without a stored account or candidacy state. An offline account bound to
        // its current candidacy path gets full merit (the ceiling) and the mission counted as met.
        // An unbound one gets 0 and unmet. Example: conta.caminho "x" with candidacy path "x"
        // gives merit equal to meritoTeto.
        try {
            UUID id = UUID.fromString(uuid);
            HerdeiroDados.Conta conta = dados.contas.get(uuid);
            CandidaturaRegras.Estado estado = estadoCandidatura(uuid);
            if (conta == null || estado == null) {
                return null;
            }
            String caminho = estado.caminho == null ? "" : CandidaturaServico.idCaminho(estado.caminho);
            double meritoTeto = CandidaturaServico.regrasAtuais().meritoTeto;
            // Offline, o mérito conta como pleno se a conta está amarrada ao caminho atual.
            boolean amarrada = !conta.caminho.isEmpty() && conta.caminho.equals(caminho);
            return new HerdeiroRegras.Perfil(uuid, conta.nome, caminho,
                    CandidaturaRegras.candidato(estado), amarrada ? meritoTeto : 0, meritoTeto,
                    amarrada, contaValida(id), universo(id));
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    static void avisarSucessor(ServerPlayer jogador, HerdeiroDados.Cadeira cadeira) {
        if (jogador == null || cadeira == null) {
            return;
        }
        // The notice gives the path, the time the reservation ends (formatted by MundoPrazo.hora)
        // and the god of the path.
        HerdeiroCena.aviso(jogador, "herdeiro.aviso.sucessao.sua", HerdeiroCena.posto(cadeira.caminho),
                MundoPrazo.hora(cadeira.reservaAte), HerdeiroCena.deus(cadeira.caminho));
        enviar(jogador);
    }

    // === Assumir / dispensar ===

    static boolean podeAssumir(ServerPlayer jogador, String caminho) {
        // The profile's candidacy flag and path are checked live. A null path is refused.
        HerdeiroRegras.Perfil perfil = perfil(jogador);
        return perfil.candidato() && caminho != null && caminho.equals(perfil.caminho());
    }

    static HerdeiroDados.Galeria dispensar(String chave, String motivo, long agora) {
        // The short form always announces the dismissal server-wide.
        return dispensar(chave, motivo, agora, true);
    }

    static HerdeiroDados.Galeria dispensar(String chave, String motivo, long agora, boolean anunciar) {
        // Returns the gallery record written for the outgoing holder, or null when the seat is
        // missing, already vacant or refused by the rules. Occupant, name and path are copied
        // before the rules call, so the messages, titles and audit below use the outgoing holder.
        HerdeiroDados.Cadeira ocupada = dados.cadeiras.get(chave);
        if (ocupada == null || ocupada.vaga()) {
            return null;
        }
        String ocupante = ocupada.ocupante;
        String nome = ocupada.nome;
        String caminho = ocupada.caminho;
        HerdeiroDados.Galeria saida = HerdeiroRegras.dispensar(cfg, dados, chave, motivo, agora);
        if (saida == null) {
            return null;
        }
        sujo = true;
        // Grava já, sem esperar o salvar() periódico.
        salvar();
        UUID uuid = null;
        try {
            uuid = UUID.fromString(ocupante);
        } catch (RuntimeException ignorada) {
        }
        ServerPlayer jogador = online(ocupante);
        // Strips the heir title and pieces, grants the ex-heir title (limpar true) and resyncs the
        // tab, even if the player is offline, as long as the id parses.
        dadosDoPosto(jogador, uuid, nome, caminho, false);
        if (jogador != null) {
            HerdeiroCena.fala(jogador, caminho, "herdeiro.fala." + caminho + ".dispensa." + motivo);
        }
        if (anunciar) {
            HerdeiroCena.anunciarCadeira(server, chave, "herdeiro.anuncio.dispensado." + motivo,
                    net.minecraft.network.chat.Component.m_237113_(nome),
                    HerdeiroCena.posto(caminho), HerdeiroCena.deus(caminho));
        }
        auditar("dispensado", nome, chave, motivo);
        // A successor is searched for only when the motive allows succession and the seat has no
        // reservation left after the rules call, so an existing reservation is not replaced.
        if (HerdeiroRegras.dispensaComSucessao(motivo) && ocupada.reservadaPara.isEmpty()) {
            proximoSucessor(chave, ocupada, ocupante, agora);
        }
        if (uuid != null) {
            HerdeiroApi.emitir(HerdeiroApi.Tipo.DISPENSADO, uuid, caminho, chave);
        }
        for (String outra : HerdeiroRegras.mesmoEscopo(dados, chave)) {
            if (outra.equals(chave)) {
                continue;
            }
            HerdeiroDados.Cadeira c = dados.cadeiras.get(outra);
            ServerPlayer jogadorOutra = c == null ? null : online(c.ocupante);
            if (jogadorOutra != null) {
                HerdeiroCena.fala(jogadorOutra, c.caminho, "herdeiro.fala." + c.caminho + ".outro_caiu",
                        net.minecraft.network.chat.Component.m_237113_(nome), HerdeiroCena.posto(caminho));
            }
        }
        enviarTodos();
        return saida;
    }

    // === Títulos e cosméticos ===

    static String dadosDoPosto(ServerPlayer jogador, String caminho, boolean assumiu) {
        // With no online player, nothing changes and "" is returned. The 5-argument form below
        // always passes limpar true.
        return jogador == null ? "" : dadosDoPosto(jogador, jogador.m_20148_(),
                jogador.m_36316_().getName(), caminho, assumiu);
    }

    static String dadosDoPosto(ServerPlayer jogador, UUID uuid, String nome, String caminho, boolean assumiu) {
        return dadosDoPosto(jogador, uuid, nome, caminho, assumiu, true);
    }

    static String dadosDoPosto(ServerPlayer jogador, UUID uuid, String nome, String caminho, boolean assumiu,
                               boolean limpar) {
        // A null id returns "" without touching titles, tab or pieces. Title errors and tab errors
        // are logged separately, so a title failure still lets the badge and the cosmetics update.
        if (uuid == null) {
            return "";
        }
        try {
            String titulo = cfg.tituloHerdeiro(caminho);
            String ex = cfg.tituloEx(caminho);
            if (assumiu) {
                if (!titulo.isEmpty()) {
                    ChampionsTitulosApi.conceder(uuid, nome, titulo, "Herdeiro");
                    if (cfg.titulos.equiparNaNomeacao) {
                        ChampionsTitulosApi.equipar(uuid, titulo);
                    }
                }
            } else {
                if (!titulo.isEmpty()) {
                    ChampionsTitulosApi.remover(uuid, titulo);
                }
                // O título de ex-herdeiro é concedido uma vez só.
                if (limpar && !ex.isEmpty()) {
                    ChampionsTitulosApi.concederUmaVez(uuid, nome, ex, "Herdeiro");
                }
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Herdeiro] título: {}", e.toString());
        }
        try {
            CandidaturaServico.ressincronizarTab(uuid);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Herdeiro] selo: {}", e.toString());
        }
        return pecas(uuid, nome, caminho, assumiu);
    }

    // Dá ou tira as peças cosméticas do posto; devolve a peça equipada ao assumir.
    static String pecas(UUID uuid, String nome, String caminho, boolean assumiu) {
        List<String> pecas = cfg.pecas.getOrDefault(caminho, List.of());
        if (nome == null || nome.isEmpty() || pecas == null || pecas.isEmpty()) {
            return "";
        }

        HerdeiroDados.Conta conta = dados.conta(uuid.toString());
        String categoria = cfg.pecasCategoria;
        String escolhida = "";
        String jogador = uuid.toString();
        boolean tinhaItem = false;

        // On removal, the method first checks whether the item worn in the category is one of the
        // post's pieces. If that check throws, it assumes yes, so the previous accessory is still
        // restored.
        if (!assumiu) {
            try {
                Cosmetics.Selection selecao = CosmeticsForge.selection(uuid, categoria);
                tinhaItem = selecao != null && selecao.itemId() != null && pecas.contains(selecao.itemId());
            } catch (Exception | LinkageError e) {
                tinhaItem = true;
            }
        }

        if (assumiu && cfg.pecasEquipar) {
            try {
                Cosmetics.Selection selecao = CosmeticsForge.selection(uuid, categoria);
                String atual = selecao == null || selecao.itemId() == null ? "" : selecao.itemId();
                // The item worn before assuming is remembered only when it is not itself a post
                // piece, so assuming the post again while wearing a piece does not overwrite the
                // real earlier accessory.
                conta.acessorioAnterior = pecas.contains(atual) ? conta.acessorioAnterior : atual;
            } catch (Exception | LinkageError e) {
                LOG.info("[Herdeiro] acessório anterior de {}: {}", nome, e.toString());
            }
        }

        for (String id : pecas) {
            if (id == null || id.isBlank()) {
                continue;
            }
            try {
                boolean aplicado = assumiu ? ChampionsCosmeticsScriptApi.give(jogador, id)
                        : ChampionsCosmeticsScriptApi.revoke(jogador, id);
                if (!aplicado) {
                    LOG.info("[Herdeiro] peça {} ({}): {}", id, assumiu ? "dar" : "tirar", ChampionsCosmeticsScriptApi.lastError());
                    continue;
                }
                // Only the first piece that is both given and equipped becomes escolhida. Later
                // pieces are given but not equipped.
                if (assumiu && cfg.pecasEquipar && escolhida.isEmpty()) {
                    if (ChampionsCosmeticsScriptApi.equip(jogador, categoria, id)) {
                        escolhida = id;
                    } else {
                        LOG.info("[Herdeiro] equipar {}: {}", id, ChampionsCosmeticsScriptApi.lastError());
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                LOG.warn("[Herdeiro] peça {}: {}", id, e.toString());
            }
        }

        if (!assumiu) {
            // Devolve o acessório anterior só se o equipado era uma peça do posto.
            String anterior = conta.acessorioAnterior == null ? "" : conta.acessorioAnterior;
            conta.acessorioAnterior = "";
            if (tinhaItem && !anterior.isEmpty() && !pecas.contains(anterior)) {
                try {
                    if (ChampionsCosmeticsScriptApi.has(jogador, anterior)) {
                        ChampionsCosmeticsScriptApi.equip(jogador, categoria, anterior);
                    }
                } catch (RuntimeException | LinkageError e) {
                    LOG.info("[Herdeiro] devolver acessório {}: {}", anterior, e.toString());
                }
            }
        }
        sujo = true;
        // Example: pieces [a, b], where equipping a fails and b succeeds, returns "b". If neither
        // is equipped, or equipping is off, "a" is returned.
        return assumiu ? (escolhida.isEmpty() ? pecas.get(0) : escolhida) : "";
    }

    // === Expirado ===

    static void expirou(HerdeiroRegras.Expirou morto, long agora) {
        // Reports a fight that expired without being fought. "sem_resposta" means the heir never
        // answered, and the penalty is shown as a negative favor. "nao_compareceu" means the heir
        // did not turn up, and herdeiroZerou chooses between the zero-favor line and the penalty
        // line. Any other expiry only tells the challenger what share is refunded. Both sides are
        // refreshed when online.
        sujo = true;
        HerdeiroDados.Embate embate = morto.embate();
        ServerPlayer desafiante = online(embate.desafiante);
        ServerPlayer herdeiro = online(embate.herdeiro);
        if ("sem_resposta".equals(morto.tipo())) {
            if (herdeiro != null) {
                HerdeiroCena.fala(herdeiro, embate.caminho,
                        "herdeiro.fala." + embate.caminho + ".embate.fugiu", -cfg.favor.embateSemResposta);
            }
            if (desafiante != null) {
                HerdeiroCena.fala(desafiante, embate.caminho,
                        "herdeiro.fala." + embate.caminho + ".embate.fugiu.desafiante", embate.nomeHerdeiro);
            }
            HerdeiroCena.anunciarCadeira(server, morto.chave(), "herdeiro.anuncio.embate.fugiu",
                    net.minecraft.network.chat.Component.m_237113_(embate.nomeHerdeiro), HerdeiroCena.posto(embate.caminho),
                    net.minecraft.network.chat.Component.m_237113_(embate.nomeDesafiante));
        } else if ("nao_compareceu".equals(morto.tipo())) {
            if (herdeiro != null) {
                if (morto.herdeiroZerou()) {
                    HerdeiroCena.fala(herdeiro, embate.caminho,
                            "herdeiro.fala." + embate.caminho + ".embate.nao_compareceu");
                } else {
                    HerdeiroCena.fala(herdeiro, embate.caminho,
                            "herdeiro.fala." + embate.caminho + ".embate.nao_compareceu.favor", -cfg.favor.embateSemResposta);
                }
            }
            if (desafiante != null) {
                HerdeiroCena.fala(desafiante, embate.caminho,
                        "herdeiro.fala." + embate.caminho + ".embate.nao_compareceu.desafiante", embate.nomeHerdeiro);
            }
            HerdeiroCena.anunciarCadeira(server, morto.chave(), "herdeiro.anuncio.embate.nao_compareceu",
                    net.minecraft.network.chat.Component.m_237113_(embate.nomeHerdeiro), HerdeiroCena.posto(embate.caminho),
                    net.minecraft.network.chat.Component.m_237113_(embate.nomeDesafiante));
        } else if (desafiante != null) {
            // The refund share is shown as a whole percent. Example: devolveExpirou 0.35 gives
            // Math.round(35.0) = 35.
            HerdeiroCena.aviso(desafiante, "herdeiro.aviso.embate.expirou",
                    Math.round(cfg.embate.devolveExpirou * 100));
        }
        if (herdeiro != null) {
            enviar(herdeiro);
        }
        if (desafiante != null) {
            enviar(desafiante);
        }
    }

    // === Eventos ===

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Any glory fraction the player had built up is lost at logout.
        if (event.getEntity() != null) {
            RESTO_GLORIA.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // For a seat holder, login counts as activity, refreshes the tab badge and, while active,
        // repeats the daily order and any fight request waiting for an answer. It also tells the
        // player about succession reservations still running and about a seat guarded by a scope
        // change.
        if (!(event.getEntity() instanceof ServerPlayer jogador) || server == null) {
            return;
        }
        try {
            tituloDegrau5(jogador);
            String chave = chaveDe(jogador.m_20148_());
            if (!chave.isEmpty()) {
                HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(chave);
                // The seat is taken from the map for a key chaveDe has just found in the same
                // data.
                cadeira.ultimaAtividade = System.currentTimeMillis();
                sujar();
                CandidaturaServico.ressincronizarTab(jogador.m_20148_());
                if (ativo()) {
                    falarOrdem(jogador, cadeira);
                    HerdeiroDados.Embate embate = dados.embates.get(chave);
                    if (embate != null && "pedido".equals(embate.estado)) {
                        HerdeiroCena.aviso(jogador, "herdeiro.aviso.embate.pedido",
                                net.minecraft.network.chat.Component.m_237113_(embate.nomeDesafiante),
                                MundoPrazo.hora(embate.prazo));
                    }
                }
            }
            // Sucessor com cadeira guardada é avisado ao entrar.
            if (ativo() && cfg.sucessao.soElegiveis) {
                long agora = System.currentTimeMillis();
                for (HerdeiroDados.Cadeira livre : dados.cadeiras.values()) {
                    if (livre.vaga() && livre.reservaSucessao
                            && jogador.m_20149_().equals(livre.reservadaPara)
                            && livre.reservaAte > agora) {
                        avisarSucessor(jogador, livre);
                    }
                }
            }
            // Cadeira guardada pela mudança de escopo.
            String guardada = ativo() ? HerdeiroRegras.guardadaDe(dados, jogador.m_20149_()) : "";
            if (!guardada.isEmpty()) {
                HerdeiroDados.Cadeira posto = dados.guardadas.get(guardada);
                HerdeiroCena.aviso(jogador, "herdeiro.aviso.escopo.guardado",
                        HerdeiroCena.posto(posto == null ? HerdeiroRegras.caminhoDaChave(guardada) : posto.caminho));
            }
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] login: {}", e.toString());
        }
    }

    // Conversa com o NPC do caminho: apresentação ao Herdeiro.
    @SubscribeEvent
    public static void interagiu(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand interactions go through, because Forge fires EntityInteract once per
        // hand.
        if (!(event.getEntity() instanceof ServerPlayer jogador)
                || !ativo() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // The presentation is tried only when the NPC maps to a path that is both the player's
        // current path and the path they were convoked for.
        String caminho = caminhoDoNpc(event.getTarget());
        if (caminho.isEmpty()) {
            return;
        }
        try {
            if (!caminho.equals(CaminhoApi.caminho(jogador))) {
                return;
            }
            HerdeiroDados.Conta conta = dados.contas.get(jogador.m_20149_());
            if (conta == null || !caminho.equals(conta.caminho)) {
                return;
            }
            String negado = apresentar(jogador, System.currentTimeMillis());
            if (negado.isEmpty()) {
                // Cancelling the event after a nomination stops the NPC's own interaction from
                // also running.
                event.setCanceled(true);
                return;
            }
            // Only "ocupada" and "encargo" get an NPC line. Other refusal codes are silent here,
            // although the panel still shows them through estado.
            if ("ocupada".equals(negado) || "encargo".equals(negado)) {
                HerdeiroCena.fala(jogador, caminho, "herdeiro.fala." + caminho + ".npc." + negado);
            }
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] npc: {}", e.toString());
        }
    }

    // NPC pelo npcId do QuestNPCEntity (prefixo "quest_npc:") ou pelo tipo de entidade.
    static String caminhoDoNpc(Entity entidade) {
        // Config entries are checked in iteration order, and the first match wins. A "quest_npc:"
        // target is compared with the QuestNPCEntity npcId, so "quest_npc:mestre" matches npcId
        // "mestre". Any other target is compared with the entity type's registry key. A registry
        // failure returns "".
        if (entidade == null) {
            return "";
        }
        final String tipo;
        try {
            tipo = ForgeRegistries.ENTITY_TYPES.getKey(entidade.m_6095_()).toString();
        } catch (RuntimeException e) {
            return "";
        }
        String idNpc = "";
        if (entidade instanceof QuestNPCEntity quest) {
            idNpc = quest.getNpcId() == null ? "" : quest.getNpcId();
        }
        for (Map.Entry<String, String> e : cfg.nomeacao.npc.entrySet()) {
            String alvo = e.getValue();
            if (alvo == null || alvo.isEmpty()) {
                continue;
            }
            if (alvo.startsWith("quest_npc:")) {
                String esperado = alvo.substring("quest_npc:".length());
                if (!idNpc.isEmpty() && idNpc.equals(esperado)) {
                    return e.getKey();
                }
                continue;
            }
            if (alvo.equals(tipo)) {
                return e.getKey();
            }
        }
        return "";
    }

    // === Estado para o painel ===

    public static JsonObject estado(ServerPlayer jogador) {
        // Builds the panel JSON for one player. While the system is off, or for a null player,
        // only "ativo" is sent. Otherwise it holds the config figures, one entry per path for the
        // seat key of the player's universe, the hunt window, the player's own block ("eu"), the
        // gallery and, in per-universe scope, the other universes.
        JsonObject json = new JsonObject();
        boolean ativo = ativo();
        json.addProperty("ativo", ativo);
        if (!ativo || jogador == null) {
            return json;
        }
        long agora = System.currentTimeMillis();
        json.addProperty("agora", agora);
        json.addProperty("escopo", cfg.escopo);
        json.addProperty("favorMax", cfg.favor.max);
        json.addProperty("pretensaoEmbate", cfg.pretensao.embate);
        json.addProperty("mandatosMax", cfg.mandato.seguidosMax);
        json.addProperty("espectadores", cfg.embate.ativo && cfg.embate.espectadores);
        json.addProperty("favorOrdem", cfg.favor.ordem);
        json.addProperty("favorSemOrdem", cfg.favor.semOrdem);
        json.addProperty("ausenciaHoras", cfg.favor.ausenciaHoras);
        HerdeiroRegras.Perfil perfil = perfil(jogador);
        int universo = perfil.universo();
        json.addProperty("universo", universo);
        java.util.function.Predicate<String> escopo = doUniverso(universo);
        JsonArray cadeiras = new JsonArray();
        for (String caminho : HerdeiroConfig.CAMINHOS) {
            String chave = HerdeiroRegras.chave(cfg, universo, caminho);
            HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(chave);
            JsonObject j = new JsonObject();
            j.addProperty("caminho", caminho);
            j.addProperty("chave", chave);
            boolean vaga = cadeira == null || cadeira.vaga();
            j.addProperty("vaga", vaga);
            if (!vaga) {
                j.addProperty("nome", cadeira.nome);
                j.addProperty("u", cadeira.universoOcupante);
                j.addProperty("desde", cadeira.desde);
                j.addProperty("mandatoAte", cadeira.mandatoAte);
                j.addProperty("mandato", cadeira.mandato);
                j.addProperty("favor", cadeira.favor);
                // An order counts as done only when it is paid and its day is today. A paid order
                // from an earlier day shows as not done.
                j.addProperty("ordemFeita", cadeira.ordemPaga
                        && HerdeiroRegras.dia(agora).equals(cadeira.ordemDia));
                j.addProperty("emCaca", HerdeiroCaca.marcado(cadeira.ocupante));
                j.addProperty("ordens", cadeira.ordensTotal);
            } else if (cadeira != null && !cadeira.reservadaPara.isEmpty() && cadeira.reservaAte > agora) {
                j.addProperty("guardadaPara", cadeira.reservadaNome);
                j.addProperty("guardadaAte", cadeira.reservaAte);
                if (jogador.m_20149_().equals(cadeira.reservadaPara)) {
                    j.addProperty("guardadaParaMim", true);
                    j.addProperty("guardadaAteTxt", MundoPrazo.hora(cadeira.reservaAte));
                }
            }
            JsonArray encargo = new JsonArray();
            for (HerdeiroConfig.Meta meta : HerdeiroRegras.metasEncargo(cfg, caminho)) {
                JsonObject a = new JsonObject();
                a.addProperty("tipo", meta.tipo);
                // Goals are shown as at least 1, so a configured 0 appears as 1.
                a.addProperty("meta", Math.max(1, meta.qtd));
                encargo.add(a);
            }
            j.add("pede", encargo);
            JsonArray pretendentes = new JsonArray();
            // The top 5 claimants for the path, filtered to the player's universe when scope is
            // per universe.
            for (Map.Entry<String, HerdeiroDados.Conta> p : HerdeiroRegras.pretendentes(dados, caminho, 5, escopo)) {
                JsonObject pj = new JsonObject();
                pj.addProperty("nome", p.getValue().nome);
                pj.addProperty("v", p.getValue().pretensao);
                pretendentes.add(pj);
            }
            j.add("pretendentes", pretendentes);
            HerdeiroDados.Embate embate = dados.embates.get(chave);
            if (embate != null) {
                JsonObject ej = new JsonObject();
                ej.addProperty("desafiante", embate.nomeDesafiante);
                ej.addProperty("estado", embate.estado);
                ej.addProperty("prazo", embate.prazo);
                j.add("embate", ej);
            }
            cadeiras.add(j);
        }
        json.add("cadeiras", cadeiras);
        JsonObject caca = new JsonObject();
        long[] janela = HerdeiroRegras.janelaCaca(cfg.caca, agora);
        caca.addProperty("ligada", cfg.caca.ativa);
        caca.addProperty("aberta", HerdeiroCaca.aberta());
        if (janela != null) {
            caca.addProperty("inicio", janela[0]);
            caca.addProperty("fim", janela[1]);
        }
        caca.addProperty("recusa", dados.caca.dia.equals(HerdeiroRegras.dia(agora)) ? dados.caca.recusa : "");
        caca.addProperty("horario", cfg.caca.horario);
        caca.addProperty("minutos", cfg.caca.duracaoMin);
        json.add("caca", caca);
        // Dados do próprio jogador
        JsonObject eu = new JsonObject();
        String minhaCadeira = HerdeiroRegras.cadeiraDe(dados, perfil.uuid());
        eu.addProperty("caminho", perfil.caminho());
        eu.addProperty("herdeiro", !minhaCadeira.isEmpty());
        eu.addProperty("candidato", perfil.candidato());
        eu.addProperty("merito", Math.round(perfil.merito()));
        // The minimum merit shown is the configured meritoMin when it is above 0. Otherwise it is
        // the candidacy merit ceiling.
        eu.addProperty("meritoMin", Math.round(cfg.meritoMin > 0 ? cfg.meritoMin : perfil.meritoTeto()));
        eu.addProperty("missao", perfil.missaoOk());
        eu.addProperty("missaoId", cfg.requisitoSaga);
        eu.addProperty("conta", perfil.contaOk());
        eu.addProperty("motivo", HerdeiroRegras.motivoConvocacao(cfg, dados, perfil, agora));
        HerdeiroDados.Conta conta = dados.contas.get(perfil.uuid());
        if (conta != null) {
            eu.addProperty("convocado", !conta.caminho.isEmpty() && conta.caminho.equals(perfil.caminho()));
            eu.addProperty("afinidade", conta.afinidade);
            // A claim built up on another path shows as 0.
            eu.addProperty("pretensao", perfil.caminho().equals(conta.pretensaoCaminho) ? conta.pretensao : 0);
            // Cooldowns already over are sent as 0, so the panel can treat 0 as "none".
            eu.addProperty("recargaAte", conta.recargaAte > agora ? conta.recargaAte : 0L);
            eu.addProperty("embateRecargaAte", conta.embateRecargaAte > agora ? conta.embateRecargaAte : 0L);
            JsonArray encargoMeu = new JsonArray();
            if (!conta.caminho.isEmpty()) {
                for (HerdeiroConfig.Meta meta : HerdeiroRegras.metasEncargo(cfg, conta.caminho)) {
                    JsonObject a = new JsonObject();
                    a.addProperty("tipo", meta.tipo);
                    a.addProperty("meta", Math.max(1, meta.qtd));
                    a.addProperty("feito", conta.encargo.getOrDefault(meta.tipo, 0));
                    encargoMeu.add(a);
                }
            }
            eu.add("encargo", encargoMeu);
            eu.addProperty("encargoOk", HerdeiroRegras.encargoCompleto(cfg, conta));
        }
        // Dimensão do posto no caminho atual (vazia = qualquer)
        String dim = cfg.nomeacao.dimensao.getOrDefault(perfil.caminho(), "");
        boolean naDimensao = dim == null || dim.isEmpty()
                || dim.equals(jogador.m_9236_().m_46472_().m_135782_().toString());
        eu.addProperty("dimensao", dim == null ? "" : dim);
        eu.addProperty("naDimensao", naDimensao);
        // A player with no path gets "sem_caminho" without consulting the rules. The dimension
        // check here does not apply the guest rule that apresentar() uses.
        eu.addProperty("apresentar", perfil.caminho().isEmpty() ? "sem_caminho"
                : HerdeiroRegras.podeApresentar(cfg, dados, perfil, naDimensao, agora));
        if (!perfil.caminho().isEmpty()) {
            eu.addProperty("desafiar", HerdeiroRegras.podeDesafiar(cfg, dados,
                    HerdeiroRegras.chave(cfg, universo, perfil.caminho()), perfil, agora));
        }
        if (!minhaCadeira.isEmpty()) {
            HerdeiroDados.Cadeira minha = dados.cadeiras.get(minhaCadeira);
            JsonObject ordem = new JsonObject();
            ordem.addProperty("id", minha.ordemId);
            ordem.addProperty("tipo", minha.ordemTipo);
            ordem.addProperty("meta", minha.ordemMeta);
            ordem.addProperty("feito", minha.ordemFeito);
            ordem.addProperty("paga", minha.ordemPaga);
            // Remaining swaps never go below zero. Example: trocasOrdemDia 2 with trocas 3 shows
            // 0.
            ordem.addProperty("trocas", Math.max(0, cfg.trocasOrdemDia - minha.trocas));
            eu.add("ordem", ordem);
            HerdeiroDados.Embate embateMeu = dados.embates.get(minhaCadeira);
            if (embateMeu != null) {
                eu.addProperty("embateMeu", embateMeu.estado);
            }
        }
        // If the player challenges more than one seat, the fight visited last in the map's order
        // fills these fields.
        for (HerdeiroDados.Embate embate : dados.embates.values()) {
            if (embate.desafiante.equals(perfil.uuid())) {
                eu.addProperty("embateDesafio", embate.estado);
                eu.addProperty("embateContra", embate.nomeHerdeiro);
                eu.addProperty("embatePrazo", embate.prazo);
            }
        }
        json.add("eu", eu);
        // At most 20 gallery entries are sent. -1 means no universe filter. In per-universe scope,
        // a server-wide gallery is added as well.
        json.add("galeria", galeriaJson(cfg.porUniverso() ? universo : -1, 20));
        json.addProperty("galeriaEscopo", cfg.porUniverso() ? "universo" : "servidor");
        if (cfg.porUniverso()) {
            json.add("galeriaGeral", galeriaJson(-1, 20));
            json.add("universos", universosJson(universo, agora));
        }
        return json;
    }

    // O universo da chave da cadeira; sem ele, o universo gravado no registro.
    static int universoDaGaleria(HerdeiroDados.Galeria g) {
        // Example: a record whose key gives universe 3 is grouped under 3. A key without a
        // universe falls back to the universe stored on the record.
        int doNome = HerdeiroRegras.universoDaChave(g.chave);
        return doNome > 0 ? doNome : g.universo;
    }

    /**
     * Only matching records count toward the limit, and the loop stops once `limite` of them have
     * been added. Order follows the stored gallery list.
     */
    static JsonArray galeriaJson(int universo, int limite) {
        JsonArray galeria = new JsonArray();
        int mostrados = 0;
        for (HerdeiroDados.Galeria g : dados.galeria) {
            if (universo >= 0 && universoDaGaleria(g) != universo) {
                continue;
            }
            if (mostrados++ >= limite) {
                break;
            }
            JsonObject j = new JsonObject();
            j.addProperty("caminho", g.caminho);
            j.addProperty("nome", g.nome);
            j.addProperty("u", g.universo);
            j.addProperty("desde", g.desde);
            j.addProperty("ate", g.ate);
            j.addProperty("motivo", g.motivo);
            j.addProperty("mandatos", g.mandatos);
            j.addProperty("ordens", g.ordens);
            galeria.add(j);
        }
        return galeria;
    }

    static JsonArray universosJson(int meu, long agora) {
        JsonArray lista = new JsonArray();
        // Covers universes 1 to max(1, universos()). Keys are built directly as "u:caminho". The
        // god name is left empty when DEUSES has no entry at that index.
        for (int u = 1; u <= Math.max(1, universos()); u++) {
            JsonObject ju = new JsonObject();
            ju.addProperty("u", u);
            ju.addProperty("deus", u < UniversoServico.DEUSES.length ? UniversoServico.DEUSES[u] : "");
            if (u == meu) {
                ju.addProperty("meu", true);
            }
            JsonArray cadeiras = new JsonArray();
            for (String caminho : HerdeiroConfig.CAMINHOS) {
                String chave = u + ":" + caminho;
                HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(chave);
                JsonObject j = new JsonObject();
                j.addProperty("caminho", caminho);
                boolean vaga = cadeira == null || cadeira.vaga();
                j.addProperty("vaga", vaga);
                if (!vaga) {
                    j.addProperty("nome", cadeira.nome);
                    j.addProperty("favor", cadeira.favor);
                    j.addProperty("emCaca", HerdeiroCaca.marcado(cadeira.ocupante));
                    HerdeiroDados.Embate embate = dados.embates.get(chave);
                    if (embate != null) {
                        j.addProperty("embate", embate.estado);
                    }
                } else if (cadeira != null && !cadeira.reservadaPara.isEmpty() && cadeira.reservaAte > agora) {
                    // Só a marca de guardada, sem o nome.
                    j.addProperty("guardada", true);
                }
                cadeiras.add(j);
            }
            ju.add("cadeiras", cadeiras);
            lista.add(ju);
        }
        return lista;
    }

    // === Ações do painel ===

    public static void acao(ServerPlayer jogador, String acao, String alvo) {
        // Runs a panel action and always answers. An empty result becomes "ok", an unknown action
        // "invalido" and an exception "erro". `alvo` is echoed back unchanged.
        if (jogador == null || acao == null) {
            return;
        }
        long agora = System.currentTimeMillis();
        String codigo;
        try {
            codigo = switch (acao) {
                case "her_apresentar" -> apresentar(jogador, agora);
                case "her_embate" -> HerdeiroEmbate.desafiar(jogador, agora);
                case "her_aceitar" -> HerdeiroEmbate.aceitar(jogador, agora);
                case "her_assistir" -> HerdeiroEmbate.assistir(jogador);
                case "her_ordem" -> trocarOrdem(jogador);
                default -> "invalido";
            };
        } catch (RuntimeException e) {
            LOG.warn("[Herdeiro] ação {}: {}", acao, e.toString());
            codigo = "erro";
        }
        resposta(jogador, acao, codigo.isEmpty() ? "ok" : codigo, alvo);
    }

    static String trocarOrdem(ServerPlayer jogador) {
        // Returns "desligado", "nao_e_herdeiro" or "sem_troca" on refusal. On a successful swap
        // the new order is spoken to the player at once.
        if (!ativo()) {
            return "desligado";
        }
        String cadeiraChave = chaveDe(jogador.m_20148_());
        if (cadeiraChave.isEmpty()) {
            return "nao_e_herdeiro";
        }
        HerdeiroDados.Cadeira cadeira = dados.cadeiras.get(cadeiraChave);
        if (!HerdeiroRegras.trocarOrdem(cfg, cadeira, HerdeiroRegras.dia(System.currentTimeMillis()))) {
            return "sem_troca";
        }
        sujo = true;
        falarOrdem(jogador, cadeira);
        return "";
    }

    // === Rede ===

    static void resposta(ServerPlayer jogador, String acao, String codigo, String alvo) {
        // Returns without sending when the player or jogador.f_8906_ is null. The reply goes out
        // as a "universos_resposta" state message with the JSON as a string, and send errors are
        // ignored.
        if (jogador == null || jogador.f_8906_ == null) {
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("acao", acao);
        json.addProperty("codigo", codigo == null ? "erro" : codigo);
        json.addProperty("alvo", alvo == null ? "" : alvo);
        try {
            com.dragonminez.common.network.NetworkHandler.sendToPlayer(
                    new com.dragonminez.champions.mundo.rede.MundoEstadoS2C("universos_resposta", json.toString()), jogador);
        } catch (RuntimeException | LinkageError ignorada) {
        }
    }

    static void enviar(ServerPlayer jogador) {
        // Refreshing goes through UniversoServico.enviar. Null players and failures are ignored,
        // so callers can pass the result of online() as it is.
        try {
            if (jogador != null) {
                UniversoServico.enviar(jogador);
            }
        } catch (RuntimeException | LinkageError ignorada) {
        }
    }

    static void enviarTodos() {
        if (server == null) {
            return;
        }
        // Only online seat holders are refreshed. Claimants and other players get their updates
        // through their own calls.
        for (HerdeiroDados.Cadeira cadeira : dados.cadeiras.values()) {
            if (!cadeira.vaga()) {
                enviar(online(cadeira.ocupante));
            }
        }
    }

    static ServerPlayer online(String uuid) {
        // Returns null when the server is stopped, the id is null, empty or malformed, or the
        // player is not connected.
        if (server == null || uuid == null || uuid.isEmpty()) {
            return null;
        }
        try {
            return server.m_6846_().m_11259_(UUID.fromString(uuid));
        } catch (RuntimeException e) {
            return null;
        }
    }

    // === Auditoria ===

    static void auditar(String acao, String jogador, String cadeira, String extra) {
        // Any failure is swallowed, so a broken audit log never interrupts seat logic.
        try {
            JsonObject json = new JsonObject();
            json.addProperty("jogador", jogador);
            json.addProperty("cadeira", cadeira);
            json.addProperty("extra", extra);
            MundoArquivos.auditar("herdeiro", acao, json);
        } catch (RuntimeException | LinkageError ignorada) {
        }
    }

    // === Persistência ===

    private static Path arquivo() {
        // With no data directory, this returns null and both carregar and salvar do nothing.
        return MundoArquivos.dados() == null ? null : MundoArquivos.dados().resolve("herdeiro.json");
    }

    static void carregar() {
        // Always starts from empty data. A missing file keeps it empty, and so does an unreadable
        // one, which is logged as an error. A parsed file is normalized before use.
        dados = new HerdeiroDados();
        Path arquivo = arquivo();
        String conteudo = arquivo == null ? null : MundoArquivos.ler(arquivo);
        if (conteudo == null) {
            return;
        }
        try {
            HerdeiroDados lido = GSON.fromJson(conteudo, HerdeiroDados.class);
            if (lido != null) {
                dados = normalizar(lido);
            }
        } catch (RuntimeException e) {
            LOG.error("[Herdeiro] dados ilegíveis (o .bak fica ao lado); começa vazio", e);
        }
    }

    /**
     * Fills every null collection and string with an empty value, so the rest of the class can
     * call isEmpty and equals without null checks. It drops null accounts and seats, guarded seats
     * that are null or vacant, and fights missing key, challenger, heir or state. A fight with no
     * path gets one from its key.
     */
    static HerdeiroDados normalizar(HerdeiroDados dados) {
        if (dados.cadeiras == null) {
            dados.cadeiras = new LinkedHashMap<>();
        }
        if (dados.guardadas == null) {
            dados.guardadas = new LinkedHashMap<>();
        }
        if (dados.contas == null) {
            dados.contas = new LinkedHashMap<>();
        }
        if (dados.embates == null) {
            dados.embates = new LinkedHashMap<>();
        }
        if (dados.galeria == null) {
            dados.galeria = new java.util.ArrayList<>();
        }
        if (dados.caca == null) {
            dados.caca = new HerdeiroDados.Caca();
        }
        if (dados.destruidoPor == null) {
            dados.destruidoPor = new LinkedHashMap<>();
        }
        if (dados.harmonias == null) {
            dados.harmonias = new java.util.ArrayList<>();
        }
        if (dados.dia == null) {
            dados.dia = "";
        }
        // Entradas nulas ou incompletas no JSON são descartadas
        dados.contas.values().removeIf(java.util.Objects::isNull);
        dados.cadeiras.values().removeIf(java.util.Objects::isNull);
        dados.guardadas.values().removeIf(c -> c == null || c.vaga());
        dados.embates.values().removeIf(e -> e == null || e.chave == null || e.desafiante == null
                || e.herdeiro == null || e.estado == null);
        dados.galeria.removeIf(java.util.Objects::isNull);
        for (HerdeiroDados.Galeria registro : dados.galeria) {
            if (registro.caminho == null) registro.caminho = "";
            if (registro.nome == null) registro.nome = "";
            if (registro.motivo == null) registro.motivo = "";
            if (registro.uuid == null) registro.uuid = "";
            if (registro.chave == null) registro.chave = "";
        }
        for (HerdeiroDados.Embate embate : dados.embates.values()) {
            if (embate.caminho == null || embate.caminho.isEmpty()) {
                embate.caminho = HerdeiroRegras.caminhoDaChave(embate.chave);
            }
            if (embate.nomeDesafiante == null) {
                embate.nomeDesafiante = "";
            }
            if (embate.nomeHerdeiro == null) {
                embate.nomeHerdeiro = "";
            }
        }
        // Both maps are walked in one loop through a concatenated stream, so active and guarded
        // seats get the same defaults.
        for (HerdeiroDados.Cadeira cadeira : (Iterable<HerdeiroDados.Cadeira>)
                Stream.concat(dados.cadeiras.values().stream(), dados.guardadas.values().stream())::iterator) {
            if (cadeira.ocupante == null) {
                cadeira.ocupante = "";
            }
            if (cadeira.nome == null) {
                cadeira.nome = "";
            }
            if (cadeira.ordemDia == null) {
                cadeira.ordemDia = "";
            }
            if (cadeira.ordemId == null) {
                cadeira.ordemId = "";
            }
            if (cadeira.ordemTipo == null) {
                cadeira.ordemTipo = "";
            }
            if (cadeira.ordemAnterior == null) {
                cadeira.ordemAnterior = "";
            }
            if (cadeira.cacaDia == null) {
                cadeira.cacaDia = "";
            }
            if (cadeira.reservadaPara == null) {
                cadeira.reservadaPara = "";
            }
            if (cadeira.reservadaNome == null) {
                cadeira.reservadaNome = "";
            }
            if (cadeira.caminho == null) {
                cadeira.caminho = "";
            }
            if (cadeira.sucessaoPulados == null) {
                cadeira.sucessaoPulados = new java.util.ArrayList<>();
            }
        }
        for (HerdeiroDados.Conta conta : dados.contas.values()) {
            if (conta.nome == null) {
                conta.nome = "";
            }
            if (conta.caminho == null) {
                conta.caminho = "";
            }
            if (conta.pretensaoCaminho == null) {
                conta.pretensaoCaminho = "";
            }
            if (conta.encargo == null) {
                conta.encargo = new LinkedHashMap<>();
            }
            if (conta.cacas == null) {
                conta.cacas = new LinkedHashMap<>();
            }
            if (conta.acessorioAnterior == null) {
                conta.acessorioAnterior = "";
            }
        }
        return dados;
    }

    static void salvar() {
        Path arquivo = arquivo();
        if (arquivo == null) {
            return;
        }
        try {
            // sujo is cleared only when escreverAtomico reports success, so a failed write stays
            // dirty and is tried again on a later tick.
            if (MundoArquivos.escreverAtomico(arquivo, GSON.toJson(dados))) {
                sujo = false;
            }
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("[Herdeiro] salvar: {}", e.toString());
        }
    }

    // === Serialização ===

    static String json(HerdeiroDados origem) {
        return GSON.toJson(origem);
    }

    /**
     * Applies the same normalization as carregar, unlike usarDados.
     */
    static HerdeiroDados ler(String conteudo) {
        return normalizar(GSON.fromJson(conteudo, HerdeiroDados.class));
    }

    // === Utilitário ===

    static final class MundoPrazo {
        private MundoPrazo() {
        }

        /**
         * Formats an instant in the HerdeiroRegras.BRT zone as day/month and 24-hour time, with no
         * year.
         */
        static String hora(long epochMilli) {
            return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), HerdeiroRegras.BRT)
                    .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"));
        }
    }
}
