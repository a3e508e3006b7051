/*
 * Runs the server side of the two fusion cutscenes, type 0 (the METAMORU dance) and type 1
 * (POTHALA earrings), from start to finished or cancelled fusion. A start method checks that
 * neither player is busy, builds a Session facing a shared yaw and registers it in ACTIVE and
 * under both player UUIDs in BY_PLAYER. Each server tick end, step advances every session on its
 * timeline: it plays sound cues, applies the fusion at the fuse tick and closes at the end.
 * Clients follow through broadcast packets whose phase is 0 start, 1 contact, 2 fused, 3 finish
 * and 4 cancel. Death, logout, dimension change and errors end a session early, finishing it if
 * fused and cancelling it otherwise.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.champions.cosmos.travessia.TravessiaService;
import com.dragonminez.champions.cutscene.CutsceneClock;
import com.dragonminez.champions.fusion.client.FusionCinematicTimelines;
import com.dragonminez.champions.network.FusionCinematicS2C;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.CuriosUtil;
import com.dragonminez.server.util.FusionLogic;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FusionCinematicService {
    public static final int POTARA_PULL_DELAY = 48;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final AtomicLong IDS = new AtomicLong();
    /**
     * Both players of a session map to the same Session object, so one lookup serves either player
     * and one close removes both.
     */
    private static final Map<UUID, Session> BY_PLAYER = new HashMap<>();
    private static final List<Session> ACTIVE = new ArrayList<>();
    private static final FusionCinematicTimelines.Timeline MET = FusionCinematicTimelines.METAMORU;
    private static final FusionCinematicTimelines.Timeline POT0 = FusionCinematicTimelines.POTARA_INICIO;
    private static final FusionCinematicTimelines.Timeline POT = FusionCinematicTimelines.POTARA;

    private FusionCinematicService() {}

    public static boolean busy(Player p) {
        return BY_PLAYER.containsKey(p.m_20148_());
    }

    /**
     * Aura windows in session ticks: metamoru before fusion lights both players for t 114 to 137,
     * after fusion only the leader for 156 to 238. Potara lights only the fused leader for 17 to
     * 77; before contact t is -1, so it stays off.
     */
    public static boolean auraOn(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) return false;
        long t = s.t();
        if (s.type == 0) {
            if (!s.fused) return t >= 114L && t < 138L;
            return p == s.leader && t >= 156L
                    && t <= 238L;
        }
        return s.fused && p == s.leader
                && t >= 17L && t <= 77L;
    }

    /**
     * Only unfused sessions lock players, and that lock is what the damage handler uses to cancel
     * attacks.
     */
    public static boolean locked(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        return s != null && !s.fused;
    }

    /**
     * Returns 0 when the head slot holds no pothala item; green is tested first because its id
     * also contains "pothala".
     */
    public static int earringColor(ServerPlayer p) {
        ItemStack head = CuriosUtil.getFirstStack(p, "head_tech");
        String id = head.m_41619_() ? "" : head.m_41720_().m_5524_();
        if (id.contains("green_pothala")) return 0xFF00B85A;
        return id.contains("pothala") ? 0xFFFFD72F : 0;
    }

    public static boolean startMetamoru(ServerPlayer leader, ServerPlayer partner,
                                        StatsData leaderStats, StatsData partnerStats) {
        if (busy(leader) || busy(partner)
                || TravessiaService.busy(leader) || TravessiaService.busy(partner)
                || FusionGhostCompat.blocks(leader, partner)
                || !FusionLogic.canMetamoru(leader, partner, leaderStats, partnerStats)) {
            return false;
        }
        Session s = new Session(IDS.incrementAndGet(), 0, leader, partner);
        Vec3 leaderPos = leader.m_20182_();
        Vec3 partnerPos = partner.m_20182_();
        Vec3 mid = leaderPos.m_82549_(partnerPos).m_82490_(0.5D);
        // Horizontal vector from leader to partner, with height ignored.
        Vec3 line = new Vec3(partnerPos.f_82479_ - leaderPos.f_82479_, 0.0D, partnerPos.f_82481_ - leaderPos.f_82481_);
        if (line.m_82556_() < 1.0E-4D) {
            // Players on the same spot: fall back to the leader's sideways direction.
            Vec3 look = leader.m_20154_();
            line = new Vec3(look.f_82481_, 0.0D, -look.f_82479_);
        }
        // Forward is perpendicular to the line joining the players, so both end up side by side
        // facing the same way.
        Vec3 fwd = new Vec3(-line.f_82481_, 0.0D, line.f_82479_).m_82541_();
        // Of the two perpendiculars, pick the one on the leader's side of where the leader looks.
        if (fwd.m_82526_(leader.m_20154_()) < 0.0D) fwd = fwd.m_82490_(-1.0D);
        // Converts the forward vector to a yaw: (0,0,1) gives atan2(0,1) = 0 degrees and (-1,0,0)
        // gives atan2(1,0) = 90 degrees.
        s.yaw = (float) Math.toDegrees(Math.atan2(-fwd.f_82479_, fwd.f_82481_));
        Vec3 right = new Vec3(-fwd.f_82481_, 0.0D, fwd.f_82479_);
        // Uses the higher of the two feet heights so neither slot is placed below a player
        // standing on higher ground.
        s.center = new Vec3(mid.f_82479_, Math.max(leaderPos.f_82480_, partnerPos.f_82480_), mid.f_82481_);
        // A negative projection of the leader's offset onto right puts the leader in the left
        // slot; place relies on this left/right split.
        boolean leaderOnLeft = leaderPos.m_82546_(mid).m_82526_(right) < 0.0D;
        s.left = leaderOnLeft ? leader : partner;
        s.right = leaderOnLeft ? partner : leader;
        s.start = s.now();
        s.name = FusionLogic.previewFusionName(leader, partner, "METAMORU");
        s.color = FusionLogic.previewAuraColor(leaderStats, partnerStats);
        // Clears any charge each player was building, so the locked cutscene does not carry it
        // through.
        for (ServerPlayer pl : List.of(leader, partner)) {
            StatsData d = pl == leader ? leaderStats : partnerStats;
            d.getResources().setActionCharge(0);
            d.getStatus().setActionCharging(false);
        }
        // Players are snapped into their slots before the session is registered and the start
        // packet goes out.
        place(s, true);
        open(s);
        broadcast(s, 0);
        s.fx = FusionFxEntity.spawn((ServerLevel) leader.m_9236_(), s.center, s.yaw, 0);
        return true;
    }

    private static void place(Session s, boolean force) {
        if (s.type != 0 || s.fused) return;
        // Rebuilds the same right vector as startMetamoru from the yaw alone: yaw 0 gives
        // (-1,0,0).
        Vec3 right = new Vec3(-Math.cos(Math.toRadians(s.yaw)), 0.0D, -Math.sin(Math.toRadians(s.yaw)));
        // Slots sit 1.1738 blocks on each side of the center, 2.3476 blocks apart.
        double off = 1.1738;
        for (ServerPlayer pl : List.of(s.left, s.right)) {
            hold(pl, s.center.m_82549_(right.m_82490_(pl == s.left ? -off : off)), s.yaw, force);
        }
    }

    private static void hold(ServerPlayer pl, Vec3 slot, float yaw, boolean force) {
        // Unless forced, teleport only when a player drifts more than 0.2 blocks (squared distance
        // 0.04), so small jitter does not send a correction every tick.
        if (force || pl.m_20182_().m_82557_(slot) > 0.04) {
            pl.f_8906_.m_9774_(slot.f_82479_, slot.f_82480_, slot.f_82481_, yaw, 0.0f);
        }
        // Every call zeroes motion, turns body and head to the yaw and clears fall buildup, even
        // when no teleport is sent.
        pl.m_20256_(Vec3.f_82478_);
        pl.m_146922_(yaw);
        pl.m_5616_(yaw);
        pl.m_5618_(yaw);
        pl.f_19789_ = 0.0f;
    }

    public static void startPotara(ServerPlayer leader, ServerPlayer partner) {
        // Gives no result: a busy or blocked pair silently starts nothing.
        if (busy(leader) || busy(partner) || FusionGhostCompat.blocks(leader, partner)) return;
        Session s = new Session(IDS.incrementAndGet(), 1, leader, partner);
        Vec3 leaderPos = leader.m_20182_();
        Vec3 partnerPos = partner.m_20182_();
        // Unlike metamoru, the center keeps the averaged height of both players.
        s.center = leaderPos.m_82549_(partnerPos).m_82490_(0.5D);
        Vec3 line = new Vec3(partnerPos.f_82479_ - leaderPos.f_82479_, 0.0D, partnerPos.f_82481_ - leaderPos.f_82481_);
        if (line.m_82556_() < 1.0E-4D) {
            Vec3 look = leader.m_20154_();
            line = new Vec3(look.f_82481_, 0.0D, -look.f_82479_);
        }
        Vec3 fwd = new Vec3(-line.f_82481_, 0.0D, line.f_82479_).m_82541_();
        Vec3 right = new Vec3(-fwd.f_82481_, 0.0D, fwd.f_82479_);
        // Flip forward and right when the leader sits on the positive-right side, so the leader
        // always takes the left slot.
        if (leaderPos.m_82546_(s.center).m_82526_(right) > 0.0D) {
            fwd = fwd.m_82490_(-1.0D);
            right = right.m_82490_(-1.0D);
        }
        s.yaw = (float) Math.toDegrees(Math.atan2(-fwd.f_82479_, fwd.f_82481_));
        s.left = leader;
        s.right = partner;
        s.start = s.now();
        s.earLeader = earringColor(leader);
        s.earPartner = earringColor(partner);
        StatsData leaderStats = data(leader);
        StatsData partnerStats = data(partner);
        s.name = FusionLogic.previewFusionName(leader, partner, "POTHALA");
        // Falls back to a fixed aura color when either stats capability is missing.
        s.color = leaderStats != null && partnerStats != null
                ? FusionLogic.previewAuraColor(leaderStats, partnerStats) : 0xFFFFE070;
        // Forced hold at each player's own spot only turns them to the yaw; they are not moved
        // together until contact.
        hold(leader, leader.m_20182_(), s.yaw, true);
        hold(partner, partner.m_20182_(), s.yaw, true);
        open(s);
        broadcast(s, 0);
    }

    public static boolean potaraPullReady(Player p) {
        Session s = BY_PLAYER.get(p.m_20148_());
        // True when there is no session or at least POTARA_PULL_DELAY ticks have passed since
        // start; e.g. 30 ticks in returns false.
        return s == null || s.now() - s.start >= POTARA_PULL_DELAY;
    }

    public static boolean potaraContact(ServerPlayer leader, ServerPlayer partner) {
        Session s = BY_PLAYER.get(leader.m_20148_());
        if (s == null || s.type != 1) return false;
        // Only the first contact counts; later calls return true without resetting the timeline.
        if (s.contact >= 0L) return true;
        s.contact = s.now();
        // Recenters on the players' positions at contact, which is where the effect spawns and the
        // later sounds play.
        s.center = leader.m_20182_().m_82549_(partner.m_20182_()).m_82490_(0.5D);
        broadcast(s, 1);
        // Effect variant 2 when the leader wears the green earring, 1 otherwise; metamoru uses 0.
        s.fx = FusionFxEntity.spawn((ServerLevel) leader.m_9236_(), s.center, s.yaw,
                s.earLeader == 0xFF00B85A ? 2 : 1);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        // Iterates a copy because step can close sessions and so remove them from ACTIVE mid-loop.
        for (Session s : List.copyOf(ACTIVE)) {
            try {
                step(s);
            } catch (RuntimeException failure) {
                LOGGER.error("Fusion cinematic {} failed; ending it", s.id, failure);
                // A failing session keeps a completed fusion and cancels an incomplete one; if
                // that also throws, close still unregisters it so it cannot fail again each tick.
                try {
                    if (s.fused) finish(s);
                    else cancel(s);
                } catch (RuntimeException ignored) {
                    close(s);
                }
            }
        }
    }

    private static void step(Session s) {
        // Validity is checked only until fusion; after that the players stay bound by the applied
        // fusion, not by distance.
        if (!s.fused && !valid(s)) {
            cancel(s);
            return;
        }
        if (s.type == 0) {
            long t = s.t();
            // Re-seats both players each tick; place does nothing once fused.
            place(s, false);
            s.somAntes = sounds(s, MET.sounds(), s.somAntes, t);
            if (!s.fused && t >= MET.fuseTick()) fuse(s);
            // Checked after fuse so that, if fusion and end fall on the same tick, the fusion is
            // still applied first.
            if (t >= MET.duration()) finish(s);
        } else if (s.contact < 0L) {
            // Before contact, potara runs its own intro timeline counted from start, since t() is
            // -1 until contact.
            long t0 = s.now() - s.start;
            s.somAntes0 = sounds(s, POT0.sounds(), s.somAntes0, t0);
            if (t0 < POTARA_PULL_DELAY) {
                for (ServerPlayer pl : List.of(s.leader, s.partner)) {
                    pl.m_146922_(s.yaw);
                    pl.m_5616_(s.yaw);
                    pl.m_5618_(s.yaw);
                }
            }
            // No contact within 268 ticks of start cancels the attempt.
            if (t0 > 268L) cancel(s);
        } else {
            long t = s.t();
            s.somAntes = sounds(s, POT.sounds(), s.somAntes, t);
            if (!s.fused && t >= POT.fuseTick()) fuse(s);
            if (t >= POT.duration()) finish(s);
        }
    }

    private static boolean valid(Session s) {
        for (ServerPlayer pl : List.of(s.leader, s.partner)) {
            if (pl.m_213877_() || !pl.m_6084_() || pl.m_9232_() || pl.m_9236_() != s.leader.m_9236_()
                    || FusionGhostCompat.isGhost(pl)) return false;
        }
        // Both players must also stay under 32 blocks apart.
        return s.leader.m_20270_(s.partner) < 32.0f;
    }

    private static void fuse(Session s) {
        StatsData l = data(s.leader), p = data(s.partner);
        // Missing stats on either side cancels instead of fusing.
        if (l == null || p == null) {
            cancel(s);
            return;
        }
        // The leader is moved to the center first, so the fused body appears at the middle of the
        // cutscene.
        s.leader.f_8906_.m_9774_(s.center.f_82479_, s.center.f_82480_, s.center.f_82481_, s.yaw, 0.0f);
        s.leader.m_20256_(Vec3.f_82478_);
        boolean ok = s.type == 0
                ? FusionLogic.applyMetamoru(s.leader, s.partner, l, p)
                : FusionLogic.applyPothala(s.leader, s.partner, l, p);
        if (!ok) {
            cancel(s);
            return;
        }
        s.fused = true;
        // Replaces the preview name with the name the applied fusion actually stored.
        s.name = l.getStatus().getFusionName();
        broadcast(s, 2);
    }

    private static void finish(Session s) {
        // Finish leaves the effect entity in place; only cancel discards it.
        broadcast(s, 3);
        close(s);
    }

    private static void cancel(Session s) {
        broadcast(s, 4);
        if (s.fx != null) s.fx.m_146870_();
        close(s);
    }

    // Plays every cue passed since the last call and returns the new high-water tick.
    private static long sounds(Session s, FusionCinematicTimelines.Cue[] cues, long antes, long t) {
        // On the first call the high-water mark starts at t - 1, so only cues at exactly t play
        // and cues before the session joined are skipped. E.g. antes 10 and t 12 play cues at 11
        // and 12 but not at 10.
        long de = antes == Long.MIN_VALUE ? t - 1L : antes;
        for (FusionCinematicTimelines.Cue c : cues) {
            if ((int) c.t() > de && (int) c.t() <= t) play(s, c.sound());
        }
        // Taking the max keeps the mark from moving back, so a clock that drops back never replays
        // cues.
        return Math.max(de, t);
    }

    private static void play(Session s, String id) {
        SoundEvent ev = BuiltInRegistries.f_256894_.m_7745_(ResourceLocation.fromNamespaceAndPath("dragonminez", id));
        // Ids with no registered sound are skipped silently.
        if (ev == null) return;
        // Before potara contact the players are apart, so each hears the cue at their own
        // position; otherwise one louder sound plays at the center.
        if (s.type == 1 && s.contact < 0L) {
            for (ServerPlayer pl : List.of(s.leader, s.partner)) {
                pl.m_9236_().m_6263_(null, pl.m_20185_(), pl.m_20186_() + 1.0D, pl.m_20189_(), ev,
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return;
        }
        s.leader.m_9236_().m_6263_(null, s.center.f_82479_, s.center.f_82480_ + 1.0D, s.center.f_82481_, ev,
                SoundSource.PLAYERS, 1.2f, 1.0f);
    }

    private static void broadcast(Session s, int phase) {
        FusionCinematicS2C pkt = new FusionCinematicS2C(s.id, s.type, phase,
                s.left.m_19879_(), s.right.m_19879_(), s.leader.m_19879_(),
                s.center.f_82479_, s.center.f_82480_, s.center.f_82481_, s.yaw,
                s.name == null ? "" : s.name, s.color, s.earLeader, s.earPartner);
        // Sent around both players so viewers tracking either one receive it.
        NetworkHandler.sendToTrackingEntityAndSelf(pkt, s.leader);
        NetworkHandler.sendToTrackingEntityAndSelf(pkt, s.partner);
    }

    private static void open(Session s) {
        ACTIVE.add(s);
        BY_PLAYER.put(s.leader.m_20148_(), s);
        BY_PLAYER.put(s.partner.m_20148_(), s);
    }

    private static void close(Session s) {
        ACTIVE.remove(s);
        BY_PLAYER.remove(s.leader.m_20148_());
        BY_PLAYER.remove(s.partner.m_20148_());
    }

    private static StatsData data(ServerPlayer p) {
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    @SubscribeEvent
    public static void noDamage(LivingAttackEvent e) {
        if (e.getEntity() instanceof Player p && locked(p)) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent e) {
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        Session s = BY_PLAYER.get(p.m_20148_());
        if (s == null) return;
        if (s.fused) finish(s);
        else cancel(s);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        Session s = BY_PLAYER.get(e.getEntity().m_20148_());
        if (s != null) {
            if (s.fused) finish(s);
            else cancel(s);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        Session s = BY_PLAYER.get(e.getEntity().m_20148_());
        if (s != null) {
            if (s.fused) finish(s);
            else cancel(s);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        ACTIVE.clear();
        BY_PLAYER.clear();
    }

    private static final class Session {
        final long id;
        final int type;
        final ServerPlayer leader;
        final ServerPlayer partner;
        /**
         * Fixed at creation, so a session keeps one clock mode for its whole life.
         */
        final boolean real = CutsceneClock.Family.FUSION.realTime();
        ServerPlayer left;
        ServerPlayer right;
        Vec3 center;
        float yaw;
        long start;
        /**
         * -1 marks "no potara contact yet"; metamoru never sets it.
         */
        long contact = -1L;
        boolean fused;
        String name;
        int color;
        int earLeader;
        int earPartner;
        FusionFxEntity fx;
        /**
         * Long.MIN_VALUE marks "no sound call yet"; somAntes tracks the main timeline and
         * somAntes0 the potara intro.
         */
        long somAntes = Long.MIN_VALUE;
        long somAntes0 = Long.MIN_VALUE;

        Session(long id, int type, ServerPlayer leader, ServerPlayer partner) {
            this.id = id;
            this.type = type;
            this.leader = leader;
            this.partner = partner;
        }

        /**
         * All session ticks come from CutsceneClock, so start, contact and t() share one time
         * base.
         */
        long now() {
            return CutsceneClock.ticks(leader.f_8924_, real);
        }

        // Metamoru counts from the start; potara from contact, -1 before it.
        long t() {
            return type == 0 ? now() - start
                    : contact < 0L ? -1L : now() - contact;
        }
    }
}
