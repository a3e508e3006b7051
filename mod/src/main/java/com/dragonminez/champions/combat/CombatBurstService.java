/*
 * Handles the Combat Burst request: a player who is staggered, inside a launch recovery window, or
 * the target of a flow-state session spends stamina and energy to break free and push nearby
 * targets away. request runs the eligibility, cooldown and cost checks. It then takes a
 * coordinator slot and begins a combat-engine session, undoing the spend if the engine refuses.
 * ACTIVE holds one Burst per player until the server tick handler sees its expiry, or until death,
 * logout, a dimension change, server shutdown or the engine's own callback ends it. Every exit
 * goes through finish, which acts only while that exact Burst is still mapped, so cleanup runs
 * once.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.cosmos.CosmosEntityGeometry;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.champions.linhagem.LinhagemServico;
import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Combat Burst: breaks out of hitstun, a launch or a flow state and pushes nearby targets away. */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class CombatBurstService {
    /**
     * Keyed by player UUID and holding at most one burst per player; entries are added only after
     * the engine session has started.
     */
    private static final Map<UUID, Burst> ACTIVE = new HashMap<>();

    private CombatBurstService() {
    }

    public static void request(ServerPlayer player) {
        if (player == null || !player.m_6084_() || !ChampionsRegionApi.isCombatAllowed(player)) {
            return;
        }
        if (ChampionsCombatEligibility.blocksGroundedActions(player)) {
            return;
        }
        CombatConfig.ChampionsCombatConfig cfg = ConfigManager.getCombatConfig().getChampionsCombat();
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Rejected as unavailable when the feature is off, stats are missing, the combatburst
        // skill is below level 1, or the player is knocked down.
        if (!cfg.combatBurstEnabled() || stats == null || stats.getSkills().getSkillLevel("combatburst") < 1
                || stats.getStatus().isKnockedDown()) {
            reject(player, "unavailable");
            return;
        }

        long tick = player.m_9236_().m_46467_();
        int cooldown = stats.getCooldowns().getCooldown("ChampionsCombatBurst");
        if (cooldown > 0) {
            // The cooldown is stored in ticks and shown in seconds with one decimal place; 30
            // ticks shows as "1.5".
            player.m_5661_(Component.m_237110_(
                    "message.dragonminez.combat.cooldown",
                    new Object[]{Component.m_237115_("skill.dragonminez.combatburst"),
                    String.format(Locale.ROOT, "%.1f", cooldown / 20f)}), true);
            return;
        }

        ChampionsCombatEngine.Session active = ChampionsCombatEngine.byParticipant(player.m_20148_());
        // Flow counter: the player is listed as TARGET in a flow_state session.
        boolean flowCounter = active != null && "dragonminez:flow_state".equals(active.ability())
                && "TARGET".equals(active.participants().get(player.m_20148_()));
        boolean launchedRecovery = ChampionsCombatService.hasRecoveryWindow(player);
        boolean staggered = stats.getStatus().isStunEffect() || stats.getStatus().isStrikeLocked()
                || ChampionsStagger.blocksOffense(player);
        // A burst needs at least one of three states: flow counter, launch recovery, or stagger
        // (stun, strike lock, or a stagger that blocks offense).
        if (!flowCounter && !launchedRecovery && !staggered) {
            reject(player, "unavailable");
            return;
        }
        // Any other running session makes the player busy; only a flow-state session as target may
        // be interrupted.
        if (active != null && !flowCounter) {
            reject(player, "busy");
            return;
        }

        // Costs are fractions of the player's maxima; when the ability flag f_35937_ is set, they
        // are neither checked, spent nor refunded.
        float stamina = stats.getMaxStamina() * cfg.combatBurstStaminaPercent();
        float energy = stats.getMaxEnergy() * cfg.combatBurstEnergyPercent();
        if (!player.m_150110_().f_35937_
                && (stats.getResources().getCurrentStamina() < stamina
                || stats.getResources().getCurrentEnergy() < energy)) {
            reject(player, "not_enough_resources");
            return;
        }
        // The flow session is cancelled and the launch window cleared before the coordinator is
        // asked, so a later busy rejection leaves both already ended.
        if (flowCounter) {
            ChampionsCombatEngine.cancel(player.m_20194_(), active.id(), "combat_burst");
        }
        ChampionsCombatService.clearLaunchWindow(player);

        UUID session = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(
                player.m_20148_(), ChampionsCombatCoordinator.State.COMBAT_BURST, session)) {
            reject(player, "busy");
            return;
        }

        if (!player.m_150110_().f_35937_) {
            stats.getResources().removeStamina(stamina);
            stats.getResources().removeEnergy(energy);
        }
        // Cooldown is set before the engine session begins and is removed again in the rollback
        // below.
        stats.getCooldowns().setCooldown("ChampionsCombatBurst", cfg.combatBurstCooldownTicks());
        LinhagemServico.comboBreaker(player);
        ChampionsCombatService.syncCooldowns(player);
        NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);

        // expiresAt is the local end of recovery. The engine session is given 20 more ticks, and
        // its end callback routes to finish.
        Burst burst = new Burst(session, player.m_20148_(), tick + cfg.combatBurstRecoveryTicks());
        if (!ChampionsCombatEngine.begin(player.m_20194_(), session,
                "dragonminez:combat_burst", "IMPACT", Map.of(player.m_20148_(), "OWNER"), null,
                tick, burst.expiresAt + 20L, tick + cfg.combatBurstCooldownTicks(),
                reason -> finish(player, burst, reason))) {
            // Rollback when the engine refuses: free the coordinator slot, drop the cooldown and
            // refund the spend.
            ChampionsCombatCoordinator.releaseSession(session);
            stats.getCooldowns().removeCooldown("ChampionsCombatBurst");
            ChampionsCombatService.syncCooldowns(player);
            if (!player.m_150110_().f_35937_) {
                stats.getResources().addStamina(stamina);
                stats.getResources().addEnergy(energy);
                NetworkHandler.sendToTrackingEntityAndSelf(new ResourceSyncS2C(player), player);
            }
            return;
        }
        // Registered only after begin succeeds; an engine callback that arrives earlier finds no
        // entry, so finish does nothing.
        ACTIVE.put(player.m_20148_(), burst);
        ChampionsStagger.escaped(player);
        HitReactions.release(player);
        apply(player, cfg.combatBurstRadius());
        send(player, burst, ChampionsCombatStateS2C.Phase.IMPACT, cfg.combatBurstRecoveryTicks());
        // Moves the engine session to RECOVERY with the same expiry the tick handler checks.
        ChampionsCombatEngine.phase(player.m_20194_(), session, "RECOVERY", burst.expiresAt);
    }

    private static void apply(ServerPlayer player, double radius) {
        ChampionsInstanceService.runScoped(player, () -> {
            for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(radius), entity -> entity != player && entity.m_6084_()
                            && ChampionsInstanceService.canInteract(player, entity)
                            && ChampionsRegionApi.isCombatAllowed(player, entity)
                            && TargetHelper.canAttack(player, entity, radius))) {
                // Push direction is from player to target; a coincident target is pushed opposite
                // the player's look vector.
                Vec3 away = CosmosEntityGeometry.delta(player, target);
                if (away.m_82556_() < 1.0E-6) {
                    away = player.m_20154_().m_82490_(-1.0);
                }
                double distance = Math.min(radius, (float) Math.sqrt(player.m_20280_(target)));
                // Strength falls linearly from 1.2 at zero distance to 0.65 at the radius.
                // Example: radius 4, distance 2 gives 0.925, plus a 0.22 upward kick.
                double strength = 0.65 + 0.55 * (1.0 - distance / radius);
                target.m_20256_(away.m_82541_().m_82490_(strength).m_82520_(0.0, 0.22, 0.0));
                target.f_19812_ = true;
            }
            player.m_284548_().m_8767_(ParticleTypes.f_235902_,
                    player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5, player.m_20189_(),
                    1, 0.0, 0.0, 0.0, 0.0);
            player.m_9236_().m_5594_(null, player.m_20183_(), MainSounds.CHAMPIONS_EXPLOSION_POP.get(),
                    SoundSource.PLAYERS, 0.85F, 1.1F);
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Acts once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Iterates a copy because finish removes entries from ACTIVE.
        for (Burst burst : List.copyOf(ACTIVE.values())) {
            ServerPlayer player = event.getServer().m_6846_().m_11259_(burst.player);
            // When the player is offline, time comes from the server's m_129783_ level, so the
            // burst still expires and gets cleaned up.
            long now = player != null ? player.m_9236_().m_46467_() : event.getServer().m_129783_().m_46467_();
            if (now >= burst.expiresAt) {
                finish(player, burst, "complete");
            }
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        // Fires for every living entity; only UUIDs with a burst in ACTIVE do anything.
        clear(event.getEntity().m_20148_(), event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        clear(event.getEntity().m_20148_(),
                event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clear(event.getEntity().m_20148_(),
                event.getEntity() instanceof ServerPlayer player ? player : null);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (Burst burst : List.copyOf(ACTIVE.values())) {
            finish(event.getServer().m_6846_().m_11259_(burst.player), burst, "server_stopping");
        }
        // finish has already removed each entry; clearing again empties the map regardless.
        ACTIVE.clear();
    }

    private static void clear(UUID id, ServerPlayer player) {
        Burst burst = ACTIVE.get(id);
        if (burst != null) {
            finish(player, burst, "cancelled");
        }
    }

    private static void finish(ServerPlayer player, Burst burst, String result) {
        // remove(key, value) succeeds only for the exact mapped Burst, so repeated or stale calls
        // return here.
        if (burst == null || !ACTIVE.remove(burst.player, burst)) {
            return;
        }
        ChampionsCombatCoordinator.release(burst.player, burst.session);
        // The engine is completed even when the player is gone, with a null server handle; the END
        // packet needs a live player.
        ChampionsCombatEngine.complete(player == null ? null : player.m_20194_(), burst.session, result);
        if (player != null) {
            send(player, burst, ChampionsCombatStateS2C.Phase.END, 0);
        }
    }

    private static void send(ServerPlayer player, Burst burst, ChampionsCombatStateS2C.Phase phase, int duration) {
        // -1 stands in for the second entity slot, which a burst does not use.
        NetworkHandler.sendToTrackingEntityAndSelf(new ChampionsCombatStateS2C(
                player.m_19879_(), -1, ChampionsCombatStateS2C.Kind.COMBAT_BURST, phase,
                duration, burst.session), player);
    }

    private static void reject(ServerPlayer player, String reason) {
        player.m_5661_(Component.m_237115_("message.dragonminez.combat." + reason), true);
        // Rejection goes only to the requesting player, with no session id, alongside an
        // action-bar message keyed by the reason.
        NetworkHandler.sendToPlayer(new ChampionsCombatStateS2C(
                player.m_19879_(), -1, ChampionsCombatStateS2C.Kind.COMBAT_BURST,
                ChampionsCombatStateS2C.Phase.REJECTED, 0), player);
    }

    /**
     * Session id, owner UUID and the game time at which the tick handler finishes the burst.
     */
    private record Burst(UUID session, UUID player, long expiresAt) {}
}
