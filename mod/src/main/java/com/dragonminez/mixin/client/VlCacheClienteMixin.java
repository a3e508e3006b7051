/*
 * Rewrites the radius argument at the start of ClientChunkCache.updateViewRadius with
 * VlCliente.raioCache, which receives both the cache and the requested radius.
 */
package com.dragonminez.mixin.client;

import com.dragonminez.champions.vistalonge.cliente.VlCliente;

import net.minecraft.client.multiplayer.ClientChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Raio do cache de chunks do cliente, decidido pelo VlCliente. */
@Mixin(ClientChunkCache.class)
public class VlCacheClienteMixin {
    /**
     * argsOnly targets the method's int parameter, so the returned value replaces ioRadius for the
     * whole body of updateViewRadius.
     */
    @ModifyVariable(method = "updateViewRadius", at = @At("HEAD"), argsOnly = true)
    private int dragonminez$vistaLongeRaio(int ioRadius) {
        return VlCliente.raioCache((ClientChunkCache)(Object) this, ioRadius);
    }
}
