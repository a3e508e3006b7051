package com.dragonminez.client.util;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Texto que pode ser uma chave de tradução ou texto simples: a chave que a língua conhece é
 * traduzida; a chave desconhecida fica legível pela sua última parte ("dmz.quest.the_saiyan_saga"
 * vira "The Saiyan Saga"); o resto aparece como está.
 */
public final class LocalizationUtil {
    private LocalizationUtil() {
    }

    public static String localizedOrReadableText(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String text = raw.trim();
        if (I18n.m_118936_(text)) {
            return I18n.m_118938_(text);
        }
        return looksLikeKey(text) ? readable(text) : text;
    }

    public static Component localizedOrReadable(String raw) {
        return Component.m_237113_(localizedOrReadableText(raw));
    }

    /** A dotted lowercase id with no spaces, such as "gui.dragonminez.title". */
    static boolean looksLikeKey(String text) {
        return text.indexOf('.') > 0 && text.indexOf(' ') < 0 && text.equals(text.toLowerCase(Locale.ROOT))
                && !text.endsWith(".");
    }

    /** The last part of a key, underscores as spaces, each word capitalised. */
    static String readable(String key) {
        String last = key.substring(key.lastIndexOf('.') + 1).replace('_', ' ').trim();
        StringBuilder out = new StringBuilder();
        for (String word : last.split(" +")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
