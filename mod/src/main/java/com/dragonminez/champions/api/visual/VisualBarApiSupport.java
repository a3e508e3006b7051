/*
 * Static helpers that validate bar requests and forward them to ChampionsVisualService for three
 * audiences: one player, a named instance, or the whole server. Each show variant checks its
 * inputs first and returns false without touching the service if any check fails. It then builds a
 * ChampionsVisualData through VisualApiSupport.make, passing neutral defaults for the fields a bar
 * does not use. The update methods depend on an earlier show: they read the stored entry under the
 * same key and only change its value and max, so an unknown key yields false. Exists, remove and
 * clear forward directly without local validation.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

final class VisualBarApiSupport {
    private VisualBarApiSupport() {
    }

    /**
     * Builds a private bar for one player. The countdown flag is carried as the string
     * "countdown", or as empty when false, in the same argument slot every show variant uses. The
     * result is whatever showPrivate reports for the resolved player.
     */
    static boolean show(String player, ChampionsVisualData.Kind kind, String key, String text,
                        float value, float max, int color, int durationTicks, boolean countdown) {
        if (!VisualApiSupport.valid(player, key) || !VisualApiSupport.validText(text)
                || !VisualApiSupport.validDuration(durationTicks) || !validValues(value, max)) {
            return false;
        }
        ChampionsVisualData data = VisualApiSupport.make(kind, key, "", text, countdown ? "countdown" : "", "", "", null,
                0.0D, 0.0D, 0.0D, color, value, max, 1.0F, durationTicks, 0, false, false, false, "", "", "");
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(player), data);
    }

    /**
     * Same as show, but enUs fills both the main text slot and the first of the three trailing
     * localized slots. All three translations must pass validText, or nothing is sent.
     */
    static boolean showLocalized(String player, ChampionsVisualData.Kind kind, String key, String enUs, String ptBr,
                                 String frFr, float value, float max, int color, int durationTicks, boolean countdown) {
        if (!VisualApiSupport.valid(player, key) || !VisualApiSupport.validText(enUs)
                || !VisualApiSupport.validText(ptBr) || !VisualApiSupport.validText(frFr)
                || !VisualApiSupport.validDuration(durationTicks) || !validValues(value, max)) {
            return false;
        }
        ChampionsVisualData data = VisualApiSupport.make(kind, key, "", enUs, countdown ? "countdown" : "", "", "", null,
                0.0D, 0.0D, 0.0D, color, value, max, 1.0F, durationTicks, 0, false, false, false, enUs, ptBr, frFr);
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(player), data);
    }

    /**
     * Convenience overload that always passes countdown as false.
     */
    static boolean showGlobal(ChampionsVisualData.Kind kind, String key, String text,
                              float value, float max, int color, int durationTicks) {
        return showGlobal(kind, key, text, value, max, color, durationTicks, false);
    }

    /**
     * Both the instance id and the key are checked with validId. The player check used by show
     * does not apply, since no player is involved.
     */
    static boolean showInstance(String instanceId, ChampionsVisualData.Kind kind, String key, String text,
                                float value, float max, int color, int durationTicks, boolean countdown) {
        if (!VisualApiSupport.validId(instanceId) || !VisualApiSupport.validId(key) || !VisualApiSupport.validText(text)
                || !VisualApiSupport.validDuration(durationTicks) || !validValues(value, max)) {
            return false;
        }
        ChampionsVisualData data = VisualApiSupport.make(kind, key, "", text, countdown ? "countdown" : "", "", "", null,
                0.0D, 0.0D, 0.0D, color, value, max, 1.0F, durationTicks, 0, false, false, false, "", "", "");
        return ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId, data);
    }

    static boolean showGlobal(ChampionsVisualData.Kind kind, String key, String text,
                              float value, float max, int color, int durationTicks, boolean countdown) {
        if (!VisualApiSupport.validId(key) || !VisualApiSupport.validText(text)
                || !VisualApiSupport.validDuration(durationTicks) || !validValues(value, max)) {
            return false;
        }
        ChampionsVisualData data = VisualApiSupport.make(kind, key, "", text, countdown ? "countdown" : "", "", "", null,
                0.0D, 0.0D, 0.0D, color, value, max, 1.0F, durationTicks, 0, false, false, false, "", "", "");
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), data);
    }

    static boolean showLocalizedGlobal(ChampionsVisualData.Kind kind, String key, String enUs, String ptBr,
                                       String frFr, float value, float max, int color, int durationTicks, boolean countdown) {
        if (!VisualApiSupport.validId(key) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr) || !VisualApiSupport.validDuration(durationTicks) || !validValues(value, max)) {
            return false;
        }
        ChampionsVisualData data = VisualApiSupport.make(kind, key, "", enUs, countdown ? "countdown" : "", "", "", null,
                0.0D, 0.0D, 0.0D, color, value, max, 1.0F, durationTicks, 0, false, false, false, enUs, ptBr, frFr);
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), data);
    }

    /**
     * Refuses values outside validValues before any lookup. If no private entry exists for this
     * player and key, the && short-circuits, so updatePrivate is never called and the result is
     * false.
     */
    static boolean update(String player, String key, float value, float max) {
        if (!VisualApiSupport.valid(player, key) || !validValues(value, max)) {
            return false;
        }
        ServerPlayer target = VisualApiSupport.player(player);
        ChampionsVisualData current = ChampionsVisualService.privateValue(target, key);
        return current != null && ChampionsVisualService.updatePrivate(target, current.withValues(value, max));
    }

    /**
     * Server-wide counterpart of update. It needs an existing global entry under the key and
     * otherwise returns false.
     */
    static boolean updateGlobal(String key, float value, float max) {
        if (!VisualApiSupport.validId(key) || !validValues(value, max)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData current = ChampionsVisualService.globalValue(server, key);
        return current != null && ChampionsVisualService.updateGlobal(server, current.withValues(value, max));
    }

    /**
     * Forwards directly; unlike the show and update methods, player and key are not validated
     * here.
     */
    static boolean exists(String player, String key) {
        return ChampionsVisualService.existsPrivate(VisualApiSupport.player(player), key);
    }

    static boolean existsGlobal(String key) {
        return ChampionsVisualService.existsGlobal(VisualApiSupport.server(), key);
    }

    static boolean remove(String player, String key) {
        return ChampionsVisualService.removePrivate(VisualApiSupport.player(player), key);
    }

    static boolean removeGlobal(String key) {
        return ChampionsVisualService.removeGlobal(VisualApiSupport.server(), key);
    }

    static void clear(String player) {
        ChampionsVisualService.clearPrivate(VisualApiSupport.player(player));
    }

    static void clearGlobal() {
        ChampionsVisualService.clearGlobal(VisualApiSupport.server());
    }

    /**
     * Requires finite numbers with max strictly positive and 0 <= value <= max. For example, value
     * 5 with max 10 passes, while max 0, value 11 with max 10, or a NaN value are all rejected.
     */
    private static boolean validValues(float value, float max) {
        return Float.isFinite(value) && Float.isFinite(max) && max > 0.0F && value >= 0.0F && value <= max;
    }
}
