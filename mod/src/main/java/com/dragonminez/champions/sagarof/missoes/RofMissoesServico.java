package com.dragonminez.champions.sagarof.missoes;

import com.dragonminez.champions.avisos.Avisos;
import com.dragonminez.champions.bossfight.BossFightDefs;
import com.dragonminez.champions.quest.beerus.BeerusSagaConfig;
import com.dragonminez.champions.sagamotor.EscolhaServico;
import com.dragonminez.champions.sagamotor.SagaMotorApi;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorS2C;
import com.dragonminez.champions.sagarof.RofIds;
import com.dragonminez.champions.sagarof.SagaPortas;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Ligação das missões da saga rof aos eventos do DMZ: grava as missões no mundo, recarrega a
 * suíte ao vivo, manda ao cliente os ecos das escolhas já feitas e emite os avisos do ciclo de
 * vida das missões.
 *
 * <p>Os ganchos são defensivos: erros viram log/resumo e não sobem.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class RofMissoesServico {

    /** Dono do ouvinte do sinal de fim de cena. */
    static final String OUVINTE_CENAS = "sf6_rof_cenas";

    /** Último erro do (re)carregamento da config (vazio = ok). */
    private static volatile String ultimoErro = "";
    /** Último resumo da gravação das missões. */
    private static volatile RofArquivos.Resumo ultimoResumo = new RofArquivos.Resumo(0, 0, 0, "");

    private RofMissoesServico() {
    }

    public static String ultimoErro() {
        return ultimoErro;
    }

    public static RofArquivos.Resumo ultimoResumo() {
        return ultimoResumo;
    }

    // =====================================================================================
    //  Ciclo de vida do servidor: instala a porta, lê a config, grava as missões.
    // =====================================================================================

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void aoIniciar(ServerStartingEvent event) {
        // A porta das missões é instalada com prioridade máxima, antes do carregamento das quests.
        SagaPortas.instalarMissoes(new RofPortaMissoes());
        // The scene listener is subscribed before the config loads. aoParar cancels it under the
        // same owner, so each server start subscribes it again.
        ouvirCenas();
        String erro = RofSagaConfig.carregar();
        // This is stored even when empty, so a successful load clears the previous error.
        ultimoErro = erro;
        if (!erro.isEmpty()) {
            LogUtils.getLogger().warn("[sf6 rof_saga] config: {} (segue a anterior/padrão do jar)", erro);
        }
        // Missions are written even if the config failed, using the previous config or the jar
        // default.
        gerar(event.getServer());
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppedEvent event) {
        // Clears percurso, cena and finished-scene state, so the next start in the same JVM begins
        // with none of it.
        RofObjetivos.limpar();
        Avisos.cancelar(OUVINTE_CENAS);
    }

    /** Liga o sinal de fim de cena ao objetivo de cena. */
    static void ouvirCenas() {
        // The owner string must match the one passed to Avisos.cancelar in aoParar.
        String erro = Avisos.inscrever(OUVINTE_CENAS, "saga.cena.terminou",
                aviso -> RofObjetivos.cenaTerminou(aviso.uuid(), aviso.get("cena")));
        if (!erro.isEmpty()) {
            LogUtils.getLogger().warn("[sf6 rof_saga] ouvinte das cenas: {}", erro);
        }
    }

    /** Raiz {@code <mundo>/dragonminez/}. */
    static Path dmz(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("dragonminez");
    }

    /** Validador de id de entidade contra o registro do servidor. */
    static Predicate<String> entidades() {
        return id -> {
            // A null id, or one the parse turns into null, counts as an unknown entity and not as
            // an error.
            ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
            return rl != null && ForgeRegistries.ENTITY_TYPES.containsKey(rl);
        };
    }

    /** O Motor F está ativo? No erro, assume ligado. */
    static boolean motorF() {
        try {
            return BeerusSagaConfig.motorFAtivo();
        } catch (RuntimeException | LinkageError e) {
            return true;
        }
    }

    /**
     * Grava as missões e o manifesto de cenas na pasta do mundo; com a saga desligada, grava sem
     * missões nem secundárias. Erros vão para o resumo e o log, nunca sobem.
     */
    static RofArquivos.Resumo gerar(MinecraftServer server) {
        try {
            GeneralServerConfig.GameplayConfig gp = ConfigManager.getServerConfig().getGameplay();
            // Both flags must be on. Otherwise the world folder is not touched and the summary
            // says so.
            if (!gp.getStoryModeEnabled() || !gp.getCreateDefaultSagas()) {
                ultimoResumo = new RofArquivos.Resumo(0, 0, 0,
                        "createDefaultSagas/storyMode desligado: nada gravado");
                return ultimoResumo;
            }
            JsonObject cfg = RofSagaConfig.get();
            boolean ativa = RofSagaConfig.ativa();
            Predicate<String> entidades = entidades();
            // With the saga off, the manifest is still written but missions and secondaries are
            // empty. motorF() is only asked when the saga is active.
            ultimoResumo = RofArquivos.aplicar(
                    dmz(server),
                    ativa,
                    ativa ? RofDefinicoes.missoes(cfg, entidades) : Map.of(),
                    RofDefinicoes.manifesto(),
                    ativa ? RofDefinicoes.secundarias(cfg, entidades, motorF()) : Map.of());
            LogUtils.getLogger().info("[sf6 rof_saga] {} ({}): {}",
                    ativa ? "ativa" : "DESLIGADA (em breve; progresso guardado)", RofSagaConfig.origem(), ultimoResumo.linha());
        } catch (RuntimeException | LinkageError e) {
            // Any failure replaces the summary with zero counts and the exception text, which
            // recarregar then returns.
            ultimoResumo = new RofArquivos.Resumo(0, 0, 0, String.valueOf(e));
            LogUtils.getLogger().error("[sf6 rof_saga] falha ao gerar as missões", e);
        }
        return ultimoResumo;
    }

    // =====================================================================================
    //  Reload ao vivo: config nova → arquivos → registry → jogadores.
    // =====================================================================================

    /**
     * Recarrega a config do disco, regrava as missões e recarrega o registry das quests, as
     * escolhas e as definições das lutas de boss; depois sincroniza os jogadores logados.
     *
     * @return erro da config ou da gravação (vazio = ok); "sem_servidor" sem servidor ativo
     */
    public static String recarregar() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The config is reloaded even without a server, so a config error is still reported in
        // that case.
        String erro = RofSagaConfig.carregar();
        ultimoErro = erro;
        if (server == null) {
            // A config error takes precedence over "sem_servidor".
            return erro.isEmpty() ? "sem_servidor" : erro;
        }
        // Order matters: the files must be written before QuestRegistry.loadAll reads them.
        // Choices and boss-fight definitions reload after the registry.
        RofArquivos.Resumo resumo = gerar(server);
        QuestRegistry.loadAll(server);
        EscolhaServico.recarregar();
        BossFightDefs.recarregar();
        // Each online player is synced only after every reload, so they get the new registry.
        // Echoes go out here without checking ativa(), unlike on login.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(
                    new SyncQuestRegistryS2C(QuestRegistry.getAllSagas(), QuestRegistry.getAllQuests()), sp);
            QuestService.syncQuestState(sp);
            enviarEcos(sp);
        }
        // A config error wins over a write error. With neither, the summary's error string is
        // returned.
        if (!erro.isEmpty()) {
            return erro;
        }
        return resumo.erro();
    }

    // =====================================================================================
    //  Ecos: as escolhas já feitas nesta saga, mandadas ao cliente.
    // =====================================================================================

    /** Manda ao cliente os ecos das missões cuja escolha já foi respondida pelo jogador. */
    static void enviarEcos(ServerPlayer sp) {
        try {
            JsonArray arr = new JsonArray();
            for (RofDefinicoes.Eco eco : RofDefinicoes.ecos(RofSagaConfig.get())) {
                // The answer is looked up under the key of the mission that asked. The echo is
                // addressed to mission eco.n().
                String op = SagaMotorApi.escolha(sp, RofIds.chave(eco.daMissao()));
                if (op != null && !op.isEmpty()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("quest", RofIds.chave(eco.n()));
                    item.addProperty("fala", eco.fala());
                    item.addProperty("op", op);
                    arr.add(item);
                }
            }
            // Players with no answered choices get no message at all.
            if (arr.isEmpty()) return;
            JsonObject cargo = new JsonObject();
            cargo.addProperty("seq", -1);
            cargo.addProperty("resposta", "");
            cargo.add("ecos", arr);
            SagaMotorRede.enviar(sp, new SagaMotorS2C((byte) 5, cargo));
        } catch (RuntimeException | LinkageError ignored) { /* best-effort */ }
    }

    @SubscribeEvent
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp && RofSagaConfig.ativa()) {
            enviarEcos(sp);
        }
    }

    // =====================================================================================
    //  Dica: aparece após N falhas (config).
    // =====================================================================================

    /** Manda a dica se há base e a contagem atingiu o limiar (limiar 0 ou menor = nada). */
    static void darDica(ServerPlayer sp, String base, int falhas) {
        int apos = RofDefinicoes.dicaAposFalhas(RofSagaConfig.get());
        // The hint goes out whenever the count is at or above the threshold, not only when it
        // first reaches it.
        if (sp == null || base == null || apos <= 0 || falhas < apos) return;
        sp.m_213846_(RofTextoObjetivo.dica(base).m_6881_().m_130940_(ChatFormatting.AQUA));
    }

    // =====================================================================================
    //  Eventos do ciclo de vida da missão.
    // =====================================================================================

    private static boolean daSaga(DMZEvent.QuestLifecycleEvent e) {
        // A quest belongs to the saga only if it has a player and its key yields a number above 0.
        return e.getPlayer() != null && RofDefinicoes.numero(e.getQuestKey()) > 0;
    }

    private static void emitir(String evento, ServerPlayer player, Object... d) {
        // When nobody listens to this event, the notice is not built at all.
        if (!Avisos.ouvindo(evento)) return;
        Avisos.emitir(evento, player.m_20148_().toString(), player.m_36316_().getName(), d);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void iniciou(DMZEvent.QuestStartEvent e) {
        // Ao abrir uma missão da saga, reenvia os ecos ao cliente.
        if (daSaga(e)) enviarEcos(e.getPlayer());
        // Echoes are sent before the start notice.
        if (!daSaga(e)) return;
        ServerPlayer player = e.getPlayer();
        emitir("saga.missao.iniciou", player,
                "saga", "rof_saga", "n", RofDefinicoes.numero(e.getQuestKey()), "chave", e.getQuestKey());
    }

    /**
     * The hint check runs before daSaga, so any quest with a hint gets it, not just the saga's
     * missions.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void falhou(DMZEvent.QuestFailEvent e) {
        // Morte em missão com dica: conta as falhas persistidas e manda a dica se atingir o limiar.
        if (e.getPlayer() != null
                && e.getReason() == DMZEvent.QuestFailEvent.FailureReason.PLAYER_DEATH
                && RofTextoObjetivo.temDica(e.getQuest())) {
            // Adds one for this death to the stored count. With 2 stored and a threshold of 3, the
            // hint is sent. Without the capability, the count is 1.
            int falhas = StatsProvider.get(StatsCapability.INSTANCE, e.getPlayer())
                    .map(data -> data.getPlayerQuestData().getQuestFailureCount(e.getQuestKey()))
                    .orElse(0) + 1;
            darDica(e.getPlayer(), RofTextoObjetivo.base(e.getQuest().getTitle()), falhas);
        }
        if (!daSaga(e)) return;
        ServerPlayer player = e.getPlayer();
        // A null reason gives an empty motivo. Locale.ROOT keeps the lowercase name the same on
        // every server locale.
        String motivo = e.getReason() == null ? "" : e.getReason().name().toLowerCase(Locale.ROOT);
        emitir("saga.missao.falhou", player,
                "saga", "rof_saga", "n", RofDefinicoes.numero(e.getQuestKey()), "chave", e.getQuestKey(),
                "motivo", motivo);
    }

    /**
     * Conclusão: emite o aviso da missão, o da escolha respondida (se a missão tiver uma), o do
     * arco que ela fecha e o do fim da saga.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void concluiu(DMZEvent.QuestCompletedEvent e) {
        if (!daSaga(e)) return;
        ServerPlayer player = e.getPlayer();
        // daSaga guarantees n > 0 here.
        int n = RofDefinicoes.numero(e.getQuestKey());
        JsonObject cfg = RofSagaConfig.get();

        emitir("saga.missao.concluiu", player, "saga", "rof_saga", "n", n, "chave", e.getQuestKey());

        String escolha = RofDefinicoes.escolhaId(cfg, n);
        if (!escolha.isEmpty()) {
            String resposta = SagaMotorApi.escolha(player, e.getQuestKey());
            if (!resposta.isEmpty()) {
                emitir("saga.escolha", player, "saga", "rof_saga", "id", escolha, "resposta", resposta);
            }
        }

        // The arc notice is emitted before the end-of-saga notice.
        String arco = RofDefinicoes.arcoQueFecha(cfg, n);
        if (!arco.isEmpty()) {
            emitir("saga.arco.concluiu", player, "saga", "rof_saga", "arco", arco);
        }
        // Only mission number 40 emits the end of the saga.
        if (n == 40) {
            emitir("saga.fim", player, "saga", "rof_saga");
        }
    }
}
