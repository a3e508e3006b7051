/*
 * When Forge fires RegisterParticleProvidersEvent on the client mod bus, registerProviders binds
 * each of five particle types to a provider factory, and the game then builds every particle of
 * that type through it.
 */
package com.dragonminez.client.init;

import com.dragonminez.Reference;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.particles.KiExplosionSplashParticle;
import com.dragonminez.common.init.particles.KiLightningParticle;
import com.dragonminez.common.init.particles.KiTrailParticle;
import com.dragonminez.common.init.particles.PunchParticle;
import com.dragonminez.common.init.particles.RockParticle;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Pairs the mod's particle types with the providers of its particle classes, on the mod bus, client side only. */
@Mod.EventBusSubscriber(modid = Reference.MOD_ID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MainParticleProviders {

	/**
	 * No instances: the class only carries the static event handler.
	 */
	private MainParticleProviders() {
	}

	@SubscribeEvent
	public static void registerProviders(RegisterParticleProvidersEvent event) {
		// registerSpriteSet hands each Provider constructor the sprite set the game loads for that
		// particle type, so each type needs a particle definition that lists its textures.
		event.registerSpriteSet(MainParticles.KI_EXPLOSION_SPLASH.get(), KiExplosionSplashParticle.Provider::new);
		event.registerSpriteSet(MainParticles.KI_LIGHTNING.get(), KiLightningParticle.Provider::new);
		event.registerSpriteSet(MainParticles.KI_TRAIL.get(), KiTrailParticle.Provider::new);
		event.registerSpriteSet(MainParticles.PUNCH_PARTICLE.get(), PunchParticle.Provider::new);
		event.registerSpriteSet(MainParticles.ROCK.get(), RockParticle.Provider::new);
	}
}
