/*
 * Exposes mission setup and per-player mission actions as static calls that return plain booleans,
 * ints or strings instead of throwing. Definition calls go through ChampionsMissionRegistry, which
 * stores categories, missions and objectives. Player calls first resolve a name to an online
 * ServerPlayer and then hand off to ChampionsMissionService, the stats capability or the language
 * preference. A mission is normally built in order: beginMission, then setMissionText,
 * addObjective and objective text or markers, then publishMission. The text and objective setters
 * return false for an id that beginMission has not yet created.
 */
package com.dragonminez.champions.api.mission;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.language.ChampionsLanguageApi;
import com.dragonminez.champions.mission.ChampionsMissionService;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * High-level facade over mission definitions and per-player mission state.
 *
 * Every call swallows runtime errors and reports them as a false or fallback result.
 */
public final class ChampionsMissionApi {
	private ChampionsMissionApi() {}

	public static boolean registerCategory(String id) {
		return run(() -> { ChampionsMissionRegistry.registerCategory(id); return true; });
	}

	public static boolean setCategoryText(String id, String language, String text) {
		// registerCategory returns the existing category when there is one, so this sets text on a
		// known category or creates the category first.
		return run(() -> { ChampionsMissionRegistry.registerCategory(id).text().set(language, text); return true; });
	}

	public static boolean setCategoryResetAt(String id, long timestamp) {
		return run(() -> { ChampionsMissionRegistry.registerCategory(id).setResetAt(timestamp); return true; });
	}

	public static boolean beginMission(String id, String category) {
		return run(() -> { ChampionsMissionRegistry.begin(id, category); return true; });
	}

	/**
	 * Unlike beginMission, this never creates a mission, so an unknown id gives false.
	 */
	public static boolean setMissionText(String id, String language, String title, String description) {
		return run(() -> {
			MissionDefinition definition = ChampionsMissionRegistry.get(id);
			if (definition == null) return false;
			definition.title().set(language, title);
			definition.description().set(language, description);
			return true;
		});
	}

	/**
	 * Calling this again with the same objective id counts as success only when the stored
	 * requirement equals the new one. The new value is clamped to 1..1,000,000 before comparing,
	 * so a repeat call with 0 matches a stored 1, and 2,000,000 matches 1,000,000.
	 */
	public static boolean addObjective(String id, String objectiveId, int required) {
		return run(() -> {
			MissionDefinition definition = ChampionsMissionRegistry.get(id);
			if (definition == null) return false;
			MissionObjectiveDefinition existing = definition.objective(objectiveId);
			if (existing != null) {
				int normalizedRequired = Math.max(1, Math.min(1000000, required));
				return existing.required() == normalizedRequired;
			}
			definition.addObjective(objectiveId, required);
			return true;
		});
	}

	public static boolean setObjectiveText(String id, String objectiveId, String language, String text) {
		return run(() -> {
			MissionDefinition definition = ChampionsMissionRegistry.get(id);
			MissionObjectiveDefinition objective = definition == null ? null : definition.objective(objectiveId);
			if (objective == null) return false;
			objective.setText(language, text);
			return true;
		});
	}

	public static boolean setObjectiveMarker(String id, String objectiveId, String dimension,
			double x, double y, double z, int color, String icon, boolean beam, double arrivalRadius) {
		return run(() -> {
			MissionDefinition definition = ChampionsMissionRegistry.get(id);
			MissionObjectiveDefinition objective = definition == null ? null : definition.objective(objectiveId);
			if (objective == null) return false;
			// The null argument is the marker's entity slot, which stays empty because this is a
			// fixed position in the given dimension.
			objective.setMarker(new MissionMarker(dimension, x, y, z, null, color, icon, beam, arrivalRadius));
			return true;
		});
	}

	public static boolean setObjectiveEntityMarker(String id, String objectiveId, String entityUuid,
			int color, String icon, boolean beam, double arrivalRadius) {
		return run(() -> {
			MissionDefinition definition = ChampionsMissionRegistry.get(id);
			MissionObjectiveDefinition objective = definition == null ? null : definition.objective(objectiveId);
			if (objective == null) return false;
			// A malformed UUID string makes UUID.fromString throw IllegalArgumentException, which
			// run turns into false.
			objective.setMarker(MissionMarker.entity(UUID.fromString(entityUuid), color, icon, beam, arrivalRadius));
			return true;
		});
	}

