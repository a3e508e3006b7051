/*
 * Runs when Forge builds the class named by @Mod. The constructor works in fixed stages:
 * configuration first, then each content group's registration on the mod event bus, then three bus
 * listeners, then network channels, then data tables. The two private static methods are reached
 * only through those listeners. One runs when the attribute modification event fires and the other
 * during client setup, so nothing calls them directly.
 */
package com.dragonminez;

import com.dragonminez.champions.almas.rede.AlmasRede;
import com.dragonminez.champions.arenas.ArenasRegistro;
import com.dragonminez.champions.armas.servidor.ArmasRegistro;
import com.dragonminez.champions.artefatos.ArtefatoItem;
import com.dragonminez.champions.bosses.fenda.AbismoBlocos;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.dragonminez.champions.cabelov2.CabeloCodigos;
import com.dragonminez.champions.colheita.criatura.ColheitaCriaturas;
import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;
import com.dragonminez.champions.divino.rede.DivinoRede;
import com.dragonminez.champions.fauna.FaunaRegistro;
import com.dragonminez.champions.forms.ChampionsSagaRewardForms;
import com.dragonminez.champions.garimpo.rede.GarimpoRede;
import com.dragonminez.champions.invasao.InvasaoRede;
import com.dragonminez.champions.item.ChampionsVisualItems;
import com.dragonminez.champions.item.ChampionsVisualTabs;
import com.dragonminez.champions.musica.MusicaRede;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.sagamotor.rede.SagaMotorRede;
import com.dragonminez.champions.torneio.blocos.TorneioBlocos;
import com.dragonminez.client.ChampionsSoulPresentation;
import com.dragonminez.client.init.blocks.renderer.DragonAltarRenderer;
import com.dragonminez.common.combat.logic.weapon.WeaponRegistry;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.init.MainAttributes;
import com.dragonminez.common.init.MainBlockEntities;
import com.dragonminez.common.init.MainDaimaBlocks;
import com.dragonminez.common.init.MainDaimaItems;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainEnchants;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSagaDaimaEntities;
import com.dragonminez.common.init.MainSagaGtEntities;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.MainTabs;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.numeric.ChampionsExactHealthCapability;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.server.world.structure.helper.MainStructureTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * The mod's start: creates its parts and hands the mod event bus to each part's registration.
 */
@Mod(Reference.MOD_ID)
public class ModMain {

	public ModMain() {
		// This bus carries this mod's registration and lifecycle events, and every register and
		// addListener call below goes to it.
		IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();

		// Both configuration loads come first, so every call after them, registrations and data
		// loads included, runs with configuration already read.
		ConfigManager.load();
		ChampionsCosmosConfig.load();

		MainSounds.register(modEventBus);
		MainEffects.register(modEventBus);
		MainParticles.register(modEventBus);
		MainEnchants.register(modEventBus);
		MainAttributes.register(modEventBus);
		EntityAttributes.register(modEventBus);
		MainEntities.register(modEventBus);
		MainSagaGtEntities.register(modEventBus);
		MainSagaDaimaEntities.register(modEventBus);
		MainItems.register(modEventBus);
		MainTabs.register(modEventBus);
		ChampionsVisualItems.register(modEventBus);
		ChampionsVisualTabs.register(modEventBus);
		MainBlockEntities.register(modEventBus);
		MainDaimaBlocks.register(modEventBus);
		MainDaimaItems.register(modEventBus);
		AbismoBlocos.register(modEventBus);
		ArtefatoItem.register(modEventBus);
		ArenasRegistro.register(modEventBus);
		TorneioBlocos.register(modEventBus);
		ColheitaCriaturas.register(modEventBus);
		FaunaRegistro.register(modEventBus);
		// This group's method is named registrar, but it takes the same bus as the register calls
		// around it.
		ArmasRegistro.registrar(modEventBus);
		MainStructureTypes.register(modEventBus);

		// addListener takes the event type from each method's single parameter, so
		// addPlayerAttributes gets EntityAttributeModificationEvent and clientSetup gets
		// FMLClientSetupEvent. Both methods are static, so no ModMain instance is kept for them.
		modEventBus.addListener(ModMain::addPlayerAttributes);
		modEventBus.addListener(ModMain::clientSetup);
		// This listener is subscribed the same way, and its own parameter type sets the event it
		// handles.
		modEventBus.addListener(ChampionsExactHealthCapability::register);

		// Channel setup runs inside the constructor rather than on a lifecycle event. The shared
		// NetworkHandler goes first, then each feature's registrar.
		NetworkHandler.register();
		AlmasRede.registrar();
		BossesRede.registrar();
		DivinoRede.registrar();
		GarimpoRede.registrar();
		InvasaoRede.registrar();
		MusicaRede.registrar();
		RealidadesRede.registrar();
		SagaMotorRede.registrar();

		// Data tables load last, after every registration and channel call above has run.
		WeaponRegistry.load();
		DragonBallDefinitions.load();
		SpacePodDestinationRegistry.load();
		CabeloCodigos.registrarPresetsNovos();
		ChampionsSagaRewardForms.registerChoice();
	}

	/** Players carry the mod's flight speed and critical-hit attributes, which its combat and flight read. */
	private static void addPlayerAttributes(EntityAttributeModificationEvent event) {
		// The three attribute holders are read with get() here, when the event fires, not when
		// ModMain is built.
		event.add(EntityType.f_20532_, EntityAttributes.FLY_SPEED.get());
		event.add(EntityType.f_20532_, MainAttributes.CRIT_CHANCE.get());
		event.add(EntityType.f_20532_, MainAttributes.CRIT_DAMAGE.get());
	}

	/** Client parts that register themselves once the client is set up. */
	private static void clientSetup(FMLClientSetupEvent event) {
		// Client setup handlers can run off the main thread, so enqueueWork defers both
		// registrations to the main thread, where they run in this order.
		event.enqueueWork(() -> {
			DragonAltarRenderer.register();
			ChampionsSoulPresentation.register();
		});
	}
}
