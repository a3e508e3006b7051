/*
 * Registers three boss entity types under the dragonminez namespace on the mod event bus and gives
 * each the shared DBSagasEntity attribute set. registrar fills the public static type fields
 * inside the ENTITY_TYPES registration callback, so they stay null until that event fires.
 * atributos, SagaSuperEntity.Yamoshi.getNextTransform and SuperDesenho all read those fields and
 * depend on registration having happened first.
 */
package com.dragonminez.champions.sagasuper;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Tipos de entidade dos chefes dos <b>arcos super</b> (Goku Deus, Yamoshi e Yamoshi Deus) e seus
 * atributos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SuperEntidades {

    private SuperEntidades() {}

    /**
     * Each id is used both as the registry key and, in string form, as the argument of the
     * builder's last call.
     */
    public static final ResourceLocation ID_GOKU_DEUS = ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_goku_deus");
    public static final ResourceLocation ID_YAMOSHI = ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_yamoshi");
    public static final ResourceLocation ID_YAMOSHI_DEUS = ResourceLocation.fromNamespaceAndPath("dragonminez", "saga_yamoshi_deus");

    /**
     * Mutable fields that are null until registrar runs; each registration event assigns them
     * again.
     */
    public static EntityType<SagaSuperEntity.GokuDeus> GOKU_DEUS;
    public static EntityType<SagaSuperEntity.Yamoshi> YAMOSHI;
    public static EntityType<SagaSuperEntity.YamoshiDeus> YAMOSHI_DEUS;

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Each type is built from its constructor reference in the MONSTER category with the
            // same size arguments, then registered under its matching id before the next one is
            // built.
            GOKU_DEUS = EntityType.Builder.<SagaSuperEntity.GokuDeus>m_20704_(SagaSuperEntity.GokuDeus::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20712_(ID_GOKU_DEUS.toString());
            helper.register(ID_GOKU_DEUS, GOKU_DEUS);
            YAMOSHI = EntityType.Builder.<SagaSuperEntity.Yamoshi>m_20704_(SagaSuperEntity.Yamoshi::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20712_(ID_YAMOSHI.toString());
            helper.register(ID_YAMOSHI, YAMOSHI);
            YAMOSHI_DEUS = EntityType.Builder.<SagaSuperEntity.YamoshiDeus>m_20704_(SagaSuperEntity.YamoshiDeus::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.8F).m_20712_(ID_YAMOSHI_DEUS.toString());
            helper.register(ID_YAMOSHI_DEUS, YAMOSHI_DEUS);
        });
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent event) {
        // Each type gets its own attribute set built by a fresh createAttributes call; the keys
        // are the fields set in registrar, so registration must come first.
        event.put(GOKU_DEUS, DBSagasEntity.createAttributes().m_22265_());
        event.put(YAMOSHI, DBSagasEntity.createAttributes().m_22265_());
        event.put(YAMOSHI_DEUS, DBSagasEntity.createAttributes().m_22265_());
    }
}
