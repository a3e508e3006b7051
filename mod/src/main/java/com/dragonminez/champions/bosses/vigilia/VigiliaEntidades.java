/*
 * Registers the Vigília body entity type on the mod event bus, then gives it its attributes. The
 * registration handler fills the static CORPO field and the attribute handler reads it, so the
 * attribute handler depends on registration having already run.
 */
package com.dragonminez.champions.bosses.vigilia;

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

/**
 * Tipos de entidade da Voragem: registra o tipo {@link #ID} via {@link RegisterEvent} e seus atributos via
 * {@code EntityAttributeCreationEvent}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VigiliaEntidades {
    private VigiliaEntidades() {}

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "vigilia");

    /** Corpo da Vigília. */
    public static EntityType<VigiliaCorpoEntity> CORPO;


    @SubscribeEvent
    public static void registrar(RegisterEvent e) {
        // CORPO is assigned only inside this callback, so it stays null until the entity-type
        // registry fires.
        e.register(ForgeRegistries.Keys.ENTITY_TYPES, h -> {
            // The 10 x 10 size matches getCoreDimensions in VigiliaCorpoEntity.
            CORPO = EntityType.Builder.m_20704_(VigiliaCorpoEntity::new, MobCategory.MONSTER)
                    .m_20699_(10f, 10f).m_20702_(32).m_20717_(20).m_20719_().m_20698_().m_20712_(ID.toString());
            // The same ID serves as both the builder's type string and the registry key, so the
            // two always match.
            h.register(ID, CORPO);
        });
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent e) {
        // Attributes start from the shared DBSagasEntity set, with one value overridden before the
        // set is built.
        e.put(CORPO, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());
    }
}
