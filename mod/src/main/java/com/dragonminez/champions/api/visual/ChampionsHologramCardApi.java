/*
 * Builds hologram cards in two phases: a draft is started under an id, filled with an optional
 * header text and up to eight rows, styled, and then published as a HOLOGRAM ChampionsVisualData,
 * either at world coordinates or attached to an entity UUID. Drafts live in a shared concurrent
 * map keyed by id and capped at 256. Publishing does not remove a draft, so one draft can be
 * published several times until discardCard drops it. The update, exists, remove and clear calls
 * act on published visuals through ChampionsVisualService, not on drafts.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Declarative hologram cards with fixed rows and optional localized text.
 * At most eight rows are retained; longer values are clipped.
 */
public final class ChampionsHologramCardApi {
    /**
     * Only new ids count against the cap: with 256 drafts open, beginCard on a new id returns
     * false, while restarting an open id still succeeds.
     */
    private static final int MAX_DRAFTS = 256;
    private static final Map<String, Draft> DRAFTS = new ConcurrentHashMap<>();

    private ChampionsHologramCardApi() {}

    /**
     * An id that already has a draft gets a fresh empty Draft, which loses its earlier rows,
     * header text and style.
     */
    public static boolean beginCard(String id) {
        if (!VisualApiSupport.validId(id)) return false;
        if (!DRAFTS.containsKey(id) && DRAFTS.size() >= MAX_DRAFTS) return false;
        DRAFTS.put(id, new Draft());
        return true;
    }

    public static boolean discardCard(String id) {
        return id != null && DRAFTS.remove(id) != null;
    }

    static void clearDrafts() {
        DRAFTS.clear();
    }

