package com.dragonminez.champions.fight;

import com.dragonminez.champions.fusion.FusionControls;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Input de combate do cliente para o servidor: {@code scene} id da cena de combate, {@code value} payload.
 *  {@code scene} vai num byte sem sinal; {@code value} vai como VarInt deslocado de 64 (valores abaixo
 *  de -64 chegam como -64). No servidor é gravado em {@link FightInputs}. */
public record FightInputC2S(int scene, int value) {

    public FightInputC2S(FriendlyByteBuf buffer) {
        // Reverses the +64 shift from encode, e.g. wire 74 reads back as 10 and wire 0 as -64.
        this(buffer.readUnsignedByte(), buffer.m_130242_() - 64);
    }

    public static void encode(FightInputC2S m, FriendlyByteBuf buffer) {
        // Only the low 8 bits are sent, so a scene outside 0..255 wraps, e.g. 300 arrives as 44.
        buffer.writeByte(m.scene & 0xFF);
        // Values below -64 would go negative after the shift, so they are clamped to 0 on the
        // wire.
        buffer.m_130130_(Math.max(0, m.value + 64));
    }

    public static void handle(FightInputC2S m, Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context c = context.get();
        // instante de chegada capturado antes de enfileirar o trabalho na thread principal.
        long arrivalNs = System.nanoTime();
        c.enqueueWork(() -> {
            // A null result drops the input silently.
            ServerPlayer player = FusionControls.movement(c.getSender());
            if (player != null) FightInputs.put(player, m.scene(), m.value(), arrivalNs);
        });
        // Marked handled immediately; the store runs later on the main thread.
        c.setPacketHandled(true);
    }
}
