/*
 * Carries one player action in a run from client to server as an action id, a reference string and
 * two integers. The client builds it from an Acao or a raw id and calls encode. The server
 * rebuilds it with the buffer constructor, reading the layout in the header in the same order.
 * handle then passes it, along with the sending player, to RealidadesRede.acaoDoCliente on the
 * game thread.
 */
package com.dragonminez.champions.realidades.rede;

import com.dragonminez.champions.realidades.comum.Acao;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: uma ação do jogador numa corrida (comum.Acao).
 *   [u8 acao][str64 ref][varint arg1][varint arg2]
 */
public final class RealidadesAcaoC2S {

    public final int acao;       // id de Acao
    public final String ref;
    public final int arg1, arg2;

    public RealidadesAcaoC2S(int acao, String ref, int arg1, int arg2) {
        this.acao = acao;
        // A null ref is stored as "" so encode always has a string to write.
        this.ref = ref == null ? "" : ref;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public RealidadesAcaoC2S(Acao acao, String ref, int arg1, int arg2) {
        this(acao.id(), ref, arg1, arg2);
    }

    /**
     * Reads fields in exactly the order encode writes them: byte id, ref capped at 64 chars, then
     * the two varints.
     */
    public RealidadesAcaoC2S(FriendlyByteBuf buf) {
        this.acao = buf.readUnsignedByte();
        this.ref = buf.m_130136_(64);
        this.arg1 = buf.m_130242_();
        this.arg2 = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        RealidadesRede.u8(buf, acao);
        RealidadesRede.str(buf, ref, 64);
        buf.m_130130_(arg1);
        buf.m_130130_(arg2);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is taken from the context before the work is queued. Inside the queued work,
        // the action is dropped whenever getSender returned null.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender != null) RealidadesRede.acaoDoCliente(sender, this);
        });
        ctx.get().setPacketHandled(true);
    }
}
