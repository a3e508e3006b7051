/*
 * Carries a boss message from server to client as a type code plus a JSON string of at most MAX
 * characters, which is handed to ColheitaChefeCliente.receber.
 */
package com.dragonminez.champions.colheita.rede;

import com.dragonminez.champions.colheita.cliente.ColheitaChefeCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C do Chefe (servidor → cliente), em JSON. */
public record ColheitaChefeS2C(int tipo, String json) {
    public static final int ESTADO = 0, CENA = 1, FX = 2, FIM = 3;
    public static final int MAX = 16_000;
    public ColheitaChefeS2C(FriendlyByteBuf b) { this(b.m_130242_(), b.m_130136_(MAX)); }
    /**
     * Null becomes "{}" and text longer than MAX is replaced whole by "{}", not cut, so a long
     * payload never arrives as a truncated JSON fragment.
     */
    public static void encode(ColheitaChefeS2C p, FriendlyByteBuf b) { b.m_130130_(p.tipo); String j = p.json == null ? "{}" : p.json; b.m_130072_(j.length() > MAX ? "{}" : j, MAX); }
    /**
     * The dispatch runs only on the client side.
     */
    public static void handle(ColheitaChefeS2C p, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context ctx = supplier.get(); ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ColheitaChefeCliente.receber(p))); ctx.setPacketHandled(true); }
}
