/*
 * Builds ALERT-kind visual records from script arguments and hands them to ChampionsVisualService
 * for one named player, for the whole server (global) or for an instance. Every show and update
 * first runs the VisualApiSupport checks and returns false without touching the service when any
 * check fails. Updates read the stored record and write a replacement, so an update fails when no
 * alert with that id was shown before. Removal, existence checks and clears pass straight through
 * to the service.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ChampionsAlertApi {
    private ChampionsAlertApi() {}

    /**
     * Passes text before title into make, the reverse of the parameter order. The zero, one and
     * false arguments are identical in every show method of this class, so only the id, texts,
     * colour and duration differ between alerts.
     */
    public static boolean showByName(String playerName, String id, String title, String text, int color, int durationTicks) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(title)
                || !VisualApiSupport.validText(text) || !VisualApiSupport.validDuration(durationTicks)) return false;
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), VisualApiSupport.make(
                ChampionsVisualData.Kind.ALERT, id, text, title, "", "", "", null, 0, 0, 0, color,
                0, 1, 1, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * The English text also fills the main text slot and the title stays empty, so a reader of the
     * main text alone still gets the English string.
     */
    public static boolean showLocalizedByName(String playerName, String id, String enUs, String ptBr, String frFr,
                                              int color, int durationTicks) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(enUs)
                || !VisualApiSupport.validText(ptBr) || !VisualApiSupport.validText(frFr)
                || !VisualApiSupport.validDuration(durationTicks)) return false;
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), VisualApiSupport.make(
                ChampionsVisualData.Kind.ALERT, id, enUs, "", "", "", "", null, 0, 0, 0, color,
                0, 1, 1, durationTicks, 0, false, false, false, enUs, ptBr, frFr));
    }

    public static boolean showGlobal(String id, String title, String text, int color, int durationTicks) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(text)
                || !VisualApiSupport.validDuration(durationTicks)) return false;
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), VisualApiSupport.make(
                ChampionsVisualData.Kind.ALERT, id, text, title, "", "", "", null, 0, 0, 0, color,
                0, 1, 1, durationTicks, 0, false, false, false, "", "", ""));
    }

    /**
     * instanceId goes through the same id check as the alert id before the service routes the
     * record to that instance.
     */
    public static boolean showInstance(String instanceId, String id, String title, String text, int color, int durationTicks) {
        if (!VisualApiSupport.validId(instanceId) || !VisualApiSupport.validId(id) || !VisualApiSupport.validText(title)
                || !VisualApiSupport.validText(text) || !VisualApiSupport.validDuration(durationTicks)) return false;
        return ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId, VisualApiSupport.make(
                ChampionsVisualData.Kind.ALERT, id, text, title, "", "", "", null, 0, 0, 0, color,
                0, 1, 1, durationTicks, 0, false, false, false, "", "", ""));
    }

    public static boolean showLocalizedGlobal(String id, String enUs, String ptBr, String frFr, int color, int durationTicks) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr) || !VisualApiSupport.validDuration(durationTicks)) return false;
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), VisualApiSupport.make(
                ChampionsVisualData.Kind.ALERT, id, enUs, "", "", "", "", null, 0, 0, 0, color,
                0, 1, 1, durationTicks, 0, false, false, false, enUs, ptBr, frFr));
    }

    /**
     * Copies every field of the stored record except text and title, so colour, duration,
     * expiresAt and priority stay as they were. When privateValue finds nothing the method returns
     * false instead of creating an alert.
     */
    public static boolean updateByName(String playerName, String id, String title, String text) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(text)) return false;
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        if (old == null) return false;
        return ChampionsVisualService.updatePrivate(player, new ChampionsVisualData(old.id(), old.kind(), text, title, old.subtitle(), old.icon(), old.dimension(), old.entity(), old.x(), old.y(), old.z(), old.color(), old.value(), old.maximum(), old.scale(), old.durationTicks(), old.expiresAt(), old.priority(), old.throughWalls(), old.shrink(), old.persistent(), old.enUs(), old.ptBr(), old.frFr(), old.textStyle()));
    }

    /**
     * Uses the same lookup as updateByName, but only the three locale texts change, through
     * withLocalizedTexts. The short-circuit && skips updatePrivate when no record exists.
     */
    public static boolean updateLocalizedByName(String playerName, String id, String enUs, String ptBr, String frFr) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr)) return false;
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        return old != null && ChampionsVisualService.updatePrivate(player, old.withLocalizedTexts(enUs, ptBr, frFr));
    }

    /**
     * Global counterpart of updateByName: the record is read from the server-wide store with
     * globalValue and written back with every field except text and title unchanged.
     */
    public static boolean updateGlobal(String id, String title, String text) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(text)) return false;
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        if (old == null) return false;
        return ChampionsVisualService.updateGlobal(server, new ChampionsVisualData(old.id(), old.kind(), text, title, old.subtitle(), old.icon(), old.dimension(), old.entity(), old.x(), old.y(), old.z(), old.color(), old.value(), old.maximum(), old.scale(), old.durationTicks(), old.expiresAt(), old.priority(), old.throughWalls(), old.shrink(), old.persistent(), old.enUs(), old.ptBr(), old.frFr(), old.textStyle()));
    }

    public static boolean updateLocalizedGlobal(String id, String enUs, String ptBr, String frFr) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr)) return false;
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        return old != null && ChampionsVisualService.updateGlobal(server, old.withLocalizedTexts(enUs, ptBr, frFr));
    }

    public static boolean existsByName(String playerName, String id) {
        return VisualApiSupport.valid(playerName, id) && ChampionsVisualService.existsPrivate(VisualApiSupport.player(playerName), id);
    }
    public static boolean existsGlobal(String id) {
        return VisualApiSupport.validId(id) && ChampionsVisualService.existsGlobal(VisualApiSupport.server(), id);
    }
    /**
     * A validation failure returns false before the service is asked to remove anything.
     */
    public static boolean removeByName(String playerName, String id) {
        return VisualApiSupport.valid(playerName, id) && ChampionsVisualService.removePrivate(VisualApiSupport.player(playerName), id);
    }
    public static boolean removeGlobal(String id) {
        return VisualApiSupport.validId(id) && ChampionsVisualService.removeGlobal(VisualApiSupport.server(), id);
    }
    /**
     * Unlike the other per-player methods, the name goes to VisualApiSupport.player without the
     * valid check.
     */
    public static void clearByName(String playerName) { ChampionsVisualService.clearPrivate(VisualApiSupport.player(playerName)); }
    public static void clearGlobal() { ChampionsVisualService.clearGlobal(VisualApiSupport.server()); }
}
