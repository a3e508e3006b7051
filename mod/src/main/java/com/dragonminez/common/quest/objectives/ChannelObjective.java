/*
 * Holds the settings of a timed channel objective: seconds clamped to at least 1 and also passed
 * to the superclass, a radius that falls back to 4.0 when not positive, an optional NPC id and
 * coordinates, two flags, a decay that falls back to 1.0 when negative, and a fallback string
 * defaulting to "complete". checkProgress ignores its context and only reports isCompleted().
 */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import lombok.Getter;

@Getter
public class ChannelObjective extends QuestObjective {
    private final int seconds;
    private final double radius;
    private final String npcId;
    private final Integer x;
    private final Integer y;
    private final Integer z;
    private final boolean requireCharge;
    private final boolean interruptOnHit;
    private final double decay;
    private final String fallback;

    public ChannelObjective(int seconds, double radius, String npcId, Integer x, Integer y, Integer z,
                            boolean requireCharge, boolean interruptOnHit, double decay, String fallback) {
        super(ObjectiveType.CHANNEL, Math.max(1, seconds));
        this.seconds = Math.max(1, seconds);
        this.radius = radius > 0 ? radius : 4.0;
        this.npcId = npcId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.requireCharge = requireCharge;
        this.interruptOnHit = interruptOnHit;
        this.decay = decay >= 0 ? decay : 1.0;
        this.fallback = fallback != null ? fallback : "complete";
    }

    /**
     * All three must be non-null; a partial set counts as having no coordinates.
     */
    public boolean hasCoords() {
        return x != null && y != null && z != null;
    }

    @Override
    public boolean checkProgress(Object... context) {
        return isCompleted();
    }
}
