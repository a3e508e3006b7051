package com.dragonminez.common.quest;

import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.CoordsObjective;
import com.dragonminez.common.quest.objectives.DimensionObjective;
import com.dragonminez.common.quest.objectives.StructureObjective;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/** Where-the-player-is checks for quest objectives and conditions (dimension, biome, coordinates). */
public final class QuestLocationHelper {

    private QuestLocationHelper() {
    }

    /** A dimension id with its namespace: "Overworld" becomes "minecraft:overworld". Null for blank. */
    public static String normalizeDimension(String id) {
        if (id == null || id.isBlank()) return null;
        String trimmed = id.trim().toLowerCase(Locale.ROOT);
        return trimmed.indexOf(':') < 0 ? "minecraft:" + trimmed : trimmed;
    }

    /** Whether the dimension {@code actual} is the dimension {@code required}; null never matches. */
    public static boolean dimensionMatches(String actual, String required) {
        String a = normalizeDimension(actual);
        return a != null && a.equals(normalizeDimension(required));
    }

    /** Whether the objective is done by being somewhere (a dimension, structure, biome or point). */
    public static boolean isLocationObjective(QuestObjective objective) {
        return objective instanceof DimensionObjective || objective instanceof StructureObjective
                || objective instanceof BiomeObjective || objective instanceof CoordsObjective;
    }

    /**
     * Whether the player now stands where the location objective asks. Structures cannot be seen
     * from here and are credited by whoever finds the structure; for them this is false.
     */
    public static boolean isLocationConditionMet(Player player, QuestObjective objective) {
        if (player == null || objective == null) return false;
        Level level = player.m_9236_();
        String dimension = level.m_46472_().m_135782_().toString();
        if (objective instanceof DimensionObjective dim) return dimensionMatches(dimension, dim.getDimensionId());
        if (objective instanceof BiomeObjective biome) return matchesBiome(level, player.m_20183_(), biome.getBiomeId());
        if (objective instanceof CoordsObjective coords) {
            return (coords.getDimensionId() == null || dimensionMatches(dimension, coords.getDimensionId()))
                    && coords.isWithin(player.m_20185_(), player.m_20186_(), player.m_20189_());
        }
        return false;
    }

    /** Whether the biome at {@code pos} is {@code biomeId}, or in the tag it names with a leading {@code #}. */
    public static boolean matchesBiome(Level level, BlockPos pos, String biomeId) {
        if (level == null || pos == null || biomeId == null || biomeId.isBlank()) return false;
        Holder<Biome> biome = level.m_204166_(pos);
        if (biome == null) return false;
        if (biomeId.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.m_135820_(biomeId.substring(1));
            return tag != null && biome.m_203656_(TagKey.m_203882_(Registries.f_256952_, tag));
        }
        ResourceLocation id = ResourceLocation.m_135820_(biomeId);
        return id != null && biome.m_203373_(id);
    }

    /** The dimension id of the level the player is in. */
    static String dimensionOf(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_().toString();
    }
}
