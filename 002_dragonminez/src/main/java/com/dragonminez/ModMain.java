package com.dragonminez;

import com.dragonminez.common.network.NetworkHandler;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's start: creates its parts and hands the mod event bus to each part's registration.
 */
@Mod(Reference.MOD_ID)
public class ModMain {

	public ModMain() {
		IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
		NetworkHandler.register();
	}
}
