/*
 * Registers the single creature entity type with Forge through a deferred register and gives it
 * its attribute set when the mod bus raises attribute creation. Call register with the mod event
 * bus first: atributos reads CRIATURA.get(), which only resolves once TIPOS has registered the
 * type.
 */
package com.dragonminez.champions.colheita.criatura;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ColheitaCriaturas {
	public static final DeferredRegister<EntityType<?>> TIPOS =
		DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

	// Uma entidade só cobre todo o bestiário: o modelo muda pelos dados sincronizados.
	public static final RegistryObject<EntityType<ColheitaCriatura>> CRIATURA = TIPOS.register(
		"colheita_criatura",
		() -> EntityType.Builder.<ColheitaCriatura>m_20704_(ColheitaCriatura::new, MobCategory.MONSTER)
			.m_20699_(2.4F, 6.4F)
			.m_20702_(16)
			.m_20719_()
			.m_20712_(ResourceLocation.fromNamespaceAndPath("dragonminez", "colheita_criatura").toString())
	);

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private ColheitaCriaturas() {
	}

	public static void register(IEventBus barramento) {
		TIPOS.register(barramento);
	}

	/**
	 * Each registered living entity type needs its attributes here.
	 */
	@SubscribeEvent
	public static void atributos(EntityAttributeCreationEvent evento) {
		// Builds the attribute set from ColheitaCriatura.atributos, which sets max health to 1000.
		evento.put(CRIATURA.get(), ColheitaCriatura.atributos().m_22265_());
	}
}
