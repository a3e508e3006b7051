/*
 * Both injections run at RETURN, so they adjust values vanilla already computed. getSkyDarken is
 * blended toward NatalNoite.skyDarken by k and then scaled by TransformacaoPlateia.luzDoMundo.
 * getCloudColor is blended toward NatalNoite.corNuvem one component at a time. Both treat k at or
 * below 0.0005 as off and cap k at 1.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.ambiente.cliente.NatalNoite;
import com.dragonminez.champions.transformation.client.TransformacaoPlateia;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mistura o escurecimento do ceu e a cor das nuvens do vanilla com os da NatalNoite,
 * na proporcao k, e aplica a luz do mundo ao escurecimento.
 */
@Mixin(ClientLevel.class)
public abstract class NatalNoiteMixin {

    @Inject(method = "getSkyDarken", at = @At("RETURN"), cancellable = true)
    private void dmz$natalNoiteLuz(float partialTicks, CallbackInfoReturnable<Float> cir) {
        float luz = TransformacaoPlateia.luzDoMundo();
        double k = NatalNoite.k();
        // Example: vanilla 0.2, NatalNoite 0.8 and k = 0.5 give 0.2 + 0.6 * 0.5 = 0.5; with luz
        // 0.5 the result is 0.25. A k above 1 acts as 1.
        if (k > 0.0005) {
            float v = cir.getReturnValue();
            float progressivo = (float) (v + (NatalNoite.skyDarken((ClientLevel) (Object) this, partialTicks) - v) * Math.min(1D, k));
            // a luz do mundo multiplica tambem no caminho da noite
            cir.setReturnValue(progressivo * luz);
        } else if (luz < 0.999F) {
            cir.setReturnValue(cir.getReturnValue() * luz);
        }
    }

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void dmz$natalNoiteNuvens(float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        double k = NatalNoite.k();
        // Written as a negation so that a NaN k also returns early.
        if (!(k > 0.0005)) return;
        Vec3 vanilla = cir.getReturnValue();
        Vec3 g = NatalNoite.corNuvem((ClientLevel) (Object) this, partialTicks, vanilla);
        double t = Math.min(1D, k);
        cir.setReturnValue(new Vec3(
                vanilla.f_82479_ + (g.f_82479_ - vanilla.f_82479_) * t,
                vanilla.f_82480_ + (g.f_82480_ - vanilla.f_82480_) * t,
                vanilla.f_82481_ + (g.f_82481_ - vanilla.f_82481_) * t));
    }
}
