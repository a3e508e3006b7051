package com.dragonminez.server.events;

import com.dragonminez.champions.api.event.ChampionsExactDamageEvent;
import com.dragonminez.champions.api.event.ChampionsPostureDamageEvent;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConvidados;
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

/**
 * Keeps quest mobs private to the players taking part in their quest. Targeting,
 * projectile impacts, attack and hurt events, and Champions exact / posture
 * damage are all checked against the same rules.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class QuestPartyGuard {

	private QuestPartyGuard() {}

	/**
	 * Tamed animals act for their owner on either side.
	 *
	 * @return {@code false} when a player may not hit this quest mob, or a quest
	 *         mob may not hit this player.
	 */
	public static boolean canDamage(LivingEntity attacker, LivingEntity target) {
		// An animal with no owner keeps its own identity, so it is judged as itself and passes
		// unless it is a quest mob.
		if (attacker instanceof TamableAnimal tamable && tamable.m_269323_() != null) {
			attacker = tamable.m_269323_();
		}
		// A player outside progression is told why and may hit no quest mob at all, even one of
		// their own quest.
		if (attacker instanceof ServerPlayer player && isQuestEnemy(target)) {
			if (!PartyManager.progressionAllowed(player)) {
				PartyManager.notifyProgressionBlocked(player);
				return false;
			}
			return isParticipant(player, target);
		}

		// A quest mob may only hit players who take part in its quest, or their tamed animals.
		// Other mobs are not restricted.
		if (isQuestEnemy(attacker)) {
			LivingEntity targetOwner = target;
			if (targetOwner instanceof TamableAnimal tamable && tamable.m_269323_() != null) {
				targetOwner = tamable.m_269323_();
			}
			if (targetOwner instanceof ServerPlayer targetPlayer) {
				return isParticipant(targetPlayer, attacker);
			}
		}
		// Everything else passes, including a null attacker, since neither branch above matches
		// null.
		return true;
	}

	public static boolean isQuestEnemy(Entity entity) {
		// Only the presence of the quest key marks a quest mob. Its value is not checked here.
		return entity != null && entity.getPersistentData().m_128441_("dmz_quest_key");
	}

	/**
	 * Whether {@code player} takes part in this quest mob's quest. Invited
	 * apprentices never do. When gap fixes are on, the live fusion partner's
	 * participation counts as well (see {@link QuestKillLedger}).
	 */
	public static boolean isParticipant(ServerPlayer player, Entity entity) {
		// This runs before the fusion fallback, so an invited apprentice cannot gain access
		// through a partner either.
		if (player != null && ViaAprendizConvidados.convidado(player.m_20148_())) {
			return false;
		}
		if (isParticipantDirect(player, entity)) {
			return true;
		}
		if (!QuestKillLedger.gapFixes()) {
			return false;
		}
		// Only one hop is followed: the partner's own participation counts, never the partner's
		// partner.
		ServerPlayer partner = fusedPartner(player);
		return partner != null && isParticipantDirect(partner, entity);
	}

	/**
	 * The online fusion partner of {@code player} whose own fusion data names
	 * this player back. {@code null} when unfused or the link is not mutual.
	 */
	public static ServerPlayer fusedPartner(ServerPlayer player) {
		if (player == null || player.m_20194_() == null) {
			return null;
		}
		var cap = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
		if (cap == null || !cap.getStatus().isFused() || cap.getStatus().getFusionPartnerUUID() == null) {
			return null;
		}
		ServerPlayer partner = player.m_20194_().m_6846_().m_11259_(cap.getStatus().getFusionPartnerUUID());
		// A self-link is rejected.
		if (partner == null || partner == player) {
			return null;
		}
		// Mutual only: a one-way link does not count as a fusion.
		var partnerCap = StatsProvider.get(StatsCapability.INSTANCE, partner).resolve().orElse(null);
		if (partnerCap == null || !partnerCap.getStatus().isFused()
				|| !player.m_20148_().equals(partnerCap.getStatus().getFusionPartnerUUID())) {
			return null;
		}
		return partner;
	}

	/**
	 * The player's own participation (no fusion indirection): same level, a
	 * shared quest owner, and the quest accepted or completed.
	 */
	private static boolean isParticipantDirect(ServerPlayer player, Entity entity) {
		// Levels are compared by reference, so a mob in another level never counts.
		if (player == null || !isQuestEnemy(entity) || player.m_9236_() != entity.m_9236_()) {
			return false;
		}
		CompoundTag data = entity.getPersistentData();
		UUID owner;
		try {
			// An owner value that is not a UUID makes the mob belong to nobody.
			owner = UUID.fromString(data.m_128461_("dmz_quest_owner"));
		} catch (IllegalArgumentException e) {
			return false;
		}
		if (!PartyManager.hasSharedQuestOwner(player, owner)) {
			return false;
		}
		// A completed quest still counts, so players who finished it can keep fighting its mobs.
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		String questKey = data.m_128461_("dmz_quest_key");
		return stats != null && (stats.getPlayerQuestData().isQuestAccepted(questKey)
				|| stats.getPlayerQuestData().isQuestCompleted(questKey));
	}

	/**
	 * Whether a quest mob may pick this target. Only quest mobs are
	 * constrained; they may only target living, non-spectating, vulnerable
	 * participants (or their tamed animals) in the same level.
	 */
	public static boolean canTarget(LivingEntity attacker, LivingEntity target) {
		if (target == null) {
			return true; // clearing a target is always allowed
		}
		if (!isQuestEnemy(attacker)) {
			return true;
		}
		// Dead or spectating targets are refused, as are targets in another level.
		if (!target.m_6084_() || target.m_5833_() || target.m_9236_() != attacker.m_9236_()) {
			return false;
		}
		LivingEntity controller = target;
		if (controller instanceof TamableAnimal tamable && tamable.m_269323_() != null) {
			controller = tamable.m_269323_();
		}
		// A target not controlled by a player can never be picked by a quest mob.
		if (!(controller instanceof ServerPlayer player) || player.m_7500_() || player.m_150110_().f_35934_) {
			return false;
		}
		// Both quest participation and the Champions instance rule must allow the pair.
		return isParticipant(player, attacker) && ChampionsInstanceService.canInteract(attacker, target);
	}

	/**
	 * Runs at HIGHEST priority so the cancel comes before normal-priority listeners.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void target(LivingChangeTargetEvent event) {
		if (!canTarget(event.getEntity(), event.getNewTarget())) {
			event.setCanceled(true);
		}
	}

	/** Projectile hits are judged by the projectile's owner. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void projectile(ProjectileImpactEvent event) {
		// Healing projectiles pass before any owner check.
		if (event.getProjectile() instanceof AbstractKiProjectile ki && ki.isHeal()) {
			return; // healing projectiles are never blocked
		}
		// Block hits and projectiles without a living owner are never cancelled.
		if (event.getRayTraceResult() instanceof EntityHitResult hit
				&& event.getProjectile().m_19749_() instanceof LivingEntity owner
				&& hit.m_82443_() instanceof LivingEntity target && !canDamage(owner, target)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void vanilla(LivingAttackEvent event) {
		// Sources without a living entity pass.
		if (event.getSource().m_7639_() instanceof LivingEntity attacker
				&& !canDamage(attacker, event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/** Second check at the hurt event, by the resolved source entity. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void hybrid(LivingHurtEvent event) {
		// Applies the same rule again at the hurt stage.
		if (event.getSource().m_7639_() instanceof LivingEntity attacker
				&& !canDamage(attacker, event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Champions exact damage. Without an explicit attacker, the attacker is
	 * taken from the damage source.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void exact(ChampionsExactDamageEvent event) {
		LivingEntity attacker = event.attacker();
		// An explicit attacker takes precedence. If neither is present, the null attacker is
		// allowed by canDamage.
		if (attacker == null && event.source() != null
				&& event.source().m_7639_() instanceof LivingEntity source) {
			attacker = source;
		}
		if (!canDamage(attacker, event.target())) {
			event.setCanceled(true);
		}
	}

	/** Posture damage obeys the same rules. */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void posture(ChampionsPostureDamageEvent event) {
		if (!canDamage(event.attacker(), event.target())) {
			event.setCanceled(true);
		}
	}
}
