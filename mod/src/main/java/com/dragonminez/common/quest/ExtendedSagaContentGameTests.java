/*
 * Game tests that check the GT and Daima saga content as loaded by a running server. They cover
 * entity registrations and the entities they construct, quest JSON on disk against the quests held
 * in QuestRegistry, Demon Realm registry entries, Majilite ore loot and harvest rules, and the
 * Champions reward forms. register hands the class to the game-test event, and each @GameTest
 * method runs on the empty template of the dragonminez_campaign holder. Every test passes a
 * condition and a failure message to m_246336_ for each check, then calls m_177412_ once at its
 * end; the only state the tests share is the two sidequest id lists.
 */
package com.dragonminez.common.quest;

import com.dragonminez.champions.forms.ChampionsFormsRegistry;
import com.dragonminez.champions.forms.ChampionsRacialProgression;
import com.dragonminez.champions.forms.ChampionsSagaRewardForms;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.MainDaimaBlocks;
import com.dragonminez.common.init.MainDaimaItems;
import com.dragonminez.common.init.MainSagaDaimaEntities;
import com.dragonminez.common.init.MainSagaGtEntities;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.SparObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.server.world.biome.DemonRealmBiomes;
import com.dragonminez.server.world.dimension.DemonRealmDimension;
import com.dragonminez.server.world.gen.DemonRealmGeneration;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@GameTestHolder("dragonminez_campaign")
@PrefixGameTestTemplate(false)
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ExtendedSagaContentGameTests {

	/**
	 * Sidequest ids that must resolve in QuestRegistry; its nine entries match the minimum file
	 * count later required of sidequests/gt.
	 */
	private static final List<String> GT_SIDEQUESTS = List.of("gt_uub_village_supplies", "gt_ship_provisions",
			"gt_luud_scrap_metal", "gt_old_kai_reading", "gt_tuffle_cure", "gt_hell_breakout_patrol",
			"gt_pan_sparring", "gt_haze_pollution", "gt_goku_farewell");

	/**
	 * Five Daima sidequest ids, matching the minimum of five JSON files required in
	 * sidequests/daima.
	 */
	private static final List<String> DAIMA_SIDEQUESTS = List.of("daima_piccolo_training", "daima_medi_bug_market",
			"daima_mini_goku", "daima_majilite_research", "daima_goku_full_power");

	private ExtendedSagaContentGameTests() {
	}

	@SubscribeEvent
	public static void register(RegisterGameTestsEvent event) {
		// Registering the class lets the framework find its annotated static test methods.
		event.register(ExtendedSagaContentGameTests.class);
	}

	@GameTest(templateNamespace = "dragonminez_campaign", template = "empty")
	public static void allNewSagaEntityTypesConstructWithTheirRegisteredAttributes(GameTestHelper helper) {
		// The expected counts are exact, so adding or removing an entity in either register fails
		// this test until the number here changes.
		assertEntities(helper, MainSagaGtEntities.ENTITIES, 48, "GT");
		assertEntities(helper, MainSagaDaimaEntities.ENTITY_TYPES, 31, "Daima");
		helper.m_177412_();
	}

	/**
	 * For one deferred register, checks its entry count and that each entry's id maps back to its
	 * type in the Forge entity registry. Each type must also construct a LivingEntity whose three
	 * listed attributes exist, are finite and are non-negative, with f_22276_ required to be
	 * strictly above zero.
	 */
	private static void assertEntities(GameTestHelper helper, DeferredRegister<EntityType<?>> registry,
									   int expected, String family) {
		helper.m_246336_(registry.getEntries().size() == expected, family + " registry count changed");
		for (RegistryObject<EntityType<?>> entry : registry.getEntries()) {
			EntityType<?> type = entry.get();
			helper.m_246336_(entry.getId().equals(ForgeRegistries.ENTITY_TYPES.getKey(type)),
					"Missing entity ID " + entry.getId());
			// The entity is only constructed, never added to the level; the later lookup of its
			// UUID confirms the constructor did not register it there itself.
			Entity entity = type.m_20615_(helper.m_177100_());
			helper.m_246336_(entity instanceof LivingEntity,
					"Cannot construct saga living entity " + entry.getId());
			// A non-living result is already reported by the check above; this guard only skips
			// the attribute checks so the pattern binding cannot fail.
			if (entity instanceof LivingEntity living) {
				for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22279_, Attributes.f_22281_)) {
					AttributeInstance value = living.m_21051_(attribute);
					helper.m_246336_(value != null && Double.isFinite(value.m_22115_()) && value.m_22115_() >= 0.0
									&& (attribute != Attributes.f_22276_ || value.m_22115_() > 0.0),
							"Missing/invalid attribute " + attribute.m_22087_() + " for " + entry.getId());
				}
				helper.m_246336_(helper.m_177100_().m_8791_(living.m_20148_()) == null,
						"Constructor added a persistent entity " + entry.getId());
			}
		}
	}

	@GameTest(templateNamespace = "dragonminez_campaign", template = "empty")
	public static void loadedCampaignsKeepEveryJsonObjectiveAndResolveRealMajiliteDelivery(GameTestHelper helper)
			throws IOException {
		// Saga ids are numeric and contiguous: 1 to 46 for GT and 1 to 17 for Daima, the same
		// sizes as the GT_TP and DAIMA_TP tables in ExtendedSagaRewardPolicy.
		for (int id = 1; id <= 46; id++) {
			helper.m_246336_(QuestRegistry.getQuest("gt_saga:" + id) != null, "Missing GT " + id);
		}
		for (int id = 1; id <= 17; id++) {
			helper.m_246336_(QuestRegistry.getQuest("daima_saga:" + id) != null, "Missing Daima " + id);
		}
		for (String id : GT_SIDEQUESTS) {
			helper.m_246336_(QuestRegistry.getQuest(id) != null, "Missing GT sidequest " + id);
		}
		for (String id : DAIMA_SIDEQUESTS) {
			helper.m_246336_(QuestRegistry.getQuest(id) != null, "Missing Daima sidequest " + id);
		}

		// Quest JSON is read from the dragonminez folder under the world path for
		// LevelResource.f_78182_, so the files compared below are the copies the server itself
		// loaded.
		Path root = helper.m_177100_().m_7654_()
				.m_129843_(LevelResource.f_78182_)
				.resolve("dragonminez");
		assertJsonObjectives(helper, root.resolve("quests/saga_gt"), "gt_saga", 46);
		assertJsonObjectives(helper, root.resolve("quests/saga_daima"), "daima_saga", 17);
		// An empty saga prefix tells assertJsonObjectives that sidequest files carry a string id
		// that is used as is.
		assertJsonObjectives(helper, root.resolve("sidequests/gt"), "", 9);
		assertJsonObjectives(helper, root.resolve("sidequests/daima"), "", 5);

		Quest research = QuestRegistry.getQuest("daima_majilite_research");
		// DELIVER must have resolved its item id to the registered Majilite item instance, not
		// just kept the id string, and must require a positive count.
		helper.m_246336_(research.getObjectives().stream().anyMatch(objective ->
						objective instanceof DeliverObjective delivery
								&& "dragonminez:majilite".equals(delivery.getItemId())
								&& "bulma".equals(delivery.getNpcId())
								&& delivery.getItem() == MainDaimaItems.MAJILITE.get()
								&& delivery.getRequired() > 0),
				"Bulma's Majilite objective did not resolve the real registered item");
		helper.m_177412_();
	}

	/**
	 * Compares every .json file in a folder with the loaded quest of the same id. It checks the
	 * objective count, then each objective's class and required count against a fresh parse of the
	 * source with QuestParser.parseObjective, plus item, item id and NPC id for DELIVER. Saga
	 * files hold a numeric id that gets a prefix, e.g. saga gt_saga and id 3 give gt_saga:3.
	 * minimum is a lower bound, so extra files still pass.
	 */
	private static void assertJsonObjectives(GameTestHelper helper, Path folder, String saga, int minimum)
			throws IOException {
		helper.m_246336_(Files.isDirectory(folder), "Missing loaded quest folder " + folder);
		List<Path> files;
		try (Stream<Path> paths = Files.list(folder)) {
			// Sorting gives a stable check order; Files.list itself guarantees none.
			files = paths.filter(path -> path.getFileName().toString().endsWith(".json")).sorted().toList();
		}
		helper.m_246336_(files.size() >= minimum, "Missing quest JSON files in " + folder);
		for (Path file : files) {
			JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
			String id = saga.isEmpty() ? json.get("id").getAsString()
					: saga + ":" + json.get("id").getAsInt();
			Quest quest = QuestRegistry.getQuest(id);
			helper.m_246336_(quest != null, "JSON was not loaded: " + file);
			JsonArray objectives = json.getAsJsonArray("objectives");
			helper.m_246336_(quest.getObjectives().size() == objectives.size(),
					"An objective was discarded from " + file);
			for (int index = 0; index < objectives.size(); index++) {
				JsonObject source = objectives.get(index).getAsJsonObject();
				// The re-parsed objective is the reference for what the loader should have kept,
				// so a dropped, retyped or recounted objective at any index is reported.
				QuestObjective parsed = QuestParser.parseObjective(source);
				QuestObjective loaded = quest.getObjectives().get(index);
				helper.m_246336_(parsed != null && loaded.getClass() == parsed.getClass()
								&& loaded.getRequired() == parsed.getRequired(),
						"Objective type/count changed at " + file + " #" + index);
				// These two checks read the raw JSON type string, so they catch a type mapping
				// change even when QuestParser and the loaded quest agree on it.
				if ("SPAR".equals(source.get("type").getAsString())) {
					helper.m_246336_(loaded instanceof SparObjective, "SPAR silently became KILL at " + file);
				}
				if ("SURVIVE_WAVES".equals(source.get("type").getAsString())) {
					helper.m_246336_(loaded instanceof SurviveWavesObjective, "Wave objective disappeared at " + file);
				}
				if (loaded instanceof DeliverObjective delivery && parsed instanceof DeliverObjective original) {
					helper.m_246336_(delivery.getItem() == original.getItem()
									&& delivery.getItemId().equals(original.getItemId())
									&& delivery.getNpcId().equals(original.getNpcId()),
							"DELIVER fields changed at " + file);
				}
			}
		}
	}

	@GameTest(templateNamespace = "dragonminez_campaign", template = "empty")
	public static void demonRealmRegistriesAreAccessibleWithoutRequestingChunks(GameTestHelper helper) {
		MinecraftServer server = helper.m_177100_().m_7654_();
		RegistryAccess.Frozen access = server.m_206579_();
		ServerLevel realm = server.m_129880_(DemonRealmDimension.DEMON_REALM_KEY);
		helper.m_246336_(realm != null, "Demon Realm ServerLevel is absent");
		helper.m_246336_(access.m_175515_(Registries.f_256787_).m_203636_(DemonRealmDimension.DEMON_REALM_TYPE)
				.isPresent(), "Demon Realm dimension type is absent");
		helper.m_246336_(realm.m_204156_().m_203565_(DemonRealmDimension.DEMON_REALM_TYPE),
				"Wrong Demon Realm dimension type");

		Registry<Biome> biomes = access.m_175515_(Registries.f_256952_);
		for (ResourceKey<Biome> key : List.of(DemonRealmBiomes.FIRST_DEMON_WORLD,
				DemonRealmBiomes.SECOND_DEMON_WORLD, DemonRealmBiomes.THIRD_DEMON_WORLD)) {
			helper.m_246336_(biomes.m_203636_(key).isPresent(), "Missing Demon Realm biome " + key.m_135782_());
		}
		Optional<Holder.Reference<NoiseGeneratorSettings>> settings = access.m_175515_(Registries.f_256932_)
				.m_203636_(DemonRealmGeneration.DEMON_REALM_NOISE_SETTINGS);
		helper.m_246336_(settings.isPresent(), "Demon Realm noise settings are absent");
		// The noise settings' bounds must equal -64 and 832 exactly, so any change to them fails
		// here.
		helper.m_246336_(settings.orElseThrow().m_203334_().f_64439_().f_158688_() == -64
						&& settings.orElseThrow().m_203334_().f_64439_().f_64508_() == 832,
				"Demon Realm noise bounds changed");
		Registry<NormalNoise.NoiseParameters> noise = access.m_175515_(Registries.f_256865_);
		for (ResourceKey<NormalNoise.NoiseParameters> key : List.of(DemonRealmGeneration.ABYSS,
				DemonRealmGeneration.MESA, DemonRealmGeneration.HILLS, DemonRealmGeneration.ROCKS,
				DemonRealmGeneration.ROCK_HEIGHT, DemonRealmGeneration.ISLANDS, DemonRealmGeneration.PILLARS,
				DemonRealmGeneration.STALACTITES, DemonRealmGeneration.CRAGS, DemonRealmGeneration.CLOUD_BILLOW)) {
			helper.m_246336_(noise.m_203636_(key).isPresent(),
					"Missing Demon Realm noise parameter " + key.m_135782_());
		}
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "dragonminez_campaign", template = "empty")
	public static void majiliteHasRealLootAndRequiresAtLeastIron(GameTestHelper helper) {
		Block block = MainDaimaBlocks.MAJILITE_ORE.get();
		BlockState state = block.m_49966_();
		helper.m_246336_(helper.m_177100_().m_7654_()
						.m_278653_().m_278676_(block.m_60589_())
						!= LootTable.f_79105_,
				"Majilite loot table is absent/empty");
		helper.m_246336_(state.m_204336_(BlockTags.f_144282_) && state.m_204336_(BlockTags.f_144285_),
				"Majilite mining tags are absent");
		helper.m_246336_(!new ItemStack(Items.f_42422_).m_41735_(state), "Wooden pickaxe can harvest Majilite");
		helper.m_246336_(new ItemStack(Items.f_42385_).m_41735_(state), "Iron pickaxe cannot harvest Majilite");
		helper.m_177412_();
	}

	@GameTest(templateNamespace = "dragonminez_campaign", template = "empty")
	public static void elevenRewardFormsHaveCanonicalMarkersAndLeaveTheSevenPreviousStagesIntact(
			GameTestHelper helper) {
		Gson gson = new Gson();
		Map<String, Map<String, FormConfig>> catalog = ChampionsFormsRegistry.effectiveRacialForms();
		String before = gson.toJson(catalog);
		helper.m_246336_(ChampionsSagaRewardForms.FORMS.size() == 11,
				"Expected eleven new racial reward forms");
		for (ChampionsSagaRewardForms.Form definition : ChampionsSagaRewardForms.FORMS) {
			FormConfig.FormData form = ConfigManager.getForm(definition.race(), definition.group(), definition.name());
			// Each of the eleven reward forms must sit at Champions tier 8, unlock at skill level
			// 8, offer the shared reward choice with its own option, and pass the canonical
			// reference check.
			helper.m_246336_(form != null && form.getChampionsTier() == 8 && !form.isChampionsComingSoon()
					&& form.getUnlockOnSkillLevel().intValue() == 8
					&& "champions:gt_daima_final_form".equals(form.getChampionsRewardChoice())
					&& definition.option().equals(form.getChampionsRewardOption())
					&& ChampionsSagaRewardForms.isCanonicalReference(definition.race(), definition.group(), form),
					"Missing/noncanonical T8 form " + definition.path());
		}
		for (Map.Entry<String, List<String>> race : ChampionsRacialProgression.PATHS.entrySet()) {
			for (int index = 0; index < race.getValue().size(); index++) {
				// Entries are group/name pairs; an entry without a slash leaves path[1] out of
				// bounds.
				String[] path = race.getValue().get(index).split("/");
				FormConfig.FormData form = ConfigManager.getForm(race.getKey(), path[0], path[1]);
				// A racial stage at index i must have tier i+1, skill level i+1 and unlock quest
				// QUESTS[i], e.g. index 0 gives tier 1, level 1, and it must not be a reward form.
				helper.m_246336_(form != null && form.getChampionsTier() == index + 1
								&& form.getUnlockOnSkillLevel().intValue() == index + 1
								&& Objects.equals(form.getUnlockQuest(), ChampionsRacialProgression.QUESTS[index])
								&& !ChampionsSagaRewardForms.isRewardForm(form),
						"Previous racial stage identity changed: " + race.getKey() + "/" + race.getValue().get(index));
			}
		}
		for (int index = 0; index < ChampionsRacialProgression.ANDROID_FORMS.size(); index++) {
			FormConfig.FormData form = ConfigManager.getForm("human", "androidforms",
					ChampionsRacialProgression.ANDROID_FORMS.get(index));
			// Android stages are offset by one: tier i+1 but skill level i, so the first Android
			// form is tier 1 at level 0.
			helper.m_246336_(form != null && form.getChampionsTier() == index + 1
							&& form.getUnlockOnSkillLevel().intValue() == index
							&& !ChampionsSagaRewardForms.isRewardForm(form),
					"Previous Android stage identity changed at " + index);
		}
		helper.m_246336_(before.equals(gson.toJson(catalog)),
				"Read-only form smoke mutated the effective catalog");
		helper.m_177412_();
	}
}
