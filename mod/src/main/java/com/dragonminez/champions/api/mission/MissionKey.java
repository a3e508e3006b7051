/*
 * Identifies a mission by its source and a trimmed id of 1-96 characters. Record equality uses the
 * trimmed id, so keys built from "a" and " a " are equal.
 */
package com.dragonminez.champions.api.mission;

import java.util.Locale;
import java.util.Objects;

public record MissionKey(MissionSource source, String id) {

    /**
     * Canonical constructor written out in full so it can reject a null source and validate the
     * id.
     */
    public MissionKey(MissionSource source, String id) {
        this.source = Objects.requireNonNull(source, "source");
        this.id = Objects.requireNonNull(id, "id").trim();
        if (this.id.isEmpty() || this.id.length() > 96) {
            throw new IllegalArgumentException("Mission id must contain 1-96 characters");
        }
    }

    public static MissionKey api(String id) {
        return new MissionKey(MissionSource.API, id);
    }

    public static MissionKey nativeQuest(String id) {
        return new MissionKey(MissionSource.NATIVE, id);
    }

    @Override
    public String toString() {
        // For example api("quest1") prints as "api:quest1".
        return source.name().toLowerCase(Locale.ROOT) + ":" + id;
    }
}
