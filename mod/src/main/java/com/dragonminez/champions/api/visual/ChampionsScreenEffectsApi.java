/*
 * Server-side entry points that show, update, query and remove full-screen effects for one player,
 * every player, or an instance, all stored as SCREEN_EFFECT entries in ChampionsVisualService.
 * Each show method checks its input through VisualApiSupport, turns the effect name into a colour,
 * and builds the entry with VisualApiSupport.make. Unknown effect names get colour 0 and are
 * refused rather than stored. Updates read the stored entry first, so they only succeed for an id
 * that was shown earlier and has not been removed.
 */
package com.dragonminez.champions.api.visual;

import com.dragonminez.champions.visual.ChampionsVisualData;
import com.dragonminez.champions.visual.ChampionsVisualService;

import java.util.Locale;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Screen effect API for players. */
public final class ChampionsScreenEffectsApi {
    private ChampionsScreenEffectsApi() {
    }

    /**
     * Returns false on any bad argument instead of throwing. Intensity must be finite and within 0
     * to 1, and durationTicks must be within 0 to 72000, where 0 makes an entry with no expiry.
     */
    public static boolean showByName(String playerName, String id, String effect, double intensity, int durationTicks) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validText(effect) || effect == null
                || effect.isBlank() || !VisualApiSupport.finite(intensity)
                || !VisualApiSupport.validIntensity(intensity)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        // The match ignores case, so "Flash" and "FLASH" both select the flash colour, while the
        // effect text stored in the entry keeps the caller's own spelling.
        int color = switch (effect.toLowerCase(Locale.ROOT)) {
            case "flash", "pulse" -> 0xFFFFFFFF;
            case "vignette" -> 0xCC000000;
            default -> 0x00000000;
        };
        // Colour 0 marks an unrecognised effect name, such as "blur", which is rejected here
        // before anything is sent.
        if (color == 0) {
            return false;
        }
        // The clamp to 0..1 leaves an intensity that has already passed the check unchanged, so
        // 0.5 is stored as value 0.5F with a maximum of 1.
        return ChampionsVisualService.showPrivate(VisualApiSupport.player(playerName), VisualApiSupport.make(
                ChampionsVisualData.Kind.SCREEN_EFFECT, id, effect, "", "", "", "", null, 0.0, 0.0, 0.0, color,
                (float) Math.max(0.0D, Math.min(1.0D, intensity)), 1F, 1F, durationTicks, 0, false, false, false,
                "", "", ""));
    }

    public static boolean showGlobal(String id, String effect, double intensity, int durationTicks) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validText(effect) || effect == null
                || effect.isBlank() || !VisualApiSupport.finite(intensity)
                || !VisualApiSupport.validIntensity(intensity)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        int color = switch (effect.toLowerCase(Locale.ROOT)) {
            case "flash", "pulse" -> 0xFFFFFFFF;
            case "vignette" -> 0xCC000000;
            default -> 0x00000000;
        };
        if (color == 0) {
            return false;
        }
        return ChampionsVisualService.showGlobal(VisualApiSupport.server(), VisualApiSupport.make(
                ChampionsVisualData.Kind.SCREEN_EFFECT, id, effect, "", "", "", "", null, 0.0, 0.0, 0.0, color,
                (float) Math.max(0.0D, Math.min(1.0D, intensity)), 1F, 1F, durationTicks, 0, false, false, false,
                "", "", ""));
    }

    public static boolean showInstance(String instanceId, String id, String effect, double intensity,
            int durationTicks) {
        // validIntensity also rejects NaN and infinities, and a blank effect falls through to
        // colour 0 below, so these checks refuse the same inputs as the other show methods.
        if (!VisualApiSupport.validId(instanceId) || !VisualApiSupport.validId(id)
                || !VisualApiSupport.validText(effect) || !VisualApiSupport.validIntensity(intensity)
                || !VisualApiSupport.validDuration(durationTicks)) {
            return false;
        }
        int color = switch (effect.toLowerCase(Locale.ROOT)) {
            case "flash", "pulse" -> 0xFFFFFFFF;
            case "vignette" -> 0xCC000000;
            default -> 0x00000000;
        };
        return color != 0 && ChampionsVisualService.showInstance(VisualApiSupport.server(), instanceId,
                VisualApiSupport.make(ChampionsVisualData.Kind.SCREEN_EFFECT, id, effect, "", "", "", "", null,
                        0.0, 0.0, 0.0, color, (float) intensity, 1F, 1F, durationTicks, 0, false, false, false,
                        "", "", ""));
    }

    public static boolean updateByName(String playerName, String id, double intensity) {
        if (!VisualApiSupport.valid(playerName, id) || !VisualApiSupport.validIntensity(intensity)) {
            return false;
        }
        ServerPlayer player = VisualApiSupport.player(playerName);
        ChampionsVisualData old = ChampionsVisualService.privateValue(player, id);
        // Builds the replacement from the stored entry via withValues, with the new intensity and
        // a maximum of 1. When nothing is stored under this id, the method returns false without
        // calling updatePrivate.
        return old != null && ChampionsVisualService.updatePrivate(player, old.withValues((float) intensity, 1F));
    }

    public static boolean updateGlobal(String id, double intensity) {
        if (!VisualApiSupport.validId(id) || !VisualApiSupport.validIntensity(intensity)) {
            return false;
        }
        MinecraftServer server = VisualApiSupport.server();
        ChampionsVisualData old = ChampionsVisualService.globalValue(server, id);
        return old != null && ChampionsVisualService.updateGlobal(server, old.withValues((float) intensity, 1F));
    }

    /**
     * Unlike the show and update methods, the query, remove and clear methods pass their arguments
     * straight to ChampionsVisualService without checking them.
     */
    public static boolean existsByName(String playerName, String id) {
        return ChampionsVisualService.existsPrivate(VisualApiSupport.player(playerName), id);
    }

    public static boolean existsGlobal(String id) {
        return ChampionsVisualService.existsGlobal(VisualApiSupport.server(), id);
    }

    public static boolean removeByName(String playerName, String id) {
        return ChampionsVisualService.removePrivate(VisualApiSupport.player(playerName), id);
    }

    public static boolean removeGlobal(String id) {
        return ChampionsVisualService.removeGlobal(VisualApiSupport.server(), id);
    }

    public static void clearByName(String playerName) {
        ChampionsVisualService.clearPrivate(VisualApiSupport.player(playerName));
    }

    public static void clearGlobal() {
        ChampionsVisualService.clearGlobal(VisualApiSupport.server());
    }
}
