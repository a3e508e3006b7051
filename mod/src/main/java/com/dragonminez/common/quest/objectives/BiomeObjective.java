package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Reach the biome {@code biomeId}; an id starting with {@code #} names a biome tag. */
public class BiomeObjective extends QuestObjective {
    private final String biomeId;

    public BiomeObjective(String biomeId) {
        super(ObjectiveType.BIOME, 1);
        this.biomeId = biomeId == null ? "" : biomeId;
    }

    public String getBiomeId() { return biomeId; }

    /** Context: the id of the biome the player stands in. */
    @Override
    public boolean checkProgress(Object... context) {
        if (context.length > 0 && context[0] instanceof String id && (biomeId.equalsIgnoreCase(id) || inTag(id))) setProgress(1);
        return isCompleted();
    }

    /** Whether biome {@code id} is in the tag a {@code #} id names, by the running server's biome registry. */
    private boolean inTag(String id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ResourceLocation tag = biomeId.startsWith("#") ? ResourceLocation.m_135820_(biomeId.substring(1)) : null;
        ResourceLocation biome = ResourceLocation.m_135820_(id);
        if (server == null || tag == null || biome == null) return false;
        return server.m_206579_().m_175515_(Registries.f_256952_).m_203636_(ResourceKey.m_135785_(Registries.f_256952_, biome))
                .map(holder -> holder.m_203656_(TagKey.m_203882_(Registries.f_256952_, tag))).orElse(false);
    }
}
