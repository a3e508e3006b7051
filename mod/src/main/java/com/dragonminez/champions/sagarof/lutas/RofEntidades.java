/*
 * Registers nine saga entity types on the mod event bus and then gives each of them an attribute
 * supplier. registrar hands each builder to reg, which finishes it, registers it under the
 * "dragonminez" namespace and stores it in TIPOS under its bare path name. atributos later walks
 * TIPOS and picks a supplier by name prefix, so it only covers types that reg has already stored.
 * The nested classes are the entity classes those builders construct; their constructors set
 * power, flight, aura and ki skills on top of what the parent constructor sets up.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaFriezaSoldier01Entity;
import com.dragonminez.common.init.entities.sagas.SagaFriezaSoldier02Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** Registro das entidades proprias da Saga RoF. */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RofEntidades {

    private RofEntidades() {
    }

    /**
     * Written only by reg, so iteration follows registration order; put replaces, so a repeated
     * name would keep only the last type under that key.
     */
    public static final Map<String, EntityType<? extends DBSagasEntity>> TIPOS = new LinkedHashMap<>();

    /**
     * For example id("saga_tagoma") gives "dragonminez:saga_tagoma"; reg uses it both as the
     * registry key and, as a string, for m_20712_.
     */
    public static ResourceLocation id(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    /** Tipos registrados, lidos apos o evento de registro. */
    public static List<EntityType<? extends DBSagasEntity>> tipos() {
        // Copies the values at call time, so a call made before registrar has run returns an empty
        // list, and a returned list never reflects later puts.
        return Collections.unmodifiableList(new ArrayList<>(TIPOS.values()));
    }

    @SubscribeEvent
    public static void registrar(RegisterEvent event) {
        // Forge runs this consumer only when the event is for the entity type registry, so the
        // nine types are built once for that event rather than for every registry.
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            // Each builder pairs a constructor reference with MobCategory.MONSTER; only the two
            // floats given to m_20699_ differ between entries, such as 1.6f here against 1.9f for
            // saga_tagoma.
            reg(helper, "saga_sorbet", EntityType.Builder.m_20704_(Sorbet::new, MobCategory.MONSTER).m_20699_(0.6f, 1.6f));
            reg(helper, "saga_tagoma", EntityType.Builder.m_20704_(Tagoma::new, MobCategory.MONSTER).m_20699_(0.6f, 1.9f));
            reg(helper, "saga_shisami", EntityType.Builder.m_20704_(Shisami::new, MobCategory.MONSTER).m_20699_(0.7f, 1.9f));
            reg(helper, "saga_ginyu_tagoma", EntityType.Builder.m_20704_(GinyuTagoma::new, MobCategory.MONSTER).m_20699_(0.6f, 1.9f));
            reg(helper, "saga_frieza_golden", EntityType.Builder.m_20704_(FreezaDourado::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
            reg(helper, "saga_frieza_treinado", EntityType.Builder.m_20704_(FreezaTreinado::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
            reg(helper, "saga_friezasoldier_super_1",
                    EntityType.Builder.m_20704_(SoldadoSuper1::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
            reg(helper, "saga_friezasoldier_super_2",
                    EntityType.Builder.m_20704_(SoldadoSuper2::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
            reg(helper, "saga_friezasoldier_super_3",
                    EntityType.Builder.m_20704_(SoldadoSuper3::new, MobCategory.MONSTER).m_20699_(0.6f, 1.8f));
        });
    }

    /**
     * Every type gets the same m_20702_(10) and m_20717_(2) calls, so changing them here changes
     * all nine; TIPOS is keyed by the bare name, which atributos matches by prefix.
     */
    private static <T extends DBSagasEntity> void reg(RegisterEvent.RegisterHelper<EntityType<?>> helper,
                                                      String nome, EntityType.Builder<T> builder) {
        EntityType<T> tipo = builder.m_20702_(10).m_20717_(2).m_20712_(id(nome).toString());
        helper.register(id(nome), tipo);
        TIPOS.put(nome, tipo);
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent event) {
        // Both suppliers are built once per event and shared by every type that receives them.
        AttributeSupplier supplier = DBSagasEntity.createAttributes().m_22265_();
        AttributeSupplier supplierSoldado = SagaFriezaSoldier01Entity.createAttributes().m_22265_();
        // The three "saga_friezasoldier_super_*" names get the soldier supplier and the other six
        // get the base one; for example "saga_friezasoldier_super_2" gets supplierSoldado and
        // "saga_sorbet" gets supplier.
        TIPOS.forEach((nome, tipo) -> event.put(tipo,
                nome.startsWith("saga_friezasoldier_super") ? supplierSoldado : supplier));
    }

    /** Define o poder de combate quando a entidade o suporta. */
    private static void poder(DBSagasEntity entity, int potencia) {
        // An entity that does not implement IBattlePower is left unchanged, with no error.
        if (entity instanceof IBattlePower power) power.setBattlePower(potencia);
    }

    /**
     * These calls run after super(type, world), so they are applied on top of the base
     * constructor's setup; the other entity classes below follow the same pattern.
     */
    public static class Sorbet extends DBSagasEntity {
        public Sorbet(EntityType<? extends Monster> type, Level world) {
            super(type, world); poder(this, 180_000); setCanFly(true);
            setDBZStyle(0); setAuraColor(0x7FD4FF); setKiBlastSpeed(1.5f);
            setEvade(true, 120);
            addKiSkill(KiSkillType.KI_LASER, 70, 1f, 0x9BE7FF, 0x2E8FD6);
            addKiSkill(KiSkillType.KI_SMALL, 90, 1f, 0x9BE7FF, 0x2E8FD6);
        }
    }

    public static class Tagoma extends DBSagasEntity {
        public Tagoma(EntityType<? extends Monster> type, Level world) {
            super(type, world); poder(this, 900_000); setCanFly(true);
            setDBZStyle(1); setAuraColor(0xE8F4FF); setKiBlastSpeed(1.4f);
            setEvade(true, 110); setAllowedCombos(130, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            addKiSkill(KiSkillType.GENERIC_KI_WAVE, 200, 1.2f, 0xFFF2B0, 0xE0A93A);
            addKiSkill(KiSkillType.KI_VOLLEY, 160, 1f, 0xFFF2B0, 0xE0A93A);
        }
    }

    public static class Shisami extends DBSagasEntity {
        public Shisami(EntityType<? extends Monster> type, Level world) {
            super(type, world); poder(this, 700_000); setCanFly(true);
            setDBZStyle(2); setAuraColor(0xFFFFFF); setKiBlastSpeed(1.2f);
            setAllowedCombos(100, new ComboType[]{ComboType.BASIC, ComboType.AIR});
            setWildSense(true, 160);
            addKiSkill(KiSkillType.KI_SMALL, 140, 1f, 0xE6FFE6, 0x6BBF6B);
        }
    }

    public static class GinyuTagoma extends DBSagasEntity {
        public GinyuTagoma(EntityType<? extends Monster> type, Level world) {
            super(type, world); poder(this, 950_000); setCanFly(true);
            setDBZStyle(0); setAuraColor(0xC77BFF); setKiBlastSpeed(1.4f);
            setEvade(true, 150);
            addKiSkill(KiSkillType.GENERIC_KI_WAVE, 180, 1.5f, 0xAA00FF, 0x6600AA);
            addKiSkill(KiSkillType.KI_SMALL, 80, 1f, 0xAA00FF, 0x6600AA);
        }
    }

    public static class FreezaDourado extends DBSagasEntity {
        public FreezaDourado(EntityType<? extends Monster> type, Level world) {
            // 400_000_000 is the largest power set in this file; FreezaTreinado gets 240_000_000.
            super(type, world); poder(this, 400_000_000); setCanFly(true);
            setDBZStyle(2); setAuraColor(0xFFC83A); setKiBlastSpeed(1.5f);
            setAllowedCombos(90, new ComboType[]{ComboType.AIR, ComboType.BASIC});
            addKiSkill(KiSkillType.DEATH_BALL, 260, 1.2f, 0xFFD23A, 0xB8860B);
            addKiSkill(KiSkillType.KIENZAN, 110, 1.6f, 0xFFE27A, 0xD4A017);
            addKiSkill(KiSkillType.KI_LASER, 60, 1f, 0xFFE27A, 0xD4A017);
            setWildSense(true, 90);
        }
    }

    public static class FreezaTreinado extends DBSagasEntity {
        public FreezaTreinado(EntityType<? extends Monster> type, Level world) {
            super(type, world); poder(this, 240_000_000); setCanFly(true);
            setDBZStyle(0); setAuraColor(0xAA00FF); setKiBlastSpeed(1.5f);
            setAllowedCombos(90, new ComboType[]{ComboType.AIR, ComboType.BASIC});
            addKiSkill(KiSkillType.KI_LASER, 55, 1f, 0xFF4FD8, 0x8A1C7C);
            addKiSkill(KiSkillType.DEATH_BALL, 260, 1.1f, 0xAA00FF, 0x6C00A3);
            setWildSense(true, 100);
        }
    }

    /**
     * Adds nothing to its parent, so it differs only through the type it is registered with.
     */
    public static class SoldadoSuper1 extends SagaFriezaSoldier01Entity {
        public SoldadoSuper1(EntityType<? extends Monster> type, Level world) { super(type, world); }
    }

    /**
     * SoldadoSuper2 and SoldadoSuper3 share a parent and each add one KI_SMALL skill, with 110
     * here against 100 and different colors.
     */
    public static class SoldadoSuper2 extends SagaFriezaSoldier02Entity {
        public SoldadoSuper2(EntityType<? extends Monster> type, Level world) {
            super(type, world);
            addKiSkill(KiSkillType.KI_SMALL, 110, 1f, 0x9BE7FF, 0x2E8FD6);
        }
    }

    public static class SoldadoSuper3 extends SagaFriezaSoldier02Entity {
        public SoldadoSuper3(EntityType<? extends Monster> type, Level world) {
            super(type, world);
            addKiSkill(KiSkillType.KI_SMALL, 100, 1f, 0xFFB45C, 0xC9701E);
        }
    }
}
