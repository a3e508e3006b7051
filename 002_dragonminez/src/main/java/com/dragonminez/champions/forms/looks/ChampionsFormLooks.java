/*
 * Indexes a fixed table of per-race form appearance entries by a "gameRace/group/tier" key and
 * resolves story and android tiers to entries. It copies an entry's colors, aura, scaling and
 * optional mark onto a form config object. The static initializer builds the index once, rejecting
 * duplicate keys, and gathers mark textures that carry no color of their own. Story and android
 * lookups accept an entry only when its form name matches the progression list for that tier.
 * raceLooks folds the same story entries into legacy per-race appearance lists.
 */
package com.dragonminez.champions.forms.looks;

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

/** Leitura da tabela central e aplicação preservando identidade do modelo. */
public final class ChampionsFormLooks {
    private static final Map<String, Entry> BY_KEY;
    private static final Set<String> SKIN_MARKS;

    static {
        LinkedHashMap<String, Entry> byKey = new LinkedHashMap<>();
        HashSet<String> skin = new HashSet<>();
        for (Entry e : ChampionsFormLooksTable.ENTRIES) {
            // Map.put returns the previous value, so a second entry with the same key fails class
            // initialization instead of silently replacing the first.
            if (byKey.put(e.key(), e) != null) throw new IllegalStateException("forma repetida na tabela: " + e.key());
            // Textures collected here are what markFollowsSkin(form) checks a form's mark layer
            // against.
            if (e.markFollowsSkin()) skin.add(e.markTexture());
        }
        BY_KEY = Collections.unmodifiableMap(byKey);
        SKIN_MARKS = Collections.unmodifiableSet(skin);
    }

    private ChampionsFormLooks() {}

    public record Entry(
            String race, String gameRace, String group, String form, int tier, String customModel,
            String skin, String skin2, String skin3, String hair, String eyes, String accent,
            String aura, boolean lightnings, String lightningColor, int extraAuraLayer,
            String extraAuraColor, float width, float height, float depth, String hairType,
            String markTexture, String markSource, String markColor, String tintColor,
            double tintIntensity, float hornHeight) {
        /**
         * Text fields use an empty string to mean "no value", so they must not be null.
         */
        public boolean hasMark() { return !markTexture.isEmpty(); }
        /** Marca sem cor própria acompanha a cor da pele. */
        public boolean markFollowsSkin() { return hasMark() && markColor.isEmpty(); }
        /**
         * Entry ("human", "androidforms", tier 2) yields the key "human/androidforms/2".
         */
        public String key() { return ChampionsFormLooks.key(gameRace, group, tier); }
    }

    private static String key(String gameRace, String group, int tier) {
        return gameRace + "/" + group + "/" + tier;
    }

    public static List<Entry> all() { return ChampionsFormLooksTable.ENTRIES; }

    public static Entry get(String gameRace, String group, int tier) {
        // A null race or group returns null rather than building a key containing "null".
        return gameRace == null || group == null ? null : BY_KEY.get(key(gameRace, group, tier));
    }

    public static Entry story(String race, int tier) {
        List<String> paths = race == null ? null : ChampionsRacialProgression.PATHS.get(race);
        // Tiers are 1-based, so tier n reads path index n - 1; tier 0 or a tier past the list
        // returns null.
        if (paths == null || tier < 1 || tier > paths.size()) return null;
        // Each path string must contain a "/" to separate the group from the form name, or the
        // path[1] read below fails.
        String[] path = paths.get(tier - 1).split("/");
        Entry e = get(race, path[0], tier);
        // An entry found under the right key but with a different form name is rejected, so the
        // table and the progression list must agree.
        return e != null && e.form().equals(path[1]) ? e : null;
    }

    public static Entry android(int tier) {
        List<String> forms = ChampionsRacialProgression.ANDROID_FORMS;
        if (tier < 1 || tier > forms.size()) return null;
        Entry e = get("human", "androidforms", tier);
        // Android tiers always resolve under the human race and the androidforms group.
        return e != null && e.form().equals(forms.get(tier - 1)) ? e : null;
    }

