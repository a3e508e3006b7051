/*
 * Builds and stores the summary cards shown for character slots. A Card carries labels, level,
 * power and a filtered appearance tag, and is serialized to and from a CompoundTag. live builds a
 * card from a loaded StatsData profile, and stored reads a saved Summary or rebuilds a card from
 * stored stats through live. The battle power is computed by temporarily clearing forms and
 * raising release on the profile, then restoring it. appearance copies only the listed keys out of
 * a profile, and applyAppearance writes them back into one.
 */
package com.dragonminez.champions.character;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Status;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Builds the versioned summary card shown for a character slot.
 *
 * <p>The appearance block only copies the allowlisted character and status keys.</p>
 */
public final class CharacterSlotSummaries {
    private CharacterSlotSummaries() {}

    /** Translation key shown on a slot that has no created character. */
    public static final String CREATING_KEY = "gui.dragonminez.character_slots.summary.creating";
    /**
     * Written as V in every appearance tag produced by appearance.
     */
    public static final int APPEARANCE_VERSION = 1;

    /**
     * Only these keys are copied by appearance and applyAppearance. Any other character data never
     * leaves or enters a profile through a card.
     */
    public static final List<String> APPEARANCE_CHARACTER_KEYS = List.of(
            "Race", "Gender", "Class", "HairId", "HairBase", "ActiveHeadBone", "BodyType",
            "EyesType", "FaceStyle", "NoseType", "MouthType", "TattooType", "BoobScale",
            "BodyColor", "BodyColor2", "BodyColor3", "HairColor", "Eye1Color", "Eye2Color",
            "AuraColor", "HasSaiyanTail", "RenderHairBase", "isArmored"
    );

    public static final List<String> APPEARANCE_STATUS_KEYS = List.of("TailVisible", "AndroidUpgraded");

    public record Card(String raceKey, String raceLabel, String classLabel,
                       int level, long powerLevel, String powerLabel, String sagaLabel,
                       CompoundTag appearance, boolean created) {
        /**
         * Null strings become empty strings and a null appearance becomes an empty tag. A non-null
         * appearance is replaced by its m_6426_ result. Negative level or power is raised to 0.
         */
        public Card {
            raceKey = raceKey == null ? "" : raceKey;
            raceLabel = raceLabel == null ? "" : raceLabel;
            classLabel = classLabel == null ? "" : classLabel;
            powerLabel = powerLabel == null ? "" : powerLabel;
            sagaLabel = sagaLabel == null ? "" : sagaLabel;
            appearance = appearance == null ? new CompoundTag() : appearance.m_6426_();
            level = Math.max(0, level);
            powerLevel = Math.max(0L, powerLevel);
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Race", raceKey);
            tag.m_128359_("RaceLabel", raceLabel);
            tag.m_128359_("ClassLabel", classLabel);
            tag.m_128405_("Level", level);
            tag.m_128356_("Power", powerLevel);
            tag.m_128359_("PowerLabel", powerLabel);
            tag.m_128359_("Saga", sagaLabel);
            tag.m_128365_("Appearance", appearance.m_6426_());
            tag.m_128379_("Created", created);
            return tag;
        }

        /**
         * A null tag yields the creating card. Appearance is used only when the m_128425_ check
         * with type 10 passes, otherwise it is an empty tag.
         */
        public static Card fromTag(CompoundTag tag) {
            if (tag == null) return creating();
            return new Card(
                    tag.m_128461_("Race"), tag.m_128461_("RaceLabel"), tag.m_128461_("ClassLabel"),
                    tag.m_128451_("Level"), tag.m_128454_("Power"), tag.m_128461_("PowerLabel"),
                    tag.m_128461_("Saga"),
                    tag.m_128425_("Appearance", 10) ? tag.m_128469_("Appearance") : new CompoundTag(),
                    tag.m_128471_("Created"));
        }
    }

    /**
     * Placeholder card whose raceLabel holds CREATING_KEY, with created set to false.
     */
    public static Card creating() {
        return new Card("", CREATING_KEY, "", 0, 0L, "", "", new CompoundTag(), false);
    }

