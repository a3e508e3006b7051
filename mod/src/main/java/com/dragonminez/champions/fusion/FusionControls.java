/*
 * Answers fusion role questions from the stats capability and routes actions between the two
 * players of a fused pair. A fused leader is the body and a fused follower is the passenger.
 * partner accepts a link only when both records point at each other with opposite leader flags,
 * and combat sends a passenger's attacks through its leader while movement returns no one for a
 * passenger. followInstance and restoreInstance move a passenger into the body's Champions
 * instance and back, keeping one backup under a persistent key. A thread-local marks melee allowed
 * through authorizedMelee, and vanillaAttack cancels any other attack by a fused player.
 */
package com.dragonminez.champions.fusion;

import com.dragonminez.champions.instance.ChampionsInstanceMembership;
import com.dragonminez.champions.instance.ChampionsInstanceMode;
import com.dragonminez.champions.instance.ChampionsInstanceService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class FusionControls {
	/**
	 * UUID of the player whose melee is allowed on the current thread; it is set only while
	 * authorizedMelee runs its attack.
	 */
	private static final ThreadLocal<UUID> MELEE = new ThreadLocal<>();
	private static final String INSTANCE_BACKUP = "champions_fusion_instance";

	private FusionControls() {
	}

	public static boolean fused(Player player) {
		return player != null && StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getStatus().isFused()).orElse(false);
	}

	/**
	 * True only for the fused follower side; a null player or a missing capability gives false.
	 */
	public static boolean passenger(Player player) {
		return player != null && StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> data.getStatus().isFused() && !data.getStatus().isFusionLeader()).orElse(false);
	}

	public static boolean body(Player player) {
		return fused(player) && !passenger(player);
	}

	/**
	 * The techniques of the passenger partner when the player is the fusion body, otherwise null.
	 */
	public static Techniques combatLoadout(Player player) {
		if (!FusionControls.body(player)) {
			return null;
		}

		Player partner = FusionControls.partner(player);
		if (!FusionControls.passenger(partner)) {
			return null;
		}

		return StatsProvider.get(StatsCapability.INSTANCE, partner).map(StatsData::getTechniques).orElse(null);
	}

	/**
	 * Finds the recorded partner by UUID, through the server's player list for a ServerPlayer and
	 * through the level otherwise, and returns it only when the link is mutual: the other is
	 * fused, exactly one of the two is leader, and the other names this player as partner. Any
	 * broken link gives null.
	 */
	public static Player partner(Player player) {
		if (!fused(player)) {
			return null;
		}

		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (data == null) {
			return null;
		}

		Status status = data.getStatus();
		UUID id = status.getFusionPartnerUUID();
		Player other = id == null ? null : player instanceof ServerPlayer serverPlayer
				? serverPlayer.f_8924_.m_6846_().m_11259_(id) : player.m_9236_().m_46003_(id);
		StatsData otherData = other == null ? null : StatsProvider.get(StatsCapability.INSTANCE, other).orElse(null);
		return otherData != null && otherData.getStatus().isFused()
				&& status.isFusionLeader() != otherData.getStatus().isFusionLeader()
				&& player.m_20148_().equals(otherData.getStatus().getFusionPartnerUUID())
				? other : null;
	}

	/**
	 * Rejects nulls, the same player twice, players that are not alive and players failing the
	 * second state check, then hands both status records to FusionRolePolicy.paired.
	 */
	public static boolean paired(ServerPlayer first, ServerPlayer second) {
		if (first == null || second == null || first == second
				|| !first.m_6084_() || !second.m_6084_() || first.m_9232_() || second.m_9232_()) {
			return false;
		}

		StatsData firstData = StatsProvider.get(StatsCapability.INSTANCE, first).orElse(null);
		StatsData secondData = StatsProvider.get(StatsCapability.INSTANCE, second).orElse(null);
		return firstData != null && secondData != null && FusionRolePolicy.paired(
				new FusionRolePolicy.Member(first.m_20148_(),
						firstData.getStatus().getFusionPartnerUUID(), firstData.getStatus().isFused(),
						firstData.getStatus().isFusionLeader(), true),
				new FusionRolePolicy.Member(second.m_20148_(),
						secondData.getStatus().getFusionPartnerUUID(), secondData.getStatus().isFused(),
						secondData.getStatus().isFusionLeader(), true));
	}

	/**
	 * Chooses who acts for a sender's attack. An unfused sender acts for itself unless m_5833_
	 * holds, and a fused body gets null. A passenger gets its leader only when both are paired, in
	 * the same level, and the leader does not hold m_5833_.
	 */
	public static ServerPlayer combat(ServerPlayer sender) {
		if (sender == null || !sender.m_6084_() || sender.m_9232_()) {
			return null;
		}

		if (!fused(sender)) {
			return sender.m_5833_() ? null : sender;
		}

		if (!passenger(sender)) {
			return null;
		}

		StatsData s = StatsProvider.get(StatsCapability.INSTANCE, sender).orElse(null);
		if (s == null) {
			return null;
		}

		UUID id = s.getStatus().getFusionPartnerUUID();
		ServerPlayer leader = id == null ? null : sender.f_8924_.m_6846_().m_11259_(id);
		// The paired check runs first and returns false for a null leader, which keeps the level
		// comparison from dereferencing null.
		return paired(sender, leader) && sender.m_9236_() == leader.m_9236_() && !leader.m_5833_() ? leader : null;
	}

	public static ServerPlayer movement(ServerPlayer sender) {
		return passenger(sender) ? null : sender;
	}

	public static void followInstance(ServerPlayer body, ServerPlayer partner) {
		if (!paired(body, partner) || body.m_9236_() != partner.m_9236_()) {
			return;
		}

		ChampionsInstanceMembership target = ChampionsInstanceService.membership(body);
		ChampionsInstanceMembership current = ChampionsInstanceService.membership(partner);
		// Nothing happens when both memberships share a generation or neither is an instance.
		if (target.sameGeneration(current) || (!target.isInstance() && !current.isInstance())) {
			return;
		}

		CompoundTag persistent = partner.getPersistentData();
		// The backup is written only once, so repeated follows keep the partner's first membership
		// instead of overwriting it with the body's.
		if (!persistent.m_128441_(INSTANCE_BACKUP)) {
			CompoundTag saved = new CompoundTag();
			saved.m_128359_("id", current.instanceId());
			if (current.generation() != null) {
				saved.m_128362_("generation", current.generation());
			}
			saved.m_128379_("observer", current.mode() == ChampionsInstanceMode.OBSERVER);
			persistent.m_128365_(INSTANCE_BACKUP, saved);
		}

		if (target.isInstance()) {
			ChampionsInstanceService.join(partner, target.instanceId(), true);
		} else {
			ChampionsInstanceService.leave(partner);
		}
	}

	/**
	 * Takes the partner out of its current instance, rejoins the saved one only when its stored
	 * generation equals the generation the service now reports for that id, and then drops the
	 * backup. For example, a saved generation 3 against a current 4 leaves the partner outside any
	 * instance.
	 */
	public static void restoreInstance(ServerPlayer partner) {
		CompoundTag persistent = partner.getPersistentData();
		if (!persistent.m_128441_(INSTANCE_BACKUP)) {
			return;
		}

		CompoundTag saved = persistent.m_128469_(INSTANCE_BACKUP);
		ChampionsInstanceService.leave(partner);
		String id = saved.m_128461_("id");
		if (saved.m_128403_("generation") && saved.m_128342_("generation").equals(ChampionsInstanceService.generation(id))) {
			ChampionsInstanceService.join(partner, id, saved.m_128471_("observer"));
		}
		persistent.m_128473_(INSTANCE_BACKUP);
	}

	/**
	 * Saves and restores the previous value instead of clearing it, so a nested call does not drop
	 * the outer call's authorization when it ends.
	 */
	public static void authorizedMelee(ServerPlayer body, Runnable attack) {
		UUID previous = MELEE.get();
		MELEE.set(body.m_20148_());
		try {
			attack.run();
		} finally {
			if (previous == null) {
				MELEE.remove();
			} else {
				MELEE.set(previous);
			}
		}
	}

	public static boolean isAuthorizedMelee(Player player) {
		return player != null && player.m_20148_().equals(MELEE.get());
	}

	/**
	 * Cancels any attack by a fused player unless it runs inside authorizedMelee for that same
	 * player's UUID.
	 */
	@SubscribeEvent
	public static void vanillaAttack(AttackEntityEvent event) {
		if (fused(event.getEntity()) && !event.getEntity().m_20148_().equals(MELEE.get())) {
			event.setCanceled(true);
		}
	}
}
