/*
 * Redirects the SoundManager stop call inside the noppes.npcs MusicController.stopMusic, so that a
 * music stop spares sounds claimed by preserving TravessiaClient, EvSom or EntradaSom scenes. The
 * call is matched under either of two method names, and both redirects route to one helper.
 * @Pseudo, remap = false and require = 0 let the mixin load when the class or either call is
 * absent.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.cosmos.travessia.client.TravessiaClient;
import com.dragonminez.champions.cosmos.travessia.client.TravessiaSoundCleanup;
import com.dragonminez.champions.entrada.client.cena.EntradaSom;
import com.dragonminez.champions.eventoaovivo.cliente.EvSom;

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
    @Redirect(method = "stopMusic",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;stop(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/sounds/SoundSource;)V", remap = false),
            remap = false, require = 0)
    private void champions$mappedStop(SoundManager manager, ResourceLocation id, SoundSource category) {
        champions$stopCategory(manager, id, category);
    }

    @Redirect(method = "stopMusic",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;m_120386_(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraft/sounds/SoundSource;)V", remap = false),
            remap = false, require = 0)
    private void champions$productionStop(SoundManager manager, ResourceLocation id, SoundSource category) {
        champions$stopCategory(manager, id, category);
    }

    @Unique
    private static void champions$stopCategory(SoundManager manager, ResourceLocation id, SoundSource category) {
        // Unlike TravessiaSomMixin, the event system counts here whenever EvSom.temShow() is true,
        // not EvSom.preservaSons().
        boolean travessiaPreserva = TravessiaClient.preservaSons();
        boolean eventoPreserva = EvSom.temShow();
        boolean entradaPreserva = EntradaSom.preservaSons();
        // With no preserving system, or without both accessor mixins, the plain m_120386_(id,
        // category) call runs.
        if (!(travessiaPreserva || eventoPreserva || entradaPreserva) || !(manager instanceof TravessiaSomManagerAccessor sounds)
                || !(sounds.dragonminez$motor() instanceof TravessiaSomEngineAccessor engine)) {
            manager.m_120386_(id, category);
            return;
        }
        // The first predicate selects sources by the request: a null category or a null id matches
        // any, so both null selects every source. The second predicate marks sources that belong
        // to a preserving scene. m_120399_ is passed as the callback.
        TravessiaSoundCleanup.stopMatching(engine.dragonminez$canais(), engine.dragonminez$atrasados(),
                engine.dragonminez$filaTickaveis(),
                source -> (category == null || category == source.m_8070_())
                        && (id == null || id.equals(source.m_7904_())),
                source -> (travessiaPreserva && TravessiaClient.somDaCena(source))
                        || (eventoPreserva && EvSom.somDaCena(source))
                        || (entradaPreserva && EntradaSom.somDaCena(source)),
                manager::m_120399_);
    }
}
