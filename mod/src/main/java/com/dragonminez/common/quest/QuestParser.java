/*
 * Turns the JSON of the quest files into sagas, quests, objectives, rewards and condition groups,
 * and turns each of them back into JSON. Each parse method reads its keys through the shared field
 * readers at the bottom. Those readers fill in defaults for absent or JSON-null keys and throw
 * IllegalArgumentException for a missing required value, an unknown enum name or a bad count.
 * Parsing a saga parses its quests, and parsing a quest parses its objectives, rewards and
 * condition groups, so one malformed part fails the whole call. Each toJson writes its object
 * under the same keys the matching parse method reads. The class holds no state, so its methods
 * can be called in any order.
 */
package com.dragonminez.common.quest;

import com.dragonminez.champions.sagarof.missoes.CenaObjetivo;
import com.dragonminez.champions.sagarof.missoes.PercursoObjetivo;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.ChannelObjective;
import com.dragonminez.common.quest.objectives.CoordsObjective;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.DragonSummonObjective;
import com.dragonminez.common.quest.objectives.InteractObjective;
import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.SkillObjective;
import com.dragonminez.common.quest.objectives.SparObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.quest.objectives.UseGiftObjective;
import com.dragonminez.common.quest.rewards.SkillReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Reads quests, sagas and their parts from the JSON of the quest files, and writes them back to the
 * same JSON (used to send the registry to clients). A malformed quest or objective throws
 * {@link IllegalArgumentException}: it is never turned into a quest that asks for nothing.
 */
public final class QuestParser {

    /**
     * Only static methods are offered, and the private constructor keeps the class from being
     * instantiated.
     */
    private QuestParser() {
    }

    // Sagas

    /** A saga from its manifest and its quests, in play order. */
    public static Saga parseSaga(JsonObject manifest, List<Quest> quests) {
        // text returns null for an absent, JSON-null or non-primitive id, so a saga needs a
        // primitive, non-blank id. A number id is kept in its string form.
        String id = text(manifest, "id", null);
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Saga without id");
        // A requirements value that is not an object is treated as absent rather than throwing.
        JsonObject requirements = manifest.has("requirements") && manifest.get("requirements").isJsonObject()
                ? manifest.getAsJsonObject("requirements") : null;
        // A blank previousSaga counts as no requirement, so the saga gets null requirements
        // instead of a SagaRequirements with a blank id.
        String previous = requirements == null ? null : text(requirements, "previousSaga", null);
        // The display name falls back to the id when the manifest has no name.
        return new Saga(id, text(manifest, "name", id), quests,
                previous == null || previous.isBlank() ? null : new Saga.SagaRequirements(previous));
    }

