/*
 * Links DragonMineZ HUD placement with the optional championscore mod's HUD layout, entirely
 * through reflection, so a missing mod or API degrades to empty lists, null or 0. available()
 * resolves the rectangle constructor and the reserve and clear methods that the frame calls depend
 * on. Other handles (joint planner, reservation list, yieldFloating, anchor lookup) are resolved
 * on first use. Each frame beginFrame removes the keyed reservations left by the previous frame's
 * reserve calls and starts a joint frame. reserve then publishes areas, and plan places overlays
 * together with championscore's panels.
 */
package com.dragonminez.champions.client;

import com.dragonminez.client.events.ChampionsPanelPolicy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.ModList;

public final class ChampionsCoreHudLayoutBridge {
    private static Constructor<?> rectConstructor;
    private static Method reserve;
    private static Method clear;
    /**
     * Count of reservations published since the last beginFrame; their keys run from
     * dragonminez:hud:0 to dragonminez:hud:(previousCount-1), which is how beginFrame knows what
     * to clear.
     */
    private static int previousCount;
    private static Method reservedHeight;
    /**
     * The TOP_RIGHT constant of championscore's anchor enum, cached together with reservedHeight.
     */
    private static Object topRight;
    // ChampionsCore's joint planner (HudManager#planExternal + beginExternalFrame).
    // Resolved lazily; null when unavailable.
    private static Method jointPlan;
    private static Method beginJoint;
    private static Method rectX;
    private static Method rectY;
    private static Method rectWidth;
    private static Method rectHeight;
    /**
     * Set before the planner lookup, so a failed lookup is attempted only once; plan then returns
     * null on every later call.
     */
    private static boolean jointChecked;
    // HudLayout.reservations(), resolved on first use.
    private static Method frameAreas;
    // HudManager.yieldFloating(), resolved on first use.
    private static Method yieldFloating;
    /**
     * Same one-attempt rule as jointChecked, for yieldFloating.
     */
    private static boolean yieldChecked;
    /** Every box the last joint plan placed, ours and ChampionsCore's. */
    private static volatile List<OverlayPacking.Box> lastPlanAll = List.of();

    private ChampionsCoreHudLayoutBridge() {}

    /**
     * Regions currently reserved in ChampionsCore's HUD layout, as boxes. Empty when ChampionsCore is
     * absent or the lookup fails.
     */
    public static List<OverlayPacking.Box> frameReservations() {
        if (!available()) return List.of();
        try {
            // Cached only after a successful lookup, so a missing class is searched for again on
            // each call.
            if (frameAreas == null) {
                Class<?> layout = Class.forName("com.dbchampions.core.client.hud.HudLayout");
                frameAreas = layout.getMethod("reservations");
            }
            ArrayList<OverlayPacking.Box> result = new ArrayList<>();
            // The accessors are looked up on each area's runtime class, so any element type with
            // int x, y, width and height methods converts.
            for (Object area : (List<?>) frameAreas.invoke(null)) {
                Class<?> type = area.getClass();
                result.add(new OverlayPacking.Box(
                        ((Integer) type.getMethod("x").invoke(area)).intValue(),
                        ((Integer) type.getMethod("y").invoke(area)).intValue(),
                        ((Integer) type.getMethod("width").invoke(area)).intValue(),
                        ((Integer) type.getMethod("height").invoke(area)).intValue()));
            }
            return result;
        } catch (ReflectiveOperationException unavailable) {
            return List.of();
        }
    }

