/*
 * Collects, for each HUD style, the screen-space rectangles that HUD elements occupy and forwards
 * each one to ChampionsCoreHudLayoutBridge.reserve. Only beginFrame clears them, so rectangles
 * pile up across frames unless it runs before each frame's reports. The visible and all methods
 * read the rectangles back.
 */
package com.dragonminez.client.gui.hud;

import com.dragonminez.champions.client.ChampionsCoreHudLayoutBridge;
import com.dragonminez.client.events.ChampionsPanelPolicy;
import com.dragonminez.common.config.HudStyle;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Vector4f;

public final class ChampionsHudBounds {
    private static final EnumMap<HudStyle, List<ChampionsPanelPolicy.Rect>> VISIBLE = new EnumMap<>(HudStyle.class);

    private ChampionsHudBounds() {
    }

    public static void beginFrame() {
        VISIBLE.clear();
    }

    public static List<ChampionsPanelPolicy.Rect> visible(HudStyle style) {
        return List.copyOf(VISIBLE.getOrDefault(style, List.of()));
    }

    public static List<ChampionsPanelPolicy.Rect> all() {
        return VISIBLE.values().stream().flatMap(List::stream).toList();
    }

    /**
     * Both corners pass through the current pose matrix and are reordered with min and max, so a
     * scaled or flipped pose still gives left ≤ right and top ≤ bottom. For example, with a
     * translate of (10, 5) and a scale of 2, the box (0, 9, 198, 74) becomes (10, 23) to (406,
     * 171).
     */
    public static void report(HudStyle style, GuiGraphics guiGraphics, float x, float y, float width, float height) {
        var matrix = guiGraphics.pose().last().pose();
        var first = matrix.transform(new Vector4f(x, y, 0.0F, 1.0F));
        var last = matrix.transform(new Vector4f(x + width, y + height, 0.0F, 1.0F));
        var rect = new ChampionsPanelPolicy.Rect(Math.min(first.x, last.x), Math.min(first.y, last.y),
                        Math.max(first.x, last.x), Math.max(first.y, last.y));
        VISIBLE.computeIfAbsent(style, ignored -> new ArrayList<>()).add(rect);
        ChampionsCoreHudLayoutBridge.reserve(rect);
    }
}
