/*
 * Rewrites the result of Options.getEffectiveRenderDistance after vanilla computes it, passing
 * vanilla's value to VlCliente.efetivo.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.vistalonge.cliente.VlCliente;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Substitui a distancia de renderizacao efetiva pela calculada no VlCliente.
 */
@Mixin(Options.class)
public class VlOpcoesMixin {
    @Inject(method = "getEffectiveRenderDistance", at = @At("RETURN"), cancellable = true)
    private void dragonminez$vistaLonge(CallbackInfoReturnable<Integer> cir) {
        int raio = cir.getReturnValueI();
        int efetivo = VlCliente.efetivo(raio);
        // The return value is set only when it differs, so vanilla's result stands whenever
        // VlCliente agrees with it.
        if (efetivo != raio) cir.setReturnValue(efetivo);
    }
}
