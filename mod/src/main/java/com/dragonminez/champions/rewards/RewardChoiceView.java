/*
 * Describes the reward choices shown to one player; the compact constructors copy the choice and
 * option lists with List.copyOf, so later changes to the lists passed in never reach a built view.
 */
package com.dragonminez.champions.rewards;

import java.util.List;
import java.util.UUID;

public record RewardChoiceView(UUID playerId, String characterToken, long requestId,
		List<Choice> choices, String resultKey) {
	public RewardChoiceView { choices = List.copyOf(choices); }

	public record Choice(String id, String receipt, String titleKey, String descriptionKey,
			RewardChoiceData.State state, String selectedOption, List<Option> options) {
		public Choice { options = List.copyOf(options); }
	}

	public record Option(String id, String titleKey, String descriptionKey, String artwork,
			String previewRace, String previewGroup, String previewForm, boolean available) {}
}
