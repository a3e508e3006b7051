package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Attributes the mod's fighters carry: how fast they fly and how hard their ki blasts hit.
 * DBSagasEntity.createAttributes() gives every saga fighter both.
 */
public final class EntityAttributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.f_256728_, Reference.MOD_ID);

    /** Flight speed in blocks per tick. */
    public static final RegistryObject<Attribute> FLY_SPEED = ATTRIBUTES.register("fly_speed",
            () -> new RangedAttribute("attribute.name.dragonminez.fly_speed", 0.6D, 0.0D, 1024.0D));
    /** Damage of one ki blast before technique multipliers. */
    public static final RegistryObject<Attribute> KI_BLAST_DAMAGE = ATTRIBUTES.register("ki_blast_damage",
            () -> new RangedAttribute("attribute.name.dragonminez.ki_blast_damage", 2.0D, 0.0D, Double.MAX_VALUE));

    private EntityAttributes() {
    }

    public static void register(IEventBus modEventBus) {
        ATTRIBUTES.register(modEventBus);
    }
}
