package com.dragonminez.common.quest;

import com.dragonminez.champions.sagasuper.ritos.RitoRetomada;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.StoryToastS2C;
import com.dragonminez.common.quest.objectives.DeliverObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/**
 * What players do with quests on the server: start one (alone, or as a party member joining the
 * leader's), advance its objectives, pay deliveries, hand it in, complete it and collect its
 * rewards. Every change is sent to the player with their stats.
 *
 * <p>Objectives of a quest are done in order unless the quest runs them in parallel. A quest
 * without a turn-in NPC completes as soon as its last objective is done; one with a turn-in NPC
 * completes when handed in there. Completion gives the rewards at once and opens what follows.</p>
 *
 * <p>The start, each objective met, the completion and the failure of a quest are also sent to the
 * player as a story toast, which the client hands to the mission card. A player's death fails the
 * quests they have taken.</p>
 */
public final class QuestService {

    /** A quest with its registry key and, for saga quests, its saga. */
    public record ResolvedQuest(String questKey, Quest quest, Saga saga) {
    }

    /** How far (in blocks) a player may stand from the NPC they deliver to or hand a quest in at. */
    static final double NPC_REACH = 8.0D;
    /** How far from the owner quest enemies are placed. */
    private static final int SPAWN_DISTANCE = 6;

    /** Players in the middle of paying a delivery; a second payment started meanwhile is refused. */
    private static final Set<UUID> PAYING = new HashSet<>();

    private QuestService() {
    }

    private static StatsData stats(ServerPlayer player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /** The quest under {@code questKey} with its saga, or null when no such quest is loaded. */
    public static ResolvedQuest resolveQuest(String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest == null) return null;
        int colon = questKey.indexOf(':');
        Saga saga = colon > 0 && quest.isSagaQuest() ? QuestRegistry.getSaga(questKey.substring(0, colon)) : null;
        return new ResolvedQuest(questKey, quest, saga);
    }

