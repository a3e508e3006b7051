package com.dragonminez.champions.consumable;

import java.util.List;

/**
 * Resolves the effective limits a player gets, and which tiers exist.
 *
 * <p>The most generous of the defaults and every held tier wins, and an override replaces the
 * result outright. Everything is then clamped to the caps.
 */
public final class ConsumableLimits {

    /** Upper bound on the number of slots. */
    public static final int HARD_MAX_SLOTS = 8;
    /** Upper bound on the stack limit. */
    public static final int HARD_MAX_STACK = 64;

    /** One permission tier. {@code slots} and {@code stackLimit} are absolute values, not increments. */
    public record Tier(String permission, String label, int color, int slots, int stackLimit) {}

    /**
     * tierIndex is the last held tier in list order, or -1 when none is held. The flags record
     * which overrides applied.
     */
    public record Resolved(int slots, int stackLimit, int tierIndex, boolean slotsOverridden, boolean stackOverridden) {}

    private ConsumableLimits() {}

    /** @param held must be parallel to {@code tiers}; null tiers are ignored */
    public static Resolved resolve(int defaultSlots, int defaultStack,
                                   List<Tier> tiers, boolean[] held,
                                   Integer slotsOverride, Integer stackOverride,
                                   int maxSlots, int maxStack) {
        // The caps are clamped too. maxSlots 12 becomes 8, and maxStack 0 becomes 1, so the stack
        // limit never drops below 1.
        int capSlots = clamp(maxSlots, 0, HARD_MAX_SLOTS);
        int capStack = clamp(maxStack, 1, HARD_MAX_STACK);

        int slots = defaultSlots;
        int stack = defaultStack;
        int bestTier = -1;

        if (tiers != null && held != null) {
            // Stops at the shorter of tiers and held.
            for (int i = 0; i < tiers.size() && i < held.length; i++) {
                Tier tier = tiers.get(i);
                if (tier == null || !held[i]) continue;
                slots = Math.max(slots, tier.slots());
                stack = Math.max(stack, tier.stackLimit());
                // This is the last held tier in list order, not necessarily the one that set the
                // larger value.
                bestTier = i;
            }
        }

        // Overrides win over every derived number.
        if (slotsOverride != null) slots = slotsOverride;
        // Overrides are still clamped to the caps: a slot override of 100 with a cap of 8 yields
        // 8.
        if (stackOverride != null) stack = stackOverride;

        return new Resolved(
                clamp(slots, 0, capSlots),
                clamp(stack, 1, capStack),
                bestTier,
                slotsOverride != null,
                stackOverride != null);
    }

    /**
     * @return the first tier granting more than {@code slotIndex} slots, or -1 when none does.
     */
    public static int tierUnlocking(List<Tier> tiers, int slotIndex) {
        // Picks the first match in list order, not the smallest one. With tier slots [2, 4, 6] and
        // slotIndex 3, the result is 1.
        if (tiers == null) return -1;
        for (int i = 0; i < tiers.size(); i++) {
            Tier tier = tiers.get(i);
            if (tier != null && tier.slots() > slotIndex) return i;
        }
        return -1;
    }

    /**
     * When min exceeds max, min is returned.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
