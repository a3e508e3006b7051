package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.FichaCriacao;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. A ficha de criação de torneio: o que o jogador pode criar agora.
public record TorneioCriacaoS2C(FichaCriacao ficha) {

    public TorneioCriacaoS2C(FriendlyByteBuf buf) {
        this(FichaCriacao.ler(buf));
    }

    public static void encode(TorneioCriacaoS2C p, FriendlyByteBuf buf) {
        p.ficha.escrever(buf);
    }

    public static void handle(TorneioCriacaoS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarCriacao(p)));
        ctx.setPacketHandled(true);
    }
}