    /** Builds a card from a profile already loaded in memory. */
    public static Card live(StatsData data) {
        // Profiles without a created character get the placeholder card.
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return creating();
        String race = data.getCharacter().getRaceName();
        String characterClass = data.getCharacter().getCharacterClass();
        BigDecimal powerLevel = null;
        boolean androidUpgraded = data.getStatus().isAndroidUpgraded();
        // Upgraded androids show a placeholder instead of a battle power.
        if (!androidUpgraded) {
            // A failure while computing power leaves powerLevel null. That gives an empty power
            // label, and saturate turns the null into 0.
            try { powerLevel = cardBattlePower(data); }
            catch (RuntimeException ignored) { powerLevel = null; }
        }
        String powerLabel = androidUpgraded ? "???"
                : powerLevel == null ? "" : ChampionsNumberFormatApi.numFormat(powerLevel);
        String sagaLabel;
        try { sagaLabel = sagaLabel(data.getPlayerQuestData()); }
        catch (RuntimeException ignored) { sagaLabel = ""; }
        // The race and class labels are built as translation keys. A null or blank class gives an
        // empty class label.
        return new Card(race, "race.dragonminez." + race,
                characterClass == null || characterClass.isBlank() ? "" : "class.dragonminez." + characterClass,
                data.getLevel(), saturate(powerLevel), powerLabel, sagaLabel,
                appearance(data), true);
    }

    /**
     * Card for a stored character: the saved summary if present, otherwise one built
     * from a detached copy of the stored stats.
     */
    public static Card stored(CompoundTag dmzPart) {
        if (dmzPart == null) return creating();
        // A saved Summary compound takes precedence over rebuilding from StatsData.
        if (dmzPart.m_128425_("Summary", 10))
            return Card.fromTag(dmzPart.m_128469_("Summary"));
        if (!CharacterSlotSnapshot.isRestorable(dmzPart)) return creating();
        try {
            StatsData detached = new StatsData(null);
            // Stored data is sanitized before it is loaded.
            CompoundTag stored = CharacterSlotSnapshot.sanitizeForStorage(
                    dmzPart.m_128469_("StatsData"));
            // The sanitized stored stats are combined by CharacterSlotSnapshot.complete with a
            // default profile's save before loading into a StatsData without an owner. Any failure
            // yields the creating card.
            detached.load(CharacterSlotSnapshot.complete(new StatsData(null).save(), stored));
            return live(detached);
        } catch (ClassNotFoundException | RuntimeException unreadable) {
            return creating();
        }
    }

    /** Battle power without active forms and at maximum release; the profile is restored afterwards. */
    static BigDecimal cardBattlePower(StatsData data) {
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        Resources resources = data.getResources();
        String befFormGroup = character.getActiveFormGroup();
        String befForm = character.getActiveForm();
        String stFormGroup = character.getActiveStackFormGroup();
        String stForm = character.getActiveStackForm();
        int befDuration = character.getActiveFormItemDurationTicks();
        int stDuration = character.getActiveStackFormItemDurationTicks();
        boolean transformed = character.hasActiveForm() || character.hasActiveStackForm();
        int currentRelease = resources.getPowerRelease();
        int maximumRelease = maxRelease(data);
        try {
            if (transformed) {
                character.clearActiveForm();
                character.clearActiveStackForm();
            }
            if (currentRelease != maximumRelease) {
                resources.setRelease(maximumRelease);
            }
            return data.getBattlePowerExactValue();
        } finally {
            if (currentRelease != maximumRelease) resources.setRelease(currentRelease);
            // Both form slots and their item durations are restored, since both were cleared
            // above.
            if (transformed) {
                character.setActiveForm(befFormGroup, befForm);
                character.setActiveFormItemDurationTicks(befDuration);
                character.setActiveStackForm(stFormGroup, stForm);
                character.setActiveStackFormItemDurationTicks(stDuration);
            }
        }
    }

    /**
     * Release is 50 plus 5 per potentialunlock level, clamped to [1, 1000]. Level 3 gives 65,
     * level 200 gives 1050 clamped to 1000, and a negative level counts as 0 and gives 50.
     */
    static int maxRelease(StatsData data) {
        int potential = Math.max(0, data.getSkills().getSkillLevel("potentialunlock"));
        return Math.max(1, Math.min(1000, 50 + potential * 5));
    }

