/*
 * Defines one catalogue entry of a reward choice: an id, text keys, an eligibility test, and 1 to
 * 16 options with unique ids. Each option carries display fields, an availability test, and a
 * grant callback that receives the entry's receipt. The constructors reject invalid ids, and null
 * or too-long text, when the catalogue is built. view turns an option into a client-facing
 * RewardChoiceView.Option for a given player's stats.
 */
package com.dragonminez.champions.rewards;

import com.dragonminez.common.stats.StatsData;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/** Catalogue entry for a reward choice and its options. */
public record RewardChoiceDefinition(String id, String titleKey, String descriptionKey,
                                     Predicate<StatsData> eligibility, List<Option> options) {
    public record Option(String id, String titleKey, String descriptionKey, String artwork,
                         String previewRace, String previewGroup, String previewForm,
                         Predicate<StatsData> available, IdempotentGrant grant) {
        /**
         * Every text field must be non-null and within its cap. Empty strings are accepted.
         */
        public Option {
            RewardChoiceData.requireId(id);
            checkText(titleKey, 128);
            checkText(descriptionKey, 256);
            checkText(artwork, 256);
            checkText(previewRace, 128);
            checkText(previewGroup, 128);
            checkText(previewForm, 128);
            Objects.requireNonNull(available);
            Objects.requireNonNull(grant);
        }

        public RewardChoiceView.Option view(StatsData stats) {
            // The availability test runs against the stats passed in, so the flag reflects that
            // player at that moment.
            return new RewardChoiceView.Option(id, titleKey, descriptionKey, artwork,
                    previewRace, previewGroup, previewForm, available.test(stats));
        }
    }

    public RewardChoiceDefinition {
        RewardChoiceData.requireId(id);
        Objects.requireNonNull(eligibility);
        checkText(titleKey, 128);
        checkText(descriptionKey, 256);
        // An immutable copy is taken first, so later changes to the caller's list do not affect
        // the catalogue. List.copyOf throws on a null list or null elements.
        options = List.copyOf(options);
        if (options.isEmpty() || options.size() > 16) {
            throw new IllegalArgumentException("Invalid choice option count");
        }
        var optionIds = new HashSet<String>();
        for (Option option : options) {
            // Option ids must be unique within a definition, because the selection stored in
            // RewardChoiceData is matched by option id alone.
            if (!optionIds.add(option.id())) throw new IllegalArgumentException("Duplicate choice option");
        }
    }

    @FunctionalInterface
    public interface IdempotentGrant {
        /**
         * Receives the receipt of the entry being granted along with the player and stats, and
         * returns whether the grant took effect.
         */
        boolean apply(ServerPlayer player, StatsData stats, String receipt);
    }

    private static void checkText(String value, int max) {
        if (value == null || value.length() > max) throw new IllegalArgumentException("Invalid choice text");
    }
}
