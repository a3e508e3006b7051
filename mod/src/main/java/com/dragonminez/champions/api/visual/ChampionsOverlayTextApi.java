package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Simple, lightweight HUD text.
 */
public final class ChampionsOverlayTextApi {
    /** Cannot be instantiated. */
    private ChampionsOverlayTextApi() { }

    /**
     * Shows a private text overlay.
     *
     * @param playerName online player name
     * @param id stable visual identifier
     * @param text rendered text
     * @param x normalized horizontal position
     * @param y normalized vertical position
     * @param color ARGB tint
     * @param scale visual scale
     * @param durationTicks visibility duration, or 0
     * @return true when the text is applied
     */
    public static boolean showByName(String playerName, String id, String text, double x, double y, int color,
            double scale, int durationTicks) {
        // Both x and y must pass the normalized-position check. All checks run before the player
        // lookup.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(text)
                || !VisualApiSupport.validNormalized(x) || !VisualApiSupport.validNormalized(y)
                || !VisualApiSupport.validScale(scale) || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // The entity is null because the text sits at a screen position rather than on an entity.
        // z is unused and stays 0, and through-walls is always false for HUD text.
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName),
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERLAY_TEXT, id, text, "", "", "", "", null, x, y, 0.0, color,
                        0.0F, 1.0F, (float) scale, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * Shows a private localized text overlay.
     *
     * @param playerName online player name
     * @param id stable visual identifier
     * @param enUs English text
     * @param ptBr Portuguese text
     * @param frFr French text
     * @param x normalized horizontal position
     * @param y normalized vertical position
     * @param color ARGB tint
     * @param scale visual scale
     * @param durationTicks visibility duration, or 0
     * @return true when the text is applied
     */
    public static boolean showLocalizedByName(String playerName, String id, String enUs, String ptBr, String frFr,
            double x, double y, int color, double scale, int durationTicks) {
        // Each language text is checked on its own, and one failure rejects the call.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(enUs)
                || !VisualApiSupport.validText(ptBr) || !VisualApiSupport.validText(frFr)
                || !VisualApiSupport.validNormalized(x) || !VisualApiSupport.validNormalized(y)
                || !VisualApiSupport.validScale(scale) || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // The English text is also put in the plain text slot, so it is present there alongside
        // the three localized slots.
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName),
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERLAY_TEXT, id, enUs, "", "", "", "", null, x, y, 0.0, color,
                        0.0F, 1.0F, (float) scale, durationTicks, 0, false, false, false, enUs, ptBr, frFr));
    }

    /**
     * Shows a global text overlay.
     *
     * @param id stable visual identifier
     * @param text rendered text
     * @param x normalized horizontal position
     * @param y normalized vertical position
     * @param color ARGB tint
     * @param scale visual scale
     * @param durationTicks visibility duration, or 0
     * @return true when the text is applied
     */
    public static boolean showGlobal(String id, String text, double x, double y, int color, double scale,
            int durationTicks) {
        // These are the same checks as showByName, with the id checked alone because no player is
        // involved.
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(text) || !VisualApiSupport.validNormalized(x)
                || !VisualApiSupport.validNormalized(y) || !VisualApiSupport.validScale(scale)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(),
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERLAY_TEXT, id, text, "", "", "", "", null, x, y, 0.0, color,
                        0.0F, 1.0F, (float) scale, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * Shows an instance-scoped text overlay.
     *
     * @param instanceId owning instance identifier
     * @param id stable visual identifier
     * @param text rendered text
     * @param x normalized horizontal position
     * @param y normalized vertical position
     * @param color ARGB tint
     * @param scale visual scale
     * @param durationTicks visibility duration, or 0
     * @return true when the text is applied
     */
    public static boolean showInstance(String instanceId, String id, String text, double x, double y, int color,
            double scale, int durationTicks) {
        // Both the instance id and the visual id must pass the id check before anything is built.
        if (!VisualApiSupport.validId(instanceId) || !VisualApiSupport.validId(id) || !VisualApiSupport.validText(text)
                || !VisualApiSupport.validNormalized(x) || !VisualApiSupport.validNormalized(y)
                || !VisualApiSupport.validScale(scale) || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        return ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId,
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERLAY_TEXT, id, text, "", "", "", "", null, x, y, 0.0, color,
                        0.0F, 1.0F, (float) scale, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * Shows a global localized text overlay.
     *
     * @param id stable visual identifier
     * @param enUs English text
     * @param ptBr Portuguese text
     * @param frFr French text
     * @param x normalized horizontal position
     * @param y normalized vertical position
     * @param color ARGB tint
     * @param scale visual scale
     * @param durationTicks visibility duration, or 0
     * @return true when the text is applied
     */
    public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr, double x, double y,
            int color, double scale, int durationTicks) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr) || !VisualApiSupport.validNormalized(x)
                || !VisualApiSupport.validNormalized(y) || !VisualApiSupport.validScale(scale)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // As in showLocalizedByName, English fills the plain text slot as well as its own
        // localized slot.
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(),
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERLAY_TEXT, id, enUs, "", "", "", "", null, x, y, 0.0, color,
                        0.0F, 1.0F, (float) scale, durationTicks, 0, false, false, false, enUs, ptBr, frFr));
    }

    /**
     * Updates a private text overlay.
     *
     * @param playerName online player name
     * @param id stable visual identifier
     * @param text replacement text
     * @return true when updated
     */
    public static boolean updateByName(String playerName, String id, String text) {
        // Only the new text is checked. Position, color, scale and timing are not re-validated.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(text)) {
            return false;
        }
        ServerPlayer player = VisualApiSupport.player(playerName);
        // If no private visual has this id, the call returns false. Update never creates an entry.
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        // The replacement is derived from the stored entry through withText rather than built from
        // scratch.
        return old != null && ChampionsVisualService.updatePrivate(player, old.withText(text));
    }

    /**
     * Updates a private localized text overlay.
     *
     * @param playerName online player name
     * @param id stable visual identifier
     * @param enUs replacement English text
     * @param ptBr replacement Portuguese text
     * @param frFr replacement French text
     * @return true when updated
     */
    public static boolean updateLocalizedByName(String playerName, String id, String enUs, String ptBr, String frFr) {
        // All three replacement texts must pass the check, so one bad language rejects the whole
        // update.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr)) {
            return false;
        }
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        // The three language texts are replaced on whatever entry is stored under this id,
        // including one first shown without localization.
        return old != null && ChampionsVisualService.updatePrivate(player, old.withLocalizedTexts(enUs, ptBr, frFr));
    }

    /**
     * Updates a global text overlay.
     *
     * @param id stable visual identifier
     * @param text replacement text
     * @return true when updated
     */
    public static boolean updateGlobal(String id, String text) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(text)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        // This works like updateByName, but reads from and writes to the global store.
        return old != null && ChampionsVisualService.updateGlobal(server, old.withText(text));
    }

    /**
     * Updates a global localized text overlay.
     *
     * @param id stable visual identifier
     * @param enUs replacement English text
     * @param ptBr replacement Portuguese text
     * @param frFr replacement French text
     * @return true when updated
     */
    public static boolean updateLocalizedGlobal(String id, String enUs, String ptBr, String frFr) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        // This works like updateLocalizedByName, applied to the global entry.
        return old != null && ChampionsVisualService.updateGlobal(server, old.withLocalizedTexts(enUs, ptBr, frFr));
    }

    /** Checks whether a private text exists. @param playerName name @param id id @return true when active */
    public static boolean existsByName(String playerName, String id) {
        // There is no validation here or in the remove and clear methods below. Input goes
        // straight to the service.
        return ChampionsVisualService.existsPrivate(VisualApiSupport.player(playerName), id);
    }

    /** Checks whether a global text exists. @param id id @return true when active */
    public static boolean existsGlobal(String id) {
        return ChampionsVisualService.existsGlobal(VisualApiSupport.server(), id);
    }

    /** Removes a private text. @param playerName name @param id id @return true when removed */
    public static boolean removeByName(String playerName, String id) {
        return ChampionsVisualService.removePrivate(VisualApiSupport.player(playerName), id);
    }

    /** Removes a global text. @param id id @return true when removed */
    public static boolean removeGlobal(String id) {
        return ChampionsVisualService.removeGlobal(VisualApiSupport.server(), id);
    }

    /** Clears visuals for one player. @param playerName name */
    public static void clearByName(String playerName) {
        // No kind is passed, so this clears every private visual of the player, whatever its kind.
        ChampionsVisualService.clearPrivate(VisualApiSupport.player(playerName));
    }

    /** Clears every global visual. */
    public static void clearGlobal() {
        // This removes global visuals of every kind, not just overlay text.
        ChampionsVisualService.clearGlobal(VisualApiSupport.server());
    }
}
