/*
 * Runs NPC melee as a beat-based fight scene on the server: each tick a Sense snapshot is built,
 * fed to a per-entity NpcRhythmMachine, and the Actions it emits are turned into facing, movement,
 * strikes, breakout knockback and numbered FightSceneS2C packets. Per-entity Slots sit in a static
 * map keyed by UUID, next to a per-target attacker list that caps how many slots press one target
 * and a re-engage deadline map for mobs without a slot. Forge event handlers route incoming player
 * melee through the machine's defense roll and cancel mob melee the machine does not allow. While
 * a strike() swing is in flight, static flags record whether it was blocked or landed. Slots are
 * dropped on death, on leaving the level, after 600 ticks without a touch, and on server stop.
 */
package com.dragonminez.champions.npc.rhythm;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.champions.api.event.ChampionsPostureBreakEvent;
import com.dragonminez.champions.armas.integracao.ArmasCompat;
import com.dragonminez.champions.combat.ChampionsCombatClock;
import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatDebug;
import com.dragonminez.champions.combat.ChampionsCombatEligibility;
import com.dragonminez.champions.combat.ChampionsStagger;
import com.dragonminez.champions.fight.FightNet;
import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.heavy.HeavyAttack;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fight.strikes.StrikeTimelines;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.NpcRhythmConfig;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.numeric.ChampionsPostureService;
import com.dragonminez.server.events.players.combat.KnockbackHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.random.RandomGenerator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Drives NPC melee through the fight-scene flow: timed wind-ups, the strike slots, finishers,
 * the opener defense, the per-target attacker limit and the breakout burst. The phase machine is
 * {@link NpcRhythmMachine}; this class is the glue around it.
 *
 * {@link #drives} moves sagas onto the rhythm as a whole; {@link #tickHybrid} lets other mobs keep
 * their own brain while the rhythm handles guard and heavy wind-ups.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class NpcFightRhythm {

    /**
     * Scene id stamped on every packet built by send(); presentGuard uses scene 1 with its own
     * layout instead.
     */
    public static final int SCENE = 21;
    /**
     * Event codes carried in each packet's event field; for E_GUARD the value is 1 when the guard
     * goes up and 0 when it drops.
     */
    public static final int E_WINDUP = 1, E_STRIKE = 2, E_HEAVY_WINDUP = 3, E_HEAVY = 4, E_CUT = 5, E_GUARD = 6, E_BURST = 7;

    /**
     * slotValue maps the machine's slot -1 to this value, while strike slots are clamped to 0..6,
     * so every slot fits the low three bits.
     */
    public static final int HEAVY_SLOT = 7;

    /**
     * Persistent int tag; only values 1 to 5 override the computed tier, and anything else falls
     * back to the default.
     */
    public static final String TIER_TAG = "ChampionsNpcRhythmTier";
    /**
     * Persistent flag that keeps an entity off the rhythm: drives() returns false and tickHybrid()
     * forgets any slot it held.
     */
    public static final String OFF_TAG = "ChampionsNpcRhythmOff";
    public static final int SAGA_LEGACY_INTERVAL = 20;

    /**
     * Distance added past reach for the in-range test in tickSaga and for the step window in
     * move().
     */
    private static final double APPROACH = 1.6;
    /**
     * Extra distance past reach that strike() still accepts as contact before counting a whiff.
     */
    private static final double CONTACT_SLACK = 0.7;
    /**
     * Inflation of the burst search box and the distance at which burst knockback reaches its
     * floor.
     */
    private static final double BURST_RADIUS = 3.5;
    private static final int GUARD_BREAK_STUN = 16;
    /**
     * Fraction of the NPC's maximum posture removed per guarded hit, i.e. 6%.
     */
    private static final double GUARD_POSTURE = 0.06;

    private NpcFightRhythm() {
    }

    /**
     * Per-entity rhythm state; it lives from the first tick that has a target until forget() or
     * the stale sweep removes it.
     */
    private static final class Slot {
        final UUID id;
        final boolean hybrid;
        /**
         * Fresh per slot, so a recreated slot for the same entity shows up on clients as a new
         * session.
         */
        final UUID session = UUID.randomUUID();
        /**
         * Replaced together with machine in tickSaga when a different config object appears, but
         * only while the machine is neutral.
         */
        NpcRhythmConfig config;
        NpcRhythmMachine machine;
        /**
         * Clock tick of the last tickSaga or tickHybrid call; onServerTick drops slots idle for
         * more than 600 ticks.
         */
        long touched;
        /**
         * UUID of the current target; retarget compares against it and release() uses it to find
         * the attacker list.
         */
        UUID target;
        /**
         * Pre-incremented by send(), so the first packet of a session carries 1 and later ones
         * keep rising.
         */
        int serial;
        /**
         * Reset before each saga machine tick and set again by a HOLD action, so it reflects only
         * the current tick.
         */
        boolean holding;
        int strafe = 1;
        /**
         * Tick at which move() picks a new strafe side; FEINT sets it to 0 to force a fresh pick
         * on the next move.
         */
        long strafeFlip;

        Slot(UUID id, boolean hybrid, NpcRhythmConfig config, int tier) {
            this.id = id;
            this.hybrid = hybrid;
            this.config = config;
            this.machine = new NpcRhythmMachine(config.tier(tier));
        }
    }

    private static final Map<UUID, Slot> SLOTS = new HashMap<>();
    /**
     * Target UUID to the slot ids that have wound up on it; mayEngage reads it to enforce
     * attackersPerTarget.
     */
    private static final Map<UUID, List<UUID>> ATTACKERS = new HashMap<>();
    /**
     * Mob UUID to the tick until which onOutgoing cancels that mob's melee; only mobs without a
     * slot are entered.
     */
    private static final Map<UUID, Long> MOB_REENGAGE = new HashMap<>();
    /**
     * Shared action buffer cleared before each machine tick; both tick paths reuse it, which
     * relies on single-threaded server ticking.
     */
    private static final List<NpcRhythmMachine.Action> OUT = new ArrayList<>();
    /**
     * One bridge re-pointed at each mob's RandomSource per call, so no generator is allocated per
     * tick.
     */
    private static final MobRandom RNG = new MobRandom();

    /**
     * Non-null only during the swing inside strike(); the event handlers compare attackers against
     * it to tell the rhythm's own hits apart.
     */
    private static LivingEntity striking;
    private static boolean struckLanded;
    private static boolean struckBlocked;

    /**
     * Read fresh on every call; tickSaga compares the returned object by identity to notice a
     * config change.
     */
    private static NpcRhythmConfig config() {
        return ConfigManager.getCombatConfig().getNpcRhythm();
    }

    private static long now() {
        return ChampionsCombatClock.ticks();
    }

    // ----- driving ----------------------------------------------------------

    /** Whether the rhythm holds a slot for this entity. */
    public static boolean hasSlot(UUID id) {
        return SLOTS.containsKey(id);
    }

    public static boolean drives(DBSagasEntity saga) {
        // Sagas on one level side, or with saga strings disabled in config, are never driven.
        if (saga == null || saga.m_9236_().m_5776_() || !config().sagaStrings()) {
            return false;
        }
        CompoundTag data = saga.getPersistentData();
        // A persistent OFF_TAG flag or a "ChampionsSoul" key also opts the saga out.
        if (data.m_128471_(OFF_TAG) || data.m_128403_("ChampionsSoul")) {
            return false;
        }
        // The last gate is ArmasCompat.npcDaArma; a true result leaves the saga off the rhythm.
        return !ArmasCompat.npcDaArma(saga);
    }

    /** Drives a saga through the rhythm machine: wind-up, clip, finisher, lockout, breakout. */
    public static void tickSaga(DBSagasEntity saga) {
        LivingEntity target = saga.m_5448_();
        Slot slot = SLOTS.get(saga.m_20148_());
        // An idle saga with no slot and no target returns here, so slots are only created once a
        // target appears.
        if (slot == null && target == null) {
            return;
        }
        // A saga that stops qualifying loses its slot at once, which also frees its place in the
        // target's attacker list.
        if (!drives(saga)) {
            if (slot != null) {
                forget(saga.m_20148_());
            }
            return;
        }
        long now = now();
        NpcRhythmConfig cfg = config();
        if (slot == null) {
            slot = new Slot(saga.m_20148_(), false, cfg, tierOf(saga));
            SLOTS.put(slot.id, slot);
        } else if (slot.config != cfg && slot.machine.neutral()) {
            slot.config = cfg;
            slot.machine = new NpcRhythmMachine(cfg.tier(tierOf(saga)));
        }
        slot.touched = now;

        // Runs before the Sense is built so a target change releases the old attacker entry and
        // may send a cut first.
        retarget(saga, slot, target, now);

        // A target counts only if alive, in the same level and passing EntitySelector.f_20406_;
        // otherwise every range value stays neutral.
        boolean hasTarget = target != null && target.m_6084_() && target.m_9236_() == saga.m_9236_()
                && EntitySelector.f_20406_.test(target);
        double reachSqr = hasTarget ? reachSqr(saga, target) : 0.0;
        double distSqr = hasTarget ? saga.m_262793_(target) : Double.MAX_VALUE;
        // With a reachSqr of 2.04 the reach is about 1.43, so the in-range circle is about 3.03
        // blocks; a target at 2.5 qualifies if also passing m_148306_.
        double open = Math.sqrt(reachSqr) + APPROACH;
        boolean inRange = hasTarget && distSqr <= open * open && saga.m_21574_().m_148306_(target);

        // Anything that blocks offense, including a combat lease held by the coordinator, marks
        // the saga disabled for this tick.
        boolean disabled = ChampionsStagger.blocksOffense(saga) || saga.isStunned() || saga.isDowned()
                || saga.m_21525_() || ChampionsPostureService.isBroken(saga)
                || ChampionsCombatCoordinator.isBusy(saga.m_20148_());
        boolean busy = saga.isCasting() || saga.isComboing() || saga.isTransforming()
                || saga.isZanzoken() || saga.isEvading() || !saga.isMeleeAllowed();
        // Control resistance is ignored while the machine reports armor, so the two are never
        // reported together.
        boolean resistant = ChampionsStagger.resistsControl(saga) && !slot.machine.armored(now);
        // The engage flag consults mayEngage only with a valid target, so the attacker cap is
        // checked only when there is someone to press.
        NpcRhythmMachine.Sense sense = new NpcRhythmMachine.Sense(now, disabled, busy, resistant,
                hasTarget, inRange, hasTarget && mayEngage(slot, target, cfg), true,
                saga.championsCanVanish(), saga.championsCanEvade(),
                SAGA_LEGACY_INTERVAL, cfg.dpsScale());

        OUT.clear();
        // Cleared before the tick so a HOLD from an earlier tick does not linger in holdsPosition
        // or move().
        slot.holding = false;
        slot.machine.tick(sense, RNG.of(saga.m_217043_()), OUT);
        // Size is read once; apply() never ticks the machine, so OUT does not change during the
        // loop.
        int acts = OUT.size();
        for (int i = 0; i < acts; i++) {
            // Passing null for an invalid target makes WINDUP and HEAVY_WINDUP bail out and send()
            // use -1 as the target id.
            apply(saga, slot, hasTarget ? target : null, OUT.get(i), now);
        }

        if (hasTarget) {
            move(saga, slot, target, distSqr, reachSqr, now);
        }
    }

    /** Whether the saga may start a special move now. */
    public static boolean allowsSpecial(DBSagasEntity saga) {
        Slot slot = SLOTS.get(saga.m_20148_());
        // Sagas without a slot are unrestricted; with a slot, specials wait for neutral and for no
        // active hold.
        return slot == null || (slot.machine.neutral() && !slot.holding);
    }

    /** Whether the rhythm handles this saga's defense. */
    public static boolean ownsDefense(DBSagasEntity saga) {
        return SLOTS.containsKey(saga.m_20148_()) && drives(saga);
    }

    /** Whether the saga should hold its position: while guarding, or while holding close to the target. */
    public static boolean holdsPosition(DBSagasEntity saga, double distSqr) {
        Slot slot = SLOTS.get(saga.m_20148_());
        // && binds tighter than ||, so guarding holds position at any distance, while holding does
        // so only under 5.5 blocks (30.25 squared).
        return slot != null && (slot.machine.guarding() || slot.holding && distSqr < 5.5 * 5.5);
    }

    private static int tierOf(LivingEntity entity) {
        // A tag value in 1..5 wins; outside that range sagas map SIMPLE 2, TACTICAL 3, ADVANCED 4,
        // and other entities get 2.
        int override = entity.getPersistentData().m_128451_(TIER_TAG);
        if (override >= 1 && override <= 5) {
            return override;
        }
        return entity instanceof DBSagasEntity saga
                ? switch (saga.getAiTier()) {
                    case SIMPLE -> 2;
                    case TACTICAL -> 3;
                    case ADVANCED -> 4;
                }
                : 2;
    }

    /**
     * Squared reach from the mob's m_20205_ doubled and squared plus the target's m_20205_; with
     * 0.6 for both this gives 1.2*1.2 + 0.6 = 2.04.
     */
    private static double reachSqr(Mob mob, LivingEntity target) {
        double w = mob.m_20205_() * 2.0;
        return w * w + target.m_20205_();
    }

    /**
     * No-op when the target UUID is unchanged, including null to null; otherwise the old target's
     * attacker entry is always released.
     */
    private static void retarget(LivingEntity npc, Slot slot, LivingEntity target, long now) {
        UUID id = target == null ? null : target.m_20148_();
        if (Objects.equals(id, slot.target)) {
            return;
        }
        // The cut packet goes out only when the machine says the change interrupted something.
        if (slot.machine.retarget(now)) {
            send(npc, slot, null, E_CUT, 0, 0);
        }
        release(slot);
        slot.target = id;
    }

    // ----- hybrid tactical+ -------------------------------------------------

    /**
     * Rhythm for non-saga mobs when the hybrid rules are on: the slot handles guard and heavy
     * wind-ups while the mob's own brain keeps its casting and movement.
     */
    public static void tickHybrid(Mob npc, int profileTier) {
        NpcRhythmConfig cfg = config();
        Slot slot = SLOTS.get(npc.m_20148_());
        // Hybrid rules off or OFF_TAG set: any existing slot is forgotten before anything else
        // runs.
        if (!cfg.hybridRules() || npc.getPersistentData().m_128471_(OFF_TAG)) {
            if (slot != null) {
                forget(npc.m_20148_());
            }
            return;
        }
        LivingEntity target = npc.m_5448_();
        if (slot == null && target == null) {
            return;
        }
        long now = now();
        if (slot == null) {
            // Tag tier in 1..5 wins; otherwise profileTier is clamped to 1..5, so 7 becomes 5 and
            // 0 becomes 1.
            int fromTag = npc.getPersistentData().m_128451_(TIER_TAG);
            slot = new Slot(npc.m_20148_(), true, cfg,
                    fromTag >= 1 && fromTag <= 5 ? fromTag : Math.max(1, Math.min(5, profileTier)));
            SLOTS.put(slot.id, slot);
        }
        slot.touched = now;
        retarget(npc, slot, target, now);

        // A lease counts as this mob's own cast only in KI_CAST state with a session equal to the
        // mob's UUID; any other lease disables the mob.
        ChampionsCombatCoordinator.Lease lease = ChampionsCombatCoordinator.lease(npc.m_20148_());
        boolean ownCast = lease != null && lease.state() == ChampionsCombatCoordinator.State.KI_CAST
                && npc.m_20148_().equals(lease.session());
        boolean disabled = ChampionsStagger.blocksOffense(npc) || npc.m_21023_(MainEffects.STUN.get())
                || npc.m_21525_() || ChampionsPostureService.isBroken(npc)
                || (lease != null && !ownCast);
        // Only aliveness is checked here, with no level or selector test as on the saga path.
        boolean hasTarget = target != null && target.m_6084_();
        // The own-cast flag fills the busy slot; in-range, engage and the remaining flags are
        // fixed false, leaving approach to the mob's own brain.
        NpcRhythmMachine.Sense sense = new NpcRhythmMachine.Sense(now, disabled, ownCast,
                ChampionsStagger.resistsControl(npc), hasTarget, false, false, false,
                false, false, SAGA_LEGACY_INTERVAL, cfg.dpsScale());
        OUT.clear();
        slot.machine.tick(sense, RNG.of(npc.m_217043_()), OUT);
        for (int i = 0, n = OUT.size(); i < n; i++) {
            apply(npc, slot, hasTarget ? target : null, OUT.get(i), now);
        }
        // While guarding the mob's navigation is stopped and it turns to the target; otherwise its
        // movement is untouched.
        if (slot.machine.guarding()) {
            npc.m_21573_().m_26573_();
            if (hasTarget) {
                face(npc, target);
            }
        }
    }

    // ----- the opener defense (NPC attacks only) ----------------------------

    /** Direct attacks are only defended inside the opener window. */
    public static boolean mayDefend(LivingEntity npc, DamageSource source) {
        // Null or indirect sources, where the direct entity differs from the cause, are always
        // defendable; direct ones only inside the opener window.
        if (source == null || source.m_7640_() != source.m_7639_()) {
            return true;
        }
        Slot slot = SLOTS.get(npc.m_20148_());
        return slot == null || slot.machine.openerWindow(now());
    }

    /** Sends the guard beat to clients. */
    public static void presentGuard(LivingEntity npc, LivingEntity attacker) {
        if (npc == null || attacker == null || npc.m_9236_().m_5776_()) {
            return;
        }
        // Scene 1 with a throwaway session; the extra field is 3, plus 4 when m_20096_ is false
        // for the NPC.
        FightNet.send(new FightSceneS2C(1, UUID.randomUUID(),
                0, attacker.m_19879_(), npc.m_19879_(), 0,
                3 | (npc.m_20096_() ? 0 : 4), 0, npc.m_20182_(), npc.f_20883_), npc, null);
    }

    /** Victim cadence for strikes by this attacker; 8 for unknown or hybrid NPCs. */
    public static int cadence(LivingEntity attacker) {
        Slot slot = attacker == null ? null : SLOTS.get(attacker.m_20148_());
        // Sagas use the tier's victim cadence; hybrid slots and entities without a slot get 8.
        return slot != null && !slot.hybrid ? NpcRhythmRules.victimCadence(slot.machine.tier()) : 8;
    }

    /** Whether the entity's rhythm machine reports armor right now. */
    public static boolean armored(LivingEntity entity) {
        Slot slot = entity == null ? null : SLOTS.get(entity.m_20148_());
        return slot != null && slot.machine.armored(now());
    }

    // ----- the stagger clock support ----------------------------------------

    /** Clip name of the last strike slot; null for unknown or hybrid NPCs. */
    public static String clipOf(LivingEntity attacker) {
        Slot slot = attacker == null ? null : SLOTS.get(attacker.m_20148_());
        if (slot == null || slot.hybrid) {
            return null;
        }
        // lastSlot is clamped into the 0..6 range of VAGAS, so a negative value reads index 0.
        int clip = Math.max(0, Math.min(6, slot.machine.lastSlot()));
        return StrikeTimelines.VAGAS[clip];
    }

    /** Keeps a staggered mob without a slot from attacking until a while after the stun ends. */
    public static void onHitstun(LivingEntity victim, long endTick) {
        if (victim instanceof Player || victim.m_9236_().m_5776_()) {
            return;
        }
        NpcRhythmConfig cfg = config();
        // Only mobs without a slot get a delay; slot holders are gated by their machine in
        // onOutgoing.
        if (!cfg.otherMobsReengage() || SLOTS.containsKey(victim.m_20148_())) {
            return;
        }
        // The deadline is the stun end plus the configured delay, e.g. stun ending at 1000 with 30
        // ticks gives 1030.
        MOB_REENGAGE.put(victim.m_20148_(), endTick + cfg.otherMobReengageTicks());
    }

    /** The stun ended early - drop the pending re-engage delay. */
    public static void onHitstunEscape(LivingEntity victim) {
        if (victim != null) {
            MOB_REENGAGE.remove(victim.m_20148_());
        }
    }

    // ----- action dispatch --------------------------------------------------

    private static void apply(LivingEntity npc, Slot slot, LivingEntity target, NpcRhythmMachine.Action a, long now) {
        // Each machine Action becomes packets, movement or a strike; wind-ups and strikes act on
        // the target passed in, which is null when invalid.
        switch (a.kind()) {
            case WINDUP -> {
                if (target == null) {
                    return;
                }
                // Registering in the attacker list at wind-up means mayEngage already counts this
                // slot during the telegraph.
                acquire(slot, target);
                face(npc, target);
                send(npc, slot, target, E_WINDUP, slotValue(npc, a), a.ticks());
                cue(npc, false);
                debug(npc, slot, now, "windup slot=%d ticks=%d plan=%s", a.slot(), a.ticks(),
                        Arrays.toString(slot.machine.plan()));
            }
            case HEAVY_WINDUP -> {
                if (target == null) {
                    return;
                }
                acquire(slot, target);
                face(npc, target);
                send(npc, slot, target, E_HEAVY_WINDUP, slotValue(npc, a), a.ticks());
                cue(npc, true);
                debug(npc, slot, now, "heavy-charge ticks=%d armor=%s", a.ticks(), slot.machine.tier().heavyArmor());
            }
            // The extra field carries strike speed in hundredths, e.g. a speed of 1.25 sends 125.
            case STRIKE_CLIP -> send(npc, slot, target, E_STRIKE, slotValue(npc, a),
                    Math.round(100.0f * NpcRhythmRules.strikeSpeed(slot.machine.tier())));
            case HEAVY_CLIP -> send(npc, slot, target, E_HEAVY, slotValue(npc, a), 0);
            case STRIKE, HEAVY -> {
                NpcRhythmMachine.Result result = strike(npc, slot, target, a);
                debug(npc, slot, now, "%s slot=%d finisher=%s -> %s", a.kind(), a.slot(), a.finisher(), result);
                // A true result means the machine ended the string after this hit, so clients get
                // a cut and the attacker entry is freed.
                if (slot.machine.onStrikeResult(now, result)) {
                    send(npc, slot, target, E_CUT, 0, 0);
                    release(slot);
                }
            }
            case CUT -> {
                send(npc, slot, target, E_CUT, 0, 0);
                release(slot);
                debug(npc, slot, now, "cut");
            }
            case RELEASE -> release(slot);
            case HOLD -> slot.holding = true;
            // Forces move() to pick a new strafe side on its next pass.
            case FEINT -> slot.strafeFlip = 0;
            case GUARD_ON -> {
                send(npc, slot, target, E_GUARD, 1, 0);
                debug(npc, slot, now, "guard");
            }
            case GUARD_OFF -> send(npc, slot, target, E_GUARD, 0, 0);
            case BURST -> {
                burst(npc, target);
                send(npc, slot, target, E_BURST, 0, 0);
                debug(npc, slot, now, "breakout burst");
            }
            case VANISH -> {
                // Vanish needs a target and a saga that actually moves; otherwise it falls back to
                // a burst so the breakout still happens.
                boolean moved = target != null && vanish(npc, target);
                if (!moved) {
                    burst(npc, target);
                    send(npc, slot, target, E_BURST, 0, 0);
                }
                debug(npc, slot, now, "breakout vanish moved=%s", moved);
            }
            case EVADE -> {
                // Only sagas can evade; other mobs just log the action.
                if (npc instanceof DBSagasEntity saga) {
                    saga.championsEvade();
                }
                debug(npc, slot, now, "breakout evade");
            }
        }
    }

    // ----- strike commit ----------------------------------------------------

    /**
     * Swings at the target through the mob's own attack and reports how it went; heavies and
     * finishers that land also shove the target.
     */
    private static NpcRhythmMachine.Result strike(LivingEntity npc, Slot slot, LivingEntity target, NpcRhythmMachine.Action a) {
        // A dead or missing target, or a non-Mob attacker, whiffs without swinging.
        if (target == null || !target.m_6084_() || !(npc instanceof Mob mob)) {
            return NpcRhythmMachine.Result.WHIFF;
        }
        face(npc, target);
        double reach = Math.sqrt(reachSqr(mob, target));
        double dist = Math.sqrt(mob.m_262793_(target));
        boolean heavy = a.kind() == NpcRhythmMachine.Kind.HEAVY;
        // With reach 1.43 the contact limit is 2.13; a target at 2.5 gets the swing animation but
        // no attack.
        if (dist > reach + CONTACT_SLACK) {
            // Out of reach: swing anyway and count it as a whiff.
            debug(npc, slot, now(), "out of reach dist=%.2f reach=%.2f", dist, reach);
            npc.m_6674_(InteractionHand.MAIN_HAND);
            return NpcRhythmMachine.Result.WHIFF;
        }
        // Applied before the swing so the hit reaction on the target already uses the heavier
        // minimum.
        if (heavy || a.finisher()) {
            HitReactions.minimumMedia(target);
        }

        // Flags are reset and striking set just before the attack so the event handlers attribute
        // only this swing's events to it.
        struckBlocked = false;
        struckLanded = false;
        striking = npc;
        boolean returned;
        try {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            returned = mob.m_7327_(target);
        } finally {
            // Cleared in finally so an exception in the attack cannot leave later events credited
            // to this NPC.
            striking = null;
        }

        // Checked first: a stun the NPC picks up during its own swing reports PARRIED even if the
        // hit also landed or was blocked.
        boolean selfStunned = npc instanceof DBSagasEntity saga ? saga.isStunned() : npc.m_21023_(MainEffects.STUN.get());
        if (selfStunned) {
            return NpcRhythmMachine.Result.PARRIED;
        }
        if (struckBlocked) {
            return NpcRhythmMachine.Result.BLOCKED;
        }
        // Landed if any damage event fired or the attack call returned true.
        if (!struckLanded && !returned) {
            return NpcRhythmMachine.Result.WHIFF;
        }
        if (heavy || a.finisher()) {
            // Horizontal push direction; if the two are stacked it falls back to the NPC's look,
            // then to +Z, and is normalized at the end.
            Vec3 dir = target.m_20182_().m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
            dir = dir.m_82556_() < 1.0e-6 ? npc.m_20154_().m_82542_(1.0, 0.0, 1.0) : dir;
            dir = dir.m_82556_() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : dir.m_82541_();
            NpcRhythmRules.Tier t = slot.machine.tier();
            // Heavies use the tier's push and lift; finishers use 0.38 push and a lift of 0.06 or
            // 0.02 chosen by the target's m_20096_.
            double push = heavy ? t.heavyPush() : 0.38;
            double lift = heavy ? t.heavyLift() : (target.m_20096_() ? 0.06 : 0.02);
            KnockbackHelper.apply(target, dir.m_82490_(push).m_82520_(0.0, lift, 0.0));
        }
        return NpcRhythmMachine.Result.LANDED;
    }

    // ----- movement ---------------------------------------------------------

    /** Closes in while attacking, stands still while guarding and strafes in neutral. */
    private static void move(DBSagasEntity saga, Slot slot, LivingEntity target, double distSqr, double reachSqr, long now) {
        NpcRhythmMachine m = slot.machine;
        // While attacking, the NPC's path is dropped and it is moved only by step().
        if (m.attacking()) {
            saga.m_21573_().m_26573_();
            face(saga, target);
            double dist = Math.sqrt(distSqr);
            double reach = Math.sqrt(reachSqr);
            // With reach 1.43 the step window runs from about 1.29 to 4.03 blocks; closer it holds
            // still, farther it waits for the target.
            if (dist > reach * 0.9 && dist <= reach + APPROACH + 1.0) {
                step(saga, target, dist - reach * 0.85);
            }
            return;
        }
        // Guarding zeroes horizontal velocity but keeps vertical, so a guarding saga still falls.
        if (m.guarding()) {
            saga.m_21573_().m_26573_();
            face(saga, target);
            saga.m_20334_(0.0, saga.m_20184_().f_82480_, 0.0);
            return;
        }
        // Strafing needs neutral phase, ground contact, no flight and tier 2 or higher.
        if (m.phase() != NpcRhythmMachine.Phase.NEUTRAL || saga.isFlying() || !saga.m_20096_()
                || m.tier().tier() < 2) {
            return;
        }
        // Strafe only near the target or while holding; back off a little when holding very close.
        double open = Math.sqrt(reachSqr) + APPROACH + 0.5;
        if (!slot.holding && distSqr > open * open) {
            return;
        }
        // A side is kept for 20 to 44 ticks before a new random pick.
        if (now >= slot.strafeFlip) {
            slot.strafe = saga.m_217043_().m_188499_() ? 1 : -1;
            slot.strafeFlip = now + 20 + saga.m_217043_().m_188503_(25);
        }
        // Backs off only while holding and within 3.2 blocks.
        float back = slot.holding && distSqr < 3.2 * 3.2 ? -0.45f : 0.0f;
        saga.m_21566_().m_24988_(back, slot.strafe * 0.35f);
        face(saga, target);
    }

    /**
     * Pushes the mob along the line to the target by velocity; gap is how far it still is from
     * 0.85 of reach.
     */
    private static void step(Mob npc, LivingEntity target, double gap) {
        Vec3 to = target.m_20182_().m_82546_(npc.m_20182_());
        boolean air = npc instanceof DBSagasEntity saga && saga.isFlying();
        if (!air) {
            // Ground mobs keep their vertical motion; only flying sagas close the height gap.
            to = new Vec3(to.f_82479_, 0.0, to.f_82481_);
        }
        double len = to.m_82553_();
        if (len < 1.0e-4 || gap <= 0.0) {
            return;
        }
        // Speed grows with the gap and caps at 0.6, e.g. gap 0.28 gives 0.29 and gap 1.78 hits the
        // cap.
        double speed = Math.min(0.6, 0.18 + gap * 0.4);
        Vec3 v = to.m_82490_(speed / len);
        npc.m_20334_(v.f_82479_, air ? v.f_82480_ : npc.m_20184_().f_82480_, v.f_82481_);
        npc.f_19812_ = true;
    }

    private static void face(LivingEntity npc, LivingEntity target) {
        if (npc instanceof Mob mob) {
            // Look control turns the head; the yaw below snaps body and head at once.
            mob.m_21563_().m_24960_(target, 60.0f, 30.0f);
        }
        Vec3 d = target.m_20182_().m_82546_(npc.m_20182_());
        if (d.m_165925_() < 1.0e-6) {
            return;
        }
        // atan2(dz, dx) minus 90 degrees: a target straight along +Z gives 90 - 90 = 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(d.f_82481_, d.f_82479_)) - 90.0);
        npc.m_146922_(yaw);
        npc.m_5618_(yaw);
        npc.m_5616_(yaw);
    }

    // ----- breakout ---------------------------------------------------------

    private static void burst(LivingEntity npc, LivingEntity target) {
        // Knocks back nearby players and the current target away from the NPC, with particles and
        // sound, then tells the stagger system the NPC escaped.
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ChampionsInstanceService.runScoped(npc, () -> {
            List<LivingEntity> nearby = level.m_6443_(LivingEntity.class, npc.m_20191_().m_82400_(BURST_RADIUS),
                    e -> e != npc && e.m_6084_() && (e == target || e instanceof Player) && !npc.m_7307_(e)
                            && ChampionsCombatEligibility.canTarget(npc, e));
            for (LivingEntity e : nearby) {
                Vec3 away = e.m_20182_().m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (away.m_82556_() < 1.0e-6) {
                    away = npc.m_20154_().m_82542_(1.0, 0.0, 1.0);
                }
                if (away.m_82556_() < 1.0e-6) {
                    away = new Vec3(0.0, 0.0, 1.0);
                }
                double dist = Math.sqrt(e.m_20280_(npc));
                // Force falls from 1.1 at contact to 0.65 at the radius, e.g. 0.875 at 1.75
                // blocks, always with 0.22 lift.
                double k = 0.65 + 0.45 * (1.0 - Math.min(BURST_RADIUS, dist) / BURST_RADIUS);
                KnockbackHelper.apply(e, away.m_82541_().m_82490_(k).m_82520_(0.0, 0.22, 0.0));
            }
            level.m_8767_(ParticleTypes.f_235902_, npc.m_20185_(), npc.m_20186_() + npc.m_20206_() * 0.5,
                    npc.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            level.m_5594_(null, npc.m_20183_(), MainSounds.CHAMPIONS_EXPLOSION_POP.get(), SoundSource.HOSTILE, 0.85f, 1.1f);
        });
        // Outside the scoped block, so the escape is recorded even when no one was in range.
        ChampionsStagger.escaped(npc);
    }

    private static boolean vanish(LivingEntity npc, LivingEntity target) {
        if (!(npc instanceof DBSagasEntity saga)) {
            return false;
        }
        Vec3 before = saga.m_20182_();
        saga.performTeleport(target);
        // Counts as moved only if it shifted more than 0.5 blocks (squared distance above 0.25).
        boolean moved = saga.m_20182_().m_82557_(before) > 0.25;
        if (moved) {
            face(saga, target);
        }
        return moved;
    }

    // ----- client cues ------------------------------------------------------

    /** Wind-up tell: particles in front of the NPC, plus a spark sound for heavies. */
    private static void cue(LivingEntity npc, boolean heavy) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 look = npc.m_20154_();
        // Particles sit 0.45 blocks ahead along the look vector at 62% of height; heavies use 10
        // instead of 4.
        double y = npc.m_20186_() + npc.m_20206_() * 0.62;
        ChampionsInstanceService.runScoped(npc, () -> {
            level.m_8767_(ParticleTypes.f_175830_, npc.m_20185_() + look.f_82479_ * 0.45, y,
                    npc.m_20189_() + look.f_82481_ * 0.45, heavy ? 10 : 4, 0.18, 0.18, 0.18, 0.02);
            if (heavy) {
                level.m_5594_(null, npc.m_20183_(), MainSounds.KI_SPARKS.get(), SoundSource.HOSTILE, 0.5f, 1.3f);
            }
        });
    }

    /**
     * Packs the slot into bits 0-2, round parity into bit 3 and the airborne flag into bit 4; slot
     * 2, round 3, airborne gives 2 | 8 | 16 = 26.
     */
    private static int slotValue(LivingEntity npc, NpcRhythmMachine.Action a) {
        int slot = a.slot() == -1 ? HEAVY_SLOT : Math.max(0, Math.min(6, a.slot()));
        boolean air = !npc.m_20096_() && !npc.m_20069_();
        return slot | (a.round() & 1) << 3 | (air ? 1 << 4 : 0);
    }

    /**
     * Every rhythm packet carries the slot's session and rising serial; a missing target is sent
     * as -1.
     */
    private static void send(LivingEntity npc, Slot slot, LivingEntity target, int event, int value, int extra) {
        FightNet.send(new FightSceneS2C(SCENE, slot.session, event, npc.m_19879_(),
                target == null ? -1 : target.m_19879_(), value, extra, ++slot.serial,
                npc.m_20182_(), npc.f_20883_), npc, null);
    }

    // ----- anti-zerg --------------------------------------------------------

    private static boolean mayEngage(Slot slot, LivingEntity target, NpcRhythmConfig cfg) {
        // No list yet or already listed means free to engage; pruning and the cap apply only to
        // newcomers.
        List<UUID> list = ATTACKERS.get(target.m_20148_());
        if (list == null || list.contains(slot.id)) {
            return true;
        }
        UUID id = target.m_20148_();
        // Drops entries whose slot is gone, no longer attacking or now aimed elsewhere; with cap 2
        // and [A, B] where B switched targets, B goes and the newcomer fits.
        list.removeIf(other -> {
            Slot s = SLOTS.get(other);
            return s == null || !s.machine.attacking() || !id.equals(s.target);
        });
        return list.size() < cfg.attackersPerTarget();
    }

    private static void acquire(Slot slot, LivingEntity target) {
        // No duplicates, so a slot winding up twice on one target counts once.
        List<UUID> list = ATTACKERS.computeIfAbsent(target.m_20148_(), k -> new ArrayList<>(2));
        if (!list.contains(slot.id)) {
            list.add(slot.id);
        }
    }

    /**
     * Removes the slot from its current target's list and drops the list when it empties.
     */
    private static void release(Slot slot) {
        if (slot.target == null) {
            return;
        }
        List<UUID> list = ATTACKERS.get(slot.target);
        if (list == null) {
            return;
        }
        list.remove(slot.id);
        if (list.isEmpty()) {
            ATTACKERS.remove(slot.target);
        }
    }

    // ----- events -----------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingAttackEvent event) {
        // High priority so the defense can cancel the player's attack before lower handlers see
        // it.
        LivingEntity npc = event.getEntity();
        if (event.isCanceled() || npc.m_9236_().m_5776_()) {
            return;
        }
        Slot slot = SLOTS.get(npc.m_20148_());
        if (slot == null) {
            return;
        }
        DamageSource src = event.getSource();
        // Only direct player melee of the f_268464_ damage type is defended; projectiles and
        // indirect damage pass.
        if (!(src.m_7639_() instanceof Player player) || src.m_7640_() != player
                || !src.m_276093_(DamageTypes.f_268464_)) {
            return;
        }
        long now = now();
        boolean frontal = frontal(npc, player);
        // Hybrid slots skip the defense roll and can never vanish.
        boolean roll = !slot.hybrid;
        boolean canVanish = roll && npc instanceof DBSagasEntity saga && saga.championsCanVanish()
                && !HitReactions.voltando(npc);
        NpcRhythmMachine.Defense d = slot.machine.onIncoming(now, frontal, canVanish, roll,
                RNG.of(npc.m_217043_()));
        // A guard or block against an active heavy that breaks guard is turned into a guard break,
        // and the machine is told first.
        if ((d == NpcRhythmMachine.Defense.GUARD || d == NpcRhythmMachine.Defense.BLOCK)
                && HeavyAttack.active(player) && guardBreaker(player, npc)) {
            slot.machine.guardBroken(now);
            d = NpcRhythmMachine.Defense.GUARD_BREAK;
        }
        switch (d) {
            case GUARD, BLOCK -> {
                // Cancelling the attack is what makes the guard absorb the hit; a block differs
                // only in sending no guard-up packet.
                event.setCanceled(true);
                if (d == NpcRhythmMachine.Defense.GUARD) {
                    send(npc, slot, player, E_GUARD, 1, 0);
                }
                guardBlock(npc, player);
                debug(npc, slot, now, "%s", d == NpcRhythmMachine.Defense.GUARD ? "guard (opener)" : "block");
            }
            case GUARD_BREAK -> {
                send(npc, slot, player, E_GUARD, 0, 0);
                // A guard break stuns for GUARD_BREAK_STUN ticks and lowers the guard on clients,
                // and the attack goes through.
                npc.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), GUARD_BREAK_STUN, 0, false, false, true));
                if (npc.m_9236_() instanceof ServerLevel level) {
                    ChampionsInstanceService.runScoped(npc, () -> {
                        Vec3 p = npc.m_146892_().m_82549_(npc.m_20154_().m_82490_(0.6)).m_82492_(0.0, 0.3, 0.0);
                        level.m_8767_(MainParticles.GUARD_BLOCK.get(), p.f_82479_, p.f_82480_, p.f_82481_, 0, 1.0, 0.1, 0.1, 1.0);
                    });
                }
                debug(npc, slot, now, "guard break");
            }
            case VANISH -> {
                if (vanish(npc, player)) {
                    event.setCanceled(true);
                    debug(npc, slot, now, "vanish (opener)");
                } else {
                    // A vanish that did not move lets the attack land and tells the machine,
                    // instead of cancelling.
                    slot.machine.onVanishFailed(now);
                }
            }
            default -> {
            }
        }
    }

    /** Whether the player's heavy breaks this NPC's guard. */
    private static boolean guardBreaker(Player player, LivingEntity npc) {
        return HeavyAttack.breaksGuard(player, npc, false);
    }

    /**
     * Frontal when the flattened direction to the attacker is within about 78 degrees of the body
     * yaw (dot above 0.2); a stacked attacker counts as frontal.
     */
    private static boolean frontal(LivingEntity npc, LivingEntity attacker) {
        Vec3 to = attacker.m_20182_().m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (to.m_82556_() < 1.0e-6) {
            return true;
        }
        double yaw = Math.toRadians(npc.f_20883_);
        Vec3 facing = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        return facing.m_82526_(to.m_82541_()) > 0.2;
    }

    /** Block sound and particles, the guard beat, and a posture chip on the blocking NPC. */
    private static void guardBlock(LivingEntity npc, LivingEntity attacker) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // One of three block sounds picked at random per hit.
        int pick = npc.m_217043_().m_188503_(3);
        SoundEvent sound = pick == 0 ? MainSounds.BLOCK1.get() : pick == 1 ? MainSounds.BLOCK2.get() : MainSounds.BLOCK3.get();
        ChampionsInstanceService.runScoped(npc, () -> {
            level.m_6263_(null, npc.m_20185_(), npc.m_20186_(), npc.m_20189_(), sound, SoundSource.HOSTILE,
                    1.0f, 0.9f + npc.m_217043_().m_188501_() * 0.1f);
            Vec3 p = npc.m_146892_().m_82549_(npc.m_20154_().m_82490_(0.6)).m_82492_(0.0, 0.3, 0.0);
            level.m_8767_(MainParticles.BLOCK_PARTICLE.get(), p.f_82479_, p.f_82480_, p.f_82481_, 0, 0.2, 0.9, 1.0, 1.0);
        });
        presentGuard(npc, attacker);
        if (ChampionsPostureService.isSupported(npc)) {
            BigDecimal max = ChampionsPostureService.maximum(npc);
            // The chip is 6% of maximum, e.g. 12 of a 200 maximum; a zero or negative maximum
            // skips it.
            if (max.signum() > 0) {
                ChampionsPostureService.applyPostureDamage(attacker, npc,
                        max.multiply(BigDecimal.valueOf(GUARD_POSTURE)), UUID.randomUUID(),
                        ChampionsPostureService.SourceType.MELEE);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onOutgoing(LivingAttackEvent event) {
        DamageSource src = event.getSource();
        if (!event.isCanceled() && src.m_7639_() instanceof LivingEntity attacker
                && !(attacker instanceof Player) && src.m_7640_() == attacker
                && attacker != striking && !attacker.m_9236_().m_5776_()) {
            // Only the f_268566_ and f_268511_ damage types are treated as mob melee.
            if (!src.m_276093_(DamageTypes.f_268566_) && !src.m_276093_(DamageTypes.f_268511_)) {
                // Only mob melee attacks are gated.
                return;
            }
            Slot slot = SLOTS.get(attacker.m_20148_());
            if (slot != null) {
                if (!slot.machine.mayAttack()) {
                    event.setCanceled(true);
                }
                return;
            }
            // Shortcut so the common case with no pending delays skips the map lookup.
            if (MOB_REENGAGE.isEmpty()) {
                return;
            }
            // Mobs without a slot wait out their re-engage delay.
            Long until = MOB_REENGAGE.get(attacker.m_20148_());
            if (until != null && now() < until) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Lowest priority so the block is counted only if no other handler cancelled it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlocked(DMZEvent.PlayerBlockEvent event) {
        if (!event.isCanceled() && striking != null && event.getAttacker() == striking) {
            struckBlocked = true;
        }
    }

    @SubscribeEvent
    public static void onCommitted(ChampionsDamageCommittedEvent event) {
        // Only a positive committed amount from the NPC mid-swing marks a landing.
        if (striking != null && event.getAttacker() == striking && event.getAmount() != null
                && event.getAmount().signum() > 0) {
            struckLanded = true;
        }
    }

    /**
     * Lowest priority so the amount seen is the final one after other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (striking != null && event.getSource().m_7639_() == striking && event.getAmount() > 0.0f) {
            struckLanded = true;
        }
    }

    /**
     * Only logs, and only when combat debug is on.
     */
    @SubscribeEvent
    public static void onPostureBreak(ChampionsPostureBreakEvent event) {
        LivingEntity npc = event.target();
        Slot slot = npc == null || !ChampionsCombatDebug.enabled() ? null : SLOTS.get(npc.m_20148_());
        if (slot != null) {
            debug(npc, slot, now(), "posture-break stun=%d", event.stunTicks());
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        forget(living.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Sweeps once every 100 server ticks at the end of the tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 100 != 0) {
            return;
        }
        long now = now();
        SLOTS.values().removeIf(s -> {
            // Slots untouched for more than 600 ticks are dropped and their attacker entries
            // released.
            if (now - s.touched > 600) {
                release(s);
                return true;
            }
            return false;
        });
        MOB_REENGAGE.values().removeIf(until -> until < now);
        ATTACKERS.values().removeIf(List::isEmpty);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        SLOTS.clear();
        ATTACKERS.clear();
        MOB_REENGAGE.clear();
        striking = null;
    }

    /**
     * Removes the slot, frees its attacker entry, and also drops any attacker list and re-engage
     * deadline keyed by this entity itself.
     */
    private static void forget(UUID id) {
        Slot slot = SLOTS.remove(id);
        if (slot != null) {
            release(slot);
        }
        ATTACKERS.remove(id);
        MOB_REENGAGE.remove(id);
    }

    /**
     * Prefixes each line with type, entity id, tier, phase and tick, then appends the caller's
     * format and arguments.
     */
    private static void debug(LivingEntity npc, Slot slot, long now, String format, Object... args) {
        if (!ChampionsCombatDebug.enabled()) {
            return;
        }
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.STATE,
                "npc-rhythm %s#%d t%d %s @%d " + format,
                prepend(npc.m_6095_().m_147048_(), npc.m_19879_(), slot.machine.tier().tier(),
                        slot.machine.phase(), now, args));
    }

    /**
     * Builds one argument array: the five prefix values, then the caller's arguments in order.
     */
    private static Object[] prepend(Object a, Object b, Object c, Object d, Object e, Object[] rest) {
        Object[] out = new Object[rest.length + 5];
        out[0] = a;
        out[1] = b;
        out[2] = c;
        out[3] = d;
        out[4] = e;
        System.arraycopy(rest, 0, out, 5, rest.length);
        return out;
    }

    /** An allocation-free RandomGenerator bridge over the mob's RandomSource (single-threaded use). */
    private static final class MobRandom implements RandomGenerator {
        private RandomSource source;

        /**
         * Re-points the shared instance and returns it; the result is valid only until the next
         * call.
         */
        RandomGenerator of(RandomSource source) {
            this.source = source;
            return this;
        }

        @Override
        public long nextLong() {
            return source.m_188505_();
        }

        @Override
        public int nextInt(int bound) {
            return source.m_188503_(bound);
        }

        @Override
        public double nextDouble() {
            return source.m_188500_();
        }

        @Override
        public float nextFloat() {
            return source.m_188501_();
        }

        @Override
        public boolean nextBoolean() {
            return source.m_188499_();
        }
    }
}
