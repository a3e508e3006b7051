package com.dragonminez.mixin.client;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaSoundCleanup;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "noppes.npcs.client.controllers.MusicController", remap = false)
public abstract class TravessiaCustomNpcMusicMixin {

	@Redirect(method = "stopMusic", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/sounds/SoundManager;stop(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/sounds/SoundSource;)V",
			remap = false), remap = false, require = 0)
	private void champions$mappedStop(SoundManager sounds, ResourceLocation category, SoundSource source) {
		champions$stopCategory(sounds, category, source);
	}

	@Redirect(method = "stopMusic", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/sounds/SoundManager;m_120386_(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/sounds/SoundSource;)V",
			remap = false), remap = false, require = 0)
	private void champions$productionStop(SoundManager sounds, ResourceLocation category, SoundSource source) {
		champions$stopCategory(sounds, category, source);
	}

	@Unique
	private static void champions$stopCategory(SoundManager sounds, ResourceLocation category, SoundSource source) {
		// Any failed condition, meaning preservation is off or either accessor mixin is not
		// applied, falls back to the ordinary category stop, so behaviour matches vanilla.
		if (!TravessiaClient.preservaSons() || !(sounds instanceof TravessiaSomManagerAccessor manager)
				|| !(manager.dragonminez$motor() instanceof TravessiaSomEngineAccessor engine)) {
			sounds.m_120386_(category, source);
			return;
		}

		// A null source or category acts as a wildcard in the matcher, as in the vanilla stop.
		// TravessiaClient::somDaCena and the manager's per-instance stop are handed to the cleanup
		// helper along with the engine's three collections.
		TravessiaSoundCleanup.stopMatching(
				engine.dragonminez$canais(), engine.dragonminez$atrasados(),
				engine.dragonminez$filaTickaveis(),
				instance -> (source == null || source == instance.m_8070_())
						&& (category == null || category.equals(instance.m_7904_())),
				TravessiaClient::somDaCena, sounds::m_120399_);
	}
}