    /**
     * Plans our overlays together with ChampionsCore's panels in one pass. Returns null when the joint
     * API is unavailable (ChampionsCore not loaded or lacking the planner).
     */
    public static Map<String, OverlayPacking.Box> plan(int screenWidth, int screenHeight,
                                                       List<OverlayPacking.Request> requests,
                                                       List<OverlayPacking.Box> reservations) {
        if (!available()) return null;
        try {
            if (!jointChecked) {
                jointChecked = true;
                Class<?> manager = Class.forName("com.dbchampions.core.client.hud.HudManager");
                beginJoint = manager.getMethod("beginExternalFrame");
                jointPlan = manager.getMethod("planExternal", int.class, int.class, Map.class, List.class);
                // Depends on available() having set rectConstructor just before; the rectangle
                // accessors come from that same class.
                Class<?> rect = rectConstructor.getDeclaringClass();
                rectX = rect.getMethod("x");
                rectY = rect.getMethod("y");
                rectWidth = rect.getMethod("width");
                rectHeight = rect.getMethod("height");
            }
            if (jointPlan == null) return null;

            // Each request becomes an int array [x, y, width, height, priority] keyed with a
            // dragonminez: prefix, in request order. E.g. id scouter with preferred box (4, 8,
            // 100, 20) and priority 3 becomes dragonminez:scouter -> [4, 8, 100, 20, 3].
            LinkedHashMap<String, int[]> extras = new LinkedHashMap<>();
            for (OverlayPacking.Request request : requests) {
                OverlayPacking.Box b = request.preferred();
                extras.put("dragonminez:" + request.id(), new int[] {
                        b.x(), b.y(), b.width(), b.height(), request.priority()
                });
            }
            // Our reservations are handed over as championscore rectangle instances.
            ArrayList<Object> areas = new ArrayList<>();
            for (OverlayPacking.Box b : reservations) {
                areas.add(rectConstructor.newInstance(b.x(), b.y(), b.width(), b.height()));
            }

            LinkedHashMap<String, OverlayPacking.Box> result = new LinkedHashMap<>();
            @SuppressWarnings("unchecked")
            Map<Object, Object> planned = (Map<Object, Object>) jointPlan.invoke(
                    null, screenWidth, screenHeight, extras, areas);
            // Gathers every placed box, championscore's panels included, skipping null entries;
            // this list backs lastPlanAll().
            ArrayList<OverlayPacking.Box> all = new ArrayList<>();
            for (Object b : planned.values()) {
                if (b == null) continue;
                all.add(new OverlayPacking.Box((int) rectX.invoke(b), (int) rectY.invoke(b),
                        (int) rectWidth.invoke(b), (int) rectHeight.invoke(b)));
            }
            // Published as an immutable copy through the volatile field.
            lastPlanAll = List.copyOf(all);
            // Maps results back to the unprefixed ids; a request the planner returned no box for
            // is absent from the result.
            for (OverlayPacking.Request request : requests) {
                Object b = planned.get("dragonminez:" + request.id());
                if (b != null) {
                    result.put(request.id(), new OverlayPacking.Box(
                            (int) rectX.invoke(b), (int) rectY.invoke(b),
                            (int) rectWidth.invoke(b),
                            (int) rectHeight.invoke(b)));
                }
            }
            return result;
        } catch (ReflectiveOperationException unavailable) {
            // Any reflective failure disables joint planning for good, because jointChecked stays
            // set.
            jointPlan = null;
            return null;
        }
    }

    /** The boxes of the last joint plan (empty before one ran or without ChampionsCore). */
    public static List<OverlayPacking.Box> lastPlanAll() {
        return lastPlanAll;
    }

    public static void yieldFloating() {
        if (!available()) return;
        try {
            if (!yieldChecked) {
                yieldChecked = true;
                Class<?> manager = Class.forName("com.dbchampions.core.client.hud.HudManager");
                yieldFloating = manager.getMethod("yieldFloating");
            }
            // After a failed lookup or call the handle is null, so later calls do nothing.
            if (yieldFloating != null) yieldFloating.invoke(null);
        } catch (ReflectiveOperationException unavailable) {
            yieldFloating = null;
        }
    }

    /**
     * ChampionsCore's external HUD reservations as edge rectangles (empty when ChampionsCore is absent or
     * the lookup fails).
     */
    public static List<ChampionsPanelPolicy.Rect> externalReservations() {
        // Checks only that the mod is loaded, not available(), and looks up the class and methods
        // on every call.
        if (!ModList.get().isLoaded("championscore")) return List.of();
        try {
            ArrayList<ChampionsPanelPolicy.Rect> result = new ArrayList<>();
            List<?> values = (List<?>) Class.forName("com.dbchampions.core.client.hud.HudLayout")
                    .getMethod("externalReservations").invoke(null);
            for (Object reservation : values) {
                Class<?> type = reservation.getClass();
                int x = (int) type.getMethod("x").invoke(reservation);
                int y = (int) type.getMethod("y").invoke(reservation);
                // Passes x, y, x + width, y + height. E.g. a reservation at (10, 20) of size 30 by
                // 5 gives 10, 20, 40, 25.
                result.add(new ChampionsPanelPolicy.Rect(x, y, x
                        + (int) type.getMethod("width").invoke(reservation), y
                        + (int) type.getMethod("height").invoke(reservation)));
            }
            return List.copyOf(result);
        } catch (ReflectiveOperationException unavailable) {
            return List.of();
        }
    }

