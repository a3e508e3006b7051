/*
 * Holds a broken-posture player in the air on the server for part of a stun, and later hands
 * gravity and flight back. begin records a Suspension in an in-memory map keyed by player UUID,
 * saves the pre-stun gravity flag both in that record and in persistent data, then switches
 * gravity off. tick runs at the start of each player tick and asks AirborneStunState what to do:
 * keep suspending with damped velocity, wait while another combat system owns motion, or restore.
 * restore removes the entry and puts gravity back. Death, leaving the level, logout, dimension
 * change, cloning and server stop all cancel, while login and clone restore a gravity flag left in
 * persistent data with no live entry.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.combat.ChampionsCombatCoordinator;
import com.dragonminez.champions.combat.ChampionsCombatService;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsAirborneStun {
    /**
     * The persistent-data key lets restoreOrphanedGravity recover the pre-stun flag when the
     * in-memory map has no entry for the player.
     */
    private static final String SAVED_GRAVITY = "ChampionsAirborneStunPreviousNoGravity";
    /**
     * Lookups also compare the stored player instance, because the same UUID can belong to a newer
     * player object after a clone.
     */
    private static final Map<UUID, Suspension> SUSPENSIONS = new HashMap<>();

    private ChampionsAirborneStun() {
    }

    /**
     * Returns false and changes nothing when the player is null, the duration is not positive, a
     * suspension already exists, posture is not broken, the body is ineligible or another system
     * owns motion.
     */
    public static boolean begin(ServerPlayer player, int estimatedDuration) {
        if (player == null || estimatedDuration <= 0 || SUSPENSIONS.containsKey(player.m_20148_())
                || !ChampionsPostureService.isBroken(player)) {
            return false;
        }
        StatsData data = data(player);
        if (!eligibleBody(player, data) || otherMotionOwner(player)) {
            return false;
        }

        // The Suspension constructor reads the current gravity flag before the next lines switch
        // it off, so it captures the pre-stun value.
        Suspension suspension = new Suspension(player, estimatedDuration, data);
        SUSPENSIONS.put(player.m_20148_(), suspension);
        player.getPersistentData().m_128379_(SAVED_GRAVITY, suspension.noGravity);
        player.m_20242_(true);
        // Multiplying by (1,0,1) keeps horizontal velocity and zeroes the vertical part.
        player.m_20256_(player.m_20184_().m_82542_(1.0D, 0.0D, 1.0D));
        player.m_183634_();
        player.f_19864_ = true;
        return true;
    }

    /**
     * Callers may pass any living entity; only players with an eligible body and the stun effect
     * can count as suspended.
     */
    public static boolean isSuspended(LivingEntity entity) {
        if (!(entity instanceof Player player)) {
            return false;
        }
        StatsData data = data(player);
        if (!eligibleBody(player, data) || !player.m_21023_(MainEffects.STUN.get())) {
            return false;
        }
        // On the client side no map entry exists, so the player's no-gravity flag stands in for
        // the server-side state.
        if (player.m_9236_().m_5776_()) {
            return player.m_20068_();
        }
        Suspension suspension = SUSPENSIONS.get(player.m_20148_());
        // The stored entry must belong to this exact player instance and level, and its timed
        // window and eligibility must still hold.
        return suspension != null && suspension.player == player && suspension.level == player.m_9236_()
                && suspension.state.isSuspended(now(suspension.player), eligible(suspension, data), otherMotionOwner(player));
    }

    public static Vec3 dampedImpulse(Vec3 velocity) {
        return AirborneStunState.dampedImpulse(velocity);
    }

    /**
     * Restores without allowing flight to resume. A call for a player with no entry, or with an
     * entry held by another instance, does nothing.
     */
    public static void cancel(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        Suspension suspension = SUSPENSIONS.get(player.m_20148_());
        if (suspension != null && suspension.player == player) {
            restore(suspension, false);
        }
    }

    /**
     * Ends the suspension early. If another system owns motion, the entry stays so that a later
     * tick can restore it once that owner lets go; vanilla flight will not come back then.
     */
    static void finish(LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        Suspension suspension = SUSPENSIONS.get(player.m_20148_());
        if (suspension == null || suspension.player != player) {
            return;
        }
        suspension.state.finish();
        if (otherMotionOwner(player)) {
            // Another system drives motion now; vanilla flight is not resumed on the later restore.
            suspension.resumeVanillaFlight = false;
        } else {
            restore(suspension, true);
        }
    }

    /**
     * Safe to call repeatedly; players without a matching entry are ignored.
     */
    public static void tick(ServerPlayer player) {
        Suspension suspension = player == null ? null : SUSPENSIONS.get(player.m_20148_());
        if (suspension == null || suspension.player != player) {
            return;
        }

        long now = now(player);
        StatsData data = data(player);
        // Continuity breaks when the player is dead, removed or in a different level from the one
        // where the stun began.
        boolean continuityValid = player.m_6084_() && !player.m_213877_() && player.m_9236_() == suspension.level;
        boolean anotherOwner = continuityValid && otherMotionOwner(player);
        // Once another owner or an ineligible body is seen, flight resume is switched off for the
        // rest of this suspension.
        if (anotherOwner || !eligibleBody(player, data)) {
            suspension.resumeVanillaFlight = false;
        }
        AirborneStunState.Step step = suspension.state.advance(
                now, continuityValid && eligible(suspension, data), anotherOwner);

        // Flight may only resume on a restore when continuity held and the stun effect has already
        // ended. A DEFER_RESTORE step falls through both branches and keeps the entry until a
        // later RESTORE.
        if (step == AirborneStunState.Step.RESTORE) {
            restore(suspension, continuityValid && !player.m_21023_(MainEffects.STUN.get()));
            return;
        }
        // lastMotionTick keeps extra calls in the same server tick from damping twice. At one
        // damping per tick, a speed of 1.0 becomes 0.512 after three ticks.
        if (step == AirborneStunState.Step.SUSPEND && suspension.lastMotionTick != now) {
            suspension.lastMotionTick = now;
            player.m_20242_(true);
            player.m_183634_();
            player.m_20256_(dampedImpulse(player.m_20184_()));
        }
    }

    /**
     * A fly skill that was active at begin must still be active. If it was inactive at begin,
     * there is no fly requirement.
     */
    private static boolean eligible(Suspension suspension, StatsData data) {
        ServerPlayer player = suspension.player;
        return eligibleBody(player, data) && player.m_21023_(MainEffects.STUN.get())
                && ChampionsPostureService.isBroken(player)
                && (!suspension.flySkillActive || data.getSkills().isSkillActive("fly"));
    }

    /**
     * A null stats record fails this check. So does a player without a created character or one
     * flagged as knocked down or strike-locked.
     */
    private static boolean eligibleBody(Player player, StatsData data) {
        return player.m_6084_() && !player.m_213877_() && !player.m_21224_()
                && !player.m_20096_() && !player.m_20159_()
                && !player.m_20072_() && !player.m_20077_()
                && data != null && data.getStatus().isHasCreatedCharacter()
                && !data.getStatus().isKnockedDown() && !data.getStatus().isStrikeLocked();
    }

    /**
     * True when any one of the combat coordinator or service checks reports control of the player,
     * including any remaining control-recovery time.
     */
    private static boolean otherMotionOwner(LivingEntity player) {
        return ChampionsCombatCoordinator.isBusy(player.m_20148_())
                || HitReactions.downed(player)
                || ChampionsCombatService.isFlowActive(player)
                || ChampionsCombatService.isGrabActive(player)
                || ChampionsCombatService.ownsGrabStrikeLock(player)
                || ChampionsCombatService.hasRecoveryWindow(player)
                || ChampionsCombatService.controlRecoveryRemaining(player) > 0;
    }

    private static StatsData data(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * The server's tick counter is the clock for AirborneStunState windows and lastMotionTick.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129921_();
    }

    /**
     * remove(key, value) succeeds only for this exact entry, so a second restore of the same
     * suspension returns without touching gravity again.
     */
    private static void restore(Suspension suspension, boolean allowFlightResume) {
        ServerPlayer player = suspension.player;
        if (!SUSPENSIONS.remove(player.m_20148_(), suspension)) {
            return;
        }
        player.m_20242_(suspension.noGravity);
        player.getPersistentData().m_128473_(SAVED_GRAVITY);
        player.m_183634_();
        // Flight is re-enabled only if the player was flying at begin, nothing disabled resume,
        // the player is alive, airborne and no longer stunned, the flight permission field is set,
        // and no other system owns motion.
        if (allowFlightResume && suspension.resumeVanillaFlight && suspension.vanillaFlying
                && player.m_6084_() && !player.m_20096_()
                && !player.m_21023_(MainEffects.STUN.get())
                && player.m_150110_().f_35936_ && !otherMotionOwner(player)) {
            player.m_150110_().f_35935_ = true;
            player.m_6885_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the START phase and only for server players, so the suspension state is
        // settled before the rest of the tick.
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) {
            tick(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        cancel(event.getEntity());
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity living) {
            cancel(living);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        cancel(event.getEntity());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        cancel(event.getEntity());
    }

    /**
     * The original's live suspension is cancelled first. The replacement then gets back any saved
     * gravity flag it carries, since it has no map entry.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        cancel(event.getOriginal());
        restoreOrphanedGravity(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        restoreOrphanedGravity(event.getEntity());
    }

    /**
     * Skips players that still have a live entry, because their flag is restored through restore
     * instead.
     */
    private static void restoreOrphanedGravity(Player player) {
        if (!(player instanceof ServerPlayer) || SUSPENSIONS.containsKey(player.m_20148_())) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Tag type 1 is the NBT byte type, which holds stored booleans.
        if (!data.m_128425_(SAVED_GRAVITY, 1)) {
            return;
        }
        player.m_20242_(data.m_128471_(SAVED_GRAVITY));
        data.m_128473_(SAVED_GRAVITY);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Iterates over a copy because restore removes entries from the map.
        for (Suspension suspension : List.copyOf(SUSPENSIONS.values())) {
            restore(suspension, false);
        }
    }

    /**
     * A snapshot taken at begin of the level, gravity flag, vanilla flying state and fly skill
     * state that restore and eligibility checks compare against.
     */
    private static final class Suspension {
        final ServerPlayer player;
        final Level level;
        final AirborneStunState state;
        final boolean noGravity;
        final boolean vanillaFlying;
        final boolean flySkillActive;
        /**
         * Starts true and is only ever cleared, by finish or tick, when another motion owner or an
         * ineligible body appears.
         */
        boolean resumeVanillaFlight = true;
        /**
         * The MIN_VALUE start ensures the first SUSPEND step always applies damping.
         */
        long lastMotionTick = Long.MIN_VALUE;

        Suspension(ServerPlayer player, int duration, StatsData data) {
            this.player = player;
            this.level = player.m_9236_();
            this.state = new AirborneStunState(now(player), duration);
            this.noGravity = player.m_20068_();
            this.vanillaFlying = player.m_150110_().f_35935_;
            this.flySkillActive = data.getSkills().isSkillActive("fly");
        }
    }
}
