package com.dragonminez;

import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.init.MainBlockEntities;
import com.dragonminez.common.init.MainDaimaItems;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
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

		MainSounds.register(modEventBus);
		MainEffects.register(modEventBus);
		MainParticles.register(modEventBus);
		MainAttributes.register(modEventBus);
		EntityAttributes.register(modEventBus);
		MainBlockEntities.register(modEventBus);
		MainDaimaItems.register(modEventBus);
		AbismoBlocos.register(modEventBus);

		NetworkHandler.register();
		WeaponRegistry.load();
		DragonBallDefinitions.load();
	}
}
