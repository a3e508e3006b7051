package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kill {@code count} entities of one type. With {@link SpawnMode#QUEST} the quest summons the
 * enemies itself, with the health and damage given here; with {@link CountMode#QUEST_SPAWNED_ONLY}
 * only the enemies the quest summoned count. The transform values describe how a summoned enemy
 * powers up once its health falls under the trigger percent.
 */
public class KillObjective extends QuestObjective {

    /** Who puts the enemies in the world: the quest ({@code QUEST}) or the world itself. */
    public enum SpawnMode { QUEST, WORLD }

    /** Which kills count: any entity of the type, or only those the quest summoned. */
    public enum CountMode { ANY, QUEST_SPAWNED_ONLY }

    private final String entityId;
    private final double health;
    private final double meleeDamage;
    private final double kiDamage;
    private final SpawnMode spawnMode;
    private final CountMode countMode;
    private final int textureVariant;
    private final int aiTier;
    private final boolean canTransform;
    private final Double transformHealth;
    private final Double transformMeleeDamage;
    private final Double transformKiDamage;
    private final Double transformHealthMultiplier;
    private final Double transformMeleeMultiplier;
    private final Double transformKiMultiplier;
    private final Double transformTriggerPercent;

    public KillObjective(String entityId, int count, double health, double meleeDamage, double kiDamage,
                         SpawnMode spawnMode, CountMode countMode, int textureVariant, int aiTier, boolean canTransform,
                         Double transformHealth, Double transformMeleeDamage, Double transformKiDamage,
                         Double transformHealthMultiplier, Double transformMeleeMultiplier, Double transformKiMultiplier,
                         Double transformTriggerPercent) {
        super(ObjectiveType.KILL, count);
        this.entityId = entityId == null ? "" : entityId;
        this.health = health;
        this.meleeDamage = meleeDamage;
        this.kiDamage = kiDamage;
        this.spawnMode = spawnMode == null ? SpawnMode.WORLD : spawnMode;
        this.countMode = countMode == null ? CountMode.ANY : countMode;
        this.textureVariant = textureVariant;
        this.aiTier = aiTier;
        this.canTransform = canTransform;
        this.transformHealth = transformHealth;
        this.transformMeleeDamage = transformMeleeDamage;
        this.transformKiDamage = transformKiDamage;
        this.transformHealthMultiplier = transformHealthMultiplier;
        this.transformMeleeMultiplier = transformMeleeMultiplier;
        this.transformKiMultiplier = transformKiMultiplier;
        this.transformTriggerPercent = transformTriggerPercent;
    }

    public String getEntityId() { return entityId; }
    public int getCount() { return getRequired(); }
    public double getHealth() { return health; }
    public double getMeleeDamage() { return meleeDamage; }
    public double getKiDamage() { return kiDamage; }
    public SpawnMode getSpawnMode() { return spawnMode; }
    public CountMode getCountMode() { return countMode; }
    /** Costume of the summoned enemy; below 0 keeps the entity's own. */
    public int getTextureVariant() { return textureVariant; }
    /** AI tier of the summoned enemy; 0 or less takes the quest difficulty's. */
    public int getAiTier() { return aiTier; }
    public boolean isCanTransform() { return canTransform; }
    public Double getTransformHealth() { return transformHealth; }
    public Double getTransformMeleeDamage() { return transformMeleeDamage; }
    public Double getTransformKiDamage() { return transformKiDamage; }
    public Double getTransformHealthMultiplier() { return transformHealthMultiplier; }
    public Double getTransformMeleeMultiplier() { return transformMeleeMultiplier; }
    public Double getTransformKiMultiplier() { return transformKiMultiplier; }
    public Double getTransformTriggerPercent() { return transformTriggerPercent; }

    /** The entity type named by {@link #getEntityId()}, or null when it is not registered. */
    public EntityType<?> resolveEntityType() {
        return resolve(entityId);
    }

    static EntityType<?> resolve(String entityId) {
        ResourceLocation id = entityId == null || entityId.isBlank() ? null : ResourceLocation.m_135820_(entityId);
        return id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id) ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** Whether killing this entity counts: the right type, and summoned by a quest when required. */
    public boolean matches(Entity entity) {
        if (entity == null || !matches(entity.m_6095_())) return false;
        return countMode != CountMode.QUEST_SPAWNED_ONLY || entity.getPersistentData().m_128441_("dmz_quest_key");
    }

    /** Whether this is the entity type to kill. */
    public boolean matches(EntityType<?> type) {
        ResourceLocation key = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null && key.equals(ResourceLocation.m_135820_(entityId));
    }

    /** Context: the killed entity. Counts one kill when it matches. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof Entity entity && matches(entity)) {
            setProgress(getProgress() + 1);
        }
        return isCompleted();
    }
}
