package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One entry of the utility menu: what it shows (label, icon, state, hint, form preview), whether
 * it shows and can be used, the entries under it, and what choosing it does. Each reading takes
 * the local player's stats.
 */
public interface RadialNode {
    Component label(StatsData stats);

    ResourceLocation icon(StatsData stats);

    default boolean visible(StatsData stats) {
        return true;
    }

    default boolean interactive(StatsData stats) {
        return true;
    }

    /** Whether the entry is the one in effect now (the form worn, the release held). */
    default boolean active(StatsData stats) {
        return false;
    }

    /** The entries under this one; empty for a leaf. */
    List<RadialNode> children(StatsData stats);

    /** What choosing the entry does. */
    void onSelect(StatsData stats);

    /** Stable key of the entry, used to remember the order the player gives a category. */
    String orderKey();

    /** A short state text (active or not). */
    default Component stateLabel(StatsData stats) {
        return Component.m_237115_(active(stats) ? "gui.dragonminez.utility.state.active" : "gui.dragonminez.utility.state.idle");
    }

    /** What choosing the entry will do, in words. */
    default Component actionHint(StatsData stats) {
        return Component.m_237119_();
    }

    /** The form the entry previews, or null. */
    default FormPreview preview(StatsData stats) {
        return null;
    }
}
