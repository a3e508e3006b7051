/*
 * Forwards block changes reported by the server chunk cache to VlServico. Only two coordinates of
 * the position are passed on, so the cache is updated per column.
 */
package com.dragonminez.mixin.common;

import com.dragonminez.champions.vistalonge.VlServico;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Avisa a Vista Longe quando um bloco muda, para que o cache da coluna seja atualizado. */
@Mixin(ServerChunkCache.class)
public class VlBlocoMixin {
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void dragonminez$vistaLongeBloco(BlockPos pos, CallbackInfo ci) {
        // temCache is checked first, so nothing happens while no cache exists. The change is only
        // passed on when m_7653_ yields a ServerLevel.
        if (VlServico.temCache()
                && ((ServerChunkCache)(Object) this).m_7653_() instanceof ServerLevel nivel) {
            VlServico.blocoMudou(nivel, pos.m_123341_(), pos.m_123343_());
        }
    }
}
