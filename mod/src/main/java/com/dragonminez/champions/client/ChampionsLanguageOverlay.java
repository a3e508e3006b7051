/*
 * Answers from a fixed override map first and from a base language otherwise, while text direction
 * and visual ordering come from the base. Overlays never nest, because the constructor unwraps any
 * overlay down to its non-overlay base. The merged map is a snapshot taken at construction, so
 * later changes to the base's data are not reflected.
 */
package com.dragonminez.champions.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Champions-local string layer that overrides curated keys and delegates every other concern. */
public final class ChampionsLanguageOverlay extends Language {
    private final Language baseLanguage;
    private final String languageCode;
    private final Map<String, String> overrides;
    private final Map<String, String> merged;

    public ChampionsLanguageOverlay(Language baseLanguage, Map<String, String> overrides) {
        // The public constructor tags the overlay with code unknown.
        this(baseLanguage, overrides, "unknown");
    }

    @SuppressWarnings("deprecation")
    ChampionsLanguageOverlay(Language baseLanguage, Map<String, String> overrides, String languageCode) {
        this.baseLanguage = unwrap(baseLanguage);
        this.languageCode = languageCode;
        this.overrides = Map.copyOf(overrides);
        // Base entries go first, then overrides replace matching keys. Map.copyOf rejects null
        // keys or values.
        Map<String, String> all = new LinkedHashMap<>(this.baseLanguage.getLanguageData());
        all.putAll(this.overrides);
        this.merged = Map.copyOf(all);
    }

    /**
     * Follows base links until it reaches a non-overlay; null yields null.
     */
    static Language unwrap(Language language) {
        Language current = language;
        while (current instanceof ChampionsLanguageOverlay overlay) current = overlay.baseLanguage;
        return current;
    }

    public Language baseLanguage() {
        return baseLanguage;
    }
    String languageCode() {
        return languageCode;
    }
    Map<String, String> overrides() {
        return overrides;
    }

    @Override
    public String m_118919_(String key, String fallback) {
        // An override wins even for keys the base also defines.
        return overrides.containsKey(key) ? overrides.get(key) : baseLanguage.m_118919_(key, fallback);
    }

    @Override
    public boolean m_6722_(String key) {
        return overrides.containsKey(key) || baseLanguage.m_6722_(key);
    }

    @Override
    public boolean m_6627_() {
        return baseLanguage.m_6627_();
    }

    @SuppressWarnings("deprecation")
    @Override
    public FormattedCharSequence m_5536_(FormattedText text) {
        return baseLanguage.m_5536_(text);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Map<String, String> getLanguageData() {
        return merged;
    }
}
