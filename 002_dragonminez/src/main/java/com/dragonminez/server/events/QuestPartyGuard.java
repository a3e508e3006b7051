/*
 * Limits fights between players and quest enemies, meaning entities whose persistent data holds
 * "dmz_quest_key". Six Forge listeners, all at HIGHEST priority, cancel targeting, projectile
 * impacts, attacks, hurts, and the Champions exact and posture damage events whenever canDamage or
 * canTarget refuses. Both of those methods rely on isParticipant, which ties an enemy to a quest
 * owner and a quest key. A tamed animal with a non-null m_269323_() is judged as the entity that
 * call returns, so pets follow the same rules as that entity.
 */
package com.dragonminez.server.events;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class QuestPartyGuard {

    private QuestPartyGuard() {
    }

    /**
     * Two directions are checked. When a player hits a tagged enemy, the hit is refused with a
     * notice if PartyManager blocks progression, and is otherwise allowed only for participants.
     * When a tagged enemy hits something, non-players can always be hit, and players only if they
     * are participants. Every other pair is allowed, including a null attacker.
     */
    public static boolean canDamage(LivingEntity attacker, LivingEntity target) {
        if (attacker instanceof TamableAnimal pet && pet.m_269323_() != null) attacker = pet.m_269323_();
        if (attacker instanceof ServerPlayer player && isQuestEnemy(target)) {
            if (!PartyManager.progressionAllowed(player)) {
                PartyManager.notifyProgressionBlocked(player);
                return false;
            }
            return isParticipant(player, target);
        }
        if (isQuestEnemy(attacker)) {
            // Redirecting the pet means a tagged enemy can hit it only when it could hit the
            // entity m_269323_() returns.
            if (target instanceof TamableAnimal pet && pet.m_269323_() != null) target = pet.m_269323_();
            return !(target instanceof ServerPlayer player) || isParticipant(player, attacker);
        }
        return true;
    }

    public static boolean isQuestEnemy(Entity entity) {
        return entity != null && entity.getPersistentData().m_128441_("dmz_quest_key");
    }

    /**
     * Participation needs, in order: a non-null player, a tagged enemy with the same m_9236_(), a
     * parsable "dmz_quest_owner" UUID that PartyManager reports the player shares, and stats quest
     * data with the enemy's quest key accepted or completed. Any failure returns false, including
     * a missing stats capability.
     */
    public static boolean isParticipant(ServerPlayer player, Entity enemy) {
        if (player == null || !isQuestEnemy(enemy) || player.m_9236_() != enemy.m_9236_()) return false;
        CompoundTag persistent = enemy.getPersistentData();
        UUID owner;
        try {
            owner = UUID.fromString(persistent.m_128461_("dmz_quest_owner"));
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        if (!PartyManager.hasSharedQuestOwner(player, owner)) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String key = persistent.m_128461_("dmz_quest_key");
        return stats != null && (stats.getPlayerQuestData().isQuestAccepted(key)
                || stats.getPlayerQuestData().isQuestCompleted(key));
    }

    /**
     * Only limits tagged enemies. A null new target is allowed so the enemy can drop its target.
     * The final canInteract call receives the original target, not the entity a pet was redirected
     * to.
     */
    public static boolean canTarget(LivingEntity enemy, LivingEntity target) {
        if (target == null) return true;
        if (!isQuestEnemy(enemy)) return true;
        if (!target.m_6084_() || target.m_5833_() || target.m_9236_() != enemy.m_9236_()) return false;
        LivingEntity rootCandidate = target;
        if (target instanceof TamableAnimal pet && pet.m_269323_() != null) rootCandidate = pet.m_269323_();
        // The resolved entity must be a ServerPlayer for which m_7500_() and m_150110_().f_35934_
        // are both false, and it must be a participant.
        if (!(rootCandidate instanceof ServerPlayer candidatePlayer) || candidatePlayer.m_7500_() || candidatePlayer.m_150110_().f_35934_ || !isParticipant(candidatePlayer, enemy)) {
            return false;
        }
        return ChampionsInstanceService.canInteract(enemy, target);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void target(LivingChangeTargetEvent event) {
        if (!canTarget(event.getEntity(), event.getNewTarget())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projectile(ProjectileImpactEvent event) {
        // Healing ki projectiles are never cancelled here, whoever they hit.
        if (event.getProjectile() instanceof AbstractKiProjectile ki && ki.isHeal()) return;
        // Only entity hits are checked, and only when the projectile's m_19749_() and the hit
        // entity are both living. Block hits and projectiles whose m_19749_() is not a
        // LivingEntity are left alone.
        if (!(event.getRayTraceResult() instanceof EntityHitResult hit) || !(event.getProjectile().m_19749_() instanceof LivingEntity owner)
                || !(hit.m_82443_() instanceof LivingEntity target)) {
            return;
        }
        if (!canDamage(owner, target)) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void vanilla(LivingAttackEvent event) {
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && !canDamage(attacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hybrid(LivingHurtEvent event) {
        // Same check as the attack-stage listener, repeated when the hurt event fires.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && !canDamage(attacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void exact(ChampionsExactDamageEvent event) {
        LivingEntity owner = event.attacker();
        // With no attacker given, the damage source's m_7639_() entity stands in. If that is also
        // absent, canDamage receives null and allows the damage.
        if (owner == null && event.source() != null && event.source().m_7639_() instanceof LivingEntity sourceOwner) {
            owner = sourceOwner;
        }
        if (!canDamage(owner, event.target())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void posture(ChampionsPostureDamageEvent event) {
        if (!canDamage(event.attacker(), event.target())) event.setCanceled(true);
    }
}
