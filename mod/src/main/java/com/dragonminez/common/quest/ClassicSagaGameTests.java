/*
 * Game tests that load the Classic saga's default quest definitions and check them against the
 * live registries and quest logic. The four test methods do not depend on each other. One parses
 * every quest and creates each distinct enemy entity. One walks the JSON for structure, biome and
 * item references and spot-checks parsed objectives. One probes QuestWaterSpawn.fits with a giant
 * fish in changing block volumes, and one checks saga unlocking with a new PlayerQuestData.
 */
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("dragonminez_classic")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClassicSagaGameTests {
    @SubscribeEvent public static void register(RegisterGameTestsEvent event) { event.register(ClassicSagaGameTests.class); }

    @GameTest(templateNamespace = "dragonminez_classic", template = "empty", timeoutTicks = 100)
    public static void everyClassicEnemyCanBeCreatedWithAttributes(GameTestHelper helper) {
        Set<String> entities = new HashSet<>();
        for (JsonObject quest : ClassicSagaDefaults.definitions().values()) {
            Quest parsed = QuestParser.parseQuest(quest);
            // Comparing objective counts catches any objective QuestParser dropped, and a null
            // parse result fails the same check.
            helper.m_246336_(parsed != null && parsed.getObjectives().size() == quest.getAsJsonArray("objectives").size(),
                    "Classic quest lost objectives during parsing");
            for (JsonElement objectiveElement : quest.getAsJsonArray("objectives")) {
                JsonObject objective = objectiveElement.getAsJsonObject();
                // Objectives without an "entity" key have nothing to create and are skipped.
                if (!objective.has("entity")) continue;
                String entityId = objective.get("entity").getAsString();
                // Set.add returns false for an ID already seen, so each entity type is created and
                // checked once, however many quests use it.
                if (!entities.add(entityId)) continue;
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(entityId));
                helper.m_246336_(type != null, "Missing Classic enemy: " + entityId);
                Entity entity = type.m_20615_(helper.m_177100_());
                // The try/finally makes the m_146870_ call on the created entity run even if one
                // of the checks throws.
                try {
                    helper.m_246336_(entity instanceof LivingEntity, "Classic enemy is not living: " + entityId);
                    // Per the failure message, a value above zero from m_21233_ shows that the
                    // living entity has its attributes.
                    helper.m_246336_(((LivingEntity) entity).m_21233_() > 0.0F, "Missing attributes: " + entityId);
                } finally { if (entity != null) entity.m_146870_(); }
            }
        }
        // The count is of distinct entity IDs across all quests, so at least 35 must remain after
        // duplicates are removed.
        helper.m_246336_(entities.size() >= 35, "Classic entity closure was unexpectedly reduced");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_classic", template = "empty", timeoutTicks = 100)
    public static void everyClassicLocationAndDeliveryItemExists(GameTestHelper helper) {
        // verifyReferences recurses through each whole quest object, so references at any nesting
        // depth are checked.
        for (JsonObject quest : ClassicSagaDefaults.definitions().values()) verifyReferences(helper, quest);
        // List positions follow the definitions map's iteration order, and quest number n is read
        // at index n - 1; for example, quest 7 is index 6.
        List<JsonObject> quests = List.copyOf(ClassicSagaDefaults.definitions().values());
        for (int questId : new int[]{7, 19, 30, 46}) {
            Quest parsed = QuestParser.parseQuest(quests.get(questId - 1));
            // The last objective of each listed quest must have parsed as a DeliverObjective.
            helper.m_246336_(parsed.getObjectives().get(parsed.getObjectives().size() - 1) instanceof DeliverObjective,
                    "DELIVER lost at quest " + questId);
        }
        // Index 7 is quest 8 under the n - 1 mapping, and its first two kill objectives must keep
        // texture variants 1 and 0 in that order.
        Quest island = QuestParser.parseQuest(quests.get(7));
        helper.m_246336_(((KillObjective) island.getObjectives().get(0)).getTextureVariant() == 1
                        && ((KillObjective) island.getObjectives().get(1)).getTextureVariant() == 0,
                "Island costume variants lost during parsing");

        // Index 49 is quest 50, and its first kill objective must keep canTransform false.
        Quest baby = QuestParser.parseQuest(quests.get(49));
        helper.m_246336_(!((KillObjective) baby.getObjectives().get(0)).isCanTransform(),
                "Classic Piccolo must not trigger a Z saga transformation");
        helper.m_246336_(ForgeRegistries.ENTITY_TYPES.containsKey(ResourceLocation.parse("dragonminez:master_uranai_earth")),
                "Missing Earth Baba for Classic chapter");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "dragonminez_classic", template = "empty", timeoutTicks = 100)
    public static void giantFishRequiresWaterAcrossItsWholeHitbox(GameTestHelper helper) {
        var type = (EntityType<?>) ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse("dragonminez:giant_fish"));
        helper.m_246336_(type != null, "Missing giant fish");
        Entity fish = type.m_20615_(helper.m_177100_());
        // The offset (2, 3, 2) goes through the helper's m_177449_, and the result is used as the
        // fish's position in the level.
        BlockPos origin = helper.m_177449_(new BlockPos(2, 3, 2));
        // The try/finally makes the m_146870_ call on the fish run even if a check throws.
        try {
            fish.m_6034_(origin.m_123341_() + 0.5, origin.m_123342_(), origin.m_123343_() + 0.5);
            // Growing the hitbox by one block on every side makes the cuboid from min to max cover
            // the fish plus a one-block margin.
            AABB box = fish.m_20191_().m_82400_(1.0);
            BlockPos min = BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_);
            BlockPos max = BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_);
            // Going by the failure messages, each stage changes one thing: an all-air volume must
            // be rejected, the same volume refilled with water accepted, then that water with one
            // solid block at the origin rejected. The order matters because each stage reuses the
            // previous fill.
            for (BlockPos pos : BlockPos.m_121940_(min, max)) helper.m_177100_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            helper.m_246336_(!QuestWaterSpawn.fits(helper.m_177100_(), fish), "Fish accepted dry air");
            for (BlockPos pos : BlockPos.m_121940_(min, max)) helper.m_177100_().m_7731_(pos, Blocks.f_49990_.m_49966_(), 2);
            helper.m_246336_(QuestWaterSpawn.fits(helper.m_177100_(), fish), "Fish rejected a full water volume");
            helper.m_177100_().m_7731_(origin, Blocks.f_50069_.m_49966_(), 2);
            helper.m_246336_(!QuestWaterSpawn.fits(helper.m_177100_(), fish), "Fish accepted an obstructed hitbox");
        } finally { if (fish != null) fish.m_146870_(); }
        helper.m_177412_();
    }

    /**
     * Walks a JSON tree depth-first, where arrays and objects recurse into every child and
     * primitives and nulls end the walk. An object's own structure, biome and item keys are
     * checked before its children. Structures and biomes are resolved through the level's registry
     * access and items through the Forge item registry.
     */
    private static void verifyReferences(GameTestHelper helper, JsonElement element) {
        if (element.isJsonArray()) for (JsonElement child : element.getAsJsonArray()) verifyReferences(helper, child);
        else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("structure")) {
                String id = object.get("structure").getAsString();
                helper.m_246336_(helper.m_177100_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_)
                        .m_7804_(ResourceLocation.parse(id)), "Missing Classic structure: " + id);
            }
            if (object.has("biome")) {
                String id = object.get("biome").getAsString();
                Registry<Biome> biomes = helper.m_177100_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_);
                // A leading '#' names a biome tag, which must exist and be non-empty
                boolean exists = id.startsWith("#")
                        ? biomes.m_203431_(TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256952_,
                                ResourceLocation.parse(id.substring(1)))).filter(holders -> holders.m_203632_() > 0).isPresent()
                        : biomes.m_7804_(ResourceLocation.parse(id));
                helper.m_246336_(exists, "Missing/empty Classic biome: " + id);
            }
            if (object.has("item")) {
                String id = object.get("item").getAsString();
                helper.m_246336_(ForgeRegistries.ITEMS.containsKey(ResourceLocation.parse(id)), "Missing delivery item: " + id);
            }
            // Every value is visited, including the strings just checked, which stop at the
            // primitive case.
            for (Map.Entry<String, JsonElement> child : object.entrySet()) verifyReferences(helper, child.getValue());
        }
    }

    @GameTest(templateNamespace = "dragonminez_classic", template = "empty", timeoutTicks = 100)
    public static void buuAloneUnlocksMemoriesAndExistingSagasStayIndependent(GameTestHelper helper) {
        Saga classic = QuestRegistry.getSaga("classic_saga");
        Saga buu = QuestRegistry.getSaga("buu_saga");
        // 52 and 35 are the expected quest counts, so any change in either catalog's size fails
        // here.
        helper.m_246336_(classic != null && classic.getQuests().size() == 52, "Classic catalog not loaded");
        helper.m_246336_(buu != null && buu.getQuests().size() == 35, "Existing Buu catalog changed");
        // A new PlayerQuestData with no completed quests is the starting state for the unlock
        // checks.
        PlayerQuestData data = new PlayerQuestData();
        helper.m_246336_(!QuestAvailabilityChecker.isSagaUnlocked(classic, data), "Classic unlocked before Buu");
        helper.m_246336_(QuestAvailabilityChecker.isSagaUnlocked(QuestRegistry.getSaga("saiyan_saga"), data),
                "Saiyan was accidentally gated behind Classic");
        // Completion keys are the saga ID, a colon and the quest ID, such as buu_saga:1 for a
        // quest whose ID is 1.
        for (Quest quest : buu.getQuests()) data.completeQuest("buu_saga:" + quest.getId());
        helper.m_246336_(QuestAvailabilityChecker.isSagaUnlocked(classic, data),
                "Finishing Buu alone must unlock Classic; Movies/Future are not prerequisites");
        // Confirms the loop marked nothing outside the Buu saga, so the unlock came from Buu
        // alone.
        helper.m_246336_(!data.isQuestCompleted("movies_saga:40") && !data.isQuestCompleted("future_saga:7"),
                "Fixture incorrectly completed extra sagas");
        helper.m_177412_();
    }

}
