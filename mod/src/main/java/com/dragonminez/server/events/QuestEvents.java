package com.dragonminez.server.events;

import com.dragonminez.champions.sagamotor.ObjetivosMotor;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.QuestNPCDialogueS2C;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.DragonSummonObjective;
import com.dragonminez.common.quest.objectives.InteractObjective;
import com.dragonminez.common.quest.objectives.ItemObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.SkillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Advances quest objectives on the game events their names say: a kill, a talk or interaction
 * with an entity, a place reached, items held, a skill level. Kills and field objectives count for
 * every party member taking part. Also loads the quests as the server starts and sends each player
 * their quest state when they join.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class QuestEvents {
	/** How often (in ticks) held items, skills and places are checked. */
	private static final int CHECK_INTERVAL = 20;

	private QuestEvents() {
	}

	@SubscribeEvent
	public static void serverStarting(ServerStartingEvent event) {
		QuestRegistry.loadAll(event.getServer());
		NetworkHandler.sendToAllPlayers(new SyncQuestRegistryS2C(QuestRegistry.getAllSagas(), QuestRegistry.getAllQuests()));
	}

	@SubscribeEvent
	public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		NetworkHandler.sendToPlayer(new SyncQuestRegistryS2C(QuestRegistry.getAllSagas(), QuestRegistry.getAllQuests()), player);
		QuestService.syncQuestState(player);
	}

	/** A death credits the killing player (or the owner of the killing pet); a player's death fails their quests. */
	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (dead instanceof ServerPlayer player) QuestService.failOnDeath(player);
		if (dead == null || dead.m_9236_().m_5776_() || dead instanceof ServerPlayer) return;
		Entity source = event.getSource().m_7639_();
		if (source instanceof TamableAnimal pet && pet.m_269323_() instanceof ServerPlayer owner) source = owner;
		ServerPlayer killer = source instanceof ServerPlayer player ? player : null;
		// Sparring opponents and Tamagami targets are credited by their own rules.
		if (killer != null && !QuestSparring.isSparring(dead) && !TamagamiSequence.target(dead)) {
			creditQuestKill(killer, dead);
		}
		QuestKillLedger.noteDeath(dead, event.getSource(), killer);
	}

	/**
	 * Credits a kill to {@code killer} and every party member taking part: each open, unlocked kill
	 * objective the entity counts for advances by one. A quest enemy is credited once only.
	 */
	public static void creditQuestKill(ServerPlayer killer, LivingEntity entity) {
		if (killer == null || entity == null) return;
		CompoundTag tag = entity.getPersistentData();
		boolean questEnemy = QuestPartyGuard.isQuestEnemy(entity);
		if (questEnemy && tag.m_128471_(QuestKillLedger.CREDITED)) return;
		if (!PartyManager.progressionAllowed(killer)) {
			PartyManager.notifyProgressionBlocked(killer);
			return;
		}
		if (questEnemy) tag.m_128379_(QuestKillLedger.CREDITED, true);
		for (ServerPlayer member : QuestKillLedger.participants(killer, entity)) creditKill(member, entity);
	}

	private static void creditKill(ServerPlayer player, LivingEntity entity) {
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		PlayerQuestData data = stats.getPlayerQuestData();
		CompoundTag tag = entity.getPersistentData();
		String enemyQuest = tag.m_128441_("dmz_quest_key") ? tag.m_128461_("dmz_quest_key") : null;
		for (String key : new ArrayList<>(data.getAcceptedQuestIds())) {
			// A quest enemy counts for its own quest only.
			if (enemyQuest != null && !enemyQuest.equals(key)) continue;
			Quest quest = QuestRegistry.getQuest(key);
			if (quest == null) continue;
			for (int i = 0; i < quest.getObjectives().size(); i++) {
				if (enemyQuest != null && tag.m_128451_("dmz_quest_objective_index") != i) continue;
				if (quest.getObjectives().get(i) instanceof KillObjective kill && kill.matches(entity)
						&& isKillObjectiveUnlocked(data, key, quest, i)) {
					QuestService.setProgress(player, key, quest, i, data.getObjectiveProgress(key, i) + 1);
				}
			}
		}
	}

	/** Whether kill objective {@code index} may count kills now (the objectives before it are done, or the quest runs them in parallel). */
	public static boolean isKillObjectiveUnlocked(PlayerQuestData data, String questKey, Quest quest, int index) {
		return quest != null && quest.isObjectiveUnlocked(data, questKey, index);
	}

	/** Sets a field objective (waves survived, a sparring match won...) of the player's quest to {@code progress}. */
	public static void creditFieldObjective(ServerPlayer player, String questKey, Quest quest, int index, int progress) {
		if (player == null || !PartyManager.progressionAllowed(player)) return;
		QuestService.setProgress(player, questKey, quest, index, progress);
	}

	/**
	 * A dragon the player summoned: each open, unlocked DRAGON_SUMMON objective of the player's
	 * quests whose key {@code questFilter} accepts, and that the dragon and ball set match, is done.
	 */
	public static void creditDragonSummon(ServerPlayer player, Predicate<String> questFilter, DMZEvent.DragonSummonedEvent event) {
		if (player == null || event == null || !PartyManager.progressionAllowed(player)) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		String dragon = event.getDragon() == null ? "" : event.getDragonId();
		String ballSet = event.getBallSet() == null ? "" : event.getBallSet().getId();
		PlayerQuestData data = stats.getPlayerQuestData();
		for (String key : new ArrayList<>(data.getAcceptedQuestIds())) {
			if (questFilter != null && !questFilter.test(key)) continue;
			Quest quest = QuestRegistry.getQuest(key);
			if (quest == null) continue;
			for (int i = 0; i < quest.getObjectives().size(); i++) {
				if (quest.getObjectives().get(i) instanceof DragonSummonObjective summon && summon.matches(dragon, ballSet)) {
					QuestService.setProgress(player, key, quest, i, 1);
				}
			}
		}
	}

	/** Right-clicking an entity: talks to a quest NPC, and counts for INTERACT objectives on its type. */
	@SubscribeEvent
	public static void interact(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Entity target = event.getTarget();
		if (target instanceof QuestNPCEntity npc) QuestService.talkTo(player, npc.getNpcId());
		ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		if (type == null) return;
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		PlayerQuestData data = stats.getPlayerQuestData();
		// The talk opens the NPC's conversation on the player's client.
		if (target instanceof QuestNPCEntity npc) {
			NetworkHandler.sendToPlayer(QuestNPCDialogueS2C.of(data, npc.getNpcId(), false, npc.m_19879_()), player);
		}
		for (String key : new ArrayList<>(data.getAcceptedQuestIds())) {
			Quest quest = QuestRegistry.getQuest(key);
			if (quest == null) continue;
			for (int i = 0; i < quest.getObjectives().size(); i++) {
				if (quest.getObjectives().get(i) instanceof InteractObjective objective
						&& objective.getEntityTypeId().equals(type.toString())) {
					QuestService.setProgress(player, key, quest, i, 1);
				}
			}
		}
	}

	/** Once a second: places reached, items held, skill levels and the saga motor's objectives, then quests whose steps are all done. */
	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
				|| player.f_19797_ % CHECK_INTERVAL != 0) {
			return;
		}
		StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
		if (stats == null) return;
		PlayerQuestData data = stats.getPlayerQuestData();
		for (String key : new ArrayList<>(data.getAcceptedQuestIds())) {
			Quest quest = QuestRegistry.getQuest(key);
			if (quest == null) continue;
			for (int i = 0; i < quest.getObjectives().size(); i++) {
				QuestObjective objective = quest.getObjectives().get(i);
				if (QuestLocationHelper.isLocationObjective(objective)) {
					if (QuestLocationHelper.isLocationConditionMet(player, objective)) QuestService.setProgress(player, key, quest, i, 1);
				} else if (objective instanceof ItemObjective item && item.getItem() != null) {
					QuestService.setProgress(player, key, quest, i, player.m_150109_().m_18947_(item.getItem()));
				} else if (objective instanceof SkillObjective skill) {
					QuestService.setProgress(player, key, quest, i, stats.getSkills().getSkillLevel(skill.getSkillId()));
				} else if (quest.isObjectiveUnlocked(data, key, i)) {
					QuestService.setProgress(player, key, quest, i, ObjetivosMotor.progresso(player, key, i, objective,
							data.getObjectiveProgress(key, i), quest.getObjectiveRequired(data, key, i)));
				}
			}
			if (QuestService.tryComplete(player, key, quest)) QuestService.syncQuestState(player);
		}
	}
}
