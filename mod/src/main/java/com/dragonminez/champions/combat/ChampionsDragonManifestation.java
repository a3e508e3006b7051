/*
 * Gives each "boneN" name a fixed path offset and turns it into a reveal scale for a time via
 * ChampionsDragonFistRework.
 */
package com.dragonminez.champions.combat;

public final class ChampionsDragonManifestation {
    private ChampionsDragonManifestation() {}

    public static double distance(String bone) {
        // Every name that isn't bone2 to bone16 gets 0.
        if ("bone41".equals(bone)) return 0;
        if (bone == null || !bone.startsWith("bone")) return 0;
        int index;
        try {
            index = Integer.parseInt(bone.substring(4));
        } catch (NumberFormatException ignored) {
            return 0;
        }
        if (index < 2 || index > 16) return 0;
        // Bones from 4 on are 14 apart, so bone5 gives 43.25 + 14 = 57.25.
        return index == 2 ? 14.5 : index == 3 ? 29 : 43.25 + (index - 4) * 14;
    }

    public static double scale(String bone, double time) {
        if (!Double.isFinite(time)) return 0;
        return ChampionsDragonFistRework.reveal(distance(bone), time);
    }
}
