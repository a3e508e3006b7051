/*
 * Turns server presentation messages into timed client visuals for one-on-one flow fights. accept
 * creates a Fight at START, keyed by session and indexed by the attacker's entity id (the victim's
 * is added at ARRIVE). Each later event appends clip segments, afterimages, effects and sound cues
 * stamped with the tick they are due. The client tick advances the shared tick counter, expires
 * fights, sends the attacker's finisher choice and plays due sounds. The render tick pins
 * rotations, and the level render draws due echoes and effects through pooled renderers. Other
 * code reads clipFor, dashLimit and attackPressed, and all of it shares the same static maps.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.FlowTimelines;
import com.dragonminez.champions.network.FlowPresentationS2C;
import com.dragonminez.client.animation.AnimationCache;
import com.dragonminez.client.render.util.ScopedRenderState;

import java.util.ArrayList;
import java.util.Arrays;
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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.core.animation.RawAnimation;

/** Client-side presentation of flow fights: animation clips, afterimages, effects and sounds, driven by {@link FlowPresentationS2C}. One fight per entity. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FlowAnimationClient {

    /** An animation clip with its transition length and name. */
    public record Clip(RawAnimation animation, int transition, String name) {
    }

    /**
     * A clip due from tick at onward. A null clip ends the flow's hold on the pose from that tick,
     * because clipOf then returns null.
     */
    private record Seg(float at, Clip clip) {
    }

    // An afterimage of the attacker left at a previous station; it fades over four ticks.
    private record Echo(float at, Vec3 feet, float yaw, String clip, double pose) {
    }

    // A one-shot effect. When beat > 0 it follows that beat's contact point instead of a fixed point.
    private record Fx(float at, String animation, int beat, Vec3 point, Vec3 dir, int ticks) {
    }

    /** A sound cue due at a given tick; a null position is resolved when it plays. */
    private record Pending(float at, FlowTimelines.Cue cue, Vec3 where) {
    }

    /** Everything the presentation knows about one encounter. */
    public static final class Fight {
        /**
         * Key into FIGHTS; messages are matched to a fight by this id.
         */
        public final UUID session;
        public final int attacker;
        public final int victim;
        /**
         * Tick of the START message, used only for the safety timeouts in onClientTick.
         */
        public final float startedAt;
        /**
         * Victim position sent with ARRIVE; the fallback for contact points and echo yaw when the
         * victim entity is not loaded.
         */
        public Vec3 victimFeet;
        public float victimYaw;
        /**
         * Stays -1 until ARRIVE. After that it is the base for every nominal offset in due and for
         * rhythm timing in attackPressed.
         */
        public float arrivedAt = -1f;
        /**
         * Once set, shownChoice shows the server's finisher and sendChoice stops sending key
         * changes.
         */
        public float finishAt = -1f;
        /**
         * Scheduled tick of the final hit; it may lie in the future, which is why ended() also
         * compares it with now().
         */
        public float endAt = -1f;
        /**
         * Tick the IMPACT was handled; a value >= 0 makes later IMPACT messages no-ops.
         */
        public float landAt = -1f;
        /**
         * Index into FlowTimelines.FINISHERS, always clamped to its bounds before it is stored.
         */
        public int finisher = 0;
        /**
         * Copied from the END message's extra field.
         */
        public int perfects;
        /** Where the attacker stood for each beat, 1..6. */
        public final Vec3[] station = new Vec3[7];
        /** Tick each attack starts. */
        public final float[] beatAt = new float[7];
        /** Tick of the contact on the victim. */
        public final float[] hitAt = new float[7];
        /** Tick a perfect was shown. */
        public final float[] perfectAt = new float[7];
        /** The local rhythm judgement for each beat. */
        public final boolean[] judged = new boolean[7];
        /**
         * Set by attackPressed when the press lands within 1.5 ticks of the beat's rhythm target.
         */
        public final boolean[] perfect = new boolean[7];
        /**
         * Ticks since arrival at which the press was judged; meaningful only where judged is true.
         */
        public final float[] judgedAt = new float[7];
        /**
         * Serial of the last applied message. START does not set it, so later messages need
         * serials above 0 to be applied.
         */
        int serial;
        /**
         * Starts at -1 so the first eligible tick always sends a choice.
         */
        int sentChoice = -1;
        int processed;

        private final List<Seg> attackerSegs = new ArrayList<>();
        private final List<Seg> victimSegs = new ArrayList<>();
        private final List<Echo> echoes = new ArrayList<>();
        private final List<Fx> effects = new ArrayList<>();
        private final List<Pending> sounds = new ArrayList<>();
        /**
         * Name of the attacker's latest clip; the next station's echo replays it at the position
         * just left.
         */
        private String lastAttackerClip;

        Fight(UUID session, int attacker, int victim, float now) {
            this.session = session;
            this.attacker = attacker;
            this.victim = victim;
            this.startedAt = now;
            this.processed = (int) now - 1;
            // -1 marks a beat that has not been scheduled; landed, lastHit and perfectFeedback
            // test for >= 0.
            Arrays.fill(beatAt, -1f);
            Arrays.fill(hitAt, -1f);
            Arrays.fill(perfectAt, -1f);
        }

        public boolean arrived() {
            return arrivedAt >= 0f;
        }

        public boolean ended() {
            // False while the final hit is only scheduled; it turns true once the render time
            // reaches endAt.
            return endAt >= 0f && FlowAnimationClient.now() >= endAt;
        }

        public boolean landed(int beat, float now) {
            return hitAt[beat] >= 0f && now >= hitAt[beat];
        }

        public float since(float now) {
            // Ticks since arrival, or -1 before ARRIVE.
            return arrivedAt < 0f ? -1f : now - arrivedAt;
        }

        public boolean isAttacker(int entityId) {
            return entityId == attacker;
        }

        private static Clip clip(String name, boolean loop, int transition) {
            // Looping clips repeat (the stunned and tumble states), and the others play once and
            // hold their last frame.
            return new Clip(loop ? AnimationCache.getLoop(name) : AnimationCache.getPlayAndHold(name), transition, name);
        }

        Clip clipOf(boolean asAttacker, float now) {
            // Picks the attacker or victim track and returns the segment in force at now, or null
            // when none has started or a null segment is in force.
            Seg s = active(asAttacker ? attackerSegs : victimSegs, now);
            return s == null ? null : s.clip();
        }

        /** The contact point on the victim for a beat and the strike direction from the attacker's chest. Falls back to stored positions when the entities are missing. */
        Vec3[] contact(ClientLevel level, int beat, float partial) {
            // The beat is clamped to 1..6 only for the station lookup, and index 6 is the finisher
            // station set by FINISH.
            Entity her = level.getEntity(victim);
            Entity him = level.getEntity(attacker);
            Vec3 feet = her != null ? her.getPosition(partial) : victimFeet == null ? Vec3.ZERO : victimFeet;
            Vec3 his = station[Math.max(1, Math.min(6, beat))];
            if (his == null) {
                his = him != null ? him.getPosition(partial) : feet.add(1, 0, 0);
            }
            // Beats 1 to 5 take their target from the matching station entry; any higher beat uses
            // the chosen finisher's target.
            String target = beat <= 5 ? FlowTimelines.STATIONS[beat - 1].target() : FlowTimelines.FINISHERS[finisher].target();
            Vec3 toHim = new Vec3(his.x - feet.x, 0, his.z - feet.z);
            // If the attacker stands directly over the victim, the horizontal direction is
            // undefined, so +X is used instead.
            toHim = toHim.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : toHim.normalize();
            // The point sits at the target's height and 0.26 blocks toward the attacker. Example:
            // attacker 2 blocks east gives toHim (1,0,0), so the point is feet plus (0.26, height,
            // 0).
            Vec3 point = feet.add(0, FlowTimelines.targetHeight(target), 0).add(toHim.scale(0.26));
            Vec3 chest = his.add(0, 1.1, 0);
            Vec3 dir = point.subtract(chest);
            // The direction runs from a point 1.1 above the attacker's station to the contact; if
            // the two coincide, it falls back to pointing away from the attacker.
            return new Vec3[]{point, dir.lengthSqr() < 1e-6 ? toHim.scale(-1) : dir.normalize()};
        }
    }

    /**
     * Fights by session id; this map drives all the tick and render loops.
     */
    private static final Map<UUID, Fight> FIGHTS = new HashMap<>();
    /**
     * Entity id to fight, for both sides. Removals use remove(key, value) so a newer fight that
     * took over the same id keeps its entry.
     */
    private static final Map<Integer, Fight> BY_ENTITY = new HashMap<>();
    /**
     * Sound events built on first use, per cue sound name.
     */
    private static final Map<String, SoundEvent> SOUNDS = new HashMap<>();

    /**
     * Client ticks counted at the END phase; clear() does not reset it, so stored tick stamps stay
     * comparable.
     */
    private static long ticks;

    private FlowAnimationClient() {
    }

    /** The render time, in ticks. */
    public static float now() {
        // Adds the partial frame so animation and fades move smoothly between ticks.
        return ticks + Minecraft.getInstance().getFrameTime();
    }

    /** How the last fight was cancelled, kept for 40 ticks. */
    public static Exit lastExit() {
        Exit e = lastExit;
        // Returns null once more than 40 ticks have passed since the cancel.
        return e == null || ticks - e.at > 40 ? null : e;
    }

    private static Exit lastExit;

    /**
     * localVictim is recorded only when the fight had arrived, because the victim was not
     * registered before that.
     */
    public record Exit(UUID session, int code, boolean arrived, boolean localAttacker, boolean localVictim, float at) {
    }

    /** Reused afterimage renderers. */
    private static final List<FlowAfterimage> ECHO_POOL = new ArrayList<>();
    /** Reused effect renderers; each carries its own playhead. */
    private static final List<FlowFxPresentation> FX_POOL = new ArrayList<>();

    /** Applies one presentation event from the server; events older than the last serial are ignored. */
    public static void accept(FlowPresentationS2C m) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || m == null || m.event() == null) {
            return;
        }
        // Whole ticks without the partial frame, so every scheduled time lands on a tick boundary.
        float now = ticks;
        Fight f = FIGHTS.get(m.sessionId());
        if (m.event() == FlowPresentationS2C.Event.START) {
            // A repeated START for a known session is ignored so the fight keeps its schedule.
            if (f != null) {
                return;
            }
            // An attacker can hold only one fight, so any older fight it started is dropped first.
            Fight mine = BY_ENTITY.get(m.attackerId());
            if (mine != null) {
                drop(mine);
            }
            f = new Fight(m.sessionId(), m.attackerId(), m.victimId(), now);
            FIGHTS.put(f.session, f);
            BY_ENTITY.put(f.attacker, f);
            // An afterimage at the start position using the first attacker clip at pose 0.
            f.echoes.add(new Echo(now, m.pos(), m.yaw(), FlowTimelines.ATTACKER[0], 0.0));
            f.effects.add(new Fx(now, "flow_fx.some", 0, m.pos().add(0, 0.95, 0),
                    Vec3.directionFromRotation(0f, m.yaw()), 5));
            for (FlowTimelines.Cue c : FlowTimelines.SND_START) {
                f.sounds.add(new Pending(now + c.t(), c, m.pos().add(0, 1, 0)));
            }
            return;
        }
        // START skips this check. Every other event needs a known session and a serial above the
        // last applied one, so duplicated or reordered messages are discarded.
        if (f == null || m.serial() <= f.serial) {
            return;
        }
        f.serial = m.serial();
        switch (m.event()) {
            case ARRIVE: {
                f.arrivedAt = now;
                f.victimFeet = m.pos();
                f.victimYaw = m.yaw();
                // The victim is indexed only from here on, so clipFor returns null for it before
                // arrival.
                BY_ENTITY.put(f.victim, f);
                f.victimSegs.add(new Seg(now, Fight.clip("combat.flow_vit_susto", false, 2)));
                break;
            }
            case BEAT: {
                // Out-of-range beat numbers are clamped to 1..5 instead of rejected.
                int b = Math.max(1, Math.min(5, m.value()));
                // Beats are 5 ticks apart after arrival. Example: arrived at 100, beat 3 is due at
                // max(now, 110).
                float at = due(f, (b - 1) * 5, now);
                // Station of the previous beat; for beat 1 this is index 0, which is never set.
                Vec3 old = f.station[b - 1];
                f.station[b] = m.pos();
                f.beatAt[b] = at;
                // Leaving a station drops an afterimage of the previous clip there, facing the
                // victim, plus a streak effect along the move.
                if (b > 1 && old != null && f.lastAttackerClip != null) {
                    f.echoes.add(new Echo(at, old, yawTo(old, f.victimFeet), f.lastAttackerClip, 5.0));
                    f.effects.add(new Fx(at, "flow_fx.some", 0, old.add(0, 0.95, 0), m.pos().subtract(old), 5));
                }
                String name = b == 4 && m.extra() == 1 ? "combat.flow_atk_uppercut_nivel" : FlowTimelines.ATTACKER[b - 1];
                f.attackerSegs.add(new Seg(at, Fight.clip(name, false, 0)));
                f.lastAttackerClip = name;
                // This effect carries the beat number so it follows the live contact point until
                // freeze pins it at the HIT.
                f.effects.add(new Fx(at, "flow_fx.golpe", b, null, null, 9));
                break;
            }
            case HIT: {
                int b = Math.max(1, Math.min(5, m.value()));
                // The hit is due 2 ticks after its beat nominally, and never sooner than 2 ticks
                // after the beat actually started. Example: beat 2 started at 107 gives a hit no
                // earlier than 109.
                float at = due(f, (b - 1) * 5 + 2, Math.max(now, f.beatAt[b] + 2f));
                f.hitAt[b] = at;
                freeze(f, mc.level, b);
                f.victimSegs.add(new Seg(at, Fight.clip(FlowTimelines.VICTIM[b - 1], false, 0)));
                // After the fifth hit the victim switches to a looping clip 5 ticks later.
                if (b == 5) {
                    f.victimSegs.add(new Seg(at + 5f, Fight.clip("combat.flow_vit_atordoada", true, 2)));
                }
                FlowTimelines.Cue c = FlowTimelines.SND_HIT[b - 1];
                // A null position makes the sound resolve its place at the latest contact when it
                // plays.
                f.sounds.add(new Pending(at, c, null));
                break;
            }
            case PERFECT: {
                int b = Math.max(1, Math.min(6, m.value()));
                // For beats up to 5 the mark is not shown before the scheduled hit; for beat 6 it
                // is shown now.
                f.perfectAt[b] = Math.max(now, b <= 5 ? f.hitAt[b] : now);
                // The local attacker already showed its own perfect when it pressed.
                if (!isLocal(f.attacker)) {
                    perfectFeedback(f, b, now);
                }
                break;
            }
            case FINISH: {
                // The finisher is due 25 ticks after arrival at the earliest nominal time.
                float at = due(f, 25, now);
                f.finisher = Math.max(0, Math.min(FlowTimelines.FINISHERS.length - 1, m.value()));
                f.finishAt = at;
                Vec3 old = f.station[5];
                f.station[6] = m.pos();
                if (old != null && f.lastAttackerClip != null) {
                    f.echoes.add(new Echo(at, old, yawTo(old, f.victimFeet), f.lastAttackerClip, 5.0));
                    f.effects.add(new Fx(at, "flow_fx.some", 0, old.add(0, 0.95, 0), m.pos().subtract(old), 5));
                }
                String name = m.extra() == 1 ? FlowTimelines.ATTACKER_FINAL_LEVEL[f.finisher]
                        : FlowTimelines.ATTACKER_FINAL[f.finisher];
                f.attackerSegs.add(new Seg(at, Fight.clip(name, false, 0)));
                // The attacker's pose is released 14 ticks into the finisher.
                f.attackerSegs.add(new Seg(at + 14f, null));
                // Beat 6 makes this effect follow the finisher's contact until END freezes it.
                f.effects.add(new Fx(at, FlowTimelines.FX_FINAL[f.finisher], 6, null, null, 20));
                for (FlowTimelines.Cue c : FlowTimelines.SND_FINAL) {
                    f.sounds.add(new Pending(at + c.t(), c, m.pos().add(0, 1, 0)));
                }
                break;
            }
            case END: {
                // The final hit is at least 6 ticks after the finisher starts, nominally 31 ticks
                // after arrival.
                float at = due(f, 31, Math.max(now, f.finishAt + 6f));
                f.endAt = at;
                f.finisher = Math.max(0, Math.min(FlowTimelines.FINISHERS.length - 1, m.value()));
                f.perfects = m.extra();
                freeze(f, mc.level, 6);
                f.victimSegs.add(new Seg(at, Fight.clip(FlowTimelines.VICTIM_FINAL[f.finisher], false, 0)));
                f.victimSegs.add(new Seg(at + 6f, Fight.clip("combat.thrown_tumble", true, 2)));
                // The victim tumbles from 6 ticks after the final hit and is released 40 ticks
                // later unless an IMPACT cuts it short.
                f.victimSegs.add(new Seg(at + 6f + 40f, null));
                for (FlowTimelines.Cue c : FlowTimelines.SND_FINAL_HIT) {
                    f.sounds.add(new Pending(at + c.t(), c, null));
                }
                break;
            }
            case IMPACT: {
                // Handled once, and only after END has scheduled the final hit.
                if (f.landAt >= 0f || f.endAt < 0f) {
                    break;
                }
                f.landAt = now;
                // Drops the victim's future tumble and release segments so the impact clip
                // replaces them.
                f.victimSegs.removeIf(s -> s.at() > now);
                // The impact waits until at least 8 ticks after the final hit even if the landing
                // is reported earlier.
                float at = Math.max(now, f.endAt + 6f + 2f);
                f.victimSegs.add(new Seg(at, Fight.clip(m.value() == 1 ? "combat.thrown_impact_wall"
                        : "combat.thrown_impact_ground", false, 0)));
                f.victimSegs.add(new Seg(at + 16f, null));
                // The effect named "flow_fx.cratera" is added only for finisher index 1.
                if (f.finisher == 1) {
                    f.effects.add(new Fx(now, "flow_fx.cratera", 0, m.pos(),
                            Vec3.directionFromRotation(0f, f.victimYaw), 16));
                }
                for (FlowTimelines.Cue c : FlowTimelines.SND_LAND) {
                    f.sounds.add(new Pending(now + c.t(), c, m.pos()));
                }
                break;
            }
            case CANCEL: {
                // MIN_VALUE cannot match any entity id, so without a player neither local flag is
                // set.
                int me = mc.player == null ? Integer.MIN_VALUE : mc.player.getId();
                lastExit = new Exit(f.session, m.value(), f.arrived(), f.attacker == me,
                        f.victim == me && f.arrived(), now);
                drop(f);
                break;
            }
            default:
                break;
        }
    }

    /** The nominal offset after arrival, but never earlier than {@code earliest}. */
    private static float due(Fight f, int nominal, float earliest) {
        // Before arrival no base exists, so the event is shown at the earliest allowed tick.
        return f.arrived() ? Math.max(earliest, f.arrivedAt + nominal) : earliest;
    }

    /** Pins the effects that followed this beat to its contact at the moment of the hit. */
    private static void freeze(Fight f, ClientLevel level, int beat) {
        if (level == null) {
            return;
        }
        Vec3[] c = f.contact(level, beat, 1f);
        // Effects tied to this beat become fixed copies with beat 0, so they stop tracking the
        // moving contact.
        f.effects.replaceAll(x -> x.beat() == beat ? new Fx(x.at(), x.animation(), 0, c[0], c[1], x.ticks()) : x);
    }

    /** Marks and sounds a perfect beat. */
    private static void perfectFeedback(Fight f, int beat, float now) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Fixed at the contact once the hit has landed, otherwise it follows the beat.
        if (beat <= 5) {
            // Once the hit is scheduled, the mark is pinned to the contact; otherwise it tracks
            // the beat until freeze pins it.
            Vec3[] c = f.hitAt[beat] >= 0 ? f.contact(level, beat, 1f) : null;
            f.effects.add(c != null
                    ? new Fx(now, "flow_fx.perfeito", 0, c[0], c[1], 6)
                    : new Fx(now, "flow_fx.perfeito", beat, null, null, 6));
        }
        // The sound plays at the contact for beats up to 5 and at the local player for the
        // finisher beat.
        Vec3 where = beat <= 5 ? f.contact(level, beat, 0f)[0] : null;
        for (FlowTimelines.Cue c : FlowTimelines.SND_PERFECT) {
            play(level, where != null ? where : Minecraft.getInstance().player.position(), c, 1);
        }
    }

    /**
     * Sends the local attacker's finisher choice whenever it changes, until the finisher starts.
     */
    private static void sendChoice(Fight f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !f.isAttacker(mc.player.getId()) || !f.arrived() || f.finishAt >= 0f) {
            return;
        }
        // Shift selects 1 and jump selects 2; if both are held, shift wins.
        int choice = mc.options.keyShift.isDown() ? 1 : mc.options.keyJump.isDown() ? 2 : 0;
        if (choice != f.sentChoice) {
            f.sentChoice = choice;
            // Sent only on change, so holding a key does not repeat the message every tick.
            ChampionsCombatClientState.sendFlowFinisher(choice);
        }
    }

    /**
     * The finisher to display: the held key before the finisher starts, the server's choice afterwards.
     */
    public static int shownChoice(Fight f) {
        Minecraft mc = Minecraft.getInstance();
        if (f.finishAt >= 0f || mc.player == null) {
            return f.finisher;
        }
        // The same key mapping as sendChoice, read live so the display follows the held key.
        return mc.options.keyShift.isDown() ? 1 : mc.options.keyJump.isDown() ? 2 : 0;
    }

    /** Judges a local attack press against the nearest open beat window and reports the offset to the server. */
    public static void attackPressed() {
        Fight f = localFight();
        Minecraft mc = Minecraft.getInstance();
        if (f == null || mc.player == null || !f.isAttacker(mc.player.getId()) || !f.arrived() || f.ended()) {
            return;
        }
        // Judgement uses time since arrival, matching the offsets FlowTimelines gives for each
        // beat.
        float t = f.since(now());
        int best = -1;
        float off = 0;
        // Already judged beats are skipped, so each beat can be judged once. Beat 6, the finisher,
        // is included.
        for (int b = 1; b <= 6; b++) {
            if (f.judged[b]) {
                continue;
            }
            float d = t - FlowTimelines.rhythmTarget(b);
            // The nearest beat whose window holds the instant wins.
            if (Math.abs(d) <= FlowTimelines.rhythmReach(b) && (best < 0 || Math.abs(d) < Math.abs(off))) {
                best = b;
                off = d;
            }
        }
        if (best < 0) {
            return;
        }
        // A press outside every open window returns above without marking anything.
        f.judged[best] = true;
        f.judgedAt[best] = t;
        // Within 1.5 ticks of the target counts as perfect and gives immediate local feedback; any
        // other judged press plays the plain press sound.
        f.perfect[best] = Math.abs(off) <= 1.5f;
        if (f.perfect[best]) {
            perfectFeedback(f, best, now());
        } else if (mc.level != null) {
            play(mc.level, mc.player.position(), FlowTimelines.SND_PRESS, 1f);
        }
        // The offset in quarter ticks, clamped and shifted to be non-negative.
        int quarter = Mth.clamp(Math.round(off * 4f), -50, 49);
        ChampionsCombatClientState.sendFlowRhythm(best * 100 + quarter + 50);
    }

    /** The clip the flow plays for an entity, or null for anything the flow does not own. */
    public static Clip clipFor(Entity entity) {
        if (entity == null) {
            return null;
        }
        Fight f = BY_ENTITY.get(entity.getId());
        if (f == null) {
            return null;
        }
        // The side is chosen by comparing the id with the attacker, so any other indexed id reads
        // the victim track.
        return f.clipOf(entity.getId() == f.attacker, now());
    }

    public static boolean ownsPose(Entity entity) {
        // True while a clip segment is in force for the entity.
        return clipFor(entity) != null;
    }

    public static Fight localFight() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : BY_ENTITY.get(mc.player.getId());
    }

    /**
     * Shortens the attacker's dash before arrival so that its box stops 0.55 blocks short of the victim's. Motion that keeps the gap or moves away is left alone.
     */
    public static Vec3 dashLimit(Entity self, Vec3 motion) {
        // Before arrival only, it shrinks the attacker's motion so its box keeps 0.55 blocks from
        // the victim's.
        if (self == null || motion == null || motion.lengthSqr() < 1e-8) {
            return motion;
        }
        Fight f = BY_ENTITY.get(self.getId());
        if (f == null || f.attacker != self.getId() || f.arrived()) {
            return motion;
        }
        Entity target = self.level().getEntity(f.victim);
        if (target == null || !target.isAlive()) {
            return motion;
        }
        final double stop = 0.55;
        net.minecraft.world.phys.AABB mine = self.getBoundingBox();
        net.minecraft.world.phys.AABB hers = target.getBoundingBox();
        double now = boxGap(mine, hers);
        double after = boxGap(mine.move(motion), hers);
        // Motion that ends at or beyond the stop distance, or does not close the gap, passes
        // through unchanged.
        if (after >= stop || after >= now) {
            return motion; // far, or moving away
        }
        // Already within the stop distance and still closing: all motion is cancelled.
        if (now <= stop) {
            return Vec3.ZERO; // already inside the stop distance
        }
        // Binary search for the largest fraction of the motion that keeps the gap.
        double lo = 0;
        double hi = 1;
        // lo always keeps a gap of at least 0.55, and ten halvings narrow the fraction to 1/1024
        // of the motion.
        for (int i = 0; i < 10; i++) {
            double mid = (lo + hi) * 0.5;
            if (boxGap(mine.move(motion.scale(mid)), hers) >= stop) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return motion.scale(lo);
    }

    /**
     * Minimum distance between two boxes: zero while they overlap.
     */
    private static double boxGap(net.minecraft.world.phys.AABB a, net.minecraft.world.phys.AABB b) {
        // Per axis, the separation is the positive gap between the intervals, or 0 when they
        // overlap; the result is the distance between the closest faces.
        double dx = Math.max(0, Math.max(a.minX - b.maxX, b.minX - a.maxX));
        double dy = Math.max(0, Math.max(a.minY - b.maxY, b.minY - a.maxY));
        double dz = Math.max(0, Math.max(a.minZ - b.maxZ, b.minZ - a.maxZ));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** The contact point and direction for a beat, or null without a level. */
    public static Vec3[] contact(Fight f, int beat, float partial) {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? null : f.contact(level, beat, partial);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Counting once per tick, at END, keeps ticks in step with the game tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ticks++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Without a level every fight is discarded; ticks and lastExit are kept.
            clear();
            return;
        }

        for (java.util.Iterator<Fight> it = FIGHTS.values().iterator(); it.hasNext(); ) {
            Fight f = it.next();
            // A fight is removed when both entities are gone, or by the timeouts below.
            boolean orphaned = level.getEntity(f.attacker) == null && level.getEntity(f.victim) == null;
            // Safety timeouts for fights whose closing messages never arrive.
            boolean done = f.ended() && ticks - f.endAt > 70
                    || !f.arrived() && ticks - f.startedAt > 40
                    || f.arrived() && f.endAt < 0 && ticks - f.arrivedAt > 61
                    || ticks - f.startedAt > 240;
            if (orphaned || done) {
                it.remove();
                // The same conditional removal as drop, done through the iterator so the map can
                // be changed while it is being looped.
                BY_ENTITY.remove(f.attacker, f);
                BY_ENTITY.remove(f.victim, f);
                continue;
            }
            sendChoice(f);

            // The sound queue, due beat by beat, positioned where it falls.
            Iterator<Pending> ps = f.sounds.iterator();
            while (ps.hasNext()) {
                Pending p = ps.next();
                // Cues not yet due stay queued; due cues play once and are removed.
                if (p.at() > ticks) {
                    continue;
                }
                Vec3 where = p.where();
                if (where == null) {
                    // Cues without a position play at the latest contact.
                    int b = f.ended() ? 6 : lastHit(f);
                    where = b > 0 ? f.contact(level, b, 1)[0] : f.victimFeet;
                }
                if (where != null) {
                    // Pitch is scaled by a random factor in 0.97 to 1.03 so repeated cues vary
                    // slightly.
                    play(level, where, p.cue(), 0.97f + 0.06f * level.random.nextFloat());
                }
                ps.remove();
            }
        }
    }

    /**
     * Returns the highest beat from 1 to 5 whose hit time is set, even if that hit is scheduled
     * ahead of now; returns 0 when there is none.
     */
    private static int lastHit(Fight f) {
        int b = 0;
        for (int k = 1; k <= 5; k++) {
            if (f.hitAt[k] >= 0f) {
                b = k;
            }
        }
        return b;
    }

    /**
     * Plays a cue locally, caching its sound event.
     */
    static void play(ClientLevel level, Vec3 at, FlowTimelines.Cue cue, float pitchScale) {
        // Sound events are created under the dragonminez namespace from the cue's sound name, once
        // per name.
        SoundEvent sound = SOUNDS.computeIfAbsent(cue.sound(),
                s -> SoundEvent.createVariableRangeEvent(
                        ResourceLocation.fromNamespaceAndPath("dragonminez", s)));
        level.playLocalSound(at.x, at.y, at.z, sound, SoundSource.PLAYERS,
                cue.volume(), cue.pitch() * pitchScale, false);
    }

    /**
     * Pins the victim's facing while the flow animates it, and turns the attacker toward the victim until the fight ends.
     */
    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Runs at render START, before the frame is drawn, so the rotations set here apply to this
        // frame.
        if (event.phase != TickEvent.Phase.START || FIGHTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        float now = ticks + event.renderTickTime;
        for (Fight f : FIGHTS.values()) {
            if (!f.arrived()) {
                continue;
            }
            // The victim is pinned to the yaw recorded at ARRIVE only while a victim clip is in
            // force.
            if (level.getEntity(f.victim) instanceof LivingEntity her && f.clipOf(false, now) != null) {
                her.setYBodyRot(f.victimYaw);
                her.yBodyRotO = f.victimYaw;
                // The local player's head and pitch are left alone.
                if (her != mc.player) {
                    her.setYHeadRot(f.victimYaw);
                    her.yHeadRotO = f.victimYaw;
                    her.setXRot(0f);
                    her.xRotO = 0f;
                }
            }
            // After the final hit, or if the attacker is not a living entity, the attacker is left
            // alone.
            if (f.ended() || !(level.getEntity(f.attacker) instanceof LivingEntity him)) {
                continue;
            }
            if (level.getEntity(f.victim) instanceof LivingEntity her2) {
                float yaw = yawTo(him.position(), her2.position());
                him.setYBodyRot(yaw);
                him.yBodyRotO = yaw;
                if (him != mc.player) {
                    him.setYHeadRot(yaw);
                    him.yHeadRotO = yaw;
                    him.setXRot(0f);
                    him.xRotO = 0f;
                }
            }
        }
    }

    /** The yaw that faces from one point toward the other. */
    private static float yawTo(Vec3 from, Vec3 to) {
        if (from == null || to == null) {
            return 0f;
        }
        // Uses Minecraft's yaw convention: facing +Z gives 0 and facing -X gives 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-(to.x - from.x), to.z - from.z));
    }

    private static boolean isLocal(int entityId) {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().player.getId() == entityId;
    }

    /**
     * Conditional removals leave any newer fight that took over one of the entity ids in place.
     */
    private static void drop(Fight f) {
        if (f == null) {
            return;
        }
        FIGHTS.remove(f.session);
        BY_ENTITY.remove(f.attacker, f);
        BY_ENTITY.remove(f.victim, f);
    }

    @SubscribeEvent
    public static void onRenderLevel(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        // Drawn after particles, and skipped entirely when no fight exists.
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || FIGHTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        Vec3 cam = event.getCamera().getPosition();
        float now = now();
        float partial = event.getPartialTick();
        int echoes = 0;
        int fxs = 0;

        // The scoped state is closed when the loop leaves, including on an exception.
        try (ScopedRenderState ignored = new ScopedRenderState()) {
            for (Fight f : FIGHTS.values()) {
                Entity him = level.getEntity(f.attacker);
                Entity her = level.getEntity(f.victim);
                Vec3 herFeet = her != null ? her.getPosition(partial) : f.victimFeet;
                // Scales echoes by attacker height relative to 1.8 with a floor of half. Example:
                // a 0.6-high attacker gives 0.9375 × 0.5 = 0.46875.
                float scale = (float) (0.9375 * Math.max(0.5, (him != null ? him.getBbHeight() : 1.8) / 1.8));

                for (Echo e : f.echoes) {
                    float u = now - e.at();
                    // An echo lives 4 ticks and is skipped when its body centre is within 2.2
                    // blocks of the camera.
                    if (u < 0 || u >= 4f || e.feet() == null
                            || e.feet().add(0, 0.9, 0).distanceTo(cam) < 2.2) {
                        continue;
                    }
                    // Renderers are reused by index across fights and frames, and the pool only
                    // grows.
                    while (ECHO_POOL.size() <= echoes) {
                        ECHO_POOL.add(new FlowAfterimage());
                    }
                    FlowAfterimage copy = ECHO_POOL.get(echoes++);
                    copy.sample(e.clip(), e.pose());
                    // Fades linearly over the echo's life, and is squared when applied to alpha.
                    float k = 1 - u / 4f;
                    // Echoes close to the victim are drawn fainter.
                    double dh = herFeet == null ? 9 : Math.hypot(e.feet().x - herFeet.x, e.feet().z - herFeet.z);
                    // Echoes within 1 block of the victim get 0.35, rising to 1 at 1.3 blocks.
                    // Example: at u = 2 and full strength, alpha is 0.42 × 0.25 = 0.105.
                    float near = 0.35f + 0.65f * (float) Mth.clamp((dh - 1.0) / 0.3, 0, 1);
                    copy.render(event.getPoseStack(), e.feet().subtract(cam), e.yaw(), scale,
                            0x5aa8ff, 0.42f * k * k * near);
                }

                for (Fx x : f.effects) {
                    float u = now - x.at();
                    // Effects are alive from their start through ticks ticks after it, and their
                    // playhead is u.
                    if (u < 0 || u > x.ticks()) {
                        continue;
                    }
                    // The effect follows the contact, re-read every frame.
                    Vec3 point = x.point();
                    Vec3 dir = x.dir();
                    if (x.beat() > 0) {
                        Vec3[] c = f.contact(level, x.beat(), partial);
                        point = c[0];
                        dir = c[1];
                    }
                    // Effects within 1.8 blocks of the camera are skipped.
                    if (point == null || dir == null || point.distanceTo(cam) < 1.8) {
                        continue;
                    }
                    while (FX_POOL.size() <= fxs) {
                        FX_POOL.add(new FlowFxPresentation());
                    }
                    FlowFxPresentation fx = FX_POOL.get(fxs++);
                    fx.sample(x.animation(), u);
                    // A zero direction falls back to +Z before normalizing.
                    fx.render(event.getPoseStack(), point.subtract(cam),
                            dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : dir.normalize());
                }
            }
        }
    }

    /**
     * Only the fight maps are cleared; the tick counter and the last exit remain.
     */
    private static void clear() {
        FIGHTS.clear();
        BY_ENTITY.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Returns the last entry in list order whose tick has been reached, so later-added segments
     * override earlier ones. The cast means it may only be given lists of Seg.
     */
    private static <S> S active(List<S> list, float t) {
        S found = null;
        for (S s : list) {
            if (((Seg) s).at() <= t) {
                found = s;
            }
        }
        return found;
    }
}