    /** A saga with its quests inline, as {@link #toJson(Saga)} writes it. */
    public static Saga parseSaga(JsonObject json) {
        List<Quest> quests = new ArrayList<>();
        // Quests keep their array order. Each element must be an object, and a quest that fails to
        // parse stops the whole saga with its exception.
        if (json.has("quests") && json.get("quests").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("quests")) quests.add(parseQuest(element.getAsJsonObject()));
        }
        // Reuses the manifest reader, so id, name and requirements are read the same way in both
        // saga shapes.
        return parseSaga(json, quests);
    }

    public static JsonObject toJson(Saga saga) {
        JsonObject json = new JsonObject();
        json.addProperty("id", saga.getId());
        json.addProperty("name", saga.getName());
        // Requirements are written only when a previous saga id exists, which matches the parser
        // treating an absent block as no requirement.
        if (saga.getRequirements() != null && saga.getRequirements().previousSagaId() != null) {
            JsonObject requirements = new JsonObject();
            requirements.addProperty("previousSaga", saga.getRequirements().previousSagaId());
            json.add("requirements", requirements);
        }
        JsonArray quests = new JsonArray();
        // Quests are written inline in list order, the shape that parseSaga(JsonObject) reads.
        for (Quest quest : saga.getQuests()) quests.add(toJson(quest));
        json.add("quests", quests);
        return json;
    }

    // Quests

    public static Quest parseQuest(JsonObject json) {
        if (json == null) throw new IllegalArgumentException("Missing quest");
        JsonElement idElement = json.get("id");
        // The id must be a primitive. A number becomes the int id, and anything else becomes the
        // string id, leaving the int id at 0.
        if (idElement == null || !idElement.isJsonPrimitive()) throw new IllegalArgumentException("Quest without id");
        int id = 0;
        String stringId = null;
        // For example, {"id": 3} gives id 3 with no string id, while {"id": "intro"} leaves id at
        // 0 with stringId "intro".
        if (idElement.getAsJsonPrimitive().isNumber()) id = idElement.getAsInt();
        else stringId = idElement.getAsString();
        // type defaults to SAGA when absent, and the name is matched after trimming and
        // upper-casing.
        Quest.QuestType type = enumValue(Quest.QuestType.class, text(json, "type", "SAGA"), "quest type");
        // A quest of the default SAGA type with a string id, or a number of 0 or less, fails here.
        // Other types may rest on the string id alone.
        if (type == Quest.QuestType.SAGA && id <= 0) throw new IllegalArgumentException("Saga quest needs a positive number id");
        // An explicit stringId replaces the one taken from a string id. If stringId is present but
        // not a primitive, text falls back to the value already held.
        if (json.has("stringId")) stringId = text(json, "stringId", stringId);
        List<QuestObjective> objectives = new ArrayList<>();
        // A present objectives value must be an array of objects, and any objective that fails to
        // parse fails the whole quest.
        if (json.has("objectives")) {
            for (JsonElement element : json.getAsJsonArray("objectives")) objectives.add(parseObjective(element.getAsJsonObject()));
        }
        List<QuestReward> rewards = new ArrayList<>();
        // A rewards value that is not an array is ignored, which leaves the quest with no rewards.
        if (json.has("rewards") && json.get("rewards").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("rewards")) rewards.add(parseReward(element.getAsJsonObject()));
        }
        // Two condition groups are read, prerequisites and requirements, and each is null when its
        // key is absent or JSON null. claim_mode defaults to TREE_OR_NPC, while quest_giver and
        // turn_in stay null when absent.
        return new Quest(id, stringId, type, text(json, "title", ""), text(json, "description", ""),
                text(json, "category", ""), bool(json, "parallel_objectives", false), bool(json, "party_scaling", false),
                objectives, rewards, parsePrerequisites(json.get("prerequisites")), parsePrerequisites(json.get("requirements")),
                text(json, "quest_giver", null), text(json, "turn_in", null), bool(json, "secret", false),
                enumValue(Quest.ClaimMode.class, text(json, "claim_mode", "TREE_OR_NPC"), "claim mode"));
    }

    public static JsonObject toJson(Quest quest) {
        JsonObject json = new JsonObject();
        // Saga quests keep their number id and any separate string id. Other quests write a single
        // id taken from getEffectiveId.
        if (quest.isSagaQuest()) {
            json.addProperty("id", quest.getId());
            if (quest.getStringId() != null) json.addProperty("stringId", quest.getStringId());
        } else {
            json.addProperty("id", quest.getEffectiveId());
        }
        json.addProperty("title", quest.getTitle());
        json.addProperty("description", quest.getDescription());
        json.addProperty("type", quest.getType().name());
        json.addProperty("category", quest.getCategory());
        json.addProperty("parallel_objectives", quest.isParallelObjectives());
        json.addProperty("party_scaling", quest.isPartyScaling());
        json.addProperty("secret", quest.isSecret());
        json.addProperty("claim_mode", quest.getClaimMode().name());
        // Optional values are written only when set, so parsing leaves them null again.
        if (quest.getQuestGiver() != null) json.addProperty("quest_giver", quest.getQuestGiver());
        if (quest.getTurnIn() != null) json.addProperty("turn_in", quest.getTurnIn());
        // Null condition groups are left out, and parsePrerequisites turns the absent key back
        // into null.
        if (quest.getPrerequisites() != null) json.add("prerequisites", toJson(quest.getPrerequisites()));
        if (quest.getStartRequirements() != null) json.add("requirements", toJson(quest.getStartRequirements()));
        // objectives and rewards are always written as arrays, even when empty.
        JsonArray objectives = new JsonArray();
        for (QuestObjective objective : quest.getObjectives()) objectives.add(toJson(objective));
        json.add("objectives", objectives);
        JsonArray rewards = new JsonArray();
        for (QuestReward reward : quest.getRewards()) rewards.add(toJson(reward));
        json.add("rewards", rewards);
        return json;
    }

    // Objectives

    public static QuestObjective parseObjective(JsonObject json) {
        if (json == null) throw new IllegalArgumentException("Missing objective");
        // type has no default. An absent type makes text return null, and enumValue then throws
        // "Missing objective type".
        QuestObjective.ObjectiveType type = enumValue(QuestObjective.ObjectiveType.class, text(json, "type", null), "objective type");
        // The switch expression must cover every ObjectiveType to compile, so a new constant needs
        // a case here.
        QuestObjective objective = switch (type) {
            // Absent health and damage default to 0, spawn to WORLD and count_mode to ANY.
            // texture_variant and ai_tier fall back to their camelCase spellings only when the
            // snake_case key is absent or null. For example, with only textureVariant 2 the value
            // is 2, and with neither key it is -1. Each transform value stays null when absent.
            case KILL -> new KillObjective(entity(json), count(json, "count"), real(json, "health", 0), real(json, "meleeDamage", 0),
                    real(json, "kiDamage", 0), enumValue(KillObjective.SpawnMode.class, text(json, "spawn", "WORLD"), "spawn mode"),
                    enumValue(KillObjective.CountMode.class, text(json, "count_mode", "ANY"), "count mode"),
                    integer(json, "texture_variant", integer(json, "textureVariant", -1)), integer(json, "ai_tier", integer(json, "aiTier", 0)),
                    bool(json, "canTransform", true), optional(json, "transformHealth"), optional(json, "transformMeleeDamage"),
                    optional(json, "transformKiDamage"), optional(json, "transformHealthMultiplier"),
                    optional(json, "transformMeleeMultiplier"), optional(json, "transformKiMultiplier"),
                    optional(json, "transformTriggerPercent"));
            // SPAR reads count the same way as KILL, but has no spawn mode, count mode or
            // transform overrides.
            case SPAR -> new SparObjective(entity(json), count(json, "count"), real(json, "health", 0), real(json, "meleeDamage", 0),
                    real(json, "kiDamage", 0), bool(json, "canTransform", true));
            // waves and mobs_per_wave both go through count, so each is a whole number of at least
            // 1 and defaults to 1. wave_delay_seconds defaults to 5 and has no range check.
            case SURVIVE_WAVES -> new SurviveWavesObjective(entity(json), count(json, "waves"), count(json, "mobs_per_wave"),
                    integer(json, "wave_delay_seconds", 5), real(json, "health", 0), real(json, "meleeDamage", 0), real(json, "kiDamage", 0),
                    integer(json, "texture_variant", integer(json, "textureVariant", -1)), integer(json, "ai_tier", integer(json, "aiTier", 0)),
                    bool(json, "canTransform", true));
            // npc accepts npcId, npc_id or npc, and throws if all three are missing or blank.
            case TALK_TO -> new TalkToObjective(npc(json));
            case DELIVER -> {
                // The raw id is kept alongside the resolved Item so that toJson can write it back
                // under item.
                String itemId = required(json, "item");
                yield new DeliverObjective(item(itemId), itemId, count(json, "count"), npc(json));
            }
            case ITEM -> new ItemObjective(item(required(json, "item")), count(json, "count"));
            // Missing coordinates default to 0, radius defaults to 5 blocks and dimension defaults
            // to null.
            case COORDS -> new CoordsObjective(new BlockPos(integer(json, "x", 0), integer(json, "y", 0), integer(json, "z", 0)),
                    real(json, "radius", 5.0D), text(json, "dimension", null));
            case DIMENSION -> new DimensionObjective(required(json, "dimension"));
            case STRUCTURE -> new StructureObjective(required(json, "structure"));
            case BIOME -> new BiomeObjective(required(json, "biome"));
            // level goes through count, so a skill objective needs a whole level of 1 or more.
            case SKILL -> new SkillObjective(required(json, "skill"), count(json, "level"));
            case INTERACT -> new InteractObjective(entity(json));
            // Neither dragon nor ball_set is required.
            case DRAGON_SUMMON -> new DragonSummonObjective(text(json, "dragon", ""), text(json, "ball_set", ""));
            // x, y and z are read boxed, so an absent coordinate stays null instead of becoming 0.
            // seconds defaults to 1, radius to 4 and decay to 1.0.
            case CHANNEL -> new ChannelObjective(integer(json, "seconds", 1), real(json, "radius", 4.0D), text(json, "npcId", null),
                    boxed(json, "x"), boxed(json, "y"), boxed(json, "z"), bool(json, "requireCharge", false),
                    bool(json, "interruptOnHit", false), real(json, "decay", 1.0D), text(json, "fallback", null));
            // This count goes through integer rather than count, so it is not held to a minimum of
            // 1. When absent it is 1.
            case USE_GIFT -> new UseGiftObjective(integer(json, "count", 1), text(json, "gift", ""), bool(json, "inFight", false),
                    text(json, "fallback", null));
            // CENA and PERCURSO read their own keys through their deJson methods.
            case CENA -> CenaObjetivo.deJson(json);
            case PERCURSO -> PercursoObjetivo.deJson(json);
        };
        // chaveTexto is applied after construction, whatever the type. setChaveTexto also turns a
        // blank key into null.
        String textKey = text(json, "chaveTexto", null);
        if (textKey != null) objective.setChaveTexto(textKey);
        return objective;
    }

    public static JsonObject toJson(QuestObjective objective) {
        JsonObject json = new JsonObject();
        json.addProperty("type", objective.getType().name());
        // The instanceof tests run in order and the first match wins. Each branch writes the keys
        // that its type's parse case reads.
        if (objective instanceof KillObjective kill) {
            json.addProperty("entity", kill.getEntityId());
            // KILL writes getCount, while SPAR, DELIVER and ITEM write getRequired, all under the
            // count key.
            json.addProperty("count", kill.getCount());
            fight(json, kill.getHealth(), kill.getMeleeDamage(), kill.getKiDamage(), kill.isCanTransform());
            json.addProperty("spawn", kill.getSpawnMode().name());
            json.addProperty("count_mode", kill.getCountMode().name());
            // Only the snake_case spellings are written, and the parser tries these first.
            json.addProperty("texture_variant", kill.getTextureVariant());
            json.addProperty("ai_tier", kill.getAiTier());
            // put skips null transform values, so they stay absent and parse back as null.
            put(json, "transformHealth", kill.getTransformHealth());
            put(json, "transformMeleeDamage", kill.getTransformMeleeDamage());
            put(json, "transformKiDamage", kill.getTransformKiDamage());
            put(json, "transformHealthMultiplier", kill.getTransformHealthMultiplier());
            put(json, "transformMeleeMultiplier", kill.getTransformMeleeMultiplier());
            put(json, "transformKiMultiplier", kill.getTransformKiMultiplier());
            put(json, "transformTriggerPercent", kill.getTransformTriggerPercent());
        } else if (objective instanceof SparObjective spar) {
            json.addProperty("entity", spar.getEntityId());
            json.addProperty("count", spar.getRequired());
            fight(json, spar.getHealth(), spar.getMeleeDamage(), spar.getKiDamage(), spar.isCanTransform());
        } else if (objective instanceof SurviveWavesObjective waves) {
            json.addProperty("entity", waves.getEntityId());
            json.addProperty("waves", waves.getWaves());
            json.addProperty("mobs_per_wave", waves.getMobsPerWave());
            json.addProperty("wave_delay_seconds", waves.getWaveDelaySeconds());
            fight(json, waves.getHealth(), waves.getMeleeDamage(), waves.getKiDamage(), waves.isCanTransform());
            json.addProperty("texture_variant", waves.getTextureVariant());
            json.addProperty("ai_tier", waves.getAiTier());
        } else if (objective instanceof TalkToObjective talk) {
            json.addProperty("npcId", talk.getNpcId());
        } else if (objective instanceof DeliverObjective deliver) {
            json.addProperty("item", deliver.getItemId());
            json.addProperty("count", deliver.getRequired());
            json.addProperty("npcId", deliver.getNpcId());
        } else if (objective instanceof ItemObjective item) {
            json.addProperty("item", item.getItemId());
            json.addProperty("count", item.getRequired());
        } else if (objective instanceof CoordsObjective coords) {
            // The target position's coordinates are written under x, y and z, matching the
            // BlockPos that parseObjective builds.
            json.addProperty("x", coords.getTargetPos().m_123341_());
            json.addProperty("y", coords.getTargetPos().m_123342_());
            json.addProperty("z", coords.getTargetPos().m_123343_());
            json.addProperty("radius", coords.getRadius());
            // dimension is written only when set, since parseObjective defaults it to null.
            if (coords.getDimensionId() != null) json.addProperty("dimension", coords.getDimensionId());
        } else if (objective instanceof DimensionObjective dimension) {
            json.addProperty("dimension", dimension.getDimensionId());
        } else if (objective instanceof StructureObjective structure) {
            json.addProperty("structure", structure.getStructureId());
        } else if (objective instanceof BiomeObjective biome) {
            json.addProperty("biome", biome.getBiomeId());
        } else if (objective instanceof SkillObjective skill) {
            json.addProperty("skill", skill.getSkillId());
            json.addProperty("level", skill.getLevel());
        } else if (objective instanceof InteractObjective interact) {
            json.addProperty("entity", interact.getEntityTypeId());
        } else if (objective instanceof DragonSummonObjective summon) {
            json.addProperty("dragon", summon.getDragonId());
            json.addProperty("ball_set", summon.getBallSetId());
        } else if (objective instanceof ChannelObjective || objective instanceof UseGiftObjective) {
            // Their values are read straight from their fields, under the names the files use.
            copyFields(json, objective);
        } else if (objective instanceof CenaObjetivo cena) {
            // CENA and PERCURSO write their own keys through escrever.
            cena.escrever(json);
        } else if (objective instanceof PercursoObjetivo percurso) {
            percurso.escrever(json);
        }
        // An objective that matches none of the branches still gets its type and, when set, its
        // chaveTexto.
        if (objective.getChaveTexto() != null) json.addProperty("chaveTexto", objective.getChaveTexto());
        return json;
    }

    // Rewards

    public static QuestReward parseReward(JsonObject json) {
        // The reward type has no default and is matched like every enum name here, after trimming
        // and upper-casing.
        QuestReward.RewardType type = enumValue(QuestReward.RewardType.class, text(json, "type", null), "reward type");
        // The set starts empty, so a reward with no difficulties array gets an empty set. Each
        // listed name must match a Difficulty constant, and duplicates collapse into one entry.
        Set<Difficulty> difficulties = EnumSet.noneOf(Difficulty.class);
        if (json.has("difficulties") && json.get("difficulties").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("difficulties")) {
                difficulties.add(enumValue(Difficulty.class, element.getAsString(), "difficulty"));
            }
        }
        // The switch expression has a case for each RewardType, as it must in order to compile.
        return switch (type) {
            // amount is read as a BigInteger, so values beyond the long range are kept whole.
            case TPS -> new TPSReward(amount(json), difficulties);
            // level goes through count, so it must be a whole number of at least 1.
            case SKILL -> new SkillReward(required(json, "skill"), count(json, "level"), difficulties);
        };
    }

    public static JsonObject toJson(QuestReward reward) {
        JsonObject json = new JsonObject();
        json.addProperty("type", reward.getType().name());
        if (reward instanceof TPSReward tps) {
            json.addProperty("amount", tps.getAmount());
        } else if (reward instanceof SkillReward skill) {
            json.addProperty("skill", skill.getSkill());
            json.addProperty("level", skill.getLevel());
        }
        // Difficulties are written only for a limited reward. Each Difficulty constant is tested
        // in declaration order, so the array lists the unlocked ones in that order, not in the
        // file's order.
        if (reward.isDifficultyLimited()) {
            JsonArray difficulties = new JsonArray();
            for (Difficulty difficulty : Difficulty.values()) {
                if (reward.isUnlockedFor(difficulty)) difficulties.add(difficulty.name());
            }
            json.add("difficulties", difficulties);
        }
        return json;
    }

    // Conditions

    /** A group of conditions; null for a missing or JSON-null element. */
    public static QuestPrerequisites parsePrerequisites(JsonElement element) {
        // Any element other than an object throws from getAsJsonObject.
        if (element == null || element.isJsonNull()) return null;
        JsonObject json = element.getAsJsonObject();
        List<QuestPrerequisites.Condition> conditions = new ArrayList<>();
        // A group with no conditions key gets an empty list, and its operator defaults to AND.
        if (json.has("conditions")) {
            for (JsonElement child : json.getAsJsonArray("conditions")) conditions.add(parseCondition(child.getAsJsonObject()));
        }
        return new QuestPrerequisites(enumValue(QuestPrerequisites.Operator.class, text(json, "operator", "AND"), "operator"),
                conditions);
    }

    public static QuestPrerequisites.Condition parseCondition(JsonObject json) {
        // An entry that has conditions or operator is read as a nested group, recursively, before
        // its type is looked at. Any type on such an entry is ignored.
        if (json.has("conditions") || json.has("operator")) {
            return QuestPrerequisites.Condition.group(parsePrerequisites(json));
        }
        QuestPrerequisites.ConditionType type = enumValue(QuestPrerequisites.ConditionType.class, text(json, "type", null), "condition type");
        return switch (type) {
            // questId defaults to 0 when absent.
            case SAGA_QUEST -> QuestPrerequisites.Condition.sagaQuest(required(json, "sagaId"), integer(json, "questId", 0));
            case QUEST -> QuestPrerequisites.Condition.quest(required(json, "quest"));
            // minLevel defaults to 1 when absent.
            case SKILL -> QuestPrerequisites.Condition.skill(required(json, "skill"), integer(json, "minLevel", 1));
            case RACE -> QuestPrerequisites.Condition.race(required(json, "race"));
            case DIMENSION -> QuestPrerequisites.Condition.dimension(required(json, "dimension"));
            case BIOME -> QuestPrerequisites.Condition.biome(required(json, "biome"));
            case STRUCTURE -> {
                QuestPrerequisites.StructureHint hint = null;
                // The hint is optional, and its dimension may be null. Each hint coordinate is
                // read boxed, so a missing one stays null.
                if (json.has("hint") && json.get("hint").isJsonObject()) {
                    JsonObject h = json.getAsJsonObject("hint");
                    hint = new QuestPrerequisites.StructureHint(text(h, "dimension", null), boxed(h, "x"), boxed(h, "y"), boxed(h, "z"));
                }
                yield QuestPrerequisites.Condition.structure(required(json, "structure"), hint);
            }
            // A GROUP entry reaches this line only without conditions or operator keys, since
            // entries with those keys are handled above. It becomes an empty AND group.
            case GROUP -> QuestPrerequisites.Condition.group(new QuestPrerequisites(QuestPrerequisites.Operator.AND, List.of()));
        };
    }

    public static JsonObject toJson(QuestPrerequisites prerequisites) {
        JsonObject json = new JsonObject();
        // The operator and the conditions array are always written, so parsePrerequisites reads
        // both back.
        json.addProperty("operator", prerequisites.operator().name());
        JsonArray conditions = new JsonArray();
        for (QuestPrerequisites.Condition condition : prerequisites.conditions()) conditions.add(toJson(condition));
        json.add("conditions", conditions);
        return json;
    }

    private static JsonObject toJson(QuestPrerequisites.Condition condition) {
        // A nested group is written as a bare group object with operator and conditions and no
        // type, which parseCondition recognises by those keys.
        if (condition.isNestedGroup()) return toJson(condition.getNested());
        JsonObject json = new JsonObject();
        json.addProperty("type", condition.getType().name());
        switch (condition.getType()) {
            case SAGA_QUEST -> {
                json.addProperty("sagaId", condition.getSagaId());
                json.addProperty("questId", condition.getQuestId());
            }
            case QUEST -> json.addProperty("quest", condition.getQuestKey());
            case SKILL -> {
                json.addProperty("skill", condition.getSkill());
                json.addProperty("minLevel", condition.getMinLevel());
            }
            case RACE -> json.addProperty("race", condition.getRace());
            case DIMENSION -> json.addProperty("dimension", condition.getDimensionId());
            case BIOME -> json.addProperty("biome", condition.getBiomeId());
            case STRUCTURE -> {
                json.addProperty("structure", condition.getStructureId());
                QuestPrerequisites.StructureHint hint = condition.getStructureHint();
                if (hint != null) {
                    JsonObject h = new JsonObject();
                    if (hint.dimensionId() != null) h.addProperty("dimension", hint.dimensionId());
                    // Coordinates are written together, only when hasCoordinates is true. The
                    // parser reads each one on its own into a boxed value.
                    if (hint.hasCoordinates()) {
                        h.addProperty("x", hint.x());
                        h.addProperty("y", hint.y());
                        h.addProperty("z", hint.z());
                    }
                    json.add("hint", h);
                }
            }
            // Any type without a case here, such as GROUP, writes only its type.
            default -> {
            }
        }
        return json;
    }

    // Field readers

    private static String text(JsonObject json, String key, String fallback) {
        JsonElement element = json.get(key);
        // A non-primitive value, such as an object or an array, falls back just like an absent
        // one. A number or boolean comes back in its string form.
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? fallback : element.getAsString();
    }

    private static String required(JsonObject json, String key) {
        String value = text(json, key, null);
        // Blank values count as missing, and the whole object goes into the message so the bad
        // entry can be found.
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing \"" + key + "\" in " + json);
        // The value is trimmed, so surrounding spaces never reach ids or registry lookups.
        return value.trim();
    }

    private static String entity(JsonObject json) {
        return required(json, "entity");
    }

    /** The NPC of a step, under any of its spellings: npcId, npc_id or npc. */
    private static String npc(JsonObject json) {
        // The keys are tried in this order and the first non-blank value wins. For example,
        // {"npc_id": " ", "npc": "guide"} gives guide.
        for (String key : new String[]{"npcId", "npc_id", "npc"}) {
            String value = text(json, key, null);
            if (value != null && !value.isBlank()) return value.trim();
        }
        throw new IllegalArgumentException("Missing NPC in " + json);
    }

    /** A registered item other than air. */
    private static Item item(String id) {
        // An id that cannot be turned into a key comes back null and is rejected below, along with
        // unregistered ids.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        // containsKey is checked first, so an unknown id fails here instead of using whatever
        // getValue returns for a missing key.
        Item item = key == null || !ForgeRegistries.ITEMS.containsKey(key) ? null : ForgeRegistries.ITEMS.getValue(key);
        // The comparison with the Items constant rejects air, as the comment above says.
        if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("Unknown item " + id);
        return item;
    }

    /** A whole count of at least 1 that fits an int; 1 when absent. */
    private static int count(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // An absent or JSON-null count means 1.
        if (element == null || element.isJsonNull()) return 1;
        BigDecimal value;
        try {
            // Reading the value as a BigDecimal lets fractions and huge values be checked, rather
            // than cut down silently by getAsInt.
            value = element.getAsBigDecimal();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("\"" + key + "\" is not a number in " + json);
        }
        // This rejects zero, negatives, any fractional part and values above Integer.MAX_VALUE.
        // stripTrailingZeros makes 3.0 count as whole, so 3.0 passes and returns 3, while 2.5
        // keeps scale 1 and fails.
        if (value.signum() <= 0 || value.stripTrailingZeros().scale() > 0
                || value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            throw new IllegalArgumentException("\"" + key + "\" must be a whole number from 1 in " + json);
        }
        // After the checks above, intValueExact cannot throw, because the value is a whole number
        // from 1 to Integer.MAX_VALUE.
        return value.intValueExact();
    }

    private static BigInteger amount(JsonObject json) {
        JsonElement element = json.get("amount");
        if (element == null || element.isJsonNull()) throw new IllegalArgumentException("Reward without amount");
        // Any fraction is dropped toward zero, so 12.9 gives 12. A value that is not a number
        // throws from getAsBigDecimal.
        BigInteger value = element.getAsBigDecimal().toBigInteger();
        // Zero is allowed, and only negative amounts are refused.
        if (value.signum() < 0) throw new IllegalArgumentException("Negative reward amount");
        return value;
    }

    private static int integer(JsonObject json, String key, int fallback) {
        JsonElement element = json.get(key);
        // Unlike count, this reader checks neither range nor fraction and takes the value as
        // getAsInt gives it.
        return element == null || element.isJsonNull() ? fallback : element.getAsInt();
    }

    private static Integer boxed(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Returns null rather than a default, so callers can tell an absent coordinate from 0.
        return element == null || element.isJsonNull() ? null : element.getAsInt();
    }

    private static double real(JsonObject json, String key, double fallback) {
        JsonElement element = json.get(key);
        // The fallback covers only absent or JSON-null keys. Any other value must convert through
        // getAsDouble.
        return element == null || element.isJsonNull() ? fallback : element.getAsDouble();
    }

    private static Double optional(JsonObject json, String key) {
        JsonElement element = json.get(key);
        // Returns null when absent, so an unset transform value stays apart from 0.
        return element == null || element.isJsonNull() ? null : element.getAsDouble();
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? fallback : element.getAsBoolean();
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, String what) {
        // A null name means the key was absent, so it is reported as missing rather than unknown.
        if (name == null) throw new IllegalArgumentException("Missing " + what);
        try {
            // Trimming and upper-casing let a file write kill or Kill. Locale.ROOT keeps the case
            // mapping the same under any system locale.
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // The exception is thrown again with the kind of value and the raw name in its
            // message.
            throw new IllegalArgumentException("Unknown " + what + " " + name);
        }
    }

    private static void fight(JsonObject json, double health, double melee, double ki, boolean canTransform) {
        // KILL, SPAR and SURVIVE_WAVES share this method, so all three write the same fight keys
        // that the parser reads.
        json.addProperty("health", health);
        json.addProperty("meleeDamage", melee);
        json.addProperty("kiDamage", ki);
        json.addProperty("canTransform", canTransform);
    }

    /** Writes each String, number or boolean field of the objective's own class under the field's name. */
    private static void copyFields(JsonObject json, QuestObjective objective) {
        // getDeclaredFields covers only the objective's own class and not fields inherited from
        // QuestObjective. Type and chaveTexto are therefore written by the caller.
        for (java.lang.reflect.Field field : objective.getClass().getDeclaredFields()) {
            // Static fields are skipped, so only per-objective values are written.
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
            try {
                // setAccessible allows private fields to be read. A field that still cannot be
                // read is skipped by the catch below.
                field.setAccessible(true);
                Object value = field.get(objective);
                // Null values and values of any other type are not written.
                if (value instanceof Number number) json.addProperty(field.getName(), number);
                else if (value instanceof Boolean flag) json.addProperty(field.getName(), flag);
                else if (value instanceof String string) json.addProperty(field.getName(), string);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    private static void put(JsonObject json, String key, Double value) {
        // A null value is left out, so the key stays absent.
        if (value != null) json.add(key, new JsonPrimitive(value));
    }
}
