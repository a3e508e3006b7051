package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.DashClashFxEntity;
import com.dragonminez.champions.combat.DashClashTimelines;
import com.dragonminez.champions.network.DashClashPresentationS2C;
import com.dragonminez.client.animation.AnimationCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

/**
 * Client presentation state for the Dash Clash: per-fighter pose schedules, the effect entity's state and timed
 * sounds, all driven by presentation packets on one shared client-tick clock.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DashClashAnimationClient {

    /** Sound events resolved by name, cached. */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    /** Active fights by session id, and by participant entity id. */
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();
    /**
     * Both participants map to the same Fight. An entity belongs to at most one fight at a time.
     */
    private static final Map<Integer, Fight> BY_ENTITY = new HashMap<>();

    /** Client-tick clock: entities exist and move in ticks, partial ticks only interpolate. */
    private static long ticks;

    private DashClashAnimationClient() {
    }

    static {
        // Installs the effect entity's client hook when this class loads; effect entities get no
        // state from it before then.
        DashClashFxEntity.CLIENT = DashClashAnimationClient::fxState;
    }

    /** A clip plus the ticks it takes to blend in from whatever pose preceded it. */
    public record Clip(RawAnimation animation, int transition, String name) {
    }

    /** Client time in partial client ticks. */
    public static float now() {
        // Adds the partial tick so poses interpolate between client ticks.
        return ticks + Minecraft.m_91087_().m_91296_();
    }

    private record Seg(float at, Clip clip) {}

    private record FxSeg(float at, DashClashFxEntity.FxState state, String name) {}

    private record Pending(float at, DashClashTimelines.Cue cue, Vec3 where) {}

    /** Mutable state of one fight on this client. */
    public static final class Fight {
        public final UUID session;
        public final int first;
        public final int second;
        public final Vec3 center;
        public final float yaw;
        public final float startedAt;

        /** Packet-anchored times; negative until their phase arrives. */
        public float contestAt = -1;

        public float resolveAt = -1;
        public float endAt = -1;
        public float landAt = -1;
        public int finish = -1;
        public int winner = -1;

        /**
         * Serial of the last applied packet.
         */
        int serial;
        /**
         * Running counter that picks among hit sound variants.
         */
        int hitSound;
        /**
         * Last whole tick whose sounds have been played.
         */
        private int processed;
        private final List<Seg> sideA = new ArrayList<>();
        private final List<Seg> sideB = new ArrayList<>();
        private final List<FxSeg> fx = new ArrayList<>();
        private final List<Pending> sounds = new ArrayList<>();

        Fight(UUID session, int first, int second, Vec3 center, float yaw, float now) {
            this.session = session;
            this.first = first;
            this.second = second;
            this.center = center;
            this.yaw = yaw;
            this.startedAt = now;
            // Sounds are processed from the starting tick on.
            this.processed = (int) now - 1;
        }

        /** Frame role of an entity in this fight (0 = first), or -1 if it is not a participant. */
        public int roleOf(int entityId) {
            return entityId == first ? 0 : entityId == second ? 1 : -1;
        }

        public boolean ended() {
            return endAt >= 0;
        }

        /** Frame role of the thrown fighter, or -1 while none is.*/
        public int loser() {
            // finish 0 is a tie, which throws no one.
            return winner >= 0 && finish != 0 ? 1 - winner : -1;
        }

        public Vec3 world(double x, double y, double z) {
            double r = Math.toRadians(yaw);
            double fx = -Math.sin(r), fz = Math.cos(r);
            double rx = -Math.cos(r), rz = -Math.sin(r);
            // The frame origin sits 0.82 blocks behind the center along the yaw's forward axis, so
            // frame x = 0.82 is the center. For example, world(0.82, 1.42, 0) is the center raised
            // 1.42 blocks. z runs along (-cos, -sin) of the yaw.
            double ox = center.f_82479_ - fx * 0.82, oz = center.f_82481_ - fz * 0.82;
            return new Vec3(ox + fx * x + rx * z, center.f_82480_ + y, oz + fz * x + rz * z);
        }

        /** Position in the frame of role {@code frameOf}: role 1's frame is mirrored as (1.64 - x, y, -z). */
        public Vec3 world(int frameOf, double x, double y, double z) {
            // The mirror keeps the midpoint fixed: x = 0.82 maps to 1.64 - 0.82 = 0.82, and x = 0
            // maps to 1.64.
            return frameOf == 1 ? world(1.64 - x, y, -z) : world(x, y, z);
        }

        // Plan builders: both fighters' schedules are extended together.

        private void both(float at, String clipA, String clipB, boolean loop, int transition) {
            // A null clip name adds a segment that hands the pose back to the entity's own
            // animations.
            sideA.add(new Seg(at, clipA == null ? null : clip(clipA, loop, transition)));
            sideB.add(new Seg(at, clipB == null ? null : clip(clipB, loop, transition)));
        }

        /** {@code mine} goes to the fighter in {@code role}, {@code other} to its opponent. */
        private void byRole(int role, float at, String mine, String other, boolean loop, int transition) {
            if (role == 0) {
                both(at, mine, other, loop, transition);
            } else {
                both(at, other, mine, loop, transition);
            }
        }

        private void effect(float at, String animation, boolean flipped) {
            fx.add(new FxSeg(at, animation == null ? null
                    : new DashClashFxEntity.FxState(AnimationCache.getPlayAndHold(animation), flipped), animation));
        }

        private void effectLoop(float at, String animation, boolean flipped) {
            fx.add(new FxSeg(at, new DashClashFxEntity.FxState(AnimationCache.getLoop(animation), flipped), animation));
        }

        // Beats, one per presentation event.

        void start() {
            both(startedAt, "combat.dash_clash_impact_a", "combat.dash_clash_impact_b", false, 0);
            effect(startedAt, "dash_clash_fx.impact", false);
            Vec3 hit = world(0.82, 1.42, 0.0);
            for (DashClashTimelines.Cue c : DashClashTimelines.SND_IMPACT)
                sounds.add(new Pending(startedAt + c.t(), c, hit));
        }

        void exchange(float now, int state, int leader) {
            // The first exchange anchors the contest; later ones keep that time.
            if (contestAt < 0) contestAt = now;
            if (state == 0) {
                both(now, "combat.dash_clash_trade_a", "combat.dash_clash_trade_b", true, 3);
                // The effect loop waits out the 3-tick pose transition.
                effectLoop(now + 3, "dash_clash_fx.trade", false);
            } else {
                boolean press = state == 1;
                byRole(leader, now,
                        press ? "combat.dash_clash_press_lead" : "combat.dash_clash_overwhelm_lead",
                        press ? "combat.dash_clash_press_guard" : "combat.dash_clash_overwhelm_guard",
                        true, 3);
                // The effect is flipped when role 1 leads.
                effectLoop(now + 3, press ? "dash_clash_fx.press" : "dash_clash_fx.overwhelm", leader == 1);
            }
        }

        void resolve(float now, int finish, int winner) {
            // A resolve without a prior exchange starts the contest here.
            if (contestAt < 0) contestAt = now;
            this.finish = finish;
            this.winner = winner;
            resolveAt = now;
            Vec3 where = world(0.82, 1.4, 0.0);
            DashClashTimelines.Cue[] cues;
            if (finish != 0 && winner >= 0) {
                boolean isA = finish == 1;
                byRole(winner, now,
                        isA ? "combat.dash_clash_finish_a_win" : "combat.dash_clash_finish_b_win",
                        isA ? "combat.dash_clash_finish_a_lose" : "combat.dash_clash_finish_b_lose",
                        false, 2);
                // The effect and the finish sounds start once the 2-tick transition has finished.
                effect(now + 2, isA ? "dash_clash_fx.finish_a" : "dash_clash_fx.finish_b", winner == 1);
                cues = isA ? DashClashTimelines.SND_FINISH_A : DashClashTimelines.SND_FINISH_B;
            } else {
                both(now, "combat.dash_clash_tie_a", "combat.dash_clash_tie_b", false, 2);
                effect(now + 2, "dash_clash_fx.tie", false);
                cues = DashClashTimelines.SND_TIE;
            }
            for (DashClashTimelines.Cue c : cues) sounds.add(new Pending(now + 2 + c.t(), c, where));
        }

        void end(float now, int winnerSide) {
            endAt = now;
            // Takes the end packet's winner only if RESOLVE did not set one.
            if (winner < 0 && winnerSide >= 0) winner = winnerSide;
            if (finish != 0 && winner >= 0) {
                List<Seg> w = winner == 0 ? sideA : sideB;
                List<Seg> l = winner == 0 ? sideB : sideA;
                w.add(new Seg(now, clip(finish == 1 ? "combat.dash_clash_follow_a" : "combat.dash_clash_follow_b", false, 0)));
                // A null clip releases the pose, here 10 ticks after the follow-through starts.
                w.add(new Seg(now + 10, null));
                l.add(new Seg(now, clip("combat.dash_clash_launched", false, 0)));
                l.add(new Seg(now + 6, clip("combat.thrown_tumble", true, 2)));
                // With no landing, the tumble loop runs 40 ticks and the pose is released at end +
                // 46.
                l.add(new Seg(now + 6 + 40.0F, null));
            } else {
                both(now, "combat.dash_clash_recoil_a", "combat.dash_clash_recoil_b", false, 0);
                // Both poses are released 12 ticks after the recoil begins.
                both(now + 12, null, null, false, 4);
            }
            // The effect clears 12 ticks after the end in every outcome.
            effect(now + 12, null, false);
        }

        /**
         * The thrown loser landed at {@code now}: its later schedule is replaced by the wall or ground impact clip,
         * after which the pose is released.
         */
        void impact(float now, int kind) {
            int lose = loser();
            // Ignored when no one was thrown, when the fight has not ended, or on a repeated
            // landing.
            if (lose < 0 || landAt >= 0 || endAt < 0) return;
            landAt = now;
            List<Seg> l = lose == 0 ? sideA : sideB;
            // Only segments starting after the landing are dropped, so the clip already playing
            // stays until the impact clip replaces it.
            l.removeIf(s -> s.at() > now);
            // The impact clip never starts before the tumble has finished blending in (end + 6 + 2
            // ticks). For example, endAt = 100 and a landing at 103 give at = 108.
            float at = Math.max(now, endAt + 6 + 2);
            l.add(new Seg(at, clip(kind == 1 ? "combat.thrown_impact_wall" : "combat.thrown_impact_ground", false, 0)));
            l.add(new Seg(at + 16, null));
        }

        private static Clip clip(String name, boolean loop, int transition) {
            return new Clip(loop ? AnimationCache.getLoop(name) : AnimationCache.getPlayAndHold(name), transition, name);
        }

        // Queries.

        Clip clipOf(int role, float t) {
            Seg s = active(role == 0 ? sideA : sideB, t);
            return s == null ? null : s.clip();
        }

        String clipNameOf(int role, float t) {
            Clip c = clipOf(role, t);
            return c == null ? null : c.name();
        }

        /** When the clip {@code role} is playing at {@code t} finished blending in, or NaN when none is. */
        float clipStart(int role, float t) {
            List<Seg> list = role == 0 ? sideA : sideB;
            int i = activeIndex(list, t);
            if (i < 0 || list.get(i).clip() == null) return Float.NaN;
            // The first segment has nothing to blend from, so its transition is not added. For
            // example, at = 50 with transition 3 gives 53.
            return list.get(i).at() + (i > 0 ? list.get(i).clip().transition() : 0);
        }

        /**
         * The contact table of the exchange loop the first fighter plays at client time {@code t}, or {@code null}
         * when not in one. {@code mirrored[0]} is set when the table is to be placed in role 1's frame.
         */
        DashClashTimelines.Contact[] loopTable(float t, boolean[] mirrored) {
            String name = clipNameOf(0, t);
            if (name == null) return null;
            mirrored[0] = false;
            if (name.equals("combat.dash_clash_trade_a")) return DashClashTimelines.TRADE;
            if (name.equals("combat.dash_clash_press_lead") || name.equals("combat.dash_clash_press_guard")) {
                // The first fighter plays the guard clip when role 1 leads, so the table is placed
                // in role 1's frame.
                mirrored[0] = name.equals("combat.dash_clash_press_guard");
                return DashClashTimelines.PRESS;
            }
            if (name.equals("combat.dash_clash_overwhelm_lead") || name.equals("combat.dash_clash_overwhelm_guard")) {
                mirrored[0] = name.equals("combat.dash_clash_overwhelm_guard");
                return DashClashTimelines.OVERWHELM;
            }
            return null;
        }

        /**
         * The latest contact of the current exchange loop at or before {@code t}:
         * {@code {ticksAfterTheBeat, strength}}, or {@code null} when the exchange has not reached one.
         */
        public float[] lastHit(float t) {
            boolean[] mirrored = new boolean[1];
            DashClashTimelines.Contact[] table = loopTable(t, mirrored);
            float start = clipStart(0, t);
            if (table == null || Float.isNaN(start) || t < start) return null;
            // Exchange loops repeat every 16 ticks. For example, start = 53 and t = 70.5 give u =
            // 1.5.
            float u = (t - start) % 16.0F;
            float[] best = null;
            for (DashClashTimelines.Contact c : table) {
                float age = u - c.tick();
                // A contact later in the cycle than u last landed in the previous cycle.
                if (age < 0) age += 16.0F;
                // Skips contacts that would fall before the loop started, so the first cycle
                // reports no earlier hits.
                if (t - age < start) continue;
                if (best == null || age < best[0]) best = new float[]{ age, DashClashTimelines.hitStrength(c.type()) };
            }
            return best;
        }

        DashClashFxEntity.FxState fxAt(float t) {
            FxSeg s = active(fx, t);
            return s == null ? null : s.state();
        }

        /** Live until ended, then while any pose or effect is active, or for 30 ticks after the end. */
        boolean live(float t) {
            if (endAt < 0) return true;
            // The 30-tick tail keeps the fight listed briefly even when no pose or effect remains.
            return clipOf(0, t) != null || clipOf(1, t) != null || fxAt(t) != null || t - endAt < 30;
        }
    }

    // Packet intake

    /** Applies a presentation packet's payload. */
    public static void accept(DashClashPresentationS2C message) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || message == null || message.event() == null) return;
        // Packets are anchored to the whole tick, not the partial render time.
        float now = ticks;
        Fight fight = FIGHTS.get(message.sessionId());

        if (message.event() == DashClashPresentationS2C.Event.START) {
            // A repeated START for a known session is ignored and does not restart its schedule.
            if (fight != null) return;
            // A new session replaces any fight its participants were still in.
            drop(BY_ENTITY.get(message.firstId()));
            drop(BY_ENTITY.get(message.secondId()));
            fight = new Fight(message.sessionId(), message.firstId(), message.secondId(),
                    message.center(), message.yaw(), now);
            FIGHTS.put(fight.session, fight);
            BY_ENTITY.put(fight.first, fight);
            BY_ENTITY.put(fight.second, fight);
            fight.start();
            return;
        }

        // Exchanges, resolutions and endings all reference a session the client already knows.
        if (fight == null || message.serial() <= fight.serial) return;
        // Packets whose serial is not above the last applied one were dropped above. Each event
        // applies once, in serial order, and the first must carry a serial above 0.
        fight.serial = message.serial();
        switch (message.event()) {
            case EXCHANGE -> fight.exchange(now, message.value(), message.side());
            case RESOLVE -> fight.resolve(now, message.value(), message.side());
            case END -> fight.end(now, message.side());
            case IMPACT -> fight.impact(now, message.value());
            case CANCEL -> drop(fight);
            default -> {
            }
        }
    }

    private static void drop(Fight fight) {
        if (fight == null) return;
        FIGHTS.remove(fight.session);
        // The two-argument remove leaves an entry alone if it already maps to a newer fight of
        // that entity.
        BY_ENTITY.remove(fight.first, fight);
        BY_ENTITY.remove(fight.second, fight);
    }

    // Render

    /** The clip a fight entity should pose from this frame, or {@code null} when its own animation system should drive it. */
    public static Clip clipFor(Entity entity) {
        if (entity == null) return null;
        // An entity mapped to a fight is still checked by role before a clip is returned.
        Fight fight = BY_ENTITY.get(entity.m_19879_());
        if (fight == null) return null;
        int role = fight.roleOf(entity.m_19879_());
        return role < 0 ? null : fight.clipOf(role, now());
    }

    /** Whether a fight entity's body pose is owned here. */
    public static boolean ownsPose(Entity entity) {
        return clipFor(entity) != null;
    }

    /** The effect state for an effect entity whose pair matches a known fight, or {@code null}. */
    public static DashClashFxEntity.FxState fxState(DashClashFxEntity entity) {
        Fight fight = entity == null ? null : BY_ENTITY.get(entity.firstId());
        // Both ids must match, so an effect entity from another pairing gets no state.
        return fight == null || fight.second != entity.secondId() ? null : fight.fxAt(now());
    }

    /** The local player's fight, when this client is one of its combatants. */
    public static Fight localFight() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : BY_ENTITY.get(mc.f_91074_.m_19879_());
    }

    // Tick loop

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ticks += 1;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) {
            // Without a level no fight can be shown, so all state is discarded.
            FIGHTS.clear();
            BY_ENTITY.clear();
            return;
        }
        Iterator<Fight> it = FIGHTS.values().iterator();
        while (it.hasNext()) {
            Fight f = it.next();
            // Only counts as gone when neither participant is loaded; one missing body keeps the
            // fight.
            boolean gone = level.m_6815_(f.first) == null && level.m_6815_(f.second) == null;
            // Fights drop once both bodies are gone, the schedule has run out, or after 300 ticks.
            if (gone || !f.live(ticks) || ticks - f.startedAt > 300) {
                it.remove();
                BY_ENTITY.remove(f.first, f);
                BY_ENTITY.remove(f.second, f);
                continue;
            }
            sounds(level, f);
        }
    }

    /**
     * Plays the fight's due sounds for every tick since the last call: the scheduled cues, then the contacts of the
     * exchange loop that land on each tick.
     */
    private static void sounds(ClientLevel level, Fight f) {
        int to = (int) ticks;
        // Catches up every whole tick since the last call. processed starts one tick before the
        // start, so the starting tick's cues play.
        for (int k = f.processed + 1; k <= to; k++) {
            Iterator<Pending> it = f.sounds.iterator();
            while (it.hasNext()) {
                Pending p = it.next();
                // A cue at a fractional time plays on the first whole tick at or after it.
                if (p.at() > k) continue;
                play(level, p.where(), p.cue(), 1.0f);
                it.remove();
            }
            // Contacts of the exchange loop that land on this tick.
            boolean[] mirrored = new boolean[1];
            DashClashTimelines.Contact[] table = f.loopTable(k, mirrored);
            float start = f.clipStart(0, k);
            if (table == null || Float.isNaN(start) || k < start) continue;
            // Truncates to whole ticks before wrapping into the 16-tick cycle. For example, start
            // = 53 and k = 70 give u = 1.
            int u = Math.floorMod((int) (k - start), 16);
            for (DashClashTimelines.Contact c : table) {
                if (c.tick() != u) continue;
                DashClashTimelines.Cue[] options = DashClashTimelines.SND_HIT[c.type().ordinal()];
                // Rotates through the hit variants across all contacts of this fight.
                DashClashTimelines.Cue cue = options[Math.floorMod(f.hitSound++, options.length)];
                // Mirrored tables are placed in role 1's frame.
                Vec3 where = mirrored[0] ? f.world(1, c.x(), c.y(), c.z()) : f.world(c.x(), c.y(), c.z());
                // Randomizes pitch between 0.97 and 1.03 of the cue's pitch.
                play(level, where, cue, 0.97f + 0.06f * level.f_46441_.m_188501_());
            }
        }
        f.processed = to;
    }

    static void play(ClientLevel level, Vec3 at, DashClashTimelines.Cue cue, float pitchScale) {
        // Each sound name is resolved once in the dragonminez namespace and then reused.
        SoundEvent sound = SOUNDS.computeIfAbsent(cue.sound(),
                s -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("dragonminez", s)));
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, cue.volume(),
                cue.pitch() * pitchScale, false);
    }

    /**
     * Turns the posed fighters to face each other along the fight's yaw while the fight runs, and keeps the thrown
     * loser turned until it lands.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || FIGHTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        // Uses the render event's partial tick, which matches now() within a frame.
        float t = ticks + event.renderTickTime;
        for (Fight f : FIGHTS.values()) {
            for (int role = 0; role < 2; role++) {
                if (!(level.m_6815_(role == 0 ? f.first : f.second) instanceof LivingEntity body)) continue;
                if (f.clipOf(role, t) == null) continue;
                // While the fight runs, both posed fighters are held facing each other.
                boolean frozen = !f.ended();
                // After the end, only the thrown loser is turned, and only until it lands.
                boolean flying = f.ended() && role == f.loser() && f.landAt < 0;
                if (!frozen && !flying) continue;
                // Role 1 faces the opposite way, yaw + 180.
                float yaw = role == 0 ? f.yaw : Mth.m_14177_(f.yaw + 180.0f);
                body.m_5618_(yaw);
                body.f_20884_ = yaw;
                // The local player keeps its own head rotation and pitch.
                if (body != mc.f_91074_) {
                    body.m_5616_(yaw);
                    body.f_20886_ = yaw;
                    body.m_146926_(0.0f);
                    body.f_19860_ = 0.0f;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        FIGHTS.clear();
        BY_ENTITY.clear();
    }

    // Queries

    private static <S> S active(List<S> list, float t) {
        int i = activeIndex(list, t);
        return i < 0 ? null : list.get(i);
    }

    /** Index of the last entry whose start has been reached, or -1; lists are built in order. */
    private static int activeIndex(List<?> list, float t) {
        int found = -1;
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            // Entries of any other type never become active.
            float at = o instanceof Seg s ? s.at() : o instanceof FxSeg x ? x.at() : Float.MAX_VALUE;
            // The later of two entries with the same start wins, so a newer beat overrides an
            // earlier one at the same tick.
            if (at <= t) found = i;
        }
        return found;
    }
}
