/*
 * Looks up online players by name to read or change their Champions language preference, with an
 * alias method for the getter and the setter. For unknown or blank names, reads return "en_us" and
 * writes return false. A successful set also sends the stored, read-back language to that player
 * whenever NetworkHandler.INSTANCE is non-null.
 */
package com.dragonminez.champions.api.language;

import com.dragonminez.champions.ChampionsLanguagePreference;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ChampionsLanguageSyncS2C;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Name-based access to the Champions language preference. */
public final class ChampionsLanguageApi {
    private ChampionsLanguageApi() {}

    public static String getByName(String playerName) {
        ServerPlayer player = find(playerName);
        // Unknown, offline or blank names read as "en_us".
        return player == null ? "en_us" : ChampionsLanguagePreference.get(player);
    }

    public static String getLanguageByName(String playerName) { return getByName(playerName); }

    public static boolean isConfiguredByName(String playerName) {
        ServerPlayer player = find(playerName);
        return player != null && ChampionsLanguagePreference.isConfigured(player);
    }

    public static boolean isSupported(String language) {
        return ChampionsLanguagePreference.isSupported(language);
    }

    public static String supportedLanguages() {
        return String.join(",", ChampionsLanguagePreference.supportedLanguages());
    }

    public static boolean setByName(String playerName, String language) {
        // The support check runs first, so an unsupported code fails without any player lookup.
        if (!ChampionsLanguagePreference.isSupported(language)) return false;
        ServerPlayer player = find(playerName);
        if (player == null) return false;
        // Any RuntimeException from saving or sending yields false; an exception raised during
        // sending comes after the preference was already stored.
        try {
            ChampionsLanguagePreference.set(player, language);
            // Sends the value read back from the preference rather than the raw argument. When
            // INSTANCE is null, the preference is still saved and true is returned.
            if (NetworkHandler.INSTANCE != null)
                NetworkHandler.sendToPlayer(
                        new ChampionsLanguageSyncS2C(
                                ChampionsLanguagePreference.get(player), true), player);
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    public static boolean setLanguageByName(String playerName, String language) {
        return setByName(playerName, language);
    }

    private static ServerPlayer find(String playerName) {
        // Null or blank names resolve to no player without consulting the server.
        if (playerName == null || playerName.isBlank()) return null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11255_(playerName);
    }
}
