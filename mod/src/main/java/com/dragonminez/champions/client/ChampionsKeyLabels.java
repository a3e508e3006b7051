/*
 * Turns a key mapping into a control hint from Champions translations, prefixed by its modifier
 * when one is set. When a needed translation is missing, it falls back to the mapping's own
 * display text.
 */
package com.dragonminez.champions.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.locale.Language;
import net.minecraftforge.client.settings.KeyModifier;

/** Builds localized control hints for key mappings. */
public final class ChampionsKeyLabels {
    private ChampionsKeyLabels() {
    }

    public static String label(KeyMapping mapping) {
        return translate(
                mapping.getKey().m_84874_(),
                mapping.m_90863_().getString(),
                mapping.getKeyModifier(),
                Language.m_128107_()
        );
    }
    static String translate(String key, String fallback, Language language) {
        return translate(key, fallback, KeyModifier.NONE, language);
    }

    /**
     * Key name k is looked up as gui.dragonminez.k. With a modifier the result is "<modifier> +
     * <key>". A missing modifier translation returns the fallback rather than the bare key.
     */
    static String translate(String key, String fallback, KeyModifier modifier, Language language) {
        String scoped = "gui.dragonminez." + key;
        if (!language.m_6722_(scoped)) {
            return fallback;
        }
        String modifierKey = switch (modifier) {
            case NONE -> null;
            case SHIFT -> "gui.dragonminez.key.modifier.shift";
            case CONTROL -> "gui.dragonminez.key.modifier.control";
            case ALT -> "gui.dragonminez.key.modifier.alt";
        };
        if (modifierKey == null) {
            return language.m_6834_(scoped);
        }
        if (!language.m_6722_(modifierKey)) {
            return fallback;
        }
        return language.m_6834_(modifierKey) + " + " + language.m_6834_(scoped);
    }
}
