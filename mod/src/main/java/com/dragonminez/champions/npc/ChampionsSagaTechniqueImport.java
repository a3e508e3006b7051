/*
 * Maps a numeric skill code to a technique id in the dragonminez namespace, or to an empty string
 * for codes with no mapping.
 */
package com.dragonminez.champions.npc;

public final class ChampionsSagaTechniqueImport {

    private ChampionsSagaTechniqueImport() {
    }

    public static String technique(int nativeSkill) {
        String skillPath = switch (nativeSkill) {
            case 1 -> "kamehameha";
            case 2 -> "galick_gun";
            case 3 -> "makkanko";
            case 4 -> "death_beam";
            case 5 -> "final_explosion";
            case 10 -> "ki_barrage";
            case 13 -> "emperor_death_beam";
            case 14 -> "kienzan";
            case 15 -> "supernova";
            case 16 -> "masenko";
            case 17 -> "big_bang";
            case 18 -> "final_flash";
            default -> "";
        };
        // Results fit the id form that TechniqueRule accepts: 14 gives dragonminez:kienzan, and 6
        // gives an empty string.
        return skillPath.isEmpty() ? "" : "dragonminez:" + skillPath;
    }
}
