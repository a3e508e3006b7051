/*
 * Builds the face options selectable for a race and face part, and finds where a stored
 * (nativeIndex, style) pair sits in that list, so a UI can show the current selection.
 */
package com.dragonminez.champions.forms;

import java.util.ArrayList;
import java.util.List;

public final class FaceOptionCatalog {

    private FaceOptionCatalog() {
    }

    public record Option(int nativeIndex, int style) {
    }

    /**
     * Example: human, part 0, nativeMax 2 yields (0,0),(1,0),(2,0) and then six style options
     * (-1,1..6), nine in all. A negative nativeMax still yields native index 0.
     */
    public static List<Option> options(String race, int part, int nativeMax) {
        if ("bioandroid".equals(race) && part != 0) return List.of();
        ArrayList<Option> result = new ArrayList<>();
        if (!("sphinxian".equals(race) && part == 0)) {
            for (int n = 0; n <= Math.max(0, nativeMax); n++) {
                if ("majin".equals(race) && part == 0 && n == 0) continue;
                result.add(new Option(n, 0));
            }
        }
        if (part != 1) {
            for (int style = 1; style <= 6; style++) result.add(new Option(-1, style));
        }
        return List.copyOf(result);
    }

    /**
     * Mirrors the omissions made by options: for part 0 with style 0, a Sphinxian nativeIndex 7
     * becomes style 1+7 mod 6 = 2, and Majin native 0 becomes style 1. Returns -1 when nothing
     * matches.
     */
    public static int selected(List<Option> options, String race, int part, int nativeIndex, int style) {
        if (style == 0 && part == 0) {
            if ("sphinxian".equals(race)) style = 1 + Math.floorMod(nativeIndex, 6);
            if ("majin".equals(race) && nativeIndex == 0) style = 1;
        }
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            if (option.style() == style && (style > 0 || option.nativeIndex() == nativeIndex)) return i;
        }
        return -1;
    }
}
