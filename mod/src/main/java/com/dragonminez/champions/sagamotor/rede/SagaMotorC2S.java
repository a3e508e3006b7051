/*
 * Carries a one-byte kind and two ints from client to server. The handler queues its work on the
 * server main thread and picks a service by kind; kinds 6 and 7 are forwarded through SagaRofRede
 * to whatever receiver was installed there. A missing sender or an unmatched kind means nothing
 * runs, yet the packet is still marked handled.
 */
package com.dragonminez.champions.sagamotor.rede;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Mensagem do cliente para o servidor. */
public record SagaMotorC2S(byte tipo, int seq, int indice) {

    /**
     * handle compares against these values; 6 and 7 have no branch of their own and reach the
     * SagaRofRede branch, which accepts exactly those two.
     */
    public static final byte ESCOLHA          = 1;
    public static final byte CHOQUE_TOQUE     = 2;
    public static final byte CENA_PULAR       = 3;
    public static final byte VIAGEM_BILLS     = 4;
    public static final byte VIA_APRENDIZ     = 5;
    public static final byte CENA_HISTORIA    = 6;
    public static final byte REPRISE_INICIAR  = 7;

    /**
     * Fields are read in the order encode writes them (byte, seq, indice), so reordering one side
     * breaks decoding.
     */
    public SagaMotorC2S(FriendlyByteBuf buf) { this(buf.readByte(), buf.m_130242_(), buf.m_130242_()); }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(tipo);
        buf.m_130130_(seq);
        buf.m_130130_(indice);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is captured before queuing; when it is null the queued task returns without
        // calling any service.
        ServerPlayer sp = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sp == null) return;
            if (tipo == ESCOLHA) {
                com.dragonminez.champions.sagamotor.EscolhaServico.responder(sp, seq, indice);
            } else if (tipo == CHOQUE_TOQUE) {
                com.dragonminez.champions.bossfight.BossFightService.choqueToque(sp, seq, indice);
            } else if (tipo == CENA_PULAR) {
                com.dragonminez.champions.dragon.cena.CenaDragao.pular(sp, seq);
            } else if (tipo == VIAGEM_BILLS) {
                com.dragonminez.champions.planetabills.viagem.ViagemServico.doCliente(sp, seq, indice);
            } else if (tipo == VIA_APRENDIZ) {
                com.dragonminez.champions.herdeiro.via.ViaAprendizServico.doCliente(sp, seq, indice);
            /* CENA_HISTORIA e REPRISE_INICIAR vão ao receptor instalado da saga ROF. */
            } else if (sp != null && com.dragonminez.champions.sagamotor.rede.SagaRofRede.ehC2S(tipo)) {
                com.dragonminez.champions.sagamotor.rede.SagaRofRede.receberServidor(sp, tipo, seq, indice);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
