/*
 * Places rectangles one at a time so that each avoids every box accepted since the last clear,
 * moving it only upward. place returns the upward shift it applied, or NaN when the box is
 * rejected. A 4-unit margin counts as overlap.
 */
package com.dragonminez.client.events;

import java.util.ArrayList;
import java.util.List;

/** Packs HUD panel boxes in screen space, shifting each upward until it no longer overlaps earlier ones. */
public final class TargetPanelPacking {
    public record Box(double left, double top, double width, double height) {
        Box up(double amount) { return new Box(left, top - amount, width, height); }

        /**
         * The comparisons are strict, so boxes exactly 4 apart do not touch: left 0 width 10
         * against left 14 gives 14 > 14, which is false.
         */
        boolean touches(Box b) {
            return left < b.left + b.width + 4.0
                && left + width + 4.0 > b.left
                && top < b.top + b.height + 4.0
                && top + height + 4.0 > b.top;
        }
    }

    private final List<Box> occupied = new ArrayList<>(32);

    public void clear() {
        occupied.clear();
    }

    public double place(Box original, boolean forced, double screenHeight) {
        // Non-finite input, an empty size or 32 stored boxes are rejected without recording
        // anything.
        if (!Double.isFinite(original.left + original.top + original.width + original.height)
            || original.width <= 0.0 || original.height <= 0.0 || occupied.size() >= 32) {
            return Double.NaN;
        }

        // The starting shift lifts the bottom to screenHeight - 2: top 95, height 10, screen 100
        // gives 7.
        double shift = Math.max(0.0, original.top + original.height - (screenHeight - 2.0));
        // Unforced boxes may rise at most 72 units.
        double limit = forced ? screenHeight : 72.0;
        for (int attempt = 0; attempt <= occupied.size(); attempt++) {
            Box candidate = original.up(shift);
            if (candidate.top < 2.0 || shift > limit) {
                return Double.NaN;
            }

            Box collision = null;
            for (Box prior : occupied) {
                if (candidate.touches(prior)) {
                    collision = prior;
                    break;
                }
            }
            if (collision == null) {
                occupied.add(candidate);
                return shift;
            }
            // The shift never decreases, and it puts the bottom 4 above the collision: top 50,
            // height 10, collision top 45 gives 19.
            shift = Math.max(shift, original.top + original.height + 4.0 - collision.top);
        }
        return Double.NaN;
    }
}
