package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.PainelAnfitriao;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. O painel do anfitrião de um torneio da comunidade.
public record TorneioPainelS2C(PainelAnfitriao painel) {

    public TorneioPainelS2C(FriendlyByteBuf buf) {
        this(PainelAnfitriao.ler(buf));
    }

    public static void encode(TorneioPainelS2C p, FriendlyByteBuf buf) {
        p.painel.escrever(buf);
    }

    public static void handle(TorneioPainelS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarPainel(p)));
        ctx.setPacketHandled(true);
    }
}
