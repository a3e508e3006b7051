/*
 * Reads and changes the text style of a visual entry that is already stored in
 * ChampionsVisualService, either for one player or server-wide. Setters accept only NONE,
 * NATIVE_SHADOW or OUTLINE, ignoring case and surrounding spaces, and replace the stored entry
 * with a copy that carries the parsed style. Getters report the style's enum name, or an empty
 * string when the arguments are invalid or no entry exists.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Text-style controls for existing visual effects. */
public final class ChampionsVisualTextStyleApi {
    private ChampionsVisualTextStyleApi() {
    }

    public static boolean setByName(String playerName, String id, String style) {
        // validTextStyle runs first, so " outline " is accepted, and any other word returns false
        // before TextStyle.parse sees it.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validTextStyle(style)) {
            return false;
        }
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        return old != null && ChampionsVisualService.updatePrivate(player,
                old.withTextStyle(ChampionsVisualData.TextStyle.parse(style)));
    }

    public static boolean setGlobal(String id, String style) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validTextStyle(style)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        return old != null && ChampionsVisualService.updateGlobal(server,
                old.withTextStyle(ChampionsVisualData.TextStyle.parse(style)));
    }

    public static String getByName(String playerName, String id) {
        if (!VisualApiSupport.valid(playerName, id)) {
            return "";
        }
        ChampionsVisualData value = ChampionsVisualService.privateValue(VisualApiSupport.player(playerName), id);
        // An empty string signals both bad arguments and a missing entry, so callers cannot tell
        // the two cases apart.
        return value == null ? "" : value.textStyle().name();
    }

    public static String getGlobal(String id) {
        if (!VisualApiSupport.validId(id)) {
            return "";
        }
        ChampionsVisualData value = ChampionsVisualService.globalValue(VisualApiSupport.server(), id);
        return value == null ? "" : value.textStyle().name();
    }
}
