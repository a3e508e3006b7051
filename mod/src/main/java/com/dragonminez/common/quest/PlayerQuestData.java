package com.dragonminez.common.quest;

import com.dragonminez.champions.rewards.RewardChoiceData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * One character's quest state, kept inside its stats (saved under "PlayerQuestData" and sent to the
 * client with them): the status of every quest key, the progress of each objective, rewards already
 * claimed, the chosen difficulty, the tracked quest and the party the character is in.
 *
 * <p>A quest key is the registry key of a quest: {@code "<saga id>:<quest id>"} for saga quests
 * (see {@link #sagaQuestKey}) and the quest's own string id for side quests.</p>
 */
public class PlayerQuestData {

    public enum QuestStatus { NOT_STARTED, ACCEPTED, SUCCESS, FAILED }

    /** An invitation to a party that the player has not answered yet. */
    public record PartyInviteData(UUID partyId, UUID inviterId, String inviterName, long expiresAt) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Party", partyId);
            tag.m_128362_("Inviter", inviterId);
            tag.m_128359_("InviterName", inviterName == null ? "" : inviterName);
            tag.m_128356_("ExpiresAt", expiresAt);
            return tag;
        }

        static PartyInviteData load(CompoundTag tag) {
            if (!tag.m_128403_("Party") || !tag.m_128403_("Inviter")) return null;
            return new PartyInviteData(tag.m_128342_("Party"), tag.m_128342_("Inviter"),
                    tag.m_128461_("InviterName"), tag.m_128454_("ExpiresAt"));
        }
    }

    private final Map<String, QuestStatus> statuses = new LinkedHashMap<>();
    /** quest key -> objective index -> progress. */
    private final Map<String, Map<Integer, Integer>> progress = new LinkedHashMap<>();
    /** quest key -> objective index -> required count that replaces the quest's own. */
    private final Map<String, Map<Integer, Integer>> required = new LinkedHashMap<>();
    private final Map<String, Set<Integer>> claimedRewards = new LinkedHashMap<>();
    private final Map<String, Difficulty> questDifficulties = new LinkedHashMap<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    /** Sagas opened for the player; a saga opens once any of its quests is accepted or it is unlocked. */
    private final Set<String> unlockedSagas = new LinkedHashSet<>();
    /** Saga quests restarted by a story reset, remembered until the resets are cleared. */
    private final Set<String> storyResets = new LinkedHashSet<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    private String trackedQuestId;
    private boolean automaticSagaTracking = true;
    /** Raised on every change of quest state, so holders of an old snapshot can tell it is stale. */
    private long questStateEpoch;
    private final RewardChoiceData rewardChoices = new RewardChoiceData();
    private final TamagamiSequenceData tamagamiSequence = new TamagamiSequenceData();

    private UUID activePartyId;
    private UUID partyLeaderId;
    private final List<UUID> partyMemberIds = new ArrayList<>();
    private boolean partyPvp;
    private PartyInviteData pendingPartyInvite;

    /** The registry key of quest {@code questId} of saga {@code sagaId}. */
    public static String sagaQuestKey(String sagaId, int questId) {
        return sagaId + ":" + questId;
    }

    // Quest status

    public QuestStatus getQuestStatus(String questKey) {
        return questKey == null ? QuestStatus.NOT_STARTED : statuses.getOrDefault(questKey, QuestStatus.NOT_STARTED);
    }

    public boolean isQuestAccepted(String questKey) {
        return getQuestStatus(questKey) == QuestStatus.ACCEPTED;
    }

    public boolean isQuestCompleted(String questKey) {
        return getQuestStatus(questKey) == QuestStatus.SUCCESS;
    }

    /** Accepted quests that are not finished, in the order they were accepted. */
    public Set<String> getAcceptedQuestIds() {
        return keysWith(QuestStatus.ACCEPTED);
    }

    public Set<String> getCompletedQuestIds() {
        return keysWith(QuestStatus.SUCCESS);
    }

    private Set<String> keysWith(QuestStatus status) {
        Set<String> out = new LinkedHashSet<>();
        statuses.forEach((key, value) -> {
            if (value == status) out.add(key);
        });
        return Collections.unmodifiableSet(out);
    }

    /**
     * Takes the quest: objective progress, required overrides and claimed rewards start over, and the
     * quest's difficulty is fixed to the current one.
     */
    public void acceptQuest(String questKey) {
        if (questKey == null || questKey.isBlank()) return;
        statuses.put(questKey, QuestStatus.ACCEPTED);
        progress.remove(questKey);
        required.remove(questKey);
        claimedRewards.remove(questKey);
        questDifficulties.put(questKey, difficulty);
        int colon = questKey.indexOf(':');
        if (colon > 0) unlockedSagas.add(questKey.substring(0, colon));
        changed();
    }

    /** Marks the quest done; its rewards become claimable and it is recorded in the quest history. */
    public void completeQuest(String questKey) {
        if (questKey == null || questKey.isBlank()) return;
        statuses.put(questKey, QuestStatus.SUCCESS);
        int colon = questKey.indexOf(':');
        if (colon > 0) unlockedSagas.add(questKey.substring(0, colon));
        rewardChoices.recordQuestCompletion(questKey);
        changed();
    }

    /** Marks the quest failed and counts the failure; the quest can be taken again. */
    public void failQuest(String questKey) {
        if (questKey == null || questKey.isBlank()) return;
        statuses.put(questKey, QuestStatus.FAILED);
        progress.remove(questKey);
        failures.merge(questKey, 1, Integer::sum);
        changed();
    }

    public int getQuestFailureCount(String questKey) {
        return failures.getOrDefault(questKey, 0);
    }

    /** Forgets everything about one quest, as if it had never been taken. */
    public void resetQuest(String questKey) {
        statuses.remove(questKey);
        progress.remove(questKey);
        required.remove(questKey);
        claimedRewards.remove(questKey);
        questDifficulties.remove(questKey);
        failures.remove(questKey);
        if (questKey != null && questKey.indexOf(':') > 0) storyResets.add(questKey);
        if (questKey != null && questKey.equals(trackedQuestId)) trackedQuestId = null;
        changed();
    }

    /** Starts every quest over. Story resets, the quest history and party state are kept. */
    public void resetAll() {
        for (String key : statuses.keySet()) {
            if (key.indexOf(':') > 0) storyResets.add(key);
        }
        statuses.clear();
        progress.clear();
        required.clear();
        claimedRewards.clear();
        questDifficulties.clear();
        failures.clear();
        unlockedSagas.clear();
        trackedQuestId = null;
        tamagamiSequence.clear();
        changed();
    }

    public void clearStoryResets() {
        storyResets.clear();
        changed();
    }

    /** Whether the saga is held open for the player (unlocked, or any of its quests taken). */
    public boolean isSagaLocked(String sagaId) {
        return sagaId != null && unlockedSagas.contains(sagaId);
    }

    /** Holds the saga open for the player, or stops holding it open. */
    public void setSagaUnlocked(String sagaId, boolean unlocked) {
        if (sagaId == null || sagaId.isBlank()) return;
        if (unlocked ? unlockedSagas.add(sagaId) : unlockedSagas.remove(sagaId)) changed();
    }

    // Objectives

    public int getObjectiveProgress(String questKey, int index) {
        Map<Integer, Integer> byIndex = progress.get(questKey);
        return byIndex == null ? 0 : byIndex.getOrDefault(index, 0);
    }

    public void setObjectiveProgress(String questKey, int index, int value) {
        if (questKey == null || index < 0) return;
        progress.computeIfAbsent(questKey, k -> new TreeMap<>()).put(index, Math.max(0, value));
        changed();
    }

    /** The required count stored for this run of the quest, or 0 when the quest's own count applies. */
    public int getObjectiveRequired(String questKey, int index) {
        Map<Integer, Integer> byIndex = required.get(questKey);
        return byIndex == null ? 0 : byIndex.getOrDefault(index, 0);
    }

    public void setObjectiveRequired(String questKey, int index, int value) {
        if (questKey == null || index < 0) return;
        if (value <= 0) {
            Map<Integer, Integer> byIndex = required.get(questKey);
            if (byIndex != null) byIndex.remove(index);
        } else {
            required.computeIfAbsent(questKey, k -> new TreeMap<>()).put(index, value);
        }
        changed();
    }

    // Rewards

    public boolean isRewardClaimed(String questKey, int index) {
        Set<Integer> claimed = claimedRewards.get(questKey);
        return claimed != null && claimed.contains(index);
    }

    public void claimReward(String questKey, int index) {
        if (questKey == null || index < 0) return;
        claimedRewards.computeIfAbsent(questKey, k -> new LinkedHashSet<>()).add(index);
        changed();
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty == null ? Difficulty.NORMAL : difficulty;
        changed();
    }

    /** The difficulty the quest was accepted at; the current one for quests not taken. */
    public Difficulty getQuestDifficulty(String questKey) {
        return questDifficulties.getOrDefault(questKey, difficulty);
    }

    /** Reward multiplier of the player's current difficulty. */
    public float rewardMultiplierFor(QuestReward reward) {
        return difficulty.questRewardMultiplier();
    }

    /** Reward multiplier of the difficulty the quest was taken at. */
    public float rewardMultiplierFor(QuestReward reward, String questKey) {
        return getQuestDifficulty(questKey).questRewardMultiplier();
    }

    public RewardChoiceData getRewardChoices() {
        return rewardChoices;
    }

    public TamagamiSequenceData getTamagamiSequence() {
        return tamagamiSequence;
    }

    // Tracking

    public String getTrackedQuestId() {
        return trackedQuestId;
    }

    public void setTrackedQuestId(String questKey) {
        this.trackedQuestId = questKey == null || questKey.isBlank() ? null : questKey;
        changed();
    }

    public boolean isAutomaticSagaTracking() {
        return automaticSagaTracking;
    }

    public void setAutomaticSagaTracking(boolean automaticSagaTracking) {
        this.automaticSagaTracking = automaticSagaTracking;
        changed();
    }

    public long getQuestStateEpoch() {
        return questStateEpoch;
    }

    private void changed() {
        questStateEpoch++;
    }

    // Party (a copy of the world's party data, for the client and for offline checks)

    public UUID getActivePartyId() {
        return activePartyId;
    }

    public List<UUID> getPartyMemberIds() {
        return Collections.unmodifiableList(partyMemberIds);
    }

    public boolean isPartyPvpEnabled() {
        return partyPvp;
    }

    public void setPartyState(UUID partyId, UUID leaderId, Collection<UUID> members, boolean pvp) {
        this.activePartyId = partyId;
        this.partyLeaderId = leaderId;
        this.partyMemberIds.clear();
        if (members != null) this.partyMemberIds.addAll(members);
        this.partyPvp = pvp;
        changed();
    }

    public void clearPartyState() {
        setPartyState(null, null, null, false);
    }

    public PartyInviteData getPendingPartyInviteData() {
        return pendingPartyInvite;
    }

    public void setPendingPartyInvite(PartyInviteData invite) {
        this.pendingPartyInvite = invite;
        changed();
    }

    // Saving

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        CompoundTag quests = new CompoundTag();
        for (Map.Entry<String, QuestStatus> entry : statuses.entrySet()) {
            String key = entry.getKey();
            CompoundTag quest = new CompoundTag();
            quest.m_128359_("Status", entry.getValue().name());
            quest.m_128365_("Progress", indexed(progress.get(key)));
            quest.m_128365_("Required", indexed(required.get(key)));
            ListTag claimed = new ListTag();
            for (Integer index : claimedRewards.getOrDefault(key, Set.of())) {
                claimed.add(StringTag.m_129297_(String.valueOf(index)));
            }
            quest.m_128365_("Claimed", claimed);
            Difficulty questDifficulty = questDifficulties.get(key);
            if (questDifficulty != null) quest.m_128359_("Difficulty", questDifficulty.name());
            quests.m_128365_(key, quest);
        }
        tag.m_128365_("Quests", quests);
        CompoundTag failed = new CompoundTag();
        failures.forEach(failed::m_128405_);
        tag.m_128365_("Failures", failed);
        tag.m_128365_("LockedSagas", strings(unlockedSagas));
        tag.m_128365_("StoryResets", strings(storyResets));
        tag.m_128359_("Difficulty", difficulty.name());
        if (trackedQuestId != null) tag.m_128359_("Tracked", trackedQuestId);
        tag.m_128379_("AutoTracking", automaticSagaTracking);
        tag.m_128356_("Epoch", questStateEpoch);
        tag.m_128365_("RewardChoices", rewardChoices.serializeNBT());
        tag.m_128365_("TamagamiSequence", tamagamiSequence.serializeNBT());
        if (activePartyId != null) {
            tag.m_128362_("Party", activePartyId);
            if (partyLeaderId != null) tag.m_128362_("PartyLeader", partyLeaderId);
            ListTag members = new ListTag();
            for (UUID member : partyMemberIds) members.add(StringTag.m_129297_(member.toString()));
            tag.m_128365_("PartyMembers", members);
            tag.m_128379_("PartyPvp", partyPvp);
        }
        if (pendingPartyInvite != null) tag.m_128365_("PartyInvite", pendingPartyInvite.save());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        statuses.clear();
        progress.clear();
        required.clear();
        claimedRewards.clear();
        questDifficulties.clear();
        failures.clear();
        unlockedSagas.clear();
        storyResets.clear();
        if (tag == null) return;
        CompoundTag quests = tag.m_128469_("Quests");
        for (String key : quests.m_128431_()) {
            CompoundTag quest = quests.m_128469_(key);
            QuestStatus status = parse(QuestStatus.class, quest.m_128461_("Status"), null);
            if (status == null) continue;
            statuses.put(key, status);
            Map<Integer, Integer> done = readIndexed(quest.m_128469_("Progress"));
            if (!done.isEmpty()) progress.put(key, done);
            Map<Integer, Integer> need = readIndexed(quest.m_128469_("Required"));
            if (!need.isEmpty()) required.put(key, need);
            ListTag claimed = quest.m_128437_("Claimed", 8);
            for (int i = 0; i < claimed.size(); i++) {
                try {
                    claimedRewards.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(Integer.parseInt(claimed.m_128778_(i)));
                } catch (NumberFormatException ignored) {
                }
            }
            Difficulty questDifficulty = parse(Difficulty.class, quest.m_128461_("Difficulty"), null);
            if (questDifficulty != null) questDifficulties.put(key, questDifficulty);
        }
        CompoundTag failed = tag.m_128469_("Failures");
        for (String key : failed.m_128431_()) failures.put(key, failed.m_128451_(key));
        readStrings(tag.m_128437_("LockedSagas", 8), unlockedSagas);
        readStrings(tag.m_128437_("StoryResets", 8), storyResets);
        difficulty = parse(Difficulty.class, tag.m_128461_("Difficulty"), Difficulty.NORMAL);
        trackedQuestId = tag.m_128425_("Tracked", 8) ? tag.m_128461_("Tracked") : null;
        automaticSagaTracking = !tag.m_128441_("AutoTracking") || tag.m_128471_("AutoTracking");
        // The epoch only grows, so a reload is still seen as a change by holders of an older snapshot.
        questStateEpoch = Math.max(questStateEpoch + 1, tag.m_128454_("Epoch"));
        if (tag.m_128425_("RewardChoices", 10)) rewardChoices.deserializeNBT(tag.m_128469_("RewardChoices"));
        if (tag.m_128425_("TamagamiSequence", 10)) tamagamiSequence.deserializeNBT(tag.m_128469_("TamagamiSequence"));
        else tamagamiSequence.clear();
        partyMemberIds.clear();
        if (tag.m_128403_("Party")) {
            activePartyId = tag.m_128342_("Party");
            partyLeaderId = tag.m_128403_("PartyLeader") ? tag.m_128342_("PartyLeader") : null;
            ListTag members = tag.m_128437_("PartyMembers", 8);
            for (int i = 0; i < members.size(); i++) {
                try {
                    partyMemberIds.add(UUID.fromString(members.m_128778_(i)));
                } catch (IllegalArgumentException ignored) {
                }
            }
            partyPvp = tag.m_128471_("PartyPvp");
        } else {
            activePartyId = null;
            partyLeaderId = null;
            partyPvp = false;
        }
        pendingPartyInvite = tag.m_128425_("PartyInvite", 10) ? PartyInviteData.load(tag.m_128469_("PartyInvite")) : null;
    }

    private static CompoundTag indexed(Map<Integer, Integer> values) {
        CompoundTag tag = new CompoundTag();
        if (values != null) values.forEach((index, value) -> tag.m_128405_(String.valueOf(index), value));
        return tag;
    }

    private static Map<Integer, Integer> readIndexed(CompoundTag tag) {
        Map<Integer, Integer> out = new TreeMap<>();
        for (String key : tag.m_128431_()) {
            try {
                out.put(Integer.parseInt(key), tag.m_128451_(key));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    private static ListTag strings(Collection<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.m_129297_(value));
        return list;
    }

    private static void readStrings(ListTag list, Set<String> into) {
        for (int i = 0; i < list.size(); i++) into.add(list.m_128778_(i));
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return name == null || name.isEmpty() ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
