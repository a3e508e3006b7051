/*
 * Declares the two critical-hit attributes on one deferred register, which creates them only after
 * register receives the mod event bus.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Critical-hit attributes: the chance of a critical hit (0 to 1) and the damage factor one deals.
 */
public final class MainAttributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.f_256728_, Reference.MOD_ID);

    /**
     * The stored value stays within 0 to 1; getCriticalChance adds 0.05 per enchantment level and
     * caps the sum at 1, so 0.05 plus level 5 gives 0.30.
     */
    public static final RegistryObject<Attribute> CRIT_CHANCE = ATTRIBUTES.register("crit_chance",
            () -> new RangedAttribute("attribute.name.dragonminez.crit_chance", 0.05D, 0.0D, 1.0D));
    /**
     * Floor 1, default 1.5; getCriticalDamage adds 0.05 per level with no cap, so level 5 gives
     * 1.75.
     */
    public static final RegistryObject<Attribute> CRIT_DAMAGE = ATTRIBUTES.register("crit_damage",
            () -> new RangedAttribute("attribute.name.dragonminez.crit_damage", 1.5D, 1.0D, 1024.0D));

    private MainAttributes() {
    }

    public static void register(IEventBus modEventBus) {
        ATTRIBUTES.register(modEventBus);
    }
}
