/*
 * Keeps chosen sounds playing while the client switches worlds. The two setLevel injections raise
 * a per-instance flag for the length of a switch to a non-null level. The redirect on the
 * SoundManager stop call inside updateScreenAndTick reads that flag. If the flag is set and
 * TravessiaClient, EntradaSom or EvSom asks to preserve sounds,
 * TravessiaSoundCleanup.stopWorldSounds works on the engine's sound collections. In any other case
 * the manager's m_120405_ runs.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaSoundCleanup;
import com.dragonminez.champions.entrada.client.cena.EntradaSom;
import com.dragonminez.champions.eventoaovivo.cliente.EvSom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class TravessiaSomMixin {
    /**
     * True only between the HEAD and RETURN of setLevel, and only when the new level is non-null;
     * a null level never enables preservation.
     */
    @Unique
    private boolean dragonminez$travessiaTrocandoMundo;

    @Inject(method = "setLevel", at = @At("HEAD"))
    private void dragonminez$travessiaInicioTroca(ClientLevel level, CallbackInfo ci) {
        dragonminez$travessiaTrocandoMundo = level != null;
    }

    @Inject(method = "setLevel", at = @At("RETURN"))
    private void dragonminez$travessiaFimTroca(ClientLevel level, CallbackInfo ci) {
        dragonminez$travessiaTrocandoMundo = false;
    }

    /**
     * require = 0 lets the mixin load even when this call is not found in updateScreenAndTick; the
     * redirect then simply does not apply.
     */
    @Redirect(method = "updateScreenAndTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;stop()V"),
            require = 0)
    private void dragonminez$travessiaPreservaSons(SoundManager manager) {
        boolean transporte = dragonminez$travessiaTrocandoMundo && TravessiaClient.preservaSons();
        boolean entrada = dragonminez$travessiaTrocandoMundo && EntradaSom.preservaSons();
        boolean evento = dragonminez$travessiaTrocandoMundo && EvSom.preservaSons();
        // A system counts only when the flag is set and its own preservaSons is true. The
        // predicate tests a source against only the systems that counted: with only EntradaSom
        // preserving, a TravessiaClient scene sound is not matched. Both accessor casts must
        // succeed, or the else branch runs.
        if ((transporte || entrada || evento) && manager instanceof TravessiaSomManagerAccessor sounds
                && sounds.dragonminez$motor() instanceof TravessiaSomEngineAccessor engine) {
            TravessiaSoundCleanup.stopWorldSounds(engine.dragonminez$canais(), engine.dragonminez$atrasados(),
                    engine.dragonminez$filaTickaveis(),
                    source -> (transporte && TravessiaClient.somDaCena(source))
                            || (entrada && EntradaSom.somDaCena(source))
                            || (evento && EvSom.somDaCena(source)),
                    manager::m_120399_);
            ((Minecraft)(Object) this).m_91397_().m_120186_();
        } else {
            // Reached when no system preserves, no switch is in progress, or the manager or its
            // engine lacks the accessor mixins.
            manager.m_120405_();
        }
    }
}
