/*
 * Describes a sparring objective: the opponent's entity id and the health, melee and ki damage and
 * transform flag it is summoned with. The required number of wins is passed to the superclass as
 * the count. Each call of checkProgress adds one to progress and returns whether the objective is
 * now completed.
 */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.world.entity.EntityType;

/**
 * A sparring match with an opponent the quest summons: the opponent is beaten, not killed, and
 * {@code count} wins are needed.
 */
public class SparObjective extends QuestObjective {
    private final String entityId;
    private final double health;
    private final double meleeDamage;
    private final double kiDamage;
    private final boolean canTransform;

    public SparObjective(String entityId, int count, double health, double meleeDamage, double kiDamage,
                         boolean canTransform) {
        super(ObjectiveType.SPAR, count);
        this.entityId = entityId == null ? "" : entityId;
        this.health = health;
        this.meleeDamage = meleeDamage;
        this.kiDamage = kiDamage;
        this.canTransform = canTransform;
    }

    public String getEntityId() { return entityId; }
    public double getHealth() { return health; }
    public double getMeleeDamage() { return meleeDamage; }
    public double getKiDamage() { return kiDamage; }
    public boolean isCanTransform() { return canTransform; }

    public EntityType<?> resolveEntityType() {
        // Shares the lookup in KillObjective, so a blank id or an id missing from the entity
        // registry gives null.
        return KillObjective.resolve(entityId);
    }

    /** Context: none. Counts one won match. */
    @Override
    public boolean checkProgress(Object... context) {
        // The context is not read, so every call counts as one won match; a call made for any
        // other reason would still add a win.
        setProgress(getProgress() + 1);
        return isCompleted();
    }
}
