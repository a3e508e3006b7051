package com.dragonminez.champions.character;

import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/**
 * Registers DragonMineZ as a character provider with Champions Core. Guarded by
 * {@code isLoaded}: without the core the provider is never referenced, so it never forces
 * {@link com.dbchampions.core.api.character.CharacterDataProvider} onto a core-less install.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ChampionsCharacterSlotsSetup {

    /**
     * This must equal the core's mod id, because isLoaded matches on this exact string.
     */
    public static final String CORE_MOD_ID = "championscore";

    private static final Logger LOGGER = LogUtils.getLogger();

    private ChampionsCharacterSlotsSetup() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // Returning here, before anything touches ChampionsCharacterSlotsDmz, keeps the core's
        // classes from loading on an install without the core.
        if (!ModList.get().isLoaded(CORE_MOD_ID)) {
            return;
        }
        // enqueueWork defers registration to the main thread after parallel setup, instead of
        // running it on the setup worker.
        event.enqueueWork(ChampionsCharacterSlotsSetup::registerWithCore);
    }

    private static void registerWithCore() {
        // A LinkageError, such as a core without the character API, is only logged, and the mod
        // continues without character slots.
        try {
            ChampionsCharacterSlotsDmz.register();
            LOGGER.info("DragonMineZ character slots provider '{}' registered with ChampionsCore",
                    ChampionsCharacterSlotsDmz.ID);
        } catch (LinkageError | RuntimeException error) {
            LOGGER.error("Could not register the DragonMineZ character slots provider "
                    + "(ChampionsCore without the character API?)", error);
        }
    }
}
