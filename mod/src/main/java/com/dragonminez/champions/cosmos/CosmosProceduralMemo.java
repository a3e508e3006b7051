/*
 * Caches one resolver answer per body id until the inputs or the retained-id set change, and drops
 * every answer when either differs.
 */
package com.dragonminez.champions.cosmos;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Small bounded memo for procedural body answers. Answers are dropped whenever the inputs or the
 * retained set change, so an answer is never reused across different inputs.
 */
final class CosmosProceduralMemo {
    private final int limit;
    private final Map<String, Optional<CosmosBodyDefinition>> answers = new HashMap<>();
    private Object inputs;
    private Set<String> retained;

    CosmosProceduralMemo(int limit) {
        // Limits below 1 become 1.
        this.limit = Math.max(1, limit);
    }

    CosmosBodyDefinition resolve(Object inputs, Set<String> retained, String id,
                                 Function<String, CosmosBodyDefinition> resolver) {
        // Inputs are compared with equals. Retained is compared by reference and then by equals,
        // so an equal new set keeps the answers but still replaces the stored reference.
        if (!Objects.equals(inputs, this.inputs) || (this.retained != retained
                && (this.retained == null || !this.retained.equals(retained)))) {
            this.answers.clear();
            this.inputs = inputs;
        }
        this.retained = retained;
        // Null answers are stored as empty Optionals, so a missing entry means the id has not been
        // asked yet and a resolved null is not computed again.
        Optional<CosmosBodyDefinition> known = this.answers.get(id);
        if (known != null) {
            return known.orElse(null);
        }
        CosmosBodyDefinition resolved = resolver.apply(id);
        // At the limit the whole map is dropped rather than one entry, so with limit 2 a third id
        // leaves only that id cached.
        if (this.answers.size() >= this.limit) {
            this.answers.clear();
        }
        this.answers.put(id, Optional.ofNullable(resolved));
        return resolved;
    }

    int size() {
        return this.answers.size();
    }

    void clear() {
        this.answers.clear();
        this.inputs = null;
        this.retained = null;
    }
}
