/*
 * Describes a wave-survival objective: the entity to summon, how many waves and enemies per wave,
 * the pause between waves, and the stats, costume, AI tier and transform flag for each enemy. The
 * superclass is given the wave count as the required progress. Each call of checkProgress adds one
 * cleared wave and returns whether the objective is now completed.
 */
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.world.entity.EntityType;

/**
 * Survive {@code waves} waves of {@code mobsPerWave} enemies the quest summons, with a pause of
 * {@code waveDelaySeconds} between waves. Each wave cleared counts one.
 */
public class SurviveWavesObjective extends QuestObjective {
    private final String entityId;
    private final int waves;
    private final int mobsPerWave;
    private final int waveDelaySeconds;
    private final double health;
    private final double meleeDamage;
    private final double kiDamage;
    private final int textureVariant;
    private final int aiTier;
    private final boolean canTransform;

    public SurviveWavesObjective(String entityId, int waves, int mobsPerWave, int waveDelaySeconds, double health,
                                 double meleeDamage, double kiDamage, int textureVariant, int aiTier, boolean canTransform) {
        super(ObjectiveType.SURVIVE_WAVES, waves);
        this.entityId = entityId == null ? "" : entityId;
        // Clamps the stored values: waves and mobsPerWave are at least 1 and waveDelaySeconds at
        // least 0, so a mobsPerWave of -3 is stored as 1 and a delay of -5 as 0.
        this.waves = Math.max(1, waves);
        this.mobsPerWave = Math.max(1, mobsPerWave);
        this.waveDelaySeconds = Math.max(0, waveDelaySeconds);
        this.health = health;
        this.meleeDamage = meleeDamage;
        this.kiDamage = kiDamage;
        this.textureVariant = textureVariant;
        this.aiTier = aiTier;
        this.canTransform = canTransform;
    }

    public String getEntityId() { return entityId; }
    public int getWaves() { return waves; }
    public int getMobsPerWave() { return mobsPerWave; }
    public int getWaveDelaySeconds() { return waveDelaySeconds; }
    public double getHealth() { return health; }
    public double getMeleeDamage() { return meleeDamage; }
    public double getKiDamage() { return kiDamage; }
    public int getTextureVariant() { return textureVariant; }
    public int getAiTier() { return aiTier; }
    public boolean isCanTransform() { return canTransform; }

    public EntityType<?> resolveEntityType() {
        // A blank or unregistered entity id resolves to null through the KillObjective lookup.
        return KillObjective.resolve(entityId);
    }

    /** Context: none. Counts one wave cleared. */
    @Override
    public boolean checkProgress(Object... context) {
        // No context is read: every call counts as exactly one cleared wave.
        setProgress(getProgress() + 1);
        return isCompleted();
    }
}
