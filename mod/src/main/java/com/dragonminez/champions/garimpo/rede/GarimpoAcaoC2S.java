package com.dragonminez.champions.garimpo.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Jogador → servidor: uma ação por pacote. O servidor a trata em
 * {@link GarimpoRede#acaoDoCliente}.
 *
 * Campos: {@code acao} = o código da ação; {@code a}, {@code b}: argumentos inteiros;
 * {@code c}: argumento longo; {@code texto}: argumento de texto (vazio se ausente).
 */
public final class GarimpoAcaoC2S {

    public final int acao;
    public final int a;
    public final int b;
    public final long c;
    public final String texto;

    public GarimpoAcaoC2S(int acao, int a, int b, long c, String texto) {
        this.acao = acao;
        this.a = a;
        this.b = b;
        this.c = c;
        // Null becomes empty so encode always has a string to write, and the receiver sees an
        // absent text argument as empty.
        this.texto = texto == null ? "" : texto;
    }

    /**
     * Fields are read in exactly the order encode writes them. The buffer carries no tags, so
     * reordering one side alone shifts every later field.
     */
    public GarimpoAcaoC2S(FriendlyByteBuf buf) {
        // Read back as 0 to 255, so only action codes in that range come through.
        this.acao = buf.readUnsignedByte();
        this.a = buf.m_130242_();
        this.b = buf.m_130242_();
        this.c = buf.readLong();
        this.texto = buf.m_130136_(64);
    }

    public void encode(FriendlyByteBuf buf) {
        GarimpoRede.u8(buf, acao);
        buf.m_130130_(a);
        buf.m_130130_(b);
        buf.writeLong(c);
        GarimpoRede.str(buf, texto, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is taken on the network thread and the work runs later on the main thread. It
        // is null when the packet did not come from a server player.
        ServerPlayer player = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (player != null) GarimpoRede.acaoDoCliente(player, this);
        });
        ctx.get().setPacketHandled(true);
    }
}
