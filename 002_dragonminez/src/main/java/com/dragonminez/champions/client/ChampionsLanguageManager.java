/*
 * Keeps each client's choice among the supported Champions languages and layers that language's
 * curated strings over the active vanilla language. initialize reads the saved preference once and
 * installs the overlay, and onVanillaLanguageReload must be called with each newly loaded vanilla
 * language so the overlay sits on top of it again. selectAndReload installs a new overlay and
 * confirms it through a sentinel key. Only then does it commit, save, sync and notify, and it
 * rolls everything back on a runtime failure. The base language, overlay and translation cache are
 * changed only while holding the class lock.
 */
package com.dragonminez.champions.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.champions.api.language.ChampionsLanguageClientExtensions;
import com.dragonminez.common.network.C2S.ChampionsLanguageSelectC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.mixin.client.ChampionsLanguageI18nAccessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

/** Client-only preference and reload boundary for Champions' curated language catalog. */
public final class ChampionsLanguageManager {
    public static final List<String> SUPPORTED = ChampionsLanguagePreference.supportedLanguages();
    private static final String FILE_NAME = "dragonminez-champions-language.properties";
    /**
     * Normalized code of the active choice. It starts as en_us and is set by load,
     * followVanillaLanguage, a verified selection or a rollback.
     */
    private static volatile String selectedCode = "en_us";
    /**
     * True once a choice was verified or was read as true from the saved file. While false, the
     * choice follows the vanilla language on each reload.
     */
    private static volatile boolean configured;
    private static volatile boolean loaded;
    /**
     * Null after a successful selection, otherwise unsupported, sentinel or resource. Kept in
     * memory only, since save does not write it.
     */
    private static volatile String lastReloadError;
    /**
     * The vanilla language beneath the overlay, always stored unwrapped so that overlays never
     * stack on one another.
     */
    private static volatile Language baseLanguage;
    /**
     * The overlay last made global, or null after a failed install. installOverlayLocked uses it
     * to skip rebuilding when nothing changed.
     */
    private static volatile ChampionsLanguageOverlay installedOverlay;
    /**
     * Parsed overrides per normalized code. It is a plain HashMap, touched only in
     * installOverlayLocked under the class lock.
     */
    private static final Map<String, Map<String, String>> TRANSLATION_CACHE = new HashMap<>();
    /**
     * Set by initialize. Until then load falls back to the vanilla language and save writes
     * nothing.
     */
    private static Path preferencePath;

    private ChampionsLanguageManager() {
    }

    /**
     * Double-checked on the volatile loaded flag, so only the first call with a non-null client
     * reads the file. Setting loaded before the nested onVanillaLanguageReload stops that call
     * from re-entering initialize. The lock is reentrant, so the nested call can take it again.
     */
    public static void initialize(Minecraft client) {
        if (loaded || client == null) return;
        synchronized (ChampionsLanguageManager.class) {
            if (loaded) return;
            preferencePath = client.f_91069_.toPath().resolve("config").resolve(FILE_NAME);
            load();
            loaded = true;
            onVanillaLanguageReload(Language.m_128107_());
        }
    }

    public static String selectedCode() {
        return selectedCode;
    }

    public static boolean isConfigured() {
        return configured;
    }

    public static String lastReloadError() {
        return lastReloadError;
    }

