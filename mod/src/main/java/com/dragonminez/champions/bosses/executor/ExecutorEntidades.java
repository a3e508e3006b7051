/*
 * Registers the two entity types on the mod bus and keeps them in static fields, then gives both
 * the same base attributes. The attribute handler reads the fields that registrar fills, so it
 * depends on that handler having run first.
 */
package com.dragonminez.champions.bosses.executor;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Registro das entidades do Executor: o Executor e o Executor Apagado. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ExecutorEntidades {

    private ExecutorEntidades() {
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "executor_vazio");
    /** Preenchido em registrar. */
    public static EntityType<ExecutorVazioEntity> TIPO;

    /** Executor Apagado (so o corpo, sem IA). */
    public static final ResourceLocation ID_APAGADO = ResourceLocation.fromNamespaceAndPath("dragonminez", "executor_apagado");
    /** Preenchido em registrar. */
    public static EntityType<ExecutorApagadoEntity> APAGADO;

    @SubscribeEvent
    public static void registrar(RegisterEvent ev) {
        // This callback runs only for the entity-type registry, and TIPO and APAGADO stay null
        // until it does.
        ev.register(ForgeRegistries.Keys.ENTITY_TYPES, h -> {
            // The 7.5 by 12 hitbox is far larger than the Apagado's, and the ID's string form is
            // passed as the type id at the last builder step.
            TIPO = EntityType.Builder.m_20704_(ExecutorVazioEntity::new, MobCategory.MONSTER)
                    .m_20699_(7.5F, 12.0F) // largura, altura
                    .m_20702_(10)           // alcance de rastreamento (chunks)
                    .m_20717_(2)            // intervalo de atualizacao (ticks)
                    .m_20712_(ID.toString());
            h.register(ID, TIPO);

            // The 0.9 by 1.7 size here matches what ExecutorApagadoEntity returns from
            // getCoreDimensions, so changing one means changing the other.
            APAGADO = EntityType.Builder.m_20704_(ExecutorApagadoEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.9F, 1.7F) // largura, altura
                    .m_20702_(8)           // alcance de rastreamento (chunks)
                    .m_20717_(3)
                    .m_20712_(ID_APAGADO.toString());
            h.register(ID_APAGADO, APAGADO);
        });
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent ev) {
        // Both types start from the same attribute set, and the ExecutorApagadoEntity constructor
        // later overrides two of these values on each instance.
        ev.put(TIPO, DBSagasEntity.createAttributes().m_22265_());
        ev.put(APAGADO, DBSagasEntity.createAttributes().m_22265_());
    }
}
