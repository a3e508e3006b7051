/*
 * Registers three enchantments that differ only in rarity, item category, slots and level cap, all
 * through one private subclass that returns the cap it was given.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's enchantments. Each level of a critical enchantment adds 0.05 to the critical chance or
 * damage; each level of resistance recovery on armour speeds posture recovery.
 */
public final class MainEnchants {
    public static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, Reference.MOD_ID);

    /**
     * These arrays go to the enchantment constructor; the weapon pair lists only the main hand,
     * and the armour one lists all four worn slots.
     */
    private static final EquipmentSlot[] HANDS = {EquipmentSlot.MAINHAND};
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * ForgeCommonEvents adds 0.05 per level of these two, so the cap of 5 adds at most 0.25,
     * taking the default chance from 0.05 to 0.30.
     */
    public static final RegistryObject<Enchantment> CRIT_CHANCE = ENCHANTMENTS.register("crit_chance",
            () -> new LevelledEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, HANDS, 5));
    public static final RegistryObject<Enchantment> CRIT_DAMAGE = ENCHANTMENTS.register("crit_damage",
            () -> new LevelledEnchantment(Enchantment.Rarity.RARE, EnchantmentCategory.WEAPON, HANDS, 5));
    /**
     * Uncommon rather than rare makes it come up more often at the enchanting table; its cap is 3.
     */
    public static final RegistryObject<Enchantment> RESISTANCE_RECOVERY = ENCHANTMENTS.register("resistance_recovery",
            () -> new LevelledEnchantment(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, ARMOR, 3));

    private MainEnchants() {
    }

    public static void register(IEventBus modEventBus) {
        ENCHANTMENTS.register(modEventBus);
    }

    private static final class LevelledEnchantment extends Enchantment {
        private final int maxLevel;

        LevelledEnchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel) {
            super(rarity, category, slots);
            this.maxLevel = maxLevel;
        }

        /**
         * Returns the cap passed in, 5 for the critical pair and 3 for resistance recovery, in
         * place of the base class value.
         */
        @Override
        public int m_6586_() {
            return maxLevel;
        }
    }
}
