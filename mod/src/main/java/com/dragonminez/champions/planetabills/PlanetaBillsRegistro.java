/*
 * Registers the datapack condition's serializer with Forge during common setup, so datapack
 * entries using the planet's on/off condition can be read and tested.
 */
package com.dragonminez.champions.planetabills;

import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * Registra o serializador da condição do datapack no setup comum.
 */
@Mod.EventBusSubscriber(modid = PlanetaBillsIds.MOD, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlanetaBillsRegistro {
    private PlanetaBillsRegistro() {}

    @SubscribeEvent
    public static void comumPlanetaBills(FMLCommonSetupEvent event) {
        // enqueueWork runs this on the main thread after the parallel setup event, not inside it.
        event.enqueueWork(() -> CraftingHelper.register(PlanetaBillsCondicao.SERIALIZADOR));
    }
}
