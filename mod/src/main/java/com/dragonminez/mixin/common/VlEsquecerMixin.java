package com.dragonminez.mixin.common;

import com.dragonminez.champions.vistalonge.VlServico;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Impede que o jogador deixe de rastrear um chunk quando a Vista Longe pede para mantê-lo. */
@Mixin(ServerPlayer.class)
public class VlEsquecerMixin {
    @Inject(method = "untrackChunk", at = @At("HEAD"), cancellable = true)
    private void dragonminez$vistaLongeManter(ChunkPos pos, CallbackInfo ci) {
        if (VlServico.manterAoEsquecer((ServerPlayer)(Object) this, pos.f_45578_, pos.f_45579_)) {
            ci.cancel();
        }
    }
}
