/*
 * Runs the one-at-a-time Tamagami kill objective of quest QUEST. spawnLimit allows at most one
 * spawn while no progression member has a live target. reserve stores per-account run receipts in
 * the target's persistent NBT under RUNS, and matchesRun checks those receipts against each
 * player's TamagamiSequenceData before any credit. A defeat, from committed damage or a forced
 * finish, is first recorded in the TamagamiDefeatSavedData ledger, then credited and acknowledged,
 * and finally the listed accounts are resumed. If the owner advanced but is not finished, a
 * Pending entry lets the next server tick spawn the next target, but only if owner, party and
 * quest state are unchanged.
 */
package com.dragonminez.server.events;

import com.dragonminez.champions.api.event.ChampionsDamageCommittedEvent;
import com.dragonminez.common.init.entities.sagas.SagaDaimaEntity;
import com.dragonminez.common.numeric.ChampionsExactHealthData;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.TamagamiSequenceData;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.data.TamagamiDefeatSavedData;
import com.mojang.logging.LogUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TamagamiSequence {

	/**
	 * Objective 0 of this quest key is the only objective the sequence handles; applies, target
	 * and isSequenceTagged all compare against it.
	 */
	public static final String QUEST = "daima_saga:7";
	/**
	 * Compound keyed by account UUID string; each entry holds a "Run" UUID, a "Character" string
	 * and, after a transform, a "PreviousTarget" UUID.
	 */
	public static final String RUNS = "champions_daima7_runs";
	/**
	 * At most one deferred respawn per owner UUID, consumed by endTick and dropped by clearPlayer.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	/**
	 * Per player, the server tick before which the waiting message is not repeated; a message sent
	 * at tick 1000 allows the next one at tick 1040.
	 */
	private static final Map<UUID, Integer> NOTICE = new HashMap<>();
	/**
	 * Target UUIDs currently inside creditQuestKill; mayCredit requires membership, so quest
	 * credit only passes through creditCommitted.
	 */
	private static final Set<UUID> CREDITING = new HashSet<>();
	private static final Logger CLEANUP_LOG = LogUtils.getLogger();
	/**
	 * Access-ordered map capped at 64 entries: get refreshes an entry, and the 65th insert evicts
	 * the least recently used one, so throttling memory stays bounded.
	 */
	private static final LinkedHashMap<UUID, CleanupFailureStamp> CLEANUP_FAILURES = new LinkedHashMap<>(64, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<UUID, CleanupFailureStamp> eldest) { return size() > 64; }
	};

	private TamagamiSequence() {}

	/**
	 * True only for objective 0 of QUEST in QUEST spawn mode that targets saga_tamagami_3; for
	 * anything else spawnLimit passes its count through and reserve does nothing.
	 */
	public static boolean applies(String key, int index, KillObjective objective) {
		return QUEST.equals(key) && index == 0 && objective.getSpawnMode() == KillObjective.SpawnMode.QUEST
				&& "dragonminez:saga_tamagami_3".equals(objective.getEntityId());
	}

	/**
	 * Throttles repeats per entity. The same cause and exception class within 200 ticks is
	 * suppressed: with a log at tick 500, a repeat at 650 is skipped and one at 700 is logged. The
	 * now < loggedTick test lets a counter that went backwards log again. When the server check
	 * fails, every failure is logged and the map is left alone.
	 */
	private static void logCleanupFailure(Entity entity, TamagamiDefeatSavedData.CleanupCause cause,
			String context, RuntimeException failure) {
		MinecraftServer server = entity.m_20194_();
		if (server != null && server.m_18695_()) {
			int now = server.m_129921_();
			String signature = cause + "/" + failure.getClass().getName();
			CleanupFailureStamp previous = CLEANUP_FAILURES.get(entity.m_20148_());
			if (previous == null || !previous.signature().equals(signature)
					|| now < previous.loggedTick() || now - previous.loggedTick() >= 200) {
				CLEANUP_FAILURES.put(entity.m_20148_(), new CleanupFailureStamp(signature, now));
				CLEANUP_LOG.error("[Tamagami cleanup] NPC preserved; " + context, failure);
			}
			return;
		}
		CLEANUP_LOG.error("[Tamagami cleanup] NPC preserved; " + context, failure);
	}

	/**
	 * Unlike target, this does not consult the quest registry, so cleanup still guards tagged NPCs
	 * even when the quest definition no longer matches.
	 */
	public static boolean isSequenceTagged(Entity entity) {
		if (entity == null) return false;
		CompoundTag tag = entity.getPersistentData();
		return QUEST.equals(tag.m_128461_("dmz_quest_key")) && tag.m_128451_("dmz_quest_objective_index") == 0
				&& (entity instanceof SagaDaimaEntity.Tamagami3Entity
				|| entity instanceof SagaDaimaEntity.Tamagami3PoweredEntity);
	}

	/**
	 * Returns true to let cleanup proceed and false to keep the NPC. It is true for untagged,
	 * non-living, dead or removed entities and for missing or empty receipts. Otherwise every
	 * receipt must become a complete binding and the ledger must accept the whole batch. Any
	 * RuntimeException, including a malformed UUID key, is caught, logged with the latest context
	 * and turned into false.
	 */
	public static boolean beforeNativeCleanupReady(Entity entity,
			TamagamiDefeatSavedData.CleanupCause cause) {
		if (!isSequenceTagged(entity)) return true;
		String context = "target=" + entity.m_20148_() + " cause=" + cause;
		try {
			if (!(entity instanceof LivingEntity living) || !living.m_6084_() || entity.m_213877_()) return true;
			CompoundTag tag = entity.getPersistentData();
			if (!tag.m_128441_(RUNS)) return true;
			// 10 is the compound tag type id
			if (!tag.m_128425_(RUNS, 10)) throw new IllegalStateException("Invalid reservation compound");
			CompoundTag runs = tag.m_128469_(RUNS);
			if (runs.m_128456_()) return true;
			// The level must resolve this UUID to this exact instance, so a stale or duplicate
			// copy of the entity is never bound into the ledger.
			if (cause == null || !(entity.m_9236_() instanceof ServerLevel level)
					|| !level.m_7654_().m_18695_() || level.m_8791_(entity.m_20148_()) != entity) {
				throw new IllegalStateException("Reserved target is not registered");
			}
			// PreviousTarget is only taken for the powered form, which is the form
			// copyTransformTags writes it into.
			boolean powered = entity instanceof SagaDaimaEntity.Tamagami3PoweredEntity;
			ArrayList<TamagamiDefeatSavedData.CleanupBinding> bindings = new ArrayList<>();
			for (String id : runs.m_128431_()) {
				// The context is rebuilt per entry so that a failure log names the account being
				// processed.
				context = "account=" + id + " target=" + entity.m_20148_() + " cause=" + cause;
				UUID account = UUID.fromString(id);
				CompoundTag binding = runs.m_128469_(id);
				if (!binding.m_128403_("Run") || binding.m_128461_("Character").isBlank()) {
					throw new IllegalStateException("Incomplete personal reservation");
				}
				context += " char=" + binding.m_128461_("Character")
						+ " run=" + binding.m_128342_("Run");
				UUID previous = powered && binding.m_128403_("PreviousTarget")
						? binding.m_128342_("PreviousTarget") : null;
				bindings.add(new TamagamiDefeatSavedData.CleanupBinding(account,
						binding.m_128461_("Character"), binding.m_128342_("Run"),
						entity.m_20148_(), previous));
			}
			context = "target=" + entity.m_20148_() + " cause=" + cause + " tuples=" + bindings;
			TamagamiDefeatSavedData ledger = TamagamiDefeatSavedData.get(level.m_7654_());
			// The batch is handed over as a whole; if the ledger cannot record it, cleanup is
			// refused for every account.
			if (!ledger.recordRetryCancelBatchReady(bindings, cause)) {
				throw new IllegalStateException("Cleanup receipt not ready");
			}
			// After a success the throttle entry is cleared, so the next failure for this entity
			// logs at once.
			CLEANUP_FAILURES.remove(entity.m_20148_());
			return true;
		} catch (RuntimeException failure) {
			logCleanupFailure(entity, cause, context, failure);
			return false;
		}
	}

	/**
	 * Same tag and type test as isSequenceTagged plus configured(); this one dereferences the
	 * entity without a null check.
	 */
	public static boolean target(Entity entity) {
		CompoundTag tag = entity.getPersistentData();
		return QUEST.equals(tag.m_128461_("dmz_quest_key")) && tag.m_128451_("dmz_quest_objective_index") == 0
				&& (entity instanceof SagaDaimaEntity.Tamagami3Entity || entity instanceof SagaDaimaEntity.Tamagami3PoweredEntity)
				&& configured();
	}

	/**
	 * Re-checks that the registered quest's objective 0 still satisfies applies, so the hooks
	 * become no-ops if the quest definition changes.
	 */
	private static boolean configured() {
		Quest quest = QuestRegistry.getQuest(QUEST);
		return quest != null && !quest.getObjectives().isEmpty()
				&& quest.getObjectives().get(0) instanceof KillObjective kill && applies(QUEST, 0, kill);
	}

	/**
	 * Null when the stats capability is absent; callers skip such players.
	 */
	private static PlayerQuestData data(ServerPlayer player) {
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(stats -> stats.getPlayerQuestData()).orElse(null);
	}

	/**
	 * May first detach the player from an unavailable owner, which clears transient entries and
	 * syncs. A missing RUNS tag or entry reads as an empty compound, so there is no Run and the
	 * result is false. It also requires the receipt's character to equal the current character
	 * token, and the sequence to match run, target UUID and current progress.
	 */
	public static boolean matchesRun(ServerPlayer player, Entity target) {
		PlayerQuestData data = data(player);
		if (data == null) return false;
		detachUnavailableOwner(player, data);
		CompoundTag own = target.getPersistentData().m_128469_(RUNS).m_128469_(player.m_20149_());
		return own.m_128403_("Run")
				&& own.m_128461_("Character").equals(data.getRewardChoices().characterToken())
				&& data.getTamagamiSequence().matches(data.getRewardChoices().characterToken(),
				own.m_128342_("Run"), target.m_20148_(), data.getObjectiveProgress(QUEST, 0));
	}

	/**
	 * The owner counts as available when there is none or when PartyManager reports a shared quest
	 * owner; only a real state change triggers clearing and a sync.
	 */
	private static boolean detachUnavailableOwner(ServerPlayer player, PlayerQuestData data) {
		TamagamiSequenceData state = data.getTamagamiSequence();
		boolean changed = state.detachIfOwnerUnavailable(state.owner() == null
				|| PartyManager.hasSharedQuestOwner(player, state.owner()));
		if (changed) {
			clearPlayer(player);
			QuestService.syncQuestState(player);
		}
		return changed;
	}

	/**
	 * Only acts while the sequence holds a target for the current character. If the ledger
	 * releases the run for retry, transient state is cleared and synced; otherwise the
	 * owner-availability check runs instead.
	 */
	public static void resume(ServerPlayer player) {
		PlayerQuestData data = data(player);
		if (data == null || data.getTamagamiSequence().target() == null
				|| !data.getTamagamiSequence().character().equals(data.getRewardChoices().characterToken())) {
			return;
		}
		if (TamagamiDefeatSavedData.get(player.f_8924_)
				.releaseForRetry(player.m_20148_(), data.getTamagamiSequence())) {
			clearPlayer(player);
			QuestService.syncQuestState(player);
		} else {
			detachUnavailableOwner(player, data);
		}
	}

	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		// Server players only, at END, once every 20 ticks of the player's own tick count.
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
			resume(player);
		}
	}

	public static boolean mayCredit(ServerPlayer player, Entity target) {
		return CREDITING.contains(target.m_20148_()) && matchesRun(player, target);
	}

	/**
	 * Each member is resumed and ensured first, so stale runs are released before the check. If
	 * any member still has a target, the result is 0 and the requester is told that member's
	 * position. Otherwise the result is capped at one: remaining 3 gives 1 and remaining 0 gives
	 * 0.
	 */
	public static int spawnLimit(ServerPlayer player, String key, int index, KillObjective objective, int remaining) {
		if (!applies(key, index, objective)) return remaining;
		for (ServerPlayer member : PartyManager.getProgressionMembers(player)) {
			resume(member);
			PlayerQuestData data = data(member);
			if (data == null || !data.isQuestAccepted(QUEST)) continue;
			TamagamiSequenceData state = data.getTamagamiSequence();
			state.ensure(data.getRewardChoices().characterToken(), data.getObjectiveProgress(QUEST, 0));
			if (state.target() != null) {
				// An absent entry defaults to tick 0, so the first notice is sent right away.
				if (player.f_8924_.m_129921_() >= NOTICE.getOrDefault(player.m_20148_(), 0)) {
					BlockPos pos = state.position();
					player.m_213846_(Component.m_237110_("message.dragonminez.daima.tamagami_waiting",
							pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
					NOTICE.put(player.m_20148_(), player.f_8924_.m_129921_() + 40);
				}
				return 0;
			}
		}
		return Math.min(1, remaining);
	}

	/**
	 * Builds a fresh receipt compound that replaces any existing RUNS on the target. Members whose
	 * state refuses the reservation get no entry, so matchesRun will never credit them for this
	 * target.
	 */
	public static void reserve(ServerPlayer owner, String key, int index, KillObjective objective, Entity target) {
		if (!applies(key, index, objective)) return;
		CompoundTag runs = new CompoundTag();
		for (ServerPlayer member : PartyManager.getProgressionMembers(owner)) {
			PlayerQuestData data = data(member);
			if (data == null || !data.isQuestAccepted(QUEST)) continue;
			int progress = data.getObjectiveProgress(QUEST, 0);
			TamagamiSequenceData state = data.getTamagamiSequence();
			state.ensure(data.getRewardChoices().characterToken(), progress);
			// The reservation stores the target UUID, the owner's dimension id, the target
			// position, the progress at spawn, the owner UUID and the party id.
			if (!state.reserve(target.m_20148_(), owner.m_9236_().m_46472_().m_135782_().toString(),
					target.m_20183_(), progress, owner.m_20148_(), PartyManager.getPartyId(owner))) continue;
			CompoundTag receipt = new CompoundTag();
			receipt.m_128362_("Run", state.run());
			receipt.m_128359_("Character", state.character());
			runs.m_128365_(member.m_20149_(), receipt);
		}
		target.getPersistentData().m_128365_(RUNS, runs);
	}

	/**
	 * After a spawn attempt, every member is synced; if the entity was not added, each member's
	 * state is told to drop that target.
	 */
	public static void spawned(ServerPlayer owner, Entity target, boolean added) {
		if (!target(target) || !target.getPersistentData().m_128441_(RUNS)) return;
		for (ServerPlayer member : PartyManager.getProgressionMembers(owner)) {
			PlayerQuestData data = data(member);
			if (data == null) continue;
			if (!added) data.getTamagamiSequence().rejectedSpawn(target.m_20148_());
			QuestService.syncQuestState(member);
		}
	}

	/**
	 * Copies the receipts onto the new form and stamps each with the old entity's UUID as
	 * PreviousTarget, so runs bound to the old UUID can be migrated later.
	 */
	public static void copyTransformTags(Entity from, Entity to) {
		if (to == null || !from.getPersistentData().m_128441_(RUNS)) return;
		CompoundTag runs = from.getPersistentData().m_128469_(RUNS).m_6426_();
		for (String id : runs.m_128431_()) runs.m_128469_(id).m_128362_("PreviousTarget", from.m_20148_());
		to.getPersistentData().m_128365_(RUNS, runs);
	}

	/**
	 * Only applies when the new entity is registered in its server level. For each online account
	 * whose run still points at the old UUID, the run is moved to the new UUID and position.
	 * Malformed keys and offline accounts are skipped.
	 */
	public static void transformed(Entity from, Entity to) {
		if (to == null || !(to.m_9236_() instanceof ServerLevel level)
				|| level.m_8791_(to.m_20148_()) != to) return;
		CompoundTag runs = to.getPersistentData().m_128469_(RUNS);
		for (String id : runs.m_128431_()) {
			UUID account;
			try { account = UUID.fromString(id); }
			catch (IllegalArgumentException invalid) { continue; }
			ServerPlayer member = level.m_7654_().m_6846_().m_11259_(account);
			if (member == null) continue;
			PlayerQuestData data = data(member);
			CompoundTag receipt = runs.m_128469_(id);
			if (data == null || !receipt.m_128403_("Run")
					|| !data.getTamagamiSequence().matches(data.getRewardChoices().characterToken(),
					receipt.m_128342_("Run"), from.m_20148_(), data.getObjectiveProgress(QUEST, 0))) continue;
			data.getTamagamiSequence().transformed(from.m_20148_(), to.m_20148_(), to.m_20183_());
			QuestService.syncQuestState(member);
		}
	}

	/**
	 * For each online account, a run still bound to PreviousTarget is migrated first, which covers
	 * a transform that transformed did not handle. Then the current position is stored if the run
	 * matches; the migration must come first, or matchesRun would see the old UUID and fail.
	 */
	public static void rememberPosition(Entity target) {
		if (!(target.m_9236_() instanceof ServerLevel level) || !target(target)) return;
		for (String id : target.getPersistentData().m_128469_(RUNS).m_128431_()) {
			UUID account;
			try { account = UUID.fromString(id); }
			catch (IllegalArgumentException invalid) { continue; }
			ServerPlayer member = level.m_7654_().m_6846_().m_11259_(account);
			if (member == null) continue;
			PlayerQuestData own = data(member);
			if (own == null) continue;
			CompoundTag receipt = target.getPersistentData().m_128469_(RUNS).m_128469_(id);
			if (receipt.m_128403_("PreviousTarget") && receipt.m_128403_("Run")
					&& own.getTamagamiSequence().matches(own.getRewardChoices().characterToken(),
					receipt.m_128342_("Run"), receipt.m_128342_("PreviousTarget"),
					own.getObjectiveProgress(QUEST, 0))) {
				own.getTamagamiSequence().transformed(receipt.m_128342_("PreviousTarget"),
						target.m_20148_(), target.m_20183_());
			}
			if (matchesRun(member, target)) own.getTamagamiSequence().remember(target.m_20183_());
		}
	}

	/**
	 * Acts only when the committed amount defeats the target by exact health. Every receipt is
	 * recorded in the ledger before crediting, so the defeat persists even if crediting throws.
	 * The finally block resumes every online listed account either way.
	 */
	@SubscribeEvent
	public static void committed(ChampionsDamageCommittedEvent event) {
		LivingEntity target = event.getTarget();
		if (!target(target) || !(target.m_9236_() instanceof ServerLevel level)) return;
		ChampionsExactHealthData exact = ChampionsExactHealthService.data(target);
		if (exact == null || !TamagamiSequenceData.committedDefeat(event.getAmount(), exact.current())) return;
		MinecraftServer server = level.m_7654_();
		TamagamiDefeatSavedData ledger = TamagamiDefeatSavedData.get(server);
		CompoundTag runs = target.getPersistentData().m_128469_(RUNS);
		for (String id : runs.m_128431_()) {
			UUID account;
			try { account = UUID.fromString(id); }
			catch (IllegalArgumentException invalid) { continue; }
			CompoundTag receipt = runs.m_128469_(id);
			if (!receipt.m_128403_("Run")) continue;
			ledger.record(account, receipt.m_128461_("Character"), receipt.m_128342_("Run"),
					target.m_20148_(), receipt.m_128403_("PreviousTarget") ? receipt.m_128342_("PreviousTarget") : null,
					event.getAmount(), exact.current());
		}
		try {
			// A non-player attacker yields a null killer, so creditCommitted returns at once, but
			// the ledger entries and resumes still happen.
			creditCommitted(target, event.getAttacker() instanceof ServerPlayer player ? player : null, ledger);
		} finally {
			for (String id : runs.m_128431_()) {
				UUID account;
				try { account = UUID.fromString(id); }
				catch (IllegalArgumentException invalid) { continue; }
				ServerPlayer member = server.m_6846_().m_11259_(account);
				if (member != null) resume(member);
			}
		}
	}

	/**
	 * Same flow as committed without the exact-health test; the defeat is recorded with amount ONE
	 * against health ZERO.
	 */
	public static void creditarFinalizacao(ServerPlayer killer, LivingEntity target) {
		if (!target(target) || !(target.m_9236_() instanceof ServerLevel level)) return;
		MinecraftServer server = level.m_7654_();
		TamagamiDefeatSavedData ledger = TamagamiDefeatSavedData.get(server);
		CompoundTag runs = target.getPersistentData().m_128469_(RUNS);
		for (String id : runs.m_128431_()) {
			UUID account;
			try { account = UUID.fromString(id); }
			catch (IllegalArgumentException invalid) { continue; }
			CompoundTag receipt = runs.m_128469_(id);
			if (!receipt.m_128403_("Run")) continue;
			ledger.record(account, receipt.m_128461_("Character"), receipt.m_128342_("Run"),
					target.m_20148_(), receipt.m_128403_("PreviousTarget") ? receipt.m_128342_("PreviousTarget") : null,
					BigDecimal.ONE, BigDecimal.ZERO);
		}
		try {
			creditCommitted(target, killer, ledger);
		} finally {
			for (String id : runs.m_128431_()) {
				UUID account;
				try { account = UUID.fromString(id); }
				catch (IllegalArgumentException invalid) { continue; }
				ServerPlayer member = server.m_6846_().m_11259_(account);
				if (member != null) resume(member);
			}
		}
	}

	/**
	 * Needs a killer with progression allowed, a parsable owner tag, an online owner who shares
	 * the quest with the killer, and an owner whose run matches this target. Progress and state
	 * are snapshotted for each matching member, the kill is credited, and each unchanged member
	 * confirms and is acknowledged in the ledger.
	 */
	private static void creditCommitted(LivingEntity target, ServerPlayer killer,
											  TamagamiDefeatSavedData ledger) {
		if (killer == null || !PartyManager.progressionAllowed(killer)) return;
		UUID ownerId;
		try { ownerId = UUID.fromString(target.getPersistentData().m_128461_("dmz_quest_owner")); }
		catch (IllegalArgumentException invalid) { return; }
		// Called before matchesRun so that transform migrations are applied before runs are
		// compared.
		rememberPosition(target);
		ServerPlayer owner = killer.f_8924_.m_6846_().m_11259_(ownerId);
		if (owner == null || !PartyManager.hasSharedQuestOwner(killer, ownerId) || !matchesRun(owner, target)) {
			return;
		}
		List<ServerPlayer> members = PartyManager.getProgressionMembers(killer);
		Map<UUID, Integer> before = new HashMap<>();
		Map<UUID, Member> beforeState = new HashMap<>();
		for (ServerPlayer member : members) {
			if (matchesRun(member, target)) {
				PlayerQuestData own = data(member);
				before.put(member.m_20148_(), own.getObjectiveProgress(QUEST, 0));
				beforeState.put(member.m_20148_(), new Member(own, own.getQuestStateEpoch(),
						own.getRewardChoices().characterToken()));
			}
		}
		// The finally block keeps the target from staying creditable if creditQuestKill throws.
		CREDITING.add(target.m_20148_());
		try {
			QuestEvents.creditQuestKill(killer, target);
		} finally {
			CREDITING.remove(target.m_20148_());
		}
		boolean ownerAdvanced = false;
		for (ServerPlayer member : members) {
			Integer previous = before.get(member.m_20148_());
			if (previous == null) continue;
			PlayerQuestData data = data(member);
			Member snapshot = beforeState.get(member.m_20148_());
			// Confirms only when the same data object, epoch and character survived crediting;
			// otherwise a reset or character switch during crediting could be confirmed against
			// the wrong run.
			if (data == snapshot.data && data.getQuestStateEpoch() == snapshot.epoch
					&& snapshot.character.equals(data.getRewardChoices().characterToken())) {
				int progress = data.getObjectiveProgress(QUEST, 0);
				CompoundTag receipt = target.getPersistentData().m_128469_(RUNS).m_128469_(member.m_20149_());
				// confirm receives the progress before and after crediting, so a kill that did not
				// advance the objective is not acknowledged.
				if (receipt.m_128403_("Run") && data.getTamagamiSequence().confirm(receipt.m_128342_("Run"),
						target.m_20148_(), previous, progress)) {
					ledger.acknowledge(member.m_20148_(), snapshot.character,
							receipt.m_128342_("Run"), target.m_20148_());
					QuestService.syncQuestState(member);
					if (member == owner) ownerAdvanced = true;
				}
			}
		}
		// Only the owner's advance queues the next spawn, and a finished objective queues nothing.
		if (!ownerAdvanced) return;
		PlayerQuestData data = data(owner);
		Quest quest = QuestRegistry.getQuest(QUEST);
		int progress = data.getObjectiveProgress(QUEST, 0);
		if (!data.isQuestAccepted(QUEST) || quest == null
				|| progress >= quest.getObjectiveRequired(data, QUEST, 0)) return;
		// Snapshots every member of the owner's party, including those who did not match, for
		// endTick to compare against.
		Map<UUID, Member> snapshots = new HashMap<>();
		for (ServerPlayer member : PartyManager.getProgressionMembers(owner)) {
			PlayerQuestData own = data(member);
			if (own != null) snapshots.put(member.m_20148_(),
					new Member(own, own.getQuestStateEpoch(), own.getRewardChoices().characterToken()));
		}
		ServerPlayer controller = PartyManager.resolveQuestController(owner);
		if (controller == null) return;
		// Expires 200 ticks later: a queue made at tick 1000 spawns only if processed before tick
		// 1200. Any earlier Pending for this owner is replaced.
		PENDING.put(ownerId, new Pending(ownerId, controller.m_20148_(), data, data.getQuestStateEpoch(),
				data.getRewardChoices().characterToken(), data.getTamagamiSequence().run(), progress,
				owner.m_9236_().m_46472_(), Map.copyOf(snapshots), owner.f_8924_.m_129921_() + 200));
	}

	@SubscribeEvent
	public static void endTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		// Iterates over a copy so entries can be removed inside the loop; each entry is consumed
		// once, whether or not it spawns.
		for (Pending pending : new ArrayList<>(PENDING.values())) {
			ServerPlayer owner = server.m_6846_().m_11259_(pending.owner);
			boolean valid = owner != null && owner.m_6084_()
					&& owner.m_9236_().m_46472_() == pending.dimension && PartyManager.progressionAllowed(owner);
			if (valid) {
				PlayerQuestData data = data(owner);
				ServerPlayer controller = PartyManager.resolveQuestController(owner);
				valid = data == pending.data && data.getQuestStateEpoch() == pending.epoch
						&& data.isQuestAccepted(QUEST) && pending.character.equals(data.getRewardChoices().characterToken())
						&& pending.run.equals(data.getTamagamiSequence().run())
						&& data.getObjectiveProgress(QUEST, 0) == pending.progress
						&& data.getTamagamiSequence().target() == null
						&& controller != null && pending.controller.equals(controller.m_20148_());
				List<ServerPlayer> members = PartyManager.getProgressionMembers(owner);
				// Equal sizes plus a matching snapshot for each current member keep the party's
				// makeup unchanged since the queue.
				valid &= members.size() == pending.members.size();
				for (ServerPlayer member : members) {
					Member snapshot = pending.members.get(member.m_20148_());
					PlayerQuestData own = data(member);
					valid &= snapshot != null && own == snapshot.data
							&& own.getQuestStateEpoch() == snapshot.epoch
							&& snapshot.character.equals(own.getRewardChoices().characterToken());
				}
			}
			// The quest configuration is re-validated even when the owner checks already failed.
			Quest quest = QuestRegistry.getQuest(QUEST);
			valid &= quest != null && !quest.getObjectives().isEmpty()
					&& quest.getObjectives().get(0) instanceof KillObjective kill
					&& applies(QUEST, 0, kill);
			// The two-argument remove only takes out the entry if the map still holds this exact
			// Pending.
			PENDING.remove(pending.owner, pending);
			if (valid && server.m_129921_() < pending.expires) {
				// The spawn count passed on is the size of the party snapshot.
				QuestService.spawnKillObjectivesForQuest(owner, QUEST, pending.members.size(),
						pending.data.getQuestDifficulty(QUEST));
			}
		}
	}

	/**
	 * Drops every Pending whose snapshot includes this player, which cancels the party's queued
	 * spawn, and resets the player's notice throttle.
	 */
	public static void clearPlayer(ServerPlayer player) {
		PENDING.entrySet().removeIf(entry -> entry.getValue().members.containsKey(player.m_20148_()));
		NOTICE.remove(player.m_20148_());
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
	}

	@SubscribeEvent
	public static void changed(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
	}

	/**
	 * Clears all static state so nothing carries over to a later server started in the same
	 * process.
	 */
	@SubscribeEvent
	public static void stopped(ServerStoppedEvent event) {
		PENDING.clear();
		NOTICE.clear();
		CREDITING.clear();
		CLEANUP_FAILURES.clear();
	}

	private record CleanupFailureStamp(String signature, int loggedTick) {}

	/**
	 * Identity, epoch and character of a member's quest data, compared later to detect resets or
	 * character switches.
	 */
	private record Member(PlayerQuestData data, long epoch, String character) {}

	/**
	 * Everything endTick re-checks before spawning, plus the tick at which the entry expires.
	 */
	private record Pending(UUID owner, UUID controller, PlayerQuestData data, long epoch, String character,
						   UUID run, int progress, ResourceKey<Level> dimension, Map<UUID, Member> members,
						   int expires) {}
}
