package com.dragonminez.champions.torneio.rede;

import com.dragonminez.champions.torneio.cliente.TorneioClienteEstado;
import com.dragonminez.champions.torneio.comum.ChaveVista;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

// S2C. Passagem de rodada: a chave, o confronto do jogador e o horario da sua chamada.
// deRodada e meuConfronto vao com +1 no fio para que -1 caiba num varint.
public record TorneioTransicaoS2C(int deRodada, int paraRodada, ChaveVista chave, int meuConfronto,
                                  long minhaChamadaMs) {

    /**
     * Decoding subtracts 1 from deRodada and meuConfronto to undo the +1 from encode, while
     * paraRodada goes across unchanged. For example, meuConfronto -1 is written as 0 and read back
     * as -1.
     */
    public TorneioTransicaoS2C(FriendlyByteBuf buf) {
        this(buf.m_130242_() - 1, buf.m_130242_(), ChaveVista.ler(buf), buf.m_130242_() - 1,
            buf.readLong());
    }

    public static void encode(TorneioTransicaoS2C p, FriendlyByteBuf buf) {
        // The +1 makes -1 the smallest wire value, 0. This holds only while deRodada and
        // meuConfronto stay at -1 or above.
        buf.m_130130_(p.deRodada + 1);
        buf.m_130130_(p.paraRodada);
        p.chave.escrever(buf);
        buf.m_130130_(p.meuConfronto + 1);
        buf.writeLong(p.minhaChamadaMs);
    }

    /**
     * The work is queued and runs only on the client dist.
     */
    public static void handle(TorneioTransicaoS2C p, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
            () -> TorneioClienteEstado.aplicarTransicao(p)));
        ctx.setPacketHandled(true);
    }
}
