package com.dragonminez.common.quest;

import java.util.List;

/**
 * A group of conditions joined by AND or OR; a condition may itself be a group. Quests use one for
 * what must be done before they open ("prerequisites") and one for where and how they can be started
 * ("requirements").
 */
public record QuestPrerequisites(Operator operator, List<Condition> conditions) {

    public enum Operator { AND, OR }

    public enum ConditionType {
        /** Quest {@code questId} of saga {@code sagaId} completed. */
        SAGA_QUEST,
        /** The quest with key {@code questKey} completed. */
        QUEST,
        /** Skill {@code skill} at level {@code minLevel} or more. */
        SKILL,
        /** The character is of race {@code race}. */
        RACE,
        /** The player is in dimension {@code dimension}. */
        DIMENSION,
        /** The player stands in biome {@code biome} ({@code #} names a tag). */
        BIOME,
        /** The player stands in structure {@code structure}. */
        STRUCTURE,
        /** A nested group of conditions. */
        GROUP
    }

    public QuestPrerequisites {
        operator = operator == null ? Operator.AND : operator;
        conditions = conditions == null ? List.of() : List.copyOf(conditions);
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }

    /** Where a structure can be found: its dimension and, when known, a place. */
    public record StructureHint(String dimensionId, Integer x, Integer y, Integer z) {
        public boolean hasCoordinates() {
            return x != null && y != null && z != null;
        }
    }

    /** One condition. Only the fields of its type are set. */
    public static final class Condition {
        private final ConditionType type;
        private final String sagaId;
        private final int questId;
        private final String questKey;
        private final String skill;
        private final int minLevel;
        private final String race;
        private final String dimensionId;
        private final String biomeId;
        private final String structureId;
        private final StructureHint structureHint;
        private final QuestPrerequisites nested;

        private Condition(ConditionType type, String sagaId, int questId, String questKey, String skill, int minLevel,
                          String race, String dimensionId, String biomeId, String structureId, StructureHint structureHint,
                          QuestPrerequisites nested) {
            this.type = type;
            this.sagaId = sagaId;
            this.questId = questId;
            this.questKey = questKey;
            this.skill = skill;
            this.minLevel = minLevel;
            this.race = race;
            this.dimensionId = dimensionId;
            this.biomeId = biomeId;
            this.structureId = structureId;
            this.structureHint = structureHint;
            this.nested = nested;
        }

        public static Condition sagaQuest(String sagaId, int questId) {
            return new Condition(ConditionType.SAGA_QUEST, sagaId, questId, null, null, 0, null, null, null, null, null, null);
        }

        public static Condition quest(String questKey) {
            return new Condition(ConditionType.QUEST, null, 0, questKey, null, 0, null, null, null, null, null, null);
        }

        public static Condition skill(String skill, int minLevel) {
            return new Condition(ConditionType.SKILL, null, 0, null, skill, minLevel, null, null, null, null, null, null);
        }

        public static Condition race(String race) {
            return new Condition(ConditionType.RACE, null, 0, null, null, 0, race, null, null, null, null, null);
        }

        public static Condition dimension(String dimensionId) {
            return new Condition(ConditionType.DIMENSION, null, 0, null, null, 0, null, dimensionId, null, null, null, null);
        }

        public static Condition biome(String biomeId) {
            return new Condition(ConditionType.BIOME, null, 0, null, null, 0, null, null, biomeId, null, null, null);
        }

        public static Condition structure(String structureId, StructureHint hint) {
            return new Condition(ConditionType.STRUCTURE, null, 0, null, null, 0, null, null, null, structureId, hint, null);
        }

        public static Condition group(QuestPrerequisites nested) {
            return new Condition(ConditionType.GROUP, null, 0, null, null, 0, null, null, null, null, null, nested);
        }

        public ConditionType getType() { return type; }
        public String getSagaId() { return sagaId; }
        public int getQuestId() { return questId; }
        /** The key of the quest that must be completed, for SAGA_QUEST and QUEST conditions. */
        public String getQuestKey() { return type == ConditionType.SAGA_QUEST ? PlayerQuestData.sagaQuestKey(sagaId, questId) : questKey; }
        public String getSkill() { return skill; }
        public int getMinLevel() { return minLevel; }
        public String getRace() { return race; }
        public String getDimensionId() { return dimensionId; }
        public String getBiomeId() { return biomeId; }
        public String getStructureId() { return structureId; }
        public StructureHint getStructureHint() { return structureHint; }
        public boolean isNestedGroup() { return type == ConditionType.GROUP; }
        public QuestPrerequisites getNested() { return nested; }

        /** Whether the condition depends on where the player stands. */
        public boolean isPositional() {
            return type == ConditionType.DIMENSION || type == ConditionType.BIOME || type == ConditionType.STRUCTURE;
        }
    }
}
