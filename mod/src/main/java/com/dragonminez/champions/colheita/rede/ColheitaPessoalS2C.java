/*
 * Sends the player's personal progress from server to client as a single JSON string, which the
 * handler passes to ColheitaCliente.receber on the client only.
 */
package com.dragonminez.champions.colheita.rede;

import com.dragonminez.champions.colheita.cliente.ColheitaCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Progresso pessoal do jogador (servidor → cliente), em JSON. */
public record ColheitaPessoalS2C(String json) {

    /** Teto do campo string do pacote; acima disso envia-se "{}". */
    public static final int MAX = 60_000;

    public ColheitaPessoalS2C(FriendlyByteBuf b) { this(b.m_130136_(MAX)); }

    public static void encode(ColheitaPessoalS2C p, FriendlyByteBuf b) {
        String j = p.json == null ? "{}" : p.json;
        // An oversize payload is swapped for "{}" rather than truncated, so the client gets an
        // empty object instead of a broken fragment; a 60,001-character string goes out as "{}".
        b.m_130072_(j.length() > MAX ? "{}" : j, MAX);
    }
    public static void handle(ColheitaPessoalS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ColheitaCliente.receber(p)));
        ctx.setPacketHandled(true);
    }
}
