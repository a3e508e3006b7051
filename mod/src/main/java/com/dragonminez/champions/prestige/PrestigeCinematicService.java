package com.dragonminez.champions.prestige;

import com.dragonminez.champions.combat.ChampionsCinematicService;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.combat.SuperDashService;
import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.duel.DuelCinematicService;
import com.dragonminez.champions.fight.finish.FinisherService;
import com.dragonminez.champions.fight.heavy.HeavyCine;
import com.dragonminez.champions.fight.pursuit.PursuitIntercept;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.zanzoken.ZanzokenDefense;
import com.dragonminez.champions.fusion.FusionCinematicService;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.galactic.cinematic.GalacticCinematicService;
import com.dragonminez.champions.network.PrestigeCinematicS2C;
import com.dragonminez.champions.prestige.client.PrestigeCinematicTimeline;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Cutscene de ascensão do Prestígio, conduzida pelo servidor.
 *
 * <p>Dura 260 ticks: trava o jogador no lugar, toca e corta os sons da linha do tempo,
 * dispara os marcos de renascimento e recompensa e cria os dois FX da ascensão.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class PrestigeCinematicService {

    /**
     * Predicados de bloqueio registrados por fora; qualquer um verdadeiro impede o início.
     */
    public static final List<Predicate<ServerPlayer>> BLOCKERS = new ArrayList<>();

    /**
     * Ganchos da cutscene. Chamado quando a ascensão chega ao renascimento.
     */
    public interface Callbacks {
        /**
         * onRebirth fires once, at cutscene tick 150 or on finishNow. onReward follows the same
         * rule at tick 218.
         */
        default void onRebirth(ServerPlayer player) {
        }

        /**
         * Chamado quando a recompensa é revelada.
         */
        default void onReward(ServerPlayer player) {
        }

        /**
         * Chamado ao encerrar: {@code true} = terminou, {@code false} = cancelada.
         */
        default void onEnd(ServerPlayer player, boolean completed) {
        }

        /**
         * Used when start gets null callbacks, so a session never holds null callbacks.
         */
        Callbacks NONE = new Callbacks() {
        };
    }

    /**
     * Cor usada quando não há recompensa definida (ARGB).
     */
    public static final int PENDING_COLOR = -10886;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Session ids start at 1 and only increase while the server runs.
     */
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * At most one session per player, since start refuses a busy player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private PrestigeCinematicService() {
    }

    // =====================  INÍCIO  =====================

    /**
     * Inicia a cutscene. {@code false} = bloqueado, e aí nada acontece.
     */
    public static boolean start(ServerPlayer player, Params params, @Nullable Callbacks callbacks) {
        if (!canStart(player)) return false;
        Session session = new Session(IDS.incrementAndGet(), player, params,
                callbacks == null ? Callbacks.NONE : callbacks);
        // Anchor and yaw are captured once. Hold, sound position, packets and both FX use them for
        // the whole cutscene.
        session.feet = ground(player);
        session.yaw = Mth.m_14177_(player.m_146908_());
        session.start = session.now();
        // force makes this first hold teleport the player even with no drift.
        hold(player, session.feet, session.yaw, true);
        SESSIONS.put(player.m_20148_(), session);

        // Phase 0 announces the start to the player and everyone tracking them.
        broadcast(session, 0);
        ServerLevel level = player.m_284548_();
        // Os dois FX nascem juntos, já no tick 0.
        session.fx.add(PrestigeFxEntity.spawn(level, session.feet, session.yaw,
                PrestigeFxEntity.ASCENSION, -1, player.m_19879_()));
        // The ascension FX gets color -1 and the reward FX gets rewardColor. Both carry the
        // player's entity id as owner.
        session.fx.add(PrestigeFxEntity.spawn(level, session.feet, session.yaw,
                PrestigeFxEntity.REWARD, rewardColor(params), player.m_19879_()));
        return true;
    }

    /**
     * Se o jogador pode entrar na cutscene agora.
     */
    public static boolean canStart(ServerPlayer player) {
        if (player.m_213877_() || !player.m_6084_()) return false;
        if (player.m_9232_()) return false;
        if (busy(player)) return false;
        // Fantasma de fusão ou cutscene de fusão em andamento.
        if (FusionGhostCompat.isGhost(player) || FusionCinematicService.busy(player)) return false;
        // Travessia em curso.
        if (TravessiaService.busy(player)) return false;
        // Cinemática de combate ou super dash ativos.
        if (ChampionsCinematicService.isActive(player) || SuperDashService.isActive(player)) return false;
        // Em luta, sem exceção.
        if (emLuta(player)) return false;
        // Cutscene de duelo em andamento.
        if (DuelCinematicService.locked(player.m_20148_())) return false;
        // Cutscene galáctica em andamento.
        if (GalacticCinematicService.busy(player)) return false;

        // External blockers run last, after every built-in check.
        for (Predicate<ServerPlayer> blocker : BLOCKERS) {
            if (blocker.test(player)) return false;
        }
        return true;
    }

    /**
     * Verifica todos os estados de combate: coordenador, grab, fluxo, finisher, heavy, pursuit,
     * zanzoken e lançamento. Em caso de falha na consulta, trata como em luta.
     */
    private static boolean emLuta(ServerPlayer player) {
        try {
            return ChampionsCombatCoordinator.isBusy(player.m_20148_())
                    || ChampionsCombatService.isGrabActive(player)
                    || ChampionsCombatService.isFlowActive(player)
                    || FinisherService.active(player)
                    || HeavyCine.active(player)
                    || PursuitIntercept.active(player)
                    || ZanzokenDefense.active(player)
                    || HitReactions.launched(player);
        } catch (RuntimeException falha) {
            // A failed lookup counts as fighting, so start is refused.
            return true;
        }
    }

    public static boolean busy(Player player) {
        return SESSIONS.containsKey(player.m_20148_());
    }

    /**
     * Sessão aberta. Hoje é o mesmo que {@link #busy}.
     */
    public static boolean locked(Player player) {
        return busy(player);
    }

    /**
     * Se o aura está aceso agora. É só uma função do tempo da cutscene.
     */
    public static boolean auraOn(Player player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) return false;
        long t = session.t();
        // Each window is [start, end) in cutscene ticks.
        for (int[] window : PrestigeCinematicTimeline.AURA_WINDOWS) {
            if (t >= window[0] && t < window[1]) return true;
        }
        return false;
    }

    /**
     * Encerra a cutscene já, disparando antes os marcos que ainda faltam, e remove os FX.
     */
    public static void finishNow(ServerPlayer player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        // Long.MAX_VALUE passes both thresholds, so whichever of onRebirth and onReward has not
        // fired runs now, in that order, before onEnd(true).
        milestones(session, Long.MAX_VALUE);
        session.fx.forEach(Entity::m_146870_);
        end(session, true);
    }

    // =====================  TICK  =====================

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || SESSIONS.isEmpty()) return;
        // end removes entries from SESSIONS during the loop, so it walks a copy.
        for (Session session : List.copyOf(SESSIONS.values())) {
            try {
                step(session);
            } catch (RuntimeException failure) {
                LOGGER.error("Prestige cinematic {} failed; ending it", session.id, failure);
                session.fx.forEach(Entity::m_146870_);
                end(session, false);
            }
        }
    }

    private static void step(Session session) {
        ServerPlayer p = session.player;
        // Jogador removido, morto, trocando de dimensão ou fantasma: cancela.
        if (p.m_213877_() || !p.m_6084_() || p.m_9232_() || FusionGhostCompat.isGhost(p)) {
            session.fx.forEach(Entity::m_146870_);
            end(session, false);
            return;
        }

        long t = session.t();
        // Runs every tick before the cues, keeping the player pinned to the anchor.
        hold(p, session.feet, session.yaw, false);

        // Janela half-open (antes, t]: cada cue toca uma vez, mesmo que o relógio pule ticks.
        long antes = session.ultimoT < 0 ? t - 1 : session.ultimoT;
        for (PrestigeCinematicTimeline.Cue cue : PrestigeCinematicTimeline.SOUNDS) {
            if ((int) cue.t() > antes && (int) cue.t() <= t) {
                play(session, cue.sound(), cue.volume());
            }
        }
        for (PrestigeCinematicTimeline.Stop stop : PrestigeCinematicTimeline.STOPS) {
            if ((int) stop.t() > antes && (int) stop.t() <= t) {
                stopSound(session, stop.sound());
            }
        }
        // Taking the max means a clock that reads lower than before gives an empty window next
        // step, so no cue is replayed.
        session.ultimoT = Math.max(antes, t);

        milestones(session, t);

        // Milestones run before this check, so a completed cutscene has always called onRebirth
        // and onReward before onEnd, even if the clock skipped past 150 and 218 in one step.
        if (t >= 260L) end(session, true);
    }

    private static void milestones(Session session, long t) {
        if (!session.rebirth && t >= 150L) {
            session.rebirth = true;
            call(session, "onRebirth", () -> session.callbacks.onRebirth(session.player));
        }
        if (!session.reward && t >= 218L) {
            session.reward = true;
            call(session, "onReward", () -> session.callbacks.onReward(session.player));
        }
    }

    /**
     * Hook failures are logged and swallowed, so a bad callback cannot stop a session from ending
     * or break the tick.
     */
    private static void call(Session session, String name, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            LOGGER.error("Prestige cinematic {}: {} failed", session.id, name, failure);
        }
    }

    private static void end(Session session, boolean completed) {
        // Only the call that actually removes this session goes on. A second end, say from death
        // and then the tick, returns here, so the phase packet and onEnd go out once.
        if (SESSIONS.remove(session.player.m_20148_()) != session) {
            return;
        }
        // Fase 1 = concluída, 2 = cancelada.
        broadcast(session, completed ? 1 : 2);
        call(session, "onEnd", () -> session.callbacks.onEnd(session.player, completed));
    }

    // =====================  POSIÇÃO  =====================

    private static Vec3 ground(ServerPlayer player) {
        // Anchor rule: the current position if on ground, else the first collider up to 6 blocks
        // below, else the current position when the ray misses.
        if (player.m_20096_()) return player.m_20182_();
        Vec3 from = player.m_20182_();
        BlockHitResult hit = player.m_9236_().m_45547_(
                new ClipContext(from, from.m_82520_(0, -6, 0),
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
        return hit.m_6662_() == HitResult.Type.MISS ? from : hit.m_82450_();
    }

    private static void hold(ServerPlayer player, Vec3 feet, float yaw, boolean force) {
        // 0.04 is a squared distance, about 0.2 blocks. Smaller drift is not teleported away,
        // while the calls below run on every hold regardless.
        if (force || player.m_20182_().m_82557_(feet) > 0.04D) {
            player.f_8906_.m_9774_(feet.f_82479_, feet.f_82480_, feet.f_82481_, yaw, 0.0F);
        }
        player.m_20256_(Vec3.f_82478_);
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_5618_(yaw);
        player.f_19789_ = 0.0F;
    }

    // =====================  SOUND / SYNC  =====================

    private static void play(Session session, String id, float volume) {
        SoundEvent sound = BuiltInRegistries.f_256894_.m_7745_(
                ResourceLocation.fromNamespaceAndPath("dragonminez", id));
        // An id with no registered sound is skipped.
        if (sound == null) return;
        // With a null player the sound goes to everyone in range, the owner included. It plays one
        // block above the anchor.
        session.player.m_9236_().m_6263_(null,
                session.feet.f_82479_, session.feet.f_82480_ + 1.0D, session.feet.f_82481_,
                sound, SoundSource.PLAYERS,
                volume, 1.0F);
    }

    /**
     * Corta, para o próprio jogador, o som que um cue ligou.
     */
    private static void stopSound(Session session, String id) {
        ClientboundStopSoundPacket pkt =
                new ClientboundStopSoundPacket(
                        ResourceLocation.fromNamespaceAndPath("dragonminez", id),
                        SoundSource.PLAYERS);
        // The stop packet goes only to this player. Others nearby who heard the sound from play
        // are not sent it.
        session.player.m_284548_().m_7726_().m_8394_(session.player, pkt);
    }

    /**
     * A null reward gives PENDING_COLOR. Otherwise the RGB gets full alpha, e.g. 0x33CC66 becomes
     * 0xFF33CC66.
     */
    private static int rewardColor(Params params) {
        // A cor da recompensa sempre leva alpha 0xFF.
        return params.reward() == null ? PENDING_COLOR : 0xFF000000 | params.reward().color();
    }

    private static void broadcast(Session session, int phase) {
        Reward reward = session.params.reward();
        // lostFraction is clamped to [0, 1], so 1.5 is sent as 1.0. With no reward the name key is
        // empty and the last flag is false.
        PrestigeCinematicS2C pkt = new PrestigeCinematicS2C(session.id, phase, session.player.m_19879_(),
                session.feet.f_82479_, session.feet.f_82480_, session.feet.f_82481_,
                session.yaw, session.params.level(),
                Mth.m_14036_(session.params.lostFraction(), 0.0F, 1.0F),
                reward == null ? "" : reward.nameKey(),
                rewardColor(session.params),
                reward != null);
        NetworkHandler.sendToTrackingEntityAndSelf(pkt, session.player);
    }

    // =====================  DETALHES  =====================

    /**
     * Enquanto a cutscene está ativa, o jogador não recebe dano.
     */
    @SubscribeEvent
    public static void noDamage(LivingAttackEvent event) {
        // Cancels every attack on a player with an open session, whatever the source.
        if (event.getEntity() instanceof Player player && locked(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Morte durante a cutscene: encerra como cancelada e remove os FX.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs at LOWEST priority and skips cancelled deaths, so a death another handler prevented
        // leaves the cutscene running.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            session.fx.forEach(Entity::m_146870_);
            end(session, false);
        }
    }

    /**
     * Logout no meio da cutscene: a sessão é por jogador, então basta derrubá-la.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        interrupt(event.getEntity());
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        interrupt(event.getEntity());
    }

    private static void interrupt(Player player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session != null) {
            session.fx.forEach(Entity::m_146870_);
            end(session, false);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Unlike other endings, no phase packet is sent and the FX are not removed. Only
        // onEnd(false) runs, then every session is dropped.
        for (Session session : List.copyOf(SESSIONS.values())) {
            // Servidor parou: cada sessão aberta recebe onEnd como cancelada.
            call(session, "onEnd", () -> session.callbacks.onEnd(session.player, false));
        }
        SESSIONS.clear();
    }

    /**
     * Recompensa mostrada na cutscene: chave de nome e cor RGB.
     */
    public record Reward(String nameKey, int color) {
    }

    public record Params(int level, float lostFraction, @Nullable Reward reward) {

        @Nullable
        public Reward reward() {
            return reward;
        }
    }

    private static final class Session {
        final long id;
        final ServerPlayer player;
        final Params params;
        final Callbacks callbacks;
        Vec3 feet;
        float yaw;
        long start;
        boolean rebirth;
        boolean reward;
        final List<PrestigeFxEntity> fx = new ArrayList<>();
        /**
         * Se a cutscene corre sobre o relógio real da família PRESTIGE.
         */
        final boolean real;
        /**
         * -1 means no step has run yet.
         */
        long ultimoT = -1L;

        Session(long id, ServerPlayer player, Params params, Callbacks callbacks) {
            this.id = id;
            this.player = player;
            this.params = params;
            this.callbacks = callbacks;
            // The clock family is read once, so a session keeps the same clock until it ends.
            this.real = CutsceneClock.Family.PRESTIGE.realTime();
        }

        long now() {
            return CutsceneClock.ticks(player.f_8924_, real);
        }

        long t() {
            return now() - start;
        }
    }
}
