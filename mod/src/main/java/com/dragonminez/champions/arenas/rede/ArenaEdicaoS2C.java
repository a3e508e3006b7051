/*
 * Carries one NBT compound from server to client. handle queues delivery on the main thread and,
 * only on the client, passes the tag to the consumer held in receptor.
 */
package com.dragonminez.champions.arenas.rede;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Entrega ao cliente os dados NBT da arena em edicao, repassados ao receptor registrado. */
public record ArenaEdicaoS2C(CompoundTag dados) {
    /**
     * While this is null, packets are still marked handled, but their data is dropped.
     */
    public static volatile Consumer<CompoundTag> receptor;

    public ArenaEdicaoS2C { dados = dados == null ? new CompoundTag() : dados; }

    public ArenaEdicaoS2C(FriendlyByteBuf b) { this(b.m_130260_()); }

    public static void encode(ArenaEdicaoS2C p, FriendlyByteBuf b) { b.m_130079_(p.dados); }

    public static void handle(ArenaEdicaoS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The consumer is read once into a local, so the null check and the call see the same
            // consumer even if receptor changes between them.
            Consumer<CompoundTag> r = receptor;
            if (r != null) r.accept(p.dados);
        }));
        ctx.setPacketHandled(true);
    }
}
