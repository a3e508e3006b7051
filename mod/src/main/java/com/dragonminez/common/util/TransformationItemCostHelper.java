package com.dragonminez.common.util;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/**
 * The item-paid time of a transformation: a form held by spending items lasts the time the items
 * bought; leaving the form forfeits what is left of it.
 */
public final class TransformationItemCostHelper {

    private TransformationItemCostHelper() {
    }

    /** Forfeits the item-paid time left on the player's racial form. */
    public static void clearFormDurationSecondsRemaining(Player player) {
        if (player == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> data.getCharacter().setActiveFormItemDurationTicks(0));
    }

    /** Forfeits the item-paid time left on the player's stack form. */
    public static void clearStackFormDurationSecondsRemaining(Player player) {
        if (player == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> data.getCharacter().setActiveStackFormItemDurationTicks(0));
    }
}
