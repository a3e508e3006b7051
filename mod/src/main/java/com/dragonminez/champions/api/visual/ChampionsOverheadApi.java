package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Overhead Text API. */
public final class ChampionsOverheadApi {
    /** Cannot be instantiated. */
    private ChampionsOverheadApi() { }

    /**
     * Shows private overhead text to an online player.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param entityUuid target entity UUID
     * @param title text
     * @param subtitle optional subtitle
     * @param icon optional icon
     * @param color ARGB tint
     * @param scale overlay scale
     * @param durationTicks visibility duration, or 0
     * @param throughWalls render through blocks when supported
     * @return true when applied
     */
    public static boolean showByName(String playerName, String id, String entityUuid, String title, String subtitle,
            String icon, int color, double scale, int durationTicks, boolean throughWalls) {
        // All arguments are checked before the entity UUID is parsed or the player is looked up,
        // so a rejected call changes no visual state. The icon goes through the two-argument text
        // check with 128, a different bound from the one title and subtitle use.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(title)
                || !VisualApiSupport.validText(subtitle) || !VisualApiSupport.validText(icon, 128)
                || !VisualApiSupport.validScale(scale) || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // An entity UUID that does not parse gives null, and the call returns false. An overhead
        // is only ever attached to an entity, never to a bare position.
        UUID entity = VisualApiSupport.uuid(entityUuid);
        if (entity == null) {
            return false;
        }
        // Position stays at 0, 0, 0 and value/maximum at 0 and 1 because the text follows the
        // entity. The scale is narrowed from double to float here. The three localized slots stay
        // empty, so the plain title and subtitle are what is shown.
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName),
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERHEAD, id, "", title, subtitle, icon, "", entity,
                        0.0, 0.0, 0.0, color, 0.0F, 1.0F, (float) scale, durationTicks, 0, throughWalls, false, false, "", "", ""));
    }

    /**
     * Shows global overhead text.
     *
     * @param id visual identifier
     * @param entityUuid target entity UUID
     * @param title text
     * @param subtitle optional subtitle
     * @param icon optional icon
     * @param color ARGB tint
     * @param scale overlay scale
     * @param durationTicks visibility duration, or 0
     * @param throughWalls render through blocks when supported
     * @return true when applied
     */
    public static boolean showGlobal(String id, String entityUuid, String title, String subtitle, String icon,
            int color, double scale, int durationTicks, boolean throughWalls) {
        // These are the same checks as showByName, with the id checked on its own because there is
        // no player name.
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(subtitle)
                || !VisualApiSupport.validText(icon, 128) || !VisualApiSupport.validScale(scale)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // An unparsable UUID rejects the call before the server is fetched.
        UUID entity = VisualApiSupport.uuid(entityUuid);
        if (entity == null) {
            return false;
        }
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(),
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERHEAD, id, "", title, subtitle, icon, "", entity,
                        0.0, 0.0, 0.0, color, 0.0F, 1.0F, (float) scale, durationTicks, 0, throughWalls, false, false, "", "", ""));
    }

    /**
     * Shows instance-scoped overhead text.
     *
     * @param instanceId instance identifier
     * @param id visual identifier
     * @param entityUuid target entity UUID
     * @param title text
     * @param subtitle optional subtitle
     * @param icon optional icon
     * @param color ARGB tint
     * @param scale overlay scale
     * @param durationTicks visibility duration, or 0
     * @param throughWalls render through blocks when supported
     * @return true when applied
     */
    public static boolean showInstance(String instanceId, String id, String entityUuid, String title, String subtitle,
            String icon, int color, double scale, int durationTicks, boolean throughWalls) {
        // Both the instance id and the visual id must pass the id check.
        if (!VisualApiSupport.validId(instanceId) || !VisualApiSupport.validId(id) || !VisualApiSupport.validText(title)
                || !VisualApiSupport.validText(subtitle) || !VisualApiSupport.validText(icon, 128)
                || !VisualApiSupport.validScale(scale) || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // The && short-circuits, so an unparsable UUID returns false without reaching the service.
        UUID entity = VisualApiSupport.uuid(entityUuid);
        return entity != null && ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId,
                VisualApiSupport.make(ChampionsVisualData.Kind.OVERHEAD, id, "", title, subtitle, icon, "", entity,
                        0.0, 0.0, 0.0, color, 0.0F, 1.0F, (float) scale, durationTicks, 0, throughWalls, false, false, "", "", ""));
    }

    /**
     * Shows localized private overhead text.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param entityUuid target entity UUID
     * @param enTitle English text
     * @param ptTitle Portuguese text
     * @param frTitle French text
     * @param enSubtitle optional English subtitle
     * @param ptSubtitle optional Portuguese subtitle
     * @param frSubtitle optional French subtitle
     * @param icon optional icon
     * @param color ARGB tint
     * @param scale overlay scale
     * @param durationTicks visibility duration, or 0
     * @param throughWalls render through blocks when supported
     * @return true when applied
     */
    public static boolean showLocalizedByName(String playerName, String id, String entityUuid, String enTitle,
            String ptTitle, String frTitle, String enSubtitle, String ptSubtitle, String frSubtitle, String icon,
            int color, double scale, int durationTicks, boolean throughWalls) {
        // Each of the six localized strings must pass the text check, so one bad language rejects
        // the whole call.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(enTitle)
                || !VisualApiSupport.validText(ptTitle) || !VisualApiSupport.validText(frTitle)
                || !VisualApiSupport.validText(enSubtitle) || !VisualApiSupport.validText(ptSubtitle)
                || !VisualApiSupport.validText(frSubtitle) || !VisualApiSupport.validText(icon, 128)
                || !VisualApiSupport.validScale(scale) || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        UUID entity = VisualApiSupport.uuid(entityUuid);
        if (entity == null) {
            return false;
        }
        // The plain title and subtitle are left empty here, and each language gets its own
        // composed string. The icon is kept in its own field and is also prefixed into each text.
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), VisualApiSupport.make(ChampionsVisualData.Kind.OVERHEAD, id, "", "", "", icon,
                "", entity, 0.0, 0.0, 0.0, color, 0.0F, 1.0F, (float) scale, durationTicks, 0, throughWalls,
                false, false, composeLocalized(icon, enTitle, enSubtitle), composeLocalized(icon, ptTitle, ptSubtitle), composeLocalized(icon, frTitle, frSubtitle)));
    }

    /**
     * Shows localized global overhead text.
     *
     * @param id visual identifier
     * @param entityUuid target entity UUID
     * @param enTitle English text
     * @param ptTitle Portuguese text
     * @param frTitle French text
     * @param enSubtitle optional English subtitle
     * @param ptSubtitle optional Portuguese subtitle
     * @param frSubtitle optional French subtitle
     * @param icon optional icon
     * @param color ARGB tint
     * @param scale overlay scale
     * @param durationTicks visibility duration, or 0
     * @param throughWalls render through blocks when supported
     * @return true when applied
     */
    public static boolean showLocalizedGlobal(String id, String entityUuid, String enTitle, String ptTitle,
            String frTitle, String enSubtitle, String ptSubtitle, String frSubtitle, String icon, int color,
            double scale, int durationTicks, boolean throughWalls) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(enTitle) || !VisualApiSupport.validText(ptTitle)
                || !VisualApiSupport.validText(frTitle) || !VisualApiSupport.validText(enSubtitle)
                || !VisualApiSupport.validText(ptSubtitle) || !VisualApiSupport.validText(frSubtitle)
                || !VisualApiSupport.validText(icon, 128) || !VisualApiSupport.validScale(scale)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        UUID entity = VisualApiSupport.uuid(entityUuid);
        if (entity == null) {
            return false;
        }
        // This is the same layout as showLocalizedByName, sent through the global store instead of
        // to one player.
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), VisualApiSupport.make(ChampionsVisualData.Kind.OVERHEAD, id, "", "", "", icon,
                "", entity, 0.0, 0.0, 0.0, color, 0.0F, 1.0F, (float) scale, durationTicks, 0, throughWalls,
                false, false, composeLocalized(icon, enTitle, enSubtitle), composeLocalized(icon, ptTitle, ptSubtitle), composeLocalized(icon, frTitle, frSubtitle)));
    }

    /**
     * Updates private overhead text.
     *
     * @param playerName player name
     * @param id visual identifier
     * @param title replacement text
     * @param subtitle replacement subtitle
     * @return true when updated
     */
    public static boolean updateByName(String playerName, String id, String title, String subtitle) {
        // Only title and subtitle are validated, because the stored visual supplies every other
        // field.
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(subtitle)) {
            return false;
        }
        ServerPlayer player = VisualApiSupport.player(playerName);
        // A missing entry means there is nothing to update. This method never creates one.
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        if (old == null) {
            return false;
        }
        // Every other field is copied, including expiresAt, so an update does not extend how long
        // the text stays. The localized slots are carried over as they were, so on a visual made
        // by a localized show the per-language texts are not rebuilt from the new title. The
        // stored kind is not checked, so any visual under this id gets the new title and subtitle.
        return ChampionsVisualService.updatePrivate(player, new ChampionsVisualData(
                old.id(), old.kind(), old.text(), title, subtitle, old.icon(), old.dimension(), old.entity(),
                old.x(), old.y(), old.z(), old.color(), old.value(), old.maximum(), old.scale(),
                old.durationTicks(), old.expiresAt(), old.priority(), old.throughWalls(), old.shrink(), old.persistent(),
                old.enUs(), old.ptBr(), old.frFr(), old.textStyle()));
    }

    /**
     * Updates global overhead text.
     *
     * @param id visual identifier
     * @param title replacement text
     * @param subtitle replacement subtitle
     * @return true when updated
     */
    public static boolean updateGlobal(String id, String title, String subtitle) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(title) || !VisualApiSupport.validText(subtitle)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        if (old == null) {
            return false;
        }
        // This is the same copy as updateByName. expiresAt and the localized slots are kept
        // unchanged.
        return ChampionsVisualService.updateGlobal(server, new ChampionsVisualData(
                old.id(), old.kind(), old.text(), title, subtitle, old.icon(), old.dimension(), old.entity(),
                old.x(), old.y(), old.z(), old.color(), old.value(), old.maximum(), old.scale(),
                old.durationTicks(), old.expiresAt(), old.priority(), old.throughWalls(), old.shrink(), old.persistent(),
                old.enUs(), old.ptBr(), old.frFr(), old.textStyle()));
    }

    /**
     * Composes fallback multiline text for a localized overhead.
     *
     * @param icon optional icon
     * @param title title lines
     * @param subtitle optional subtitle
     * @return fallback text
     */
    private static String composeLocalized(String icon, String title, String subtitle) {
        // Example: icon "X", title "Boss" and subtitle "Phase 2" give "X Boss\nPhase 2". A null or
        // blank icon gives "Boss\nPhase 2".
        String first = icon == null || icon.isBlank() ? title : icon + " " + title;
        // A null or blank subtitle drops the newline, so icon "X" and title "Boss" give just "X
        // Boss".
        return subtitle == null || subtitle.isBlank() ? first : first + "\n" + subtitle;
    }

    /**
     * Checks whether private overhead text exists.
     *
     * @param playerName player name
     * @param id visual id
     * @return true when active
     */
    public static boolean existsByName(String playerName, String id) {
        // There is no validation here or in the remove and clear methods below. Name and id go
        // straight to the service, which decides what null or unknown input does.
        return ChampionsVisualService.existsPrivate(VisualApiSupport.player(playerName), id);
    }

    /**
     * Checks whether global overhead text exists.
     *
     * @param id visual id
     * @return true when active
     */
    public static boolean existsGlobal(String id) {
        return ChampionsVisualService.existsGlobal(VisualApiSupport.server(), id);
    }

    /**
     * Removes private overhead text.
     *
     * @param playerName player name
     * @param id visual id
     * @return true when removed
     */
    public static boolean removeByName(String playerName, String id) {
        return ChampionsVisualService.removePrivate(VisualApiSupport.player(playerName), id);
    }

    /**
     * Removes global overhead text.
     *
     * @param id visual id
     * @return true when removed
     */
    public static boolean removeGlobal(String id) {
        return ChampionsVisualService.removeGlobal(VisualApiSupport.server(), id);
    }

    /**
     * Clears visuals for one player.
     *
     * @param playerName player name
     */
    public static void clearByName(String playerName) {
        // No kind is passed, so this clears every private visual of the player, not only
        // overheads.
        ChampionsVisualService.clearPrivate(VisualApiSupport.player(playerName));
    }

    /** Clears every global visual. */
    public static void clearGlobal() {
        // No kind is passed, so this removes global visuals of every kind.
        ChampionsVisualService.clearGlobal(VisualApiSupport.server());
    }
}