    /** Sends the player's stats, quest data included, to their client. */
    public static void syncQuestState(ServerPlayer player) {
        if (player == null || player.f_8906_ == null) return;
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    // Starting

    /**
     * Starts the quest for the player and the party members taking part. Returns why it cannot start,
     * or null when it started or a listener of the start stopped it (and told the player why).
     */
    public static Component startQuest(ServerPlayer player, String questKey) {
        ResolvedQuest resolved = resolveQuest(questKey);
        StatsData stats = stats(player);
        if (resolved == null || stats == null) return Component.m_237115_("quest.dragonminez.error.unknown");
        PlayerQuestData data = stats.getPlayerQuestData();
        if (data.isQuestCompleted(questKey)) return Component.m_237115_("quest.dragonminez.error.completed");
        if (data.isQuestAccepted(questKey)) return Component.m_237115_("quest.dragonminez.error.accepted");
        if (PartyManager.isInParty(player) && !PartyManager.isPartyLeader(player)) {
            return Component.m_237115_("quest.dragonminez.error.party_leader");
        }
        if (!PartyManager.progressionAllowed(player)) return Component.m_237115_("message.dragonminez.party.progression_blocked");
        if (!isOpen(resolved, stats)) return Component.m_237115_("quest.dragonminez.error.locked");
        if (!QuestAvailabilityChecker.areStartRequirementsMet(resolved.quest(), questKey, player, stats)) {
            return Component.m_237115_("quest.dragonminez.error.requirements");
        }
        List<ServerPlayer> members = PartyManager.getProgressionMembers(player);
        if (!startAllowed(player, resolved, members)) return null;
        data.acceptQuest(questKey);
        resolved.quest().initializeObjectiveRequirements(data, questKey, Math.max(1, members.size()));
        data.setTrackedQuestId(questKey);
        for (ServerPlayer member : members) {
            if (member != player) joinSharedQuest(member, player, resolved, members);
        }
        RitoRetomada.aposInicio(player, members, resolved.quest(), questKey, true);
        spawnKillObjectivesForQuest(player, questKey, Math.max(1, members.size()), data.getQuestDifficulty(questKey));
        syncQuestState(player);
        return null;
    }

    /** Whether the quest is open to the character: its saga's order and its prerequisites. */
    private static boolean isOpen(ResolvedQuest resolved, StatsData stats) {
        Quest quest = resolved.quest();
        if (resolved.saga() != null) {
            int index = resolved.saga().indexOf(quest);
            return index >= 0 && QuestAvailabilityChecker.isSagaQuestTrackable(quest, resolved.saga(), index, stats);
        }
        return QuestAvailabilityChecker.groupMet(quest.getPrerequisites(), resolved.questKey(), null, stats, false);
    }

    /**
     * Enrols a party member in the quest the leader started. The member must not have it already,
     * must have opened it themselves (their own previous saga quest done) and must be near the
     * leader. The member starts from zero: nothing of the leader's progress or rewards is copied.
     */
    public static boolean joinSharedQuest(ServerPlayer member, ServerPlayer leader, ResolvedQuest resolved,
                                          List<ServerPlayer> members) {
        if (member == null || leader == null || member == leader || resolved == null) return false;
        if (members != null && !members.contains(member)) return false;
        StatsData stats = stats(member);
        if (stats == null) return false;
        PlayerQuestData data = stats.getPlayerQuestData();
        String key = resolved.questKey();
        if (data.isQuestAccepted(key) || data.isQuestCompleted(key)) return false;
        if (!isOpen(resolved, stats)) return false;
        double range = progressionRange();
        if (member.m_9236_() != leader.m_9236_() || member.m_20280_(leader) > range * range) return false;
        if (!startAllowed(member, resolved, members)) return false;
        data.acceptQuest(key);
        resolved.quest().initializeObjectiveRequirements(data, key, Math.max(1, members == null ? 1 : members.size()));
        syncQuestState(member);
        return true;
    }

    /** Posts the start of the quest for the player and the party; false when a listener cancels it. */
    private static boolean startAllowed(ServerPlayer player, ResolvedQuest resolved, List<ServerPlayer> members) {
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestStartEvent(player, resolved.questKey(), resolved.quest(), members))) {
            return false;
        }
        story(player, StoryToastS2C.EventType.QUEST_STARTED, resolved.questKey(), resolved.quest());
        return true;
    }

    /** Sends the player the story toast of this moment of the quest. */
    private static void story(ServerPlayer player, StoryToastS2C.EventType type, String questKey, Quest quest) {
        if (!com.dragonminez.champions.missoes.servidor.MissoesServico.ATIVO) return;
        NetworkHandler.sendToPlayer(new StoryToastS2C(type, questKey, quest == null ? "" : quest.getTitle()), player);
    }

    private static double progressionRange() {
        try {
            return ConfigManager.getServerConfig().getGameplay().getPartyProgressionRange();
        } catch (RuntimeException | LinkageError e) {
            return 64.0D;
        }
    }

    // Progress

    /**
     * Sets objective {@code index} of the player's quest to {@code value}, when the quest is taken,
     * not finished, and the objective may advance now. The value is kept within 0..required. Then
     * completes the quest if that was its last step. Returns whether the progress changed.
     */
    public static boolean setProgress(ServerPlayer player, String questKey, Quest quest, int index, int value) {
        StatsData stats = stats(player);
        if (stats == null || quest == null || index < 0 || index >= quest.getObjectives().size()) return false;
        PlayerQuestData data = stats.getPlayerQuestData();
        if (!data.isQuestAccepted(questKey) || !quest.isObjectiveUnlocked(data, questKey, index)) return false;
        int required = quest.getObjectiveRequired(data, questKey, index);
        int next = Math.max(0, Math.min(required, value));
        int old = data.getObjectiveProgress(questKey, index);
        if (next <= old) return false;
        next = progressEvent(player, questKey, quest, index, old, next, required);
        if (next <= old || next > required) return false;
        data.setObjectiveProgress(questKey, index, next);
        tryComplete(player, questKey, quest);
        syncQuestState(player);
        return true;
    }

    /**
     * Posts the progress of objective {@code index} from {@code old} to {@code next}. Returns the
     * progress the listeners leave, or -1 when they cancel it.
     */
    private static int progressEvent(ServerPlayer player, String questKey, Quest quest, int index, int old, int next, int required) {
        DMZEvent.QuestObjectiveProgressEvent event = new DMZEvent.QuestObjectiveProgressEvent(player, questKey, quest,
                List.of(player), index, old, next, required);
        if (MinecraftForge.EVENT_BUS.post(event)) return -1;
        if (event.getNewProgress() >= event.getObjectiveRequired() && event.getOldProgress() < event.getObjectiveRequired()) {
            story(player, StoryToastS2C.EventType.OBJECTIVE_COMPLETE, questKey, quest);
        }
        return event.getNewProgress();
    }

    /**
     * Completes the quest when every objective is done and it needs no turn-in: rewards given,
     * the next quest of the saga tracked.
     */
    public static boolean tryComplete(ServerPlayer player, String questKey, Quest quest) {
        StatsData stats = stats(player);
        if (stats == null || quest == null || requiresTurnInAction(quest)) return false;
        PlayerQuestData data = stats.getPlayerQuestData();
        if (!data.isQuestAccepted(questKey) || !quest.areObjectivesDone(data, questKey)) return false;
        complete(player, stats, questKey, quest);
        return true;
    }

    private static void complete(ServerPlayer player, StatsData stats, String questKey, Quest quest) {
        PlayerQuestData data = stats.getPlayerQuestData();
        data.completeQuest(questKey);
        claim(player, stats, questKey, quest);
        if (questKey.equals(data.getTrackedQuestId())) data.setTrackedQuestId(nextInSaga(questKey));
        if (player != null) {
            player.m_213846_(Component.m_237110_("quest.dragonminez.completed", QuestTextFormatter.displayText(quest.getTitle())));
            MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(player, questKey, quest, List.of(player)));
            story(player, StoryToastS2C.EventType.QUEST_COMPLETE, questKey, quest);
        }
    }

    /** The key of the quest that follows {@code questKey} in its saga, or null. */
    static String nextInSaga(String questKey) {
        ResolvedQuest resolved = resolveQuest(questKey);
        if (resolved == null || resolved.saga() == null) return null;
        List<Quest> quests = resolved.saga().getQuests();
        int index = quests.indexOf(resolved.quest());
        return index < 0 || index + 1 >= quests.size() ? null
                : PlayerQuestData.sagaQuestKey(resolved.saga().getId(), quests.get(index + 1).getId());
    }

    /** Gives every reward of the completed quest that is unclaimed and open at the quest's difficulty. */
    static int grantRewards(StatsData stats, String questKey, Quest quest) {
        PlayerQuestData data = stats.getPlayerQuestData();
        if (!data.isQuestCompleted(questKey)) return 0;
        Difficulty difficulty = data.getQuestDifficulty(questKey);
        int given = 0;
        for (int i = 0; i < quest.getRewards().size(); i++) {
            QuestReward reward = quest.getRewards().get(i);
            if (data.isRewardClaimed(questKey, i) || !reward.isUnlockedFor(difficulty)) continue;
            reward.grant(stats, data.rewardMultiplierFor(reward, questKey));
            data.claimReward(questKey, i);
            given++;
        }
        return given;
    }

    /** Posts the claim of the rewards, then gives them. Returns how many were given, or -1 when a listener cancels it. */
    private static int claim(ServerPlayer player, StatsData stats, String questKey, Quest quest) {
        if (player != null && MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestRewardClaimEvent(player, questKey, quest, List.of(player)))) {
            return -1;
        }
        return grantRewards(stats, questKey, quest);
    }

    /** Collects the rewards of a completed quest still waiting. Returns why nothing was given, or null. */
    public static Component claimRewards(ServerPlayer player, String questKey) {
        StatsData stats = stats(player);
        Quest quest = QuestRegistry.getQuest(questKey);
        if (stats == null || quest == null) return Component.m_237115_("quest.dragonminez.error.unknown");
        if (!stats.getPlayerQuestData().isQuestCompleted(questKey)) return Component.m_237115_("quest.dragonminez.error.not_completed");
        int given = claim(player, stats, questKey, quest);
        if (given < 0) return Component.m_237115_("quest.dragonminez.error.cancelled");
        if (given == 0) return Component.m_237115_("quest.dragonminez.error.nothing_to_claim");
        syncQuestState(player);
        return null;
    }

    // Failure

    /**
     * Posts the failure of the player's quest, before it is stored, and sends its story toast.
     * Returns false when a listener cancels it.
     */
    public static boolean failureAllowed(ServerPlayer player, String questKey, List<ServerPlayer> members,
                                         DMZEvent.QuestFailEvent.FailureReason reason) {
        Quest quest = QuestRegistry.getQuest(questKey);
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestFailEvent(player, questKey, quest, members, reason))) return false;
        story(player, StoryToastS2C.EventType.QUEST_FAILED, questKey, quest);
        return true;
    }

    /** The player died: each quest they have taken fails, unless a listener cancels its failure. */
    public static void failOnDeath(ServerPlayer player) {
        StatsData stats = stats(player);
        if (stats == null) return;
        PlayerQuestData data = stats.getPlayerQuestData();
        List<ServerPlayer> members = PartyManager.getAllPartyMembers(player);
        boolean failed = false;
        for (String key : new ArrayList<>(data.getAcceptedQuestIds())) {
            if (!failureAllowed(player, key, members, DMZEvent.QuestFailEvent.FailureReason.PLAYER_DEATH)) continue;
            data.failQuest(key);
            failed = true;
        }
        if (failed) syncQuestState(player);
    }

    // Deliveries and turn-in

    /** Whether completing the quest needs handing it in at an NPC. */
    public static boolean requiresTurnInAction(Quest quest) {
        return quest != null && quest.getTurnIn() != null;
    }

    /**
     * Whether the quest can be handed in: taken, not finished, and every objective done except the
     * deliveries and talks that belong to the turn-in NPC itself (done at the turn-in).
     */
    public static boolean isTurnInReady(PlayerQuestData data, String questKey, Quest quest) {
        if (data == null || quest == null || !data.isQuestAccepted(questKey)) return false;
        String npc = quest.getTurnIn();
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (quest.isObjectiveDone(data, questKey, i)) continue;
            QuestObjective objective = quest.getObjectives().get(i);
            boolean atTurnIn = npc != null && (objective instanceof DeliverObjective deliver && deliver.matchesNpc(npc)
                    || objective instanceof TalkToObjective talk && talk.matchesNpc(npc));
            if (!atTurnIn) return false;
        }
        return true;
    }

    /** Whether the quest has a delivery to this NPC that may be paid now. */
    public static boolean hasPendingDelivery(PlayerQuestData data, String questKey, Quest quest, String npcId) {
        if (data == null || quest == null || !data.isQuestAccepted(questKey)) return false;
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (quest.getObjectives().get(i) instanceof DeliverObjective deliver && deliver.matchesNpc(npcId)
                    && !quest.isObjectiveDone(data, questKey, i) && quest.isObjectiveUnlocked(data, questKey, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pays every open delivery of the quest to this NPC at once, from the player's own inventory
     * only: either all of them are paid (items taken, progress set) or none is. Only what is still
     * owed is taken. Returns why the payment was refused, or null when it went through.
     */
    public static Component performDeliveries(ServerPlayer player, PlayerQuestData data, ResolvedQuest resolved, String npcId) {
        if (player == null || data == null || resolved == null) return Component.m_237115_("quest.dragonminez.error.unknown");
        if (!PAYING.add(player.m_20148_())) return Component.m_237115_("quest.dragonminez.error.busy");
        try {
            return pay(player, data, resolved, npcId);
        } finally {
            PAYING.remove(player.m_20148_());
        }
    }

    private static Component pay(ServerPlayer player, PlayerQuestData data, ResolvedQuest resolved, String npcId) {
        String key = resolved.questKey();
        Quest quest = resolved.quest();
        if (!hasPendingDelivery(data, key, quest, npcId)) return Component.m_237115_("quest.dragonminez.error.no_delivery");
        if (!QuestNpcs.isNear(player, npcId, NPC_REACH)) return Component.m_237115_("quest.dragonminez.error.npc_too_far");
        // What each open delivery still needs, and how much of each item that makes in total.
        List<Integer> indices = new ArrayList<>();
        List<Integer> owed = new ArrayList<>();
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (quest.getObjectives().get(i) instanceof DeliverObjective deliver && deliver.matchesNpc(npcId)
                    && !quest.isObjectiveDone(data, key, i) && quest.isObjectiveUnlocked(data, key, i)) {
                indices.add(i);
                owed.add(quest.getObjectiveRequired(data, key, i) - data.getObjectiveProgress(key, i));
            }
        }
        Inventory inventory = player.m_150109_();
        for (int n = 0; n < indices.size(); n++) {
            DeliverObjective deliver = (DeliverObjective) quest.getObjectives().get(indices.get(n));
            int total = 0;
            for (int m = 0; m < indices.size(); m++) {
                if (((DeliverObjective) quest.getObjectives().get(indices.get(m))).getItem() == deliver.getItem()) total += owed.get(m);
            }
            if (inventory.m_18947_(deliver.getItem()) < total) return Component.m_237115_("quest.dragonminez.error.missing_items");
        }
        // Every payment goes through only if the listeners let each objective be paid in full.
        for (int n = 0; n < indices.size(); n++) {
            int required = quest.getObjectiveRequired(data, key, indices.get(n));
            if (progressEvent(player, key, quest, indices.get(n), required - owed.get(n), required, required) != required) {
                return Component.m_237115_("quest.dragonminez.error.cancelled");
            }
        }
        for (int n = 0; n < indices.size(); n++) {
            DeliverObjective deliver = (DeliverObjective) quest.getObjectives().get(indices.get(n));
            take(inventory, deliver, owed.get(n));
            data.setObjectiveProgress(key, indices.get(n), quest.getObjectiveRequired(data, key, indices.get(n)));
        }
        tryComplete(player, key, quest);
        syncQuestState(player);
        return null;
    }

    private static void take(Inventory inventory, DeliverObjective deliver, int amount) {
        for (int slot = 0; slot < inventory.m_6643_() && amount > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || !stack.m_150930_(deliver.getItem())) continue;
            int taken = Math.min(amount, stack.m_41613_());
            stack.m_41774_(taken);
            amount -= taken;
        }
    }

    /**
     * Hands the quest in at the NPC {@code npcId}: pays what is still to deliver there, counts the
     * talk with the NPC, and completes the quest. {@code actor} is the player standing at the NPC.
     * Returns why it was refused, or null when the quest was completed.
     */
    public static Component turnInQuest(ServerPlayer player, ServerPlayer actor, ResolvedQuest resolved, StatsData stats,
                                        String npcId) {
        if (player == null || resolved == null || stats == null) return Component.m_237115_("quest.dragonminez.error.unknown");
        PlayerQuestData data = stats.getPlayerQuestData();
        String key = resolved.questKey();
        Quest quest = resolved.quest();
        if (!data.isQuestAccepted(key)) return Component.m_237115_("quest.dragonminez.error.not_accepted");
        if (quest.getTurnIn() != null && !quest.getTurnIn().equalsIgnoreCase(npcId)) {
            return Component.m_237115_("quest.dragonminez.error.wrong_npc");
        }
        ServerPlayer at = actor != null ? actor : player;
        if (!QuestNpcs.isNear(at, npcId, NPC_REACH)) return Component.m_237115_("quest.dragonminez.error.npc_too_far");
        if (!isTurnInReady(data, key, quest)) return Component.m_237115_("quest.dragonminez.error.not_ready");
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestTurnInEvent(player, key, quest, List.of(player)))) {
            return Component.m_237115_("quest.dragonminez.error.cancelled");
        }
        if (hasPendingDelivery(data, key, quest, npcId)) {
            Component refused = performDeliveries(player, data, resolved, npcId);
            if (refused != null) return refused;
        }
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (quest.getObjectives().get(i) instanceof TalkToObjective talk && talk.matchesNpc(npcId)
                    && quest.isObjectiveUnlocked(data, key, i)) {
                int required = quest.getObjectiveRequired(data, key, i);
                int old = data.getObjectiveProgress(key, i);
                if (old >= required) continue;
                int next = progressEvent(player, key, quest, i, old, required, required);
                if (next > old && next <= required) data.setObjectiveProgress(key, i, next);
            }
        }
        if (!quest.areObjectivesDone(data, key)) {
            syncQuestState(player);
            return Component.m_237115_("quest.dragonminez.error.not_ready");
        }
        complete(player, stats, key, quest);
        syncQuestState(player);
        return null;
    }

    /**
     * The player talked with the NPC {@code npcId}: open TALK_TO objectives for that NPC are done
     * (on quests without a turn-in there; those are done at the turn-in).
     */
    public static void talkTo(ServerPlayer player, String npcId) {
        StatsData stats = stats(player);
        if (stats == null || npcId == null) return;
        PlayerQuestData data = stats.getPlayerQuestData();
        for (String key : new ArrayList<>(data.getAcceptedQuestIds())) {
            Quest quest = QuestRegistry.getQuest(key);
            if (quest == null) continue;
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                if (quest.getObjectives().get(i) instanceof TalkToObjective talk && talk.matchesNpc(npcId)) {
                    setProgress(player, key, quest, i, 1);
                }
            }
        }
    }

    // Quest enemies

    /**
     * Summons the enemies still missing for the quest's open kill objectives that the quest summons
     * itself ({@link KillObjective.SpawnMode#QUEST}), near the player. Their health and damage follow
     * the party size and the quest difficulty; they are tagged with the quest so that only its
     * participants fight them.
     */
    public static void spawnKillObjectivesForQuest(ServerPlayer player, String questKey, int partySize, Difficulty difficulty) {
        StatsData stats = stats(player);
        Quest quest = QuestRegistry.getQuest(questKey);
        if (stats == null || quest == null) return;
        PlayerQuestData data = stats.getPlayerQuestData();
        Difficulty level = difficulty == null ? Difficulty.NORMAL : difficulty;
        for (int i = 0; i < quest.getObjectives().size(); i++) {
            if (!(quest.getObjectives().get(i) instanceof KillObjective kill) || kill.getSpawnMode() != KillObjective.SpawnMode.QUEST
                    || !quest.isObjectiveUnlocked(data, questKey, i)) {
                continue;
            }
            int missing = quest.getObjectiveRequired(data, questKey, i) - data.getObjectiveProgress(questKey, i)
                    - alive(player, questKey, i);
            EntityType<?> type = kill.resolveEntityType();
            if (type == null) continue;
            List<Entity> placed = new ArrayList<>();
            for (int n = 0; n < missing; n++) {
                Entity mob = type.m_20615_(player.m_284548_());
                if (!(mob instanceof LivingEntity) || !positionFieldEntity(player, mob, placed)) break;
                CompoundTag tag = mob.getPersistentData();
                tag.m_128359_("dmz_quest_key", questKey);
                tag.m_128405_("dmz_quest_objective_index", i);
                tag.m_128359_("dmz_quest_owner", player.m_20149_());
                tag.m_128359_("dmz_difficulty", level.name());
                tag.m_128347_("dmz_quest_hp", quest.getScaledKillHealth(kill, partySize) * level.hpMultiplier());
                tag.m_128347_("dmz_quest_melee", quest.getScaledKillMeleeDamage(kill, partySize));
                tag.m_128347_("dmz_quest_ki", quest.getScaledKillKiDamage(kill, partySize));
                tag.m_128405_("dmz_quest_ai_tier", kill.getAiTier() > 0 ? kill.getAiTier() : level.aiTierId());
                tag.m_128379_("dmz_quest_no_transform", !kill.isCanTransform());
                if (kill.getTextureVariant() >= 0) tag.m_128405_("dmz_quest_texture_variant", kill.getTextureVariant());
                if (mob instanceof Mob living) {
                    living.m_6710_(player);
                    living.m_21530_();
                }
                placed.add(mob);
            }
            for (Entity mob : placed) player.m_284548_().m_7967_(mob);
        }
    }

    /** Living enemies of this quest objective owned by the player. */
    private static int alive(ServerPlayer player, String questKey, int index) {
        int count = 0;
        for (Entity entity : player.m_284548_().m_8583_()) {
            CompoundTag tag = entity.getPersistentData();
            if (entity instanceof LivingEntity living && living.m_6084_() && questKey.equals(tag.m_128461_("dmz_quest_key"))
                    && tag.m_128451_("dmz_quest_objective_index") == index
                    && player.m_20149_().equals(tag.m_128461_("dmz_quest_owner"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Places a quest entity on free ground a few blocks from the owner, away from the bodies already
     * placed in the same call. Returns false when no spot was found; the entity is not added to the
     * world here.
     */
    public static boolean positionFieldEntity(ServerPlayer owner, Entity entity, List<Entity> placed) {
        if (owner == null || entity == null) return false;
        ServerLevel level = owner.m_284548_();
        BlockPos origin = owner.m_20183_();
        int count = placed == null ? 0 : placed.size();
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = (count + attempt * 0.37D) * 2.399963D;
            int x = origin.m_123341_() + (int) Math.round(Math.cos(angle) * SPAWN_DISTANCE);
            int z = origin.m_123343_() + (int) Math.round(Math.sin(angle) * SPAWN_DISTANCE);
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos feet = new BlockPos(x, origin.m_123342_() + dy, z);
                if (level.m_8055_(feet.m_7495_()).m_60795_() || !level.m_8055_(feet).m_60795_()
                        || !level.m_8055_(feet.m_7494_()).m_60795_()) {
                    continue;
                }
                boolean taken = false;
                if (placed != null) {
                    for (Entity other : placed) taken |= other.m_20183_().equals(feet);
                }
                if (taken) continue;
                entity.m_6034_(x + 0.5D, feet.m_123342_(), z + 0.5D);
                return true;
            }
        }
        return false;
    }
}
