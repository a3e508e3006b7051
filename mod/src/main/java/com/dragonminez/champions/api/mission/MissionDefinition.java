/*
 * Holds the editable definition of one mission: a validated id, a normalized category, localized
 * title and description, and an ordered list of objectives. The id is fixed at construction, while
 * the other fields can be changed later through setters that normalize or clamp their input.
 * Objectives can only be created through addObjective, which enforces a cap of 32 and unique ids.
 * The objectives getter returns a read-only view, so that cap and uniqueness rule cannot be
 * bypassed from outside.
 */
package com.dragonminez.champions.api.mission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MissionDefinition {

    /**
     * Trimmed and 1-96 characters long; it cannot change after construction.
     */
    private final String id;
    private String category;
    /**
     * Final and returned as-is by title(), so callers fill in languages by mutating this instance
     * rather than replacing it.
     */
    private final LocalizedText title = new LocalizedText();
    private final LocalizedText description = new LocalizedText();
    /**
     * Keeps insertion order; addObjective is the only path that adds to it.
     */
    private final List<MissionObjectiveDefinition> objectives = new ArrayList<>();
    private long resetAt;
    /**
     * Starts true, while published starts false.
     */
    private boolean abandonable = true;
    private boolean published;

    /**
     * A null id throws NullPointerException; an id that is blank or longer than 96 characters
     * after trimming throws IllegalArgumentException.
     */
    public MissionDefinition(String id, String category) {
        this.id = Objects.requireNonNull(id, "id").trim();
        if (this.id.isEmpty() || this.id.length() > 96) {
            throw new IllegalArgumentException("Mission id must contain 1-96 characters");
        }
        // Locale.ROOT makes the lowercasing the same on every machine locale, so "Events " and
        // "events" both end up as "events".
        this.category = category == null || category.isBlank()
                ? "events"
                : category.trim().toLowerCase(Locale.ROOT);
    }

    public String id() {
        return id;
    }

    public String category() {
        return category;
    }

    public void setCategory(String value) {
        // Null or blank input is ignored and the previous category stays, so the category can
        // never become empty.
        if (value != null && !value.isBlank()) {
            this.category = value.trim().toLowerCase(Locale.ROOT);
        }
    }

    public LocalizedText title() {
        return title;
    }

    public LocalizedText description() {
        return description;
    }

    /**
     * The view reflects later additions but throws on any attempt to modify it.
     */
    public List<MissionObjectiveDefinition> objectives() {
        return Collections.unmodifiableList(objectives);
    }

    public long resetAt() {
        return resetAt;
    }

    public void setResetAt(long value) {
        // Negative values are stored as 0; for example setResetAt(-5) leaves resetAt at 0.
        this.resetAt = Math.max(0L, value);
    }

    public boolean abandonable() {
        return abandonable;
    }

    public void setAbandonable(boolean value) {
        this.abandonable = value;
    }

    public boolean published() {
        return published;
    }

    public void setPublished(boolean value) {
        this.published = value;
    }

    public MissionObjectiveDefinition addObjective(String objectiveId, int required) {
        // The cap is checked before the duplicate check, so a 33rd objective fails with
        // IllegalStateException even if its id repeats an earlier one.
        if (objectives.size() >= 32) {
            throw new IllegalStateException("A mission may contain at most 32 objectives");
        }
        // A null objectiveId passes this lookup and then fails in the objective constructor with
        // NullPointerException.
        if (objective(objectiveId) != null) {
            throw new IllegalArgumentException("Duplicate objective id: " + objectiveId);
        }
        MissionObjectiveDefinition objective = new MissionObjectiveDefinition(objectiveId, required);
        objectives.add(objective);
        return objective;
    }

    /**
     * Linear, case-sensitive search on exact id equality; returns null for a null or unknown id.
     */
    public MissionObjectiveDefinition objective(String objectiveId) {
        if (objectiveId == null) {
            return null;
        }
        return objectives.stream()
                .filter(value -> value.id().equals(objectiveId))
                .findFirst()
                .orElse(null);
    }
}
