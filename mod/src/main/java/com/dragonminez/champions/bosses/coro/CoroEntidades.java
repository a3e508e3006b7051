/*
 * Registers the Coro's two entity types, the body and the Coroinha, with Forge on the mod event
 * bus, then gives each one its attributes. The registry callback builds each type, keeps it in a
 * static field and registers it under its matching resource location. The attribute handler reads
 * those same fields, so it depends on registration having run first; otherwise it would pass null
 * types.
 */
package com.dragonminez.champions.bosses.coro;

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
 * Registro das duas entidades do Coro: o corpo (âncora fixa) e a Coroinha.
 * Mora no bus MOD.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CoroEntidades {
    private CoroEntidades() {
    }

    /**
     * Each id serves twice: as the registry key and, through toString, as the builder's name
     * string.
     */
    static public final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "coro");
    static public final ResourceLocation ID_COROINHA = ResourceLocation.fromNamespaceAndPath("dragonminez", "coroinha");

    /**
     * Both fields stay null until registrar fills them, so atributos and any other reader must run
     * after the entity-type RegisterEvent.
     */
    static public EntityType<CoroCorpoEntity> CORPO;
    static public EntityType<CoroinhaEntity> COROINHA;

    @SubscribeEvent
    static public void registrar(RegisterEvent evento) {
        evento.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // The 24 by 80 size here matches the body's own core dimensions, so the registered box
            // and the anchor's box agree.
            CORPO = EntityType.Builder.m_20704_(CoroCorpoEntity::new, MobCategory.MONSTER)
                    .m_20699_(24.0F, 80.0F)
                    .m_20702_(32)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(ID.toString());
            helper.register(ID, CORPO);

            COROINHA = EntityType.Builder.m_20704_(CoroinhaEntity::new, MobCategory.MONSTER)
                    .m_20699_(3.4F, 6.5F)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20719_()
                    .m_20698_()
                    .m_20712_(ID_COROINHA.toString());
            helper.register(ID_COROINHA, COROINHA);
        });
    }

    @SubscribeEvent
    static public void atributos(EntityAttributeCreationEvent evento) {
        // Both types get the shared DBSagasEntity attribute set, with the same single attribute
        // set to 1.0 before it is built.
        evento.put(CORPO, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());
        evento.put(COROINHA, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());
    }
}