    /**
     * The saga of the tracked quest is preferred, then that of the first unfinished
     * accepted quest, then a locked saga.
     */
    static String sagaLabel(PlayerQuestData quests) {
        if (quests == null) return "";
        Map<String, Saga> sagas = QuestRegistry.getAllSagas();
        if (sagas == null || sagas.isEmpty()) return "";
        Saga saga = sagaOf(sagas, quests.getTrackedQuestId());
        // Accepted quests are scanned in the order getAcceptedQuestIds returns them. Completed
        // quests and quests without a known saga are skipped.
        if (saga == null) for (String questId : quests.getAcceptedQuestIds()) {
            if (quests.isQuestCompleted(questId)) continue;
            saga = sagaOf(sagas, questId);
            if (saga != null) break;
        }
        // The loop does not break, so the last locked saga in the map's iteration order wins.
        if (saga == null) for (Saga candidate : sagas.values()) {
            if (candidate != null && quests.isSagaLocked(candidate.getId())) saga = candidate;
        }
        if (saga == null) return "";
        // A blank or null saga name falls back to the humanized saga id.
        return saga.getName() != null && !saga.getName().isBlank() ? saga.getName()
                : QuestTextFormatter.humanizeIdentifier(saga.getId());
    }

    /**
     * The saga id is the text before the last colon: "a:b:c" looks up "a:b". An id with no colon
     * or a leading colon gives null.
     */
    private static Saga sagaOf(Map<String, Saga> sagas, String questId) {
        if (questId == null || questId.isBlank()) return null;
        int separator = questId.lastIndexOf(':');
        if (separator <= 0) return null;
        return sagas.get(questId.substring(0, separator));
    }

    /**
     * Copies only the allowlisted keys present in the saved character and status tags. Missing
     * keys are left out rather than defaulted.
     */
    public static CompoundTag appearance(StatsData data) {
        CompoundTag out = new CompoundTag();
        out.m_128405_("V", APPEARANCE_VERSION);
        CompoundTag characterSource = data.getCharacter().save();
        CompoundTag character = new CompoundTag();
        for (String key : APPEARANCE_CHARACTER_KEYS) {
            Tag value = characterSource.m_128423_(key);
            if (value != null) character.m_128365_(key, value.m_6426_());
        }
        out.m_128365_("Character", character);

        CompoundTag statusSource = data.getStatus().save();
        CompoundTag status = new CompoundTag();
        for (String key : APPEARANCE_STATUS_KEYS) {
            Tag value = statusSource.m_128423_(key);
            if (value != null) status.m_128365_(key, value.m_6426_());
        }
        out.m_128365_("Status", status);
        return out;
    }

    /** Applies only appearance fields and visual status to a live profile. */
    public static boolean applyAppearance(StatsData target, CompoundTag appearance) {
        // Without a Character compound containing Race, the profile is left untouched and false is
        // returned.
        if (target == null || appearance == null || !appearance.m_128425_("Character", 10)) return false;
        CompoundTag incomingCharacter = appearance.m_128469_("Character");
        if (!incomingCharacter.m_128441_("Race")) return false;

        // Incoming keys overwrite the profile's current save, so keys absent from the card keep
        // their present values before reloading.
        CompoundTag character = target.getCharacter().save();
        for (String key : APPEARANCE_CHARACTER_KEYS) {
            Tag value = incomingCharacter.m_128423_(key);
            if (value != null) character.m_128365_(key, value.m_6426_());
        }
        target.getCharacter().load(character);
        // Active forms are cleared after the load regardless of what the profile held.
        target.getCharacter().clearActiveForm();
        target.getCharacter().clearActiveStackForm();

        CompoundTag incomingStatus = appearance.m_128469_("Status");
        Status status = target.getStatus();
        // The target is always marked as created and alive. Tail visibility and android upgrade
        // change only when the card carries those keys.
        status.setHasCreatedCharacter(true);
        status.setAlive(true);
        if (incomingStatus.m_128441_("TailVisible"))
            status.setTailVisible(incomingStatus.m_128471_("TailVisible"));
        if (incomingStatus.m_128441_("AndroidUpgraded"))
            status.setAndroidUpgraded(incomingStatus.m_128471_("AndroidUpgraded"));
        return true;
    }

    /**
     * Non-positive or null values give 0 and values at or above Long.MAX_VALUE give
     * Long.MAX_VALUE. Others drop their fraction, so 12.9 becomes 12.
     */
    static long saturate(BigDecimal value) {
        if (value == null || value.signum() <= 0) return 0L;
        if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) >= 0) return Long.MAX_VALUE;
        return value.longValue();
    }
}
