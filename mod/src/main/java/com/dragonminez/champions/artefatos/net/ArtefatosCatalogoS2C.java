package com.dragonminez.champions.artefatos.net;

import com.dragonminez.champions.artefatos.client.ArtefatosClienteEstado;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Envia o catálogo de Artefatos, serializado como JSON, ao cliente.
 */
public record ArtefatosCatalogoS2C(int revisao, String json) {

    // Bem acima do limite padrão de 32767 do readUtf, pois o JSON do catálogo pode ser grande.
    private static final int MAX = 1_048_576;

    public ArtefatosCatalogoS2C(FriendlyByteBuf buf) {
        // This must read with the same MAX that encode writes with, or a large catalogue would
        // fail to decode.
        this(buf.m_130242_(), buf.m_130136_(MAX));
    }

    public static void encode(ArtefatosCatalogoS2C m, FriendlyByteBuf buf) {
        buf.m_130130_(m.revisao);
        // Não trunca o JSON: cortado no meio, quebraria o parse no cliente. Se estourar o
        // limite, manda um objeto vazio válido.
        String j = (m.json == null) ? "{}" : m.json;
        buf.m_130072_(j.length() > MAX ? "{}" : j, MAX);
    }

    public static void handle(ArtefatosCatalogoS2C m, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The client state is only touched on the client dist, and on the main thread through
        // enqueueWork.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ArtefatosClienteEstado.aplicarCatalogo(m)));
        ctx.setPacketHandled(true);
    }
}
