/*
 * Finds a screen position for a HUD box that avoids a list of obstacle boxes. The box is first
 * clamped within MARGEM of the screen edges; if the clamped spot is blocked, candidate rows and
 * columns come from just past each obstacle's edges. They are filtered by direction, screen bounds
 * and horizontal spread, sorted by distance from the start, and tried in order. The whole search
 * runs first with a FOLGA gap and then with no gap.
 */
package com.dragonminez.champions.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

public final class EventoHudLugar {
    /**
     * Minimum distance kept from every screen edge.
     */
    public static final int MARGEM = 2;
    /**
     * Default gap kept around obstacles; a box must also be at least this much smaller than the
     * screen.
     */
    public static final int FOLGA = 4;

    private EventoHudLugar() {
    }

    /**
     * DESCE allows only rows at or below the start, SOBE only rows at or above it, and PERTO
     * allows both.
     */
    public enum Direcao {DESCE, SOBE, PERTO}

    public static OverlayPacking.Box livre(int screenWidth, int screenHeight, OverlayPacking.Box box, Direcao direcao,
                                           int spread, boolean vertical,
                                           List<OverlayPacking.Box> list) {
        if (box == null) return null;
        int width = box.width();
        int height = box.height();
        // Empty boxes, or boxes too large to fit with FOLGA to spare, have no placement.
        if (width <= 0 || height <= 0 || width > screenWidth - FOLGA || height > screenHeight - FOLGA) return null;
        List<OverlayPacking.Box> validos = new ArrayList<>();
        if (list != null) {
            for (OverlayPacking.Box obstaculo : list) {
                if (obstaculo != null && obstaculo.width() > 0 && obstaculo.height() > 0) {
                    validos.add(obstaculo);
                }
            }
        }

        // First try keeping the gap, then allow touching
        OverlayPacking.Box achado = procura(
                screenWidth, screenHeight, box, direcao, spread, vertical, validos, FOLGA);
        return achado != null ? achado : procura(
                screenWidth, screenHeight, box, direcao, spread, vertical, validos, 0);
    }

    private static OverlayPacking.Box procura(int screenWidth, int screenHeight, OverlayPacking.Box box, Direcao direcao,
                                             int spread, boolean vertical,
                                             List<OverlayPacking.Box> list, int gap) {
        int width = box.width();
        int height = box.height();
        // Clamping example: screen width 320, box width 62, x = 300 gives min(256, 300) = 256.
        int max = Math.max(MARGEM, Math.min(screenWidth - width - MARGEM, box.x()));
        int max1 = Math.max(MARGEM, Math.min(screenHeight - height - MARGEM, box.y()));
        OverlayPacking.Box box1 = new OverlayPacking.Box(max, max1, width, height);
        if (livre(box1, list, gap)) return box1;
        // Candidate rows: the original one and those just above or below each obstacle
        LinkedHashSet<Integer> set = new LinkedHashSet<>();
        set.add(max1);

        for (OverlayPacking.Box box2 : list) {
            // Rows just below and just above each obstacle: an obstacle at y = 100 with height 20,
            // gap 4 and box height 11 gives 124 and 85.
            set.add(box2.y() + box2.height() + gap);
            set.add(box2.y() - height - gap);
        }

        List<Integer> list1 = new ArrayList<>();

        for (int intValue : set) {
            if (intValue >= MARGEM && intValue + height <= screenHeight - MARGEM && (direcao != Direcao.DESCE || intValue >= max1) && (direcao != Direcao.SOBE || intValue <= max1)) {
                list1.add(intValue);
            }
        }

        // Nearest rows come first, and on a tie the higher row wins: with a start of 100, 90 comes
        // before 110.
        list1.sort(Comparator.comparingInt((Integer value) -> Math.abs(value - max1)).thenComparingInt(value -> value));
        // Candidate columns, within spread of the original one
        LinkedHashSet<Integer> xs = new LinkedHashSet<>();
        xs.add(max);
        // With a spread of zero only the original column is tried.
        if (spread > 0) {
            for (OverlayPacking.Box box2 : list) {
                xs.add(box2.x() + box2.width() + gap);
                xs.add(box2.x() - width - gap);
            }
        }

        List<Integer> plist = new ArrayList<>();

        for (int x : xs) {
            if (x >= MARGEM && x + width <= screenWidth - MARGEM && Math.abs(x - max) <= Math.max(0, spread)) {
                plist.add(x);
            }
        }

        plist.sort(Comparator.comparingInt((Integer value) -> Math.abs(value - max)).thenComparingInt(value -> value));
        // In vertical mode every row in the nearest column is tried before moving sideways;
        // otherwise every column in the nearest row is tried first.
        if (vertical) {
            for (int x : plist) {
                for (int y : list1) {
                    OverlayPacking.Box candidato = new OverlayPacking.Box(x, y, width, height);
                    if (livre(candidato, list, gap)) {
                        return candidato;
                    }
                }
            }
        } else {
            for (int y : list1) {
                for (int x : plist) {
                    OverlayPacking.Box candidato = new OverlayPacking.Box(x, y, width, height);
                    if (livre(candidato, list, gap)) {
                        return candidato;
                    }
                }
            }
        }

        return null;
    }

    public static boolean livre(OverlayPacking.Box box, List<OverlayPacking.Box> list) {
        return livre(box, list, FOLGA);
    }

    public static boolean livre(OverlayPacking.Box box, List<OverlayPacking.Box> list, int gap) {
        for (OverlayPacking.Box outra : list) {
            // The gap widens each obstacle on every side; the comparisons are strict, so with a
            // gap of 0 boxes that only touch count as free.
            if (outra != null && box.x() < outra.x() + outra.width() + gap && box.x() + box.width() + gap > outra.x() && box.y() < outra.y() + outra.height() + gap && box.y() + box.height() + gap > outra.y()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Plain overlap test without a gap; boxes that only share an edge do not cross.
     */
    public static boolean cruza(OverlayPacking.Box box, OverlayPacking.Box outra) {
        return box.x() < outra.x() + outra.width() && box.x() + box.width() > outra.x() && box.y() < outra.y() + outra.height() && box.y() + box.height() > outra.y();
    }
}
