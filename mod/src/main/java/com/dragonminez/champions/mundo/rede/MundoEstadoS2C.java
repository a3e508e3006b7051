package com.dragonminez.champions.mundo.rede;

import com.dragonminez.champions.mundo.cliente.MundoCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** O servidor empurrando a VERDADE de uma página.
 *  O cliente recebe o JSON já pronto e DESENHA — não decide nada. */
public record MundoEstadoS2C(String pagina, String json) {

    /**
     * The character cap shared by reader and writer, 262144 = 256 × 1024. Changing it changes both
     * sides at once.
     */
    public static final int MAX = 262144; // ranking grande cabe; abuso, não

    public MundoEstadoS2C(FriendlyByteBuf buf) {
        this(buf.m_130136_(32), buf.m_130136_(MAX));
    }

    public static void encode(MundoEstadoS2C pacote, FriendlyByteBuf buf) {
        buf.m_130072_(pacote.pagina == null ? "" : pacote.pagina, 32);
        String corpo = pacote.json == null ? "{}" : pacote.json;
        // A page over the cap goes out as "{}" instead of a cut, unparseable JSON, so the client
        // draws an empty state rather than failing.
        buf.m_130072_(corpo.length() > MAX ? "{}" : corpo, MAX);
    }

    public static void handle(MundoEstadoS2C pacote, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                MundoCliente.receber(pacote.pagina, pacote.json)));
        ctx.get().setPacketHandled(true);
    }
}