    /**
     * Setters and add calls need beginCard to have run for the id, or they return false without
     * change. Each text is clipped to 256 characters, and a second call overwrites the header
     * instead of appending to it.
     */
    public static boolean setCardText(String id, String enUs, String ptBr, String frFr) {
        Draft draft = DRAFTS.get(id);
        if (draft == null || !VisualApiSupport.validId(id)
                || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr)
                || !VisualApiSupport.validText(frFr)) return false;
        draft.en = limit(enUs);
        draft.pt = limit(ptBr);
        draft.fr = limit(frFr);
        return true;
    }

    public static boolean addLine(String id, String textForEveryLanguage) {
        Draft draft = DRAFTS.get(id);
        // Eight is the row cap per draft, so the ninth add returns false and leaves the draft
        // unchanged; the same clipped text is stored for all three languages.
        if (draft == null || draft.lines.size() >= 8 || !VisualApiSupport.validText(textForEveryLanguage)) return false;
        String text = limit(textForEveryLanguage);
        draft.lines.add(new Line(text, text, text));
        return true;
    }

    public static boolean addLocalizedLine(String id, String enUs, String ptBr, String frFr) {
        Draft draft = DRAFTS.get(id);
        if (draft == null || draft.lines.size() >= 8
                || !VisualApiSupport.validText(enUs) || !VisualApiSupport.validText(ptBr) || !VisualApiSupport.validText(frFr)) return false;
        draft.lines.add(new Line(limit(enUs), limit(ptBr), limit(frFr)));
        return true;
    }

    /** Adds one stable label/value row in every supported language. */
    public static boolean addStat(String id, String labelForEveryLanguage, String valueForEveryLanguage) {
        // Label and value are each clipped and joined as "label: value", so label "Level" and
        // value "12" give the row "Level: 12". addLine then clips the joined row again and counts
        // it against the eight-row cap.
        if (!VisualApiSupport.validText(labelForEveryLanguage)
                || !VisualApiSupport.validText(valueForEveryLanguage)) return false;
        return addLine(id, limit(labelForEveryLanguage) + ": " + limit(valueForEveryLanguage));
    }

    public static boolean addLocalizedStat(String id, String enLabel, String ptLabel, String frLabel,
                                           String enValue, String ptValue, String frValue) {
        // All six strings must pass validText before any row is built; each language's row joins
        // that language's own label and value.
        if (!VisualApiSupport.validText(enLabel) || !VisualApiSupport.validText(ptLabel)
                || !VisualApiSupport.validText(frLabel) || !VisualApiSupport.validText(enValue)
                || !VisualApiSupport.validText(ptValue) || !VisualApiSupport.validText(frValue)) return false;
        return addLocalizedLine(id,
                limit(enLabel) + ": " + limit(enValue), limit(ptLabel) + ": " + limit(ptValue),
                limit(frLabel) + ": " + limit(frValue));
    }

    public static boolean setStyle(String id, int argb, double scale, int priority, boolean throughWalls) {
        Draft draft = DRAFTS.get(id);
        if (draft == null) return false;
        if (!VisualApiSupport.validScale(scale)) return false;
        draft.color = argb;
        draft.scale = (float) scale;
        // Priority is clamped into -100..100, so 250 becomes 100 and -300 becomes -100; the scale
        // check runs before any field is set, so a rejected call leaves the old style in place.
        draft.priority = Math.max(-100, Math.min(100, priority));
        draft.throughWalls = throughWalls;
        return true;
    }

    /**
     * Dimension, finite coordinates and duration are checked first; the result is what
     * ChampionsVisualService.showGlobal reports for the current server.
     */
    public static boolean publishCardGlobal(String id,
                                            String dimensionId, double x, double y, double z,
                                            int durationTicks, boolean persistent) {
        Draft draft = DRAFTS.get(id);
        if (draft == null || !VisualApiSupport.validDimension(dimensionId)
                || !VisualApiSupport.finiteCoordinates(x, y, z) || !VisualApiSupport.validDuration(durationTicks)) return false;
        ChampionsVisualData data = draft.build(id, dimensionId, x, y, z, durationTicks, persistent);
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), data);
    }

    /**
     * Instance cards are always built with persistent set to false, whatever the caller wants.
     */
    public static boolean publishCardInstance(String instanceId, String id,
                                              String dimensionId, double x, double y, double z, int durationTicks) {
        Draft draft = DRAFTS.get(id);
        if (draft == null
                || !VisualApiSupport.validId(instanceId)
                || !VisualApiSupport.validDimension(dimensionId)
                || !VisualApiSupport.finiteCoordinates(x, y, z)
                || !VisualApiSupport.validDuration(durationTicks)) return false;
        ChampionsVisualData data = draft.build(id, dimensionId, x, y, z, durationTicks, false);
        return ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId, data);
    }

    public static boolean publishCard(String id, String dimensionId, double x, double y, double z,
                                      int durationTicks, boolean persistent) {
        return publishCardGlobal(id, dimensionId, x, y, z, durationTicks, persistent);
    }

    /**
     * The UUID string is parsed by VisualApiSupport.uuid, and a null result returns false; the
     * card gets an empty dimension and zero coordinates from buildEntity.
     */
    public static boolean publishCardGlobal(String id, String attachedEntityUuid, int durationTicks, boolean persistent) {
        Draft draft = DRAFTS.get(id);
        if (draft == null || !VisualApiSupport.validId(id) || !VisualApiSupport.validDuration(durationTicks)) return false;
        UUID entity = VisualApiSupport.uuid(attachedEntityUuid);
        if (entity == null) return false;
        ChampionsVisualData data = draft.buildEntity(id, entity, durationTicks, persistent);
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), data);
    }

    public static boolean publishCardInstance(String instanceId, String id,
                                              String attachedEntityUuid, int durationTicks) {
        Draft draft = DRAFTS.get(id);
        UUID entity = VisualApiSupport.uuid(attachedEntityUuid);
        if (draft == null || entity == null || !VisualApiSupport.validId(instanceId)
                || !VisualApiSupport.validDuration(durationTicks)) return false;
        ChampionsVisualData data = draft.buildEntity(id, entity, durationTicks, false);
        return ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId, data);
    }

    /**
     * The card is shown only to the player resolved from playerName, with persistent fixed to
     * false; VisualApiSupport.valid checks the name and the id together.
     */
    public static boolean publishCardByName(String playerName, String id,
                                            String dimensionId, double x, double y, double z, int durationTicks) {
        Draft draft = DRAFTS.get(id);
        if (draft == null || !VisualApiSupport.valid(playerName, id)
                || !VisualApiSupport.validDimension(dimensionId) || !VisualApiSupport.finiteCoordinates(x, y, z)
                || !VisualApiSupport.validDuration(durationTicks)) return false;
        ChampionsVisualData data = draft.build(id, dimensionId, x, y, z, durationTicks, false);
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), data);
    }

    /**
     * Works on a private card that is already published: it fetches the player's current value for
     * the id and sends a copy made by withText, and returns false when no such card exists.
     */
    public static boolean updateByName(String playerName, String id, String textForEveryLanguage) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(textForEveryLanguage)) return false;
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        return old != null && ChampionsVisualService.updatePrivate(player, old.withText(textForEveryLanguage));
    }

    public static boolean updateLocalizedByName(String playerName, String id, String enUs, String ptBr, String frFr) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(enUs)
                || !VisualApiSupport.validText(ptBr) || !VisualApiSupport.validText(frFr)) return false;
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        return old != null && ChampionsVisualService.updatePrivate(player, old.withLocalizedTexts(enUs, ptBr, frFr));
    }

    /**
     * The global form reads the current value through globalValue on the server before it replaces
     * the text.
     */
    public static boolean updateGlobal(String id, String textForEveryLanguage) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(textForEveryLanguage)) return false;
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        return old != null && ChampionsVisualService.updateGlobal(server, old.withText(textForEveryLanguage));
    }

    public static boolean updateLocalizedGlobal(String id, String enUs, String ptBr, String frFr) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(enUs)
                || !VisualApiSupport.validText(ptBr) || !VisualApiSupport.validText(frFr)) return false;
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        return old != null && ChampionsVisualService.updateGlobal(server, old.withLocalizedTexts(enUs, ptBr, frFr));
    }

    public static boolean existsByName(String playerName, String id) {
        return VisualApiSupport.valid(playerName, id)
                && ChampionsVisualService.existsPrivate(VisualApiSupport.player(playerName), id);
    }

    public static boolean existsGlobal(String id) {
        return VisualApiSupport.validId(id) && ChampionsVisualService.existsGlobal(VisualApiSupport.server(), id);
    }

    public static boolean removeGlobal(String id) {
        return VisualApiSupport.validId(id) && ChampionsVisualService.removeGlobal(VisualApiSupport.server(), id);
    }

    public static boolean removeByName(String playerName, String id) {
        return VisualApiSupport.valid(playerName, id)
                && ChampionsVisualService.removePrivate(VisualApiSupport.player(playerName), id);
    }

    /**
     * Clears the player's published private visuals; the draft map is not touched.
     */
    public static void clearByName(String playerName) {
        ChampionsVisualService.clearPrivate(VisualApiSupport.player(playerName));
    }

    public static void clearGlobal() {
        ChampionsVisualService.clearGlobal(VisualApiSupport.server());
    }

    /**
     * Keeps the first 256 characters and turns null into an empty string, so a 300-character text
     * keeps characters 0..255.
     */
    private static String limit(String text) {
        return text == null ? "" : text.substring(0, Math.min(256, text.length()));
    }

    /**
     * Card state kept between beginCard and publishing; rows keep insertion order, which is the
     * order join uses.
     */
    private static final class Draft {
        private final ArrayList<Line> lines = new ArrayList<>();
        private String en = "";
        private String pt = "";
        private String fr = "";
        /**
         * Defaults used when setStyle is never called: this color, scale 1, priority 0 and
         * throughWalls false.
         */
        private int color = 0xCC0A1638;
        private float scale = 1.0F;
        private int priority;
        private boolean throughWalls;

        private ChampionsVisualData build(String id, String dimensionId, double x, double y, double z,
                                          int duration, boolean persistent) {
            return build(id, dimensionId, null, x, y, z, duration, persistent);
        }

        private ChampionsVisualData buildEntity(String id, UUID entity, int duration, boolean persistent) {
            return build(id, "", entity, 0, 0, 0, duration, persistent);
        }

        /**
         * Builds one text per language from the header and the rows, with the header on the first
         * line. Header "Boss" with rows "HP: 10" and "Lv: 3" gives "Boss\nHP: 10\nLv: 3", which is
         * three lines. If any language has more than eight lines the method returns null, so a
         * header plus eight rows, nine lines, does that.
         */
        private ChampionsVisualData build(String id, String dimensionId, UUID entity,
                                          double x, double y, double z, int duration, boolean persistent) {
            // 0 = en_us, 1 = pt_br, 2 = fr_fr
            String baseEn = compose(en, join(0));
            String basePt = compose(pt, join(1));
            String baseFr = compose(fr, join(2));
            if (lineCount(baseEn) > 8 || lineCount(basePt) > 8 || lineCount(baseFr) > 8) return null;
            // The English text is passed both as the main text and as the en_us text, next to the
            // pt_br and fr_fr texts.
            return VisualApiSupport.make(ChampionsVisualData.Kind.HOLOGRAM, id, baseEn, "", "", "",
                    dimensionId, entity, x, y, z, color, 0, 1, scale, duration, priority, throughWalls, false,
                    persistent, baseEn, basePt, baseFr);
        }

        /**
         * A blank header or blank body is dropped instead of leaving an empty line; only when both
         * are present are they joined by one newline.
         */
        private static String compose(String header, String body) {
            if (header == null || header.isBlank()) return body;
            if (body == null || body.isBlank()) return header;
            return header + '\n' + body;
        }

        private String join(int language) {
            return lines.stream().map(line -> line.value(language)).collect(Collectors.joining("\n"));
        }

        private static int lineCount(String text) {
            // Splits on any line break with limit -1, so trailing empty lines count: "a\nb" gives
            // 2, "a\n" also gives 2, and null or empty gives 0.
            return text == null || text.isEmpty() ? 0 : text.split("\\R", -1).length;
        }
    }

    private record Line(String enUs, String ptBr, String frFr) {
        /**
         * Index 1 selects pt_br and 2 selects fr_fr; 0 or any other index falls back to en_us.
         */
        private String value(int language) {
            return switch (language) {
                case 1 -> ptBr;
                case 2 -> frFr;
                default -> enUs;
            };
        }
    }
}
