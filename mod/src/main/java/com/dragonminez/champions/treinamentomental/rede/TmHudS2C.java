/*
 * Server-to-client HUD values such as vidaVilao, foco, escudo, objetivo and desafio progress, and
 * eficiencia. They are decoded in the same order encode writes them and handed to
 * TreinoMentalCliente.receber on the client main thread. vazio gives the resting values used with
 * no session.
 */
package com.dragonminez.champions.treinamentomental.rede;

import com.dragonminez.champions.treinamentomental.cliente.TreinoMentalCliente;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TmHudS2C(float vidaVilao, float posturaVilao, float foco, byte focoNivel,
                       String tpPendente, int tempoAtivo, float escudo, int contagem,
                       String objetivo, byte objetivoProg, byte objetivoMeta,
                       float multDiario, short sequenciaSemDano, boolean furia,
                       String desafio, byte desafioProg, byte desafioMeta, boolean desafioFeito,
                       float eficiencia) {

    public TmHudS2C(FriendlyByteBuf buf) {
        this(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte(),
                buf.m_130136_(96), buf.m_130242_(), buf.readFloat(), buf.m_130242_(),
                buf.m_130136_(96), buf.readByte(), buf.readByte(),
                buf.readFloat(), buf.readShort(), buf.readBoolean(),
                buf.m_130136_(96), buf.readByte(), buf.readByte(), buf.readBoolean(),
                buf.readFloat());
    }

    /** HUD em repouso (sem sessão). */
    public static TmHudS2C vazio() {
        // vidaVilao and multDiario are 1.0, foco is 30.0 at focoNivel 1, tpPendente is "0", and
        // escudo and contagem are -1.
        return new TmHudS2C(1.0f, 0.0f, 30.0f, (byte) 1, "0", 0, -1.0f, -1,
                "", (byte) 0, (byte) 0, 1.0f, (short) 0, false,
                "", (byte) 0, (byte) 0, false, 0.545f);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(vidaVilao);
        buf.writeFloat(posturaVilao);
        buf.writeFloat(foco);
        buf.writeByte(focoNivel);
        // A null tpPendente is sent as "0", matching vazio's default, rather than as an empty
        // string.
        buf.m_130072_(tpPendente == null ? "0" : tpPendente, 96);
        // A negative tempoAtivo is sent as 0. contagem below is written unclamped, so vazio's -1
        // reaches the client unchanged.
        buf.m_130130_(Math.max(0, tempoAtivo));
        buf.writeFloat(escudo);
        buf.m_130130_(contagem);
        // Null objetivo and desafio strings are sent as empty, each with the same 96-char cap as
        // tpPendente.
        buf.m_130072_(objetivo == null ? "" : objetivo, 96);
        buf.writeByte(objetivoProg);
        buf.writeByte(objetivoMeta);
        buf.writeFloat(multDiario);
        buf.writeShort(sequenciaSemDano);
        buf.writeBoolean(furia);
        buf.m_130072_(desafio == null ? "" : desafio, 96);
        buf.writeByte(desafioProg);
        buf.writeByte(desafioMeta);
        buf.writeBoolean(desafioFeito);
        buf.writeFloat(eficiencia);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TreinoMentalCliente.receber(this)));
        ctx.get().setPacketHandled(true);
    }
}
