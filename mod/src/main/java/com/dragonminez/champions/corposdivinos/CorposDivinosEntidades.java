/*
 * Registers six entity types on the MOD event bus and then gives each one its attributes.
 * registrar runs inside the ENTITY_TYPES RegisterEvent. It builds each type from a factory and a
 * MobCategory, stores it in a public static field and registers it under the matching dragonminez
 * id. atributos later reads those same fields, so it depends on registrar having filled them
 * first.
 */
package com.dragonminez.champions.corposdivinos;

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
 * Registro das entidades dos corpos de combate e dos mascotes, com seus atributos.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CorposDivinosEntidades {

    private CorposDivinosEntidades() {}

    /**
     * Every id shares the dragonminez namespace through id(), and each is also passed as text to
     * its own builder.
     */
    public static final ResourceLocation ID_BILLS = id("saga_beerus");
    public static final ResourceLocation ID_BILLS_IRRITADO = id("saga_beerus_irritado");
    public static final ResourceLocation ID_BILLS_SERIO = id("saga_beerus_serio");
    public static final ResourceLocation ID_WHIS = id("saga_whis");
    public static final ResourceLocation ID_BUBBLES = id("bubbles");
    public static final ResourceLocation ID_GREGORY = id("gregory");

    /**
     * Null until registrar runs; the three Bills types share BillsCorpoEntity and differ only in
     * the factory method that creates the entity.
     */
    public static EntityType<BillsCorpoEntity> BILLS;
    public static EntityType<BillsCorpoEntity> BILLS_IRRITADO;
    public static EntityType<BillsCorpoEntity> BILLS_SERIO;
    public static EntityType<WhisCorpoEntity> WHIS;
    public static EntityType<MascoteKaioEntity> BUBBLES;
    public static EntityType<MascoteKaioEntity> GREGORY;

    @SubscribeEvent
    public static void registrar(RegisterEvent evento) {
        evento.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Bills, its two other forms and Whis use MobCategory.MONSTER, while the two mascots
            // below use CREATURE.
            BILLS = EntityType.Builder
                    .<BillsCorpoEntity>m_20704_(BillsCorpoEntity::brincando, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(10).m_20712_(ID_BILLS.toString());
            helper.register(ID_BILLS, BILLS);
            BILLS_IRRITADO = EntityType.Builder
                    .<BillsCorpoEntity>m_20704_(BillsCorpoEntity::irritado, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(10).m_20712_(ID_BILLS_IRRITADO.toString());
            helper.register(ID_BILLS_IRRITADO, BILLS_IRRITADO);
            BILLS_SERIO = EntityType.Builder
                    .<BillsCorpoEntity>m_20704_(BillsCorpoEntity::serio, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F).m_20702_(10).m_20712_(ID_BILLS_SERIO.toString());
            helper.register(ID_BILLS_SERIO, BILLS_SERIO);
            // Whis is built with the plain constructor, not with a named factory like the other
            // five types.
            WHIS = EntityType.Builder
                    .<WhisCorpoEntity>m_20704_(WhisCorpoEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 2.0F).m_20702_(10).m_20712_(ID_WHIS.toString());
            helper.register(ID_WHIS, WHIS);
            // os mascotes sao criaturas pacificas.
            BUBBLES = EntityType.Builder
                    .<MascoteKaioEntity>m_20704_(MascoteKaioEntity::bubbles, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.3F).m_20702_(8).m_20712_(ID_BUBBLES.toString());
            helper.register(ID_BUBBLES, BUBBLES);
            GREGORY = EntityType.Builder
                    .<MascoteKaioEntity>m_20704_(MascoteKaioEntity::gregory, MobCategory.CREATURE)
                    .m_20699_(0.5F, 0.8F).m_20702_(8).m_20712_(ID_GREGORY.toString());
            helper.register(ID_GREGORY, GREGORY);
        });
    }

    /**
     * Each put pairs a type field set by registrar with its attribute set, so every one of those
     * fields must already be assigned when this event arrives.
     */
    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent evento) {
        // atributos das sagas; todos menos o Bills serio com f_22278_ em 1.0.
        evento.put(BILLS, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22265_());
        evento.put(BILLS_IRRITADO, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22265_());
        // BILLS_SERIO keeps whatever DBSagasEntity.createAttributes gives for f_22278_.
        evento.put(BILLS_SERIO, DBSagasEntity.createAttributes()
                .m_22265_());
        evento.put(WHIS, DBSagasEntity.createAttributes()
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22265_());
        // Speeds are 0.32 for Bubbles and 0.28 for Gregory, passed to MascoteKaioEntity.atributos,
        // which builds the rest of the set.
        evento.put(BUBBLES, MascoteKaioEntity.atributos(0.32).m_22265_());
        evento.put(GREGORY, MascoteKaioEntity.atributos(0.28).m_22265_());
    }

    /**
     * Builds an id in the dragonminez namespace, the same modid named on the subscriber
     * annotation.
     */
    private static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

}
