/*
 * Carries one player's mine load table and its counters from server to client. encode writes the
 * row count, then each Linha, then ten scalar counters. The buffer constructor reads that same
 * sequence back, and handle queues the packet for GarimpoRede.entregarAoCliente. Both sides must
 * keep the same field order and the same write/read pairs, or every value after the first mismatch
 * is taken from the wrong bytes.
 */
package com.dragonminez.champions.garimpo.rede;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Servidor → jogador: a carga do garimpo e seus contadores.
 *
 * {@code linhas}: uma por minério (minério, carga, remessa, teto).
 */
public final class GarimpoCargaS2C {

    /** Uma linha da tabela de carga. */
    public record Linha(int minerio, int carga, int remessa, int teto) {
        /**
         * minerio is written first and ler reads it back as one unsigned byte, so the client only
         * ever sees it in 0..255. The other three values go out through m_130130_ and come back
         * through m_130242_.
         */
        void escrever(FriendlyByteBuf buf) {
            GarimpoRede.u8(buf, minerio);
            buf.m_130130_(carga);
            buf.m_130130_(remessa);
            buf.m_130130_(teto);
        }

        /**
         * Java evaluates constructor arguments left to right, so this one expression reads
         * minerio, carga, remessa and teto in the order escrever wrote them.
         */
        static Linha ler(FriendlyByteBuf buf) {
            return new Linha(buf.readUnsignedByte(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_());
        }
    }

    public final List<Linha> linhas;
    public final int cargaTotal;
    public final int capacidade;
    public final int flags;
    public final int acoes;
    public final int segundosMovimento;
    public final int acoesMin;
    public final int segundosMin;
    public final int objetivo;
    public final int objetivoArg;
    public final int golpesKatchin;

    public GarimpoCargaS2C(List<Linha> linhas, int cargaTotal, int capacidade, int flags,
                           int acoes, int segundosMovimento, int acoesMin, int segundosMin,
                           int objetivo, int objetivoArg, int golpesKatchin) {
        this.linhas = GarimpoRede.copia(linhas);
        this.cargaTotal = cargaTotal;
        this.capacidade = capacidade;
        this.flags = flags;
        this.acoes = acoes;
        this.segundosMovimento = segundosMovimento;
        this.acoesMin = acoesMin;
        this.segundosMin = segundosMin;
        this.objetivo = objetivo;
        this.objetivoArg = objetivoArg;
        this.golpesKatchin = golpesKatchin;
    }

    public GarimpoCargaS2C(FriendlyByteBuf buf) {
        // The row count comes first and passes through GarimpoRede.lerN with 4096 as its limit
        // before it sizes the list and drives the loop.
        int n = GarimpoRede.lerN(buf, 4096);
        List<Linha> lidas = new ArrayList<>(n);
        for (int i = 0; i < n; i++) lidas.add(Linha.ler(buf));
        // List.copyOf makes the received rows unmodifiable, so code that handles the packet cannot
        // alter them.
        this.linhas = List.copyOf(lidas);
        this.cargaTotal = buf.m_130242_();
        this.capacidade = buf.m_130242_();
        // flags, objetivo and objetivoArg each arrive as one unsigned byte, so they are 0..255 on
        // the client whatever int the server held.
        this.flags = buf.readUnsignedByte();
        this.acoes = buf.m_130242_();
        this.segundosMovimento = buf.m_130242_();
        this.acoesMin = buf.m_130242_();
        this.segundosMin = buf.m_130242_();
        this.objetivo = buf.readUnsignedByte();
        this.objetivoArg = buf.readUnsignedByte();
        this.golpesKatchin = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(linhas.size());
        for (Linha l : linhas) l.escrever(buf);
        buf.m_130130_(cargaTotal);
        buf.m_130130_(capacidade);
        GarimpoRede.u8(buf, flags);
        buf.m_130130_(acoes);
        buf.m_130130_(segundosMovimento);
        buf.m_130130_(acoesMin);
        buf.m_130130_(segundosMin);
        GarimpoRede.u8(buf, objetivo);
        GarimpoRede.u8(buf, objetivoArg);
        buf.m_130130_(golpesKatchin);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> GarimpoRede.entregarAoCliente(this));
        ctx.get().setPacketHandled(true);
    }
}
