/*
 * Keeps a client-side language choice for the mod's text, separate from the game's own language,
 * and applies it by wrapping the current Language in a ChampionsLanguageOverlay built from merged
 * JSON files of many namespaces. The choice is read from and written to a properties file under
 * config once initialize has set its path. onVanillaLanguageReload and selectAndReload both
 * install the overlay while holding the class lock. A successful selection is checked through a
 * sentinel translation key, then saved and sent to the server. On failure the previous language
 * and overlay are put back. applyServerPreference lets the server push a choice without sending it
 * back.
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

public final class ChampionsLanguageManager {
    public static final List<String> SUPPORTED = ChampionsLanguagePreference.supportedLanguages();
    private static final String FILE_NAME = "dragonminez-champions-language.properties";
    /**
     * Defaults to en_us until load or followVanillaLanguage replaces it; only set from a
     * normalized supported code.
     */
    private static volatile String selectedCode = "en_us";
    /**
     * True only after the player's choice is confirmed or read from the file; while false, each
     * vanilla reload re-derives selectedCode from the game language.
     */
    private static volatile boolean configured;
    private static volatile boolean loaded;
    /**
     * Null after success, otherwise "unsupported", "sentinel" or "resource", as set by the
     * selection paths.
     */
    private static volatile String lastReloadError;
    private static volatile Language baseLanguage;
    private static volatile ChampionsLanguageOverlay installedOverlay;
    /**
     * Keyed by normalized code and only touched inside installOverlayLocked under the class lock,
     * so a plain HashMap is used. A load that throws caches nothing and is retried, but an empty
     * result stays cached, so later installs of that code fail at the emptiness check without
     * reading again.
     */
    private static final Map<String, Map<String, String>> TRANSLATION_CACHE = new HashMap<>();
    /**
     * Order matters: loadTranslations merges these in sequence, so a key in a later namespace
     * replaces the same key from an earlier one.
     */
    static final List<String> OVERLAY_NAMESPACES = List.of(
            "dragonminez", "dbcchampions", "desafios", "desafios_conteudo",
            "desafios_visual", "championscore", "bosses_peso", "bosses_reviver",
            "bosses_voragem", "dmz_caminho_kits", "dmz_caminho_visual", "dmz_visual_anjo",
            "dmz_aura_passiva", "dmz_ensinamentos", "dmz_viagem_bills", "dmz_cosmos",
            "dmz_herdeiro", "dmz_herdeiro_cena", "dmz_mundo", "dmz_luta",
            "dmz_contador_final", "dmz_ranqueada", "dmz_patamar2", "dmz_patamar2_a",
            "dmz_patamar2_b", "dmz_troca_divina", "dmz_luta_divina2", "dmz_cajado",
            "dmz_arvore_divina", "dmz_arvore_divina_a", "dmz_arvore_divina_b",
            "dmz_ultimates_divinas", "dmz_ultimates_divinas_b", "dmz_ultimates_divinas_c", "dmz_saga_rof",
            "dmz_saga_rof_lutas", "dmz_saga_rof_cenas", "dmz_saga_rof_figurantes", "dmz_saga_ui",
            "dmz_dicas_divinas", "dmz_realidades", "dmz_realidades_artefatos",
            "dmz_realidades_cenas", "dmz_realidades_lore", "dmz_novidades", "dmz_lugares", "dmz_natal_show", "dmz_natal_hud",
            "dmz_falas_deuses", "dmz_conversa", "dmz_natal_mobs", "dmz_natal_veios",
            "dmz_natal_coracao", "dmz_garimpo", "dmz_transmissao", "dmz_sintonia_guia",
            "dmz_esferas_missao", "dmz_forma_divina", "dmz_menu_v");
    /**
     * Null until initialize runs; until then save does nothing and load falls back to the game
     * language.
     */
    private static Path preferencePath;

    private ChampionsLanguageManager() {
    }

    /**
     * Double-checked: the unlocked test skips the lock once loaded, and the locked test stops a
     * second thread that waited from loading twice. loaded is set before the reload call so that
     * call does not re-enter initialize.
     */
    public static void initialize(Minecraft minecraft) {
        if (loaded || minecraft == null) return;
        synchronized (ChampionsLanguageManager.class) {
            if (loaded) return;
            preferencePath = minecraft.f_91069_.toPath().resolve("config").resolve(FILE_NAME);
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

    public static void onVanillaLanguageReload(Language vanilla) {
        if (vanilla == null) {
            return;
        }
        // When called before initialize, initialize already runs this method with the language
        // m_128107_ reports, so nothing is left to do here.
        if (!loaded && Minecraft.m_91087_() != null) {
            initialize(Minecraft.m_91087_());
            if (loaded) return;
        }
        synchronized (ChampionsLanguageManager.class) {
            baseLanguage = ChampionsLanguageOverlay.unwrap(vanilla);
            // Only a player who never chose a language follows the game's language; an explicit
            // choice survives vanilla reloads.
            if (loaded && !configured) {
                followVanillaLanguage();
            }
            try {
                installOverlayLocked(selectedCode);
            } catch (RuntimeException exception) {
                installedOverlay = null;
                LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not apply {} after vanilla reload: {}", selectedCode, exception.getMessage());
            }
        }
    }

    public static boolean sentinelMatches(String rawCode) {
        return expectedSentinel(rawCode).equals(sentinelValue());
    }

    /**
     * Maps a code to the value the sentinel key must have in that language's files; any code other
     * than pt_br, es_es or fr_fr expects CHAMPIONS_EN.
     */
    public static String expectedSentinel(String rawCode) {
        return switch (ChampionsLanguagePreference.normalize(rawCode)) {
            case "pt_br" -> "CHAMPIONS_PT";
            case "es_es" -> "CHAMPIONS_ES";
            case "fr_fr" -> "CHAMPIONS_FR";
            default -> "CHAMPIONS_EN";
        };
    }

    /**
     * Resolves the sentinel key through the language currently active, so it reflects whichever
     * overlay is installed.
     */
    public static String sentinelValue() {
        return Component
                .m_237115_("gui.dragonminez.language.active_code")
                .getString();
    }

    /**
     * Returns the dragonminez namespace file for the current code, or the bytes of "{}" when none
     * is found.
     */
    public static byte[] selectedLanguageJson() {
        return languageBytes(selectedCode);
    }

    public static void selectAndReload(String rawCode, Runnable onSuccess) {
        selectAndReload(rawCode, onSuccess, ignored -> {
        });
    }

    public static void selectAndReload(String rawCode, Runnable onSuccess,
                                       Consumer<String> onFailure) {
        selectAndReload(rawCode, onSuccess, onFailure, true);
    }

    /**
     * Unsupported codes are rejected before the lock with nothing changed or saved. Otherwise the
     * previous state is captured first so any exception in install, check, save or callbacks rolls
     * everything back.
     */
    private static void selectAndReload(String rawCode, Runnable onSuccess,
                                        Consumer<String> onFailure,
                                        boolean sendToServer) {
        String code = ChampionsLanguagePreference.normalize(rawCode);
        if (!ChampionsLanguagePreference.isSupported(code)) {
            failSelection(code, "unsupported", onFailure);
            return;
        }
        initialize(Minecraft.m_91087_());
        synchronized (ChampionsLanguageManager.class) {
            String previousCode = selectedCode;
            boolean previousConfigured = configured;
            Language previousBase = baseLanguage;
            ChampionsLanguageOverlay previousOverlay = installedOverlay;
            try {
                if (baseLanguage == null) {
                    baseLanguage = Language.m_128107_();
                }
                installOverlayLocked(code);
                // The sentinel key confirms that the requested language is really the active one.
                String expected = expectedSentinel(code);
                String actual = sentinelValue();
                LogUtil.debug(Env.CLIENT, "[DMZ-LANGUAGE] code={} sentinel expected={} actual={}",
                        code, expected, actual);
                if (!expected.equals(actual)) {
                    // The message "sentinel" is what the catch block uses to tell a wrong-language
                    // result from a resource failure.
                    throw new IllegalStateException("sentinel");
                }
                selectedCode = code;
                configured = true;
                lastReloadError = null;
                save();
                // False when the choice came from the server, so it is not echoed back.
                if (sendToServer) {
                    sendToServer();
                }
                ChampionsLanguageClientExtensions.notifyLanguageChanged(code);
                if (onSuccess != null) onSuccess.run();
            } catch (RuntimeException exception) {
                selectedCode = previousCode;
                configured = previousConfigured;
                baseLanguage = previousBase;
                installedOverlay = previousOverlay;
                restoreLanguageLocked(previousBase, previousOverlay);
                // Any exception other than the sentinel one, including "empty resource" and
                // "invalid resource" from loading, is reported as "resource".
                String reason = "sentinel".equals(exception.getMessage()) ? "sentinel" : "resource";
                lastReloadError = reason;
                // Writes back the restored previous code and configured flag.
                save();
                LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Selection code={} sentinel expected={} actual={} cause={}",
                        code, expectedSentinel(code), sentinelValue(), exception.toString());
                if (onFailure != null) {
                    onFailure.accept(reason);
                }
            }
        }
    }

    private static void failSelection(String code, String reason, Consumer<String> onFailure) {
        lastReloadError = reason;
        LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Selection rejected code={} cause={}", code, reason);
        if (onFailure != null) onFailure.accept(reason);
    }

    /**
     * Must be called with the class lock held, since it mutates the cache and shared fields.
     */
    private static void installOverlayLocked(String rawCode) {
        if (baseLanguage == null) baseLanguage = Language.m_128107_();
        baseLanguage = ChampionsLanguageOverlay.unwrap(baseLanguage);
        String code = ChampionsLanguagePreference.normalize(rawCode);
        // Reuse path: same base, same code, and the overlay is still what m_128107_ reports, so
        // only the I18n accessor is re-pointed and no files are read.
        if (installedOverlay != null
                && installedOverlay.baseLanguage() == baseLanguage
                && code.equals(installedOverlay.languageCode())
                && Language.m_128107_() == installedOverlay) {
            ChampionsLanguageI18nAccessor.champions$setLanguage(installedOverlay);
            return;
        }
        Map<String, String> overrides = TRANSLATION_CACHE.computeIfAbsent(code, ChampionsLanguageManager::loadTranslations);
        // An empty merge means no namespace supplied entries for this code, for example when every
        // lookup fell back to "{}".
        if (overrides.isEmpty()) throw new IllegalStateException("empty resource");
        ChampionsLanguageOverlay replacement = new ChampionsLanguageOverlay(baseLanguage, overrides, code);
        Language.m_128114_(replacement);
        ChampionsLanguageI18nAccessor.champions$setLanguage(replacement);
        installedOverlay = replacement;
        LogUtil.debug(Env.CLIENT, "[DMZ-LANGUAGE] Installed code={} layerDepth=1 entries={}",
                code, overrides.size());
    }

    /**
     * Rebuilds a new overlay from the previous overlay's overrides and code on top of the
     * unwrapped base; with no previous overlay the base alone is reinstalled, and if both are null
     * nothing is changed.
     */
    private static void restoreLanguageLocked(Language base, ChampionsLanguageOverlay previousOverlay) {
        Language normalizedBase = ChampionsLanguageOverlay.unwrap(base != null ? base : previousOverlay);
        Language restored = previousOverlay != null
                ? new ChampionsLanguageOverlay(
                        normalizedBase,
                        previousOverlay.overrides(),
                        previousOverlay.languageCode())
                : normalizedBase;
        if (restored == null) return;
        Language.m_128114_(restored);
        ChampionsLanguageI18nAccessor.champions$setLanguage(restored);
        installedOverlay = restored instanceof ChampionsLanguageOverlay restoredOverlay
                ? restoredOverlay
                : null;
    }

    /**
     * Parses each namespace's file for the code into one map through Language.m_128108_. A parse
     * failure in any namespace aborts the whole load with that namespace named.
     */
    private static Map<String, String> loadTranslations(String code) {
        Map<String, String> merged = new LinkedHashMap<>();
        for (String namespace : OVERLAY_NAMESPACES) {
            byte[] resource = languageBytes(code, namespace);
            try (InputStream stream = new ByteArrayInputStream(resource)) {
                Language.m_128108_(stream, merged::put);
            } catch (IOException | RuntimeException exception) {
                throw new IllegalStateException("invalid resource " + namespace, exception);
            }
        }
        return Map.copyOf(merged);
    }

    private static byte[] languageBytes(String rawCode) {
        return languageBytes(rawCode, "dragonminez");
    }

    /**
     * Looks in the owning mod file first, then on the classpath, then returns "{}". For example
     * namespace dmz_cosmos and code pt_br look up assets/dmz_cosmos/lang/pt_br.json inside the
     * dragonminez mod file. A read error in the first step is logged and falls through to the
     * classpath.
     */
    private static byte[] languageBytes(String rawCode, String namespace) {
        String code = ChampionsLanguagePreference.normalize(rawCode);
        String resourcePath = "assets/" + namespace + "/lang/" + code + ".json";
        try {
            var info = ModList.get().getModFileById(resourceOwnerForNamespace(namespace));
            if (info != null) {
                Path resource = info.getFile().findResource(
                        "assets", namespace, "lang", code + ".json");
                if (resource != null && Files.isRegularFile(resource)) {
                    return Files.readAllBytes(resource);
                }
            }
        } catch (RuntimeException | IOException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not read active mod resource {}: {}",
                    resourcePath, exception.getMessage());
        }
        try (InputStream stream = ChampionsLanguageManager.class.getResourceAsStream("/" + resourcePath)) {
            if (stream != null) return stream.readAllBytes();
        } catch (IOException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not read fallback resource {}: {}",
                    resourcePath, exception.getMessage());
        }
        return "{}".getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only championscore resources belong to their own mod; every other namespace is searched in
     * the dragonminez mod file.
     */
    static String resourceOwnerForNamespace(String namespace) {
        return "championscore".equals(namespace)
                ? "championscore"
                : "dragonminez";
    }

    public static void sendToServer() {
        // Does nothing when m_91403_ is null or the network handler is not set up.
        if (Minecraft.m_91087_().m_91403_() == null || NetworkHandler.INSTANCE == null) return;
        NetworkHandler.sendToServer(new ChampionsLanguageSelectC2S(selectedCode));
    }

    /**
     * Ignored unless the server requires a selection and the code is supported. If that code is
     * already the configured choice, the overlay is only reapplied and the required selector
     * closed.
     */
    public static void applyServerPreference(String rawCode, boolean requiresSelection) {
        if (!requiresSelection || !ChampionsLanguagePreference.isSupported(rawCode)) {
            return;
        }
        String code = ChampionsLanguagePreference.normalize(rawCode);
        if (code.equals(selectedCode) && configured) {
            onVanillaLanguageReload(Language.m_128107_());
            closeRequiredSelector();
            return;
        }
        selectAndReload(code, ChampionsLanguageManager::closeRequiredSelector,
                ignored -> LogUtil.warn(Env.CLIENT,
                        "[DMZ-LANGUAGE] Server preference could not be applied: {}", code),
                false);
    }

    private static void closeRequiredSelector() {
        // Only a selector opened as required is closed; an optional one stays open.
        if (Minecraft.m_91087_().f_91080_ instanceof ChampionsLanguageScreen screen
                && screen.isRequired()) {
            screen.finishFromServer();
        }
    }

    /**
     * Maps the game language by prefix, for example "PT_PT" lowercases to "pt_pt" and becomes
     * pt_br, while "de_de" becomes en_us. Any runtime error keeps the current selectedCode.
     */
    private static void followVanillaLanguage() {
        try {
            String vanilla = Minecraft.m_91087_().m_91102_().m_264236_();
            String normalized = vanilla == null ? "" : vanilla.toLowerCase(Locale.ROOT);
            selectedCode = normalized.startsWith("pt") ? "pt_br"
                    : normalized.startsWith("es") ? "es_es"
                    : normalized.startsWith("fr") ? "fr_fr"
                    : "en_us";
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A missing file makes the game language the choice. An unsupported stored code keeps the
     * current selectedCode, and configured=false still lets the game language override it. Read
     * errors are logged and leave the defaults.
     */
    private static void load() {
        if (preferencePath == null || !Files.isRegularFile(preferencePath)) {
            followVanillaLanguage();
            return;
        }
        Properties properties = new Properties();
        try (InputStream stream = Files.newInputStream(preferencePath)) {
            properties.load(stream);
            String configuredCode = properties.getProperty("language", "en_us");
            if (ChampionsLanguagePreference.isSupported(configuredCode)) {
                selectedCode = ChampionsLanguagePreference.normalize(configuredCode);
            }
            configured = Boolean.parseBoolean(properties.getProperty("configured", "false"));
            if (!configured) followVanillaLanguage();
        } catch (IOException | RuntimeException exception) {
            LogUtil.warn(Env.CLIENT, "[DMZ-LANGUAGE] Could not load preference: {}", exception.getMessage());
        }
    }

    /**
     * Failures are logged rather than thrown, so callers in the selection path keep going even if
     * the file cannot be written.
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
