/*
 * Resolves which look, meaning colors, scaling, aura, marks and display name, applies to a story
 * tier, an android tier or a tier-8 reward form, and copies it onto a FormConfig.FormData. Entries
 * come from ChampionsFormLooksTable, indexed once at class load by "gameRace/group/tier". For
 * races where ChampionsFormRedesign.ativo is true, the D19 table is asked first, and the legacy
 * table is the fallback. Every lookup returns null unless the stored form name equals the expected
 * one. raceLooks overlays resolved entries onto legacy race appearance lists, and SKIN_MARKS
 * records which mark textures take their color from the skin.
 */
package com.dragonminez.champions.forms.looks;

import com.dragonminez.champions.forms.ChampionsFormRedesign;
import com.dragonminez.champions.forms.ChampionsRaceAppearance;
import com.dragonminez.champions.forms.ChampionsRacialProgression;
import com.dragonminez.common.config.FormConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChampionsFormLooks {
    /**
     * Keyed by "gameRace/group/tier" and kept in table order; read-only after the static block.
     */
    private static final Map<String, Entry> BY_KEY;
    /**
     * Mark textures of legacy entries that have a mark but an empty markColor, so their color
     * comes from the skin.
     */
    private static final Set<String> SKIN_MARKS;

    static {
        var byKey = new LinkedHashMap<String, Entry>();
        var skin = new HashSet<String>();
        for (Entry e : ChampionsFormLooksTable.ENTRIES) {
            // A duplicate key fails class initialization, so each key maps to exactly one entry.
            if (byKey.put(e.key(), e) != null) {
                throw new IllegalStateException("forma repetida na tabela: " + e.key());
            }
            if (e.markFollowsSkin()) skin.add(e.markTexture());
        }
        BY_KEY = Collections.unmodifiableMap(byKey);
        SKIN_MARKS = Set.copyOf(skin);
    }

    private ChampionsFormLooks() {
    }

    /**
     * An empty string in skin, skin2, skin3, hair, eyes or hairType means apply keeps the form's
     * current value. An empty markColor means the mark follows the skin. Keys use gameRace, not
     * race.
     */
    public record Entry(
            String race, String gameRace, String group, String form, int tier,
            String customModel,
            String skin, String skin2, String skin3, String hair, String eyes, String accent, String aura,
            boolean lightnings, String lightningColor,
            int extraAuraLayer, String extraAuraColor,
            float width, float height, float depth,
            String hairType,
            String markTexture, String markSource, String markColor,
            String tintColor, double tintIntensity,
            float hornHeight
    ) {
        public boolean hasMark() {
            return !this.markTexture.isEmpty();
        }

        public boolean markFollowsSkin() {
            return this.hasMark() && this.markColor.isEmpty();
        }

        /**
         * For example, gameRace "namekian", group "superforms" and tier 5 give
         * "namekian/superforms/5".
         */
        public String key() {
            return ChampionsFormLooks.key(this.gameRace, this.group, this.tier);
        }
    }

    private static String key(String gameRace, String group, int tier) {
        return gameRace + "/" + group + "/" + tier;
    }

    public static List<Entry> all() {
        return ChampionsFormLooksTable.ENTRIES;
    }

    public static Entry get(String gameRace, String group, int tier) {
        // A null race or group returns null instead of building a key such as "null/...".
        return gameRace == null || group == null ? null : BY_KEY.get(key(gameRace, group, tier));
    }

    /**
     * PATHS lists "group/form" strings per race in tier order. Tier 3 reads index 2, the group
     * picks the table entry and the form must match. A D19 entry with a different form falls
     * through to the legacy check.
     */
    public static Entry story(String race, int tier) {
        var paths = race == null ? null : ChampionsRacialProgression.PATHS.get(race);
        if (paths == null || tier < 1 || tier > paths.size()) return null;
        var path = paths.get(tier - 1).split("/");
        if (ChampionsFormRedesign.ativo(race)) {
            var d = ChampionsFormLooksD19.get(race, path[0], tier);
            if (d != null && d.form().equals(path[1])) return d;
        }
        var e = get(race, path[0], tier);
        return e != null && e.form().equals(path[1]) ? e : null;
    }

    /**
     * Android looks are stored under "human/androidforms", and ANDROID_FORMS bounds the tier and
     * names the expected form.
     */
    public static Entry android(int tier) {
        var forms = ChampionsRacialProgression.ANDROID_FORMS;
        if (tier < 1 || tier > forms.size()) return null;
        var e = get("human", "androidforms", tier);
        return e != null && e.form().equals(forms.get(tier - 1)) ? e : null;
    }

    /**
     * Reward looks always sit at tier 8, and the form name decides whether the stored entry
     * applies.
     */
    public static Entry reward(String gameRace, String group, String form) {
        if (ChampionsFormRedesign.ativo(gameRace)) {
            var d = ChampionsFormLooksD19.get(gameRace, group, 8);
            if (d != null && d.form().equals(form)) return d;
        }
        var e = get(gameRace, group, 8);
        return e != null && e.form().equals(form) ? e : null;
    }

    /**
     * When no look resolves or form is null, it returns false and leaves the form untouched.
     */
    public static boolean applyStory(FormConfig.FormData form, String race, int tier) {
        var e = story(race, tier);
        if (form == null || e == null) return false;
        apply(form, e);
        return true;
    }

    public static boolean applyAndroid(FormConfig.FormData form, int tier) {
        var e = android(tier);
        if (form == null || e == null) return false;
        apply(form, e);
        return true;
    }

    /**
     * Colors, hair type and eyes only overwrite the form when non-empty. Aura, lightning, extra
     * aura, tint and scaling are always written, even when empty.
     */
    public static void apply(FormConfig.FormData form, Entry e) {
        if (!e.skin().isEmpty()) form.setBodyColor1(e.skin());
        if (!e.skin2().isEmpty()) form.setBodyColor2(e.skin2());
        if (!e.skin3().isEmpty()) form.setBodyColor3(e.skin3());
        if (!e.hair().isEmpty()) form.setHairColor(e.hair());
        if (!e.eyes().isEmpty()) {
            form.setEye1Color(e.eyes());
            form.setEye2Color(e.eyes());
        }
        form.setAuraColor(e.aura());
        form.setHasLightnings(e.lightnings());
        form.setLightningColor(e.lightningColor());
        form.setExtraAuraLayer(e.extraAuraLayer());
        form.setExtraAuraColor(e.extraAuraColor());
        form.setTintColor(e.tintColor());
        form.setTintIntensity(e.tintIntensity());
        // The scaling array order is width, height, depth.
        form.setModelScaling(new Float[]{e.width(), e.height(), e.depth()});
        if (!e.hairType().isEmpty()) form.setHairType(e.hairType());
        // so quando a tabela D19 e quem responde o look, o nome vem dela tambem
        if (ChampionsFormLooksD19.get(e.gameRace(), e.group(), e.tier()) == e) {
            var nome = ChampionsFormLooksD19.displayName(e.gameRace(), e.group(), e.tier());
            if (nome != null && !nome.isBlank()) form.setDisplayName(nome);
        }
        // The mark layer and color are written only when the form's model matches the entry's
        // model; otherwise the existing layer stays.
        if (e.hasMark() && modelMatches(form, e)) {
            form.setExtraFormLayer(e.markTexture());
            form.setExtraFormColor(e.markColor());
        }
    }

    public static boolean modelMatches(FormConfig.FormData form, Entry e) {
        // A null model counts as "", so an entry with an empty customModel matches forms without a
        // custom model.
        var model = form.getCustomModel() == null ? "" : form.getCustomModel().trim();
        return model.equalsIgnoreCase(e.customModel());
    }

    /**
     * Each race's legacy list is walked by position, with tier as index plus one. Accent and aura
     * always come from a resolved entry. Skin and eyes only replace the old values when non-empty,
     * and horn height only when above zero. Returned lists and the map are immutable.
     */
    public static Map<String, List<ChampionsRaceAppearance.Look>> raceLooks(
            Map<String, List<ChampionsRaceAppearance.Look>> legacy) {
        var out = new LinkedHashMap<String, List<ChampionsRaceAppearance.Look>>();
        legacy.forEach((race, looks) -> {
            var merged = new ArrayList<ChampionsRaceAppearance.Look>(looks.size());
            for (int tier = 1; tier <= looks.size(); tier++) {
                var old = looks.get(tier - 1);
                var e = story(race, tier);
                merged.add(e == null ? old : new ChampionsRaceAppearance.Look(
                        e.skin().isEmpty() ? old.skin() : e.skin(),
                        e.accent(), e.aura(),
                        e.eyes().isEmpty() ? old.eyes() : e.eyes(),
                        e.width(), e.height(), e.depth(),
                        e.hornHeight() > 0 ? e.hornHeight() : old.hornHeight()));
            }
            out.put(race, List.copyOf(merged));
        });
        return Map.copyOf(out);
    }

    /**
     * True only when the form has no mark color and its layer is one of the legacy skin-following
     * textures.
     */
    public static boolean markFollowsSkin(FormConfig.FormData form) {
        if (form == null) return false;
        var color = form.getExtraFormColor();
        // Set.copyOf rejects null lookups
        var layer = form.getExtraFormLayer();
        return (color == null || color.isBlank()) && layer != null && SKIN_MARKS.contains(layer);
    }
}
