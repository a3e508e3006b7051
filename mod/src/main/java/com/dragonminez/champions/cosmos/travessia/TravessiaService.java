/*
 * Runs the server side of the scenes played when a player leaves or lands on a cosmos body: it
 * opens a session, holds back the real teleport until the scene's trigger tick, performs or waits
 * for that teleport, then moves the player to a staging point for the closing phase and keeps them
 * there until that phase ends. Sessions live in SESSOES, one per player UUID, and passo advances
 * each of them once per server tick. The cosmos navigation code feeds them through
 * interceptarSaida, iniciarEntrada, seguraEntrada and viagemConcluida, and client packets reach
 * them through pular and inicioC. Sessions end through terminar, cancelar or remover. A
 * cancellation with a positive length records a refusal in RECUSAS. While a session is live, falls
 * and most damage are cancelled and tracking players receive view packets.
 */
package com.dragonminez.champions.cosmos.travessia;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.cosmos.ChampionsCosmosService;
import com.dragonminez.champions.cosmos.CosmosBodyDefinition;
import com.dragonminez.champions.cosmos.CosmosNavigationService;
import com.dragonminez.champions.cosmos.CosmosPlanetNames;
import com.dragonminez.champions.cosmos.CosmosSurfaceMode;
import com.dragonminez.champions.cosmos.PlanetVisualDefinition;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.network.TravessiaS2C;
import com.dragonminez.champions.prestige.PrestigeCinematicService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Governa as travessias: segura a entrada até o instante do teleporte, executa-o
 * e mantém o jogador preso enquanto a parte final da cena toca.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TravessiaService {

    /**
     * Global switch checked only by porqueNao, so turning it off refuses new scenes but leaves
     * running sessions to finish.
     */
    public static volatile boolean ATIVA = true;

    /**
     * Extra vetoes. If any predicate returns true, no scene starts. Because the list is
     * copy-on-write, predicates can be registered while porqueNao is iterating over it.
     */
    public static final List<Predicate<ServerPlayer>> BLOCKERS = new CopyOnWriteArrayList<>();

    /**
     * Speed thresholds for rapido, in blocks per tick: climb rate for an exit, closing rate toward
     * the body centre for an entry.
     */
    static final double RAPIDO_SAIDA = 1.2;
    static final double RAPIDO_ENTRADA = 1.5;

    /**
     * A displacement faster than this between samples is treated as a teleport rather than flight,
     * so it never selects the fast variant.
     */
    static final double RAPIDO_TELEPORTE = 64.0;

    /**
     * After the trigger tick, a session whose client has not reported the closing phase is
     * cancelled once this many more ticks pass.
     */
    static final int LIMITE_TICKS = 400;
    /**
     * Maximum ticks between the server staging the closing phase (faseC) and the client reporting
     * it started (inicioC).
     */
    static final int ESPERA_C_TICKS = 280;
    /**
     * 6000-tick refusal, used when the teleport itself failed or the pending entry disappeared.
     * RECUSA_CURTA (200 ticks) covers interruptions such as death, combat or errors.
     */
    static final int RECUSA_LONGA = 120 * 50;
    static final int RECUSA_CURTA = 200;
    /**
     * Slack of half a second after the closing phase ends. The same value also serves as a
     * vertical tolerance in blocks when checking the landing point.
     */
    static final double FIM_FOLGA = 0.5;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Session ids travel in every packet, so pular and inicioC calls carrying an older id are
     * ignored.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<UUID, Sessao> SESSOES = new HashMap<>();
    /**
     * Pruned every 200 server ticks in tick, once the expiry tick has passed.
     */
    private static final Map<UUID, TravessiaRecusa> RECUSAS = new HashMap<>();


    /**
     * Players currently inside moverCena's teleportTo, so teleportando can recognise moves made by
     * the scene itself.
     */
    private static final Set<UUID> MOVIMENTOS = new HashSet<>();

    /**
     * Body id of an entry scene that was cancelled while its cosmos entry was still pending. It
     * stops iniciarEntrada from replaying a scene for that same pending entry.
     */
    private static final Map<UUID, String> CONSUMIDAS = new HashMap<>();

    /**
     * Last four position samples per player, oldest first, filled by rastrear and read by rapido.
     */
    private static final Map<UUID, Amostra[]> RASTRO = new HashMap<>();

    /**
     * Lazily resolved handle to an optional external combat-tag check. marcaResolvida becomes true
     * after the first lookup attempt, whether or not the class was found.
     */
    private static volatile MethodHandle marcaCombate;

    private static volatile boolean marcaResolvida;

    private TravessiaService() {}

    public static boolean busy(Player p) {
        return p != null && SESSOES.containsKey(p.getUUID());
    }

    /**
     * Returns true when the caller should hold back its normal exit teleport because a scene owns
     * it. Any unfinished session swallows the call without checking the body. If creating the
     * session throws, the partial session is removed and the normal teleport goes ahead.
     */
    public static boolean interceptarSaida(ServerPlayer p, CosmosBodyDefinition def, boolean teleportedUp) {
        if (p == null || def == null) return false;
        Sessao s = SESSOES.get(p.getUUID());
        if (s != null) return !s.terminada;
        if (teleportedUp || !podeComecar(p, def, true)) return false;
        try {
            return comecar(p, def, true) != null;
        } catch (RuntimeException falha) {
            LOGGER.error("Travessia (saída) de {} não começou; segue o teleporte de sempre",
                    p.getGameProfile().getName(), falha);
            SESSOES.remove(p.getUUID());
            return false;
        }
    }

    /**
     * If the same body's entry is still pending after a cancelled scene, it returns without a new
     * scene. In any other case, the consumed mark is cleared and a normal start is attempted.
     */
    public static void iniciarEntrada(ServerPlayer p, CosmosBodyDefinition def) {
        if (p == null || def == null) return;

        String consumida = CONSUMIDAS.get(p.getUUID());
        if (consumida != null) {
            if (consumida.equals(def.id()) && ChampionsCosmosService.navigationEntryPending(p, def.id())) return;
            CONSUMIDAS.remove(p.getUUID());
        }
        if (SESSOES.containsKey(p.getUUID()) || !podeComecar(p, def, false)) return;

        CosmosSurfaceMode modo = def.surfaceMode();
        // Instance-cell surfaces get a scene only when the player is already an instance member.
        if (modo == CosmosSurfaceMode.INSTANCE_CELL || modo == CosmosSurfaceMode.DEDICATED_INSTANCE_CELL) {
            if (!ChampionsInstanceService.membership(p).isInstance()) return;
        }
        try {
            comecar(p, def, false);
        } catch (RuntimeException falha) {
            LOGGER.error("Travessia (entrada) de {} não começou; segue a entrada de sempre",
                    p.getGameProfile().getName(), falha);
            SESSOES.remove(p.getUUID());
        }
    }

    /**
     * Asked by the entry path whether to hold the teleport. It returns true until the trigger tick
     * or a skip, then sets liberada so viagemConcluida accepts the arrival. Example: with disparo
     * 40 and a start at clock 1000, it holds at 1030 and releases at 1040.
     */
    public static boolean seguraEntrada(ServerPlayer p, String id) {
        Sessao s = p == null ? null : SESSOES.get(p.getUUID());
        if (s == null || s.saida || s.terminada || !s.def.id().equals(id)) return false;
        if (s.pulou || s.agora() - s.inicio >= s.disparo) {
            s.liberada = true;
            return false;
        }
        return true;
    }

    public static boolean seguraNoLugar(ServerPlayer p) {
        Sessao s = p == null ? null : SESSOES.get(p.getUUID());
        // Only pre-teleport entry sessions that were not skipped pin the player in place.
        return s != null && !s.saida && !s.terminada && !s.pulou && !s.teleportou;
    }

    /**
     * Always clears the consumed mark. It cancels only a matching entry that has not teleported,
     * with no refusal and no settling. Through the three-argument cancelar, the pending entry and
     * the navigation stay untouched.
     */
    public static void cancelarEntrada(ServerPlayer p, String id) {
        Sessao s = SESSOES.get(p.getUUID());
        CONSUMIDAS.remove(p.getUUID());
        if (s == null || s.saida || s.teleportou || !s.def.id().equals(id)) return;
        cancelar(s, 0, false);
    }

    public static boolean teleportando(ServerPlayer p) {
        return p != null && MOVIMENTOS.contains(p.getUUID());
    }

    /**
     * A teleport not made by moverCena ends the session with no refusal. Moves made while movendo
     * is set are ignored.
     */
    public static void teleporteExterno(ServerPlayer p) {
        Sessao s = SESSOES.get(p.getUUID());
        if (s != null && !s.movendo) cancelar(s, 0, false);
        CONSUMIDAS.remove(p.getUUID());
    }

    /**
     * Accepts an arrival only for the matching session, direction and body. An exit must report
     * while orbit is still running (disparando); an entry must report after release (liberada).
     * The player must also already be in the destination dimension.
     */
    public static void viagemConcluida(ServerPlayer p, String id, boolean saida) {
        Sessao s = SESSOES.get(p.getUUID());
        if (s == null || s.terminada || s.teleportou || s.saida != saida || !s.def.id().equals(id)) return;
        if (saida ? !s.disparando : !s.liberada) return;
        String destino = saida ? ChampionsCosmosConfig.get().spaceDimension : s.def.dimension();
        if (!destino.equals(p.level().dimension().location().toString())) return;
        s.teleportou = true;
        // An entry arrival records the landing point and queues subir for the next passo, or for
        // pular.
        if (!saida) {
            s.pouso = p.position();
            s.aguardandoSubida = true;
        }
    }

    /**
     * Client skip. Before the trigger it fires at once; because pulou is set, disparar or subir
     * then finish the session without staging. After a teleport, an entry is first settled at its
     * landing point.
     */
    public static void pular(ServerPlayer p, long id) {
        Sessao s = SESSOES.get(p.getUUID());
        if (s == null || s.id != id || s.pulou || s.terminada) return;
        s.pulou = true;
        long agora = s.agora();
        try {
            if (!s.disparou) {
                disparar(s, agora);
                if (!s.terminada && s.aguardandoSubida) subir(s, agora);
            } else if (s.teleportou) {
                if (!s.saida) baixar(p, s);
                terminar(s);
            }
            // If an entry still has no teleport but the cosmos entry is pending, the scene alone
            // is dropped. The three-argument cancelar keeps the pending entry so it can still
            // complete.
            if (!s.terminada && !s.saida && !s.teleportou && ChampionsCosmosService.navigationEntryPending(p, s.def.id()))
                cancelar(s, 0, true);
        } catch (RuntimeException falha) {
            LOGGER.error("Travessia {}: pular falhou", s.id, falha);
            cancelar(s, RECUSA_CURTA);
        }
        // Once skipped, the session is no longer protected, so tracking players are told to stop
        // showing it even though it continues.
        if (!s.terminada) vistaFim(s);
    }

    /**
     * Accepted once, and only after the server has staged the closing phase. It starts the tc
     * clock used by passo to time sounds and the end.
     */
    public static void inicioC(ServerPlayer p, long id) {
        Sessao s = SESSOES.get(p.getUUID());
        if (s == null || s.id != id || s.terminada || s.faseC < 0 || s.inicioC >= 0) return;
        s.inicioC = s.agora();
        vista(s, null);
    }

    private static boolean podeComecar(ServerPlayer p, CosmosBodyDefinition def, boolean saida) {
        String porque = porqueNao(p, def, saida);
        if (porque != null && p != null && ChampionsCombatDebug.enabled())
            LOGGER.info("Travessia: sem cena para {} ({})", p.getGameProfile().getName(), porque);
        return porque == null;
    }

    /**
     * Returns the first reason a scene may not start, or null when one may. Refusals are matched
     * by body id and direction against the plain server tick count, the same count used to prune
     * them.
     */
    private static String porqueNao(ServerPlayer p, CosmosBodyDefinition def, boolean saida) {
        if (!ATIVA) return "desligada";
        if (p == null || p.hasDisconnected() || !p.isAlive() || p.isRemoved()) return "fora do jogo";
        if (p.isSpectator()) return "espectador";
        if (p.isPassenger()) return "montado";
        if (p.connection == null || p.connection.connection == null || p.connection.connection.channel() == null)
            return "sem rede";
        if (SESSOES.containsKey(p.getUUID())) return "já em cena";
        TravessiaRecusa recusa = RECUSAS.get(p.getUUID());
        if (recusa != null && recusa.bloqueia(def.id(), saida, p.server.getTickCount())) return "recusada há pouco";
        if (ChampionsCombatCoordinator.isBusy(p.getUUID())) return "em combate";
        if (marcadoEmCombate(p)) return "marca de combate PvP";
        if (FusionGhostCompat.isGhost(p) || FusionCinematicService.busy(p)) return "fusão";
        if (PrestigeCinematicService.busy(p)) return "prestígio";
        if (GalacticCinematicService.busy(p)) return "invasão galáctica";
        if (ChampionsCinematicService.isActive(p)) return "ultimate";
        if (SuperDashService.isActive(p)) return "super dash";
        if (DuelCinematicService.locked(p.getUUID())) return "duelo";
        if (StatsProvider.get(StatsCapability.INSTANCE, p)
                .map(d -> {
                    return !d.getStatus().isAlive();
                }).orElse(false)) return "morto (DMZ)";
        for (Predicate<ServerPlayer> b : BLOCKERS) if (b.test(p)) return "bloqueada";
        return null;
    }

    /**
     * A subset of the start checks, re-run every tick. A scene of one of these kinds starting
     * mid-session cancels this one.
     */
    private static boolean outraCena(ServerPlayer p) {
        return FusionCinematicService.busy(p) || PrestigeCinematicService.busy(p)
                || GalacticCinematicService.busy(p) || DuelCinematicService.locked(p.getUUID());
    }

    /**
     * The session is registered before anything is sent, so a later exception can be undone by the
     * caller removing the map entry.
     */
    private static Sessao comecar(ServerPlayer p, CosmosBodyDefinition def, boolean saida) {
        TravessiaTabelas.Sentido R = saida ? TravessiaTabelas.SAIDA : TravessiaTabelas.ENTRADA;
        boolean rapido = rapido(p, def, saida);
        double t0 = rapido ? R.t0Rapido() : 0.0;
        // Trigger delay in ticks from the table's teleport time, shortened by the fast offset.
        // Example: a teleport at 3.0 s with t0 1.0 gives round(2.0 × 20) = 40 ticks. Anything
        // negative is clamped to 0.
        int disparo = Math.max(0, (int) Math.round((R.teleporte() - t0) * 20.0));
        long agora = p.server.getTickCount();
        // Mixes the UUID's low bits with the start tick so the client's randomised details differ
        // per player and per attempt.
        int semente = (int) (p.getUUID().getLeastSignificantBits() ^ (agora * 2654435761L));

        // Picks the cutscene clock family. The start tick and every later agora() read the same
        // clock, so elapsed times stay consistent.
        boolean real = CutsceneClock.Family.TRAVESSIA.realTime();
        Sessao s = new Sessao(IDS.incrementAndGet(), p, saida, def, rapido, t0, disparo,
                CutsceneClock.ticks(p.server, real), semente, Mth.wrapDegrees(p.getYRot()), real);
        SESSOES.put(p.getUUID(), s);

        PlanetVisualDefinition visual = null;
        // A failed visual lookup is tolerated; the start packet then carries default seed, profile
        // and version values.
        try {
            visual = ChampionsCosmosService.visualDefinition(def.id(), p);
        } catch (RuntimeException ignored) {
        }
        s.vacuo = visual != null && visual.atmosphereStrength() < 0.05F;

        // A non-blank translation key is sent for the client to translate. Otherwise a plain name
        // from CosmosPlanetNames is sent, and the flag tells the client which one it got.
        boolean traduzivel = !def.translationKey().isBlank();
        String nome = traduzivel ? def.translationKey() : CosmosPlanetNames.of(def);
        String destino = saida ? ChampionsCosmosConfig.get().spaceDimension : def.dimension();

        // Time of day of the level being arrived at or left. An unknown dimension yields 6000.
        long hora = hora(saida ? p.serverLevel() : nivel(p.server, def.dimension()));
        NetworkHandler.sendToPlayer(
                TravessiaS2C.inicio(s.id, saida, rapido, s.vacuo, semente, def.id(), nome, traduzivel, destino,
                        visual == null ? 0L : visual.visualSeed(),
                        visual == null ? "ROCKY" : visual.visualProfile(),
                        visual == null ? 1 : visual.visualGenerationVersion(),
                        hora, s.yaw), p);
        vista(s, null);
        return s;
    }

    /**
     * Decides whether the player was already moving fast enough to start the scene part-way. It
     * compares the current position with the oldest sample taken in the current dimension.
     */
    private static boolean rapido(ServerPlayer p, CosmosBodyDefinition def, boolean saida) {
        Amostra[] r = RASTRO.get(p.getUUID());
        if (r == null) return false;
        Amostra antes = null;
        // Samples are stored oldest first, so the first match gives the longest span and a
        // steadier rate.
        for (Amostra a : r) {
            if (a != null && a.dim() == p.level().dimension()) {
                antes = a;
                break;
            }
        }
        long agora = relogioRastro(p.server);
        // No usable sample, for example just after a dimension change, or no elapsed ticks means
        // no fast start.
        if (antes == null || agora <= antes.tick()) return false;
        double ticks = (agora - antes.tick());
        Vec3 aqui = p.position();
        if (aqui.distanceTo(antes.p()) / ticks > RAPIDO_TELEPORTE) return false;
        if (saida)
            return (aqui.y - antes.p().y) / ticks > RAPIDO_SAIDA;
        Vec3 c = new Vec3(def.x(), def.y(), def.z());
        // Entry rate is how much closer the player got to the body centre per tick.
        return (antes.p().distanceTo(c) - aqui.distanceTo(c)) / ticks > RAPIDO_ENTRADA;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long agora = server.getTickCount();
        if (!SESSOES.isEmpty())
            for (Sessao s : List.copyOf(SESSOES.values())) {
                try {
                    passo(s, s.agora());
                } catch (RuntimeException falha) {
                    LOGGER.error("Travessia {} falhou; encerrando", s.id, falha);
                    cancelar(s, RECUSA_CURTA);
                }
            }
        rastrear(server, relogioRastro(server));
        if (agora % 200L == 0)
            RECUSAS.values().removeIf(v -> v.ate() <= agora);
    }

    /**
     * The order of checks matters: disconnection, then interruption, then the trigger, then the
     * arrival and rise, then closing-phase timing, then the timeouts.
     */
    private static void passo(Sessao s, long agora) {
        ServerPlayer p = s.player;
        // A disconnected player is dropped silently, since no packet can reach them.
        if (p.hasDisconnected() || p.isRemoved()) {
            remover(s);
            return;
        }
        if (!p.isAlive() || p.isSpectator() || ChampionsCombatCoordinator.isBusy(p.getUUID()) || outraCena(p)) {
            cancelar(s, RECUSA_CURTA);
            return;
        }
        // Reset each tick so the session never accumulates fall damage.
        p.fallDistance = 0f;

        long t = agora - s.inicio;

        // cena counts from t0, so a fast exit reaches the 0.8 s boost sound sooner.
        if (s.saida && !s.somImpulso && s.cena(agora) >= 0.8) {
            s.somImpulso = true;
            somParaQuemAssiste(p, "champions_explosion_pop", 0.9f, 0.7f);
        }

        // A PvP combat tag can abort the scene only before the teleport fires.
        if (!s.disparou && marcadoEmCombate(p)) {
            cancelar(s, RECUSA_CURTA);
            return;
        }

        // One tick of grace lets the navigation code register the pending entry. After that, an
        // entry with no pending entry and no arrival is refused for a long time.
        if (!s.saida && !s.disparou && t >= 1 && !s.teleportou && !ChampionsCosmosService.navigationEntryPending(p, s.def.id())) {
            cancelar(s, RECUSA_LONGA);
            return;
        }
        if (!s.disparou && t >= s.disparo) disparar(s, agora);
        if (s.terminada) return;

        if (entradaRecusada(s)) {
            cancelar(s, RECUSA_LONGA);
            return;
        }

        // Runs the rise queued by viagemConcluida, in the same tick the arrival was seen.
        if (s.aguardandoSubida) subir(s, agora);
        if (s.terminada) return;

        // Once the client reports the closing phase, timing follows tc, and the timeouts below no
        // longer apply.
        if (s.inicioC >= 0) {
            double tc = s.tc(agora);

            if (!s.saida) {
                // instantes (s) da chegada: freio em 0.45, pouso em 1.807
                if (!s.somFreio && tc >= 0.45) {
                    s.somFreio = true;
                    somParaQuemAssiste(p, "champions_explosion_pop", 0.8f, 0.85f);
                }
                if (!s.somPouso && tc >= 1.807) {
                    s.somPouso = true;
                    somParaQuemAssiste(p, "champions_ground_impact", 1.0f, 0.8f);
                }

                // Flight is switched off 0.05 s after the landing sound, at touchdown on the
                // client's timeline.
                if (!s.vooDesligado && tc >= 1.807 + 0.05) {
                    s.vooDesligado = true;
                    desligarVoo(p);
                }
            }
            // Ends at the table's closing-phase end plus FIM_FOLGA. Example: fimC 2.5 ends the
            // session once tc reaches 3.0.
            if (tc >= s.R().fimC() + FIM_FOLGA) terminar(s);
            return;
        }

        if (s.faseC >= 0 && agora - s.faseC > ESPERA_C_TICKS) {
            cancelar(s, RECUSA_CURTA);
            return;
        }

        if (t > s.disparo + LIMITE_TICKS) cancelar(s, RECUSA_CURTA);
    }

    /**
     * Fires the real teleport. An exit calls orbit and stages the player. An entry calls enter
     * and, if arrival is reported, waits for subir.
     */
    private static void disparar(Sessao s, long agora) {
        s.disparou = true;
        ServerPlayer p = s.player;

        if (s.saida) {
            // viagemConcluida accepts an exit arrival only while this flag is set, so teleportou
            // must become true during the orbit call itself.
            s.disparando = true;
            boolean ok;
            try {
                ok = ChampionsCosmosService.orbit(p, s.def.id());
            } finally {
                s.disparando = false;
            }
            // Either orbit failed or no arrival was reported during it.
            if (!ok || !s.teleportou) {
                cancelar(s, RECUSA_LONGA);
                return;
            }
            Vec3 q = p.position();
            Vec3 centro = new Vec3(s.def.x(), s.def.y(), s.def.z());
            // Outward direction from the body centre to the arrival point. A near-zero vector
            // falls back to straight up.
            Vec3 n = q.subtract(centro);
            n = n.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : n.normalize();
            s.q = q;
            s.n = n;

            // A skipped exit ends right after the teleport, with no closing staging.
            if (s.pulou) {
                terminar(s);
                return;
            }
            // Moves the player outward along n by the scene's initial radial offset. The client
            // gets q, n and the offset to frame the closing phase.
            double recuo = TravessiaPalco.saidaRadialC(0);
            Vec3 c0 = q.add(n.scale(recuo));
            if (!moverCena(s, c0, p.getYRot())) {
                cancelar(s, RECUSA_CURTA);
                return;
            }
            p.setDeltaMovement(Vec3.ZERO);
            p.fallDistance = 0f;
            // Stamps the server staging tick, which starts the ESPERA_C_TICKS window for the
            // client's inicioC.
            s.faseC = agora;
            NetworkHandler.sendToPlayer(
                    TravessiaS2C.faseC(s.id, true, q.x, q.y, q.z, n.x, n.y, n.z, recuo, s.yaw), p);
            vista(s, null);
        } else {
            if (s.teleportou) return;
            boolean ok = ChampionsCosmosService.enter(p, s.def.id());
            // enter may already have finished or cancelled the session, for example through a
            // reported arrival or a hook.
            if (s.terminada) return;
            // A false result with a still-pending entry keeps the session waiting. Only a result
            // with neither teleport nor pending entry is refused.
            if (!ok && !s.teleportou && !ChampionsCosmosService.navigationEntryPending(p, s.def.id()))
                cancelar(s, RECUSA_LONGA);
        }
    }

    /**
     * Lifts an arrived entry player into the air above the landing point so the closing phase can
     * bring them down. A skip ends the session instead.
     */
    private static void subir(Sessao s, long agora) {
        s.aguardandoSubida = false;
        ServerPlayer p = s.player;
        if (s.pulou) {
            terminar(s);
            return;
        }

        Vec3 pouso = s.pouso != null ? s.pouso : p.position();
        s.pouso = pouso;

        double H = alturaLivre(p.serverLevel(), pouso);
        s.altura = H;

        // A height of 0 leaves the player on the ground, and the client receives H = 0 with an
        // upward normal.
        if (H > 0 && !moverCena(s, pouso.add(0, H, 0), s.yaw)) {
            cancelar(s, RECUSA_CURTA);
            return;
        }
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0f;
        s.faseC = agora;
        NetworkHandler.sendToPlayer(
                TravessiaS2C.faseC(s.id, false, pouso.x, pouso.y, pouso.z, 0, 1, 0, H, s.yaw), p);
        vista(s, null);
    }

    /**
     * Scans the block column upward from the feet, up to 50 cells. Reaching the build limit counts
     * as fully clear. Example: feet at y 64 and the first solid block at dy 20 give livre 20 and H
     * = min(46, 17) = 17; with livre 10, H is 7, which is under 8, so 0.
     */
    static double alturaLivre(ServerLevel lv, Vec3 pouso) {
        double max = 46.0;
        int x = Mth.floor(pouso.x);
        int z = Mth.floor(pouso.z);
        int y0 = Mth.floor(pouso.y + 0.001);
        int livre = 0;
        for (int dy = 0; dy < (int) Math.ceil(max) + 4; dy++) {
            int y = y0 + dy;
            if (y >= lv.getMaxBuildHeight()) {
                livre = (int) Math.ceil(max) + 4;
                break;
            }
            BlockPos b = new BlockPos(x, y, z);
            if (!lv.getBlockState(b).getCollisionShape(lv, b).isEmpty()
                    || !lv.getFluidState(b).isEmpty()) {
                livre = dy;
                break;
            }
            livre = dy + 1;
        }
        double H = Math.min(max, livre - 3);

        // Also keeps the lifted point at least 4 blocks below the configured surface exit
        // altitude.
        H = Math.min(H, ChampionsCosmosConfig.get().surfaceExitAltitude - 4 - pouso.y);
        return H < 8 ? 0 : H;
    }

    /**
     * Brings an arrived entry player back to the landing point if they are more than FIM_FOLGA
     * above it, then stops motion. It acts only in the body's dimension.
     */
    private static void baixar(ServerPlayer p, Sessao s) {
        if (s.saida || !s.teleportou || s.pouso == null) return;
        if (!p.isAlive() || !p.level().dimension().location().toString().equals(s.def.dimension()))
            return;

        if (p.getY() > s.pouso.y + FIM_FOLGA) moverCena(s, s.pouso, p.getYRot());
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0f;

        if (!s.vooDesligado && nosPesDoPouso(p, s.pouso)) {
            s.vooDesligado = true;
            desligarVoo(p);
        }
    }

    /**
     * At the landing point means within 1 block horizontally and between 1 block below and
     * FIM_FOLGA above.
     */
    private static boolean nosPesDoPouso(ServerPlayer p, Vec3 pouso) {
        double dx = p.getX() - pouso.x;
        double dz = p.getZ() - pouso.z;
        double dy = p.getY() - pouso.y;
        return dx * dx + dz * dz <= 1.0 && dy <= FIM_FOLGA && dy >= -1.0;
    }

    /**
     * Acts only when the fly skill is active. Creative and spectator players keep their ability
     * flags. The sync packet updates the player and everyone tracking them.
     */
    private static void desligarVoo(ServerPlayer p) {
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(data -> {
            var fly = data.getSkills().getSkill("fly");
            if (fly == null || !fly.isActive()) return;
            fly.setActive(false);
            p.resetFallDistance();
            if (!p.isCreative() && !p.isSpectator()) {
                p.getAbilities().flying = false;
                p.getAbilities().mayfly = false;
                p.onUpdateAbilities();
            }
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    /**
     * The identity check makes repeated or stale calls no-ops. The false flag in fim marks a
     * normal end.
     */
    private static void terminar(Sessao s) {
        if (SESSOES.get(s.player.getUUID()) != s) return;
        SESSOES.remove(s.player.getUUID());
        s.terminada = true;
        if (!s.player.hasDisconnected()) NetworkHandler.sendToPlayer(TravessiaS2C.fim(s.id, false), s.player);
        vistaFim(s);
    }

    /**
     * movendo and MOVIMENTOS mark the move as the scene's own, so the dimension hook and
     * teleporteExterno ignore it. Only the call that added the UUID removes it, so a nested call
     * keeps the outer mark. Success requires the same level and a final position within 1 block of
     * the target.
     */
    private static boolean moverCena(Sessao s, Vec3 target, float yaw) {
        ServerPlayer p = s.player;
        ServerLevel level = p.serverLevel();
        s.movendo = true;
        boolean owner = MOVIMENTOS.add(p.getUUID());
        try {
            p.teleportTo(level, target.x, target.y, target.z, yaw, p.getXRot());
            return p.serverLevel() == level && p.position().distanceToSqr(target) < 1;
        } finally {
            s.movendo = false;
            if (owner) MOVIMENTOS.remove(p.getUUID());
        }
    }

    /**
     * Besides ending the scene, this always cancels the pending cosmos entry and the navigation,
     * even if the inner cancel throws.
     */
    private static void cancelar(Sessao s, int recusa) {
        if (SESSOES.get(s.player.getUUID()) != s) return;
        try {
            cancelar(s, recusa, true);
        } finally {
            ChampionsCosmosService.cancelPendingEntry(s.player);
            CosmosNavigationService.cancel(s.player);
        }
    }

    /**
     * assentar decides whether an arrived entry player is settled at the landing point.
     */
    private static void cancelar(Sessao s, int recusa, boolean assentar) {
        if (SESSOES.get(s.player.getUUID()) != s) return;
        SESSOES.remove(s.player.getUUID());
        s.terminada = true;
        ServerPlayer p = s.player;
        if (ChampionsCombatDebug.enabled()) {
            // In debug mode, logs the calling method and line to show which check cancelled the
            // session.
            String quem = StackWalker.getInstance().walk(f -> f.skip(1).findFirst()
                    .map(x -> x.getMethodName() + ":" + x.getLineNumber()).orElse("?"));
            LOGGER.info("Travessia {} cancelada por {} (recusa {} ticks): saida={} rapido={} t={} disparo={} "
                            + "disparou={} liberada={} teleportou={} pendente={} dim={}",
                    s.id, quem, recusa, s.saida, s.rapido, s.agora() - s.inicio, s.disparo, s.disparou,
                    s.liberada, s.teleportou, ChampionsCosmosService.navigationEntryPending(p, s.def.id()),
                    p.level().dimension().location());
        }
        // Only a positive length creates a refusal, which lasts until server tick count plus that
        // length.
        if (recusa > 0)
            RECUSAS.put(p.getUUID(), new TravessiaRecusa(s.def.id(), s.saida, (long) p.server.getTickCount() + recusa));
        if (!p.hasDisconnected() && assentar) baixar(p, s);
        if (!p.hasDisconnected()) NetworkHandler.sendToPlayer(TravessiaS2C.fim(s.id, true), p);
        // If an entry fired but has not arrived and the cosmos entry is still pending, the body is
        // marked consumed and the player sees an action-bar notice.
        if (assentar && s.disparou && !s.saida && !s.teleportou
                && ChampionsCosmosService.navigationEntryPending(p, s.def.id())) {
            CONSUMIDAS.put(p.getUUID(), s.def.id());
            if (!p.hasDisconnected() && p.isAlive())
                p.displayClientMessage(Component.translatable("dragonminez.cosmos.surface_preparing"), true);
        }
        vistaFim(s);
    }

    /**
     * Drops the session with no packets and no settling, for players already gone.
     */
    private static void remover(Sessao s) {
        if (SESSOES.get(s.player.getUUID()) == s) SESSOES.remove(s.player.getUUID());
        s.terminada = true;
    }

    /**
     * Sends elapsed scene ticks, counted from t0, and ticks since the closing phase began (-1 if
     * not begun). The packet goes to one new tracker, or to all trackers when para is null.
     */
    private static void vista(Sessao s, ServerPlayer para) {
        ServerPlayer p = s.player;
        long agora = s.agora();
        int decorrido = (int) Math.round(s.cena(agora) * 20.0);
        int decC = s.inicioC < 0 ? -1 : (int) (agora - s.inicioC);
        TravessiaS2C pkt = TravessiaS2C.vista(
                s.id, p.getId(), s.saida, s.rapido, s.vacuo, decorrido, decC);
        if (para != null) NetworkHandler.sendToPlayer(pkt, para);
        else NetworkHandler.sendToTrackingEntity(pkt, p);
    }

    /**
     * Errors are swallowed because this runs during logout and teardown paths.
     */
    private static void vistaFim(Sessao s) {
        try {
            NetworkHandler.sendToTrackingEntity(TravessiaS2C.vistaFim(s.id, s.player.getId()), s.player);
        } catch (RuntimeException ignored) {
        }
    }

    @SubscribeEvent
    public static void rastreando(PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer alvo) || !(e.getEntity() instanceof ServerPlayer quem)) return;
        Sessao s = SESSOES.get(alvo.getUUID());
        if (protege(s)) vista(s, quem);
    }

    private static void somParaQuemAssiste(ServerPlayer p, String id, float volume, float tom) {
        SoundEvent ev = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("dragonminez", id));
        if (ev == null) return;
        // Passing p as the source player excludes p from this broadcast. A missing sound id plays
        // nothing.
        p.level().playSound(p, p.getX(), p.getY() + 1.0, p.getZ(), ev, SoundSource.PLAYERS, volume, tom);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void dimensao(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Sessao s = SESSOES.get(p.getUUID());
        if (s == null || s.terminada) return;
        if (ChampionsCosmosService.internalTeleport(p) || s.movendo) return;
        teleporteExterno(p);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void semDano(LivingAttackEvent e) {
        if (e.getSource().getEntity() instanceof ServerPlayer origem && origem != e.getEntity()
                && protege(SESSOES.get(origem.getUUID()))) {
            e.setCanceled(true);
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (!protege(SESSOES.get(p.getUUID()))) return;
        if (e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        e.setCanceled(true);
    }

    private static boolean protege(Sessao s) {
        return s != null && !s.terminada && !s.pulou;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void semQueda(LivingFallEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !SESSOES.containsKey(p.getUUID())) return;
        e.setDistance(0);
        e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morte(LivingDeathEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        Sessao s = SESSOES.get(p.getUUID());
        if (s != null) cancelar(s, RECUSA_CURTA);
    }

    @SubscribeEvent
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        RASTRO.remove(p.getUUID());
        CONSUMIDAS.remove(p.getUUID());
        Sessao s = SESSOES.remove(p.getUUID());
        if (s == null) return;
        s.terminada = true;

        assentar(p, s);
        vistaFim(s);
    }

    /**
     * Uses setPos rather than a teleport, for logout and shutdown paths where no packets are
     * wanted.
     */
    private static void assentar(ServerPlayer p, Sessao s) {
        if (!s.saida && s.teleportou && s.pouso != null
                && p.level().dimension().location().toString().equals(s.def.dimension())
                && p.getY() > s.pouso.y + FIM_FOLGA)
            p.setPos(s.pouso.x, s.pouso.y, s.pouso.z);
        p.fallDistance = 0f;
    }

    @SubscribeEvent
    public static void parando(ServerStoppingEvent e) {
        for (Sessao s : List.copyOf(SESSOES.values())) assentar(s.player, s);
    }

    @SubscribeEvent
    public static void parou(ServerStoppedEvent e) {
        SESSOES.clear();
        RECUSAS.clear();
        RASTRO.clear();
        CONSUMIDAS.clear();
        MOVIMENTOS.clear();
    }

    private static long relogioRastro(MinecraftServer server) {

        // Uses the same clock family as sessions, so sample ticks and rapido's elapsed time agree.
        return CutsceneClock.ticks(server, CutsceneClock.Family.TRAVESSIA.realTime());
    }

    /**
     * Shifts each player's four slots left and writes the newest sample last. Slots stay null
     * until four ticks have been recorded.
     */
    private static void rastrear(MinecraftServer server, long agora) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Amostra[] r = RASTRO.computeIfAbsent(p.getUUID(), k -> new Amostra[4]);
            System.arraycopy(r, 1, r, 0, r.length - 1);
            r[r.length - 1] = new Amostra(p.position(), agora, p.level().dimension());
        }
    }

    private static ServerLevel nivel(MinecraftServer server, String id) {
        // An unparsable id or a missing server yields null.
        ResourceLocation rl = id == null ? null : ResourceLocation.tryParse(id);
        return server == null || rl == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    private static long hora(ServerLevel lv) {
        return lv == null ? 6000L : Math.floorMod(lv.getDayTime(), 24000L);
    }

    /**
     * An entry that was released but never arrived, and whose pending entry no longer exists, is
     * treated as refused.
     */
    private static boolean entradaRecusada(Sessao s) {
        return !s.saida && s.liberada && !s.teleportou && !s.terminada
                && !ChampionsCosmosService.navigationEntryPending(s.player, s.def.id());
    }

    /**
     * Resolves the optional combat-tag API once, with double-checked locking on the volatile flag.
     * A missing class, a missing method or any failure while calling it counts as not tagged.
     */
    static boolean marcadoEmCombate(ServerPlayer p) {
        if (p == null) return false;
        if (!marcaResolvida) {
            synchronized (TravessiaService.class) {
                if (!marcaResolvida) {
                    try {
                        Class<?> api = Class.forName("com.dbchampions.core.api.ChampionsCombatTagApi");
                        marcaCombate = MethodHandles.publicLookup()
                                .findStatic(api, "isTagged", MethodType.methodType(boolean.class, UUID.class));
                    } catch (ReflectiveOperationException | LinkageError ausente) {
                        marcaCombate = null;
                    }
                    marcaResolvida = true;
                }
            }
        }
        MethodHandle h = marcaCombate;
        if (h == null) return false;
        try {
            // invokeExact needs the exact (UUID)boolean type, which the boolean cast supplies.
            return (boolean) h.invokeExact(p.getUUID());
        } catch (Throwable falha) {
            return false;
        }
    }

    private record Amostra(Vec3 p, long tick, ResourceKey<Level> dim) {
    }

    /**
     * Mutable state of one scene, changed only from the service's static methods.
     */
    private static final class Sessao {
        final long id;
        final ServerPlayer player;
        final boolean saida;
        final CosmosBodyDefinition def;
        final boolean rapido;

        final double t0;
        final int disparo;
        final long inicio;
        final int semente;
        final float yaw;

        /**
         * Set as soon as the trigger runs, whether or not the teleport succeeded.
         */
        boolean disparou;

        boolean disparando;

        /**
         * liberada: the entry hold has been released. teleportou: the arrival report was accepted.
         */
        boolean liberada;
        boolean teleportou;

        /**
         * Set by an accepted entry arrival; consumed once by subir.
         */
        boolean aguardandoSubida;
        boolean pulou;
        boolean terminada;

        /**
         * True only inside moverCena, so this move is not taken for an outside teleport.
         */
        boolean movendo;

        /**
         * Each sound plays at most once per session.
         */
        boolean somImpulso;
        boolean somFreio;
        boolean somPouso;

        boolean vooDesligado;

        boolean vacuo;

        /**
         * Entry landing point, used by subir, baixar and assentar.
         */
        Vec3 pouso;

        /**
         * Exit arrival point and outward unit normal used to stage the closing phase.
         */
        Vec3 q;
        Vec3 n;

        /**
         * Lift height chosen by subir; -1 until then.
         */
        double altura = -1;
        /**
         * Clock tick when the server staged the closing phase; -1 until then.
         */
        long faseC = -1;
        /**
         * Clock tick when the client reported the closing phase start; -1 until then.
         */
        long inicioC = -1;

        final boolean real;

        Sessao(long id, ServerPlayer player, boolean saida, CosmosBodyDefinition def, boolean rapido,
               double t0, int disparo, long inicio, int semente, float yaw, boolean real) {
            this.id = id;
            this.player = player;
            this.saida = saida;
            this.def = def;
            this.rapido = rapido;
            this.t0 = t0;
            this.disparo = disparo;
            this.inicio = inicio;
            this.semente = semente;
            this.yaw = yaw;
            this.real = real;
        }

        long agora() {
            return CutsceneClock.ticks(player.server, real);
        }

        TravessiaTabelas.Sentido R() {
            return saida ? TravessiaTabelas.SAIDA : TravessiaTabelas.ENTRADA;
        }

        /**
         * Scene time in seconds, including the fast offset. Example: t0 1.0 and 30 ticks elapsed
         * give 2.5 s.
         */
        double cena(long agora) {
            return t0 + (agora - inicio) / 20.0;
        }

        /**
         * Seconds since the client reported the closing phase, or -1 before that report.
         */
        double tc(long agora) {
            return inicioC < 0 ? -1 : (agora - inicioC) / 20.0;
        }
    }
}
