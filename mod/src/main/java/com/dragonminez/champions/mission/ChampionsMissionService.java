/*
 * Routes mission operations to one of two stores by id: ids registered in ChampionsMissionRegistry
 * go to the player's ChampionsMissionState capability, and every other id is treated as a native
 * quest in the PlayerQuestData held by the stats capability. After a change, the external path
 * sends a mission snapshot, and the native path also syncs quest state. Tracking uses the external
 * id as the key, or "native:" plus the quest id. Each state lookup first copies the legacy tracked
 * quest id from PlayerQuestData into the mission state. Dropping a native quest records a cooldown
 * in RECENT_DROPS, which the quest-start listener reads to cancel quick restarts.
 */
package com.dragonminez.champions.mission;

import com.dragonminez.champions.api.event.ChampionsMissionAbandonEvent;
import com.dragonminez.champions.api.mission.ChampionsMissionRegistry;
import com.dragonminez.champions.api.mission.ChampionsMissionState;
import com.dragonminez.champions.api.mission.MissionDefinition;
import com.dragonminez.champions.api.mission.MissionKey;
import com.dragonminez.champions.network.ChampionsMissionNetwork;
import com.dragonminez.champions.quest.SagaGuidanceService;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mission operations covering both registered API missions and native quests.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsMissionService {
	/**
	 * The wait message divides ticks by 20, so this cooldown is shown as 10 seconds.
	 */
	private static final long RESTART_COOLDOWN_TICKS = 200L;
	// Server tick of the last abandon, keyed by "<player uuid>|<quest id>", used to block immediate restarts.
	private static final Map<String, Long> RECENT_DROPS = new HashMap<>();

	private ChampionsMissionService() {
	}

	@SubscribeEvent
	public static void onQuestStart(DMZEvent.QuestStartEvent event) {
		ServerPlayer starter = event.getPlayer();
		// An empty map means no cooldown can apply, so the tick lookup is skipped.
		if (starter == null || starter.m_20194_() == null || RECENT_DROPS.isEmpty()) return;
		long now = starter.m_20194_().m_129921_();
		// Removes expired entries and any stored tick later than now, so every remaining entry is
		// between 0 and 199 ticks old.
		RECENT_DROPS.values().removeIf(value -> value > now || now - value >= RESTART_COOLDOWN_TICKS);
		// Long.MIN_VALUE marks "no entry"; taking the maximum over starter and members keeps the
		// most recent drop.
		long lastDrop = RECENT_DROPS.getOrDefault(starter.m_20148_() + "|" + event.getQuestKey(), Long.MIN_VALUE);
		for (ServerPlayer member : event.getPartyMembers()) {
			lastDrop = Math.max(lastDrop, RECENT_DROPS.getOrDefault(member.m_20148_() + "|" + event.getQuestKey(),
					Long.MIN_VALUE));
		}
		if (lastDrop == Long.MIN_VALUE) return;
		event.setCanceled(true);
		// Rounds up to whole seconds: a drop at tick 1000 and a start at tick 1050 leave 150
		// ticks, and (150 + 19) / 20 gives 8 seconds.
		long remainingTicks = RESTART_COOLDOWN_TICKS - (now - lastDrop);
		long seconds = Math.max(1L, (remainingTicks + 19L) / 20L);
		starter.m_5661_(Component.m_237110_("message.dragonminez.mission.restart_wait", seconds), true);
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Clears cooldowns so entries from one server run do not carry into the next.
		RECENT_DROPS.clear();
	}

	/**
	 * Only starts registered missions whose definitions are published; native quests cannot be
	 * started here. The objective count passed to the state sizes its progress slots.
	 */
	public static boolean start(ServerPlayer player, String missionId) {
		MissionDefinition definition = ChampionsMissionRegistry.get(missionId);
		if (definition == null || !definition.published()) return false;
		return state(player, true).map(state -> {
			state.start(definition.id(), definition.objectives().size());
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	/**
	 * The external path rejects missions that are not ACTIVE and any update that state.setProgress
	 * answers with a negative value.
	 */
	public static boolean setProgress(ServerPlayer player, String missionId, int objectiveIndex, int progress) {
		if (!isExternal(missionId)) return setNativeProgress(player, missionId, objectiveIndex, progress);
		return state(player, false).map(state -> {
			if (state.status(missionId) != ChampionsMissionState.Status.ACTIVE) return false;
			if (state.setProgress(missionId, objectiveIndex, progress) < 0) return false;
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Negative amounts are refused on both paths. A native quest's new value is its current
	 * progress plus the amount, for example 3 + 2 gives 5, and is then stored through
	 * setNativeProgress.
	 */
	public static boolean addProgress(ServerPlayer player, String missionId, int objectiveIndex, int amount) {
		if (amount < 0) return false;
		if (!isExternal(missionId)) {
			return setNativeProgress(player, missionId, objectiveIndex,
					nativeProgress(player, missionId, objectiveIndex) + amount);
		}
		return state(player, false).map(state -> {
			if (state.status(missionId) != ChampionsMissionState.Status.ACTIVE) return false;
			if (state.addProgress(missionId, objectiveIndex, amount) < 0) return false;
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	/**
	 * A native quest completes only while its status is ACCEPTED. An external mission completes
	 * only while it is ACTIVE.
	 */
	public static boolean complete(ServerPlayer player, String missionId) {
		if (!isExternal(missionId)) return nativeStatus(player, missionId) == PlayerQuestData.QuestStatus.ACCEPTED
				&& completeNative(player, missionId);
		return state(player, false).map(state -> {
			if (state.status(missionId) != ChampionsMissionState.Status.ACTIVE) return false;
			state.complete(missionId);
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	public static boolean fail(ServerPlayer player, String missionId) {
		if (!isExternal(missionId)) return failNative(player, missionId);
		return state(player, false).map(state -> {
			if (state.status(missionId) != ChampionsMissionState.Status.ACTIVE) return false;
			state.fail(missionId);
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	/**
	 * An external mission is dropped only when its definition is abandonable and it is ACTIVE. The
	 * abandon event is posted before anything changes, and a cancelled event leaves the mission in
	 * place.
	 */
	public static boolean drop(ServerPlayer player, String missionId, boolean requestedByApi) {
		if (missionId == null || missionId.isBlank()) return false;
		if (!isExternal(missionId)) return dropNative(player, missionId, requestedByApi);
		return state(player, false).map(state -> {
			MissionDefinition definition = ChampionsMissionRegistry.get(missionId);
			if (definition == null || !definition.abandonable()
					|| state.status(missionId) != ChampionsMissionState.Status.ACTIVE) return false;
			if (MinecraftForge.EVENT_BUS.post(new ChampionsMissionAbandonEvent(player,
					MissionKey.api(missionId), requestedByApi))) return false;
			state.drop(missionId);
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Stale entries are pruned before the new key is added. A native quest can be tracked if it
	 * exists, is not completed, and is either accepted or allowed by SagaGuidanceService. A
	 * successful track also focuses the key, sets it as the legacy tracked quest id and turns off
	 * automatic saga tracking.
	 */
	public static boolean track(ServerPlayer player, String missionId) {
		String resolvedId = resolveTrackingId(missionId);
		if (resolvedId == null || resolvedId.isBlank()) return false;
		pruneTracking(player);
		if (!isExternal(resolvedId)) {
			return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
				PlayerQuestData progress = data.getPlayerQuestData();
				Quest quest = QuestRegistry.getQuest(resolvedId);
				if (quest == null || progress.isQuestCompleted(resolvedId)) return false;
				boolean allowed = progress.isQuestAccepted(resolvedId)
						|| SagaGuidanceService.canTrack(player, data, resolvedId);
				if (!allowed) return false;
				ChampionsMissionState state = getState(player);
				String key = "native:" + resolvedId;
				if (!state.trackKey(key)) return false;
				state.focus(key);
				progress.setTrackedQuestId(resolvedId);
				progress.setAutomaticSagaTracking(false);
				syncNative(player);
				return true;
			}).orElse(false);
		}
		return state(player, false).map(state -> {
			if (!state.track(resolvedId)) return false;
			state.focus(resolvedId);
			ChampionsMissionNetwork.sendSnapshot(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Sets focus only where state.focus accepts the key. A native focus also updates the legacy
	 * tracked quest id. An external snapshot is sent only when the focus changed.
	 */
	public static boolean focus(ServerPlayer player, String missionId) {
		String resolvedId = resolveTrackingId(missionId);
		if (player == null || resolvedId == null || resolvedId.isBlank()) return false;
		if (!isExternal(resolvedId)) {
			return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
				ChampionsMissionState state = getState(player);
				if (!state.focus("native:" + resolvedId)) return false;
				PlayerQuestData progress = data.getPlayerQuestData();
				progress.setTrackedQuestId(resolvedId);
				progress.setAutomaticSagaTracking(false);
				syncNative(player);
				return true;
			}).orElse(false);
		}
		return state(player, false).map(state -> {
			boolean changed = state.focus(resolvedId);
			if (changed) ChampionsMissionNetwork.sendSnapshot(player);
			return changed;
		}).orElse(false);
	}

	/**
	 * A native untrack counts as a change if the state entry was removed or the legacy tracked id
	 * matched, and it syncs only then. The external path sends a snapshot even when nothing
	 * changed.
	 */
	public static boolean untrack(ServerPlayer player, String missionId) {
		String resolvedId = resolveTrackingId(missionId);
		if (resolvedId == null) return false;
		if (!isExternal(resolvedId)) return StatsProvider.get(StatsCapability.INSTANCE, player).map(cap -> {
			StatsData data = cap;
			boolean changed = getState(player).untrack("native:" + resolvedId);
			PlayerQuestData progress = data.getPlayerQuestData();
			if (resolvedId.equals(progress.getTrackedQuestId())) {
				progress.setTrackedQuestId(null);
				progress.setAutomaticSagaTracking(false);
				changed = true;
			}
			if (changed) syncNative(player);
			return changed;
		}).orElse(false);
		return state(player, false).map(state -> {
			boolean changed = state.untrack(resolvedId);
			ChampionsMissionNetwork.sendSnapshot(player);
			return changed;
		}).orElse(false);
	}

	/**
	 * ACCEPTED native quests and ACTIVE external missions count as active.
	 */
	public static boolean isActive(ServerPlayer player, String missionId) {
		if (!isExternal(missionId)) return nativeStatus(player, missionId) == PlayerQuestData.QuestStatus.ACCEPTED;
		return state(player, false).map(s -> s.status(missionId) == ChampionsMissionState.Status.ACTIVE).orElse(false);
	}

	/**
	 * SUCCESS native quests and COMPLETE external missions count as complete.
	 */
	public static boolean isComplete(ServerPlayer player, String missionId) {
		if (!isExternal(missionId)) return nativeStatus(player, missionId) == PlayerQuestData.QuestStatus.SUCCESS;
		return state(player, false).map(s -> s.status(missionId) == ChampionsMissionState.Status.COMPLETE).orElse(false);
	}

	/**
	 * Returns 0 when the needed capability is absent.
	 */
	public static int progress(ServerPlayer player, String missionId, int objectiveIndex) {
		if (!isExternal(missionId)) return nativeProgress(player, missionId, objectiveIndex);
		return state(player, false).map(s -> s.objectiveProgress(missionId, objectiveIndex)).orElse(0);
	}

	/**
	 * Migrates first so a legacy tracked quest appears in the comma-joined list.
	 */
	public static String trackedCsv(ServerPlayer player) {
		ChampionsMissionState state = getState(player);
		migrateLegacy(player, state);
		return String.join(",", state.tracked());
	}

	/**
	 * Without the capability this returns a fresh state that is not attached to the player, so
	 * changes made to it are not kept.
	 */
	public static ChampionsMissionState getState(ServerPlayer player) {
		return player.getCapability(ChampionsMissionCapability.INSTANCE).orElseGet(ChampionsMissionState::new);
	}

	/**
	 * Copies the legacy tracked quest into the mission state as a "native:" key, but only while
	 * that quest is accepted. It focuses the key only when trackKey added it and nothing is
	 * focused yet.
	 */
	public static void migrateLegacy(ServerPlayer player, ChampionsMissionState state) {
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			String legacy = data.getPlayerQuestData().getTrackedQuestId();
			if (legacy == null || legacy.isBlank() || !data.getPlayerQuestData().isQuestAccepted(legacy)) return;
			String key = "native:" + legacy;
			if (state.trackKey(key) && state.focused() == null) state.focus(key);
		});
	}

	/**
	 * Runs migrateLegacy on the resolved state before handing it to the caller, so every operation
	 * sees the legacy tracked quest.
	 */
	private static Optional<ChampionsMissionState> state(ServerPlayer player, boolean require) {
		LazyOptional<ChampionsMissionState> lazyState = player.getCapability(ChampionsMissionCapability.INSTANCE);
		if (!lazyState.isPresent() && require) return Optional.empty();
		return lazyState.resolve().map(state -> {
			migrateLegacy(player, state);
			return state;
		});
	}

	/**
	 * Registry membership alone decides the path, so an unknown id is handled as a native quest.
	 */
	private static boolean isExternal(String missionId) {
		return ChampionsMissionRegistry.get(missionId) != null;
	}

	/**
	 * Also accepts a "native:" prefix and a saga quest id written with a dot instead of a colon.
	 */
	public static String resolveTrackingId(String requestedId) {
		// An id that is known as written is returned unchanged. Otherwise the "native:" prefix is
		// stripped, and if the id is still unknown, the last dot becomes a colon. For example,
		// "native:abc.def" resolves to "abc:def" when that quest is registered, and to "abc.def"
		// when it is not.
		if (requestedId == null) return null;
		String id = requestedId.trim();
		if (isExternal(id) || QuestRegistry.getQuest(id) != null) return id;
		if (id.startsWith("native:")) id = id.substring("native:".length());
		int separator = id.lastIndexOf('.');
		if (QuestRegistry.getQuest(id) == null && separator > 0) {
			String migrated = id.substring(0, separator) + ":" + id.substring(separator + 1);
			if (QuestRegistry.getQuest(migrated) != null) return migrated;
		}
		return id;
	}

	/**
	 * Native keys are dropped when SagaGuidanceService no longer allows tracking. External keys
	 * are dropped when they are no longer registered or no longer ACTIVE. Nothing is pruned if the
	 * stats capability is absent.
	 */
	private static void pruneTracking(ServerPlayer player) {
		if (player == null) return;
		ChampionsMissionState missionState = getState(player);
		StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
			for (String key : missionState.tracked()) {
				if (key.startsWith("native:")) {
					String questId = key.substring("native:".length());
					if (!SagaGuidanceService.canTrack(player, data, questId)) missionState.untrack(key);
					continue;
				}
				if (!isExternal(key) || missionState.status(key) != ChampionsMissionState.Status.ACTIVE) {
					missionState.untrack(key);
				}
			}
		});
	}

	/**
	 * Returns a translation key naming why tracking failed. The limit of 4 applies only when the
	 * key is not already tracked, then an unregistered native quest counts as missing, and any
	 * other case as unavailable.
	 */
	public static String trackingFailure(ServerPlayer player, String requestedId) {
		String id = resolveTrackingId(requestedId);
		ChampionsMissionState state = getState(player);
		String key = isExternal(id) ? id : "native:" + id;
		if (!state.tracked().contains(key) && state.tracked().size() >= 4) {
			return "gui.dragonminez.missions.track_limit";
		}
		if (!isExternal(id) && QuestRegistry.getQuest(id) == null) return "gui.dragonminez.missions.track_missing";
		return "gui.dragonminez.missions.track_unavailable";
	}

	/**
	 * Returns null for ids that do not resolve to a saga quest or when stats are absent. Checks
	 * run in order: already completed, saga locked (naming the required previous saga when one is
	 * set and registered), previous quest in the saga not completed, and finally the general
	 * availability message.
	 */
	public static Component trackingFailureDetail(ServerPlayer player, String requestedId) {
		String id = resolveTrackingId(requestedId);
		QuestService.ResolvedQuest resolved = QuestService.resolveQuest(id);
		if (resolved == null || resolved.saga() == null) return null;
		StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
		if (data == null) return null;
		PlayerQuestData progress = data.getPlayerQuestData();
		if (progress.isQuestCompleted(id)) {
			return Component.m_237110_("gui.dragonminez.missions.detail.completed",
					questName(resolved.quest()));
		}
		if (!QuestAvailabilityChecker.isSagaUnlocked(resolved.saga(), progress)) {
			String previousId = resolved.saga().getRequirements() == null ? null
					: resolved.saga().getRequirements().previousSagaId();
			Saga previous = previousId == null || previousId.isBlank() ? null : QuestRegistry.getSaga(previousId);
			if (previous == null) {
				return Component.m_237110_("gui.dragonminez.missions.detail.saga_locked", sagaName(resolved.saga()));
			}
			return Component.m_237110_("gui.dragonminez.missions.detail.saga_requires",
					sagaName(resolved.saga()), sagaName(previous));
		}
		int index = resolved.saga().getQuests().indexOf(resolved.quest());
		if (index > 0) {
			Quest previous = resolved.saga().getQuests().get(index - 1);
			// The previous quest's completion is looked up under a key built from the saga id and
			// that quest's id.
			String previousKey = PlayerQuestData.sagaQuestKey(resolved.saga().getId(), previous.getId());
			if (!progress.isQuestCompleted(previousKey)) {
				return Component.m_237110_("gui.dragonminez.missions.detail.previous", questName(previous));
			}
		}
		return QuestAvailabilityChecker.describeAvailabilityFailure(resolved.quest(), data);
	}

	private static Component questName(Quest quest) {
		// A null quest passes a null title to the formatter.
		return QuestTextFormatter.displayText(quest == null ? null : quest.getTitle());
	}

	private static Component sagaName(Saga saga) {
		// A missing or blank saga name falls back to the humanized saga id.
		String name = saga.getName();
		return name == null || name.isBlank()
				? Component.m_237113_(QuestTextFormatter.humanizeIdentifier(saga.getId()))
				: QuestTextFormatter.displayText(name);
	}

	/**
	 * Reports NOT_STARTED when the stats capability is absent.
	 */
	private static PlayerQuestData.QuestStatus nativeStatus(ServerPlayer player, String questId) {
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(cap -> cap.getPlayerQuestData().getQuestStatus(questId))
				.orElse(PlayerQuestData.QuestStatus.NOT_STARTED);
	}

	private static int nativeProgress(ServerPlayer player, String questId, int objectiveIndex) {
		return StatsProvider.get(StatsCapability.INSTANCE, player)
				.map(cap -> cap.getPlayerQuestData().getObjectiveProgress(questId, objectiveIndex))
				.orElse(0);
	}

	/**
	 * Accepts only accepted quests and objective indexes 0 to 31, and clamps negative progress to
	 * 0, so -5 is stored as 0.
	 */
	private static boolean setNativeProgress(ServerPlayer player, String questId, int objectiveIndex, int progress) {
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
			if (!data.getPlayerQuestData().isQuestAccepted(questId) || objectiveIndex < 0
					|| objectiveIndex >= 32) return false;
			data.getPlayerQuestData().setObjectiveProgress(questId, objectiveIndex, Math.max(0, progress));
			syncNative(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Does not check the quest status itself; complete() checks for ACCEPTED before calling it.
	 */
	private static boolean completeNative(ServerPlayer player, String questId) {
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
			data.getPlayerQuestData().completeQuest(questId);
			syncNative(player);
			return true;
		}).orElse(false);
	}

	private static boolean failNative(ServerPlayer player, String questId) {
		// Fail listeners see the failure before it is stored, and may cancel it.
		if (!QuestService.failureAllowed(player, questId, List.of(player), DMZEvent.QuestFailEvent.FailureReason.OTHER)) return false;
		return StatsProvider.get(StatsCapability.INSTANCE, player).map(data -> {
			data.getPlayerQuestData().failQuest(questId);
			syncNative(player);
			return true;
		}).orElse(false);
	}

	/**
	 * Only an existing, ACCEPTED quest can be dropped, and a party member who is not the leader is
	 * refused. The cancellable abandon event runs before any state changes.
	 */
	private static boolean dropNative(ServerPlayer player, String questId, boolean requestedByApi) {
		Quest quest = QuestRegistry.getQuest(questId);
		if (quest == null) return false;
		if (nativeStatus(player, questId) != PlayerQuestData.QuestStatus.ACCEPTED) return false;
		if (PartyManager.isInParty(player) && !PartyManager.isPartyLeader(player)) return false;
		if (MinecraftForge.EVENT_BUS.post(new ChampionsMissionAbandonEvent(player,
				MissionKey.nativeQuest(questId), requestedByApi))) return false;
		// Copies the member list so the loops below work on one fixed set.
		List<ServerPlayer> affected = new ArrayList<>(PartyManager.getAllPartyMembers(player));
		for (ServerPlayer member : affected) {
			StatsProvider.get(StatsCapability.INSTANCE, member).ifPresent(data -> {
				data.getPlayerQuestData().resetQuest(questId);
				// The legacy tracked quest id is cleared for each member, whichever quest it
				// pointed to.
				data.getPlayerQuestData().setTrackedQuestId(null);
			});
			member.getCapability(ChampionsMissionCapability.INSTANCE).ifPresent(state ->
					state.untrack("native:" + questId));
		}
		// Holds the owner values of all affected members, matched against each entity's quest
		// owner tag.
		Set<String> owners = affected.stream().map(Entity::m_20149_).collect(Collectors.toSet());
		// Remove entities spawned for this quest by any affected party member.
		if (player.m_20194_() != null) {
			for (ServerLevel level : player.m_20194_().m_129785_()) {
				// Entities are collected first and removed after the scan, so the level's entity
				// iteration is not changed while it runs.
				List<Entity> remove = new ArrayList<>();
				for (Entity entity : level.m_8583_()) {
					if (entity == null) continue;
					CompoundTag data = entity.getPersistentData();
					if (questId.equals(data.m_128461_("dmz_quest_key"))
							&& owners.contains(data.m_128461_("dmz_quest_owner"))) {
						remove.add(entity);
					}
				}
				remove.forEach(Entity::m_146870_);
			}
		}
		// Expired entries are pruned before each affected member gets a cooldown entry for this
		// quest, so onQuestStart blocks a restart by any of them.
		if (player.m_20194_() != null) {
			long now = player.m_20194_().m_129921_();
			RECENT_DROPS.values().removeIf(value -> value > now || now - value >= RESTART_COOLDOWN_TICKS);
			for (ServerPlayer member : affected) {
				RECENT_DROPS.put(member.m_20148_() + "|" + questId, now);
			}
		}
		ChampionsMissionState missionState = getState(player);
		// Also untracks the key on the initiating player's state, whether or not that player is in
		// the affected list.
		missionState.untrack("native:" + questId);
		// Quest state is synced for the initiating player and every affected member, and every
		// affected member receives a mission snapshot.
		QuestService.syncQuestState(player);
		for (ServerPlayer member : affected) {
			if (member != player) QuestService.syncQuestState(member);
			ChampionsMissionNetwork.sendSnapshot(member);
		}
		return true;
	}

	/**
	 * Syncs both quest state and the mission snapshot, because native quest changes affect both
	 * views.
	 */
	private static void syncNative(ServerPlayer player) {
		QuestService.syncQuestState(player);
		ChampionsMissionNetwork.sendSnapshot(player);
	}
}
