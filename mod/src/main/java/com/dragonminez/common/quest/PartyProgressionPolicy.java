/*
 * Decides whether a party's levels are close enough by comparing its highest level to its lowest
 * against a configured ratio. permits reduces the levels to those two bounds, and permitsBounds
 * applies the rule.
 */
package com.dragonminez.common.quest;

public final class PartyProgressionPolicy {
    private PartyProgressionPolicy() {
    }

    // A ratio of -1 disables the level check; other ratios must be finite and at least 1
    public static boolean permits(Iterable<Integer> levels, double maxInvitedLevelRatio) {
        if (maxInvitedLevelRatio == -1.0D) {
            return true;
        }
        if (!Double.isFinite(maxInvitedLevelRatio) || maxInvitedLevelRatio < 1.0D) {
            return false;
        }

        // An empty iterable leaves max at 0, which permitsBounds accepts.
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (Integer level : levels) {
            if (level == null || level < 1) {
                return false;
            }
            min = Math.min(min, level);
            max = Math.max(max, level);
        }
        return permitsBounds(min, max, maxInvitedLevelRatio);
    }

    public static boolean permitsBounds(int min, int max, double maxInvitedLevelRatio) {
        if (maxInvitedLevelRatio == -1.0D) return true;
        if (!Double.isFinite(maxInvitedLevelRatio) || maxInvitedLevelRatio < 1.0D) return false;
        // The ratio test is strict: at 2.0, levels 10 and 19 give 1.9 and pass, while 10 and 25
        // give 2.5 and fail.
        return max == 0 || (min > 0 && (max == min || (double) max / min < maxInvitedLevelRatio));
    }
}
