/*
 * Server-side entry points for STATUS_HUD entries in ChampionsVisualService: a titled widget with
 * an item string and a stack count, shown to one player, to everyone, or to an instance. Show
 * methods check their arguments through VisualApiSupport and then build the entry with make,
 * writing the stack count three times: as the text, as the value, and as a maximum of at least 1.
 * The localized variants also store English, Brazilian Portuguese and French strings, using the
 * English one as the title. Update methods look up the stored entry and rebuild it with new counts
 * and a new duration, so they fail for ids that were never shown.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Create, update and remove status HUD widgets.
 */
public final class ChampionsStatusHudApi {
    private ChampionsStatusHudApi() {
    }

    /**
     * Returns false for a negative stack count, a title over 256 characters, an item over 128
     * characters, or either one containing a NUL character. An empty title or item is accepted.
     */
    public static boolean showByName(String playerName, String id, String title, String item, int stacks,
                                     int durationTicks) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(title)
                || !VisualApiSupport.validText(item, 128)
                || stacks < 0
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // Example: stacks 0 stores text "0", value 0 and maximum 1, which keeps the maximum above
        // zero, while stacks 5 gives "5", 5 and 5. The three trailing language strings stay empty
        // here.
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), VisualApiSupport.make(
                ChampionsVisualData.Kind.STATUS_HUD, id, Integer.toString(Math.max(0, stacks)), title, "", item, "",
                null, 0.0D, 0.0D, 0.0D, 0xFFFFFFFF, (float) Math.max(0, stacks),
                (float) Math.max(1, stacks), 1F, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * Each language string is checked separately against the 256-character limit, and en doubles
     * as the plain title for the entry.
     */
    public static boolean showLocalizedByName(String playerName, String id, String en, String ptBr, String frFr,
                                              String item, int stacks, int durationTicks) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(en)
                || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr) || !VisualApiSupport.validText(item, 128)
                || stacks < 0 || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // Negative stacks were already refused, so value equals stacks here. The int is widened to
        // float for the value and maximum parameters.
        int value = Math.max(0, stacks);
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), VisualApiSupport.make(
                ChampionsVisualData.Kind.STATUS_HUD, id, Integer.toString(value), en, "", item, "", null, 0.0D, 0.0D,
                0.0D, 0xFFFFFFFF, value, Math.max(1, value), 1F, durationTicks, 0, false, false, false, en, ptBr, frFr));
    }

    public static boolean showGlobal(String id, String title, String item, int stacks, int durationTicks) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(title)
                || !VisualApiSupport.validText(item, 128)
                || stacks < 0
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        int value = Math.max(0, stacks);
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), VisualApiSupport.make(
                ChampionsVisualData.Kind.STATUS_HUD, id, Integer.toString(value), title, "", item, "", null, 0.0D,
                0.0D, 0.0D, 0xFFFFFFFF, value, Math.max(1, value), 1F, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * instanceId is checked against the same namespaced pattern as the entry id, so an instance id
     * such as "dragonminez:arena" is required. The instance lookup itself happens inside
     * ChampionsVisualService.showInstance.
     */
    public static boolean showInstance(String instanceId, String id, String title, String item, int stacks,
                                       int durationTicks) {
        if (!VisualApiSupport.validId(instanceId) || !VisualApiSupport.validId(id)
                || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(item, 128)
                || stacks < 0 || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        int value = Math.max(0, stacks);
        return ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId,
                VisualApiSupport.make(ChampionsVisualData.Kind.STATUS_HUD, id, Integer.toString(value), title, "",
                        item, "", null, 0.0D, 0.0D, 0.0D, 0xFFFFFFFF, value, Math.max(1, value), 1F,
                        durationTicks, 0, false, false, false, "", "", ""));
    }

    public static boolean showLocalizedGlobal(String id, String en, String ptBr, String frFr, String item,
                                              int stacks, int durationTicks) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(en) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr) || !VisualApiSupport.validText(item, 128)
                || stacks < 0 || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        int value = Math.max(0, stacks);
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), VisualApiSupport.make(
                ChampionsVisualData.Kind.STATUS_HUD, id, Integer.toString(value), en, "", item, "", null,
                0.0D, 0.0D, 0.0D, 0xFFFFFFFF, value, Math.max(1, value), 1F, durationTicks, 0, false, false,
                false, en, ptBr, frFr));
    }

    /**
     * Looks up the stored entry and rebuilds it through withValues and withExpiry. For example,
     * stacks 3 with durationTicks 200 passes value 3, maximum 3 and 200 ticks. If privateValue
     * finds nothing under this id, the method returns false without calling updatePrivate.
     */
    public static boolean updateByName(String playerName, String id, int stacks, int durationTicks) {
        if (!VisualApiSupport.valid(playerName, id) || stacks < 0
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        return old != null && ChampionsVisualService.updatePrivate(player,
                old.withValues(stacks, Math.max(1, stacks)).withExpiry(durationTicks));
    }

    /**
     * Works like updateByName but against the server-wide store. Stacks 0 passes maximum 1,
     * matching what the show methods store.
     */
    public static boolean updateGlobal(String id, int stacks, int durationTicks) {
        if (!VisualApiSupport.validId(id) || stacks < 0
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        return old != null && ChampionsVisualService.updateGlobal(server,
                old.withValues(stacks, Math.max(1, stacks)).withExpiry(durationTicks));
    }

    /**
     * The exists, remove and clear methods hand their arguments directly to ChampionsVisualService
     * and do no checks of their own.
     */
    public static boolean existsByName(String playerName, String id) {
        return ChampionsVisualService.existsPrivate(VisualApiSupport.player(playerName), id);
    }

    public static boolean existsGlobal(String id) {
        return ChampionsVisualService.existsGlobal(VisualApiSupport.server(), id);
    }

    public static boolean removeByName(String playerName, String id) {
        return ChampionsVisualService.removePrivate(VisualApiSupport.player(playerName), id);
    }

    public static boolean removeGlobal(String id) {
        return ChampionsVisualService.removeGlobal(VisualApiSupport.server(), id);
    }

    public static void clearByName(String playerName) {
        ChampionsVisualService.clearPrivate(VisualApiSupport.player(playerName));
    }

    public static void clearGlobal() {
        ChampionsVisualService.clearGlobal(VisualApiSupport.server());
    }
}
