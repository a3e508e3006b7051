/*
 * Turns quest data into text for players: titles, objective lines and reward groups by difficulty.
 * describeObjective builds a translation key from the objective's type and passes counts,
 * coordinates or ids as its arguments. Those ids go through humanizeIdentifier to become readable
 * words. groupRewardsByDifficulty buckets rewards by their difficulty set, and
 * describeRewardDifficulties names each bucket's difficulties. All methods are static and share no
 * state.
 */
package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.BiomeObjective;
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

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.network.chat.Component;

/** The words shown for quests: objective lines, titles, identifiers and reward groups. */
public final class QuestTextFormatter {

    /** Rewards given at the same set of difficulties. */
    public record RewardGroup(Set<Difficulty> difficulties, List<QuestReward> rewards) {
    }

    /**
     * Static helpers only, so instances are never made.
     */
    private QuestTextFormatter() {
    }

    /** A title or name: a text key (no spaces, with a dot) is translated, anything else shown as it is. */
    public static Component displayText(String text) {
        // Null or blank text gives empty text, so callers need no null check.
        if (text == null || text.isBlank()) return Component.m_237113_("");
        // Text counts as a key when a dot follows the first character and there are no spaces.
        // "quest.title" is translated, while "Mr. Popo" has a space and is shown as it is.
        return text.indexOf('.') > 0 && text.indexOf(' ') < 0 ? Component.m_237115_(text) : Component.m_237113_(text);
    }

    /** "dragonminez:saiyan_saga" reads "Saiyan Saga". */
    public static String humanizeIdentifier(String id) {
        if (id == null || id.isBlank()) return "";
        // With no colon, indexOf gives -1, so substring(0) keeps the whole id;
        // "dragonminez:saiyan_saga" becomes "saiyan_saga".
        String path = id.substring(id.indexOf(':') + 1);
        StringJoiner words = new StringJoiner(" ");
        // A path starting with a separator makes split return a leading empty word, which the
        // isEmpty check drops. Only the first letter is raised: "kiBlast" stays "KiBlast".
        for (String word : path.split("[_\\-/. ]+")) {
            if (!word.isEmpty()) words.add(word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
        }
        return words.toString();
    }

    /** One line saying what the objective asks. An objective with its own text key shows that text. */
    public static Component describeObjective(QuestObjective objective) {
        if (objective == null) return Component.m_237113_("");
        // A custom key gets only the required count as its argument.
        if (objective.getChaveTexto() != null) return Component.m_237110_(objective.getChaveTexto(), objective.getRequired());
        // The type name is lowercased into the key, so BIOME reads
        // "quest.dragonminez.objective.biome".
        String base = "quest.dragonminez.objective." + objective.getType().name().toLowerCase(Locale.ROOT);
        // The first matching type wins. Argument order must match the translation's placeholders:
        // here the count comes first, then the entity name.
        if (objective instanceof KillObjective kill) return Component.m_237110_(base, kill.getRequired(), humanizeIdentifier(kill.getEntityId()));
        if (objective instanceof SparObjective spar) return Component.m_237110_(base, humanizeIdentifier(spar.getEntityId()));
        if (objective instanceof SurviveWavesObjective waves) return Component.m_237110_(base, waves.getWaves(), humanizeIdentifier(waves.getEntityId()));
        if (objective instanceof TalkToObjective talk) return Component.m_237110_(base, humanizeIdentifier(talk.getNpcId()));
        if (objective instanceof DeliverObjective deliver) {
            return Component.m_237110_(base, deliver.getRequired(), humanizeIdentifier(deliver.getItemId()), humanizeIdentifier(deliver.getNpcId()));
        }
        if (objective instanceof ItemObjective item) return Component.m_237110_(base, item.getRequired(), humanizeIdentifier(item.getItemId()));
        if (objective instanceof CoordsObjective coords) {
            // Coordinates are passed as raw block integers, without the radius or dimension.
            return Component.m_237110_(base, coords.getTargetPos().m_123341_(), coords.getTargetPos().m_123342_(), coords.getTargetPos().m_123343_());
        }
        if (objective instanceof DimensionObjective dim) return Component.m_237110_(base, humanizeIdentifier(dim.getDimensionId()));
        if (objective instanceof StructureObjective structure) return Component.m_237110_(base, humanizeIdentifier(structure.getStructureId()));
        if (objective instanceof BiomeObjective biome) return Component.m_237110_(base, humanizeIdentifier(biome.getBiomeId()));
        if (objective instanceof SkillObjective skill) return Component.m_237110_(base, humanizeIdentifier(skill.getSkillId()), skill.getLevel());
        if (objective instanceof InteractObjective interact) return Component.m_237110_(base, humanizeIdentifier(interact.getEntityTypeId()));
        if (objective instanceof DragonSummonObjective summon) return Component.m_237110_(base, humanizeIdentifier(summon.getDragonId()));
        // Any other type gets only its required count.
        return Component.m_237110_(base, objective.getRequired());
    }

    /** Whether some reward is given at some difficulties only. */
    public static boolean hasRewardTiers(List<QuestReward> rewards) {
        if (rewards == null) return false;
        for (QuestReward reward : rewards) {
            // Returns on the first limited reward; an empty list gives false.
            if (reward.isDifficultyLimited()) return true;
        }
        return false;
    }

    /**
     * The rewards grouped by the difficulties they are given at, in the order the groups first
     * appear. With {@code onlyLimited}, rewards given at every difficulty are left out.
     */
    public static List<RewardGroup> groupRewardsByDifficulty(List<QuestReward> rewards, boolean onlyLimited) {
        // LinkedHashMap keeps groups in the order first seen. Equal difficulty sets share a key
        // even when they are different set objects.
        Map<Set<Difficulty>, List<QuestReward>> groups = new LinkedHashMap<>();
        if (rewards != null) {
            for (QuestReward reward : rewards) {
                // With onlyLimited, rewards open at every difficulty are skipped, so they form no
                // group.
                if (onlyLimited && !reward.isDifficultyLimited()) continue;
                groups.computeIfAbsent(reward.getDifficulties(), k -> new ArrayList<>()).add(reward);
            }
        }
        List<RewardGroup> out = new ArrayList<>();
        // The groups are copied, so callers cannot change them through the map's lists.
        groups.forEach((difficulties, list) -> out.add(new RewardGroup(EnumSet.copyOf(difficulties), List.copyOf(list))));
        return out;
    }

    /** "Easy, Normal" for the difficulties of a reward group. */
    public static Component describeRewardDifficulties(Set<Difficulty> difficulties) {
        StringJoiner names = new StringJoiner(", ");
        // Walking Difficulty.values() lists names in declaration order, whatever order the set
        // holds; a null set gives empty text.
        for (Difficulty difficulty : Difficulty.values()) {
            // Each name is lowercased and then humanized, so EASY becomes "easy" and then "Easy".
            if (difficulties != null && difficulties.contains(difficulty)) names.add(humanizeIdentifier(difficulty.name().toLowerCase(Locale.ROOT)));
        }
        return Component.m_237113_(names.toString());
    }
}
