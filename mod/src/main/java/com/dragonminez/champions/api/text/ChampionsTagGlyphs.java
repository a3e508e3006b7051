/*
 * Maps role ids to single-character glyph strings: byId normalizes the id and looks it up in a
 * fixed map, returning "" for anything unknown.
 */
package com.dragonminez.champions.api.text;

import java.util.Locale;
import java.util.Map;

public final class ChampionsTagGlyphs {

    public static final String MEMBER = "\uE100";
    public static final String FIGHTER = "\uE101";
    public static final String PATROLLER = "\uE102";
    public static final String KING_KAI = "\uE103";
    public static final String SUPREME_KAI = "\uE104";
    public static final String DESTROYER = "\uE105";
    public static final String ANGEL = "\uE106";
    public static final String HELPER = "\uE107";
    public static final String PARTNER = "\uE108";
    public static final String MOD = "\uE109";
    public static final String ADMIN = "\uE10A";
    public static final String OWNER = "\uE10B";

    /**
     * Map.ofEntries gives an immutable map and would fail class initialization on a duplicate key.
     */
    private static final Map<String, String> BY_ID = Map.ofEntries(
        Map.entry("member", MEMBER),
        Map.entry("fighter", FIGHTER),
        Map.entry("patroller", PATROLLER),
        Map.entry("king_kai", KING_KAI),
        Map.entry("supreme_kai", SUPREME_KAI),
        Map.entry("destroyer", DESTROYER),
        Map.entry("angel", ANGEL),
        Map.entry("helper", HELPER),
        Map.entry("partner", PARTNER),
        Map.entry("mod", MOD),
        Map.entry("admin", ADMIN),
        Map.entry("owner", OWNER)
    );

    private ChampionsTagGlyphs() {}

    /**
     * Only spaces become underscores, so " King Kai " becomes "king_kai" and matches KING_KAI,
     * while "king-kai" matches nothing and gives "".
     */
    public static String byId(String id) {
        if (id == null) return "";
        String normalized = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return BY_ID.getOrDefault(normalized, "");
    }
}