    public static boolean applyStory(FormConfig.FormData form, String race, int tier) {
        Entry e = story(race, tier);
        // The form is left untouched and false returned when either the form or the resolved entry
        // is missing.
        if (form == null || e == null) return false;
        apply(form, e);
        return true;
    }

    public static boolean applyAndroid(FormConfig.FormData form, int tier) {
        Entry e = android(tier);
        if (form == null || e == null) return false;
        apply(form, e);
        return true;
    }

    public static void apply(FormConfig.FormData form, Entry e) {
        // Campo vazio mantém a cor atual; cores preenchidas substituem a existente.
        if (!e.skin().isEmpty())  form.setBodyColor1(e.skin());
        if (!e.skin2().isEmpty()) form.setBodyColor2(e.skin2());
        if (!e.skin3().isEmpty()) form.setBodyColor3(e.skin3());
        if (!e.hair().isEmpty()) form.setHairColor(e.hair());
        if (!e.eyes().isEmpty()) { form.setEye1Color(e.eyes()); form.setEye2Color(e.eyes()); }
        // Unlike the color fields above, the aura, lightning, tint and scaling fields are always
        // overwritten, even when the entry holds empty strings.
        form.setAuraColor(e.aura());
        form.setHasLightnings(e.lightnings());
        form.setLightningColor(e.lightningColor());
        form.setExtraAuraLayer(e.extraAuraLayer());
        form.setExtraAuraColor(e.extraAuraColor());
        form.setTintColor(e.tintColor());
        form.setTintIntensity(e.tintIntensity());
        // Scaling is passed as width, height, depth in that order.
        form.setModelScaling(new Float[]{e.width(), e.height(), e.depth()});
        if (!e.hairType().isEmpty()) form.setHairType(e.hairType());
        // A marca só é aplicada quando o modelo customizado coincide com o da entrada.
        if (e.hasMark() && modelMatches(form, e)) {
            form.setExtraFormLayer(e.markTexture());
            // An empty markColor is written as is, which markFollowsSkin(form) later reads as a
            // mark tinted with the skin.
            form.setExtraFormColor(e.markColor());
        }
    }

    public static boolean modelMatches(FormConfig.FormData form, Entry e) {
        // A null model counts as empty and is trimmed, so an entry with an empty customModel
        // matches forms that have no custom model.
        String model = form.getCustomModel() == null ? "" : form.getCustomModel().trim();
        return model.equalsIgnoreCase(e.customModel());
    }

    /** Mescla as aparências legadas com as entradas de história da tabela; campos vazios mantêm os valores antigos. */
    public static Map<String, List<ChampionsRaceAppearance.Look>> raceLooks(
            Map<String, List<ChampionsRaceAppearance.Look>> legacy) {
        LinkedHashMap<String, List<ChampionsRaceAppearance.Look>> out = new LinkedHashMap<>();
        legacy.forEach((race, looks) -> {
            ArrayList<ChampionsRaceAppearance.Look> merged = new ArrayList<>(looks.size());
            // Iteration follows the legacy list length; tiers with no matching story entry keep
            // the old look unchanged.
            for (int tier = 1; tier <= looks.size(); tier++) {
                ChampionsRaceAppearance.Look old = looks.get(tier - 1);
                Entry e = story(race, tier);
                // Accent and aura always come from the entry, while horn height is replaced only
                // when the entry's value is positive.
                merged.add(e == null ? old : new ChampionsRaceAppearance.Look(
                        e.skin().isEmpty() ? old.skin() : e.skin(),
                        e.accent(), e.aura(), e.eyes().isEmpty() ? old.eyes() : e.eyes(),
                        e.width(), e.height(), e.depth(),
                        e.hornHeight() > 0f ? e.hornHeight() : old.hornHeight()));
            }
            out.put(race, List.copyOf(merged));
        });
        return Map.copyOf(out);
    }

    public static boolean markFollowsSkin(FormConfig.FormData form) {
        if (form == null) return false;
        String color = form.getExtraFormColor();
        // True only when the form's mark has no color and its texture was registered as
        // skin-following from the table.
        return (color == null || color.isBlank()) && SKIN_MARKS.contains(form.getExtraFormLayer());
    }
}
