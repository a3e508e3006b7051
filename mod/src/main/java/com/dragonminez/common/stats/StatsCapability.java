/*
 * Holds the Forge capability key that StatsProvider.get uses to find a player's StatsData.
 */
package com.dragonminez.common.stats;

import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;

/** The capability key of a player's {@link StatsData}. */
public final class StatsCapability {
    /**
     * The anonymous token subclass keeps the StatsData type argument at runtime for the lookup.
     */
    public static final Capability<StatsData> INSTANCE = CapabilityManager.get(new CapabilityToken<>() {});

    private StatsCapability() {
    }
}
