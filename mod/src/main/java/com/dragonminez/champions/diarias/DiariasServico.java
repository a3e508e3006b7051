/*
 * Runs the server side of a daily reward panel. It loads a JSON config, keeps one DiariasEstado
 * per player in memory, credits active seconds and mission progress once per real second from the
 * server tick, and answers panel requests by drawing prizes and sending a DiariasEstadoS2C
 * snapshot back. Player states are loaded lazily by estado(), marked in sujos when changed, and
 * queued to ArquivoSeguro every minute, on logout, on server stop and right after each claim.
 * Prizes are never handed out directly: each draw becomes a pending entry that pagarPendentes
 * passes to the Champions callback, and the entry is dropped only when the callback answers "ok".
 * Day boundaries come from agora(), which adds the test clock offset, while activity timing and
 * account age use the real clock.
 */
package com.dragonminez.champions.diarias;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.diarias.ChampionsDailyApi;
import com.dragonminez.champions.api.ranqueada.ChampionsRanqueadaApi;
import com.dragonminez.champions.api.training.ChampionsTrainingApi;
import com.dragonminez.champions.api.transformation.ChampionsTransformationApi;
import com.dragonminez.champions.arquivos.ArquivoSeguro;
import com.dragonminez.champions.diarias.rede.DiariasAcaoC2S;
import com.dragonminez.champions.diarias.rede.DiariasEstadoS2C;
import com.dragonminez.champions.fauna.espaco.premios.FaunaDiarias;
import com.dragonminez.champions.ranqueada.servidor.RanqDiarias;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** Núcleo do Diárias no V: carrega a config, guarda os estados, guia as casas e as missões. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class DiariasServico {

    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** Relógio de teste, ligado pela propriedade da JVM `-Ddmz.diarias.dev=true`. */
    public static final boolean DEV = Boolean.getBoolean("dmz.diarias.dev");

    /** Config viva. */
    private static DiariasAdmin admin = new DiariasAdmin(new DiariasAdmin.Config());
    /**
     * Becomes true after the first successful carregarConfig and is never reset. tick and
     * progredir do nothing until then, and garantirCarregado keeps retrying the load while it is
     * false.
     */
    private static boolean carregado;
    /**
     * Payment bridge set by configurar. While it is null, claims are blocked with "indisponivel",
     * pending prizes stay queued and item icons come back empty. parando sets it back to null.
     */
    private static ChampionsDailyApi.Callback callback;

    /** Estados carregados em memória. */
    private static final Map<UUID, DiariasEstado> estados = new HashMap<>();
    /** Atividade de quem está online. */
    private static final Map<UUID, DiariasAtividade> atividade = new HashMap<>();
    /**
     * The remainder carries over: at 58 s plus a 5 s step the player earns one group point and
     * keeps 3.
     */
    private static final Map<UUID, Integer> grupoSeg = new HashMap<>(); // segundos acumulados em grupo
    /**
     * The value is the real-clock time of the last panel request. tickJogador resends the state
     * only within two minutes of it, and progredir uses its presence to decide on a silent
     * refresh.
     */
    private static final Map<UUID, Long> abertos = new HashMap<>(); // quem está com o painel aberto
    /**
     * UUIDs whose state changed since it was last queued for writing. tick queues them once a
     * minute, and salvarEstado removes each UUID it queues.
     */
    private static final Set<UUID> sujos = new HashSet<>();

    /** Ícones de item pedidos ao Champions, guardados por id. */
    private static final Map<String, ItemStack> icones = new HashMap<>();
    /** Resgates de hoje por IP, em memória. */
    private static final Map<String, Integer> ipsHoje = new HashMap<>();
    /** Jogadores fora do limite por IP até reiniciar. */
    private static final Set<String> isentos = new HashSet<>();
    /**
     * Starts at -1, which renovarIps treats as a day different from any hoje() other than -1, so
     * the first check starts a fresh count.
     */
    private static long ipsDia = -1L;

    /**
     * Real-clock time up to which whole seconds have been credited. Zero means the first tick has
     * not run yet.
     */
    private static long ultimoSegundo;
    /**
     * Real-clock time of the last periodic save of sujos.
     */
    private static long ultimoSalvar;
    /** Quanto o relógio de teste já andou, em ms. */
    private static long devOffsetMs;

    private DiariasServico() {}

    public static DiariasRegras regras() {
        // The rules live inside the current config, so a reload or edit changes what every later
        // call sees. Methods that need one consistent view, such as tickJogador and montar, read
        // this once into a local variable.
        return admin.config().regras;
    }

    // =========================================================================
    //  Arquivos
    // =========================================================================

    static Path arquivoConfig() {
        // The config sits in a dragonminez folder under the Forge config directory, not inside the
        // folder used by pastaEstados.
        return FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("diarias.json");
    }

    static Path pastaEstados(MinecraftServer servidor) {
        // Player state files go in data/champions_diarias, resolved from the server's m_129843_
        // path, one <uuid>.json per player.
        return servidor.m_129843_(LevelResource.f_78182_).resolve("data").resolve("champions_diarias");
    }

    /** Carrega a config: a que o admin escolheu, ou a padrão, criada na hora. Falhou = a anterior continua viva. */
    static synchronized String carregarConfig() {
        // Steps run in order: create the default file if it is absent, parse it, fill missing
        // sections, normalise the rules, then swap the config in. An exception anywhere before the
        // swap leaves admin untouched.
        Path arquivo = arquivoConfig();
        try {
            // On the first run only, the bundled default is copied from the jar byte for byte. A
            // missing resource becomes the IOException handled below.
            if (!Files.exists(arquivo)) {
                Files.createDirectories(arquivo.getParent());
                try (InputStream padrao = DiariasServico.class.getResourceAsStream(
                        "/data/dragonminez/diarias/diarias_padrao.json")) {
                    if (padrao == null) throw new IOException("diarias_padrao.json ausente no jar");
                    Files.write(arquivo, padrao.readAllBytes());
                }
                LOG.info("[Diárias] criado {} a partir do padrão", arquivo);
            }
            DiariasAdmin.Config lida = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8),
                    DiariasAdmin.Config.class);
            // Gson returns null for an empty or whitespace-only file, so that case must fail here
            // rather than install a null config.
            if (lida == null) throw new IOException("arquivo vazio");
            // Sections absent from the JSON come back null. Each one is replaced with an empty
            // default so later code can iterate without null checks.
            if (lida.regras == null) lida.regras = new DiariasRegras();
            if (lida.casas == null) lida.casas = new LinkedHashMap<>();
            if (lida.faixas == null) lida.faixas = new ArrayList<>();
            if (lida.missoes == null) lida.missoes = new ArrayList<>();
            lida.regras.normalizar();
            // The new DiariasAdmin is installed before the secret check below, so salvarConfig
            // writes the new config and not the previous one.
            admin = new DiariasAdmin(lida);
            carregado = true;
            // Cached icons may belong to items of the old config, so the cache starts over along
            // with it.
            icones.clear();
            // A missing secret is generated once as 32 hex characters and written back
            // immediately, so every seed built from regras.segredo uses the same secret after a
            // restart.
            if (lida.regras.segredo.isEmpty()) {
                lida.regras.segredo = UUID.randomUUID().toString().replace("-", "");
                salvarConfig();
            }
            // Null means success. Callers treat any returned string as the error message.
            return null;
        } catch (Exception erro) {
            LOG.error("[Diárias] não consegui ler {}: {} (mantenho a config anterior)", arquivo, erro.toString());
            // Returns the message, or the exception text when there is none, for recarregar to
            // show the admin.
            return erro.getMessage() == null ? erro.toString() : erro.getMessage();
        }
    }

    static synchronized void salvarConfig() {
        try {
            // Serialises the live config as it stands now, including edits made since the last
            // save.
            String json = GSON.toJson(admin.config());
            escreverAtomico(arquivoConfig(), json);
            // limpo() runs only after the write succeeded. On an IOException it is skipped.
            admin.limpo();
        } catch (IOException erro) {
            LOG.error("[Diárias] não consegui gravar a config: {}", erro.toString());
        }
    }

    /** Grava o arquivo por meio do ArquivoSeguro. */
    static void escreverAtomico(Path destino, String json) throws IOException {
        ArquivoSeguro.gravar(destino, json);
    }

    // =========================================================================
    //  Ponte com o Champions
    // =========================================================================

    /** Liga os resgates e o pagamento; sem callback o Diárias não paga nada. */
    public static boolean configurar(ChampionsDailyApi.Callback novoCallback) {
        // Off the server thread nothing changes, and false tells the caller the call did not take
        // effect.
        if (!threadServidor()) return false;
        callback = novoCallback;
        // Icons come from the callback, so swapping the callback discards the cached ones,
        // including the empty stacks cached while none was set.
        icones.clear();
        if (novoCallback != null) {
            // Paga o que ficou pendente enquanto não havia callback.
            for (ServerPlayer p : online()) { pagarPendentes(p, estado(p)); enviar(p, 0, "", null); }
        }
        return true;
    }

    public static boolean configurado() { return callback != null; }

    // =========================================================================
    //  Administração
    // =========================================================================

    /** Consulta: lê a config viva e nunca salva. Só na thread do servidor. */
    public static String admin(Function<DiariasAdmin, String> f) {
        if (!threadServidor()) return "&cSó na thread do servidor.";
        // Loading on demand lets admin queries work even if the load at server start failed.
        garantirCarregado();
        return f.apply(admin);
    }

    /** Mudança: aplica na config viva e salva se algo mudou. */
    public static String editar(String quem, Function<DiariasAdmin, String> f) {
        if (!threadServidor()) return "&cSó na thread do servidor.";
        garantirCarregado();
        // The function reports its own result text. Whether the config is saved depends only on
        // the admin's dirty flag, not on that text.
        String r = f.apply(admin);
        if (admin.sujo()) {
            salvarConfig();
            icones.clear(); // itens novos numa casa: ícones novos, sem restart
            // Colour codes (& plus one character) are stripped so the log line is plain text. A
            // null result is logged as empty.
            LOG.info("[Diárias] config alterada por {}: {}", quem, r == null ? "" : r.replaceAll("&.", ""));
            // Every online player gets a fresh snapshot, so open panels show the new houses and
            // missions.
            for (ServerPlayer p : online()) enviar(p, 0, "", null);
        }
        return r;
    }

    public static String recarregar() {
        if (!threadServidor()) return "&cSó na thread do servidor.";
        // On failure nothing is sent to players, because the previous config still applies.
        String erro = carregarConfig();
        if (erro != null) return "&cErro no diarias.json: " + erro + " (a config anterior continua valendo)";
        for (ServerPlayer p : online()) enviar(p, 0, "", null);
        return "&aRecarregado: " + admin.config().casas.size() + " casas, " + admin.config().missoes.size() + " missões.";
    }

    /** Progresso de missão vindo de fora, pelo nome de um jogador online. */
    public static boolean progressoExterno(String nome, String tipo, int qtd) {
        ServerPlayer p = jogadorOnline(nome);
        // Returns false for an offline name, a blank type or a non-positive amount. Nothing is
        // recorded in those cases.
        if (p == null || tipo == null || tipo.isBlank() || qtd <= 0) return false;
        // Any type starting with boss_ also teaches the player the "bosses" tag, which feeds later
        // mission draws through etiquetas.
        if (tipo.startsWith("boss_")) aprender(p, "bosses");
        progredir(p, tipo, qtd);
        return true;
    }

    public static boolean sinalExterno(String nome) {
        // Marks activity for a player found online by name. Returns false when that player is not
        // online.
        ServerPlayer p = jogadorOnline(nome);
        if (p == null) return false;
        sinal(p);
        return true;
    }

    /** Relógio efetivo: a hora real mais o deslocamento do relógio de teste. */
    public static long agora() {
        // Only day-based logic reads this clock. Activity sampling, account age and panel timers
        // use System.currentTimeMillis directly.
        return System.currentTimeMillis() + devOffsetMs;
    }

    public static long hoje() {
        return DiariasRelogio.dia(agora(), regras());
    }

    /** Avança o relógio de teste em dias. */
    static String devAvancar(double dias) {
        if (!DEV) return "relógio de teste desligado (-Ddmz.diarias.dev=true)";
        // One day is 86,400,000 ms, so 0.5 days moves the clock by 43,200,000 ms, rounded to the
        // nearest millisecond.
        devOffsetMs += Math.round(dias * 86_400_000d);
        // Ticking each online player with zero steps runs only the rollover check. A skipped day
        // therefore redraws missions and notifies the player at once, without crediting active
        // time.
        for (ServerPlayer p : online()) tickJogador(p, agora(), 0);
        return null;
    }

    /** Avança o relógio de teste em milissegundos. */
    static String devAvancarMs(long ms) {
        if (!DEV) return "relógio de teste desligado (-Ddmz.diarias.dev=true)";
        // Same as devAvancar, but the offset moves by an exact number of milliseconds.
        devOffsetMs += ms;
        for (ServerPlayer p : online()) tickJogador(p, agora(), 0);
        return null;
    }

    // =========================================================================
    //  Estado do jogador
    // =========================================================================

    static DiariasEstado estado(ServerPlayer player) {
        // The state is loaded from disk on first use and kept until logout or server stop. Any
        // call for a player not in the map, even a read, triggers a disk read.
        return estados.computeIfAbsent(player.m_20148_(),
                id -> carregarEstado(pastaEstados(player.f_8924_).resolve(id + ".json"), id));
    }

    /** Lê o estado; se falhar, confere os backups e lê de novo. */
    private static DiariasEstado lerOuRestaurar(Path arquivo) throws IOException {
        try {
            // A null result, as from an empty file, falls through to the backup check just like an
            // exception does.
            DiariasEstado lida = GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), DiariasEstado.class);
            if (lida != null) return lida;
        } catch (IOException | RuntimeException erro) {
            LOG.warn("[Diárias] {} não abriu ({}): conferindo os backups", arquivo.getFileName(), erro.toString());
        }
        // ArquivoSeguro.conferir gets a chance to put a readable copy in place. This second read
        // is not caught here, so its failure reaches carregarEstado.
        ArquivoSeguro.conferir(arquivo);
        return GSON.fromJson(Files.readString(arquivo, StandardCharsets.UTF_8), DiariasEstado.class);
    }

    static DiariasEstado carregarEstado(Path arquivo, UUID dono) {
        ArquivoSeguro.descarregar(arquivo); // gravação pendente deste arquivo sai antes da leitura
        try {
            // No file yet means a first-time player, who gets the fresh state below without any
            // copy being made.
            if (Files.exists(arquivo)) {
                DiariasEstado lida = lerOuRestaurar(arquivo);
                if (lida != null) {
                    // Lists missing from older or hand-edited files are filled in, so every later
                    // loop over them runs without null checks.
                    if (lida.missoes == null) lida.missoes = new ArrayList<>();
                    if (lida.marcosPagos == null) lida.marcosPagos = new ArrayList<>();
                    if (lida.diasGraca == null) lida.diasGraca = new ArrayList<>();
                    if (lida.pendentes == null) lida.pendentes = new ArrayList<>();
                    if (lida.etiquetas == null) lida.etiquetas = new ArrayList<>();
                    return lida;
                }
            }
        } catch (Exception erro) {
            // Arquivo ilegível é copiado de lado, nunca apagado, e o jogador recomeça com um estado novo.
            LOG.error("[Diárias] estado ilegível de {}: {} (copiado para .ruim)", dono, erro.toString());
            try {
                // The copy name adds a real-clock timestamp, so repeated failures never overwrite
                // an earlier copy. A failed copy is ignored, and the player still gets a fresh
                // state.
                Files.copy(arquivo, arquivo.resolveSibling(dono + ".json.ruim-" + System.currentTimeMillis()));
            } catch (IOException ignorado) {}
        }
        DiariasEstado novo = new DiariasEstado();
        // primeiroVisto uses the real clock and feeds the minimum account age check in
        // bloqueioExtra.
        novo.primeiroVisto = System.currentTimeMillis();
        return novo;
    }

    static void salvarEstado(MinecraftServer servidor, UUID dono) {
        // A player who is not loaded has nothing to write, and any sujos entry for them stays.
        DiariasEstado estado = estados.get(dono);
        if (estado == null) return;
        // Enfileira a gravação no ArquivoSeguro.
        ArquivoSeguro.enfileirar(pastaEstados(servidor).resolve(dono + ".json"), GSON.toJson(estado));
        // The UUID is removed once the write is queued, not once it reaches disk.
        sujos.remove(dono);
    }

    // =========================================================================
    //  Eventos
    // =========================================================================

    @SubscribeEvent
    public static void iniciado(ServerStartedEvent event) {
        // The result is ignored. On failure the built-in empty config stays, carregado stays
        // false, and garantirCarregado keeps retrying.
        carregarConfig();
        devOffsetMs = 0L; // relógio de teste não atravessa restart
        LOG.info("[Diárias] pronto: {} casas, {} missões, virada {} {}, falta={}{}",
                admin.config().casas.size(), admin.config().missoes.size(), regras().virada, regras().fuso, regras().falta,
                DEV ? " (RELÓGIO DE TESTE ligado)" : "");
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent event) {
        // Iterates over a copy of the keys, so every loaded state is queued before the maps are
        // cleared below.
        for (UUID dono : new ArrayList<>(estados.keySet())) salvarEstado(event.getServer(), dono);
        estados.clear();
        atividade.clear();
        grupoSeg.clear();
        abertos.clear();
        sujos.clear();
        icones.clear();
        // Because the callback is dropped, a new server run needs configurar again before claims,
        // payments or item icons work.
        callback = null;
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        DiariasComando.registrar(event.getDispatcher());
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        garantirCarregado();
        // Each login gets a fresh activity tracker, stamped with the real clock.
        atividade.put(p.m_20148_(), new DiariasAtividade(System.currentTimeMillis()));
        DiariasEstado estado = estado(p);
        boolean virou = DiariasCiclo.virada(estado, hoje());
        // A new day, or an empty mission list on a first login, triggers a draw.
        if (virou || estado.missoes.isEmpty()) sortearMissoes(p, estado);
        // Always marked dirty, so the state of a new or rolled-over player reaches disk at the
        // next periodic save.
        sujos.add(p.m_20148_());
        // Pays anything left from an earlier session before the first snapshot is sent.
        pagarPendentes(p, estado);
        // Resgate liberado ou baú pronto: 4; dia novo: 1; senão 0.
        enviar(p, (regras().ativo && DiariasCiclo.bloqueio(estado, estado.diaAtual, regras()) == null)
                || bauPronto(estado) ? 4 : virou ? 1 : 0, "", null);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Saved before removal, so the next login reads this state back from disk.
        salvarEstado(p.f_8924_, p.m_20148_());
        estados.remove(p.m_20148_());
        atividade.remove(p.m_20148_());
        grupoSeg.remove(p.m_20148_());
        abertos.remove(p.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        long agoraReal = System.currentTimeMillis();
        // The first tick only sets the reference times and credits nothing.
        if (ultimoSegundo == 0) { ultimoSegundo = agoraReal; ultimoSalvar = agoraReal; return; }
        // Work happens at most about once per real second, however many ticks run in between.
        if (agoraReal - ultimoSegundo < 1000) return;
        // No máximo 5 segundos por vez depois de um atraso.
        int passos = (int) Math.min(5, (agoraReal - ultimoSegundo) / 1000);
        ultimoSegundo += passos * 1000L;
        // Example: 12 s late gives 5 steps, and the mark moves 5 s but is still 7 s behind. It
        // snaps to now, and those 7 s are never credited.
        if (agoraReal - ultimoSegundo > 5000) ultimoSegundo = agoraReal;
        // The clock keeps advancing while the config is not loaded, so a later load does not
        // credit the time spent waiting.
        if (!carregado) return;
        long agora = agora();
        for (ServerPlayer p : online()) tickJogador(p, agora, passos);
        if (agoraReal - ultimoSalvar > 60_000) {
            ultimoSalvar = agoraReal;
            MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
            // ultimoSalvar has already moved, so with no server the save waits another minute.
            if (servidor == null) return;
            // Cópia: salvarEstado remove de sujos durante o loop.
            for (UUID dono : new ArrayList<>(sujos)) salvarEstado(servidor, dono);
        }
    }

    private static void tickJogador(ServerPlayer player, long agora, int passos) {
        // One copy of the rules is taken so the whole step uses the same config.
        DiariasRegras regras = regras();
        DiariasEstado estado = estado(player);
        long dia = DiariasRelogio.dia(agora, regras);
        // Rollover is checked even when the feature is off or passos is 0, so the day and the
        // missions advance on time.
        if (DiariasCiclo.virada(estado, dia)) {
            sortearMissoes(player, estado);
            sujos.add(player.m_20148_());
            enviar(player, 1, "", null);
        }
        // Calls with zero steps, such as those from the test clock, stop here.
        if (passos <= 0 || !regras.ativo) return;
        // The tracker is created on demand when the player has none yet, stamped with the real
        // clock.
        DiariasAtividade atv = atividade.computeIfAbsent(player.m_20148_(), id -> new DiariasAtividade(System.currentTimeMillis()));
        long agoraReal = System.currentTimeMillis();

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Carregar ki ou estar numa cutscene contam como sinal de atividade.
        boolean ki = stats != null && stats.getStatus().isChargingKi();
        boolean cutscene = false;
        // Any runtime failure of the Champions call counts as not being in a cutscene.
        try { cutscene = ChampionsTransformationApi.isInCutscene(player.m_36316_().getName()); }
        catch (RuntimeException ignorado) {}
        if (ki || cutscene) atv.sinal(agoraReal);

        // Montado, na água ou espectador não conta como movimento próprio.
        boolean treinando = !player.m_20159_() && !player.m_20069_() && !player.m_5833_();
        // The sample receives position, both angles, the movement flag and the rules. Its result
        // alone decides whether this step's time is credited.
        boolean ativo = atv.amostra(agoraReal, player.m_146908_(), player.m_146909_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(), treinando, regras);
        // Read before crediting, so the time-goal notice goes out only on the step that crosses
        // the goal.
        boolean metaAntes = DiariasCiclo.tempoOk(estado, regras);
        if (ativo && estado.segundosHoje < 86400) {
            // Capped at one full day: at 86,398 s plus 5 steps the value stops at 86,400.
            estado.segundosHoje = Math.min(86400, estado.segundosHoje + passos);
            sujos.add(player.m_20148_());
            if (!metaAntes && DiariasCiclo.tempoOk(estado, regras)) avisarProgresso(player, estado, 3, "");
        }
        // Charging ki advances carregar_ki by the step count whether or not the step counted as
        // active.
        if (ki) progredir(player, "carregar_ki", passos);

        // Grupo: um ponto a cada 60 s acumulados numa party de dois ou mais.
        try {
            // A runtime failure from the party lookup skips group credit for this step only.
            List<?> grupo = PartyManager.getAllPartyMembers(player);
            // Requires a party of at least two members. The steps are credited here even when the
            // activity sample said inactive.
            if (grupo != null && grupo.size() >= 2) {
                int acumulado = grupoSeg.merge(player.m_20148_(), passos, Integer::sum);
                if (acumulado >= 60) {
                    grupoSeg.put(player.m_20148_(), acumulado - 60);
                    progredir(player, "grupo", 1);
                }
            }
        } catch (RuntimeException ignorado) {}
        // Painel mexido há menos de 2 min: reenvia o estado a cada 10 s.
        Long aberto = abertos.get(player.m_20148_());
        // The check uses the current real second, so a resend happens only on steps whose real
        // second ends in 0.
        if (aberto != null && agoraReal - aberto < 120_000 && agoraReal / 1000 % 10 == 0) {
            enviar(player, 0, "", null);
        }
    }

    // =========================================================================
    //  Progresso das missões
    // =========================================================================

    public static void sinal(ServerPlayer player) {
        // Only players with a tracker, meaning those who logged in during this server run, record
        // the signal. Others are ignored.
        DiariasAtividade atv = atividade.get(player.m_20148_());
        if (atv != null) atv.sinal(System.currentTimeMillis());
    }

    public static void progredir(ServerPlayer player, String tipo, long qtd) {
        // Ignored before the config loads, while the feature is off, or for non-positive amounts.
        if (!carregado || !regras().ativo || qtd <= 0) return;
        DiariasEstado estado = estado(player);
        // Rolling over first makes the progress land on today's missions, not yesterday's.
        if (DiariasCiclo.virada(estado, hoje())) sortearMissoes(player, estado);
        // Progress is applied before the type check below. That check only decides whether to mark
        // the state dirty and notify the player.
        List<DiariasEstado.Missao> subiram = DiariasMissoes.progredir(estado, tipo, qtd);
        // Só segue se o jogador tem missão deste tipo.
        boolean temMissao = false;
        for (DiariasEstado.Missao missao : estado.missoes) {
            if (missao.tipo.equals(tipo)) { temMissao = true; break; }
        }
        if (!temMissao) return;
        sujos.add(player.m_20148_());
        // When at least one mission is returned, the notice names the first one. Otherwise an open
        // panel just gets a silent refresh.
        if (!subiram.isEmpty()) {
            avisarProgresso(player, estado, 2, subiram.get(0).id);
        } else if (abertos.containsKey(player.m_20148_())) {
            enviar(player, 0, "", null);
        }
    }

    /** TP ganho, convertido em minutos de treino pelo orçamento por hora do jogador e somado à missão "ganhar_tp". */
    public static void progredirTp(ServerPlayer player, BigInteger gasto) {
        // A null player or amount, a zero or negative gain, an unloaded config or a disabled
        // feature ends the call here.
        if (player == null || gasto == null || gasto.signum() <= 0 || !carregado || !regras().ativo) return;
        DiariasEstado estado = estado(player);
        if (DiariasCiclo.virada(estado, hoje())) { sortearMissoes(player, estado); sujos.add(player.m_20148_()); }
        boolean temMissao = false;
        for (DiariasEstado.Missao missao : estado.missoes) {
            if (missao.tipo.equals("ganhar_tp") && !missao.feita()) { temMissao = true; break; }
        }
        // Without an unfinished ganhar_tp mission, no conversion is done and nothing is stored.
        if (!temMissao) return;
        BigInteger orcamento = orcamentoHora(player);
        if (orcamento.signum() <= 0) return; // sem orçamento não há conversão
        // Minutes are gasto × 60 / hourly budget, cut to 6 decimals. For example, 500 TP with a
        // budget of 1,000 per hour gives 30 minutes.
        double minutos = new BigDecimal(gasto).multiply(BigDecimal.valueOf(60))
                .divide(new BigDecimal(orcamento), 6, RoundingMode.DOWN).doubleValue();
        // No máximo 1e6 minutos por chamada; a fração fica guardada em resto.
        double popados = Math.min(1e6, minutos);
        for (DiariasEstado.Missao missao : estado.missoes) {
            if (!missao.tipo.equals("ganhar_tp") || missao.feita()) continue;
            // Only the first unfinished ganhar_tp mission gets the minutes. From resto 0.4 plus
            // 30, it pulls 30 whole minutes into progredir and keeps 0.4.
            missao.resto += popados;
            int puxar = (int) Math.floor(missao.resto);
            // Less than one whole minute leaves the fraction in resto and falls through to mark
            // the state dirty, so the fraction is saved.
            if (puxar <= 0) break;
            missao.resto -= puxar;
            progredir(player, "ganhar_tp", puxar);
            return;
        }
        sujos.add(player.m_20148_());
    }

    /** Orçamento de TP por hora, do Champions; zero se a consulta falhar. */
    static BigInteger orcamentoHora(ServerPlayer p) {
        try {
            // The Champions API gives the budget as text. Text that BigInteger cannot parse throws
            // NumberFormatException, a RuntimeException, and so also yields zero.
            return new BigInteger(ChampionsTrainingApi.hourlyBudgetByName(p.m_36316_().getName()));
        } catch (RuntimeException e) {
            return BigInteger.ZERO;
        }
    }

    // =========================================================================
    //  Etiquetas e sorteio de missões
    // =========================================================================

    /** Acrescenta uma etiqueta ao jogador, se ainda não tiver. */
    public static void aprender(ServerPlayer player, String etiqueta) {
        DiariasEstado estado = estado(player);
        // Each tag is stored once. Learning it again changes nothing and does not mark the state
        // dirty.
        if (!estado.etiquetas.contains(etiqueta)) {
            estado.etiquetas.add(etiqueta);
            sujos.add(player.m_20148_());
        }
    }

    /** Quest concluída: habilita a etiqueta 'saga' por 14 dias. */
    public static void questConcluida(ServerPlayer player) {
        DiariasEstado estado = estado(player);
        // max keeps the latest day even if an earlier one is reported later. The day comes from
        // hoje(), so the test clock applies.
        estado.ultimaQuest = Math.max(estado.ultimaQuest, hoje());
        sujos.add(player.m_20148_());
    }

    /** Etiquetas atuais: as aprendidas, mais "saga" (quest nos últimos 14 dias), "tp" (orçamento de treino),
     *  "fauna_voa" e "ranqueada" conforme a elegibilidade de agora. */
    static Set<String> etiquetas(ServerPlayer player, DiariasEstado estado) {
        // Works on a copy, so the derived tags added below are never stored in the player's list.
        Set<String> tinha = new HashSet<>(estado.etiquetas);
        // Example: a quest recorded on day 100 keeps "saga" through day 114, and day 115 drops it.
        // A negative ultimaQuest never gives "saga".
        if (estado.ultimaQuest >= 0 && hoje() - estado.ultimaQuest <= 14) {
            tinha.add("saga");
        }
        // "tp" is only ever added here, so a learned "tp" stays even with no budget. By contrast,
        // "fauna_voa" and "ranqueada" follow current eligibility in both directions.
        if (orcamentoHora(player).signum() > 0) {
            tinha.add("tp");
        }
        if (FaunaDiarias.elegivel(player)) {
            tinha.add("fauna_voa");
        } else {
            tinha.remove("fauna_voa");
        }
        if (ChampionsRanqueadaApi.etiquetaDiaria(player.m_20148_())) {
            tinha.add("ranqueada");
        } else {
            tinha.remove("ranqueada");
        }
        return tinha;
    }

    /** Sorteia as missões do dia entre as definições da config, mais as da fauna e da ranqueada. */
    static void sortearMissoes(ServerPlayer player, DiariasEstado estado) {
        DiariasRegras regras = regras();
        // The list is cleared and refilled in place, so code holding estado.missoes sees the new
        // draw.
        estado.missoes.clear();
        // Definitions are chained: config missions, then FaunaDiarias, then RanqDiarias. trocar
        // and montar build the same chain, so all three must change together. Swap index 0 marks
        // the day's own draw.
        estado.missoes.addAll(DiariasMissoes.sortear(
                RanqDiarias.definicoes(FaunaDiarias.definicoes(admin.config().missoes)),
                etiquetas(player, estado),
                DiariasMissoes.semente(regras.segredo, player.m_20148_(), estado.diaAtual, 0),
                regras.missoesPorDia));
        // A fresh draw restores every swap for the day.
        estado.trocasUsadas = 0;
    }

    private static void avisarProgresso(ServerPlayer player, DiariasEstado estado, int motivo, String missao) {
        // A claim that is currently open overrides the given motive with 4, the same code the
        // login uses for a claimable day.
        enviar(player, DiariasCiclo.bloqueio(estado, estado.diaAtual, regras()) == null ? 4 : motivo, missao, null);
    }

    // =========================================================================
    //  Pedidos do cliente
    // =========================================================================

    public static void receber(ServerPlayer player, DiariasAcaoC2S pedido) {
        garantirCarregado();
        // Stamps the panel as open. tickJogador and progredir use this stamp to keep the panel
        // refreshed for two minutes.
        abertos.put(player.m_20148_(), System.currentTimeMillis());
        sinal(player); // quem mexe no painel provou que está ali
        // Action codes: 1 claims the day, 2 swaps a mission, 3 opens a weekly chest and 4 a
        // monthly chest. The nonce goes back with the result.
        switch (pedido.acao()) {
            case 1 -> resgatarDia(player, pedido.nonce());
            case 2 -> trocar(player, pedido.indice());
            case 3 -> resgatarBau(player, true, pedido.indice(), pedido.nonce());
            case 4 -> resgatarBau(player, false, pedido.indice(), pedido.nonce());
            default -> enviar(player, 0, "", null); // qualquer outra ação: reenvia o estado
        }
    }

    static void trocar(ServerPlayer player, int indice) {
        DiariasRegras regras = regras();
        DiariasEstado estado = estado(player);
        if (DiariasCiclo.virada(estado, hoje())) { sortearMissoes(player, estado); sujos.add(player.m_20148_()); }
        // When the player is out of swaps, the reply is type 5 with the key sem_troca and nothing
        // changes.
        if (estado.trocasUsadas >= regras.trocasPorDia) { enviar(player, 5, "sem_troca", null); return; }
        // The seed uses trocasUsadas + 1, so the first swap of a day uses index 1 and never the
        // index 0 of the daily draw.
        if (!DiariasMissoes.trocar(
                RanqDiarias.definicoes(FaunaDiarias.definicoes(admin.config().missoes)),
                etiquetas(player, estado),
                DiariasMissoes.semente(regras.segredo, player.m_20148_(), estado.diaAtual, estado.trocasUsadas + 1),
                estado.missoes, indice)) {
            // When DiariasMissoes.trocar answers false, no swap is spent.
            enviar(player, 5, "troca_impossivel", null);
            return;
        }
        estado.trocasUsadas++;
        sujos.add(player.m_20148_());
        enviar(player, 0, "", null);
    }

    /** Bloqueios além do ciclo: sem callback, conta nova demais ou limite por IP atingido. */
    static String bloqueioExtra(ServerPlayer player, DiariasEstado estado) {
        DiariasRegras regras = regras();
        // Checked first, because without a payment bridge the other checks do not matter.
        if (callback == null) return "indisponivel";
        // Account age uses the real clock. With idadeMinimaHoras 24, the limit is 24 × 3,600,000 =
        // 86,400,000 ms, so a state first seen 10 hours ago is blocked as conta_nova.
        if (regras.idadeMinimaHoras > 0
                && System.currentTimeMillis() - estado.primeiroVisto < regras.idadeMinimaHoras * 3_600_000L) {
            return "conta_nova";
        }
        // Exempt players are matched by their UUID as text, and the exemption lives only in
        // memory.
        if (regras.limitePorIp > 0 && !isentos.contains(player.m_20148_().toString())) {
            renovarIps();
            // Counts claims from that address today by any player. With limitePorIp 2, a third
            // claim from the same address is blocked.
            if (ipsHoje.getOrDefault(ip(player), 0) >= regras.limitePorIp) return "limite_ip";
        }
        return null;
    }

    static void resgatarDia(ServerPlayer player, int nonce) {
        DiariasRegras regras = regras();
        DiariasEstado estado = estado(player);
        // One day value is used throughout, so a rollover during the claim cannot split it.
        long hoje = hoje();
        if (DiariasCiclo.virada(estado, hoje)) sortearMissoes(player, estado);
        // Old pending entries are retried before this claim adds its own.
        pagarPendentes(player, estado);
        // Cycle blocks are checked first, then bridge, account age and address limit. The first
        // key found is sent back as a type 5 reply.
        String erro = DiariasCiclo.bloqueio(estado, hoje, regras);
        if (erro == null) erro = bloqueioExtra(player, estado);
        if (erro != null) { enviar(player, 5, erro, null); return; }

        // The returned house, cycle, serial, streak and milestones drive every draw below.
        DiariasCiclo.Resgate resgate = DiariasCiclo.resgatar(estado, hoje, regras);
        // Houses are keyed dia1 to dia7 by the number resgate.casa() returns.
        String casaId = "dia" + resgate.casa();
        DiariasSorteio.Casa casa = admin.config().tabelas().casa(casaId, resgate.ciclo());
        // Piedade só conta no Dia 7 quando a casa tem prêmio raro.
        boolean temRara = resgate.casa() == 7 && DiariasSorteio.temRara(casa);
        // With piedadeCiclos 4, three Day-7 draws without a rare prize bring piedade to 3, and the
        // fourth draw is made with pity on. A value of 0 turns pity off.
        boolean piedadeAtiva = temRara && regras.piedadeCiclos > 0 && estado.piedade >= regras.piedadeCiclos - 1;
        DiariasSorteio.Resultado resultado = DiariasSorteio.sortear(casa,
                DiariasSorteio.semente(regras.segredo, player.m_20148_(), resgate.serial(), casaId),
                piedadeAtiva, resgate.bonusSequencia() ? regras.bonusSequenciaPct : 0);
        if (temRara) {
            // Only Day-7 houses with rare prizes touch the counter: a rare result resets it to 0,
            // and anything else adds one.
            estado.piedade = resultado.saiuRara() ? 0 : estado.piedade + 1;
        }

        List<DiariasSorteio.Premio> premios = new ArrayList<>(resultado.premios());
        // Queued before the milestone draws, so the daily prize is tried first when the queue is
        // paid.
        pendente(estado, DiariasCiclo.eventoDia(player.m_20148_(), resgate.serial()), casaId, resultado.codigo(), hoje);

        // Marcos alcançados neste resgate: cada um sorteia a sua casa, se configurada.
        for (int marco : resgate.marcos()) {
            // Milestone houses are read straight from casas rather than through tabelas(), so the
            // lookup does not depend on the cycle.
            DiariasSorteio.Casa casaMarco = admin.config().casas.get("marco" + marco);
            // A milestone with no house configured gets no draw and no pending entry.
            if (casaMarco == null) continue;
            DiariasSorteio.Resultado sorteioMarco = DiariasSorteio.sortear(casaMarco,
                    DiariasSorteio.semente(regras.segredo, player.m_20148_(), marco, "marco"), false, 0);
            premios.addAll(sorteioMarco.premios());
            pendente(estado, DiariasCiclo.eventoMarco(player.m_20148_(), marco), "marco" + marco,
                    sorteioMarco.codigo(), hoje);
        }

        // The address count rises for every claim, exempt players included, and exists only in
        // memory.
        renovarIps();
        ipsHoje.merge(ip(player), 1, Integer::sum);

        salvarEstado(player.f_8924_, player.m_20148_()); // marcar ANTES de pagar: pago e não-marcado pagaria dobrado no crash
        boolean pago = pagarPendentes(player, estado);
        LOG.info("[Diárias] {} resgatou {} (ciclo {}, sequência {}, graça {}, serial {}): {} pago={}",
                player.m_36316_().getName(), casaId, resgate.ciclo(), resgate.sequencia(),
                resgate.faltasPerdoadas(), resgate.serial(), resultado.codigo(), pago);
        // Reply type 0 carries the full prize list, daily and milestone, and whether payment went
        // through. The nonce ties it to the request.
        enviar(player, 0, "", new DiariasEstadoS2C.Resgate(0, casaId, premiosRede(premios), pago,
                resgate.bonusSequencia(), resgate.sequencia(), resgate.marcos()), nonce);
    }

    /** Abre um baú semanal ou mensal, se não houver pagamento pendente. */
    static void resgatarBau(ServerPlayer player, boolean semanal, int marco, int nonce) {
        DiariasRegras regras = regras();
        DiariasEstado estado = estado(player);
        long hoje = hoje();
        if (DiariasCiclo.virada(estado, hoje)) { sortearMissoes(player, estado); sujos.add(player.m_20148_()); }
        pagarPendentes(player, estado);
        if (callback == null) { enviar(player, 5, "indisponivel", null); return; }
        // A chest cannot open while any payment, from any source, is still queued.
        if (!estado.pendentes.isEmpty()) { enviar(player, 5, "pendente", null); return; }

        // A null house id means this chest cannot be opened now, and the reply is bau_fechado.
        String casaId = semanal ? DiariasCiclo.pegarBauSemanal(estado, marco, regras)
                : DiariasCiclo.pegarBauMensal(estado, marco, regras);
        if (casaId == null) { enviar(player, 5, "bau_fechado", null); return; }

        // The index picks the goal from the rules array. The goal value, not the index, goes into
        // the event id and the seed.
        int metaEfetiva = semanal ? regras.semanalMarcos[marco] : regras.mensalMarcos[marco];
        String evento = semanal
                ? DiariasCiclo.eventoSemanal(player.m_20148_(), estado.semanaId, metaEfetiva)
                : DiariasCiclo.eventoMensal(player.m_20148_(), estado.mesId, metaEfetiva);
        // The seed number packs period and goal: week 12 with goal 5 gives 1205.
        DiariasSorteio.Resultado resultado = DiariasSorteio.sortear(
                admin.config().tabelas().casa(casaId, estado.ciclo), DiariasSorteio.semente(regras.segredo,
                        player.m_20148_(), (semanal ? estado.semanaId : estado.mesId) * 100L + metaEfetiva, casaId),
                false, 0);
        pendente(estado, evento, casaId, resultado.codigo(), hoje);
        // Saved after the pending entry is queued and before payment, in the same order as
        // resgatarDia.
        salvarEstado(player.f_8924_, player.m_20148_());
        boolean pago = pagarPendentes(player, estado);
        LOG.info("[Diárias] {} abriu {}: {} pago={}", player.m_36316_().getName(), casaId, resultado.codigo(), pago);
        // Reply type 6 carries the house id in the error slot, with no streak bonus and no
        // milestones.
        enviar(player, 6, casaId, new DiariasEstadoS2C.Resgate(0, casaId, premiosRede(resultado.premios()),
                pago, false, estado.sequencia, List.of()), nonce);
    }

    /** Premiação sem configuração é erro do admin, não do jogador: avisa e o dia conta sem pagar. */
    private static void pendente(DiariasEstado estado, String evento, String casaId, String codigo, long dia) {
        // Nothing is queued here, so with no other pending entries pagarPendentes returns true and
        // the claim is reported as paid.
        if (codigo == null || codigo.isEmpty()) {
            LOG.warn("[Diárias] a casa {} não tem prêmio configurado: o resgate conta, nada é pago (/admdiarias {} ...)",
                    casaId, casaId);
            return;
        }
        // Each pending entry keeps its event id, house, prize code and day, so every retry sends
        // the same event to the callback.
        DiariasEstado.Pendente pendente = new DiariasEstado.Pendente();
        pendente.evento = evento;
        pendente.casa = casaId;
        pendente.premios = codigo;
        pendente.dia = dia;
        estado.pendentes.add(pendente);
    }

    /** true = nada pendente (pago agora ou nunca houve); false = continua na fila. */
    static boolean pagarPendentes(ServerPlayer player, DiariasEstado estado) {
        // An empty queue counts as paid, even when no callback is set.
        if (estado.pendentes.isEmpty()) return true;
        // Without a callback, the queue stays as it is and nothing is saved.
        if (callback == null) return false;
        boolean mudou = false;
        Iterator<DiariasEstado.Pendente> fila = estado.pendentes.iterator();
        while (fila.hasNext()) {
            DiariasEstado.Pendente pendente = fila.next();
            String resposta;
            try {
                // The callback is called with name, UUID text, prize code and the stored event id.
                resposta = callback.pagar(player.m_36316_().getName(), player.m_20148_().toString(),
                        pendente.premios, pendente.evento);
            } catch (RuntimeException erro) {
                // An exception becomes a failure text such as erro:0:IllegalStateException, so one
                // bad entry does not stop the rest of the queue.
                resposta = "erro:0:" + erro.getClass().getSimpleName();
            }
            // Only the exact answer "ok" removes an entry. Any other text, null included, keeps
            // the entry and counts a try.
            if ("ok".equals(resposta)) {
                fila.remove();
                mudou = true;
            } else {
                pendente.tentativas++;
                mudou = true;
                LOG.warn("[Diárias] pagamento {} de {} não confirmado ({}), tentativa {}: fica pendente",
                        pendente.evento, player.m_36316_().getName(), resposta, pendente.tentativas);
            }
        }
        // Saved whenever an entry was paid or a try was counted, so tentativas survive a restart.
        if (mudou) salvarEstado(player.f_8924_, player.m_20148_());
        return estado.pendentes.isEmpty();
    }

    // =========================================================================
    //  Limite por IP
    // =========================================================================

    static String ip(ServerPlayer player) {
        try {
            // Any runtime failure gives "?", so all players whose address cannot be read share one
            // counter.
            return player.m_9239_();
        } catch (RuntimeException erro) {
            return "?";
        }
    }

    private static void renovarIps() {
        // Counts reset at the first check or claim on a new day. Until one happens, the old map
        // simply stays.
        long d = hoje();
        if (d != ipsDia) { ipsDia = d; ipsHoje.clear(); }
    }

    // =========================================================================
    //  Estado para o cliente
    // =========================================================================

    /** Há algum baú semanal ou mensal pronto para abrir? */
    static boolean bauPronto(DiariasEstado estado) {
        DiariasRegras regras = regras();
        // Weekly goals are checked before monthly ones, and the first ready chest ends the search.
        for (int i = 0; i < regras.semanalMarcos.length; i++) {
            if (DiariasCiclo.bauSemanalPronto(estado, i, regras)) return true;
        }
        for (int i = 0; i < regras.mensalMarcos.length; i++) {
            if (DiariasCiclo.bauMensalPronto(estado, i, regras)) return true;
        }
        return false;
    }

    /** Envia o estado ao cliente, sem nonce. */
    static void enviar(ServerPlayer player, int tipo, String erro, DiariasEstadoS2C.Resgate resgate) {
        enviar(player, tipo, erro, resgate, 0);
    }

    static void enviar(ServerPlayer player, int tipo, String erro, DiariasEstadoS2C.Resgate resgate, int nonce) {
        try {
            // O resgate vai com o nonce do pedido (0 = passivo).
            NetworkHandler.sendToPlayer(montar(player, tipo, erro,
                    resgate == null ? null : new DiariasEstadoS2C.Resgate(nonce, resgate.casa(),
                            resgate.premios(), resgate.pago(), resgate.bonus(), resgate.sequencia(), resgate.marcos())), player);
        } catch (RuntimeException erro2) {
            // Send failures are logged and never thrown, so game logic after a send always runs.
            LOG.warn("[Diárias] estado não enviado a {}: {}", player.m_36316_().getName(), erro2.toString());
        }
    }

    static DiariasEstadoS2C montar(ServerPlayer player, int tipo, String erro, DiariasEstadoS2C.Resgate resgate) {
        DiariasRegras regras = regras();
        DiariasEstado estado = estado(player);
        long agora = agora();
        long hoje = DiariasRelogio.dia(agora, regras);
        // The block shown uses the same order as resgatarDia: cycle first, then bridge, age and
        // address.
        String bloqueio = DiariasCiclo.bloqueio(estado, hoje, regras);
        if (bloqueio == null) bloqueio = bloqueioExtra(player, estado);

        List<DiariasEstadoS2C.Casa> casas = new ArrayList<>();
        // Seven day houses, then one per weekly goal, then one per monthly goal, all for the
        // current cycle.
        for (int dia = 1; dia <= 7; dia++) casas.add(casaRede("dia" + dia, estado.ciclo));
        for (int marco : regras.semanalMarcos) casas.add(casaRede("semanal" + marco, estado.ciclo));
        for (int marco : regras.mensalMarcos) casas.add(casaRede("mensal" + marco, estado.ciclo));

        List<DiariasEstadoS2C.Missao> missoes = new ArrayList<>();
        // Lookup by id over the same definition chain the draw uses. A later definition with a
        // repeated id replaces the earlier one.
        Map<String, DiariasMissoes.Def> porId = new HashMap<>();
        for (DiariasMissoes.Def def : RanqDiarias.definicoes(FaunaDiarias.definicoes(admin.config().missoes))) {
            porId.put(def.id, def);
        }
        String lingua = linguaChampions(player);
        for (DiariasEstado.Missao missao : estado.missoes) {
            // A mission whose definition is gone is still shown, with an empty text map.
            DiariasMissoes.Def def = porId.get(missao.id);
            // Progress past the target is shown as the target, so 7 of 5 is sent as 5.
            missoes.add(new DiariasEstadoS2C.Missao(missao.id, missao.tipo, missao.dificuldade, missao.alvo,
                    Math.min(missao.progresso, missao.alvo), textoNaLingua(def == null ? null : def.texto, lingua)));
        }

        int[] mensais = new int[regras.mensalMarcos.length];
        for (int i = 0; i < mensais.length; i++) {
            // Monthly goals are adjusted by marcoMensal for the number of days in the month of
            // diaAtual. A negative day is read as 0.
            mensais[i] = regras.marcoMensal(regras.mensalMarcos[i],
                    DiariasRelogio.diasNoMes(Math.max(0L, estado.diaAtual)));
        }

        // Time to the next rollover is sent as a millisecond difference from the test-aware clock.
        // Disabled weekly or monthly tracks send -1 for their day counts. Remaining swaps never go
        // below 0.
        return new DiariasEstadoS2C(regras.ativo, bloqueio == null ? "" : bloqueio, hoje,
                DiariasRelogio.proximaVirada(agora, regras.zona(), regras.viradaHora(), regras.viradaMinuto()) - agora,
                estado.segundosHoje, regras.minutosAtivos * 60, estado.trilha, estado.ciclo,
                DiariasCiclo.sequenciaVisivel(estado, hoje, regras), estado.melhorSequencia,
                estado.gracasUsadas, regras.modoGraca() ? regras.gracasPorCiclo : 0, estado.cicloQuebrado,
                estado.gracaCasas, estado.ultimoResgate >= hoje, regras.bonusSequenciaPct,
                casas, missoes, Math.max(0, regras.trocasPorDia - estado.trocasUsadas),
                regras.semanalAtivo ? estado.diasSemana : -1, regras.semanalMarcos, estado.bausSemana, regras.mensalAtivo ? estado.diasMes : -1,
                mensais, estado.bausMes, tipo, erro == null ? "" : erro, resgate);
    }

    /** Idioma escolhido pelo jogador no Champions, ou null se não houver preferência. */
    static String linguaChampions(ServerPlayer player) {
        try {
            // Any runtime failure counts as no preference, so the full text map is sent.
            return ChampionsLanguagePreference.isConfigured(player)
                    ? ChampionsLanguagePreference.get(player) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Com idioma definido, escolhe um texto (o do idioma, senão en_us, senão pt_br) e o repete em todos os
     *  idiomas suportados e nas chaves do mapa original, até oito no total. Sem idioma, devolve o mapa inteiro. */
    static Map<String, String> textoNaLingua(Map<String, String> textos, String lingua) {
        // Example: with lingua es_es and only en_us and pt_br texts, the en_us text is chosen. If
        // none of the three is non-empty, the whole map is returned.
        if (textos == null || textos.isEmpty()) return Map.of();
        if (lingua == null) return textos;
        String base = textos.get(lingua);
        if (base == null || base.isEmpty()) base = textos.get("en_us");
        if (base == null || base.isEmpty()) base = textos.get("pt_br");
        if (base == null || base.isEmpty()) return textos;
        Map<String, String> enxuto = new LinkedHashMap<>();
        // Every supported language code gets the chosen text first, however many codes there are.
        // The cap of 8 applies only to the extra keys from the original map below.
        for (String codigo : ChampionsLanguagePreference.supportedLanguages()) {
            enxuto.put(codigo, base);
        }
        for (String codigo : textos.keySet()) {
            if (enxuto.size() >= 8) break;
            // Null keys and keys longer than 8 characters are skipped, and putIfAbsent keeps codes
            // already set.
            if (codigo != null && codigo.length() <= 8) enxuto.putIfAbsent(codigo, base);
        }
        return enxuto;
    }

    private static DiariasEstadoS2C.Casa casaRede(String id, int ciclo) {
        // A missing house is sent with zero draws and no entries, so the client still gets one
        // house per expected id.
        DiariasSorteio.Casa casa = admin.config().tabelas().casa(id, ciclo);
        List<DiariasEstadoS2C.Entrada> entradas = new ArrayList<>();
        if (casa == null) return new DiariasEstadoS2C.Casa(id, 0, entradas);
        for (DiariasSorteio.Entrada fixa : casa.fixas) {
            // Invalid fixed entries are skipped, and valid ones are sent with chance 1.
            if (!fixa.valida()) continue;
            entradas.add(new DiariasEstadoS2C.Entrada(true, fixa.tipo, fixa.id, icone(fixa.tipo, fixa.id),
                    fixa.min, fixa.max, 1f, fixa.rara));
        }
        // Entradas de sorteio inválidas ficam de fora; as chances são calculadas só sobre as válidas.
        List<DiariasSorteio.Entrada> rolados = new ArrayList<>();
        for (DiariasSorteio.Entrada candidato : casa.sorteio) {
            if (candidato.valida()) rolados.add(candidato);
        }
        // A temporary house holding only the valid draw entries, with the same draw count, feeds
        // chances, so index i of the result matches rolados[i].
        DiariasSorteio.Casa vivo = new DiariasSorteio.Casa();
        vivo.sorteio = rolados;
        vivo.sorteios = casa.sorteios;
        double[] chances = DiariasSorteio.chances(vivo, 4000);
        for (int i = 0; i < rolados.size(); i++) {
            DiariasSorteio.Entrada pool = rolados.get(i);
            entradas.add(new DiariasEstadoS2C.Entrada(false, pool.tipo, pool.id, icone(pool.tipo, pool.id),
                    pool.min, pool.max, (float) chances[i], pool.rara));
        }
        return new DiariasEstadoS2C.Casa(id, casa.sorteios, entradas);
    }

    static List<DiariasEstadoS2C.Premio> premiosRede(List<DiariasSorteio.Premio> premios) {
        List<DiariasEstadoS2C.Premio> rede = new ArrayList<>();
        // Each prize gets its icon from the cache or the callback as it is converted.
        for (DiariasSorteio.Premio premio : premios) {
            rede.add(new DiariasEstadoS2C.Premio(premio.tipo(), premio.id(),
                    icone(premio.tipo(), premio.id()), premio.qtd(), premio.rara()));
        }
        return rede;
    }

    // =========================================================================
    //  Ícones de item
    // =========================================================================

    static ItemStack icone(String tipo, String id) {
        // Only item prizes with a non-empty id and a callback get a real icon. Everything else
        // gets the empty stack, which is not cached.
        if (!"item".equals(tipo) || callback == null || id == null || id.isEmpty()) return ItemStack.f_41583_;
        ItemStack cacheado = icones.get(id);
        if (cacheado != null) return cacheado;
        ItemStack stack = ItemStack.f_41583_;
        try {
            // Any exception from the callback or the conversion is logged at debug level and
            // leaves the empty stack.
            stack = paraNativo(callback.item(id));
        } catch (Exception erro) {
            LOG.debug("[Diárias] ícone {}: {}", id, erro.toString());
        }
        // Guarda inclusive o vazio: id inválido não vira consulta a cada vez.
        icones.put(id, stack);
        return stack;
    }

    /** Converte o item recebido do Champions em ItemStack nativo: o nativo vem copiado; objeto do Skript passa
     *  por getRandom(); o item do Bukkit passa por CraftItemStack.asNMSCopy, achado por reflexão. */
    static ItemStack paraNativo(Object recebido) throws Exception {
        // Null from the callback means no icon.
        if (recebido == null) return ItemStack.f_41583_;
        if (recebido instanceof ItemStack nativo) return nativo.m_41777_();
        Object bukkit = recebido;
        // Objects whose class is in the ch.njol.skript. package are first turned into an item by
        // calling their getRandom method, which may return null.
        if (bukkit.getClass().getName().startsWith("ch.njol.skript.")) {
            bukkit = bukkit.getClass().getMethod("getRandom").invoke(bukkit);
        }
        if (bukkit == null) return ItemStack.f_41583_;
        // CraftItemStack is looked up in the inventory subpackage of the running Bukkit server's
        // class package. Without Bukkit, ClassNotFoundException goes to the caller.
        Object servidor = Class.forName("org.bukkit.Bukkit").getMethod("getServer").invoke(null);
        Class<?> craft = Class.forName(servidor.getClass().getPackageName() + ".inventory.CraftItemStack");
        // The first public asNMSCopy with one parameter that accepts the object is used. If none
        // matches, the empty stack is returned.
        for (Method metodo : craft.getMethods()) {
            if (metodo.getName().equals("asNMSCopy") && metodo.getParameterCount() == 1
                    && metodo.getParameterTypes()[0].isInstance(bukkit)) {
                return (ItemStack) metodo.invoke(null, bukkit);
            }
        }
        return ItemStack.f_41583_;
    }

    // =========================================================================
    //  Administração por jogador
    // =========================================================================

    public static String jogador(String nome, String acao, String arg, String admin) {
        // The parameter named admin hides the static config field, so inside this method admin is
        // the caller's name, used only in logs.
        if (!threadServidor()) return "&cSó na thread do servidor.";
        ServerPlayer player = jogadorOnline(nome);
        if (player == null) return "&cO jogador precisa estar online.";
        DiariasRegras regras = regras();
        DiariasEstado estado = estado(player);
        long hoje = hoje();
        // Rolls over first, so every action works on today's missions.
        if (DiariasCiclo.virada(estado, hoje)) sortearMissoes(player, estado);
        String resposta;
        // A null action matches no case and gets the help text.
        switch (acao == null ? "" : acao) {
            case "ver" -> {
                // ver returns early without saving or sending, and a rollover done above is not
                // marked dirty here.
                String bloqueio = DiariasCiclo.bloqueio(estado, hoje, regras);
                if (bloqueio == null) bloqueio = bloqueioExtra(player, estado);
                // Chest masks are printed in binary, one digit per bit.
                StringBuilder texto = new StringBuilder("&f" + nome + ": &7ciclo &e" + estado.ciclo
                        + " &7casa &e" + (estado.trilha + 1) + "/7 &7sequência &e"
                        + DiariasCiclo.sequenciaVisivel(estado, hoje, regras) + " &7(melhor " + estado.melhorSequencia
                        + ") graças " + estado.gracasUsadas + "/" + regras.gracasPorCiclo
                        + "\n&7hoje: &e" + (estado.segundosHoje / 60) + "/" + regras.minutosAtivos + " min&7, resgatou hoje: &e"
                        + (estado.ultimoResgate >= hoje) + "&7, bloqueio: &e" + (bloqueio == null ? "nenhum (pode resgatar)" : bloqueio)
                        + "\n&7semana &e" + estado.diasSemana + "&7 (baús " + Integer.toBinaryString(estado.bausSemana)
                        + "), mês &e" + estado.diasMes + "&7 (baús " + Integer.toBinaryString(estado.bausMes)
                        + "), resgates " + estado.resgatesTotal + ", pendentes " + estado.pendentes.size());
                for (DiariasEstado.Missao missao : estado.missoes) {
                    texto.append("\n&7- ").append(missao.id).append(" (").append(missao.dificuldade).append(") &e")
                            .append(missao.progresso).append('/').append(missao.alvo);
                }
                return texto.toString();
            }
            case "dar-dia" -> {
                // Active time is raised to the goal but never lowered, and every mission is set to
                // its target.
                estado.segundosHoje = Math.max(estado.segundosHoje, regras.minutosAtivos * 60);
                for (DiariasEstado.Missao missao : estado.missoes) missao.progresso = missao.alvo;
                resposta = "&aRequisitos de hoje cumpridos para " + nome + " (o resgate continua sendo dele, no V).";
            }
            case "definir-dia" -> {
                int dia;
                try {
                    // A null or non-numeric argument lands in the catch and returns the usage text
                    // without saving.
                    dia = Integer.parseInt(arg.trim());
                } catch (RuntimeException e) {
                    return "&cUse definir-dia <1-7>.";
                }
                if (dia < 1 || dia > 7) return "&cUse definir-dia <1-7>.";
                // trilha holds the next house minus one, so definir-dia 3 stores 2.
                estado.trilha = dia - 1;
                resposta = "&aA próxima casa de " + nome + " é o Dia " + dia + ".";
            }
            case "zerar-hoje" -> {
                estado.segundosHoje = 0;
                estado.trocasUsadas = 0;
                // The redraw uses the same seed inputs as the day's first draw: secret, player,
                // diaAtual and swap index 0.
                sortearMissoes(player, estado);
                resposta = "&aTempo e missões de hoje zerados para " + nome + ".";
            }
            case "liberar" -> {
                isentos.add(player.m_20148_().toString());
                // Now minus 365 days is 31,536,000,000 ms, enough for any minimum age up to 8,760
                // hours. min never makes an older account look newer.
                estado.primeiroVisto = Math.min(estado.primeiroVisto,
                        System.currentTimeMillis() - 365L * 86_400_000L);
                resposta = "&a" + nome + " fica fora do limite por IP (até reiniciar) e da idade mínima.";
            }
            case "pagar" -> {
                // Retries the queue now and reports how many entries are left.
                resposta = pagarPendentes(player, estado)
                        ? "&aNada pendente para " + nome + "."
                        : "&e" + estado.pendentes.size() + " pagamento(s) ainda pendente(s) (veja o console).";
            }
            case "descartar-pendentes" -> {
                for (DiariasEstado.Pendente pendente : estado.pendentes) {
                    LOG.warn("[Diárias] admin {} descartou o pendente {} de {}: {}",
                            admin, pendente.evento, nome, pendente.premios);
                }
                // Entries are logged one by one before the clear, so the discarded prize codes
                // remain in the log.
                int qtd = estado.pendentes.size();
                estado.pendentes.clear();
                resposta = "&a" + qtd + " pagamento(s) pendente(s) descartado(s) (o dia continua resgatado).";
            }
            case "resetar-sequencia" -> {
                // Besides zeroing the streak, cicloQuebrado is set, and montar sends that flag to
                // the client.
                estado.sequencia = 0;
                estado.cicloQuebrado = true;
                resposta = "&aSequência de " + nome + " zerada.";
            }
            // Unknown actions return before the log, save and send below.
            default -> { return "&cAções: ver, dar-dia, definir-dia <n>, zerar-hoje, liberar, resetar-sequencia, pagar, descartar-pendentes."; }
        }
        // Every accepted change is logged, then saved at once and pushed to the player.
        LOG.info("[Diárias] admin {}: jogador {} {} {}", admin, nome, acao, arg == null ? "" : arg);
        salvarEstado(player.f_8924_, player.m_20148_());
        enviar(player, 0, "", null);
        return resposta;
    }

    // =========================================================================
    //  Ferramentas
    // =========================================================================

    static void garantirCarregado() {
        // Retries on every call while the last load failed.
        if (!carregado) carregarConfig();
    }

    static boolean threadServidor() {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        // False when no server is running.
        return servidor != null && servidor.m_18695_();
    }

    static List<ServerPlayer> online() {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        // Returns an empty list when there is no server, so loops over players simply do nothing.
        return servidor == null ? List.of() : servidor.m_6846_().m_11314_();
    }

    static ServerPlayer jogadorOnline(String nome) {
        MinecraftServer servidor = ServerLifecycleHooks.getCurrentServer();
        // Null for a null name or when there is no server. Otherwise the server's lookup by name
        // decides.
        return servidor == null || nome == null ? null : servidor.m_6846_().m_11255_(nome);
    }

    /** Resgate de teste: o dia, ou um baú semanal/mensal pelo índice. */
    static String devResgatar(ServerPlayer player, boolean semana, boolean mes, int numero) {
        // Nonce 0 marks the replies as passive. When both flags are set, the weekly chest is
        // opened. The result is always null.
        if (!semana && !mes) resgatarDia(player, 0); else resgatarBau(player, semana, numero, 0);
        return null;
    }
}
