/*
 * Keeps one battle meter per online player, keyed by UUID and created lazily on first access, and
 * turns committed damage into meter points for the attacking player and the defending player.
 * Forge damage events enter through onDamage, which passes non-exact damage to onCommittedDamage.
 * That method resolves the attacker, filters invalid or friendly hits, derives a pressure value
 * from the share of maximum health dealt and calls gain for each player side. Most point-changing
 * calls push the current points to the client through sync when the meter reports a change, while
 * reserve and release send nothing. Death and login replace the meter, logout and server stop
 * discard entries, and respawn or dimension change only resend points.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.instance.ChampionsCoreCombatFeedback;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsBattleMeterS2C;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsBattleMeterService {
    /**
     * Meters are created on first access through meter, replaced with fresh ones on death and
     * login, and dropped on logout or server stop.
     */
    private static final Map<UUID, ChampionsBattleMeter> METERS = new HashMap<>();

    private ChampionsBattleMeterService() {
    }

    /**
     * Creates the meter on demand, so even read-only accessors such as points and bars leave an
     * entry for the player.
     */
    private static ChampionsBattleMeter meter(ServerPlayer player) {
        return METERS.computeIfAbsent(player.m_20148_(), ignored -> new ChampionsBattleMeter());
    }

    public static int bars(ServerPlayer player) { return meter(player).bars(); }
    public static int points(ServerPlayer player) { return meter(player).points(); }
    public static boolean reserved(ServerPlayer player) { return meter(player).reserved(); }

    /**
     * Returns whether the meter reported a change, and the client is synced only when it did, so a
     * request that changes nothing sends no packet.
     */
    public static boolean setPoints(ServerPlayer player, int points) {
        boolean changed = meter(player).setPoints(points);
        if (changed) sync(player);
        return changed;
    }

    public static boolean addPoints(ServerPlayer player, int points) {
        boolean changed = meter(player).addPoints(points);
        if (changed) sync(player);
        return changed;
    }

    public static boolean consumePoints(ServerPlayer player, int points) {
        boolean changed = meter(player).tryConsumePoints(points);
        if (changed) sync(player);
        return changed;
    }

    /**
     * Reserving sends nothing to the client; updates come only from commit, rollbackCommitted or
     * the other point calls.
     */
    public static boolean reserve(ServerPlayer player, UUID sequence) { return meter(player).reserve(sequence); }

    public static boolean commit(ServerPlayer player, UUID sequence) {
        boolean committed = meter(player).commit(sequence, player.f_8924_.m_129921_());
        if (committed) sync(player);
        return committed;
    }

    public static void release(ServerPlayer player, UUID sequence) {
        // Uses get rather than meter, so releasing for a player with no meter does nothing instead
        // of creating one.
        ChampionsBattleMeter meter = METERS.get(player.m_20148_()); if (meter != null) meter.release(sequence);
    }

    public static boolean rollbackCommitted(ServerPlayer player, UUID sequence) {
        // Refuses dead players and players without an existing meter, so a rollback never creates
        // a fresh meter and never syncs one.
        if (!player.m_6084_() || !METERS.containsKey(player.m_20148_())) return false;
        if (!meter(player).rollbackCommitted(sequence)) return false;
        sync(player);
        return true;
    }

    /**
     * Only a positive spent amount triggers a sync; zero means nothing left the meter.
     */
    public static int spend(ServerPlayer player, boolean lethal) {
        int spent = meter(player).spend(lethal, player.f_8924_.m_129921_());
        if (spent > 0) sync(player);
        return spent;
    }

    /**
     * The packet carries only the point total; bars and reservation state are not sent.
     */
    public static void sync(ServerPlayer player) {
        NetworkHandler.sendToPlayer(new ChampionsBattleMeterS2C(meter(player).points()), player);
    }

    /**
     * onDamage calls this with the target's maximum health as maximum, but any caller can pass its
     * own dealt and maximum values.
     */
    public static void onCommittedDamage(LivingEntity attacker, LivingEntity target, BigDecimal dealt, BigDecimal maximum, DamageSource source) {
        attacker = resolveAttacker(attacker, source);
        // The melee audit sees every call, including hits rejected just below and calls whose
        // attacker could not be resolved.
        MeleeHitAudit.committed(attacker, target, source);
        // Rejects unresolved or self hits, client-side levels, attacker and target in different
        // levels, armor stands, and missing or non-positive damage or maximum, and logs the reason
        // on the verbose debug channel.
        if (attacker == null || target == null || attacker == target || target.m_9236_().m_5776_()
                || attacker.m_9236_() != target.m_9236_()
                || target instanceof ArmorStand || attacker instanceof ArmorStand
                || dealt == null || maximum == null || dealt.signum() <= 0 || maximum.signum() <= 0) {
            ChampionsCombatDebug.serverVerbose(
                    ChampionsCombatDebug.Category.DAMAGE,
                    "gauge rejected reason=invalid_commit attacker=%s target=%s dealt=%s maximum=%s source=%s",
                    attacker == null ? "null" : attacker.m_20148_(),
                    target == null ? "null" : target.m_20148_(), dealt, maximum,
                    source == null ? "null" : source.m_19385_());
            return;
        }
        boolean playerVersusPlayer = attacker instanceof ServerPlayer && target instanceof ServerPlayer;
        boolean ally = attacker.m_7307_(target);
        // Player-versus-player hits always pass, even between allies; other pairs pass only when
        // the attacker is not allied with the target and, for a player attacker, TargetHelper does
        // not report FRIENDLY.
        if (!acceptsCommittedRelation(playerVersusPlayer, ally,
                attacker instanceof ServerPlayer selective
                        && TargetHelper.getRelation(selective, target) == TargetHelper.Relation.FRIENDLY)) {
            ChampionsCombatDebug.serverVerbose(
                    ChampionsCombatDebug.Category.DAMAGE,
                    "gauge rejected reason=relation attacker=%s target=%s pvp=%s allied=%s friendly=%s",
                    attacker.m_20148_(), target.m_20148_(), playerVersusPlayer,
                    attacker.m_7307_(target), attacker instanceof ServerPlayer selective
                            && TargetHelper.getRelation(selective, target) == TargetHelper.Relation.FRIENDLY);
            return;
        }
        // Pressure is the percentage of maximum dealt, rounded down and capped at 8, so it ranges
        // from 0 to 8. For example, 3 damage against 40 maximum gives 300/40 = 7.5, which rounds
        // down to 7, and any hit of 8% or more gives 8.
        int pressure = dealt.min(maximum).multiply(BigDecimal.valueOf(100L)).divide(maximum, 0, RoundingMode.DOWN)
                .min(BigDecimal.valueOf(8L)).intValue();
        // Because && binds tighter than ||, a hit is cinematic when it comes from an ultimate ki
        // projectile, or whenever the cinematic service authorizes the impact even without a
        // projectile.
        boolean cinematic = source != null && source.m_7640_() instanceof AbstractKiProjectile kiProjectile
                && ChampionsUltimateAttacks.isUltimate(kiProjectile.getTechniqueId())
                || ChampionsCinematicService.isAuthorizedImpact(source, target);
        // These values are read only for the debug line, with -1 marking a side that is not a
        // player.
        int pointsBefore = attacker instanceof ServerPlayer attackerPlayer ? points(attackerPlayer) : -1;
        int targetBefore = target instanceof ServerPlayer targetPlayer ? points(targetPlayer) : -1;
        // A cinematic hit gives the attacker nothing. Otherwise the base of 12 to 20 points passes
        // through LinhagemServico.ganhoBarra with the target before it is gained.
        if (attacker instanceof ServerPlayer attackerPlayer && !cinematic) {
            gain(attackerPlayer, LinhagemServico.ganhoBarra(attackerPlayer, 12 + pressure, target));
        }
        if (target instanceof ServerPlayer targetPlayer) {
            // The ternary covers the whole sum: a cinematic hit gives the defender 2, otherwise 6
            // plus half the pressure, from 6 to 10 (pressure 7 gives 6 + 3 = 9).
            gain(targetPlayer, cinematic ? 2 : 6 + pressure / 2);
        }
        ChampionsCombatDebug.serverVerbose(
                ChampionsCombatDebug.Category.DAMAGE,
                "gauge committed attacker=%s target=%s dealt=%s maximum=%s pvp=%s ultimate=%s attackerPoints=%d->%d targetPoints=%d->%d source=%s",
                attacker.m_20148_(), target.m_20148_(),
                dealt.stripTrailingZeros().toEngineeringString(),
                maximum.stripTrailingZeros().toEngineeringString(), playerVersusPlayer, cinematic,
                pointsBefore, attacker instanceof ServerPlayer after ? points(after) : -1, targetBefore,
                target instanceof ServerPlayer defender ? points(defender) : -1,
                source == null ? "null" : source.m_19385_());
    }

    /**
     * Gains only for a living, non-spectator player whose stats report a created character, and a
     * player without the stats capability counts as not created. A refused gain and an unchanged
     * meter are both logged, and only a change is synced.
     */
    private static boolean gain(ServerPlayer player, int points) {
        boolean created = StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getStatus().isHasCreatedCharacter()).orElse(false);
        boolean valid = player.m_6084_() && !player.m_5833_() && created;
        if (!valid) {
            ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                    "gauge gain rejected player=%s alive=%s spectator=%s created=%s amount=%d",
                    player.m_20148_(), player.m_6084_(), player.m_5833_(), created, points);
            return false;
        }
        boolean changed = meter(player).gain(points, player.f_8924_.m_129921_());
        if (changed) sync(player); else ChampionsCombatDebug.serverVerbose(
                ChampionsCombatDebug.Category.DAMAGE, "gauge gain unchanged player=%s points=%d amount=%d tick=%d (capacity/cadence limit)",
                player.m_20148_(), points(player), points, player.f_8924_.m_129921_());
        return changed;
    }

    /**
     * Prefers the given attacker, then the source's causing entity if it is living, then the
     * living owner of a ki projectile that is the direct entity; every other case yields null.
     */
    private static LivingEntity resolveAttacker(LivingEntity attacker, DamageSource source) {
        if (attacker != null) return attacker;
        if (source == null) return null;
        if (source.m_7639_() instanceof LivingEntity livingAttacker) return livingAttacker;
        return source.m_7640_() instanceof AbstractKiProjectile projectile && projectile.m_19749_() instanceof LivingEntity owner ? owner : null;
    }

    /**
     * Returns true for any player-versus-player pair; otherwise true only when both the vanilla
     * alliance flag and the selective FRIENDLY flag are false.
     */
    static boolean acceptsCommittedRelation(boolean playerVersusPlayer, boolean vanillaAlly,
            boolean selectiveFriendly) {
        return playerVersusPlayer || (!vanillaAlly && !selectiveFriendly);
    }

    /**
     * LOWEST priority lets this handler see the amount and cancellation state left by earlier
     * handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.DAMAGE,
                "damage-event target=%s source=%s amount=%s canceled=%s exact=%s sourceEntity=%s direct=%s",
                event.getEntity().m_20148_(), event.getSource().m_19385_(), event.getAmount(),
                event.isCanceled(), ChampionsExactHealthService.isExact(event.getEntity()),
                event.getSource().m_7639_() == null ? "null" : event.getSource().m_7639_().m_20148_(),
                event.getSource().m_7640_() == null ? "null" : event.getSource().m_7640_().m_20148_());
        boolean exactDamage = ChampionsExactHealthService.isExact(event.getEntity());
        // Traces bracket ChampionsCoreCombatFeedback.record, reporting the taken total before and
        // after that call for a tracked player.
        if (ChampionsDamageTrace.enabled() && event.getEntity() instanceof ServerPlayer trackedPlayer) {
            ChampionsDamageTrace.report(trackedPlayer, "forge event source=" + event.getSource().m_19385_()
                    + " attacker=" + ChampionsDamageTrace.entity(event.getSource().m_7639_())
                    + " direct=" + ChampionsDamageTrace.entity(event.getSource().m_7640_())
                    + " amount=" + event.getAmount() + " canceled=" + event.isCanceled()
                    + " exact=" + exactDamage + " dimension="
                    + trackedPlayer.m_9236_().m_46472_().m_135782_() + " takenBefore="
                    + ChampionsDamageTrace.taken(trackedPlayer));
        }
        // Canceled events, exact-health targets and non-finite or non-positive amounts stop here
        // after tracing, so they neither record feedback nor feed the meter.
        if (event.isCanceled() || exactDamage
                || !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0f) return;
        // Passing null makes resolveAttacker work from the source alone; feedback is recorded even
        // when no attacker resolves, but the meter is fed only when one does.
        LivingEntity attacker = resolveAttacker(null, event.getSource());
        ChampionsCoreCombatFeedback.record(attacker, event.getEntity(), BigDecimal.valueOf(event.getAmount()));
        if (ChampionsDamageTrace.enabled() && event.getEntity() instanceof ServerPlayer trackedPlayer) {
            ChampionsDamageTrace.report(trackedPlayer, "forge recorded amount=" + event.getAmount()
                    + " takenAfter=" + ChampionsDamageTrace.taken(trackedPlayer));
        }
        // The target's maximum health becomes the maximum, so pressure measures the share of that
        // health taken by this single hit.
        if (attacker != null) onCommittedDamage(attacker, event.getEntity(),
                BigDecimal.valueOf(event.getAmount()), BigDecimal.valueOf(event.getEntity().m_21233_()), event.getSource());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // A canceled death keeps the meter; otherwise the player gets a fresh meter and its points
        // are sent.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) reset(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login always starts the player from a fresh meter and sends its points.
        if (event.getEntity() instanceof ServerPlayer player) reset(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the entry without syncing.
        METERS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Respawn and dimension changes keep the meter and only resend its points.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }

    @SubscribeEvent
    public static void onStop(ServerStoppingEvent event) {
        // Clearing here stops meters from carrying over into a later server start in the same
        // process.
        METERS.clear();
    }

    /**
     * Removing the entry before sync makes meter create a new one, so the client receives the
     * fresh meter's points rather than the old total.
     */
    private static void reset(ServerPlayer player) {
        METERS.remove(player.m_20148_()); sync(player);
    }
}
