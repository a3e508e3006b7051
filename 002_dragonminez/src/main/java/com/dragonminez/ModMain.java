package com.dragonminez;

import com.dragonminez.champions.artefatos.ArtefatoItem;
import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.init.MainBlockEntities;
import com.dragonminez.common.init.MainDaimaItems;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEnchants;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.server.world.structure.helper.MainStructureTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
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
		MainEnchants.register(modEventBus);
		MainAttributes.register(modEventBus);
		EntityAttributes.register(modEventBus);
		MainBlockEntities.register(modEventBus);
		MainDaimaItems.register(modEventBus);
		AbismoBlocos.register(modEventBus);
		ArtefatoItem.register(modEventBus);
		MainStructureTypes.register(modEventBus);

		modEventBus.addListener(ModMain::addPlayerAttributes);

		NetworkHandler.register();
		BossesRede.registrar();
		GarimpoRede.registrar();
		RealidadesRede.registrar();
		WeaponRegistry.load();
		DragonBallDefinitions.load();
	}

	/** Players carry the mod's flight speed and critical-hit attributes, which its combat and flight read. */
	private static void addPlayerAttributes(EntityAttributeModificationEvent event) {
		event.add(EntityType.f_20532_, EntityAttributes.FLY_SPEED.get());
		event.add(EntityType.f_20532_, MainAttributes.CRIT_CHANCE.get());
		event.add(EntityType.f_20532_, MainAttributes.CRIT_DAMAGE.get());
	}
}
