/*
 * Registers two flying boss entity types on the mod event bus and gives both the same attribute
 * set. registrar builds each type through reg, which registers it under RofEntidades.id and also
 * stores it in TIPOS. atributos then reads TIPOS, so it depends on the registry event having run
 * first. GokuBlue and VegetaBlue set their power, aura and skills in their constructors and pick
 * their model through modelo.
 */
package com.dragonminez.champions.sagarof.lutas;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.LinkedHashMap;
import java.util.Map;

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

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RofAzuis {

    public static final String GOKU = "saga_goku_blue";
    public static final String VEGETA = "saga_vegeta_blue";

    /**
     * Colour value shared by the aura and the last colour argument of each ki skill.
     */
    public static final int AZUL = 0x1FC8FF;

    private RofAzuis() {}

    /**
     * Filled by reg in registration order, GOKU first, since it is a LinkedHashMap. It is public,
     * so types can be looked up by plain id.
     */
    public static final Map<String, EntityType<? extends DBSagasEntity>> TIPOS = new LinkedHashMap<>();

    @SubscribeEvent
    public static void registrar(RegisterEvent e) {
        e.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            reg(helper, GOKU, EntityType.Builder.m_20704_(GokuBlue::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F));
            reg(helper, VEGETA, EntityType.Builder.m_20704_(VegetaBlue::new, MobCategory.MONSTER).m_20699_(0.6F, 1.8F));
        });
    }

    private static <T extends DBSagasEntity> void reg(
            net.minecraftforge.registries.RegisterEvent.RegisterHelper<EntityType<?>> h, String id,
            EntityType.Builder<T> b) {
        // The built type is both registered and remembered in TIPOS under the plain id string.
        EntityType<? extends DBSagasEntity> tipo = b
                .m_20702_(10).m_20717_(2).m_20712_(RofEntidades.id(id).toString());
        h.register(RofEntidades.id(id), tipo);
        TIPOS.put(id, tipo);
    }

    @SubscribeEvent
    public static void atributos(EntityAttributeCreationEvent e) {
        // A single supplier is built once and shared by every registered type; an empty TIPOS puts
        // nothing.
        AttributeSupplier a = DBSagasEntity.createAttributes().m_22265_();
        TIPOS.values().forEach(t -> e.put(t, a));
    }

    /**
     * Any id other than GOKU, not only VEGETA, maps to the Vegeta model.
     */
    public static String modelo(String id) { return GOKU.equals(id) ? "saga_goku_ssj" : "saga_vegeta"; }

    /**
     * Sets battle power only on entities that implement IBattlePower; others keep their default.
     */
    private static void poder(DBSagasEntity m, int bp) {
        if (m instanceof IBattlePower p) p.setBattlePower(bp);
    }

    /**
     * Shares its power, aura, flight and evade settings with VegetaBlue. It uses Kamehameha and ki
     * volley skills and larger wild sense and zanzoken values.
     */
    public static class GokuBlue extends DBSagasEntity {
        public GokuBlue(EntityType<? extends Monster> t, Level l) {
            super(t, l);
            poder(this, 400000000);
            setCanFly(true);
            setDBZStyle(0);
            setAuraColor(AZUL);
            setKiBlastSpeed(1.6F);
            setEvade(true, 60);
            setAllowedCombos(150, ComboType.KI_CHARGE_ATTACK, ComboType.AIR);
            addKiSkill(KiSkillType.KAMEHAMEHA, 200, 1.8F, 0x9BE7FF, AZUL);
            addKiSkill(KiSkillType.KI_VOLLEY, 160, 1.4F, 0x9BE7FF, AZUL);
            setWildSense(true, 120);
            setZanzoken(true, 220);
        }
        @Override
        public String getGeckolibModelName() { return RofAzuis.modelo(GOKU); }
    }

    /**
     * Adds Final Flash beside Galick Gun and ki volley, and lists AIR before KI_CHARGE_ATTACK in
     * its combos.
     */
    public static class VegetaBlue extends DBSagasEntity {
        public VegetaBlue(EntityType<? extends Monster> t, Level l) {
            super(t, l);
            poder(this, 400000000);
            setCanFly(true);
            setDBZStyle(0);
            setAuraColor(AZUL);
            setKiBlastSpeed(1.6F);
            setEvade(true, 60);
            setAllowedCombos(150, ComboType.AIR, ComboType.KI_CHARGE_ATTACK);
            addKiSkill(KiSkillType.GALICK_GUN, 120, 1.5F, 0x9BE7FF, AZUL);
            addKiSkill(KiSkillType.FINAL_FLASH, 380, 2.2F, 0x9BE7FF, AZUL);
            addKiSkill(KiSkillType.KI_VOLLEY, 220, 1.3F, 0x9BE7FF, AZUL);
            setWildSense(true, 100);
            setZanzoken(true, 200);
        }
        @Override
        public String getGeckolibModelName() { return RofAzuis.modelo(VEGETA); }
    }
}
