package com.dragonminez.champions.armas.rede;

import com.dragonminez.champions.armas.servidor.ArmasServico;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A entrada do jogador a cada tick, com um número de seqüência: bits de teclas, direção,
 * yaw e tempo de guarda (ver {@link #saneado}).
 */
public record ArmasEntradaC2S(int seq, int tick, int bits,
        int frente, int lado, float yaw, int msGuarda) {

    // Bits de entrada.
    public static final int ATAQUE = 1;
    public static final int SOLTOU = 1 << 1;
    public static final int SEGURA = 1 << 2;
    public static final int GUARDA = 1 << 3;
    public static final int GUARDA_SEGURA = 1 << 4;
    public static final int TROCA = 1 << 5;
    public static final int PULO = 1 << 6;
    public static final int ESPACO = 1 << 7;
    public static final int SHIFT = 1 << 8;
    public static final int FINALIZA = 1 << 9;
    /** Máscara dos bits de borda. */
    public static final int BORDAS = ATAQUE | SOLTOU | GUARDA | TROCA | PULO | FINALIZA;

    public ArmasEntradaC2S(FriendlyByteBuf buf) {
        // The read order is seq, tick, bits, then frente and lado as signed bytes, yaw, and
        // msGuarda as an unsigned byte. It must match encode.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.readByte(), buf.readByte(), buf.readFloat(), buf.readUnsignedByte());
    }

    public static void encode(ArmasEntradaC2S msg, FriendlyByteBuf buf) {
        // A negative seq or tick is sent as 0.
        buf.m_130130_(Math.max(0, msg.seq));
        buf.m_130130_(Math.max(0, msg.tick));
        // 0x3FF keeps the ten known bits, ATAQUE through FINALIZA, and drops any higher ones.
        buf.m_130130_(msg.bits & 0x3FF);
        buf.writeByte(Integer.signum(msg.frente));
        buf.writeByte(Integer.signum(msg.lado));
        buf.writeFloat(Float.isFinite(msg.yaw) ? msg.yaw : 0f);
        // The clamp to 0..49 keeps the value inside the unsigned byte the reader expects.
        buf.writeByte(Math.max(0, Math.min(49, msg.msGuarda)));
    }

    public boolean tem(int bit) {
        return (bits & bit) != 0;
    }

    /**
     * Normaliza o que chegou: um yaw não finito vira {@code reserva} (o yaw que o servidor já
     * conhece) ou 0, frente e lado viram -1/0/1, o tempo de guarda fica em 0..49 e só os 10 bits
     * conhecidos ficam. Sem mudança, devolve a própria mensagem.
     */
    public static ArmasEntradaC2S saneado(ArmasEntradaC2S msg, float reserva) {
        if (msg == null) return null;
        // The fallback order is the received yaw, then reserva, then 0.
        float yaw = Float.isFinite(msg.yaw) ? msg.yaw : (Float.isFinite(reserva) ? reserva : 0f);
        int f = Integer.signum(msg.frente);
        int l = Integer.signum(msg.lado);
        int ms = Math.max(0, Math.min(49, msg.msGuarda));
        int mk = msg.bits & 0x3FF;
        if (yaw == msg.yaw && f == msg.frente && l == msg.lado
                && ms == msg.msGuarda && mk == msg.bits) {
            // The same instance is reused when every field was already in range. A NaN yaw never
            // compares equal, so it always builds a new message.
            return msg;
        }
        return new ArmasEntradaC2S(msg.seq, msg.tick, mk, f, l, yaw, ms);
    }

    public static void handle(ArmasEntradaC2S msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context contexto = supplier.get();
        ServerPlayer jogador = contexto.getSender();
        long chegou = System.nanoTime(); // hora de chegada, tomada antes do enqueue
        // The sender is captured before the task runs. A null sender means the input is dropped.
        contexto.enqueueWork(() -> {
            if (jogador != null) {
                // The player's current yaw is the reserva used for a non-finite yaw.
                ArmasServico.aoEntrada(jogador, saneado(msg, jogador.m_146908_()), chegou);
            }
        });
        contexto.setPacketHandled(true);
    }
}
