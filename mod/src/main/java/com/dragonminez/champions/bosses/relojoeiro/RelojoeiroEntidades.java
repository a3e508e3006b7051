/*
 * Registers the Relojoeiro body and bolt entity types on the mod event bus and gives both the
 * shared DBSagas attributes. The registry callback fills the static CORPO and PARAFUSO fields, so
 * the attribute event, and anything else that reads those fields, needs registration to have run
 * first.
 */
package com.dragonminez.champions.bosses.relojoeiro;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Registro dos tipos de entidade do Relojoeiro e dos seus atributos. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RelojoeiroEntidades {


	private RelojoeiroEntidades() {}

	public static final ResourceLocation ID =
		ResourceLocation.fromNamespaceAndPath("dragonminez", "relojoeiro");

	public static final ResourceLocation ID_PARAFUSO =
		ResourceLocation.fromNamespaceAndPath("dragonminez", "relojoeiro_parafuso");

	/**
	 * Null until the registry callback in registrar assigns them; they are not set when the class
	 * loads.
	 */
	public static EntityType<RelojoeiroCorpoEntity> CORPO;
	public static EntityType<RelojoeiroParafusoEntity> PARAFUSO;

	/**
	 * Same text as ID_PARAFUSO.toString(), kept as a plain string constant.
	 */
	public static final String PARAFUSO_TEXTO = "dragonminez:relojoeiro_parafuso";

	@SubscribeEvent
	public static void registrar(RegisterEvent evento) {
		evento.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
			// The 36 by 36 size matches the body's getCoreDimensions; the bolt uses a much smaller
			// box and smaller builder values.
			CORPO = EntityType.Builder.m_20704_(RelojoeiroCorpoEntity::new, MobCategory.MONSTER)
					.m_20699_(36f, 36f)
					.m_20702_(32).m_20717_(20).m_20719_().m_20698_()
					.m_20712_(ID.toString());
			helper.register(ID, CORPO);

			PARAFUSO = EntityType.Builder.m_20704_(RelojoeiroParafusoEntity::new, MobCategory.MONSTER)
					.m_20699_(1.6f, 3.1f)
					.m_20702_(10).m_20717_(2).m_20719_().m_20698_()
					.m_20712_(ID_PARAFUSO.toString());
			helper.register(ID_PARAFUSO, PARAFUSO);
		});
	}

	@SubscribeEvent
	public static void atributos(EntityAttributeCreationEvent evento) {
		// Both types get the same attribute set: the DBSagas base plus one attribute fixed at 1.0.
		evento.put(CORPO, DBSagasEntity.createAttributes()
				.m_22268_(Attributes.f_22278_, 1.0).m_22265_());
		evento.put(PARAFUSO, DBSagasEntity.createAttributes()
				.m_22268_(Attributes.f_22278_, 1.0).m_22265_());
	}
}
