/*
 * Decides whether entities may guard, attack, target and take damage, and cancels Forge events at
 * the highest priority when they may not. The downed check in blocksDownedOffense drives guard
 * clearing and the cancelling of shield use, shield blocks, mod parries and melee attacks. canAct,
 * canTarget, canImpact and allowsDamage build on one another: each adds conditions to the one
 * before. Incoming attack and hurt events first strip a downed victim's guard, then cancel the
 * damage on the server if it is not allowed.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.api.region.ChampionsRegionApi;
import com.dragonminez.champions.client.ChampionsCombatClientState;
import com.dragonminez.champions.client.ChampionsGhostBridge;
import com.dragonminez.champions.fight.reactions.HitReactions;
import com.dragonminez.champions.fusion.FusionGhostCompat;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.UseAnim;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatEligibility {

    private ChampionsCombatEligibility() {
    }

    /**
     * Knocked-down status from the stats capability counts on both sides, and a missing capability
     * counts as not knocked down. Otherwise the server asks HitReactions, and the client compares
     * the tick count with a stored tick.
     */
    public static boolean blocksDownedOffense(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (StatsProvider.get(StatsCapability.INSTANCE, entity)
                .map(data -> data.getStatus().isKnockedDown())
                .orElse(false)) {
            return true;
        }
        if (!entity.m_9236_().m_5776_()) {
            return HitReactions.downed(entity);
        }
        // Client side: downed while the reaction window stored in persistent data is still running
        return entity.f_19797_ < entity.getPersistentData().m_128454_("ChampionsReactionClientUntil");
    }

    /**
     * Stricter than blocksDownedOffense alone: a downed entity that is airborne or launched does
     * not block grounded actions, but a knocked-down status always does.
     */
    public static boolean blocksGroundedActions(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (StatsProvider.get(StatsCapability.INSTANCE, entity)
                .map(data -> data.getStatus().isKnockedDown())
                .orElse(false)) {
            return true;
        }
        if (!blocksDownedOffense(entity)) {
            return false;
        }
        return entity.m_9236_().m_5776_() ? !ChampionsCombatClientState.isAirborneReaction(entity) : !HitReactions.launched(entity);
    }

    /**
     * Does nothing unless the entity is downed. A status sync goes out only when the blocking flag
     * was actually set, which avoids a redundant packet on every tick.
     */
    public static void clearDownedGuard(LivingEntity entity) {
        if (!blocksDownedOffense(entity)) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, entity).ifPresent(data -> {
            boolean changed = data.getStatus().isBlocking();
            data.getStatus().setBlocking(false);
            data.getStatus().setLastBlockTime(0L);
            if (changed && entity instanceof ServerPlayer serverPlayer) {
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(serverPlayer), serverPlayer);
            }
        });
        // Also ends any item use whose animation is BLOCK, so a held shield stops guarding as
        // well.
        if (entity.m_6117_() && entity.m_21211_().m_41780_() == UseAnim.BLOCK) {
            entity.m_5810_();
        }
    }

    /**
     * Runs at the start of each player tick, so the guard is gone before the rest of that tick's
     * logic runs.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guardTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) {
            clearDownedGuard(event.player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void shieldStart(LivingEntityUseItemEvent.Start event) {
        if (event.getItem().m_41780_() == UseAnim.BLOCK && blocksDownedOffense(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void shieldBlock(ShieldBlockEvent event) {
        if (blocksDownedOffense(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guardParry(DMZEvent.PlayerBlockEvent event) {
        if (blocksDownedOffense(event.getVictim())) {
            event.setCanceled(true);
        }
    }

    /**
     * Players are also refused while knocked down or while ghosted. The ghost check goes through
     * the client bridge by id on the client and through the fusion compatibility check on the
     * server. Any other entity that passes the basic state checks may act.
     */
    public static boolean canAct(Entity entity) {
        if (entity == null || entity.m_213877_() || !entity.m_6084_() || entity.m_5833_()) {
            return false;
        }
        if (entity instanceof Player player) {
            if (StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(data -> data.getStatus().isKnockedDown())
                    .orElse(false)) {
                return false;
            }
            return player.m_9236_().m_5776_()
                    ? !ChampionsGhostBridge.isGhost(player.m_20148_())
                    : !FusionGhostCompat.isGhost(player);
        }
        return true;
    }

    /**
     * Both entities must be able to act and share a level. On the client that is enough; the
     * server also requires instance interaction and the region's combat permission.
     */
    public static boolean canTarget(Entity actor, Entity target) {
        if (!canAct(actor) || !canAct(target) || actor.m_9236_() != target.m_9236_()) {
            return false;
        }
        return actor.m_9236_().m_5776_()
                || (ChampionsInstanceService.canInteract(actor, target)
                && ChampionsRegionApi.isCombatAllowed(actor, target));
    }

    /**
     * A null actor means environmental impact, so only the target's ability to act matters.
     */
    public static boolean canImpact(Entity actor, Entity target) {
        return canAct(target) && (actor == null || canTarget(actor, target));
    }

    /**
     * The attacker is the source's causing entity, or else the owner of a direct projectile.
     * Damage with no attributable attacker, such as an unowned projectile, is always allowed.
     */
    public static boolean allowsDamage(LivingEntity target, DamageSource source) {
        if (source == null) {
            return true;
        }
        Entity actor = source.m_7639_();
        if (actor == null && source.m_7640_() instanceof Projectile projectile) {
            actor = projectile.m_19749_();
        }
        return actor == null || canTarget(actor, target);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (blocksDownedOffense(event.getEntity()) || !canTarget(event.getEntity(), event.getTarget())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incoming(LivingAttackEvent event) {
        // The guard is cleared before the permission check, so a downed victim loses its block
        // even if the event is then cancelled.
        clearDownedGuard(event.getEntity());
        if (!event.getEntity().m_9236_().m_5776_() && !allowsDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        clearDownedGuard(event.getEntity());
        // Repeats the permission check at the hurt stage, so damage that got past the attack event
        // is still filtered on the server.
        if (!event.getEntity().m_9236_().m_5776_() && !allowsDamage(event.getEntity(), event.getSource())) {
            event.setCanceled(true);
        }
    }
}
