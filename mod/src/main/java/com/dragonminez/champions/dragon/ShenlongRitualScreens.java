package com.dragonminez.champions.dragon;

import com.dbchampions.core.client.ui.UiSessionScreen;
import com.dbchampions.core.common.block.DragonAltarBlock;

import java.nio.charset.StandardCharsets;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

/**
 * Detects the ritual screen and the altar block of the "championscore" mod.
 *
 * {@link Core} is only reached behind the ModList check that every method applies.
 */
final class ShenlongRitualScreens {

    private ShenlongRitualScreens() {}

    /** True if this screen is the dragon ritual session screen. */
    static boolean isRitual(Screen screen) {
        // The mod check comes first, so Core and the altar and screen classes it names are not
        // used when "championscore" is absent.
        return screen != null && ModList.get().isLoaded("championscore") && Core.isRitual(screen);
    }

    /** True if the block is the dragon altar. */
    static boolean isAltar(BlockState state) {
        return state != null && ModList.get().isLoaded("championscore") && Core.isAltar(state);
    }

    private static final class Core {
        static boolean isAltar(BlockState state) {
            return state.m_60734_() instanceof DragonAltarBlock;
        }

        static boolean isRitual(Screen screen) {
            // Any screen that is not a session screen is never the ritual.
            if (!(screen instanceof UiSessionScreen session)) return false;
            // The payload is JSON; the ritual is recognized by its kind and eventId.
            String payload = new String(session.sessionPayload(), StandardCharsets.UTF_8)
                    .replace("\\", "");
            // The match is on exact text, so a space after a colon or a different key order inside
            // the pair does not match.
            return payload.contains("\"kind\":\"dragon\"") && payload.contains("\"eventId\":\"ritual\"");
        }
    }
}
