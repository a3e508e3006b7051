package com.dragonminez.champions.combat;

import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.FlowPresentationS2C;
import com.dragonminez.common.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side presentation for Combo Flow: streams every choreography beat to nearby players as a
 * small {@link FlowPresentationS2C}, judges perfect claims, decides the finisher launch vector,
 * grants a short fall-damage immunity after a finisher and reports the launched victim's impact.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FlowPresentation {

    private FlowPresentation() { }

    /* ───── Playback session state ───── */

    public static final class Track {
        /**
         * Per-session playback state; one Track follows one attacker and victim pair from START to
         * END or CANCEL.
         */
        final UUID session;
        final int attackerId, victimId;
        Vec3 axis = new Vec3(0, 0, 1);      // last non-degenerate axis passed to arrive
        long arrivedAt = -1;
        /**
         * Raised for every packet except START, so START always carries serial 0 and the first
         * later packet carries 1.
         */
        int serial;

        // The beat whose hit is due, and the tick it becomes due (-1 when none is pending).
        int pendingBeat;
        long pendingAt = -1;

        // Perfect tracking per beat (index 1-6).
        final boolean[] claimed = new boolean[7];
        final boolean[] perfect = new boolean[7];

        int finisher;  // index into FlowTimelines.FINISHERS
        boolean finisherLocked;

        Track(UUID session, int attackerId, int victimId) {
            this.session = session;
            this.attackerId = attackerId;
            this.victimId = victimId;
        }

        public int finisher() {
            return finisher;
        }

        /**
         * With lightsOnly only beats 1-5 count, otherwise beat 6 too. For perfects on beats 1, 3
         * and 6 this gives 2 and 3.
         */
        int perfects(boolean lightsOnly) {
            int n = 0;
            for (int b = 1; b <= (lightsOnly ? 5 : 6); b++) if (perfect[b]) n++;
            return n;
        }
    }

    /* ───── Server-side tracking ───── */

    private record Fall(long until, ResourceKey<Level> dimension) { }

    private record Flight(UUID session, int attackerId, int victimId, ResourceKey<Level> dimension,
            long launchedAt, int serial) { }

    /**
     * Both maps are keyed by victim UUID, so a later launch of the same victim replaces its
     * earlier entry. They are static, so they are cleared when the server stops.
     */
    private static final Map<UUID, Fall> FALL_IMMUNE = new HashMap<>();
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();

    /* ───── Session lifecycle ───── */

    public static Track start(LivingEntity attacker, LivingEntity victim, UUID session) {
        // START never raises the serial, so the next packet still carries 1.
        Track t = new Track(session, attacker.m_19879_(), victim.m_19879_());
        send(attacker, victim, packet(t, FlowPresentationS2C.Event.START, 0, 0,
                attacker.m_20182_(), attacker.m_146908_()));
        return t;
    }

    /** ARRIVE beat: records the arrival tick, keeps the given axis unless it is near zero, and sends
     *  ARRIVE at the victim's position facing along the axis. */
    public static void arrive(Track t, LivingEntity attacker, LivingEntity victim, Vec3 axis, long now) {
        if (t == null) return;
        // A near-zero axis is ignored and the previous one is kept, starting from +Z.
        if (axis != null && axis.m_82556_() > 1.0E-6) t.axis = axis;
        t.arrivedAt = now;
        // Yaw is atan2(-x, z) in degrees: axis (0,0,1) gives 0 and axis (-1,0,0) gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-t.axis.f_82479_, t.axis.f_82481_));
        send(attacker, victim, packet(t, FlowPresentationS2C.Event.ARRIVE, 0, 0, victim.m_20182_(), yaw));
    }

    /* ───── Choreography beats ───── */

    /** Sends the BEAT now and arms its hit to become due two ticks later. */
    public static void beat(Track t, LivingEntity attacker, LivingEntity victim, int beat, long now) {
        if (t == null) return;
        // A beat not yet collected by dueHit is overwritten here, so its hit never comes due.
        t.pendingBeat = beat;
        t.pendingAt = now + 2;
        // Beat is clamped into 1-5 for the station lookup, so beat 6 uses station 5 and 0 or below
        // uses station 1.
        FlowTimelines.Station s = FlowTimelines.STATIONS[Math.max(0, Math.min(4, beat - 1))];
        double dy = attacker.m_20186_() - victim.m_20186_();
        // Two level bands: 0 = authored station, 1 = level variant when the actual height difference
        // clearly departs from a non-trivial authored altitude.
        int nivel = FlowTeleportPolicy.levelVariant(s.alt(), dy) ? 1 : 0;
        send(attacker, victim, packet(t, FlowPresentationS2C.Event.BEAT, beat, nivel,
                attacker.m_20182_(), attacker.m_146908_()));
    }

    /** The beat id whose hit is due now (two ticks after its BEAT), if any; clears it once returned. */
    public static int dueHit(Track t, long now) {
        // 0 means no hit, since beat ids start at 1. A late call still returns the beat, but only
        // once.
        if (t == null || t.pendingAt < 0 || now < t.pendingAt) return 0;
        t.pendingAt = -1;
        return t.pendingBeat;
    }

    /** Send the HIT cue for a beat (not a FINISH: only the real close sends that). */
    public static void hit(Track t, LivingEntity attacker, LivingEntity victim, int beat) {
        if (t != null) send(attacker, victim, packet(t, FlowPresentationS2C.Event.HIT, beat, 0,
                Vec3.f_82478_, 0f));
    }

    /**
     * Lifts the anchor 0.9 blocks when the victim's box, moved there, stays below the build limit and
     * collides with nothing; otherwise keeps the anchor unchanged.
     */
    public static Vec3 liftedAnchor(net.minecraft.server.level.ServerLevel level,
                                    LivingEntity victim, Vec3 anchor) {
        if (level == null || victim == null || anchor == null) return anchor;
        Vec3 up = anchor.m_82520_(0.0, 0.9, 0.0);
        // The offset is the lift target minus the victim's position, so the moved box sits where
        // the victim would stand.
        net.minecraft.world.phys.AABB moved = victim.m_20191_()
                .m_82383_(up.m_82546_(victim.m_20182_()));
        return moved.f_82292_ < level.m_151558_() && level.m_45756_(victim, moved) ? up : anchor;
    }

    /**
     * Perfect judgement for a client claim encoded as {@code beat * 100 + 50 + offset}. Each beat can be
     * claimed once and only inside its window; a claim close enough marks the beat perfect and sends the
     * PERFECT cue immediately.
     */
    public static void claim(Track t, LivingEntity attacker, LivingEntity victim, int value, long now) {
        if (t == null || t.arrivedAt < 0) return;
        // Example: 352 decodes to beat 3 with offset +2, and 312 to beat 3 with offset -38.
        int beat = value / 100;
        int quarter = (value % 100) - 50;
        // Out-of-range and already claimed beats are ignored without any reply.
        if (beat < 1 || beat > 6 || t.claimed[beat]) return;
        long since = now - t.arrivedAt;
        // The claim window, measured from arrival.
        long opens = beat <= 5 ? (beat - 1) * 5L - 1 : 25L;
        long closes = beat <= 5 ? FlowTimelines.contactTick(beat) + 8 : 31L;
        if (since < opens || since > closes) return;
        // A claim inside the window uses the beat's single attempt even when it is not perfect.
        // Claims outside the window leave the attempt unused.
        t.claimed[beat] = true;
        // Perfect only when the offset, scaled by a quarter, is at most 1.5.
        if (Math.abs(quarter) * 0.25F <= 1.5F) {
            t.perfect[beat] = true;
            LinhagemServico.flowPerfeito(attacker, victim, beat);
            send(attacker, victim, packet(t, FlowPresentationS2C.Event.PERFECT, beat, 0,
                    Vec3.f_82478_, 0f));
        }
    }

    /* ───── Finisher selection ───── */

    public static void choose(Track t, int value) {
        // Once finish has locked the selection, later choices are dropped. Out-of-range values are
        // dropped too, so finisher always stays a valid index.
        if (t == null || t.finisherLocked) return;
        if (value < 0 || value >= FlowTimelines.FINISHERS.length) return;
        t.finisher = value;
    }

    public static FlowTimelines.Finisher finisher(Track t) {
        // A null track falls back to finisher 0.
        return FlowTimelines.FINISHERS[t == null ? 0 : t.finisher];
    }

    /** The close shown at the finisher: send FINISH with the chosen id and LOCK the selection. */
    public static void finish(Track t, LivingEntity attacker, LivingEntity victim) {
        if (t == null) return;
        // Locked before FINISH is built, so the id announced here is the one END later reports.
        t.finisherLocked = true;
        FlowTimelines.Finisher f = finisher(t);
        double dy = attacker.m_20186_() - victim.m_20186_();
        int nivel = FlowTeleportPolicy.levelVariant(f.alt(), dy) ? 1 : 0;
        send(attacker, victim, packet(t, FlowPresentationS2C.Event.FINISH, t.finisher, nivel,
                attacker.m_20182_(), attacker.m_146908_()));
    }

    /** For the finisher, rescales the damage ratio by the perfect-count factor; otherwise unchanged. */
    public static double damageRatio(Track t, boolean finisher, double ratio) {
        if (t == null || !finisher) return ratio;
        // The ratio is read relative to 0.20: a ratio of 0.20 returns the finalRatio factor
        // itself, and 0.10 returns half of it.
        return (ratio / 0.20) * FlowTimelines.finalRatio(t.perfects(true), t.perfects(false));
    }

    /** Finisher launch impulse: horizontally away from the attacker (falling back to the reversed
     *  axis, or the attacker's look without a track), scaled by the finisher's horizontal launch, plus
     *  its vertical launch. */
    public static Vec3 launch(Track t, LivingEntity attacker, LivingEntity victim) {
        FlowTimelines.Finisher f = finisher(t);
        Vec3 away = CosmosEntityGeometry.delta(attacker, victim);
        away = new Vec3(away.f_82479_, 0, away.f_82481_);
        // Used when attacker and victim are stacked vertically and the horizontal delta vanishes.
        if (away.m_82556_() < 1.0E-6) away = t == null ? attacker.m_20154_() : t.axis.m_82548_();
        // Flattened again because the look-vector fallback can carry a vertical part.
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        return away.m_82490_(f.launchH()).m_82520_(0.0, f.launchV(), 0.0);
    }

    /* ───── Lifetime end ───── */

    public static void end(Track t, net.minecraft.server.level.ServerLevel level,
                           LivingEntity attacker, LivingEntity victim, boolean launched) {
        // Without a launch this sends CANCEL with code 0, CANCEL_BROKEN.
        end(t, level, attacker, victim, launched, 0);
    }

    /** CANCEL reason codes. */
    public static final int CANCEL_BROKEN = 0;

    public static final int CANCEL_WHIFF = 1;

    public static final int CANCEL_KO = 2;

    /** Ends the lifetime: sends END for a launch, otherwise CANCEL with {@code cancelCode}. A launch
     *  tracks the victim's flight, and a non-zero finisher also grants 40 ticks of fall immunity. */
    public static void end(Track t, net.minecraft.server.level.ServerLevel level,
                           LivingEntity attacker, LivingEntity victim, boolean launched, int cancelCode) {
        if (t == null) return;
        // END carries the finisher id and CANCEL the reason code. Both carry the perfect count
        // over beats 1-6 as extra.
        send(attacker, victim, packet(t, launched ? FlowPresentationS2C.Event.END
                : FlowPresentationS2C.Event.CANCEL, launched ? t.finisher : cancelCode, t.perfects(false),
                Vec3.f_82478_, 0f));
        // Flight tracking and fall immunity follow only a launch with both a level and a victim.
        if (!launched || level == null || victim == null) return;
        long now = level.m_46467_();
        // Finisher 0 gets no immunity. Otherwise it lasts through tick now + 40 inclusive, because
        // onFall compares with <=.
        if (t.finisher != 0) FALL_IMMUNE.put(victim.m_20148_(), new Fall(now + 40, level.m_46472_()));
        // The flight carries the next serial so its IMPACT follows the session's packets.
        FLIGHTS.put(victim.m_20148_(), new Flight(t.session, t.attackerId, t.victimId,
                level.m_46472_(), now, ++t.serial));
    }

    /** Sends one IMPACT when a launched victim lands or hits a wall, dropping flights whose victim is
     *  gone, dead or launched more than 46 ticks ago; also expires fall immunity. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at END and skips all work when nothing is tracked.
        if (event.phase != TickEvent.Phase.END || (FLIGHTS.isEmpty() && FALL_IMMUNE.isEmpty())) return;
        MinecraftServer server = event.getServer();
        var flights = FLIGHTS.entrySet().iterator();
        while (flights.hasNext()) {
            var e = flights.next();
            Flight f = e.getValue();
            net.minecraft.server.level.ServerLevel level = server.m_129880_(f.dimension());
            var entity = level == null ? null : level.m_8791_(e.getKey());
            // An unloaded dimension gives the maximum age, so the flight is dropped below.
            long age = level == null ? Long.MAX_VALUE : level.m_46467_() - f.launchedAt();
            // Flights older than 46 ticks are dropped without ever sending IMPACT.
            if (!(entity instanceof LivingEntity victim) || !victim.m_6084_() || age > 46) {
                flights.remove();
                continue;
            }
            // Ages 0 and 1 never report, so a victim still where it was launched does not count as
            // landed.
            if (age < 2) continue;
            // Landing is tested before the wall, so both at once report 0. With neither, the
            // flight keeps waiting.
            int kind = victim.m_20096_() ? 0 : victim.f_19862_ ? 1 : -1;
            if (kind < 0) continue;
            NetworkHandler.sendToTrackingEntityAndSelf(new FlowPresentationS2C(f.session(),
                    f.attackerId(), f.victimId(), FlowPresentationS2C.Event.IMPACT, kind, 0,
                    f.serial(), victim.m_20182_(), 0f), victim);
            // Each flight sends at most one IMPACT.
            flights.remove();
        }
        // Immunity expires after its until tick in its own dimension, or at once if that dimension
        // is not loaded.
        FALL_IMMUNE.entrySet().removeIf(en -> {
            net.minecraft.server.level.ServerLevel l = server.m_129880_(en.getValue().dimension());
            return l == null || l.m_46467_() > en.getValue().until();
        });
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        Fall f = FALL_IMMUNE.get(event.getEntity().m_20148_());
        // Uses the entity's current level time, not the stored dimension. The entry stays until
        // the tick sweep removes it.
        if (f != null && event.getEntity().m_9236_().m_46467_() <= f.until()) {
            // The fall still happens; only its damage is zeroed.
            event.setDamageMultiplier(0f); // immunity only
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        FLIGHTS.clear();
        FALL_IMMUNE.clear();
    }

    /* ───── Send helpers ───── */

    private static FlowPresentationS2C packet(Track t, FlowPresentationS2C.Event event, int value,
                                              int extra, Vec3 pos, float yaw) {
        // Every non-START packet raises the serial. A null position is sent as the zero vector.
        return new FlowPresentationS2C(t.session, t.attackerId, t.victimId, event, value, extra,
                event == FlowPresentationS2C.Event.START ? 0 : ++t.serial,
                pos == null ? Vec3.f_82478_ : pos, yaw);
    }

    private static void send(LivingEntity attacker, LivingEntity victim, FlowPresentationS2C packet) {
        if (attacker != null) NetworkHandler.sendToTrackingEntityAndSelf(packet, attacker);
        // When attacker and victim are the same entity, the packet is sent once.
        if (victim != null && victim != attacker) {
            NetworkHandler.sendToTrackingEntityAndSelf(packet, victim);
        }
    }
}
