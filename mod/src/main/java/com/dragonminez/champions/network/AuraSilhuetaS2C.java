/*
 * Sends an entity id and an optional AuraSilhuetaPedido from server to client. The id is followed
 * by a presence flag, and the request's own escrever/ler pair writes and reads its body only when
 * that flag is true. On the client both values go to AuraSilhuetaApi.doServidor on the main
 * thread.
 */
package com.dragonminez.champions.network;

import com.dragonminez.champions.aura.silhueta.AuraSilhuetaPedido;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaApi;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class AuraSilhuetaS2C {
    public final int entidade;
    /**
     * Null is allowed; it is encoded as a false flag with no body and decodes back to null.
     */
    @Nullable
    public final AuraSilhuetaPedido pedido;

    public AuraSilhuetaS2C(int entidade, @Nullable AuraSilhuetaPedido pedido) {
        this.entidade = entidade;
        this.pedido = pedido;
    }

    public AuraSilhuetaS2C(FriendlyByteBuf buffer) {
        this.entidade = buffer.m_130242_();
        this.pedido = buffer.readBoolean() ? AuraSilhuetaPedido.ler(buffer) : null;
    }

    public static void encode(AuraSilhuetaS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entidade);
        buffer.writeBoolean(packet.pedido != null);
        if (packet.pedido != null) {
            packet.pedido.escrever(buffer);
        }
    }

    public static void handle(AuraSilhuetaS2C packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor restricts the call to the client distribution, so the client-side
        // AuraSilhuetaApi is reached only there.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> AuraSilhuetaApi.doServidor(packet.entidade, packet.pedido)));
        context.setPacketHandled(true);
    }
}
