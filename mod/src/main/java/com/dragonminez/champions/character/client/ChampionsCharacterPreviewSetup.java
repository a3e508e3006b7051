package com.dragonminez.champions.character.client;

import com.dragonminez.champions.character.ChampionsCharacterPreviewDmz;
import com.mojang.logging.LogUtils;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;

/**
 * Client-only wiring that registers the DragonMineZ appearance preview with the ChampionsCore character
 * screen.
 *
 * <p>{@link ChampionsCharacterPreviewDmz} is only referenced from a method that runs once ChampionsCore is
 * known to be loaded; a ChampionsCore without the character API is reported as a linkage failure and
 * logged.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsCharacterPreviewSetup {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ChampionsCharacterPreviewSetup() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Without ChampionsCore nothing is queued, so the preview class is never loaded and has no
        // chance to fail linking.
        if (!ModList.get().isLoaded("championscore")) {
            return;
        }
        // The registration is deferred with enqueueWork, and any failure inside it is caught and
        // logged by registerWithCore.
        event.enqueueWork(ChampionsCharacterPreviewSetup::registerWithCore);
    }

    private static void registerWithCore() {
        try {
            ChampionsCharacterPreviewDmz.register();
            // The logout listener is added only after register() returns, so a failed registration
            // leaves no listener behind.
            MinecraftForge.EVENT_BUS.addListener(ChampionsCharacterPreviewSetup::onLoggingOut);
        } catch (LinkageError | RuntimeException failure) {
            // LinkageError covers a ChampionsCore lacking classes or methods the preview calls; it
            // is logged instead of failing client setup.
            LOGGER.error("Could not register the DragonMineZ character preview (ChampionsCore without the character API?)", failure);
        }
    }

    /** Mannequins must not outlive their level, so the pool is dropped on logout. */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CharacterSlotPreview.clear();
    }
}