    /** Reinstalls the Champions overlay on top of a reloaded vanilla language. */
    public static void onVanillaLanguageReload(Language vanillaLanguage) {
        if (vanillaLanguage == null) return;
        // A reload that arrives before initialization triggers it instead. initialize already
        // layers the overlay on the current language, so the rest is skipped once loaded is set.
        if (!loaded && Minecraft.m_91087_() != null) {
            initialize(Minecraft.m_91087_());
            if (loaded) return;
        }
        synchronized (ChampionsLanguageManager.class) {
            // Unwrapping means a caller passing an existing overlay still gets a new overlay over
            // plain vanilla data.
            baseLanguage = ChampionsLanguageOverlay.unwrap(vanillaLanguage);
            // Without an explicit choice, the selection tracks vanilla. For example, switching
            // vanilla to a Spanish variant selects es_es.
            if (loaded && !configured) followVanillaLanguage();
            try {
                installOverlayLocked(selectedCode);
            } catch (RuntimeException exception) {
                // Clearing installedOverlay forces the next install to rebuild rather than reuse a
                // stale overlay.
                installedOverlay = null;
                LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not apply {} after vanilla reload: {}",
                        selectedCode, exception.getMessage());
            }
        }
    }

    /**
     * A match means translations currently resolve through that code's strings, because the marker
     * key's text differs per language.
     */
    public static boolean sentinelMatches(String code) {
        return expectedSentinel(code).equals(sentinelValue());
    }

    /**
     * Any normalized code other than the three listed expects the English marker.
     */
    public static String expectedSentinel(String code) {
        return switch (ChampionsLanguagePreference.normalize(code)) {
            case "pt_br" -> "CHAMPIONS_PT";
            case "fr_fr" -> "CHAMPIONS_FR";
            case "es_es" -> "CHAMPIONS_ES";
            default -> "CHAMPIONS_EN";
        };
    }

    public static String sentinelValue() {
        return Component.m_237115_("gui.dragonminez.language.active_code").getString();
    }

    /**
     * Raw JSON of the selected code's dragonminez file, read through the same mod-file, classpath
     * and empty-object fallback chain.
     */
    public static byte[] selectedLanguageJson() {
        return languageBytes(selectedCode);
    }

    public static void selectAndReload(String code, Runnable afterReload) {
        selectAndReload(code, afterReload, ignored -> {});
    }

    public static void selectAndReload(String code, Runnable afterReload, Consumer<String> onFailure) {
        selectAndReload(code, afterReload, onFailure, true);
    }

    /**
     * Under the lock, snapshots state, installs and verifies, then commits, saves, syncs and runs
     * callbacks. A RuntimeException in any of these steps, including one from a listener or
     * afterReload, restores the snapshot. It is reported as sentinel for a marker mismatch and as
     * resource otherwise.
     */
    private static void selectAndReload(String code, Runnable afterReload, Consumer<String> onFailure, boolean syncToServer) {
        String normalized = ChampionsLanguagePreference.normalize(code);
        // Rejected before any state or language is touched.
        if (!ChampionsLanguagePreference.isSupported(normalized)) {
            failSelection(normalized, "unsupported", onFailure);
            return;
        }
        var client = Minecraft.m_91087_();
        initialize(client);
        synchronized (ChampionsLanguageManager.class) {
            String previousCode = selectedCode;
            boolean previousConfigured = configured;
            Language previousBase = baseLanguage;
            ChampionsLanguageOverlay previousOverlay = installedOverlay;
            try {
                // Selection can run before any reload supplied a base, so the current global
                // language serves as the base.
                if (baseLanguage == null) baseLanguage = Language.m_128107_();
                // Install the overlay first so the sentinel check reads the new language.
                installOverlayLocked(normalized);
                String expected = expectedSentinel(normalized);
                String actual = sentinelValue();
                LogUtil.debug(Env.CLIENT, "[DMZ-LANGUAGE] code={} sentinel expected={} actual={}",
                        normalized, expected, actual);
                // The catch block tells a marker mismatch from other failures by this exception
                // message.
                if (!expected.equals(actual)) throw new IllegalStateException("sentinel");
                selectedCode = normalized;
                configured = true;
                lastReloadError = null;
                save();
                if (syncToServer) sendToServer();
                ChampionsLanguageClientExtensions.notifyLanguageChanged(normalized);
                if (afterReload != null) afterReload.run();
            } catch (RuntimeException exception) {
                selectedCode = previousCode;
                configured = previousConfigured;
                baseLanguage = previousBase;
                installedOverlay = previousOverlay;
                // installOverlayLocked may already have replaced the global language, so the prior
                // language is reinstalled explicitly.
                restoreLanguageLocked(previousBase, previousOverlay);
                String failure = "sentinel".equals(exception.getMessage()) ? "sentinel" : "resource";
                lastReloadError = failure;
                // Rewrites the file with the restored values, not the rejected code.
                save();
                LogUtil.warn(Env.CLIENT,
                        "[DMZ-LANGUAGE] Selection code={} sentinel expected={} actual={} cause={}",
                        normalized, expectedSentinel(normalized), sentinelValue(), exception.toString());
                if (onFailure != null) onFailure.accept(failure);
            }
        }
    }

    private static void failSelection(String code, String reason, Consumer<String> onFailure) {
        lastReloadError = reason;
        LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Selection rejected code={} cause={}", code, reason);
        if (onFailure != null) onFailure.accept(reason);
    }

    /**
     * Caller must hold the class lock. The existing overlay is reused only if it has the same base
     * and code and is still the global language. Otherwise it builds a new overlay from the cached
     * overrides, refuses an empty set, and sets the overlay as both the global and the I18n
     * language.
     */
    private static void installOverlayLocked(String code) {
        baseLanguage = ChampionsLanguageOverlay.unwrap(baseLanguage == null ? Language.m_128107_() : baseLanguage);
        String normalized = ChampionsLanguagePreference.normalize(code);
        if (installedOverlay != null
                && installedOverlay.baseLanguage() == baseLanguage
                && normalized.equals(installedOverlay.languageCode())
                && Language.m_128107_() == installedOverlay) {
            ChampionsLanguageI18nAccessor.champions$setLanguage(installedOverlay);
            return;
        }
        // computeIfAbsent stores nothing when loadTranslations throws, so a broken resource is
        // retried later. An empty map is stored, though, so that code then fails at once without
        // rereading.
        Map<String, String> overrides = TRANSLATION_CACHE.computeIfAbsent(normalized, ignored -> loadTranslations(normalized));
        if (overrides.isEmpty()) throw new IllegalStateException("empty resource");
        ChampionsLanguageOverlay overlay = new ChampionsLanguageOverlay(baseLanguage, overrides, normalized);
        Language.m_128114_(overlay);
        ChampionsLanguageI18nAccessor.champions$setLanguage(overlay);
        installedOverlay = overlay;
        LogUtil.debug(Env.CLIENT, "[DMZ-LANGUAGE] Installed code={} layerDepth=1 entries={}",
                normalized, overrides.size());
    }

    private static void restoreLanguageLocked(Language previousBase, ChampionsLanguageOverlay previousOverlay) {
        // The prior overlay is rebuilt from its overrides over the unwrapped base. With neither a
        // base nor an overlay, unwrap yields null and nothing is restored.
        Language canonicalBase = ChampionsLanguageOverlay.unwrap(previousBase != null ? previousBase : previousOverlay);
        Language restore = previousOverlay != null
                ? new ChampionsLanguageOverlay(canonicalBase, previousOverlay.overrides(), previousOverlay.languageCode())
                : canonicalBase;
        if (restore == null) return;
        Language.m_128114_(restore);
        ChampionsLanguageI18nAccessor.champions$setLanguage(restore);
        installedOverlay = restore instanceof ChampionsLanguageOverlay overlay ? overlay : null;
    }

    /**
     * Merges the three namespaces in order, so a key defined in several keeps the last value:
     * championscore over dbcchampions over dragonminez. A read or parse error becomes an
     * IllegalStateException naming the namespace, which selection reports as resource.
     */
    private static Map<String, String> loadTranslations(String code) {
        Map<String, String> translations = new LinkedHashMap<>();
        for (String namespace : List.of("dragonminez", "dbcchampions", "championscore")) {
            byte[] bytes = languageBytes(code, namespace);
            try (InputStream input = new ByteArrayInputStream(bytes)) {
                Language.m_128108_(input, translations::put);
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("invalid resource " + namespace, exception);
            }
        }
        return Map.copyOf(translations);
    }

    private static byte[] languageBytes(String code) {
        return languageBytes(code, "dragonminez");
    }

    /**
     * Tries the owning mod's file, then the classpath, then an empty JSON object that yields no
     * entries. Read errors are logged and fall through to the next source.
     */
    private static byte[] languageBytes(String code, String namespace) {
        String normalized = ChampionsLanguagePreference.normalize(code);
        String pathName = "assets/" + namespace + "/lang/" + normalized + ".json";
        try {
            // dbcchampions files are looked up in the dragonminez mod file, since only
            // championscore maps to its own owner.
            IModFileInfo activeMod = ModList.get().getModFileById(resourceOwnerForNamespace(namespace));
            if (activeMod != null) {
                Path resource = activeMod.getFile().findResource("assets", namespace, "lang", normalized + ".json");
                if (resource != null && Files.isRegularFile(resource)) return Files.readAllBytes(resource);
            }
        } catch (RuntimeException | IOException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not read active mod resource {}: {}",
                    pathName, exception.getMessage());
        }

        try (InputStream input = ChampionsLanguageManager.class.getResourceAsStream("/" + pathName)) {
            if (input != null) return input.readAllBytes();
        } catch (IOException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not read fallback resource {}: {}",
                    pathName, exception.getMessage());
        }
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    static String resourceOwnerForNamespace(String namespace) {
        return "championscore".equals(namespace) ? "championscore" : "dragonminez";
    }

    public static void sendToServer() {
        var client = Minecraft.m_91087_();
        // Does nothing when there is no server connection or no network channel yet.
        if (client.m_91403_() == null || NetworkHandler.INSTANCE == null) return;
        NetworkHandler.sendToServer(new ChampionsLanguageSelectC2S(selectedCode));
    }

    /**
     * Ignores servers holding no explicit choice, and ignores unsupported codes. When the code
     * already matches a configured local choice, it only re-applies the overlay and closes a
     * required selector. Otherwise it selects with syncToServer false, so the value is not sent
     * back, and it only logs a failure.
     */
    public static void applyServerPreference(String code, boolean serverConfigured) {
        if (!serverConfigured || !ChampionsLanguagePreference.isSupported(code)) return;
        String normalized = ChampionsLanguagePreference.normalize(code);
        if (normalized.equals(selectedCode) && configured) {
            onVanillaLanguageReload(Language.m_128107_());
            closeRequiredSelector();
            return;
        }
        selectAndReload(normalized, ChampionsLanguageManager::closeRequiredSelector,
                ignored -> LogUtil.warn(Env.CLIENT,
                        "[DMZ-LANGUAGE] Server preference could not be applied: {}",
                        normalized), false);
    }

    private static void closeRequiredSelector() {
        var client = Minecraft.m_91087_();
        // Only a selector opened as required is closed; an optional one stays open.
        if (client.f_91080_ instanceof ChampionsLanguageScreen screen && screen.isRequired()) {
            screen.finishFromServer();
        }
    }

    /**
     * Maps the client's current language by prefix: pt_pt gives pt_br, es_mx gives es_es, and an
     * unmatched code gives en_us. A runtime failure leaves selectedCode unchanged.
     */
    private static void followVanillaLanguage() {
        try {
            String vanilla = Minecraft.m_91087_().m_91102_().m_264236_();
            String family = (vanilla == null ? "" : vanilla.toLowerCase(Locale.ROOT));
            selectedCode = family.startsWith("pt") ? "pt_br"
                    : family.startsWith("es") ? "es_es"
                    : family.startsWith("fr") ? "fr_fr" : "en_us";
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A missing file means following vanilla. An unsupported saved language keeps the previous
     * selectedCode, and configured false replaces the saved choice with the vanilla one. A read
     * failure is logged and keeps earlier values.
     */
    private static void load() {
        if (preferencePath == null || !Files.isRegularFile(preferencePath)) {
            followVanillaLanguage();
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(preferencePath)) {
            properties.load(input);
            String value = properties.getProperty("language", "en_us");
            if (ChampionsLanguagePreference.isSupported(value)) {
                selectedCode = ChampionsLanguagePreference.normalize(value);
            }
            configured = Boolean.parseBoolean(properties.getProperty("configured", "false"));
            if (!configured) followVanillaLanguage();
        } catch (IOException | RuntimeException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not load preference: {}", exception.getMessage());
        }
    }

    /**
     * Writes only language and configured. Failures are logged, not thrown, so selection and
     * rollback continue.
     */
    private static void save() {
        if (preferencePath == null) return;
        try {
            Files.createDirectories(preferencePath.getParent());
            Properties properties = new Properties();
            properties.setProperty("language", selectedCode);
            properties.setProperty("configured", Boolean.toString(configured));
            try (OutputStream output = Files.newOutputStream(preferencePath)) {
                properties.store(output, "DragonMine Z Champions language preference");
            }
        } catch (IOException | SecurityException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not save preference: {}", exception.getMessage());
        }
    }
}
