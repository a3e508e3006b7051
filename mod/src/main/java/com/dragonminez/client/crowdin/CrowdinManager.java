package com.dragonminez.client.crowdin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Inert stub: live translations are disabled and no language data is ever provided. */
public final class CrowdinManager {

    private CrowdinManager() {
    }

    public static void fetchLanguage(String minecraftLanguage) {
    }

    public static boolean isLiveTranslationsEnabled() {
        return false;
    }

    public static void clearCache() {
    }

    public static String getCachedLangCode() {
        return "";
    }

    /**
     * Returns a new empty stream on every call, so each caller can read and close its own without
     * affecting others.
     */
    public static InputStream getStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    public static boolean hasData() {
        return false;
    }
}
