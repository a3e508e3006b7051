/*
 * Registers the mod's particle types through one DeferredRegister, every entry going through
 * particle(), and each type is created when the particle registry event fires on the mod bus.
 */
package com.dragonminez.common.init;

import com.dragonminez.Reference;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's particle types. All are simple (no options); the client pairs each with its provider.
 */
public final class MainParticles {
    /**
     * Must stay above the fields below: they reach it through particle(), a method call the
     * forward-reference check does not catch, so a field moved above it would meet a null
     * PARTICLE_TYPES and fail class initialization.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, Reference.MOD_ID);

    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION = particle("ki_explosion");
    public static final RegistryObject<SimpleParticleType> KI_EXPLOSION_SPLASH = particle("ki_explosion_splash");
    public static final RegistryObject<SimpleParticleType> KI_LIGHTNING = particle("ki_lightning");
    public static final RegistryObject<SimpleParticleType> KI_SPLASH_WAVE = particle("ki_splash_wave");
    public static final RegistryObject<SimpleParticleType> KI_TRAIL = particle("ki_trail");
    public static final RegistryObject<SimpleParticleType> DUST = particle("dust");
    public static final RegistryObject<SimpleParticleType> ROCK = particle("rock");
    public static final RegistryObject<SimpleParticleType> SPARKS = particle("sparks");
    public static final RegistryObject<SimpleParticleType> PUNCH_PARTICLE = particle("punch_particle");
    public static final RegistryObject<SimpleParticleType> BLOCK_PARTICLE = particle("block_particle");
    public static final RegistryObject<SimpleParticleType> GUARD_BLOCK = particle("guard_block");
    public static final RegistryObject<SimpleParticleType> POSTURE_SHATTER = particle("posture_shatter");
    public static final RegistryObject<SimpleParticleType> DIVINE = particle("divine");

    private MainParticles() {
    }

    /**
     * Every type here is a SimpleParticleType constructed with false; the registry name is the
     * given id under Reference.MOD_ID, e.g. "sparks" becomes MOD_ID:sparks.
     */
    private static RegistryObject<SimpleParticleType> particle(String id) {
        return PARTICLE_TYPES.register(id, () -> new SimpleParticleType(false));
    }

    /**
     * Attaches PARTICLE_TYPES to the mod event bus; get() on the fields above works only after the
     * registry event has fired.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLE_TYPES.register(modEventBus);
    }
}
