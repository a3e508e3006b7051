package com.dragonminez.champions.api.mission;

import java.util.Objects;

/**
 * Defines one objective inside a mission: a trimmed id, localized text, a required count clamped
 * to 1 through 1,000,000, and an optional marker. MissionDefinition creates these through
 * addObjective, and the setters can adjust them later.
 */
public final class MissionObjectiveDefinition {

    private final String id;
    private LocalizedText text = new LocalizedText();
    /**
     * The initializer is always overwritten by the constructor's clamped value.
     */
    private int required = 1;
    /**
     * Null until setMarker is called; callers must handle an objective with no marker.
     */
    private MissionMarker marker;

    public MissionObjectiveDefinition(String id, int required) {
        this.id = Objects.requireNonNull(id, "id").trim();
        if (this.id.isEmpty() || this.id.length() > 96) {
            throw new IllegalArgumentException("Objective id must contain 1-96 characters");
        }
        // For example 0 becomes 1 and 5,000,000 becomes 1,000,000.
        this.required = Math.max(1, Math.min(1000000, required));
    }

    public String id() {
        return id;
    }

    public LocalizedText text() {
        return text;
    }

    public int required() {
        return required;
    }

    public MissionMarker marker() {
        return marker;
    }

    public void setText(LocalizedText value) {
        // Null resets the text to an empty LocalizedText; otherwise a new LocalizedText is built
        // from value, and value itself is not stored.
        this.text = value == null ? new LocalizedText() : new LocalizedText(value);
    }

    public void setText(String language, String value) {
        // Writes into the current text instance in place.
        this.text.set(language, value);
    }

    public void setRequired(int value) {
        this.required = Math.max(1, Math.min(1000000, value));
    }

    /**
     * Null is accepted and clears the marker.
     */
    public void setMarker(MissionMarker value) {
        this.marker = value;
    }
}