	public static boolean publishMission(String id) {
		return run(() -> { ChampionsMissionRegistry.publish(id); return true; });
	}

	public static boolean unregisterMission(String id) {
		return run(() -> { ChampionsMissionRegistry.unregister(id); return true; });
	}

	/**
	 * Each by-name call gives false when the player is not online or the service throws. A false
	 * result therefore does not tell a negative answer apart from a failed lookup.
	 */
	public static boolean startByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.start(player, missionId));
	}

	public static boolean setProgressByName(String playerName, String missionId, int objectiveIndex, int progress) {
		return withPlayer(playerName, player -> ChampionsMissionService.setProgress(player, missionId, objectiveIndex, progress));
	}

	public static boolean addProgressByName(String playerName, String missionId, int objectiveIndex, int amount) {
		return withPlayer(playerName, player -> ChampionsMissionService.addProgress(player, missionId, objectiveIndex, amount));
	}

	public static boolean completeByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.complete(player, missionId));
	}

	public static boolean failByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.fail(player, missionId));
	}

	public static boolean dropByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.drop(player, missionId, true));
	}

	public static boolean trackByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.track(player, missionId));
	}

	public static boolean untrackByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.untrack(player, missionId));
	}

	public static boolean isActiveByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.isActive(player, missionId));
	}

	public static boolean isCompleteByName(String playerName, String missionId) {
		return withPlayer(playerName, player -> ChampionsMissionService.isComplete(player, missionId));
	}

	public static boolean isSagaCompleteByName(String playerName, String sagaId) {
		// A player without the stats capability yields false rather than an error.
		return withPlayer(playerName, player -> StatsProvider.get(StatsCapability.INSTANCE, player)
			.map(stats -> QuestAvailabilityChecker.isSagaCompleted(QuestRegistry.getSaga(sagaId), stats.getPlayerQuestData()))
			.orElse(false));
	}

	public static int getProgressByName(String playerName, String missionId, int objectiveIndex) {
		// The fallbacks are 0 progress, an empty tracked string and the "en_us" language. The
		// caller gets these for an offline player as well as after an exception.
		return withPlayer(playerName, player -> ChampionsMissionService.progress(player, missionId, objectiveIndex), 0);
	}

	public static String getTrackedByName(String playerName) {
		return withPlayer(playerName, player -> ChampionsMissionService.trackedCsv(player), "");
	}

	public static String getLanguageByName(String playerName) {
		return withPlayer(playerName, player -> ChampionsLanguagePreference.get(player), "en_us");
	}

	public static boolean setLanguageByName(String playerName, String language) {
		return ChampionsLanguageApi.setByName(playerName, language);
	}

	/**
	 * Gives null when the name is null or no server is running, so callers never reach the player
	 * list without a server.
	 */
	private static ServerPlayer find(String name) {
		if (name == null || ServerLifecycleHooks.getCurrentServer() == null) return null;
		return ServerLifecycleHooks.getCurrentServer().m_6846_().m_11255_(name);
	}

	/**
	 * The player lookup happens outside the try, and only RuntimeException from the action is
	 * caught. Errors such as Error subclasses still propagate.
	 */
	private static boolean withPlayer(String name, Predicate<ServerPlayer> action) {
		ServerPlayer player = find(name);
		if (player == null) return false;
		try {
			return action.test(player);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * This is the generic counterpart of the boolean overload: an offline player or a
	 * RuntimeException both yield the supplied fallback.
	 */
	private static <T> T withPlayer(String name,
			Function<ServerPlayer, T> action, T fallback) {
		ServerPlayer player = find(name);
		if (player == null) return fallback;
		try {
			return action.apply(player);
		} catch (RuntimeException ignored) {
			return fallback;
		}
	}

	/**
	 * Any RuntimeException from a registry call, such as IllegalArgumentException for a bad id or
	 * IllegalStateException from publish, becomes false.
	 */
	private static boolean run(BooleanSupplier action) {
		try {
			return action.getAsBoolean();
		} catch (RuntimeException ignored) {
			return false;
		}
	}
}
