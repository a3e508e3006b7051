/*
 * Sends a MinhasArenasVista and an abrir flag to the client, with the view written first and the
 * flag after it. On the client's main thread, the whole packet goes to
 * ArenasComunidadeCliente.aplicarMinhas.
 */
package com.dragonminez.champions.arenas.rede;

import com.dragonminez.champions.arenas.cliente.ArenasComunidadeCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Entrega ao cliente a vista do painel do autor. */
public record ArenasMinhasS2C(MinhasArenasVista vista, boolean abrir) {
    /**
     * The view is read before the boolean to mirror encode; swapping them would misalign every
     * field after it.
     */
    public ArenasMinhasS2C(FriendlyByteBuf b) { this(MinhasArenasVista.ler(b), b.readBoolean()); }

    public static void encode(ArenasMinhasS2C p, FriendlyByteBuf b) { p.vista.escrever(b); b.writeBoolean(p.abrir); }

    public static void handle(ArenasMinhasS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ArenasComunidadeCliente.aplicarMinhas(p)));
        ctx.setPacketHandled(true);
    }
}