    /** Pixels reserved at the top-right anchor (0 when ChampionsCore is absent or lacks the API). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static int topRightReserved() {
        if (!ModList.get().isLoaded("championscore")) return 0;
        try {
            // reservedHeight doubles as the resolved flag; a failed lookup leaves it null, so the
            // lookup repeats on the next call.
            if (reservedHeight == null) {
                Class<?> anchor = Class.forName("com.dbchampions.core.client.hud.HudLayout$Anchor");
                Class<?> layout = Class.forName("com.dbchampions.core.client.hud.HudLayout");
                reservedHeight = layout.getMethod("reserved", anchor);
                topRight = Enum.valueOf((Class<Enum>) anchor, "TOP_RIGHT");
            }
            // Any Number result is accepted and narrowed to int.
            return ((Number) reservedHeight.invoke(null, topRight)).intValue();
        } catch (ReflectiveOperationException unavailable) {
            return 0;
        }
    }

    /** Clears the reservations made during the previous frame and starts a new joint planning frame. */
    public static void beginFrame() {
        if (!available()) return;
        try {
            // Removes the reservations made since the previous beginFrame, keys dragonminez:hud:0
            // through dragonminez:hud:(previousCount-1).
            for (int i = 0; i < previousCount; i++) clear.invoke(null, "dragonminez:hud:" + i);
            previousCount = 0;
            // beginJoint is assigned only by plan's first lookup, so no joint frame is started
            // before plan has run once.
            if (beginJoint != null) beginJoint.invoke(null);
        } catch (ReflectiveOperationException unavailable) {
            // Dropping the handles makes the next available() resolve them again.
            reset();
        }
    }

    /** Publishes one DragonMineZ HUD area as a ChampionsCore reservation for the current frame. */
    public static void reserve(ChampionsPanelPolicy.Rect bounds) {
        if (bounds == null || !available()) return;
        try {
            // Float bounds become ints: left and top are floored, width and height are the ceiling
            // of the float extent with a minimum of 1. E.g. left 2.5 and right 10.2 give x 2 and
            // width ceil(7.7) = 8; a zero-width rectangle still reserves 1 pixel.
            int x = (int) Math.floor(bounds.left());
            int y = (int) Math.floor(bounds.top());
            Object value = rectConstructor.newInstance(x, y,
                    Math.max(1, (int) Math.ceil(bounds.right() - bounds.left())),
                    Math.max(1, (int) Math.ceil(bounds.bottom() - bounds.top())));
            // The key takes the current count and then increments it, so keys within one frame are
            // distinct and contiguous from 0.
            reserve.invoke(null, "dragonminez:hud:" + previousCount++, value);
        } catch (ReflectiveOperationException unavailable) {
            reset();
        }
    }

    private static boolean available() {
        if (!ModList.get().isLoaded("championscore")) return false;
        // A non-null reserve handle marks the core handles as resolved; a failed lookup leaves it
        // null, so the lookup repeats on each call.
        if (reserve != null) return true;
        try {
            Class<?> rect = Class.forName("com.dbchampions.core.client.ui.UiRect");
            Class<?> api = Class.forName("com.dbchampions.core.client.ChampionsClientHudApi");
            rectConstructor = rect.getConstructor(int.class, int.class, int.class, int.class);
            reserve = api.getMethod("reserve", String.class, rect);
            clear = api.getMethod("clearReservation", String.class);
            return true;
        } catch (ReflectiveOperationException unavailable) {
            reset();
            return false;
        }
    }

    /**
     * Clears only the core handles and the counter; with previousCount at 0, the next beginFrame
     * removes no keys.
     */
    private static void reset() {
        rectConstructor = null;
        clear = null;
        reserve = null;
        previousCount = 0;
    }
}
