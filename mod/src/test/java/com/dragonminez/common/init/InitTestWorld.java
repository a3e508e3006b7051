package com.dragonminez.common.init;

import host.Launcher;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

/** A level for the init tests (a server's overworld), with the mod loaded and its damage types known. */
final class InitTestWorld {
	private InitTestWorld() {
	}

	static synchronized Level level() {
		// The mod as the launcher loads it: its registries, attributes and subscribers.
		Launcher.loadMods();
		// The overworld of a server whose thread is this one: the mod fights only on a running server's thread.
		Level level = new MinecraftServer().m_129783_();
		// The mod's damage types are data (data/dragonminez/damage_type); the test level gets them here.
		Registry<DamageType> types = level.m_9598_().m_175515_(Registries.f_268580_);
		for (ResourceKey<DamageType> key : new ResourceKey[]{MainDamageTypes.KIBLAST, MainDamageTypes.STRIKE_ATTACK}) {
			if (types.m_203636_(key).isEmpty() && types instanceof MappedRegistry<DamageType> mapped) {
				mapped.m_255290_(key, new DamageType(key.m_135782_().m_135815_(), 0.1F));
			}
		}
		return level;
	}
}
