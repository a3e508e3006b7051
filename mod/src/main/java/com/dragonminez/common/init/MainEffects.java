/*
 * Registers fourteen status effects through one helper, each a plain effect carrying only a
 * category and a packed 0xRRGGBB colour.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's status effects. They hold no behaviour of their own: combat, transformation and
 * cooldown code checks whether an entity has one and for how long.
 */
public final class MainEffects {
    /**
     * Entries are created when Forge fills the effect registry, after register has attached this
     * register to the mod bus.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, Reference.MOD_ID);

    // Combat states
    public static final RegistryObject<MobEffect> STUN = effect("stun", MobEffectCategory.HARMFUL, 0xFFE066);
    /**
     * The string ids become registry names under the mod id, and entities save active effects by
     * that name, so renaming one breaks the link to effects already saved.
     */
    public static final RegistryObject<MobEffect> STAGGER = effect("stagger", MobEffectCategory.HARMFUL, 0xC08040);
    public static final RegistryObject<MobEffect> KI_SLOW = effect("ki_slow", MobEffectCategory.HARMFUL, 0x5A7FFF);
    public static final RegistryObject<MobEffect> CANDY = effect("candy", MobEffectCategory.HARMFUL, 0xFF8AD8);
    public static final RegistryObject<MobEffect> MUTANT = effect("mutant", MobEffectCategory.NEUTRAL, 0x6BCB3A);

    // Cooldowns
    public static final RegistryObject<MobEffect> DASH_CD = effect("dash_cd", MobEffectCategory.NEUTRAL, 0x9A9A9A);
    /**
     * All four cooldowns share one grey colour and the neutral category.
     */
    public static final RegistryObject<MobEffect> DOUBLEDASH_CD = effect("doubledash_cd", MobEffectCategory.NEUTRAL, 0x9A9A9A);
    public static final RegistryObject<MobEffect> KI_BLAST_CD = effect("ki_blast_cd", MobEffectCategory.NEUTRAL, 0x9A9A9A);
    public static final RegistryObject<MobEffect> POISE_CD = effect("poise_cd", MobEffectCategory.NEUTRAL, 0x9A9A9A);

    // Forms and ki charge
    public static final RegistryObject<MobEffect> TRANSFORM = effect("transform", MobEffectCategory.BENEFICIAL, 0xFFD54A);
    /**
     * TRANSFORM and TRANSFORMED share a colour, as do the two stack effects, so only their ids
     * tell them apart.
     */
    public static final RegistryObject<MobEffect> TRANSFORMED = effect("transformed", MobEffectCategory.BENEFICIAL, 0xFFD54A);
    public static final RegistryObject<MobEffect> STACK_TRANSFORM = effect("stack_transform", MobEffectCategory.BENEFICIAL, 0xFF9F1C);
    public static final RegistryObject<MobEffect> STACK_TRANSFORMED = effect("stack_transformed", MobEffectCategory.BENEFICIAL, 0xFF9F1C);
    public static final RegistryObject<MobEffect> KICHARGE = effect("kicharge", MobEffectCategory.BENEFICIAL, 0x7FD4FF);

    private MainEffects() {
    }

    /**
     * Returns the registry object at once; the supplier runs later, so each effect instance is
     * built only when the registry is filled.
     */
    private static RegistryObject<MobEffect> effect(String id, MobEffectCategory category, int color) {
        return MOB_EFFECTS.register(id, () -> new MobEffect(category, color));
    }

    /**
     * Call once during mod construction, since a deferred register attaches to only one bus.
     */
    public static void register(IEventBus modEventBus) {
        MOB_EFFECTS.register(modEventBus);
    }
}
