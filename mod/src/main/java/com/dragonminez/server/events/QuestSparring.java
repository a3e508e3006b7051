package com.dragonminez.server.events;

import com.dragonminez.champions.bossfight.BossFightService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.SparObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps sparring quest entities from dying to damage and credits the quest
 * instead.
 *
 * <p>{@link #prepare} caps a hit so the target keeps at least one point of
 * health and, for a lethal hit by a party player, snapshots the party's quest
 * state. {@link #confirm} queues that snapshot once the hit was dealt exactly
 * as planned. At the end of the next server tick the snapshot is re-checked
 * and the quest kill is credited; the entity is discarded only if some member
 * actually progressed.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class QuestSparring {

	/**
	 * Keyed by target UUID, so each entity has at most one pending credit. The first one queued
	 * wins.
	 */
	private static final Map<UUID, Concession> PENDING = new HashMap<>();
	/** Advanced when the server stops; concessions from an earlier server are void. */
	private static long epoch;

	/** Per-player generation, advanced on quest clear, logout and dimension change. */
	private static final Map<UUID, Long> GENERATIONS = new HashMap<>();

	private QuestSparring() {}

	private static PlayerQuestData data(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(StatsData::getPlayerQuestData).orElse(null);
	}

	/** Whether the target's current quest objective is a sparring objective. */
	public static boolean isSparring(LivingEntity target) {
		var tag = target.getPersistentData();
		if (!tag.m_128441_("dmz_quest_key")) {
			return false;
		}
		QuestService.ResolvedQuest resolved = QuestService.resolveQuest(tag.m_128461_("dmz_quest_key"));
		int index = tag.m_128451_("dmz_quest_objective_index");
		return resolved != null && index >= 0 && index < resolved.quest().getObjectives().size()
				&& resolved.quest().getObjectives().get(index) instanceof SparObjective;
	}

	/**
	 * @return {@code null} when the target is not sparring or the amount is not
	 *         positive; otherwise the capped hit to deliver, the health it is
	 *         measured from and, for a lethal hit by a party player whose
	 *         members all hold the quest, the concession to credit.
	 */
	public static HitPlan prepare(LivingEntity attacker, LivingEntity target, BigDecimal before, BigDecimal amount) {
		// Non-positive amounts give no plan. For example, with before 10, an amount of 25 caps to
		// 9. With before 0.5 the hit caps to 0.
		if (!(isSparring(target) && amount.signum() > 0)) {
			return null;
		}
		// Never bring health below one point.
		BigDecimal capped = amount.min(before.subtract(BigDecimal.ONE).max(BigDecimal.ZERO));
		// While a credit is pending, further hits deal zero, so health stays put until the end of
		// the tick.
		if (PENDING.containsKey(target.m_20148_())) {
			return new HitPlan(BigDecimal.ZERO, before, null); // credit already pending
		}
		// Lethality uses the uncapped amount. With before 10, amounts of 10 or more are lethal.
		if (amount.compareTo(before) < 0 || !(attacker instanceof ServerPlayer player)) {
			return new HitPlan(capped, before, null); // non-lethal or non-player hit
		}
		var tag = target.getPersistentData();
		UUID owner;
		String key;
		int index;
		// The try covers an owner value that is not a UUID.
		try {
			owner = UUID.fromString(tag.m_128461_("dmz_quest_owner"));
			key = tag.m_128461_("dmz_quest_key");
			index = tag.m_128451_("dmz_quest_objective_index");
			if (!PartyManager.progressionAllowed(player) || !PartyManager.hasSharedQuestOwner(player, owner)) {
				return new HitPlan(capped, before, null);
			}
			// Every member must hold the quest accepted and uncompleted, else no credit.
			List<Member> members = new ArrayList<>();
			// A single member without data, or not holding the quest open, voids the credit for
			// the whole party.
			for (ServerPlayer member : PartyManager.getProgressionMembers(player)) {
				PlayerQuestData pqd = data(member);
				if (pqd == null || !pqd.isQuestAccepted(key) || pqd.isQuestCompleted(key)) {
					return new HitPlan(capped, before, null);
				}
				// This snapshot is compared field by field in valid, so any change in between
				// cancels the credit.
				members.add(new Member(member.m_20148_(), pqd, pqd.getObjectiveProgress(key, index),
						GENERATIONS.getOrDefault(member.m_20148_(), 0L), pqd.getQuestStateEpoch()));
			}
			// An empty progression party gets no credit.
			if (members.isEmpty()) {
				return new HitPlan(capped, before, null);
			}
			return new HitPlan(capped, before, new Concession(target, player.m_20148_(), owner, key, index,
					List.copyOf(members), epoch));
		} catch (IllegalArgumentException e) {
			return new HitPlan(capped, before, null);
		}
	}

	/**
	 * @param dealt  the amount that actually left health.
	 * @param after  the health measured after the damage call.
	 */
	public static void confirm(HitPlan plan, BigDecimal dealt, BigDecimal after) {
		if (plan == null || plan.concession == null || dealt == null || after == null) {
			return;
		}
		// The measured hit must match the plan exactly, or no credit is owed.
		if (dealt.compareTo(plan.amount) != 0 || after.compareTo(plan.before.subtract(dealt)) != 0) {
			return;
		}
		// A zero plan earns credit only when health was already at or below one point.
		if (dealt.signum() == 0 && plan.before.compareTo(BigDecimal.ONE) > 0) {
			// Nothing was dealt although health was above the one-point floor.
			return;
		}
		if (valid(plan.concession)) {
			PENDING.putIfAbsent(plan.concession.target.m_20148_(), plan.concession);
		}
	}

	private static boolean valid(Concession c) {
		LivingEntity target = c.target;
		// A concession from an earlier server, or for a dead or removed target, is stale.
		if (c.epoch != epoch || !target.m_6084_() || target.m_213877_() || target.m_20194_() == null
				|| !isSparring(target)) {
			return false;
		}
		var tag = target.getPersistentData();
		// The target's quest key, objective index and owner must be unchanged since preparation.
		if (!c.key.equals(tag.m_128461_("dmz_quest_key"))
				|| c.index != tag.m_128451_("dmz_quest_objective_index")
				|| !c.owner.toString().equals(tag.m_128461_("dmz_quest_owner"))) {
			return false;
		}
		ServerPlayer player = target.m_20194_().m_6846_().m_11259_(c.player);
		// The attacker must still be online, alive, in the target's level and in progression with
		// the same owner.
		if (player == null || !player.m_6084_() || player.m_9236_() != target.m_9236_()
				|| !PartyManager.progressionAllowed(player) || !PartyManager.hasSharedQuestOwner(player, c.owner)) {
			return false;
		}
		List<ServerPlayer> party = PartyManager.getProgressionMembers(player);
		if (party.size() != c.members.size()) {
			return false; // membership changed since preparation
		}
		for (Member snapshot : c.members) {
			ServerPlayer member = target.m_20194_().m_6846_().m_11259_(snapshot.id);
			// Data is compared by reference, so a different data object for the member voids the
			// credit.
			if (snapshot.questStateEpoch != snapshot.data.getQuestStateEpoch()
					|| snapshot.generation != GENERATIONS.getOrDefault(snapshot.id, 0L)
					|| member == null || !party.contains(member) || data(member) != snapshot.data
					|| member.m_9236_() != target.m_9236_() || !snapshot.data.isQuestAccepted(c.key)
					|| snapshot.data.isQuestCompleted(c.key)
					|| snapshot.data.getObjectiveProgress(c.key, c.index) != snapshot.progress) {
				return false;
			}
		}
		return true;
	}

	/** Credits the pending concessions at the end of the server tick. */
	@SubscribeEvent
	public static void endTick(TickEvent.ServerTickEvent event) {
		// Crediting happens only in the END phase.
		if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
			return;
		}
		// Copying and clearing first means concessions queued while crediting wait for the next
		// tick.
		List<Concession> batch = new ArrayList<>(PENDING.values());
		PENDING.clear();
		for (Concession c : batch) {
			if (!valid(c)) {
				continue;
			}
			ServerPlayer player = c.target.m_20194_().m_6846_().m_11259_(c.player);
			if (c.target.getPersistentData().m_128471_("dmz_quest_kill_credited")
					|| BossFightService.assumirConcessao(player, c.target)) {
				continue; // already credited or taken over by the boss fight
			}
			QuestEvents.creditQuestKill(player, c.target);
			// The entity is only removed if some member actually progressed.
			boolean advanced = c.members.stream().anyMatch(m -> m.data.getObjectiveProgress(c.key, c.index) > m.progress
					|| m.data.isQuestCompleted(c.key));
			if (advanced) {
				c.target.m_146870_();
			} else {
				// No progress: drop the credited mark so the entity counts again later.
				c.target.getPersistentData().m_128473_("dmz_quest_kill_credited");
			}
		}
	}

	public static void clearQuest(ServerPlayer player, String key) {
		clearPlayer(player); // the key is not needed; the whole player is cleared
	}

	public static void clearPlayer(ServerPlayer player) {
		// Generations start at 0 through getOrDefault. Any bump voids snapshots taken earlier.
		GENERATIONS.merge(player.m_20148_(), 1L, Long::sum);
		// Also drops pending credits that list this player as a member.
		PENDING.entrySet().removeIf(e -> e.getValue().members.stream().anyMatch(m -> m.id.equals(player.m_20148_())));
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) clearPlayer(p);
	}

	@SubscribeEvent
	public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer p) clearPlayer(p);
	}

	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		epoch++; // voids every concession from this server
		PENDING.clear();
		// Resetting generations to zero cannot revive an old concession, because its epoch no
		// longer matches.
		GENERATIONS.clear();
	}

	/**
	 * Only amount is exposed. Before and concession are read solely inside this class.
	 */
	public static final class HitPlan {
		private final BigDecimal amount;
		private final BigDecimal before;
		private final Concession concession;

		private HitPlan(BigDecimal amount, BigDecimal before, Concession concession) {
			this.amount = amount;
			this.before = before;
			this.concession = concession;
		}

		public BigDecimal amount() {
			return amount;
		}
	}

	/**
	 * Progress, generation and quest-state epoch are taken at preparation and must match at credit
	 * time.
	 */
	private record Member(UUID id, PlayerQuestData data, int progress, long generation, long questStateEpoch) {}

	/**
	 * The epoch ties the concession to the server that created it.
	 */
	private record Concession(LivingEntity target, UUID player, UUID owner,
			String key, int index, List<Member> members, long epoch) {}
}
