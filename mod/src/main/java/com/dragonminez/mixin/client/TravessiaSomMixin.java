/*
 * The flag is true only between the head and the return of setLevel, and only for a non-null
 * level. So just a stop() reached during that call can be made selective. When either Travessia or
 * Entrada asks to preserve sounds, TravessiaSoundCleanup stops world sounds and uses the predicate
 * to single out the scene sounds of whichever system asked. Otherwise the full stop runs.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaSoundCleanup;
import com.dragonminez.champions.entrada.client.cena.EntradaSom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Durante a troca de mundo, preserva os sons de cena da Travessia e da Entrada
 * em vez de parar todos os sons.
 */
@Mixin(Minecraft.class)
public abstract class TravessiaSomMixin {

	@Unique
	private boolean dragonminez$travessiaTrocandoMundo;

	@Inject(method = "setLevel", at = @At("HEAD"))
	private void dragonminez$travessiaInicioTroca(ClientLevel level, CallbackInfo ci) {
		// A null level, such as on disconnect, leaves the flag false so every sound stops as
		// usual.
		this.dragonminez$travessiaTrocandoMundo = level != null;
	}

	@Inject(method = "setLevel", at = @At("RETURN"))
	private void dragonminez$travessiaFimTroca(ClientLevel level, CallbackInfo ci) {
		this.dragonminez$travessiaTrocandoMundo = false;
	}

	@Redirect(method = "updateScreenAndTick", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/sounds/SoundManager;stop()V"), require = 0)
	private void dragonminez$travessiaPreservaSons(SoundManager sons) {
		// Each system is checked separately so the predicate only protects the sounds of a system
		// that actually requested it.
		boolean preservarTravessia = this.dragonminez$travessiaTrocandoMundo && TravessiaClient.preservaSons();
		boolean preservarEntrada = this.dragonminez$travessiaTrocandoMundo && EntradaSom.preservaSons();
		if (!preservarTravessia && !preservarEntrada) {
			sons.m_120405_();
			return;
		}
		// If either accessor mixin did not apply, the full stop is the only option.
		if (!(sons instanceof TravessiaSomManagerAccessor acessor)
				|| !(acessor.dragonminez$motor() instanceof TravessiaSomEngineAccessor motor)) {
			sons.m_120405_();
			return;
		}
		TravessiaSoundCleanup.stopWorldSounds(
				motor.dragonminez$canais(), motor.dragonminez$atrasados(),
				motor.dragonminez$filaTickaveis(),
				som -> (preservarTravessia && TravessiaClient.somDaCena(som))
						|| (preservarEntrada && EntradaSom.somDaCena(som)), sons::m_120399_);
		((Minecraft) (Object) this).m_91397_().m_120186_();
	}
}
