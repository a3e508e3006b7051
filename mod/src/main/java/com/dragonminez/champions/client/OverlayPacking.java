/*
 * Places HUD boxes without overlap. resolve places requests from highest priority down, with ties
 * ordered by id. Each placed box joins the occupied list so later ones avoid it, and a request
 * that cannot fit is left out of the map. place clamps the box inside an 8-pixel margin and, if it
 * collides, tries spots beside the occupied boxes.
 */
package com.dragonminez.champions.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class OverlayPacking {
    private OverlayPacking() {
    }

    public static boolean visible(boolean gameplay, boolean guiHidden, boolean debug, boolean screenOpen) {
        return gameplay && !guiHidden && !debug && !screenOpen;
    }

    public static Map<String, Box> resolve(int screenWidth, int screenHeight, Collection<Request> requests, List<Box> pinned) {
        ArrayList<Box> occupied = new ArrayList<>(pinned);
        // Sorting the pinned boxes makes the candidate order, and so the chosen spot, independent
        // of the caller's list order.
        occupied.sort(Comparator.comparingInt(Box::x).thenComparingInt(Box::y).thenComparingInt(Box::width).thenComparingInt(Box::height));
        LinkedHashMap<String, Box> result = new LinkedHashMap<>();
        requests.stream().sorted(Comparator.comparingInt(Request::priority).reversed().thenComparing(Request::id)).forEach(request -> {
            Box placed = place(screenWidth, screenHeight, request.preferred(), occupied);
            if (placed != null) {
                result.put(request.id(), placed);
                occupied.add(placed);
            }
        });
        return result;
    }

    /**
     * The box starts 8 pixels from the right edge at the given y.
     */
    public static Box place(int screenWidth, int screenHeight, int width, int height, int rightAnchoredY, List<Box> occupied) {
        return place(screenWidth, screenHeight, new Box(screenWidth - width - 8, rightAnchoredY, width, height), occupied);
    }

    public static Box place(int screenWidth, int screenHeight, Box requested, List<Box> occupied) {
        int width = requested.width(), height = requested.height();
        // Returns null for an empty box or one too big for the margins, e.g. 300 wide on a
        // 310-wide screen.
        if (width <= 0 || height <= 0 || width > screenWidth - 16 || height > screenHeight - 16) {
            return null;
        }
        Box preferred = new Box(Math.max(8, Math.min(screenWidth - width - 8, requested.x())),
                Math.max(8, Math.min(screenHeight - height - 8, requested.y())), width, height);
        if (occupied.stream().noneMatch(preferred::overlaps)) {
            return preferred;
        }
        // The x candidates keep insertion order, while the y candidates are sorted ascending, so
        // for each x the topmost free spot wins.
        LinkedHashSet<Integer> xs = new LinkedHashSet<>(java.util.List.of(preferred.x(), screenWidth - width - 8, 8,
                (screenWidth - width) / 2));
        TreeSet<Integer> ys = new TreeSet<>(java.util.List.of(8, preferred.y(), screenHeight - height - 8));
        for (Box used : occupied) {
            xs.add(used.x() + used.width() + 4);
            xs.add(used.x() - width - 4);
            ys.add(used.y() + used.height() + 4);
            ys.add(used.y() - height - 4);
        }
        for (int x : xs) {
            for (int y : ys) {
                if (x < 8 || y < 8 || x + width > screenWidth - 8 || y + height > screenHeight - 8) {
                    continue;
                }
                Box box = new Box(x, y, width, height);
                if (occupied.stream().noneMatch(box::overlaps)) {
                    return box;
                }
            }
        }
        return null;
    }

    public record Request(String id, Box preferred, int priority) {
    }

    public record Box(int x, int y, int width, int height) {
        /**
         * Boxes collide when closer than 4 pixels on both axes. For example, x=0 with width 10
         * against x=14 gives 0+10+4=14, which is not greater than 14, so they do not overlap.
         */
        public boolean overlaps(Box other) {
            return x < other.x + other.width + 4 && x + width + 4 > other.x
                    && y < other.y + other.height + 4 && y + height + 4 > other.y;
        }
    }
}
