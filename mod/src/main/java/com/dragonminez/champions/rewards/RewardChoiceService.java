/*
 * Holds up to 64 reward-choice definitions and processes client actions against a player's reward
 * ledger. receive first earns any newly eligible definitions and checkpoints the ledger, refusing
 * to act if it cannot be saved. A SELECT then moves through validation, selection, a checkpoint,
 * the grant, markGranted and another checkpoint, returning a retry key whenever a step fails.
 * Afterwards it reconciles again, syncs progression if anything changed, and replies with a
 * snapshot built from the ledger and the registered definitions.
 */
package com.dragonminez.champions.rewards;

import com.dragonminez.champions.entrada.EntradaService;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class RewardChoiceService {
	private static final Map<String, RewardChoiceDefinition> DEFINITIONS = new LinkedHashMap<>();

	private RewardChoiceService() {}

	public static void register(RewardChoiceDefinition definition) {
		// A 65th definition throws before putIfAbsent runs, so nothing is inserted; a duplicate id
		// throws and leaves the first registration in place.
		if (DEFINITIONS.size() >= 64 || DEFINITIONS.putIfAbsent(definition.id(), definition) != null)
			throw new IllegalStateException("Duplicate/too many reward choice definitions: " + definition.id());
	}

	public static Map<String, RewardChoiceDefinition> definitions() {
		return Collections.unmodifiableMap(DEFINITIONS);
	}

	/**
	 * Walks definitions in registration order and earns each eligible one; the result is true if
	 * any earn call reported a change.
	 */
	public static boolean reconcile(StatsData data) {
		boolean changed = false;
		for (var definition : DEFINITIONS.values()) if (definition.eligibility().test(data))
			changed |= data.getPlayerQuestData().getRewardChoices().earn(definition.id());
		return changed;
	}

	public static void receive(ServerPlayer player, RewardChoiceActionC2S request) {
		var dataOpt = StatsProvider.get(StatsCapability.INSTANCE, player).resolve();
		if (dataOpt.isEmpty()) return;
		var data = dataOpt.orElseThrow();
		boolean dirty = reconcile(data);
		String result = "";
		var ledger = data.getPlayerQuestData().getRewardChoices();
		// The ledger, including anything just earned, must be saved before any action; otherwise
		// the reply is a retry snapshot with no progression sync.
		if (!RewardChoicePersistence.checkpoint(player, data)) {
			NetworkHandler.sendToPlayer(new RewardChoiceSnapshotS2C(snapshot(player, data,
					request.requestId(), "gui.dragonminez.rewards.retry")), player);
			return;
		}
		if (request.action() == RewardChoiceActionC2S.Action.SELECT) {
			// A request built for another character token is rejected before any ledger lookup.
			if (!ledger.characterToken().equals(request.characterToken())) {
				result = "gui.dragonminez.rewards.stale_character";
			} else if (data.getStatus().isFused() || EntradaService.noSalao(player.m_20148_())) {
				result = "gui.dragonminez.rewards.busy";
			} else {
				var definition = DEFINITIONS.get(request.definitionId());
				var entry = ledger.entry(request.definitionId());
				var option = definition == null ? null : definition.options().stream()
						.filter(candidate -> candidate.id().equals(request.optionId())).findFirst().orElse(null);
				// The receipt must match the stored entry and the option id must belong to that
				// definition.
				if (entry == null || !entry.receipt().equals(request.receipt()) || option == null) {
					result = "gui.dragonminez.rewards.unavailable";
				} else if (entry.state() == RewardChoiceData.State.PENDING && !option.available().test(data)) {
					result = "gui.dragonminez.rewards.unavailable";
				} else {
					var selection = ledger.select(definition.id(), entry.receipt(), option.id());
					result = switch (selection) {
						case CONFLICT, MISSING -> "gui.dragonminez.rewards.conflict";
						case ALREADY_GRANTED -> "gui.dragonminez.rewards.granted";
						// The selection is saved before the grant so a failure afterwards leaves a
						// persisted selection to retry; if the post-grant save fails,
						// deferUnverifiedGrant is applied to that receipt and option. A thrown
						// exception leaves the selection in place and answers retry.
						case RETRY, SELECTED -> {
							dirty = true;
							if (!RewardChoicePersistence.checkpoint(player, data)) yield "gui.dragonminez.rewards.retry";
							try {
								if (!option.grant().apply(player, data, entry.receipt()))
									yield "gui.dragonminez.rewards.retry";
								ledger.markGranted(definition.id(), entry.receipt(), option.id());
								if (!RewardChoicePersistence.checkpoint(player, data)) {
									ledger.deferUnverifiedGrant(definition.id(), entry.receipt(), option.id());
									yield "gui.dragonminez.rewards.retry";
								}
								yield "gui.dragonminez.rewards.granted";
							} catch (RuntimeException failure) {
								LogUtils.getLogger().error("[RewardChoice] Personal grant remains selected for retry player={} choice={} receipt={}",
										player.m_20148_(), definition.id(), entry.receipt(), failure);
								yield "gui.dragonminez.rewards.retry";
							}
						}
						// Any other outcome keeps result as the empty string.
						default -> result;
					};
				}
			}
		}
		// A second reconcile picks up definitions that became eligible through the grant; failing
		// to save them overrides the result with retry.
		if (reconcile(data)) {
			dirty = true;
			if (!RewardChoicePersistence.checkpoint(player, data))
				result = "gui.dragonminez.rewards.retry";
		}
		if (dirty) NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
		NetworkHandler.sendToPlayer(new RewardChoiceSnapshotS2C(snapshot(player, data, request.requestId(), result)), player);
		if (request.action() == RewardChoiceActionC2S.Action.REQUEST)
			RecompensasContaServico.aoPedir(player);
	}

	static RewardChoiceView snapshot(ServerPlayer player, StatsData data, long requestId, String resultKey) {
		return snapshot(player.m_20148_(), data, requestId, resultKey);
	}

	static RewardChoiceView snapshot(UUID playerId, StatsData data, long requestId, String resultKey) {
		var choices = new ArrayList<RewardChoiceView.Choice>();
		// List.sort is stable and false sorts before true, so within each group the ledger's
		// iteration order is kept.
		var ordered = new ArrayList<>(data.getPlayerQuestData().getRewardChoices().entries().values());
		// Entries with a known definition come first
		ordered.sort(Comparator.comparing(candidate -> !DEFINITIONS.containsKey(candidate.definitionId())));
		for (var entry : ordered) {
			if (entry.state() == RewardChoiceData.State.GRANTED) continue;
			// At most 64 choices are sent, which matches the 64 the snapshot decoder accepts.
			if (choices.size() == 64) break;
			var definition = DEFINITIONS.get(entry.definitionId());
			// Entries whose definition is not registered are shown with placeholder title and
			// description keys and no options.
			if (definition == null) {
				choices.add(new RewardChoiceView.Choice(entry.definitionId(), entry.receipt(),
						"gui.dragonminez.rewards.unavailable", "gui.dragonminez.rewards.unknown_definition",
						entry.state(), entry.optionId(), List.of()));
				continue;
			}
			var options = new ArrayList<RewardChoiceView.Option>();
			// An option appears if it is currently available or is the one already selected for
			// this entry.
			for (var option : definition.options())
				if (option.available().test(data) || option.id().equals(entry.optionId()))
					options.add(option.view(data));
			choices.add(new RewardChoiceView.Choice(definition.id(), entry.receipt(), definition.titleKey(),
					definition.descriptionKey(), entry.state(), entry.optionId(), options));
		}
		return new RewardChoiceView(playerId, data.getPlayerQuestData().getRewardChoices().characterToken(),
				requestId, choices, resultKey);
	}
}
