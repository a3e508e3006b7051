/*
 * Runs the server side of the Coleta event in its own dimension. Forge lifecycle, tick, player and
 * world events arrive here, and the one active GarimpoEvento is held in the static field ev. The
 * tick handler drives the cycle: it handles queued logins, retries pending payments once a minute,
 * and checks the schedule every 30 s while no event exists. While the event's phase is inside,
 * each tick also advances it and processes queued swings, ki projectiles and the Katchin push-out.
 * All player-damage listeners go through recusar, which decides which hits are cancelled, and
 * players are sent home through an anchor that gravarAncora writes and voltarDaAncora consumes.
 */
package com.dragonminez.champions.garimpo.servidor;

import com.dbchampions.core.api.ChampionsCombatTagApi;
import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.flight.ChampionsFlightApi;
import com.dragonminez.champions.armas.servidor.ArmasEstilosJogador;
import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.champions.eventoaovivo.servidor.EvJuntar;
import com.dragonminez.champions.eventos.AgendaEventos;
import com.dragonminez.champions.garimpo.comum.GarimpoFase;
import com.dragonminez.champions.garimpo.comum.GarimpoTipos;
import com.dragonminez.champions.garimpo.config.GarimpoConfig;
import com.dragonminez.champions.garimpo.rede.GarimpoAcaoC2S;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.garimpo.regras.CapsulaRegras;
import com.dragonminez.champions.garimpo.regras.DocaRegras;
import com.dragonminez.champions.garimpo.regras.GarimpoRegras;
import com.dragonminez.champions.garimpo.regras.Reentrada;
import com.dragonminez.champions.planet.PlanetCore;
import com.dragonminez.champions.regras.api.ChampionsRegrasApi;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class GarimpoServico {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/Garimpo");

    /**
     * Key of the event dimension; naDimensao and the block, explosion and command rules compare a
     * level's key against it by identity.
     */
    public static final ResourceKey<Level> DIMENSAO = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "garimpo"));
    public static final String DIM_TEXTO = "dragonminez:garimpo";

    /**
     * Key under the player's persistent data where gravarAncora stores the return anchor and
     * voltarDaAncora removes it.
     */
    static final String NBT = "DragonMineZGarimpo";

    /**
     * The current event, or null when there is none. Most methods copy it into a local first, so
     * every later check in that method sees the same event even if the field is cleared meanwhile.
     */
    static GarimpoEvento ev;

    /**
     * Set at startup and refreshed on every tick, so servidor() returns the latest server seen.
     */
    private static MinecraftServer servidor;

    /**
     * UUIDs queued by the login listener and handled at the end of the next server tick, not
     * inside the login event itself.
     */
    private static final List<UUID> LOGIN = new ArrayList<>();
    /**
     * Wall-clock ms before which agenda is not run again; it starts at 0, so the first tick with
     * no event checks the schedule at once.
     */
    private static long proximaAgenda;
    /**
     * Wall-clock ms of the next pending-payment retry; it also starts at 0, so the first tick
     * retries at once.
     */
    private static long proximoPagamento;
    /**
     * Slot times, as ms strings, already offered to the agenda. A slot that was refused or started
     * is never requested again until aoParar clears the set.
     */
    private static final Set<String> SLOTS_TENTADOS = new HashSet<>();

    /**
     * Cached text and parsed key of the space dimension, rebuilt by noEspaco only when the
     * configured text changes.
     */
    private static String espacoTexto = "";
    private static ResourceKey<Level> espacoChave;

    /**
     * Command names, lowercase and without namespace, that comando cancels for non-staff players
     * inside the dimension.
     */
    private static final Set<String> BLOQUEADOS =
            Set.of("spawn", "home", "homes", "tpa", "tpahere", "tpaccept", "warp", "warps",
                    "back", "rtp", "wild", "tp", "teleport", "hub", "lobby");

    /**
     * Swing requests queued by acao and drained by processarGolpes on the next tick; acao stops
     * adding at 4096 entries.
     */
    private static final List<Golpe> GOLPES = new ArrayList<>();
    /**
     * Tick counter used so foraDoKatchin runs on every 10th tick while the phase is inside.
     */
    private static int tiqueKatchin;

    /**
     * Per-player faixa and maestria, kept for 30 s; entries are dropped on logout or by
     * esquecerCache.
     */
    private static final Map<UUID, Cache> CACHE = new HashMap<>();

    /**
     * Fixed modifier id, so lentidao can remove its own fly-speed modifier before adding it and
     * never stacks two.
     */
    private static final UUID MOD_VOO = UUID.fromString("6a1f3c2e-9b7d-4e51-a0c8-3d2f5b7e9a14");

    /**
     * Set after the first travaCarga failure, so the warning is logged only once per run.
     */
    private static boolean travaFalhou;

    private GarimpoServico() {}

    /**
     * If the system property is "false" (trimmed, any case), the feature is forced off; any other
     * value or no property leaves the config flag ativo to decide.
     */
    public static boolean ligada() {
        String prop = System.getProperty("dragonminez.champions.garimpo");
        if (prop != null && "false".equalsIgnoreCase(prop.trim())) return false;
        return GarimpoConfig.geral().ativo;
    }

    /**
     * Network stays on while the feature is on or any event still exists, so a test event started
     * with the switch off keeps its traffic until tique drops it.
     */
    static void aplicarChave() {
        GarimpoRede.definirLigada(ligada() || ev != null);
    }

    public static ServerLevel nivel(MinecraftServer server) {
        return server == null ? null : server.m_129880_(DIMENSAO);
    }

    static String dimEspaco() {
        return ChampionsCosmosConfig.get().spaceDimension;
    }

    /**
     * Looks up the configured space dimension on every call. It returns null when the server is
     * null, the text does not parse, or the server gives no level for that key.
     */
    static ServerLevel espaco(MinecraftServer server) {
        ResourceLocation rl = ResourceLocation.m_135820_(dimEspaco());
        return server == null || rl == null ? null
                : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
    }

    /**
     * Reparses only when no key is cached or the config text changed. Unparseable text leaves the
     * key null, so the method returns false and retries the parse on the next call.
     */
    static boolean noEspaco(ServerPlayer jogador) {
        String texto = dimEspaco();
        if (espacoChave == null || !texto.equals(espacoTexto)) {
            ResourceLocation rl = ResourceLocation.m_135820_(texto);
            espacoTexto = texto;
            espacoChave = rl == null ? null : ResourceKey.m_135785_(Registries.f_256858_, rl);
        }
        return espacoChave != null && jogador.m_9236_().m_46472_() == espacoChave;
    }

    static boolean naDimensao(ServerPlayer jogador) {
        return jogador.m_9236_().m_46472_() == DIMENSAO;
    }

    static MinecraftServer servidor() {
        return servidor;
    }

    static GarimpoEvento evento() {
        return ev;
    }

    /**
     * Gives null when there is no event, the player is null, or the player is not registered in
     * the event.
     */
    static GarimpoJogador jog(ServerPlayer jogador) {
        GarimpoEvento e = ev;
        return e == null || jogador == null ? null : e.jogadores.get(jogador.m_20148_());
    }

    @SubscribeEvent
    public static void aoPreparar(ServerAboutToStartEvent event) {
        // Config loads before the map, the network handler and aplicarChave, so the switch is
        // evaluated against the freshly loaded ativo flag. A config warning is logged but does not
        // stop startup.
        servidor = event.getServer();
        String avisoCfg = GarimpoConfig.carregar(FMLPaths.CONFIGDIR.get());
        if (!avisoCfg.isEmpty()) LOG.warn("Coleta: {}", avisoCfg);
        GarimpoMapa.carregar();
        GarimpoRede.definirTratadorServidor(GarimpoServico::acao);
        aplicarChave();
        LOG.info("Coleta Universal: chave {} · {} níveis · {}",
                ligada() ? "LIGADA" : "desligada", GarimpoConfig.niveis().size(), GarimpoMapa.status());
    }

    @SubscribeEvent
    public static void aoSubir(ServerStartedEvent event) {
        servidor = event.getServer();
        // Payment data is loaded only once the server has fully started.
        GarimpoPagamento.carregar(event.getServer());
    }

    @SubscribeEvent
    public static void aoParar(ServerStoppingEvent event) {
        // An active event that has reached CHEGADA or later is cancelled and stepped once with the
        // current time, so the cancellation is processed before teardown. Any other event is only
        // dismantled. Errors are logged or ignored, so the payment save and the clearing below
        // still run.
        GarimpoEvento e = ev;
        if (e != null && !e.encerrado && e.fase.ativa() && e.fase.ordinal() >= GarimpoFase.CHEGADA.ordinal()) {
            e.cancelar("servidor reiniciando");
            try {
                e.passo(System.currentTimeMillis());
                e.desmontar();
            } catch (RuntimeException ex) {
                LOG.warn("Coleta: erro ao fechar na parada: {}", ex.toString());
            }
        } else if (e != null) {
            try { e.desmontar(); } catch (RuntimeException ignored) {}
        }
        // The event reference, the login queue and the tried slots are cleared so the next server
        // start begins with no leftover state.
        ev = null;
        GarimpoPagamento.salvar();
        LOGIN.clear();
        SLOTS_TENTADOS.clear();
    }

    @SubscribeEvent
    public static void comandos(RegisterCommandsEvent event) {
        GarimpoComandos.registrar(event.getDispatcher());
    }

    /**
     * The map is reloaded only when there is no event, it has ended, or its phase is not inside,
     * so players inside never have their map replaced. A config message is returned first,
     * otherwise "mapa: " plus the map message, and "" means both succeeded.
     */
    static String recarregar() {
        String c = GarimpoConfig.recarregar();
        GarimpoEvento e = ev;
        String m = e == null || e.encerrado || !e.fase.dentro() ? GarimpoMapa.carregar() : "";
        aplicarChave();
        return c.isEmpty() ? (m.isEmpty() ? "" : "mapa: " + m) : c;
    }

    @SubscribeEvent
    public static void tique(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        servidor = server;
        long agora = System.currentTimeMillis();

        if (!LOGIN.isEmpty()) {
            // Snapshot, then clear; players who went offline before this tick are skipped because
            // the lookup returns null.
            List<UUID> fila = new ArrayList<>(LOGIN);
            LOGIN.clear();
            for (UUID id : fila) {
                ServerPlayer jogador = server.m_6846_().m_11259_(id);
                if (jogador != null) atenderLogin(jogador, agora);
            }
        }

        // Pending payments are retried at most once every 60 s.
        if (agora >= proximoPagamento) {
            proximoPagamento = agora + 60_000L;
            GarimpoPagamento.tentarPendentes(server);
        }

        GarimpoEvento e = ev;
        // With no event, the schedule is checked every 30 s and the rest of the tick is skipped.
        if (e == null) {
            if (agora >= proximaAgenda) {
                proximaAgenda = agora + 30_000L;
                agenda(server, agora);
            }
            return;
        }

        e.contarTique();
        // A failing step is logged and swallowed, so the swing, ki and shutdown handling below
        // still run this tick.
        try {
            e.passo(agora);
        } catch (RuntimeException ex) {
            LOG.error("Coleta: erro no passo (evento segue)", ex);
        }
        // Swings and ki are handled only while the phase is inside; otherwise queued swings are
        // dropped so they cannot replay in a later phase.
        if (e.fase.dentro()) {
            processarGolpes(server, e, agora);
            varrerKi(server, e, agora);
            if (++tiqueKatchin % 10 == 0) foraDoKatchin(server, e);
        } else {
            GOLPES.clear();
        }
        // The event is dropped only when it is both closed and back in DESLIGADO; the network
        // switch is then re-evaluated without it.
        if (e.encerrado && e.fase == GarimpoFase.DESLIGADO) {
            ev = null;
            aplicarChave();
            LOG.info("Coleta {}: encerrado", e.id);
        }
    }

    /**
     * Each upcoming slot time meio is preceded by the signal and portal window antes. A slot is
     * considered only when that start is at most 20 minutes ahead and no more than 30 s past. For
     * example, sinal 60 s and portais 120 s give antes 180000 ms, so a 20:00 slot starts at 19:57
     * and is eligible from 19:37 until 19:57:30. The first slot the agenda accepts creates the
     * event and ends the loop.
     */
    private static void agenda(MinecraftServer server, long agora) {
        GarimpoConfig.Geral g = GarimpoConfig.geral();
        if (!ligada() || !g.agendaAutomatica || !GarimpoMapa.pronta(server)) return;
        GarimpoRegras.Tempos t = g.tempos;
        long antes = (t.sinalSeg() + t.portaisSeg()) * 1000L;
        ZoneId zona = GarimpoEvento.zona(g.fuso);
        for (long meio : proximosHorarios(g.horarios, zona, agora)) {
            long inicio = meio - antes;
            if (inicio - agora > 20 * 60_000L || inicio < agora - 30_000L) continue;
            String chave = Long.toString(meio);
            // Each slot is asked for only once, whether the agenda accepts or refuses it.
            if (!SLOTS_TENTADOS.add(chave)) continue;
            // The reserved duration covers the pre-start window plus the end and dobra times.
            long dur = antes + (t.fimSeg() + t.dobraSeg()) * 1000L;
            AgendaEventos.Vaga vaga = AgendaEventos.pedirVaga(AgendaEventos.Tipo.GARIMPO, inicio, dur);
            if (!vaga.ok()) {
                LOG.info("Coleta: agenda recusou o das {} ({})",
                        ZonedDateTime.ofInstant(Instant.ofEpochMilli(meio), zona).toLocalTime(), vaga.motivo());
                continue;
            }
            ev = new GarimpoEvento(server, meio, false, false, false, vaga.id(), "");
            LOG.info("Coleta {}: agendado (sinal às {})", ev.id,
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(inicio), zona).toLocalTime());
            return;
        }
    }

    static List<Long> proximosHorarios(List<String> horarios, ZoneId zona, long agora) {
        return GarimpoRegras.proximosHorarios(horarios, zona, agora);
    }

    /**
     * Returns the start of a running event that has not ended. Otherwise it returns the first slot
     * whose signal start is still in the future, or 0 when there is none.
     */
    static long proximoInicio(long agora) {
        GarimpoEvento e = ev;
        if (e != null && !e.encerrado) return e.inicioMs;
        GarimpoConfig.Geral g = GarimpoConfig.geral();
        long antes = (g.tempos.sinalSeg() + g.tempos.portaisSeg()) * 1000L;
        for (long meio : proximosHorarios(g.horarios, GarimpoEvento.zona(g.fuso), agora)) {
            if (meio - antes > agora) return meio;
        }
        return 0L;
    }

    /**
     * Returns "" on success or a message explaining the refusal. A test event skips both the
     * switch check and the agenda, and curto replaces the signal and portal window with 45 s.
     * inicio is now plus the delay (a negative delay counts as 0) plus the window, so a 10000 ms
     * delay with curto puts the start 55 s from now.
     */
    static String iniciar(MinecraftServer server, boolean teste, boolean ensaio, boolean curto, String descobridor, long atrasoMs) {
        if (ev != null) {
            return ev.encerrado ? "aguarde o fim da dobra do " + ev.id + " (~1 min)"
                    : "já há uma Coleta (" + ev.id + ")";
        }
        if (!teste && !ligada()) return "chave desligada (geral.json \"ativo\": false); use 'iniciar teste'";
        if (!GarimpoMapa.pronta(server)) return "mapa não está pronto: " + GarimpoMapa.porqueNaoPronta();
        if (GarimpoConfig.niveis().stream().noneMatch(n -> n.ativo)) return "nenhum nível ativo";
        GarimpoRegras.Tempos t = GarimpoConfig.geral().tempos;
        long janela = curto ? 45_000L : (t.sinalSeg() + t.portaisSeg()) * 1000L;
        long agora = System.currentTimeMillis();
        long inicio = agora + Math.max(0L, atrasoMs) + janela;
        String vaga = "";
        if (!teste) {
            // The reservation starts when the window opens, at now plus the delay, and covers the
            // window plus the end and dobra times.
            AgendaEventos.Vaga v = AgendaEventos.pedirVaga(AgendaEventos.Tipo.GARIMPO,
                    agora + Math.max(0L, atrasoMs), janela + (t.fimSeg() + t.dobraSeg()) * 1000L);
            if (!v.ok()) return "agenda recusou: " + v.motivo() + " (use 'iniciar teste' para ignorar a agenda)";
            vaga = v.id();
        }
        // Network is forced on before the event is created, so its traffic goes out even when the
        // config switch is off.
        GarimpoRede.definirLigada(true);
        ev = new GarimpoEvento(server, inicio, teste, ensaio, curto, vaga, descobridor);
        return "";
    }

    /**
     * An event still in DESLIGADO and not closed is discarded at once and its reservation
     * released. Any other event is only cancelled and left for tique to finish. Both paths return
     * "".
     */
    static String parar(String motivo) {
        GarimpoEvento e = ev;
        if (e == null) return "nenhuma Coleta";
        if (e.fase == GarimpoFase.DESLIGADO && !e.encerrado) {
            ev = null;
            if (!e.reserva.isEmpty()) AgendaEventos.liberar(e.reserva);
            aplicarChave();
            return "";
        }
        e.cancelar(motivo);
        return "";
    }

    /**
     * Lowest priority, and only the id is queued; the real handling happens in atenderLogin on the
     * next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void entrou(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer jogador) LOGIN.add(jogador.m_20148_());
    }

    /**
     * Participants are reconnected to the event. A non-participant found in the dimension is sent
     * back through the anchor, unless they pass the level-2 permission check and are in creative
     * or spectator mode. The payment login hook runs for everyone, and state is sent whenever an
     * event exists and the network is on.
     */
    private static void atenderLogin(ServerPlayer jogador, long agora) {
        GarimpoJogador gj = jog(jogador);
        if (gj != null) {
            ev.reconectou(gj, jogador, agora);
        } else if (naDimensao(jogador)
                && !(jogador.m_20310_(2) && (jogador.m_7500_() || jogador.m_5833_()))) {
            voltarDaAncora(jogador, null);
        }
        GarimpoPagamento.aoEntrar(jogador);
        GarimpoEvento e = ev;
        if (e != null && GarimpoRede.ligada()) e.enviarEstado(jogador, agora);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // Marks a participant disconnected and drops the player's faixa cache.
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        GarimpoJogador gj = jog(jogador);
        if (gj != null) ev.desconectou(gj);
        CACHE.remove(jogador.m_20148_());
    }

    @SubscribeEvent
    public static void mudouDeDimensao(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer jogador)) return;
        GarimpoJogador gj = jog(jogador);
        if (gj == null || event.getFrom() != DIMENSAO) return;
        if (!Reentrada.saidaPorFora(gj.desconectado, gj.naFrente())) return;
        gj.carga.perderCarga();
        gj.saiuCedo = true;
        gj.papel = GarimpoTipos.Papel.FORA;
        if (gj.frente != null) ChampionsRegrasApi.removerJogador(gj.frente.contexto, gj.uuid);
        lentidao(jogador, false);
    }

    /**
     * Highest priority. For participants on the front who are not in creative or spectator, death
     * is cancelled and health is kept at least 1. Only players with the DENTRO role are then
     * passed to ev.cair, with the killer given only when it is a player.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void morte(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer jogador) || !naDimensao(jogador)) return;
        GarimpoJogador gj = jog(jogador);
        if (gj == null || !gj.naFrente()) return;
        if (jogador.m_7500_() || jogador.m_5833_()) return;
        event.setCanceled(true);
        manterVivo(jogador);
        if (gj.papel != GarimpoTipos.Papel.DENTRO) return;
        ServerPlayer atacante = event.getSource().m_7639_() instanceof ServerPlayer a ? a : null;
        ev.cair(gj, jogador, atacante, System.currentTimeMillis());
    }

    /**
     * Exact health that is missing or at or below zero is set to one. Errors there are ignored, so
     * the vanilla health fix below still runs.
     */
    private static void manterVivo(ServerPlayer jogador) {
        try {
            if (ChampionsExactHealthService.isManaged(jogador)) {
                BigDecimal atual = ChampionsExactHealthService.current(jogador);
                if (atual == null || atual.signum() <= 0) {
                    ChampionsExactHealthService.setCurrent(jogador, BigDecimal.ONE);
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (jogador.m_21223_() <= 0.0F) jogador.m_21153_(1.0F);
        jogador.m_20095_();
    }

    /**
     * A managed player gets a silent full exact heal, then every player has vanilla health set to
     * maximum and the same field reset that voltarDaAncora zeroes after a teleport.
     */
    static void curar(ServerPlayer jogador) {
        try {
            if (ChampionsExactHealthService.isManaged(jogador)) {
                ChampionsExactHealthService.fullHealSilently(jogador);
            }
        } catch (RuntimeException ignored) {
        }
        jogador.m_21153_(jogador.m_21233_());
        jogador.m_20095_();
        jogador.f_19789_ = 0.0F;
    }

    static void danoPercentual(ServerPlayer jogador, double fracao) {
        // The negated comparison also rejects NaN, not only zero and negative fractions.
        if (!(fracao > 0.0)) return;
        if (jogador.m_7500_() || jogador.m_5833_()) return;
        try {
            // For exact-health players the damage is maximum health times fraction; for example, a
            // maximum of 2000 and fraction 0.25 deal 500. The config flag chooses between the
            // exact-life path tagged "garimpo:desabamento" and the normal exact damage path.
            if (ChampionsExactHealthService.isExact(jogador)) {
                BigDecimal pv = ChampionsExactHealthService.maximum(jogador);
                if (pv != null && pv.signum() > 0) {
                    BigDecimal dano = pv.multiply(BigDecimal.valueOf(fracao));
                    if (GarimpoConfig.geral().desVidaExata) {
                        ChampionsExactHealthService.damageExactLife(null, jogador, dano,
                                jogador.m_269291_().m_287287_(), null, "garimpo:desabamento");
                    } else {
                        ChampionsExactHealthService.damage(null, jogador, dano,
                                jogador.m_269291_().m_287287_(), true);
                    }
                    return;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when exact health is not used, its maximum is missing or not positive, or the
        // exact path throws; vanilla maximum 20 with fraction 0.25 deals 5.
        jogador.m_6469_(jogador.m_269291_().m_287287_(), (float) (jogador.m_21233_() * fracao));
    }

    /**
     * Removes the combat tag. Errors, including a missing class, are ignored so callers such as
     * voltarDaAncora continue.
     */
    static void soltarMarcaPvp(ServerPlayer jogador) {
        if (jogador == null) return;
        try {
            ChampionsCombatTagApi.untag(jogador.m_20148_());
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * True only when both entities are distinct players, the source is in the dimension,
     * punhoAmigoNaColeta is off, and both are DENTRO on the same non-null front.
     */
    public static boolean naoLetalIgnorado(LivingEntity vitima, LivingEntity origem) {
        GarimpoEvento e = ev;
        if (e == null || !(origem instanceof ServerPlayer protegido)
                || !(vitima instanceof ServerPlayer vitimaJog)
                || vitimaJog == protegido || !naDimensao(protegido)) return false;
        if (GarimpoConfig.geral().punhoAmigoNaColeta) return false;
        GarimpoJogador gp = e.jogadores.get(protegido.m_20148_());
        GarimpoJogador gv = e.jogadores.get(vitimaJog.m_20148_());
        return gp != null && gv != null
                && gp.frente != null && gp.frente == gv.frente
                && gp.papel == GarimpoTipos.Papel.DENTRO && gv.papel == GarimpoTipos.Papel.DENTRO;
    }

    /**
     * Returns a code instead of text: "fora" when there is no event or the player is not inside
     * with a front, "fora_da_doca" away from the dock, "combate:<seconds>" while the combat timer
     * runs, and "" after leaving. acao turns these codes into warnings.
     */
    static String pedirSaida(ServerPlayer jogador, String porque) {
        GarimpoEvento e = ev;
        if (e == null || jogador == null) return "fora";
        GarimpoJogador gj = e.jogadores.get(jogador.m_20148_());
        if (gj == null || !gj.dentro() || gj.frente == null) return "fora";
        if (!gj.frente.naDoca(jogador)) return "fora_da_doca";
        long restante = DocaRegras.combateRestanteMs(System.currentTimeMillis(), gj.ultimoAtaqueMs,
                gj.ultimoDanoMs, GarimpoConfig.geral().combateMs());
        if (restante > 0) return "combate:" + DocaRegras.segundos(restante);
        e.sairDoEvento(gj, jogador, false, porque);
        return "";
    }

    /**
     * Returns -1 when there is no event or the player is not on the front; otherwise the seconds
     * left on the timer that recusar refreshes.
     */
    static long combateRestanteSeg(ServerPlayer jogador) {
        GarimpoEvento e = ev;
        if (e == null || jogador == null) return -1;
        GarimpoJogador gj = e.jogadores.get(jogador.m_20148_());
        if (gj == null || !gj.naFrente()) return -1;
        return DocaRegras.segundos(DocaRegras.combateRestanteMs(System.currentTimeMillis(),
                gj.ultimoAtaqueMs, gj.ultimoDanoMs, GarimpoConfig.geral().combateMs()));
    }

    static boolean naDocaAgora(ServerPlayer jogador) {
        GarimpoEvento e = ev;
        if (e == null || jogador == null) return false;
        GarimpoJogador gj = e.jogadores.get(jogador.m_20148_());
        return gj != null && gj.dentro() && gj.frente != null && gj.frente.naDoca(jogador);
    }

    /**
     * Returns true when the hit must be cancelled. Checks run in a fixed order, and the timers are
     * updated only when every check lets the hit through.
     */
    static boolean recusar(ServerPlayer vitima, Entity atacante, boolean contarAcao) {
        GarimpoEvento e = ev;
        if (e == null) return false;
        long agora = System.currentTimeMillis();
        // The attacker is resolved to a player either directly or through a projectile's owner;
        // anything else leaves origem null.
        ServerPlayer origem = atacante instanceof ServerPlayer a ? a
                : atacante instanceof Projectile p && p.m_19749_() instanceof ServerPlayer o ? o : null;
        // In space, a hit between two different players is refused when either one is in someone's
        // ring. This check runs before the dimension test, so it applies outside the event
        // dimension.
        if (noEspaco(vitima) && origem != null && origem != vitima
                && (e.noAnelDeAlgum(vitima) || e.noAnelDeAlgum(origem))) return true;
        if (!naDimensao(vitima)) return false;
        GarimpoJogador gv = e.jogadores.get(vitima.m_20148_());
        if (gv == null) return false;
        // A victim who is not DENTRO, is under a shell, or is at their dock is immune to every
        // source, including damage with no player origin.
        if (gv.papel != GarimpoTipos.Papel.DENTRO || gv.comCasca(agora)) return true;
        if (gv.frente != null && gv.frente.naDoca(vitima)) return true;
        // Damage with no player origin, or self-damage, goes through once the victim checks pass.
        if (origem == null || origem == vitima) return false;
        GarimpoJogador ga = e.jogadores.get(origem.m_20148_());
        // An attacker who is not a participant, is on another front, or is not DENTRO cannot hit
        // participants.
        if (ga == null || ga.frente != gv.frente || ga.papel != GarimpoTipos.Papel.DENTRO) return true;
        if (!e.fase.pvp()) return true;
        if (ga.frente.naDoca(origem)) {
            ga.frente.avisoJogador(origem, ga, "garimpo.aviso.doca_sem_ataque", "", 2, 3000L);
            return true;
        }
        // Players in the same clan, party or solo group, as built by grupo, cannot hit each other.
        if (ga.grupo.equals(gv.grupo)) return true;
        // Attacker and victim sharing a non-empty IP are blocked, unless that IP is in the ignore
        // list.
        if (!ga.ip.isEmpty() && ga.ip.equals(gv.ip) && !GarimpoRegras.ipIgnorado(ga.ip, e.cfg.ipsIgnorados)) return true;
        if (!CapsulaRegras.podeAtacar(ga.capsula)) {
            avisoSolte(origem, ga, agora);
            return true;
        }
        // Only an allowed hit reaches here: it stamps the attacker's last attack and the victim's
        // last damage, which combateRestanteMs uses to delay leaving.
        ga.ultimoAtaqueMs = agora;
        if (contarAcao) ga.acoes++;
        // Attacking ends the attacker's own remaining shell at once, and the front is notified
        // through marca.
        if (ga.cascaAteMs > agora) {
            ga.cascaAteMs = agora;
            ga.frente.marca(ga);
        }
        gv.ultimoDanoMs = agora;
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ataque(LivingAttackEvent event) {
        // Skipped when there is no event or the victim's level reports the client side; this path
        // counts the hit as an action.
        if (ev == null || !(event.getEntity() instanceof ServerPlayer vitima) || vitima.m_9236_().m_5776_()) return;
        if (recusar(vitima, event.getSource().m_7639_(), true)) event.setCanceled(true);
    }

    /**
     * Routes exact-damage hits through recusar with contarAcao false, so this path never increases
     * acoes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danoExato(ChampionsExactDamageEvent event) {
        if (ev == null || !(event.target() instanceof ServerPlayer vitima)) return;
        Entity atacante = event.attacker() != null ? event.attacker()
                : event.source() == null ? null : event.source().m_7639_();
        // Damage of that one type with no attacker at all is left untouched by the event rules.
        if (atacante == null && event.source() != null && event.source().m_276093_(DamageTypes.f_286973_)) return;
        if (recusar(vitima, atacante, false)) event.setCanceled(true);
    }

    /**
     * Fall damage is cancelled for every player in the dimension, participant or not.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chao(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer jogador && naDimensao(jogador)) event.setCanceled(true);
    }

    /**
     * Staff exemption: the level-2 permission check plus creative mode.
     */
    private static boolean staffLivre(Player jogador) {
        return jogador != null && jogador.m_20310_(2) && jogador.m_7500_();
    }

    /**
     * Block breaking in the dimension is cancelled for everyone except staffLivre players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void quebrar(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof Level nivel && nivel.m_46472_() == DIMENSAO
                && !staffLivre(event.getPlayer())) event.setCanceled(true);
    }

    /**
     * Placement is cancelled unless the placer is a staffLivre player, so non-player placers are
     * always blocked.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void colocar(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof Level nivel && nivel.m_46472_() == DIMENSAO
                && !(event.getEntity() instanceof Player p && staffLivre(p))) event.setCanceled(true);
    }

    /**
     * Explosions still go off, but clearing the list means they destroy no blocks in the
     * dimension.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void explosao(ExplosionEvent.Detonate event) {
        if (event.getLevel().m_46472_() == DIMENSAO) event.getAffectedBlocks().clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void largar(ItemTossEvent event) {
        // A copy of the tossed stack is offered back to the inventory. The toss is cancelled only
        // when that add reports success, so with a full inventory the item still drops.
        if (!(event.getPlayer() instanceof ServerPlayer jogador)
                || !naDimensao(jogador) || staffLivre(jogador)) return;
        var pilha = event.getEntity().m_32055_().m_41777_();
        if (jogador.m_150109_().m_36054_(pilha)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(CommandEvent event) {
        // Applies only to players without the level-2 permission who are inside the dimension.
        if (!(event.getParseResults().getContext().getSource().m_81373_() instanceof ServerPlayer jogador)
                || jogador.m_20310_(2) || !naDimensao(jogador)) return;
        // The text is normalised so aliases match: "/Minecraft:TP x" becomes "tp" and is blocked.
        String texto = event.getParseResults().getReader().getString().trim();
        if (texto.startsWith("/")) texto = texto.substring(1);
        String nome = texto.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        if (nome.contains(":")) nome = nome.substring(nome.indexOf(':') + 1);
        if (BLOQUEADOS.contains(nome)) {
            event.setCanceled(true);
            jogador.m_213846_(Component.m_237115_("garimpo.aviso.sair_so_na_doca"));
        }
    }

    /**
     * Free flight needs an event with anelSemKi set, the network on, and the player inside
     * someone's ring.
     */
    public static boolean vooLivre(ServerPlayer jogador) {
        GarimpoEvento e = ev;
        return e != null && e.cfg.anelSemKi && GarimpoRede.ligada() && e.noAnelDeAlgum(jogador);
    }

    /**
     * Entry point for client requests, registered in aoPreparar. Unknown codes and requests with
     * no event are ignored, and each case checks its own preconditions.
     */
    static void acao(ServerPlayer jogador, GarimpoAcaoC2S pedido) {
        GarimpoEvento e = ev;
        if (e == null || pedido == null) return;
        var tipo = GarimpoTipos.Acao.de(pedido.acao);
        if (tipo == null) return;
        GarimpoJogador gj = e.jogadores.get(jogador.m_20148_());
        long agora = System.currentTimeMillis();
        switch (tipo) {
            case CARTOES_VISTOS -> {
                if (gj == null) return;
                gj.cartoesVistos = true;
                GarimpoPagamento.marcarVisto(jogador.m_20148_());
                e.enviarEstado(jogador, agora);
            }
            case GOLPE_VEIO, GOLPE_KATCHIN -> {
                // Swings are only queued here; processarGolpes looks the player up again on the
                // next tick before acting on them.
                if (gj == null || !gj.dentro() || gj.frente == null || !naDimensao(jogador)) return;
                if (GOLPES.size() < 4096) GOLPES.add(new Golpe(jogador.m_20148_(),
                        tipo == GarimpoTipos.Acao.GOLPE_KATCHIN, pedido.a, pedido.b));
            }
            case SOLTAR_CAPSULA -> {
                if (gj == null || !gj.dentro() || gj.frente == null
                        || gj.capsula < 0 || !naDimensao(jogador)) return;
                gj.frente.soltarPorTecla(gj, jogador, agora);
            }
            case PEDIR_MAPA -> {
                if (gj == null || gj.frente == null || !gj.naFrente()) return;
                // Map requests are limited to one per player every 2 s; a request within 2000 ms
                // of the last is dropped.
                if (agora - gj.ultimoPedidoMapaMs <= 2000) return;
                gj.ultimoPedidoMapaMs = agora;
                GarimpoRede.enviar(jogador, gj.frente.mapa());
                GarimpoRede.enviar(jogador, gj.frente.completo());
                e.cargaSuja(gj);
                GarimpoEvento.enviarTremor(jogador, gj.frente.n);
            }
            case PEDIR_RESULTADO -> GarimpoPagamento.reenviarResultado(jogador);
            case ROTA_PORTAL -> GarimpoServico.rota(jogador);
            case SAIR -> {
                if (gj == null || !gj.dentro() || gj.frente == null) return;
                // substring(8) strips the "combate:" prefix, leaving only the seconds for the
                // warning.
                String r = GarimpoServico.pedirSaida(jogador, "comando");
                if (r.equals("fora_da_doca")) gj.frente.avisoJogador(jogador, gj, "garimpo.aviso.sair_so_na_doca", "", 2, 2000L);
                else if (r.startsWith("combate:")) gj.frente.avisoTexto(jogador, gj, "coleta.srv.sair_combate", 2, 3000, 2000L, r.substring(8));
            }
            default -> {
            }
        }
    }

    /**
     * Warns only when CapsulaRegras allows it from the last warning time, then stamps that time.
     */
    static void avisoSolte(ServerPlayer jogador, GarimpoJogador gj, long agora) {
        if (jogador == null || gj == null || gj.frente == null
                || !CapsulaRegras.podeAvisar(agora, gj.avisoSolteMs)) return;
        gj.avisoSolteMs = agora;
        gj.frente.avisoJogador(jogador, gj, "garimpo.aviso.solte_capsula", "", 2, 2500L);
    }

    /**
     * One queued swing: player id, whether it targets the Katchin, the vein index, and the
     * client's sequence number.
     */
    private record Golpe(UUID u, boolean katchin, int alvo, int seq) {}

    /**
     * Works on a snapshot, then clears the queue. Players who went offline, stopped being inside,
     * or left the dimension since queuing are skipped.
     */
    private static void processarGolpes(MinecraftServer server, GarimpoEvento e, long agora) {
        if (GOLPES.isEmpty()) return;
        List<Golpe> fila = new ArrayList<>(GOLPES);
        GOLPES.clear();
        for (Golpe gp : fila) {
            ServerPlayer jogador = server.m_6846_().m_11259_(gp.u());
            GarimpoJogador gj = e.jogadores.get(gp.u());
            if (jogador == null || gj == null || !gj.dentro() || gj.frente == null || !naDimensao(jogador)) continue;
            golpe(e, gj, jogador, gp.katchin(), gp.alvo(), gp.seq(), agora);
        }
    }

    /**
     * Validates a client swing against the server's state before any hit is applied.
     */
    private static void golpe(GarimpoEvento e, GarimpoJogador gj, ServerPlayer jogador,
                              boolean katchin, int alvo, int seq, long agora) {
        if (!CapsulaRegras.podeAtacar(gj.capsula)) return;
        if (agora - gj.ultimoGolpeMs < e.cfg.golpeMinMs) return;
        // Replays are dropped: a seq at or below the last one is ignored unless the last is at
        // least one million ahead. With last 500, seq 500 is dropped; with last 2000000, seq 3 is
        // accepted.
        if (seq <= gj.seqGolpe && gj.seqGolpe - seq < 1_000_000) return;
        // The seq is stored before the swing, dock, stun and cinematic checks, so a swing rejected
        // by those still uses up its number.
        gj.seqGolpe = seq;
        // With exigirBalanco set, the player's swing flag must be on.
        if (e.cfg.exigirBalanco && !jogador.f_20911_) return;
        if (gj.frente.naDoca(jogador)) return;
        try {
            if (StatsProvider.get(StatsCapability.INSTANCE, jogador)
                    .map(data -> data.getStatus().isStunned()).orElse(false)) return;
        } catch (RuntimeException ignored) {}
        if (ChampionsCinematicService.isActive(jogador)) return;
        Vec3 origem = jogador.m_20299_(1f);
        Vec3 dir = jogador.m_20252_(1f);
        GarimpoMapa.Dados mapa = gj.frente.mapa;
        double cx, cy, cz, raioAlvo;
        // The Katchin is tested against katchinRaioGolpe with 1.5 extra reach, and a vein against
        // its radius plus 0.35. An out-of-range vein index is dropped.
        if (katchin) {
            if (mapa.katchin == null) return;
            cx = mapa.katchin.x();
            cy = mapa.katchin.y();
            cz = mapa.katchin.z();
            raioAlvo = mapa.katchinRaioGolpe;
        } else {
            if (alvo < 0 || alvo >= mapa.veios.size()) return;
            GarimpoMapa.Veio v = mapa.veios.get(alvo);
            cx = v.pos().x();
            cy = v.pos().y();
            cz = v.pos().z();
            raioAlvo = v.raio() + 0.35;
        }
        double alcance = e.cfg.alcance;
        // t is the distance along the look ray to the target sphere; a negative value means a miss
        // within reach.
        double t = GarimpoRegras.raioGolpe(origem.f_82479_, origem.f_82480_, origem.f_82481_,
                dir.f_82479_, dir.f_82480_, dir.f_82481_,
                cx, cy, cz, raioAlvo, alcance + (katchin ? 1.5 : 0.0));
        if (t < 0) return;
        Vec3 impacto = origem.m_82549_(dir.m_82490_(t));
        // A block between the eye and the impact point cancels the swing when its squared distance
        // plus 0.25 is below t². With t = 3, a block at 2.95 (8.70 + 0.25 < 9) blocks the swing,
        // but one at 2.96 does not.
        BlockHitResult ray = jogador.m_9236_().m_45547_(new ClipContext(origem, impacto,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, jogador));
        if (ray.m_6662_() == HitResult.Type.BLOCK && ray.m_82450_().m_82557_(origem) + 0.25 < t * t) return;
        // The cooldown restarts only on an accepted hit, so swings that miss do not delay the next
        // one.
        gj.ultimoGolpeMs = agora;
        if (katchin) gj.frente.golpearKatchin(gj, jogador, false, agora);
        else gj.frente.golpearVeio(gj, jogador, alvo, false, impacto, agora);
    }

    /**
     * Pushes inside players out of the Katchin until it is cracked. The radius is at least 4, and
     * the test uses a point 0.9 above the feet, subtracted again when the player is moved to the
     * exit point. A null exit means the player is already outside.
     */
    private static void foraDoKatchin(MinecraftServer server, GarimpoEvento e) {
        for (var entrada : e.jogadores.entrySet()) {
            GarimpoJogador gj = entrada.getValue();
            if (!gj.dentro() || gj.frente == null || gj.frente.katEstado == GarimpoTipos.KatchinEstado.RACHADO) continue;
            GarimpoMapa.Ponto k = gj.frente.mapa.katchin;
            if (k == null) continue;
            ServerPlayer jogador = server.m_6846_().m_11259_(entrada.getKey());
            if (jogador == null || jogador.m_5833_() || !naDimensao(jogador)) continue;
            double raio = Math.max(4.0, gj.frente.mapa.katchinRaio);
            double[] saida = GarimpoRegras.saidaKatchin(jogador.m_20185_(), jogador.m_20186_() + 0.9, jogador.m_20189_(),
                    k.x(), k.y(), k.z(), raio);
            if (saida == null) continue;
            jogador.m_183634_();
            jogador.m_6021_(saida[0], saida[1] - 0.9, saida[2]);
        }
    }

    /**
     * Scans every entity of the dimension each tick for non-healing ki projectiles whose owner is
     * an inside participant with the capsule allowing attacks and the ki cooldown elapsed.
     * Persistent tags mark each target already struck, so a projectile hits the Katchin at most
     * once and each vein at most once over its life.
     */
    private static void varrerKi(MinecraftServer server, GarimpoEvento e, long agora) {
        ServerLevel nivel = nivel(server);
        if (nivel == null) return;
        for (Entity entidade : nivel.m_8583_()) {
            if (!(entidade instanceof AbstractKiProjectile ataque) || ataque.isHeal()) continue;
            if (!(ataque.m_19749_() instanceof ServerPlayer atirador)) continue;
            GarimpoJogador gj = e.jogadores.get(atirador.m_20148_());
            if (gj == null || !gj.dentro() || gj.frente == null) continue;
            if (!CapsulaRegras.podeAtacar(gj.capsula)) continue;
            if (agora - gj.ultimoKiMs < e.cfg.kiRecargaMs) continue;
            GarimpoMapa.Dados mapa = gj.frente.mapa;
            Vec3 origem = new Vec3(ataque.f_19854_, ataque.f_19855_, ataque.f_19856_);
            // The swept segment runs from origem to the current position advanced by one step of
            // motion.
            Vec3 eixo = ataque.m_20182_().m_82549_(ataque.m_20184_()).m_82546_(origem);
            double compr = eixo.m_82553_();
            // A near-zero segment is skipped, since normalising it would divide by about zero.
            if (compr < 1.0e-4) continue;
            Vec3 dir = eixo.m_82490_(1.0 / compr);
            CompoundTag tags = ataque.getPersistentData();
            // The Katchin is tried first and only while ABERTO; a Katchin hit skips the veins for
            // this projectile this tick.
            if (gj.frente.katEstado == GarimpoTipos.KatchinEstado.ABERTO && mapa.katchin != null
                    && !tags.m_128471_("garimpoK")) {
                double t = GarimpoRegras.raioEsfera(origem.f_82479_, origem.f_82480_, origem.f_82481_,
                        dir.f_82479_, dir.f_82480_, dir.f_82481_,
                        mapa.katchin.x(), mapa.katchin.y(), mapa.katchin.z(), mapa.katchinRaioGolpe, compr + 1.0);
                if (t >= 0) {
                    tags.m_128379_("garimpoK", true);
                    gj.ultimoKiMs = agora;
                    gj.frente.golpearKatchin(gj, atirador, true, agora);
                    continue;
                }
            }
            // Only ATIVO veins are tested, and the loop stops at the first hit, so a projectile
            // strikes at most one vein per tick.
            for (GarimpoFrente.VeioSt vs : gj.frente.veios) {
                if (vs == null || vs.estado != GarimpoTipos.VeioEstado.ATIVO) continue;
                GarimpoMapa.Veio v = mapa.veios.get(vs.idx);
                if (tags.m_128471_("garimpoV" + vs.idx)) continue;
                double t = GarimpoRegras.raioEsfera(origem.f_82479_, origem.f_82480_, origem.f_82481_,
                        dir.f_82479_, dir.f_82480_, dir.f_82481_,
                        v.pos().x(), v.pos().y(), v.pos().z(), v.raio() + 0.5, compr + 0.5);
                if (t >= 0) {
                    tags.m_128379_("garimpoV" + vs.idx, true);
                    gj.ultimoKiMs = agora;
                    gj.frente.golpearVeio(gj, atirador, vs.idx, true, null, agora);
                    break;
                }
            }
        }
    }

    /**
     * Shows the radar of the portal whose level id matches the player's faixa for 600000 ms; if no
     * portal matches, nothing happens.
     */
    static void rota(ServerPlayer jogador) {
        GarimpoEvento e = ev;
        if (e == null) return;
        String atual = faixa(jogador);
        for (GarimpoPortal portal : e.portais) {
            if (portal.nivel.id.equals(atual)) {
                portal.radar(jogador, dimEspaco(), 600000L);
                return;
            }
        }
    }

    /**
     * Overwrites any previous anchor with the event id, the current dimension, the position and
     * the rotation.
     */
    static void gravarAncora(ServerPlayer jogador, String evento) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("evento", evento);
        tag.m_128359_("dim", jogador.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("x", jogador.m_20185_());
        tag.m_128347_("y", jogador.m_20186_());
        tag.m_128347_("z", jogador.m_20189_());
        tag.m_128350_("yaw", jogador.m_146908_());
        tag.m_128350_("pitch", jogador.m_146909_());
        jogador.getPersistentData().m_128365_(NBT, tag);
    }

    /**
     * Tries each destination in turn until a teleport succeeds. It clears the combat tag first,
     * and removes the anchor afterwards even when the last attempt fails.
     */
    static void voltarDaAncora(ServerPlayer jogador, GarimpoPortal portal) {
        MinecraftServer server = jogador.m_20194_();
        if (server == null) return;
        soltarMarcaPvp(jogador);
        CompoundTag tag = jogador.getPersistentData().m_128469_(NBT);
        boolean ok = false;
        // With a portal, the player lands 22 blocks out from it in space, at angle yaw + 90°,
        // facing yaw + 180°.
        if (portal != null) {
            ServerLevel orbital = espaco(server);
            double entrada = Math.toRadians(portal.yaw + 90.0f);
            if (orbital != null) {
                ok = EvJuntar.teleportar(jogador, orbital,
                        portal.x + Math.cos(entrada) * 22.0, portal.y,
                        portal.z + Math.sin(entrada) * 22.0, portal.yaw + 180.0f, 0.0f);
            }
        }
        // Next comes the stored dimension, skipped when it is the event dimension itself so a
        // player is never returned inside.
        if (!ok && tag.m_128441_("dim")) {
            ResourceLocation rl = ResourceLocation.m_135820_(tag.m_128461_("dim"));
            ServerLevel destino = rl == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, rl));
            if (destino != null && destino.m_46472_() != DIMENSAO) {
                ok = EvJuntar.teleportar(jogador, destino,
                        tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"),
                        tag.m_128457_("yaw"), tag.m_128457_("pitch"));
            }
        }
        // Then the orbit point of "dragonminez:earth" in space, used only when its squared length
        // exceeds 1.
        if (!ok) {
            ServerLevel orbital = espaco(server);
            Vec3 orbita = ChampionsCosmosService.pontoDeOrbita("dragonminez:earth");
            if (orbital != null && orbita != null && orbita.m_82556_() > 1.0) {
                ok = EvJuntar.teleportar(jogador, orbital,
                        orbita.f_82479_, orbita.f_82480_, orbita.f_82481_, jogador.m_146908_(), 0.0f);
            }
        }
        // Last resort: the spawn of the server's main level, centred on the block and one above
        // it.
        if (!ok) {
            ServerLevel hub = server.m_129783_();
            BlockPos spawn = hub.m_220360_();
            EvJuntar.teleportar(jogador, hub,
                    spawn.m_123341_() + 0.5, spawn.m_123342_() + 1, spawn.m_123343_() + 0.5, 0.0f, 0.0f);
        }
        jogador.getPersistentData().m_128473_(NBT);
        jogador.f_19789_ = 0.0f;
    }

    /**
     * Cached result of faixa, valid while ate is later than the current time.
     */
    private record Cache(int maestria, String faixa, long ate) {}

    /**
     * Computes the band from maestria and stats level over the active bands, and caches it for 30
     * s; a missing stats capability counts as level 0.
     */
    static String faixa(ServerPlayer jogador) {
        long agora = System.currentTimeMillis();
        Cache cache = CACHE.get(jogador.m_20148_());
        if (cache != null && cache.ate > agora) return cache.faixa;
        int maestria = GarimpoPagamento.maestria(jogador);
        long level = StatsProvider.get(StatsCapability.INSTANCE, jogador)
                .map(data -> data.getLevelLong()).orElse(0L);
        String id = GarimpoRegras.nivelDe(maestria, level, GarimpoConfig.faixasAtivas());
        CACHE.put(jogador.m_20148_(), new Cache(maestria, id, agora + 30_000L));
        return id;
    }

    /**
     * Calls faixa first so the cache is fresh, then reads maestria from it; 0 if no entry exists.
     */
    static int maestria(ServerPlayer jogador) {
        faixa(jogador);
        Cache cache = CACHE.get(jogador.m_20148_());
        return cache == null ? 0 : cache.maestria;
    }

    static void esquecerCache() {
        CACHE.clear();
    }

    /**
     * The clan wins over the party, and a player with neither gets a solo key. The prefixes keep
     * clan, party and player ids from ever comparing equal in recusar.
     */
    static String grupo(ServerPlayer jogador) {
        try {
            UUID clan = PlanetCore.clanOf(jogador);
            if (clan != null) return "c:" + clan;
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            UUID party = PartyManager.getPartyId(jogador);
            if (party != null) return "p:" + party;
        } catch (RuntimeException ignored) {
        }
        return "j:" + jogador.m_20148_();
    }

    /**
     * Returns "" on null or error, and recusar treats an empty IP as no match.
     */
    static String ip(ServerPlayer jogador) {
        try {
            String host = jogador.m_9239_();
            return host == null ? "" : host;
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Reads the first-played time through reflection when a Bukkit class is present; it returns 0
     * when the class is absent, the call fails, or the value is not a Long.
     */
    static long primeiroLogin(ServerPlayer jogador) {
        try {
            Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
            Object op = bukkit.getMethod("getOfflinePlayer", UUID.class).invoke(null, jogador.m_20148_());
            Object quando = op == null ? null : op.getClass().getMethod("getFirstPlayed").invoke(op);
            return quando instanceof Long l ? l : 0L;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return 0L;
        }
    }

    /**
     * Converts the tick counter at 50 ms per tick, with negatives treated as 0: 72000 ticks give
     * 3600000 ms.
     */
    static long jogadoMs(ServerPlayer jogador) {
        try {
            int ticks = jogador.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_));
            return Math.max(0, ticks) * 50L;
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    static boolean jaJogou(ServerPlayer jogador) {
        return GarimpoPagamento.visto(jogador.m_20148_());
    }

    static boolean carregandoKi(ServerPlayer jogador) {
        try {
            return StatsProvider.get(StatsCapability.INSTANCE, jogador)
                    .map(data -> data.getStatus().isChargingKi()).orElse(false);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean emCena(ServerPlayer jogador) {
        try {
            return ChampionsCinematicService.isActive(jogador);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean noSalao(ServerPlayer jogador) {
        try {
            return jogador != null && EntradaService.noSalao(jogador.m_20148_());
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Always removes the modifier first. When active it adds MULTIPLY_TOTAL −f, with f from the
     * event config or 0.35 when there is no event, so 0.35 leaves fly speed at ×0.65. The mob
     * effect is applied for 60 ticks without particles or icon, or removed when inactive, and the
     * attack lock follows the same flag.
     */
    static void lentidao(ServerPlayer jogador, boolean ativa) {
        try {
            var inst = jogador.m_21051_(EntityAttributes.FLY_SPEED.get());
            if (inst != null) {
                inst.m_22120_(MOD_VOO);
                GarimpoEvento e = ev;
                double f = e == null ? 0.35 : e.cfg.lentidao;
                if (ativa && f > 0) {
                    inst.m_22118_(new AttributeModifier(
                            MOD_VOO, "garimpo_capsula", -f,
                            AttributeModifier.Operation.MULTIPLY_TOTAL));
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (ativa) {
            jogador.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 60, 1, false, false, false));
        } else {
            jogador.m_21195_(MobEffects.f_19597_);
        }
        travaCarga(jogador, ativa);
    }

    /**
     * When ChampionsStagger reports true, the weapon-style data is sent to the player; errors are
     * logged only once, and damage stays refused by recusar regardless.
     */
    static void travaCarga(ServerPlayer jogador, boolean ativa) {
        if (jogador == null) return;
        try {
            if (ChampionsStagger.travarCarga(jogador, ativa)) ArmasEstilosJogador.enviar(jogador);
        } catch (RuntimeException | LinkageError e) {
            if (!travaFalhou) {
                travaFalhou = true;
                LOG.warn("Coleta: trava de ataque da cápsula falhou (o dano dele segue recusado na Coleta): {}", e.toString());
            }
        }
    }

    /**
     * Stops the flight boost by profile name. It adds the same 60-tick effect lentidao uses only
     * when the player does not already have it.
     */
    static void semBoost(ServerPlayer jogador) {
        try {
            ChampionsFlightApi.stopBoost(jogador.m_36316_().getName());
        } catch (RuntimeException | LinkageError ignored) {
        }
        if (!jogador.m_21023_(MobEffects.f_19597_)) {
            jogador.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 60, 1, false, false, false));
        }
    }
}
